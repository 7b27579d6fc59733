package kd.fi.bcm.formplugin.report;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.PeriodSettingHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.spread.datacollect.OrgDCContext;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
	/**
	 * 数据采集 action：打开进度界面，并在线程池中执行采集
	 */
	private void actionDataCollect() {
		Long templateId = getTemplateId();
		Long orgId = getCurrentOrgInfo().p1;
		String modelnumber = getModelNumber();
		Long modelId = getModelId();
		Map<String, String> mapViewPoint = getMapViewPoint();
		boolean hasdim = getTemplateModel().isSaveByDim();
		getEffectiveSheet();
		SpreadManager sm = getSpreadModel();
		String pageId = getView().getPageId();
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_datacollect_progress");
		param.setCustomParam("ppageId", pageId);
		param.getOpenStyle().setShowType(ShowType.Modal);
		final CloseCallBack closeCallBack = new CloseCallBack(this, "datacollect_callback");
		param.setCloseCallBack(closeCallBack);
		this.getView().showForm(param);
		// Every input is read above on the form thread before showing the progress form. The
		// worker below only receives these captured values plus the page id.
		creatOrgDCContext(templateId,orgId,modelnumber, modelId, mapViewPoint, hasdim, sm);
		DataCollectThread dt = new DataCollectThread<>(templateId,orgId,modelnumber, modelId, mapViewPoint, hasdim, sm, pageId);
		// The collection runs on the pool thread after showForm returns, so this method does not
		// wait for it.
		ThreadPoolService.runFormularCollectThread(() -> dt.run());
	}
	/**
	 * 组装视点：取视点及页面维度成员，缺失的维度用当前报表参数补齐，再转换年度和期间
	 */
	private Map<String, String> getMapViewPoint() {
		 Map<String,String> mapViewPoint=new HashMap<>(16);
		// Page members are written after viewpoint members, so a page member replaces a viewpoint
		// member of the same dimension.
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		// Report parameters only fill dimensions that neither domain supplied. Each lookup throws
		// NullPointerException if the report has no value for that dimension.
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.SCENARIO.getNumber())) {
			mapViewPoint.put(DimTypesEnum.SCENARIO.getNumber(), numbers.get(DimTypesEnum.SCENARIO.getNumber()).toString());
		}
		// Both the report's own year number and the viewpoint's year value are passed in. The
		// converted result then overwrites the year entry.
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNumber(),numbers.get(DimTypesEnum.YEAR.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
		// get() throws NoSuchElementException when a conversion yields an empty Optional, so
		// either conversion failing aborts the whole call.
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(),specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(),trans2SpecificPeriod.get());
		return mapViewPoint;
	}
	/**
	 * 数据采集
	 */
	private OrgDCContext doDataCollect() {
		// Unlike getMapViewPoint, scenario is not filled from report parameters here. It is
		// present only when a domain supplies it.
		Map<String,String> mapViewPoint=new HashMap<>(16);
		genTuples(this.getSpreadModel().getFilter().getViewPointDomain(), mapViewPoint);
		genTuples(this.getSpreadModel().getFilter().getPageDomain(), mapViewPoint);
		Map<String, Object> numbers = this.getCurrentReportCommonParam4StringKey("number");
		if (!mapViewPoint.containsKey(DimTypesEnum.YEAR.getNumber())) {
			mapViewPoint.put(DimTypesEnum.YEAR.getNumber(), numbers.get(DimTypesEnum.YEAR.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.PERIOD.getNumber())) {
			mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(), numbers.get(DimTypesEnum.PERIOD.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.ENTITY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.ENTITY.getNumber(), numbers.get(DimTypesEnum.ENTITY.getNumber()).toString());
		}
		if (!mapViewPoint.containsKey(DimTypesEnum.CURRENCY.getNumber())) {
			mapViewPoint.put(DimTypesEnum.CURRENCY.getNumber(), numbers.get(DimTypesEnum.CURRENCY.getNumber()).toString());
		}
		Optional<String> specificFy = PeriodUtils.trans2SpecificFy(getModelNumber(),numbers.get(DimTypesEnum.YEAR.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.YEAR.getNumber()));
		Optional<String> trans2SpecificPeriod = PeriodUtils.trans2SpecificPeriod(getModelNumber(),
				numbers.get(DimTypesEnum.PERIOD.getNumber()).toString(), mapViewPoint.get(DimTypesEnum.PERIOD.getNumber()), true);
		mapViewPoint.put(DimTypesEnum.YEAR.getNumber(),specificFy.get());
		mapViewPoint.put(DimTypesEnum.PERIOD.getNumber(),trans2SpecificPeriod.get());
		OrgDCContext con = kd.fi.bcm.formplugin.util.DataCollectUtil.doCollect(getTemplateId(),
				getCurrentOrgInfo().p1, getModelNumber(), getModelId(), mapViewPoint, getTemplateModel().isSaveByDim(), getSpreadModel());
		return con;
	}
	/**
	 * 将域中各维度成员编码写入视点
	 */
	private static void genTuples(Domain domain, Map<String, String> mapViewPoint) {
		if (domain == null) {
			return;
		}
		// Null members are skipped. A later member of the same dimension overwrites an earlier
		// one.
		for (IDimMember m : domain.getAllMembers()) {
			if (m != null)
				mapViewPoint.put(m.getDimension().getNumber(), m.getNumber());
		}
	}
	/**
	 * 检查当前期间是否不可保存（启用 CM012 且期间数据状态未开启）
	 */
	private boolean checkPeriodCanNotSave() {
		Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
		String orgNumber = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber()).p2;
		Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
		// Unboxing the cast throws NullPointerException if the year, period or scenario id is
		// absent.
		long yearid = (long) idMap.get(DimTypesEnum.YEAR);
		long periodid = (long) idMap.get(DimTypesEnum.PERIOD);
		long scenarioid = (long) idMap.get(DimTypesEnum.SCENARIO);
		boolean isEnable = ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012");
		boolean isOpen = PeriodSettingHelper.checkPeriodStatus(getModelId(), orgNumber, scenarioid, yearid, periodid, "datastatus");
		// Saving is blocked only when CM012 is enabled and the period's data status is not open.
		// With CM012 off, saving is always allowed, even though the status is still queried.
		return isEnable && !isOpen;
	}
}
