/*
 * Runs one currency conversion as a fixed sequence and leaves the setup and cleanup around it to
 * subclasses. convert checks the flow status and the change-type dimension, calls the
 * beforeConvert hook, loads exchange rates into the context and lets each convertor in the chain
 * convert. It then saves the values collected in the context to the cube in one batch, runs the
 * convertor and subclass after-steps and passes the collected messages to handleExceptions. When
 * no conversion runs, it may only execute the business rules for the target currency.
 */
package kd.fi.bcm.business.convert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.convertor.ConvertorFactory;
import kd.fi.bcm.business.convert.convertor.IConvertor;
import kd.fi.bcm.business.convert.ctx.ICvtContext;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.exception.CvtExchangeException;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.olap.OlapSaveBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 抽象的汇率模型汇总的抽象类，留给子类干的活就是折算前和折算后环境设置
 */
public abstract class AbstractConvertService implements IConvertService {

	/**
	 * Shared with subclasses and the convertors; the rate model is written into it during convert,
	 * and the values to save are read from it.
	 */
	protected ICvtContext ctx;
	protected WatchLogger log;
	/**
	 * Built once from the context in the constructor and reused on every convert call.
	 */
	private List<IConvertor> chain;
	private OrgNode orgNode;
	/**
	 * Created lazily by getBizRuleExecuteService and then reused.
	 */
	private BizRuleExecuteService bizRuleSrv;

	public AbstractConvertService(ICvtContext ctx) {
		this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
		this.ctx = ctx;
		chain = ConvertorFactory.genConvertorChain(ctx);
	}

	@Override
	public Set<String> convert() {
		Set<String> errorMsgs = new HashSet<>(16);
		// A submitted flow returns an empty message set without converting or running rules.
		if (ctx.checkPcFlowStatusIsSubmit()) {
			return errorMsgs;
		}
		boolean existCTDimension = MemberReader.isExistChangeTypeDimension(ctx.getModelVo().id.longValue());
		if (this.ctx.willBeConvert() && existCTDimension) {
			this.beforeConvert();
			try {
				this.prepareExchange();
			} catch (Exception e) {
				// Only an exception whose class is exactly CvtExchangeException ends the run with
				// its message; subclasses and all other exceptions propagate.
				if (e.getClass().equals(CvtExchangeException.class)) {
					// 不打印跟踪日志，返回消息提示即可
					String errorMsg = e.getMessage();
					errorMsgs.add(errorMsg);
					return errorMsgs;
				}
				throw e;
			}
			// Each convertor's beforeConvert runs directly before its own doConvert, and messages
			// from all convertors are merged into one set.
			this.chain.forEach(convertor -> {
				convertor.beforeConvert();
				errorMsgs.addAll(convertor.doConvert());
			});
			// Values are saved after every convertor has run and before any after-step starts.
			this.saveCvtValues2CubeDb(this.ctx.getSaveValPairs());
			this.chain.forEach(convertor -> convertor.afterConvert());
			this.afterConvert();
			this.handleExceptions(errorMsgs);
		} else if (!(this.ctx.isConvert4InvElim() || this.ctx.isConvert4Checking())) {
			this.getBizRuleExecuteService().executeRule(Arrays.asList("IRpt","RAdj"), ctx.getCvtCurrencyVo().number);
		}
		return errorMsgs;
	}

	/**
	 * 初始化取数相关的变量
	 */
	private void prepareExchange() {
		ctx.setRateModel(ExchangeQueryService.queryExchange(ctx, true, ctx.getCvtCurrencyVo().number));
	}

	/**
	 * 将折算值保存到db
	 */
	private void saveCvtValues2CubeDb(List<Pair<String[], Object>> cvtValues) {
		// An empty value list returns without building a save statement.
		if (cvtValues.isEmpty()) {
			return;
		}
		OlapSaveBuilder save = new OlapSaveBuilder(ctx.getModelVo().number);
		save.setNeedMonitorDataStatus(ctx.isNeedMonitorDataStatus());
		// The selected dimensions that are not fixed are passed as cross dimensions, and the fixed
		// ones get one member each in addfixedDimension.
		save.setCrossDimensions(getFilterFields().toArray(new String[] {}));
		save.setMeasures(ctx.getMeasures());
		addfixedDimension(save);
		save.setCellSet(cvtValues);
		save.doSave();
	}

	/**
	 * 设置固定的维度的成员到保存语句中
	 */
	private void addfixedDimension(OlapSaveBuilder save) {
		ctx.getFixDim2MembNumber().forEach((dimNumber, membNumber) -> {
			save.addFixedDimension(dimNumber, membNumber);
		});
	}

	/**
	 * 过滤得到需要汇总的维度（可以理解为，translate的Dim-curr维度）
	 */
	protected List<String> getFilterFields() {
		// Example: selected keys [A, B, C] with fixed dims [A] give [B, C]; removeAll drops every
		// occurrence of a fixed key.
		String[] allDimKeys = ctx.getSelectDimKes();
		List<String> filterDimKeys = new ArrayList<>(10);
		filterDimKeys.addAll(Arrays.asList(allDimKeys));
		filterDimKeys.removeAll(Arrays.asList(ctx.getFixDims()));
		return filterDimKeys;
	}

	abstract protected void handleExceptions(Set<String> errorMsgs);

	/**
	 * 汇率折算前的准备工作
	 */
	abstract protected void beforeConvert();

	/**
	 * 汇率折算后的处理
	 */
	abstract protected void afterConvert();

	protected BizRuleExecuteService getBizRuleExecuteService() {
		// Built on first use from the context's model, organization, year, period and scenario,
		// with the organization node extended by its direct children. Later calls return the same
		// service even if the context changes.
		if (bizRuleSrv == null) {
			ExecuteContext exeCtx = new ExecuteContext(
					SimpleItem.newOne(ctx.getModelVo().id, ctx.getModelVo().number),
					SimpleItem.newOne(ctx.getCvtOrgVo().id, ctx.getCvtOrgVo().number),
					SimpleItem.newOne(ctx.getCvtYearVo().id, ctx.getCvtYearVo().number),
					SimpleItem.newOne(ctx.getCvtPeriodVo().id, ctx.getCvtPeriodVo().number),
					SimpleItem.newOne(ctx.getScenarioVo().id, ctx.getScenarioVo().number), false);
			orgNode = OrgNode.genOrgNode(ctx.getCvtOrgVo().id, ctx.getCvtYearVo().number,
					ctx.getCvtPeriodVo().id);
			orgNode.extendDirectChildren(ctx.getModelVo().id, ctx.getCvtYearVo().number,
					ctx.getCvtPeriodVo().id, ctx.getScenarioVo().id);
			// The template id is parsed from its string form into a one-element id list and marks
			// the run as coming from a report.
			if (ctx.getTemplateId() != null) {
				exeCtx.setFromRpt(true);
				exeCtx.setTempids(Collections.singletonList(Long.valueOf(ctx.getTemplateId().toString())));
			}
			bizRuleSrv = new BizRuleExecuteService(exeCtx, orgNode);
		}
		return bizRuleSrv;
	}
}
