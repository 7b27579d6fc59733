package kd.fi.bcm.spread.datacollect;

import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.business.computing.BizRuleExecStarter;
import kd.fi.bcm.business.datacollet.DimensionMapModel;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.CollectCalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.model.key.IPackKey;
import kd.fi.bcm.business.formula.model.key.PackKey;
import kd.fi.bcm.business.formula.model.value.ICollectResultHandle;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.service.DataTrace2FromService;
import kd.fi.bcm.business.model.AbstractFormula;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.formula.AccountCheckParser;
import kd.fi.bcm.business.model.formula.AcctJudgeFormula;
import kd.fi.bcm.business.model.formula.ParseFormula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.business.util.IntergrationUtil;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.FormulaMessage;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AccountTypeEnum;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.bizrule.BizRuleExecParam;
import kd.fi.bcm.fel.common.NumberUtil;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.model.RefParamResult;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;
import kd.fi.bcm.spread.util.CollectCalculateHelp;
import kd.fi.bcm.spread.util.DataAndJsonTranslator;

import org.apache.commons.collections4.CollectionUtils;

public class OrgDataCollectService {
	
	/**
	 * Run context with model, scenario, year, period, organisation and the dimension member map of
	 * each template; packFormulas and calculateOtherFormula write Year, Period, Scenario and
	 * Currency entries into those maps, so later steps see the changed values.
	 */
	private OrgDCContext _ctx;
	
	/**
	 * Templates to run first, in the configured group order; built once by sortTmp and an empty
	 * list when sorting is off.
	 */
	private List<Long> sortTempids;
	
	/**
	 * Report records keyed by template id, loaded once by checkModel; caculateByTemplate puts each
	 * new or updated record back, so a template that appears twice in the sorted list reuses the
	 * record from its first run.
	 */
	private Map<Long,DynamicObject> reportMap;
	
	/**
	 * Cache from dimension number to short number, so getDimensionText queries bcm_dimension at
	 * most once for each dimension.
	 */
	private Map<String, String> shortNumbers;
	
	/**
	 * Templates whose currency flow check in checkMcStatus returns true; computed once by
	 * getUnCollectTmp and then skipped by the template run and by both packFormulas methods.
	 */
	private List<Long> unCollectTmp;
	
	private static final String NUMBER = "number";
    private static final String CURRENCY = "currency";
    private static final String DATA_FROM = "datafrom";
    private static final String TEMPLATE = "template"; 
    private static final String MODEL = "model";
    private static final String PERIOD = "period";
    private static final String ERROR="error";  
    private static final String SPREAD_JSON = "spreadjson";
    private static final String MEMBKEY="membkey";
    private static final String DCHANGE_TYPE = "dchangetype";
    
    /**
     * collect to save
     */
    private List<AbstractFormula> formulas=new ArrayList<>();
	
	/**
	 * Read once in the constructor, so every log row that packLog builds in this run has the same
	 * collect time.
	 */
	private Date collectTime;
	/**
	 * Plain int that is added to from several methods; the pool-thread branch of
	 * calculateGroupByOrg adds to it only inside synchronized(this).
	 */
	private int failacctSum=0;
	/**
	 * Atomic because the pool threads started by calculateGroupByOrg add their counts to it at the
	 * same time.
	 */
	private AtomicInteger successacctSum=new AtomicInteger(0);
	
	
	/**
	 * Short number to dimension number for every dimension of the model, filled in the constructor
	 * and handed to SpecialCalLogic for each calculation context.
	 */
	private Map<String, String> dimNumMap;
	
	/**
	 * A cell whose trimmed formula starts with one of these prefixes is never calculated; see
	 * checkCellCanCal.
	 */
	public static final String notCollectFormula[]= {"rptinfo","rptdate"};
	
	/**
	 * Decides in checkCellCanCal whether a cell formula needs the calculation engine; cells it
	 * rejects are not calculated.
	 */
	private FormulaChecker formulaChecker;
	
	/**
	 * Stages data-trace entries with saveCellDataTemp during a run; caculateByTemplate writes them
	 * with saveCellDataPremanent after the OLAP save.
	 */
	private DataTrace2FromService dtfs;
	
	/**
	 * Global data-trace switch read in the constructor; when false, traceFormula and
	 * collectDataTrace return without doing anything.
	 */
	boolean isOpenTrace;
	
	/**
	 * Stays 10000 unless the global config row "dcsize" has a value; it is also the size at which
	 * BatchFormulaList starts a calculation and is passed on to every saveSpreadData call.
	 */
	private int  dcsize = 10000; //每次写olap数据的数量
	/**
	 * With the value 1, Lists.partition gives one log row per part, so each row is written by its
	 * own BusinessDataWriter.save call.
	 */
	private int  batchlogsize = 1;//每次写log数据的数量
	/**
	 *excel parser data
	 */
	private Sheet sheet;
	
	//当前取值单元格工作簿
	private SpreadManager spreadManager;
	
	
	private static final Log LOGGER = LogFactory.getLog(OrgDataCollectService.class);
	
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, OrgDataCollectService.class);

	/**
	 * Template of this instance: the first executed template when run from a report, the template
	 * given by setTmpId in a pool thread, otherwise 0; calculateGroupByOrg starts threads only
	 * while it is 0.
	 */
	private long tmpId;
	
	/**
	 * Whether the organisation is a leaf member; set by caculateByTemplate before packFormulas and
	 * checkCellCanCal read it to skip ACCT formulas of a parent organisation.
	 */
	private boolean leaf = false;
	
	/**
	 * Staging mode is only possible for report runs; in this mode values are marked on the sheet
	 * instead of saved, and only the bare report record is stored.
	 */
	private boolean isCalStaging = false;
	
	/**
	 * Scenario and year; a cell bound to members of these two dimensions is calculated only when
	 * its members equal those of the context.
	 */
	private static final List<String> CELLDIMS = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber());
	
	/**
	 * A run started from an open report carries its SpreadManager in the context; a batch run has
	 * none, and several steps such as biz rules and sheet reloading depend on this.
	 */
	private boolean isFromRpt() {
		return _ctx.getSpreadManager() != null;
	}
	
	/**
	 * The constructor queries the dimensions and config, so each instance costs database reads;
	 * for report runs it works on the first sheet of the open workbook.
	 */
	public OrgDataCollectService(OrgDCContext _ctx) {
		super();
		this._ctx = _ctx;
		spreadManager=_ctx.getSpreadManager();
		if(spreadManager!=null){//报表单元格取数
			this.sheet = spreadManager.getBook().getSheet(0);
		}
		collectTime=TimeServiceHelper.now();
		this.shortNumbers=new HashMap<>();
		this.dimNumMap=new HashMap<>();
		// Loads every dimension of the model and maps its short number to its number; a later row
		// with the same short number would replace an earlier one.
		QueryServiceHelper.query("bcm_dimension","number,shortnumber,dseq,issysdimension", new QFBuilder().add("model.number", "=", _ctx.getModelNum()).toArray()).forEach(e->{
			dimNumMap.put(e.getString("shortnumber"),e.getString("number"));
		});
		formulaChecker=new FormulaChecker();
		this.dtfs = new DataTrace2FromService(_ctx.getModelId());
		isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
		// An empty config value keeps the default of 10000; a value that is not an integer makes
		// Integer.parseInt throw NumberFormatException and the constructor fails.
		String bcm_dcsize = getDcSize();
		if(!StringUtils.isEmpty(bcm_dcsize)) {
			dcsize=Integer.parseInt(bcm_dcsize);
		}
		// Only report runs set tmpId here; a batch run keeps 0 until setTmpId is called, and
		// excute logs errors against this id.
		if(isFromRpt()&&_ctx.getAllExcuteTempIds()!=null){
			tmpId = _ctx.getAllExcuteTempIds().get(0);
		}
		//是否启用暂存表计算
		isCalStaging = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isCalStaging")&&isFromRpt();
	}
	
	/**
	 * Reads the global (model 0) config row numbered "dcsize" from the cache and returns its
	 * config text, or an empty string when there is no row.
	 */
	private String getDcSize() {
		QFBuilder qf = new QFBuilder();
		qf.add(MODEL, "=",0L);
		qf.add("number", "=", "dcsize");
		DynamicObject bcm_dcsizeDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
		if(bcm_dcsizeDy!=null) {
			return bcm_dcsizeDy.getString("config");
		}else {
			return "";
		}
	}
	
	
	/**
	 * Same lookup as getDcSize for the global config row "batchSize"; an empty string means no row
	 * exists.
	 */
	private String getBatchSize() {
		QFBuilder qf = new QFBuilder();
		qf.add(MODEL, "=",0L);
		qf.add("number", "=", "batchSize");
		DynamicObject bcm_dcsizeDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_configsetting", "config", qf.toArray());
		if(bcm_dcsizeDy!=null) {
			return bcm_dcsizeDy.getString("config");
		}else {
			return "";
		}
	}
	


	/**
	 * Computed on first call only; checkCurrencyMcstatus needs getAllExcuteTempIds to be set and a
	 * member map for each of those templates.
	 */
	public List<Long> getUnCollectTmp() {
		if(unCollectTmp == null) {
			unCollectTmp = checkCurrencyMcstatus();
		}
		return unCollectTmp;
	}

	/**
	 * Appends without any duplicate check; the queued formula is evaluated later by
	 * caculateWithoutTmp or moved out by caculateByTemplate.
	 */
	public void add(AbstractFormula model) {
        formulas.add(model);
    }
	

	/**
	 * Reads the CM014 string-check flag into the context, then runs everything; counters are
	 * copied to the context only when calculateGroupByOrg returns normally.
	 */
	public void excute() {
		try {
			_ctx.setIgnoreError(ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber()));
			this.calculateGroupByOrg();
			_ctx.setFailacctSum(failacctSum);
			_ctx.setSuccessacctSum(successacctSum.get());
		}catch(Exception e) {
			// Any exception ends the run with a single log row for the base organisation and
			// tmpId, and the fail count is then set to 1 whatever it was before.
			DynamicObject dy = DataCollectServiceHelper.getLog(_ctx,String.format(ResManager.loadKDString("批量取数失败：%s","OrgDataCollectService_0","fi-bcm-report"), DataCollectUtil.getErrorMsg(e)));
			dy.set("org", _ctx.getBaseOrgId());
			dy.set("template", tmpId);
			SaveServiceHelper.save(new DynamicObject[]{dy});
			_ctx.setFailacctSum(1);
			return;
		}finally {
			// The finally block runs on success and on failure, so records of the executed
			// templates never stay in the EXCUTING or READY state once excute ends.
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add("model", "=", _ctx.getModelId());
			qfBuilder.add("scenario", "=", _ctx.getScenarioId());
			qfBuilder.add("fy", "=", _ctx.getFyId());
			qfBuilder.add("period", "=", _ctx.getPeriodId());
			qfBuilder.add("org", "=", _ctx.getBaseOrgId());
			qfBuilder.add("template.id", "in", _ctx.getAllExcuteTempIds());
			// Only records still EXCUTING or READY are touched; records that markComplete has
			// already set to EXECUTED keep their own modify date.
			qfBuilder.add("collectstatus", "in",new char[]{DataCollectRecordEnum.EXCUTING.index,DataCollectRecordEnum.READY.index});
			DynamicObject[] cols = BusinessDataServiceHelper.load("bcm_datacollect", "collectstatus,modifydate,modifier", qfBuilder.toArray());
			if(cols!=null&&cols.length>0){
				for(DynamicObject dynamicObject : cols){
					dynamicObject.set("collectstatus", Character.valueOf(DataCollectRecordEnum.EXECUTED.index));
		            dynamicObject.set("modifydate", TimeServiceHelper.now());
		            dynamicObject.set("modifier", RequestContext.get().getUserId());
					
				}
				SaveServiceHelper.save(cols);
			}
		}
	
	}
	
	
	/**
	 * Expects one bcm_datacollect row for the context key and template; without such a row
	 * loadSingle gives null and the set call throws. Only status and modify date change here.
	 */
	private void markComplete(long tmpId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", _ctx.getModelId());
		qfBuilder.add("scenario", "=", _ctx.getScenarioId());
		qfBuilder.add("fy", "=", _ctx.getFyId());
		qfBuilder.add("period", "=", _ctx.getPeriodId());
		qfBuilder.add("org", "=", _ctx.getBaseOrgId());
		qfBuilder.add("template.id", "=", tmpId);
		// The query also asks for modifier and startdate, but only collectstatus and modifydate
		// are written.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_datacollect", "collectstatus,modifydate,modifier,startdate", qfBuilder.toArray());
		dynamicObject.set("collectstatus", Character.valueOf(DataCollectRecordEnum.EXECUTED.index));
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}
	
	/**
	 * 处理模版及模版下取数公式
	 * @param tmpId
	 * @param accountreclass
	 * @param allformulas
	 * @param currency
	 * @param sheet
	 */
	private void calculateOtherFormula(long tmpId,int accountreclass,List<AbstractFormula> allformulas,String currency,Sheet sheet) {
		// Evaluates in two passes: the first registers every AcctJudgeFormula without a message
		// with CalculateService, batchCalculate then computes them together, and the second
		// evaluates, saves and logs each one. The sheet is the external data source and may be
		// null for formulas without a template.
		ICalContext ctx = getCalCtx(accountreclass, tmpId, currency);
		ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		CalculateService service = new CalculateService(ctx);
		service.setOpenTrace(isOpenTrace);
		Map<String, String> dim2Number= new HashMap<>();
		SpecialCalLogic.fixVFormulaHandle(ctx,dimNumMap,dim2Number);
		Map<Long,Map<String,String>> ctxmap = getTmpMemberMap();
		AtomicInteger success=new AtomicInteger();
		//获取真实期间
		DynamicObject truePeriod=BusinessDataServiceHelper.loadSingle(_ctx.getPeriodId(),"bcm_periodmembertree",NUMBER);
		boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
		service.setIgnoreError(isStringCheck);
		List<DynamicObject> logs=new ArrayList<>();
		for(AbstractFormula f:allformulas) {
			f.setMsg(null);
			if(f instanceof AcctJudgeFormula) {
				String forstr = f.getFormulaStr();
				if(isStringCheck) {
					f.setMsg(null);
				}
				if(StringUtils.isEmpty(f.getMsg())) {
					Map<String, String> c = ctxmap.get(f.getTempleId());
					dim2Number.clear();
					// The member map c comes from getTmpMemberMap, with lower-cased keys; each
					// formula's row and column members are written into it, so members from one
					// formula stay for the next formula of the same template unless overwritten.
					// dim2Number is refilled in place because the same map object was handed to
					// SpecialCalLogic once before the loop.
					if(c != null && (f.getRowcolMemNum().length == f.getRowcols().length)) {
						for(int i=0;i<f.getRowcols().length;i++) {
							c.put(f.getRowcols()[i].toLowerCase(Locale.ENGLISH), f.getRowcolMemNum()[i]);
						}
						dim2Number.putAll(c);
					}
					((AcctJudgeFormula) f).setResultStatus(service.addCalculateExpress(forstr));
					((Map)_ctx.getComMemMaps().get(f.getTempleId())).put("Period", truePeriod.getString(NUMBER));
				}
			}
		}
		// Must run after every expression is registered and before any evalExpress call below.
		service.batchCalculate();
		Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());
		Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmpId);
		Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
		Map<String,String> logMsgMap = service.getLogMsg();
		List<DynamicObject> logMsgs = new ArrayList<>(10);
		for(AbstractFormula f:allformulas){
			if((f instanceof AcctJudgeFormula) && StringUtils.isEmpty(f.getMsg())) {
				ExpressStatus resultStatus = ((AcctJudgeFormula) f).getResultStatus();
				FelNode accts = formalParser.parse(resultStatus.getParseExpr());
				// The error log messages of the engine are used only when the model switch
				// calErrorLogLevel is on; the parsed expression text is the key, and when it has
				// no entry the first child expression with a message is logged instead.
				if (logMsgMap.isEmpty() || !ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "calErrorLogLevel")) {
					//不存在或开关关闭
				}else {
					String logStr = logMsgMap.get(accts.toString());
					if(StringUtils.isNotEmpty(logStr)) {
						logMsgs.add(getLog(f.getFormulaStr(), logStr, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(),f.getCellID()));
					}else if(CollectionUtils.isNotEmpty(resultStatus.getChildParseExpr())&&resultStatus.getChildParseExpr().size()>1){
						for(String childExpr:((AcctJudgeFormula) f).getResultStatus().getChildParseExpr()) {
							String childLog = logMsgMap.get(childExpr);
							if(StringUtils.isNotEmpty(childLog)) {
								logMsgs.add(getLog(f.getFormulaStr(), childLog, f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(),f.getCellID()));
								break;
							}
						}
					}
				}
				
				Object result=f.getResult();
				AcctJudgeFormula formula = (AcctJudgeFormula)f;
				f.setMsg(null);
				// With the CM014 string check on, weakCheckFormar writes its findings into sb and
				// they become the formula's message; a failing check puts the exception text there
				// instead.
				if(isStringCheck) {
					StringBuffer sb = new StringBuffer();
                    ExpressStatus ex = formula.getResultStatus();
                    if(ex.getException() == null) {
                    	try {
                    		FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                    		f.setMsg(sb.toString());
                    		sb.setLength(0);
                    	}catch(Exception  e) {
                    		f.setMsg(e.getMessage());
                    		LOGGER.error("parse formal error:\n" + e);
                    	}
                    }
				}
				// The evaluated result picks the branch: a Number is saved, an Exception or null
				// is logged, and any other object is handled as text.
				Object res = service.evalExpress(((AcctJudgeFormula) f).getResultStatus());
				DataTraceFrom dc = service.getFormulaForTrace(((AcctJudgeFormula) f).getResultStatus());
				if(res instanceof Number){
					double value = ((Number)service.evalExpress(((AcctJudgeFormula) f).getResultStatus())).doubleValue();
					// A zero result is saved as null, so the cell stays empty; for 12.5 the result
					// is 12.5. The context result map still gets 0.0 for a zero.
					if(value==0){//为0单元格不处理
						f.setResult(null);
					}else{
						f.setResult(value);
					}
					result=value;
					// A message from the string check counts the formula as failed and logs it,
					// but the message is then cleared, so saveOneSpread still stores the value.
					if(StringUtils.isNotEmpty(f.getMsg())){
						logs.add(getLog(f));
					}else{
						success.getAndIncrement();
					}
					f.setMsg(null);
					saveOneSpread(f);
					traceFormula(f,tmpId,dc);
				}else if(res instanceof Exception){
					// The exception text becomes the log message; nothing is saved and the success
					// count does not change.
					String msg = DataCollectUtil.getErrorMsg((Exception) res);
					f.setMsg(msg);
					logs.add(getLog(f));
				}else if(res == null){
					// A null result is logged with the empty-value message and nothing is saved.
					f.setMsg(ResManager.loadKDString("取值为空。","OrgDataCollectService_1","fi-bcm-report"));
					logs.add(getLog(f));
				}else{
					String value = service.evalExpress(((AcctJudgeFormula) f).getResultStatus()).toString();
					// With dimensions, text is stored only when CellDataTypeUtil reports TXT for
					// the cell's members plus the template members; any other type logs a mismatch
					// and skips the rest of the loop, including the context result entry.
					if (_ctx.isHasDim()) {
						Map<String, String> rowColMems = new HashMap<>(10);
						//维度 + 模板维度
						for(int i=0;i<f.getRowcols().length;i++) {
							rowColMems.put(f.getRowcols()[i],f.getRowcolMemNum()[i]);
						}
						rowColMems.putAll(comMemMap);
						DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(_ctx.getModelId(), rowColMems, cachemap);
						if (DataTypeEnum.TXT != typeEnum) {
							logs.add(getLog(f.getFormulaStr(), String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "AbstractMultiReportPlugin_834", "fi-bcm-formplugin", new Object[0]), value), f.getTempleId(), f.getRowcols(),f.getRowcolMemNum(), f.getCellID()));
							continue;
						}
					}
					result=value;
					f.setMsg(null);
					DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(),f.getRowcolMemNum(), value, f.getOrgMemberNum(), _ctx,dcsize);
					traceFormula(f,tmpId,dc);
					success.getAndIncrement();
				}
				// Without dimensions, results are kept by formula string, so two formulas with the
				// same text keep only the last result.
				if(!_ctx.isHasDim()) {
					_ctx.getResult().put(f.getFormulaStr(), result);
				}
			}
		}
		_ctx.setCachemap(cachemap);
		if(!logs.isEmpty()) {
			// failacctSum counts every failed formula, and every log row is written, batchlogsize
			// rows at a time.
			failacctSum += logs.size();
            for (List<DynamicObject> part : Lists.partition(logs, batchlogsize)) {
                BusinessDataWriter.save(part.get(0).getDynamicObjectType(), part.toArray());
            }
		}
		// Error log rows from the engine are written but not added to failacctSum.
		if(!logMsgs.isEmpty()) {
			for (List<DynamicObject> part : Lists.partition(logMsgs, batchlogsize)) {
				BusinessDataWriter.save(part.get(0).getDynamicObjectType(), part.toArray());
			}
		}
		// Adds this call's successes to the shared total.
		successacctSum.set(successacctSum.get() + success.get());
	}
	
	/**
	 * Builds the calculation context from the run context; accountreclass and tmpId come from the
	 * caller, and properties such as dcsize and the error switches are copied for the engine.
	 */
	private ICalContext getCalCtx(int accountreclass,long tmpId,String currency) {
		// Any non-zero id, including the 1 that caculateWithoutTmp passes, replaces the given
		// currency with the context currency for that id.
		if(tmpId != 0) {
			currency=_ctx.getCurrency(tmpId);
		}
		ICalContext ctx = new CalContext(_ctx.getModelNum(), _ctx.getOrg(), _ctx.getFyNum(), _ctx.getPeriodNum(), _ctx.getScenariodNum(), currency);
        ctx.setProperty("accountreclass", accountreclass);
		// Uses the parent member of the organisation, so the organisation must have a parent node
		// in the model.
		ctx.setProperty("orgpnumber", MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId()).getParent().getNumber());
		if(_ctx.isIgnoreError()) {
			ctx.setProperty("rptignorerror",true);
		}
		ctx.setProperty("orgId",LongUtil.toLong(_ctx.getOrgId()));
		ctx.setProperty("dcsize", dcsize);
		// Holds the negation of the model switch cellCal.
		ctx.setProperty("cellCal", !ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "cellCal"));
		ctx.setProperty("calErrorLogLevel", ConfigServiceHelper.getBoolParam(_ctx.getModelNum(), "calErrorLogLevel"));
		//不是抬头取数
		if(tmpId != 1) {
			// For any id other than 1 the template model is loaded and a member map for the id
			// must exist, or the Process lookup throws.
			TemplateModel template = TemplateServiceHelper.getTemplateModelById(tmpId);
			ctx.setProperty("template", template.getNumber());
			ctx.setProperty("templateId", tmpId);
			ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), _ctx.getComMemMaps().get(tmpId).get("Process"));
		}
		// Sets Process from the member map whenever one exists, which also covers id 1.
		if(_ctx.getComMemMaps().get(tmpId) != null) {
			ctx.setProperty(DimTypesEnum.PROCESS.getShortNumber(), _ctx.getComMemMaps().get(tmpId).get("Process"));
		}
        return ctx;
	}
	
	private void traceFormula(AbstractFormula f,long temId,DataTraceFrom dc) {
		// Only runs when tracing is on and the engine returned a trace source; the template must
		// have a SaveCommandInfo in the context.
		if(!isOpenTrace||dc == null) return;
		SaveCommandInfo info = _ctx.getTemCmdInfos().get(temId);
		Map<String,String> mems=new HashMap<>(f.getRowcols().length);
		info.getFixedDimensions().forEach(fix -> {mems.put(fix.getName(), fix.getValue());});
		for(int i=0;i<f.getRowcols().length;i++) {
			mems.put(f.getRowcols()[i], f.getRowcolMemNum()[i]);
		}
		// For a currency that CurrencyTool treats as a translation currency, entity and currency
		// are replaced by the pair from TransMemberUtil before the trace row is staged.
		if(CurrencyTool.isTransCurrency(mems.get(DimTypesEnum.CURRENCY.getNumber()))) {
			Pair<String,String> p=TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelId(), _ctx.getOrgId(), mems.get(DimTypesEnum.PROCESS.getNumber()), mems.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
			mems.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
			mems.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
		}
		dtfs.saveCellDataTemp(mems,dc, 1);
		
	}
	
	/**
	 * Copies every template member map with lower-cased dimension keys, so later writes into the
	 * copies do not change the context maps.
	 */
	private Map<Long, Map<String, String>> getTmpMemberMap(){
		//维度编码转小写
		Map<Long, Map<String, String>> allmap = new HashMap<>(_ctx.getComMemMaps().size());
		for(Map.Entry<Long, Map<String, String>> mp:_ctx.getComMemMaps().entrySet()) {
			Map<String, String> map = new HashMap<>(mp.getValue().size());
			for(Map.Entry<String, String> m:mp.getValue().entrySet()) {
				map.put(m.getKey().toLowerCase(Locale.ENGLISH), m.getValue());
			}
			allmap.put(mp.getKey(), map);
		}
		return allmap;
	}
	
	/**
	 * 按组织计算公式
	 */
	private void calculateGroupByOrg() {
		// A run without templates evaluates only the queued formulas; otherwise templates run in
		// two rounds: the sorted ones first, then the rest.
		if(_ctx.isWithoutTmp()) {
			caculateWithoutTmp();
		}else {
			boolean openMq = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPENMQCAL.getNumber());
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());
			List<Long> tmpids = new ArrayList<>(_ctx.getComMemMaps().keySet());
			// Must come before getSortTempids, because sortTmp reads reportMap and the executed
			// template ids that checkModel sets.
			checkModel(orgNode, tmpids);
			List<DynamicObject> logs = new ArrayList<>();
			// Sorted ids outside the executed set are skipped; one template may appear more than
			// once, because the sorted list can hold it for several order rows.
			for(int i = 0;i < getSortTempids().size();i++){
				long tmp = getSortTempids().get(i);
				if(_ctx.getAllExcuteTempIds().contains(tmp)){
					logs.addAll(caculateByTemplate(tmp));
					// Marks the template complete only at its last position in the list; for the
					// list [5, 7, 5], template 5 is marked at index 2 and not at index 0.
					if(getSortTempids().lastIndexOf(tmp)<=i) {
		    			markComplete(tmp);
		    		}
				}
	        }
			List<Long> openThreadTmps = new ArrayList<>();
			for(Long tmp : _ctx.getAllExcuteTempIds()){
				// A template runs in the second round when recollecting, when there is no real
				// selection, or when it is selected, and only if the sorted round did not cover
				// it.
				if((_ctx.isReCollect() || _ctx.getRealselectTmp()==null || _ctx.getRealselectTmp().contains(tmp)) && !getSortTempids().contains(tmp)){
					// Pool threads are used only with MQ on, in a batch run, and in an instance
					// whose tmpId is 0; a pool instance gets a tmpId, so it never starts threads
					// of its own.
					if(openMq && !isFromRpt() && tmpId == 0){ // 非报表、非抬头取数时开多线程
						openThreadTmps.add(tmp);
					}else{
						logs.addAll(caculateByTemplate(tmp));
						markComplete(tmp);
					}
				}
			}
			// All template logs of both rounds are written in one call and each row counts as one
			// failure.
			if(!logs.isEmpty()) {
				DynamicObject[] logarray = logs.toArray(new DynamicObject[logs.size()]);
				BusinessDataWriter.save(logarray[0].getDynamicObjectType(), logarray);
        		failacctSum += logs.size();
			}
    		if(!openThreadTmps.isEmpty()){
				try {
					CountDownLatch latch = new CountDownLatch(openThreadTmps.size());
					for(Long tmp : openThreadTmps){
						// Each task builds its own instance with a single-template context, runs
						// excute there and adds the counts to this instance.
						ThreadPoolService.runDataCollectThread(()->{
							try {
								OrgDataCollectService ocs = new OrgDataCollectService(getTmpCtx(tmp));
								ocs.setTmpId(tmp);
								ocs.excute();
								// Inside the lambda this is the outer instance, so all tasks lock
								// the same object when adding to the plain int counter.
								synchronized (this) {
									failacctSum += ocs.getFailacctSum();
								}
								successacctSum.addAndGet(ocs.getSuccessacctSum());
							} catch (Exception e1) {
								throw new KDBizException(tmp+"datacollect error");
							}finally {
								// Counted down in finally, so await returns once every task has
								// ended, whether it threw or not.
								latch.countDown();
							}
						});
					}
					// Blocks until all threads finish; an exception here or while submitting
					// becomes a KDBizException without template detail.
					latch.await();
				} catch (Exception e) {
					throw new KDBizException("datacollect error");
				}
			}
		}
	}
	
	private OrgDCContext getTmpCtx(long tmpId) {
		OrgDCContext dct = new OrgDCContext(
				SimpleItem.newOne(_ctx.getModelId(), _ctx.getModelNum()),
				SimpleItem.newOne(_ctx.getScenarioId(), _ctx.getScenariodNum()),
				SimpleItem.newOne(_ctx.getFyId(), _ctx.getFyNum()),
				SimpleItem.newOne(_ctx.getPeriodId(), _ctx.getPeriodNum()),
				SimpleItem.newOne(_ctx.getOrgId(), _ctx.getOrg())
				);
		// The worker context keeps the base organisation, group and cache map of this run, and
		// turns off sorting and forces recollect, so its only template always runs in the second
		// round.
		dct.setBaseOrgId(_ctx.getBaseOrgId());
	    dct.setWithoutTmp(false);
	    dct.setSort(false);
	    dct.setReCollect(true);
	    dct.setHasDim(_ctx.isHasDim());
	    // Both the executed list and the real selection hold only the given template, so the
	    // worker never loads other templates.
	    dct.setAllExcuteTempIds(Collections.singletonList(tmpId));
	    dct.setRealselectTmp(Collections.singleton(tmpId));
	    dct.setGroup(_ctx.getGroup());
	    // The same cache map object is shared, not copied, so all workers read and fill one cache.
	    dct.setCachemap(_ctx.getCachemap());
		return dct;
	}
	
	/**
	 * 单个模板取数
	 * @param tmp
	 */
	private List<DynamicObject> caculateByTemplate(Long tmp){
		//更新状态为执行中
		DataCollectUtil.setCaculateStatus(DataCollectRecordEnum.EXCUTING.index, _ctx.getModelId(), _ctx.getScenarioId(), _ctx.getFyId(), _ctx.getPeriodId(), _ctx.getBaseOrgId(),tmp,_ctx.getGroup());
		//先删除取数日志
		deleteDateCollectLog(tmp);
		// Runs one template: status to EXCUTING, old logs deleted, sheet loaded and calculated,
		// cell values collected, stored formulas evaluated, report record saved and, for
		// save-by-dimension templates, the cell set written to OLAP. Returns the log rows that the
		// caller still has to write.
		List<DynamicObject> logs = new ArrayList<>();
		//模版下币别或折算币别流程状态为已经提交不能执行取数
		if(getUnCollectTmp().contains(tmp)){
			// A template in the uncollectable list returns one log row at once; that row has no
			// template field and nothing else runs.
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, ResManager.loadKDString("取数失败：默认币或折算币流程状态为已经提交，不能重新执行取数！","OrgDataCollectService_6","fi-bcm-report"));
			log.set("org", _ctx.getBaseOrgId());
			logs.add(log);
			return logs;
		}
		TemplateModel t = TemplateServiceHelper.getTemplateModelById(tmp);
		DynamicObject record = reportMap.get(t.getId());
		//模板维度中的币别
		String currency = null;
		// Template currency comes from its member map; a blank value or "EC" is replaced by
		// _ctx.getEc().
		if(_ctx.getComMemMaps().get(t.getId()) != null){
			currency = _ctx.getComMemMaps().get(t.getId()).get(DimTypesEnum.CURRENCY.getNumber());
		}
		if(StringUtils.isEmpty(currency) || "EC".equals(currency)){
			currency = _ctx.getEc();
		}
		// A template with no report yet gets a new record; when the context gives it currency 0,
		// the currency member found by number in the model is used instead.
		if(record == null){
			record = getNewReport(_ctx.getBaseOrgId(),t);
			if(record.getLong(CURRENCY) == 0L){
				record.set(CURRENCY, MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(),currency).getId());
			}
		}
		// The organisation's own template wins for data and spreadjson when it has that text;
		// otherwise the report record's value is used, falling back to the template's own value
		// through getValue.
		DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(t, _ctx.getBaseOrgId());
		String data = (orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString("data")))?orgTemplate.getString("data"):getValue(record, t, "data");
		String ssjS = (orgTemplate != null && !StringUtil.isEmptyString(orgTemplate.getString(SPREAD_JSON)))?orgTemplate.getString(SPREAD_JSON):getValue(record, t, SPREAD_JSON);
		// Batch runs drop the previous sheet so every template parses its own data; report runs
		// keep the open workbook.
		if(!isFromRpt()){//批量取数，sheet重新赋值，否则取上一个sheet
			spreadManager = null;
			sheet = null;
		}
		if(spreadManager==null){
			// In new-template mode without own data, formulas of the template data are put back
			// into the cells by SpecialCalLogic; the other branch uses the data as it is.
			if(ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isSupportNewMytemplate") && (orgTemplate==null || (orgTemplate!=null && StringUtils.isEmpty(orgTemplate.getString("data"))))){
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
				//清除非按行列收集数据后公式重新赋值
				SpecialCalLogic.replaceFormulaFromCell(spreadManager, _ctx.getModelId(), t.getId(), _ctx.getBaseOrgId(),true);
				sheet = this.spreadManager.getBook().getSheet(0);
			}else{
				spreadManager=JsonSerializerUtil.toSpreadManager(data);
				this.sheet = this.spreadManager.getBook().getSheet(0);
			}
		}
		
		//得到按行列取数公式
		Multimap<Long, AbstractFormula> tempformula = HashMultimap.create();
		// The leaf flag is set before collectFormulas, because packFormulas reads it to skip ACCT
		// formulas.
		IDNumberTreeNode entity = MemberReader.findEntityMemberById(_ctx.getModelNum(), _ctx.getOrgId());
		leaf = entity.isLeaf();
		//后端联控时是否强控后端按行列数据
		boolean isConInputWithDim = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInputWithOutDim");
		// Stored formulas load only for save-by-dimension templates, and only when the
		// organisation is a leaf or the config isConInputWithOutDim (held in isConInputWithDim) is
		// off.
		if(t.isSaveByDim() && (leaf || !isConInputWithDim)){
			collectFormulas(t);
			for(AbstractFormula f:formulas) {
				tempformula.put(f.getTempleId(), f);
			}
			// Cleared so the next template starts with an empty shared list; formulas of this
			// template now live only in tempformula.
			formulas.clear();
		}
		// accountreclass of the template is parsed as an int; a non-numeric value throws here.
		ICalContext ctx = getCalCtx(Integer.parseInt(t.getAccountreclass()), tmp, currency);
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		String commonDimension = dimensionMapModel.getCommonDimen(_ctx.getComMemMaps().get(tmp));
		ctx.setCommonDimension(commonDimension);
		ctx.setProperty("deleteOrg", dimensionMapModel.isReplaceOrg());
		Map<String, String> numbers = new HashMap<>();
		// Lower-case dimension to member map for the template and organisation; checkCellCanCal
		// copies it into numbers for each cell it accepts.
		Map<String, String> dimmems = SpecialCalLogic.getDim2NumberLowCase(_ctx,t.getId(),_ctx.getOrg());
		//上下文Qd参数
		SpecialCalLogic.fixVFormulaHandle(ctx, dimNumMap, numbers);
		//组织数替换参与计算时,取@维度的值并替换组织
		SpecialCalLogic.replaceOrgFormula(tempformula.get(tmp), sheet);
		boolean isConInput = ConfigServiceHelper.getBoolParam(_ctx.getModelId(), "isConInput");
		// Each sheet cell is calculated only if checkCellCanCal accepts it; every reported error
		// becomes a log row with the cell dims, formula, template, org and cell id.
		ReportCalculateHelper.calculateSheet(sheet, ctx, cell->checkCellCanCal(dimmems,numbers,cell,t.isSaveByDim(),isConInput,isConInputWithDim), errorMsg->{
			DynamicObject log = DataCollectServiceHelper.getLog(_ctx, errorMsg.getError());
			log.set("dims", errorMsg.getDims());
			log.set(DATA_FROM, errorMsg.getFormula());
			log.set(TEMPLATE, tmp);
			log.set("org", _ctx.getBaseOrgId());
			log.set("cellid", errorMsg.getCellid());
			logs.add(log);
		});
		// Values are collected before the trace step, and both before the sheet is written into
		// the record below.
		logs.addAll(collectSheetToSave(tmp, t));
		collectDataTrace(tmp, sheet);
		//回写excel属性、版本号和单据状态
		if(ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))){
			// A record in the BACK status of ReportStatusEnum gets the status "B".
			record.set("reportstatus","B");
		}
		// The filter view is taken off while the workbook is turned into JSON, so it is not stored
		// with the data, and then set back on the same manager.
		FilterView filterView = spreadManager.getFilter();
		spreadManager.setFilter(null);
		record.set("data", JsonSerializerUtil.toJson(spreadManager));
		spreadManager.setFilter(filterView);
		record.set(SPREAD_JSON, ssjS);
		record.set("modifier", _ctx.getUserId());
		record.set("modifytime", TimeServiceHelper.now());
		record.set("reporttype", ReportType.NORMAL.index);
		reportMap.put(t.getId(), record);
		// Success count before the stored formulas run; staging mode compares against it to see
		// whether this template produced any value.
		int beforeflostsus = successacctSum.get();
		// In staging mode a sheet whose run already had successes gets the user object "cic".
		if(isCalStaging && beforeflostsus > 0) {
			spreadManager.getBook().getSheet(0).putUserObject("cic", true);
		}
		// Only save-by-dimension templates can have entries here; failed expansions from
		// anayFloatAndCaculateFormula are logged at once through saveLog.
		if(tempformula.containsKey(tmp)) {
    		List<AbstractFormula> log = anayFloatAndCaculateFormula(tmp, Integer.parseInt(t.getAccountreclass()), tempformula.get(tmp),currency,sheet);
    		if(log.size()>0) {
    			saveLog(log);
    		}
    	}
		// In staging mode the record is saved only when this template added successes, with data
		// and spreadjson set to null, and its id is put on the sheet as "cri".
		if(!isCalStaging) {
			SaveServiceHelper.save(new DynamicObject[]{record});
		}else {
			if(successacctSum.get() > beforeflostsus) {
				//暂存表模式只保存单据，并在sheet中记录单据id
				record.set("data",null);
				record.set(SPREAD_JSON,null);
				SaveServiceHelper.save(new DynamicObject[]{record});
				spreadManager.getBook().getSheet(0).putUserObject("cri", record.getLong("id"));
			}
		}
		// Only save-by-dimension templates with a SaveCommandInfo write to OLAP.
		if(t.isSaveByDim() && _ctx.getTemCmdInfos().containsKey(t.getId())){//表间
			SaveCommandInfo info = _ctx.getTemCmdInfos().get(t.getId());
			String bpNum = null;
			// Takes the Process member of the fixed dimensions; when several are present the last
			// one wins.
			for(FixedDimension ff:info.getFixedDimensions()) {
				if(DimTypesEnum.PROCESS.getNumber().equals(ff.getName())) {
					bpNum = ff.getValue();
				}
			}
			// A fixed Currency of "DC" is replaced by the currency that TransMemberUtil gives for
			// the organisation and Process member.
			if(bpNum!=null) {
				for(int i=0;i<info.getFixedDimensions().size();i++) {
					FixedDimension ff = info.getFixedDimensions().get(i);
					if(DimTypesEnum.CURRENCY.getNumber().equals(ff.getName())&&"DC".equals(ff.getValue())) {
						info.getFixedDimensions().remove(ff);
						Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), _ctx.getOrgId(), bpNum, "DC", _ctx.getFyId(), _ctx.getPeriodId());
						info.addfixedDimension(new String[] {DimTypesEnum.CURRENCY.getNumber(),msg.p2});
					}
				}
			}
			//默认币替换
			if("DC".equals(currency)){
				// A template currency "DC" is translated with the process "EIRpt"; the result is
				// used only for the biz rules below.
				Pair<String, String> msg = TransMemberUtil.transOrgAndCurbyOrgId(ctx.getCubeNumber(), _ctx.getOrgId(), "EIRpt", "DC", _ctx.getFyId(), _ctx.getPeriodId());
				currency = msg.p2;
			}
			//保存取数数据到OLAP
			if(_ctx.getTemCellSets().get(t.getId())!=null){
				// The cell set is removed from the context while it is saved, so a later pass
				// cannot save it twice.
				OlapServiceHelper.saveData(info, _ctx.getTemCellSets().remove(t.getId()), _ctx.getModelNum());
			}
			//收集导入数据
			dtfs.saveCellDataPremanent();
			//非报表取数时执行联动规则
			if(!isFromRpt()){
				excuteBizRules(currency,t.getId());
			}
			
		}
		return logs;
	}
	
	/**
	 * Runs at the start of each template run, so the log afterwards holds only rows from the
	 * latest run for this template.
	 */
	private void deleteDateCollectLog(Long tmp) {
		// The filter uses org, template, model, year, period and scenario, so only the logs of
		// this collection's context are removed.
		QFilter deleteQf = new QFilter("org", "=", _ctx.getBaseOrgId());
		deleteQf.and(new QFilter("template", "=", tmp));
		deleteQf.and(new QFilter(MODEL, "=", _ctx.getModelId()));
		deleteQf.and(new QFilter("fy", "=", _ctx.getFyId()));
		deleteQf.and(new QFilter("period", "=", _ctx.getPeriodId()));
		deleteQf.and(new QFilter("scenario", "=", _ctx.getScenarioId()));
		DeleteServiceHelper.delete("bcm_datacollectlog", deleteQf.toArray());
	}
	
	/**
	 * Stages trace rows for cells that carry a "datatrace" user object; skipped when tracing is
	 * off or in staging mode.
	 */
	private void collectDataTrace(Long tmp,Sheet sheet) {
		if(isOpenTrace&&!isCalStaging) {
			sheet.iteratorCells(cell->{
	    		if(cell.getUserObject().containsKey("datatrace")) {
	    			if(cell.isMdDataDomain()) {
	    				if(cell.getUserObject().get("datatrace") instanceof DataTraceFrom) {
		    				DataTraceFrom dc = (DataTraceFrom)cell.getUserObject("datatrace");
		    				// Trace members are the template members overlaid with the cell's own
		    				// members, then entity and currency come from TransMemberUtil.
		    				Map<String,String> map=new HashMap<>(_ctx.getComMemMaps().get(tmp));
		    				cell.getMemberFromUserObject().forEach(m->map.put(m.getDimension().getNumber(),m.getNumber()));
		    				Pair<String,String> p = TransMemberUtil.transOrgAndCurbyOrgId(_ctx.getModelNum(), _ctx.getOrgId(), map.get(DimTypesEnum.PROCESS.getNumber()), map.get(DimTypesEnum.CURRENCY.getNumber()), 0L, 0L);
		    				map.put(DimTypesEnum.CURRENCY.getNumber(), p.p2);
		    				map.put(DimTypesEnum.ENTITY.getNumber(), p.p1);
		    				dtfs.saveCellDataTemp(map,dc,1);
	    				}else {
	    					log.info("OrgDataCollectService cell.get(datatrace) class: "+cell.getUserObject().get("datatrace").getClass()+" value: "+cell.getUserObject().get("datatrace").toString());
	    				}
	    			}
	    			// The key is removed from every cell that had it, bound or not, before
	    			// caculateByTemplate serialises the sheet into the record.
	    			cell.getUserObject().remove("datatrace");
	    		}
	    	});
		}
	}
	
	

	/**
	 * Loads the stored formulas of one template into the shared formulas list. An organisation's
	 * own template supplies them from its sheet and nothing else is read; otherwise integration
	 * rows for the template and organisation come first and the template sheet formulas after.
	 */
	public void collectFormulas(TemplateModel templateModel) {
		DynamicObject orgTemplate = MyTemplateUtil.getOwnOrgTemplate(templateModel, _ctx.getBaseOrgId());
		if(orgTemplate != null){
			SpreadManager spreadManager = null;
			// In new-template mode an empty own data uses the template data with formulas put back
			// into cells; outside that mode empty own data throws a KDBizException.
			if(ConfigServiceHelper.getBoolParam(Long.valueOf(_ctx.getModelId()), "isSupportNewMytemplate") && StringUtil.isEmptyString(orgTemplate.getString("data"))){
				spreadManager = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
				SpecialCalLogic.replaceFormulaFromCell(spreadManager, templateModel.getModelId(), templateModel.getId(), _ctx.getBaseOrgId(),true);
			}else{
				String data = orgTemplate.getString("data");
				if(StringUtils.isEmpty(data)){
					throw new KDBizException(ResManager.loadKDString("后台模型数据为空。", "AbstractMultiReportPlugin_822", "fi-bcm-formplugin"));
				}
				spreadManager = JsonSerializerUtil.toSpreadManager(data);
			}
			packFormulas(AnalysisFormulaUtil.getFormulaDyo(spreadManager, templateModel.getId(), _ctx.getCurrency(templateModel.getId()),true));
			return;
		}
		// Ids of integration rows for this template and base organisation; all fields of
		// bcm_intergration_entity are loaded for them.
		Set<String> formulaIds = IntergrationUtil.getAcctByTemplateAndOrg(Long.toString(templateModel.getId()), String.valueOf(_ctx.getModelId()), String.valueOf(_ctx.getBaseOrgId()));
		if(formulaIds.size()>0){
			QFilter filter = new QFilter("id", "in", formulaIds);
			List<DynamicObject> ruleList = new ArrayList<>(formulaIds.size());
			DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_intergration_entity",
	                String.join(",", EntityMetadataCache.getDataEntityType("bcm_intergration_entity").getAllFields().keySet()), new QFilter[]{filter});
			ruleList.addAll(Arrays.asList(dcs)); 
			packFormulas(ruleList);
		}
		packFormulas(AnalysisFormulaUtil.getFormulaDyo(JsonSerializerUtil.toSpreadManager(templateModel.getRptData()), templateModel.getId(), _ctx.getCurrency(templateModel.getId()), true));
	}
	
	/**
	 * Turns rows into formula objects; rows with an error message are logged through saveLog and
	 * counted, all others are queued with add.
	 */
	public void packFormulas(List<DynamicObject> ruleList) {
		List<AbstractFormula> failformula=new ArrayList<>(10);
		AccountCheckParser checkParser = new AccountCheckParser();
		Set<String> lossAndCashflowAccountSet = null;
		if(CollectionUtils.isNotEmpty(ruleList)) {
			lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
			for(DynamicObject dy:ruleList) {
				String formulaStr = dy.getString("datafrom");
				if(StringUtils.isEmpty(formulaStr)) {
					continue;
				}
				// A parent organisation skips every row whose formula contains an ACCT function.
				if (!leaf) {
					AtomicBoolean containAcct = new AtomicBoolean(false);
					isAcctFunction(formulaStr, containAcct);
					if (containAcct.get()) {
						continue;
					}
				}
				// A template id of 0 from "template.id" falls back to the "template" field.
				Long templeteId = dy.getLong("template.id");
				if(templeteId == 0L){
					templeteId = dy.getLong("template");
				}
				if(getUnCollectTmp()!=null && getUnCollectTmp().contains(templeteId)){
					continue;
				}
				Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
				// Dimensions and members are split on "|" into fixed-size lists; checkDimMember
				// may overwrite entries, for example turning CurrentYear into the actual year
				// number before the formula is built.
				List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
				List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
				String errormsg = checkDimMember(pageviewdimemberNum,rowcols,rowcolMemNum,lossAndCashflowAccountSet);
				Map<String, Object> params = new HashMap<>();
				params.put("fyear",_ctx.getFyNum());
				params.put("period", _ctx.getPeriodNum());
				params.put("orgNum", _ctx.getOrg());
				params.put("currency",dy.getString(CURRENCY));
				// Writes into the context member map of the template, which must exist; the same
				// entries are then used by getCalCtx and the trace steps.
				_ctx.getComMemMaps().get(templeteId).put("Year",_ctx.getFyNum());
				_ctx.getComMemMaps().get(templeteId).put("Period",_ctx.getPeriodNum());
				_ctx.getComMemMaps().get(templeteId).put("Scenario",_ctx.getScenariodNum());
				String cyNumber = _ctx.getCurrency(templeteId);
				// Falls back to _ctx.getEc() only when the row has no currency (null or "0") and
				// the template has none; a row currency with an empty template currency leaves the
				// template currency empty.
				if ((params.get("currency") == null || "0".equals(params.get("currency").toString()))
						&& (cyNumber == null || cyNumber.isEmpty())) {
					cyNumber = _ctx.getEc();
				}
				_ctx.getComMemMaps().get(templeteId).put("Currency",cyNumber);
				AbstractFormula formulaModel = ParseFormula.parse(formulaStr, params, checkParser);
				formulaModel.setTempleId(templeteId);
				formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
				formulaModel.setOrgMemberNum(_ctx.getOrg());
				if(dy.get("cellid")!=null) {
					formulaModel.setCellID(dy.getInt("cellid"));
				}
				// A dimkey that literally reads "dimkey" fails at once with its own message and
				// skips the remaining checks.
				if("dimkey".equals(dy.getString("dimkey"))){
					formulaModel.setMsg(ResManager.loadKDString("取数公式定义有误，可能原因：非浮动区域填写了带@类型公式","OrgDataCollectService_7","fi-bcm-report"));
					formulaModel.setRowcols(rowcols.toArray(new String[0]));
					formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
					failformula.add(formulaModel);
					continue;
				}else if(_ctx.isHasDim() && StringUtils.isEmpty(dy.getString("dimkey"))){
					errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。"
							, "OrgDataCollectService_3", "fi-bcm-report");
					formulaModel.setMsg(errormsg);
				}
				// A member key with "@" needs "@" in the formula as well; if it has one, the float
				// area is set, which routes the formula to the float handling in
				// anayFloatAndCaculateFormula.
				if(dy.get(MEMBKEY)!=null&&dy.getString(MEMBKEY).contains("@")) {
					if(!dy.getString(DATA_FROM).contains("@")) {
						errormsg = ResManager.loadKDString("取数公式定义有误，可能原因：浮动报表填写了固定公式"
								, "OrgDataCollectService_4", "fi-bcm-report");
						formulaModel.setMsg(errormsg);
					}else {
						formulaModel.setFloatarea(dy.getString("floatarea"));
					}
				}
				formulaModel.setRowcols(rowcols.toArray(new String[0]));
				formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
				if(StringUtils.isNotEmpty(errormsg)){
					formulaModel.setMsg(errormsg);
					failformula.add(formulaModel);
				}else{
					add(formulaModel);
				}	
			}
		}
		saveLog(failformula);
	}
	
	/**
	 * Decides for one cell whether the sheet calculation should evaluate it; false leaves the cell
	 * as it is.
	 */
	private Boolean checkCellCanCal(Map<String, String> dimmems,Map<String, String> numbers,Cell cell,boolean saveByDim,boolean isConInput,boolean isConInputWithDim) {
		AtomicBoolean containAcct = new AtomicBoolean(false);
		// For save-by-dimension templates on a parent organisation, isConInput skips ACCT formulas
		// and isConInputWithDim skips every member-bound cell.
		if (saveByDim && !leaf) {
			if (isConInput) {
				isAcctFunction(cell.getFormula(), containAcct);
				if (containAcct.get()) {
					return false;
				}
			}
			if(isConInputWithDim && cell.isMdDataDomain()) {
				return false;
			}
		}
		//是变量公式不再解析直接取值
		if(cell.getFormula().contains("@")) {
			// Formulas with "@" are handled by the stored-formula path, not by the sheet
			// calculation.
			return false;
		}
		//维度属性公式不参与取数
		if(cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")){
			return false;
		}
		// These prefixes are matched case-sensitively on the trimmed formula, while the
		// get_dim_attr check above lower-cases it first.
		for(String formula:notCollectFormula) {
			if(cell.getFormula().trim().startsWith(formula)){
				return false;
			}
		}
		//需要解析特殊函数
		if(formulaChecker.checkFormulaExits(cell.getFormula())) {
			// numbers is refilled for each accepted cell: template members first, then the cell's
			// own members under lower-cased dimension keys.
			numbers.clear();
			numbers.putAll(dimmems);
			if(cell.isMdDataDomain()){
				//单元格的情景、年维度与上下文不一致时不计算
				for(IDimMember mem:cell.getMemberFromUserObject()) {
					String dimNum = mem.getDimension().getNumber();
					// A cell whose scenario or year member differs from the context is skipped;
					// for a cell member "S2" against a context "S1" the result is false.
					if(CELLDIMS.contains(dimNum)&&!mem.getNumber().equals(numbers.get(dimNum.toLowerCase(Locale.ENGLISH)))) {
						return false;
					}
					numbers.put(mem.getDimension().getNumber().toLowerCase(Locale.ENGLISH),mem.getNumber());
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * For batch runs, copies the sheet cells that have formulas into the JSON through
	 * DataAndJsonTranslator; any conversion error becomes one log row. Report runs get the JSON
	 * back unchanged.
	 */
	private String updateSheetToJson(Long tmp,String json,List<DynamicObject> logs) {
		//非通过报表取数需要对模板的前后台关系进行转换
		if(!isFromRpt()){//不是报表
			StringBuilder error = new StringBuilder();
			json = DataAndJsonTranslator.updateToJson(sheet, json, error, Cell::hasFormula);
			if(error.length()>0){
				DynamicObject log = DataCollectServiceHelper.getLog(_ctx, error.toString());
				log.set(DATA_FROM, ResManager.loadKDString("前后端转换","OrgDataCollectService_2","fi-bcm-report"));
				log.set(TEMPLATE, tmp);
				log.set("org", _ctx.getBaseOrgId());
				logs.add(log);
			}
		}
		return json;
	}
	
	/**
	 * Walks every formula cell after calculation, stores the values of member-bound cells, counts
	 * successes and returns error log rows; exception values are cleared so they are not kept in
	 * the sheet.
	 */
	private List<DynamicObject> collectSheetToSave(Long tmp,TemplateModel t){
		List<DynamicObject> logs = new ArrayList<>();
		Set<String> lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
		Map<String, String> comMemMap = _ctx.getComMemMaps().get(tmp);
		Map<String, DataTypeAcctCacheInfo> cachemap = _ctx.getCachemap();
		//收集结果
		sheet.iteratorCells(cell -> {
			if (cell.hasFormula()) {
				// Cell id from the "cid" user object, 0 when missing.
				int cid = cell.getUserObject("cid", Integer.valueOf(0));
				// Only member-bound cells without "@" whose value changed are stored; other
				// formula cells are only checked for errors and counted.
				if (cell.isMdDataDomain() && !cell.getFormula().contains("@")&&cell.isChangeVal()) {
					List<String> rowcols = new ArrayList<>();
					List<String> rowcolMemNum = new ArrayList<>();
					cell.getMemberFromUserObject().forEach(m -> {
						rowcols.add(m.getDimension().getNumber());
						rowcolMemNum.add(m.getNumber());
					});
					String errormsg = checkDimMember(_ctx.getComMemMaps().get(t.getId()),rowcols,rowcolMemNum,lossAndCashflowAccountSet);
					if (StringUtils.isNotEmpty(errormsg)) {
						logs.add(getLog(cell.getFormula(),errormsg,tmp.longValue(),rowcols.toArray(new String[0]),rowcolMemNum.toArray(new String[0]),cid));
					}else if(cell.getValue() instanceof Exception){
						logs.add(getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception)cell.getValue()), tmp, rowcols.toArray(new String[0]), rowcolMemNum.toArray(new String[0]), cid));
					} else {
						Object value = cell.getValue();
						// A numeric zero is stored as null, so the target stays empty.
						if (cell.getValue() instanceof Number) {
							if (((Number)cell.getValue()).doubleValue() == 0) {
								value = null;
							}
						}else {
							Map<String, String> memberFromUserObjectDimNumbers = cell.getMemberFromUserObjectDimNumbers();
			            	memberFromUserObjectDimNumbers.putAll(comMemMap);
			                DataTypeEnum typeEnum = CellDataTypeUtil.getCellDataType(t.getModelId(), memberFromUserObjectDimNumbers, cachemap);
			                // Any non-number, null included, must have a TXT data type for its
			                // members plus the template members; otherwise it is logged, cleared
			                // and not counted.
			                if (DataTypeEnum.TXT != typeEnum) {
			                	logs.add(getLog(cell.getFormula(),String.format(ResManager.loadKDString("取值 %s 与单元格数据类型不一致。", "AbstractMultiReportPlugin_834", "fi-bcm-formplugin", new Object[0]), cell.getValue()), tmp,ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),cid));
			                	cell.setValue(null);
			                    return;
			                }
						}
						// In staging mode nothing is saved; the cell is marked with "csv" instead.
						if(!isCalStaging) {
							DataCollectServiceHelper.saveSpreadData(t.getId(),rowcols.toArray(new String[0]),rowcolMemNum.toArray(new String[0]), value, _ctx.getOrg(), _ctx,dcsize);
						}else {
							cell.setUserObject("csv", true);
						}
						successacctSum.incrementAndGet();
					}
				} else {
					// Exception values of unbound cells are logged with the cell position from
					// ExcelUtils.xy2Pos and cleared; other formula cells without "@" count as
					// successes without being saved.
					if(cell.getValue() instanceof Exception){
						logs.add(getLog(cell.getFormula(), DataCollectUtil.getErrorMsg((Exception)cell.getValue()), tmp,ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()),cid));
						cell.setValue(null);
					}else if(!cell.getFormula().contains("@")) {
						successacctSum.incrementAndGet();
					}
				}
				//去除非法单元格
				if (cell.getValue() instanceof Exception) {
					// Clears any exception value that is still left.
					cell.setValue(null);
				}
			}
		});
		_ctx.setCachemap(cachemap);
		return logs;
	}
	
	
	/**
	 * Runs the "EIRpt" biz rules on save for the template; the "ERAdj" rules run only when the
	 * first call returns true.
	 */
	private void excuteBizRules(String cur,long tid) {
		BizRuleExecParam eiprtParam = getBizRuleExecParam(cur, "EIRpt");
		//执行FR单元格联动
		log.info("Report_Refresh, EIRpt exec start");
		boolean bizRuleExcResult = BizRuleExecStarter.execBizRuleWhenSave( tid, eiprtParam, ApplicationTypeEnum.CM);
		log.info("Report_Refresh, EIRpt exec end");
		//如果FR联动执行成功则执行保存后联动，在执行调整分录生成计算
		if (bizRuleExcResult) {
			BizRuleExecParam eradjParam = getBizRuleExecParam(cur, "ERAdj");
			log.info("Report_Refresh, ERAdj exec start");
			BizRuleExecStarter.execBizRule(Long.valueOf(tid), eradjParam, ApplicationTypeEnum.CM);
			log.info("Report_Refresh, ERAdj exec start");
		}
	}
	
	/**
     * 生成联动规则执行参数
     * 
     * @param cur: 币别
     * @param process: 单据流程
     * @return
     */
    private BizRuleExecParam getBizRuleExecParam(String cur, String process) {
        // Common parameters are entity, year, period, scenario, currency and process; the currency
        // and process members are looked up by number, so both must exist in the model.
        BizRuleExecParam p = new BizRuleExecParam(_ctx.getModelNum());
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(_ctx.getModelNum(), _ctx.getOrg());

        IDNumberTreeNode curnode = MemberReader.findCurrencyMemberByNum(_ctx.getModelNum(), cur);

        p.getCommonParam().addCommonParamPair(PresetConstant.ENTITY_DIM, orgnode.getId(), _ctx.getOrg());
        p.getCommonParam().addCommonParamPair(PresetConstant.FY_DIM, _ctx.getFyId(), _ctx.getFyNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.PERIOD_DIM, _ctx.getPeriodId(), _ctx.getPeriodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.SCENE_DIM, _ctx.getScenarioId(), _ctx.getScenariodNum());
        p.getCommonParam().addCommonParamPair(PresetConstant.CURRENCY_DIM, curnode.getId(), curnode.getNumber());
        p.getCommonParam().addCommonParamPair(PresetConstant.PROCESS_DIM, MemberReader.findMemberByNumber(_ctx.getModelNum(), PresetConstant.PROCESS_DIM, process).getId(), process);
        return p;
    }
    
	/**
	 * Only spreadjson and data have a template fallback; an empty value of any other field is
	 * returned as it is.
	 */
	private String getValue(DynamicObject record,TemplateModel t,String field) {
		String value = record.getString(field);
		if(StringUtils.isEmpty(value)){
			if(SPREAD_JSON.equals(field)) {
				value = t.getRptSpreadJson();
			}else if("data".equals(field)) {
				value = t.getRptData();
			}
		}
		return value;
	}
	/**
	 * 用于获取所有执行过的模板id和取数记录数据，及所有维度成员
	 * @param orgNode
	 * @param tmpids
	 */
	private void checkModel(IDNumberTreeNode orgNode,List<Long> tmpids) {
		// Fills the executed templates and reportMap only when they are still null, so later calls
		// keep the first values.
		if(_ctx.getAllExcuteTempIds() == null){
			_ctx.setAllExcuteTempIds(tmpids);
		}
		if(reportMap==null) {
			reportMap = DataCollectServiceHelper.getReports(_ctx, orgNode.getId(), orgNode.getNumber(), _ctx.getAllExcuteTempIds());
		}
	}
	

	/**
	 * 公式不属于任何模板
	 */
	private void caculateWithoutTmp(){
		// Formulas are grouped by organisation number and each group goes through
		// calculateOtherFormula with tmpId 1, accountreclass 0 and no sheet.
		Multimap<String, AbstractFormula> orgformula = HashMultimap.create();
		for(AbstractFormula f : formulas){
			orgformula.put(f.getOrgMemberNum(), f);
		}
		for(String org : orgformula.keySet()){
			String cur = null;
			// The currency from member map 0 is only a default; getCalCtx replaces it with the
			// context currency for id 1.
			if(_ctx.getComMemMaps().containsKey(0L)){
				cur = _ctx.getComMemMaps().get(0L).get(DimTypesEnum.CURRENCY.getNumber());
			}
			calculateOtherFormula(1,0,Lists.newArrayList(orgformula.get(org)),cur,null);
		}
	}
	
	/**生成新报表数据
	 */
	private DynamicObject getNewReport(long orgId,TemplateModel t){
		// New record in the weaving status, with the context currency of the template;
		// caculateByTemplate replaces a currency of 0.
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
        record.set("fyear", _ctx.getFyId());
        record.set("period", _ctx.getPeriodId());
        record.set("scene", _ctx.getScenarioId());
        record.set("currency", _ctx.getCurrencyId(t.getId()));
        record.set("entity", orgId);
        record.set("model", _ctx.getModelId());
        record.set("template", t.getId());
        record.set("modifier", RequestContext.get().getUserId());
        record.set("modifytime", TimeServiceHelper.now());
        record.set("creator", RequestContext.get().getUserId());
        record.set("createtime", TimeServiceHelper.now());
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
		return record;
	}
	
	/**
	 * Builds "short:member" pairs for all template members except entity, year and period; with
	 * short numbers X and Y this gives "X:m1,Y:m2".
	 */
	public String getDimensionText(Long temid,String orgNum){
		StringBuilder sb = new StringBuilder();
		for(String dimNum : _ctx.getComMemMaps().get(temid).keySet()){
			if(!PresetConstant.ENTITY_DIM.equals(dimNum) 
					&& !PresetConstant.FY_DIM.equals(dimNum) 
					&& !PresetConstant.PERIOD_DIM.equals(dimNum)){
				// Short numbers unknown to DimTypesEnum are read from bcm_dimension and cached;
				// the query result must exist or getString throws.
				if(!shortNumbers.containsKey(dimNum)){
					String shortNumber = DimTypesEnum.getShortNumberByNumber(dimNum);
					if(StringUtils.isEmpty(shortNumber)){
						QFilter qf1 = new QFilter(MODEL,"=",_ctx.getModelId());
						QFilter qf2 = new QFilter(NUMBER,"=",dimNum);
						DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension","ShortNumber", new QFilter[]{qf1,qf2});
						shortNumber = dim.getString("ShortNumber");
					}
					shortNumbers.put(dimNum, shortNumber);
				}
				String shortNumber = shortNumbers.get(dimNum);
				sb.append(shortNumber).append(':');
				sb.append(_ctx.getComMemMaps().get(temid).get(dimNum)).append(',');
			}
		}
		// Drops the trailing comma; when no member is left, lastIndexOf returns -1 and substring
		// throws.
		return sb.toString().substring(0,sb.lastIndexOf(","));
	}
	
	/**获取日志
	 * @param f
	 * @return
	 */
	private DynamicObject getLog(AbstractFormula f){
		// Log row from the formula's own text, message, template, members and cell id.
		return getLog(f.getFormulaStr(), f.getMsg(), f.getTempleId(), f.getRowcols(), f.getRowcolMemNum(),f.getCellID());
	}
	
	/**
	 * Used for cells without members; dims holds the cell position text.
	 */
	private DynamicObject getLog(String formula, String error, long tmpId, String point, int cellid){
		DynamicObject log = packLog(formula, error, tmpId,cellid);
		log.set("dims", point);
		return log;
	}
	
	/**
	 * dims starts with the template dimension text and adds ",short:member" for each row or column
	 * member, in order.
	 */
	private DynamicObject getLog(String formula, String error, long tmpId, String[] rowcols,String[] rowcolMemNum,int cellid){
		DynamicObject log = packLog(formula, error, tmpId,cellid);
		StringBuilder dims = new StringBuilder(getDimensionText(tmpId,_ctx.getOrg()));
		for(int i = 0;i < rowcols.length;i++){
			dims.append(',').append(DimTypesEnum.getShortNumberByNumber(rowcols[i])).append(':').append(rowcolMemNum[i]);
		}
		log.set("dims", dims.toString());
		return log;
	}
	
	/**
	 * The error is cut to its first 2000 characters; an empty error leaves the field unset.
	 */
	private DynamicObject packLog(String formula, String error, long tmpId,int cellid){
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectlog");
		log.set(MODEL, _ctx.getModelId());
		log.set("collecttime", collectTime);
		log.set("collector", _ctx.getUserId());
		log.set("fy", _ctx.getFyId());
		log.set("period", _ctx.getPeriodId());
		log.set("scenario", _ctx.getScenarioId());
        if(StringUtils.isNotEmpty(error)){
			log.set(ERROR, error.length() > 2000 ? error.substring(0, 2000) : error);
		}
		log.set(DATA_FROM, formula);
		log.set(TEMPLATE, tmpId);
		log.set("org", _ctx.getBaseOrgId());
		log.set("cellid", cellid);
		return log;
	}
	
	/**保存单个公式
	 * @param f
	 */
	private void saveOneSpread(AbstractFormula f){
		// Saves only formulas without a message; a save failure becomes a message on the formula
		// instead of being thrown.
		try {
			if(StringUtils.isEmpty(f.getMsg())){
				DataCollectServiceHelper.saveSpreadData(f.getTempleId(), f.getRowcols(),f.getRowcolMemNum(), f.getResult(), f.getOrgMemberNum(), _ctx,dcsize);
			}
		} catch (Exception e) {
			f.setMsg(ResManager.loadKDString("存入报表失败", "OrgDataCollectService_8", "fi-bcm-report"));
		}
	}
	/**
	 * Writes all rows in one call and adds the number of formulas to the fail count, even when the
	 * list is empty.
	 */
	public void saveLog(List<AbstractFormula> formulas) {
		List<DynamicObject> logs =new ArrayList<>();
    	formulas.forEach(f->logs.add(getLog(f)));
		if(!logs.isEmpty()) {
			DynamicObject[] logarray = logs.toArray(new DynamicObject[logs.size()]);
			BusinessDataWriter.save(logarray[0].getDynamicObjectType(), logarray);
		}
		failacctSum += formulas.size();
	}


	/**
	 * Pool threads read this after excute to add their failures to the outer instance.
	 */
	public int getFailacctSum() {
		return failacctSum;
	}

	public int getSuccessacctSum() {
		return successacctSum.get();
	}

	public List<AbstractFormula> getFormulas() {
		return formulas;
	}
	
	/**
	 * Buffers expanded formulas of one template and evaluates them through calculateOtherFormula
	 * once dcsize is reached or run is called. With dcsize 10000, adding the 10000th formula
	 * starts a calculation; addAll of 25000 formulas starts one calculation of all 25000, since
	 * the size is checked only after the whole batch is added.
	 */
	private class BatchFormulaList{
		private List<AbstractFormula> acctFloatList = new ArrayList<>();
		private long tmp;
		private int accountreclass;
		private String currency;
		private Sheet sheet;
		int size() {
			return acctFloatList.size();
		}
		
		BatchFormulaList(long tmp,int accountreclass,String currency,Sheet sheet){
			this.tmp=tmp;
			this.accountreclass=accountreclass;
			this.currency=currency;
			this.sheet=sheet;
		}
		
		void add(AbstractFormula formula){
			acctFloatList.add(formula);
			checkAndRun();
		}
		
		void addAll(Collection<? extends AbstractFormula> c){
			acctFloatList.addAll(c);
			checkAndRun();
		}
		
		private void checkAndRun(){
			if(acctFloatList.size() >= dcsize ){
				run();
			}
		}
		
		/**
		 * Clears the buffer after each calculation, so formulas are never evaluated twice.
		 */
		private void run(){
			if(!acctFloatList.isEmpty())
			{
				calculateOtherFormula(tmp,accountreclass,acctFloatList,currency,sheet);
				acctFloatList.clear();
			}
		}
	}
	
	/**是否存在非浮动维度解析公式
	 * @param acctFloatList
	 * @param formula
	 * @param dimToMembs
	 * @param acct
	 * @param pair
	 * @return
	 */
	public static boolean analyNotAcctFormula(BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs, String acct, Pair<List<String>, List<String>> pair) {
		// Handles the simple case directly: no ACCT function, no accounting float dimensions and
		// exactly one float dimension. Each float member makes one formula with every "@" replaced
		// in text and members; for "X(@)" with members A and B this gives X(A) and X(B). Returns
		// false when the case does not apply.
		AtomicBoolean isAcct = new AtomicBoolean(false);
		isAcctFunction(acct, isAcct);
		if(!isAcct.get() && pair.p2.isEmpty() && dimToMembs.size()==1){//不存ACCT函数,不存在多浮动维度,不存在浮动核算维度
			for (Map.Entry<String, Set<String>> entry : dimToMembs.entrySet()) {
				for (String floatMember : entry.getValue()) {
					String datafrom = formula.getFormulaStr();
					datafrom = datafrom.replaceAll("@", floatMember);
					String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
					membkey = membkey.replaceAll("@", floatMember);
					AbstractFormula dy = getFloatFormula(formula, datafrom, membkey);
					acctFloatList.add(dy);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Sets the flag when an ACCT-prefixed function appears anywhere; binary expressions are split
	 * and each side parsed again from its text. A parse failure is logged and leaves the flag as
	 * it was.
	 */
	private static void isAcctFunction(String formula, AtomicBoolean isAcct) {
		Expression exp = null;
		try {
			exp = ExcelFormulaPaserHelper.parse(formula);
		} catch (Exception e) {
			log.error(e);
		}
		if (exp instanceof BinaryOperationExpr) {
			Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
			Expression rightExp = ((BinaryOperationExpr) exp).getRight();
			String left = leftExp.toString();
			String right = rightExp.toString();
			isAcctFunction(left, isAcct);
			isAcctFunction(right, isAcct);
		} else if (!isAcct.get() && exp instanceof FunctionExpr) {
			// Once the flag is true, every later node is skipped.
			ExcelFormulaPaserHelper.walk(exp, (node) -> {
				if (!isAcct.get() && node instanceof BinaryOperationExpr) {
					isAcctFunction(node.toString(), isAcct);
				} else if (!isAcct.get() && node instanceof FunctionExpr && ((FunctionExpr) node).getFuncionName().startsWith("ACCT")) {
					isAcct.set(true);
				}
			});
		}
	}

	
	/**
	 * Builds a new formula from the given text with the base formula's parameters, template,
	 * organisation, dimension array and cell id; members come from splitting the given key on "|".
	 * Float area and message are not carried over.
	 */
	public static AbstractFormula getFloatFormula(AbstractFormula baseFormula,String datafrom,String membkey) {
		AbstractFormula formulaModel = ParseFormula.parse(datafrom,baseFormula.getParams(), new AccountCheckParser());
		formulaModel.setTempleId(baseFormula.getTempleId());
		formulaModel.setOrgMemberId(baseFormula.getOrgMemberId());
		formulaModel.setOrgMemberNum(baseFormula.getOrgMemberNum());
		formulaModel.setRowcols(baseFormula.getRowcols());
		formulaModel.setRowcolMemNum(membkey.split("\\|"));
		formulaModel.setCellID(baseFormula.getCellID());
		return formulaModel;
	}
	
	/**
	 * 解析并按浮动计算含有@的取数指令
	 * @param tmp
	 * @param accountreclass
	 * @param allformulas
	 * @param currency
	 * @param sheet
	 */
	private List<AbstractFormula> anayFloatAndCaculateFormula(long tmp,int accountreclass,Collection<AbstractFormula> allformulas,String currency,Sheet sheet) {
	
		// Splits the template's stored formulas: float-area "@" formulas go to batch evaluation
		// when the batch switch is on and CollectCalculateHelp allows it, other float ones are
		// expanded member by member, and the rest run as they are. Returns only the expansion
		// warnings for the caller to log.
		List<AbstractFormula> floatAcctList = new ArrayList<>();//按维度浮动的计算公式
		List<AbstractFormula> acctList = new ArrayList<>(allformulas);//非按维度浮动的不解析直接计算
		List<AbstractFormula> batchCalList = new ArrayList<>();
		//获得维度映射关系
		DimensionMapModel dimensionMapModel = new DimensionMapModel(_ctx.getModelId());
		Map<String, String> glDimToBcmDim = dimensionMapModel.getDimMapKeyAsOther();
		allformulas.forEach(f -> {
			// Float formulas are removed from acctList so that only the non-float ones are
			// evaluated directly at the end.
			if(StringUtils.isNotEmpty(f.getFloatarea()) && f.getFormulaStr().contains("@")) {
				// 当取数性能开关开启，且公式可以进行批量取数时，放入批量取数列表中
				if(ConfigServiceHelper.getBoolParam(_ctx.getModelId(), ConfigEnum.IS_OPEN_BATCH_CAL.getNumber()) && CollectCalculateHelp.canBatchCal(f)){
					batchCalList.add(f);
				}else{
					floatAcctList.add(f);
				}
				acctList.remove(f);
			}
		});
		// 分组计算公式，同一个浮动区域的公式放在一起批量取数
		if(batchCalList.size() > 0) {
			collectFloatCal(tmp, accountreclass, currency, batchCalList, glDimToBcmDim);
		}
		BatchFormulaList acctFloatList = new BatchFormulaList(tmp,accountreclass,currency,sheet);
		List<AbstractFormula> logs = new ArrayList<>(16);
		// The buffer is flushed after every float formula, so expansions of different formulas are
		// not calculated together.
		for(AbstractFormula formula :floatAcctList){
			Map<String, Set<String>> dimToMembs = AnalysisFormulaUtil.getFloatDimmembMap(formula.getTempleId(),formula.getFloatarea());
			List<List<String>> dimValue = new ArrayList<>();
			logs.addAll(generateFloatAcctDy(glDimToBcmDim,acctFloatList,formula,dimToMembs,dimValue));
			acctFloatList.run();
		}
		// Non-float formulas share one final calculation.
		acctFloatList.addAll(acctList);
		acctFloatList.run();
		return logs;
	}

	/**
	 * 批量计算公式
	 * @param tmp
	 * @param accountreclass
	 * @param currency
	 * @param batchCalList
	 * @param glDimToBcmDim
	 */
	private void collectFloatCal(long tmp, int accountreclass, String currency, List<AbstractFormula> batchCalList, Map<String, String> glDimToBcmDim) {
		// 分组计算公式，同一个浮动区域的公式放在一起批量取数
		Map<String, List<AbstractFormula>> formulaByArea = batchCalList.stream()
				.collect(Collectors.groupingBy(f -> f.getFloatarea()));
		// Formulas are grouped by float area; each group gets its own service and reference
		// parameters and is calculated once with calculateCollect, then evaluated once for every
		// packed key.
		List<AbstractFormula> failFormula = Lists.newArrayList();
		List<DynamicObject> logs = new ArrayList<>();
		for(List<AbstractFormula> formulaList : formulaByArea.values()){
			List<ExpressStatus> statusList = new ArrayList<>();
			List<AbstractFormula> batchCalFromula = new ArrayList<>();
			// Maps the group's general ledger members to model members for the engine and for
			// batchPackKeys.
			RefParamResult refParamResult = CollectCalculateHelp.packRefParam(formulaList, glDimToBcmDim);
			CollectCalculateService collectCalculateService = getCollectCalculateService(tmp, accountreclass, currency, refParamResult);
			collectCalFormula(formulaList, collectCalculateService, statusList, batchCalFromula, failFormula);
			collectCalculateService.calculateCollect();
			Map<String, Object> collectResultSet = collectCalculateService.getCollectResultSet();
			ICollectResultHandle handle = getiCollectResultHandle(glDimToBcmDim, refParamResult);
			// Each key stands for one combination of float members; formulas that fail while keys
			// are packed go to failFormula.
			List<IPackKey> packKeys = CollectCalculateHelp.batchPackKeys(statusList, batchCalFromula, collectResultSet, _ctx.getModelId(),refParamResult.getGlMem2BcmMems(),failFormula);
			// 根据开关决定是否过滤已有错误信息的公式
			batchCalFromula = checkCM014(batchCalFromula);
			// For each key the service is reset and the filtered formulas registered again, so
			// statusList and batchCalFromula keep the same index.
			for(IPackKey key : packKeys){
				// A formula that fails here is added to failFormula once for every key where it
				// fails.
				statusList.clear();
				collectCalculateService.reset();
				// 添加到公式
				for(AbstractFormula formula : batchCalFromula){
					statusList.add(collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr()));
				}
				for (int i = 0; i < statusList.size(); i++) {
					// 公式涉及取数的维度成员在此处存放
					String[] rowcols = batchCalFromula.get(i).getRowcols();
					String[] rowcolMemNum = batchCalFromula.get(i).getRowcolMemNum();
					// Fills the "@" members with the key's model members.
					String[] dimMems = fillDimMems(rowcolMemNum, (PackKey) key);
					String formulaStr = batchCalFromula.get(i).getFormulaStr();
					Object value = collectCalculateService.evalExpress(statusList.get(i), key, handle);
					if(value instanceof Exception){
						AbstractFormula abstractFormula = batchCalFromula.get(i);
						abstractFormula.setMsg(((Exception)value).getMessage());
						failFormula.add(abstractFormula);
						continue;
					}
					// 收集数据保存至OLAP
					collectValue2Olap(tmp, rowcols, logs, dimMems, formulaStr, value);
					// 收集错误日志并记录
					collectErrorMesg(logs, statusList, collectCalculateService, i, rowcols, dimMems, formulaStr, tmp);
				}
			}
		}
		// 存储入log表
		saveFailLog(failFormula, logs);
	}

	/**
	 * 收集批量取数时的错误信息
	 * @param logs
	 * @param statusList
	 * @param collectCalculateService
	 * @param i
	 * @param rowcols
	 * @param cloneMems
	 * @param formulaStr
	 * @param tmp
	 */
	private void collectErrorMesg(List<DynamicObject> logs, List<ExpressStatus> statusList, CollectCalculateService collectCalculateService, int i, String[] rowcols, String[] cloneMems, String formulaStr, long tmp) {
		// Logs the first child expression that has an error in the service's message map; nothing
		// when the map is empty.
		Map<String, String> errorMsg = collectCalculateService.get_cs().getErrorMsg();
		if(errorMsg.size() != 0){
			for (String e : statusList.get(i).getChildParseExpr()) {
				if(errorMsg.get(e)!=null){
					logs.add(getLog(formulaStr, errorMsg.get(e), tmp, rowcols, cloneMems,0));
					break;
				}
			}
		}
	}
	/**
	 * 按CM014开关过滤已有错误信息的公式
	 */
	private List<AbstractFormula> checkCM014(List<AbstractFormula> batchCalFromula){
		// With the CM014 string check on all formulas stay; otherwise formulas with any message
		// are dropped. The config is read again for each formula.
		return batchCalFromula.stream().filter(formula -> {
			if (ConfigServiceHelper.getBoolChildParam(_ctx.getModelId(),
					"CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber())) {
			} else if (formula.getMsg() != null) {
				return false;
			}
			return true;
		}).collect(Collectors.toList());
	}

	/**
	 * 保存收集错误信息
	 * @param failFormula
	 * @param logs
	 */
	private void saveFailLog(List<AbstractFormula> failFormula, List<DynamicObject> logs) {
		// Log rows are counted and written in full, batchlogsize at a time. The formulas that
		// failed are logged and counted separately through saveLog.
		if(!logs.isEmpty()) {
			// Each log row adds one failure, separately from the failures that saveLog counts.
			failacctSum += logs.size();
			for (List<DynamicObject> part : Lists.partition(logs, batchlogsize)) {
				BusinessDataWriter.save(part.get(0).getDynamicObjectType(), part.toArray());
			}
		}
		saveLog(failFormula);
	}

	/**
	 * 添加待批量计算的公式，已有错误信息的放入失败列表
	 * @param batchCalList
	 * @param collectCalculateService
	 * @param statusList
	 * @param batchCalFromula
	 * @param failFormula
	 */
	private void collectCalFormula(List<AbstractFormula> batchCalList, CollectCalculateService collectCalculateService, List<ExpressStatus> statusList, List<AbstractFormula> batchCalFromula, List<AbstractFormula> failFormula) {
		// Formulas with a message go straight to the fail list; the rest are registered so that
		// the expression at index i belongs to the formula at index i.
		for(AbstractFormula formula : batchCalList){
			if(StringUtils.isNotEmpty(formula.getMsg())){
				failFormula.add(formula);
				continue;
			}
			statusList.add(collectCalculateService.addCollectCalculateExpress(formula.getFormulaStr()));
			batchCalFromula.add(formula);
		}
	}

	/**
	 * 填充维度成员信息
	 * @param rowcolMemNum
	 * @param key
	 * @return
	 */
	private String[] fillDimMems(String[] rowcolMemNum, PackKey key) {
		// Works on a copy so the formula's own members stay unchanged. Each key member fills the
		// next "@" in order: ["A1","@","@"] with [X, Y] gives ["A1","X","Y"]; extra members are
		// ignored and missing ones leave "@".
		String[] cloneMems = rowcolMemNum.clone();
		// 填充取数成员
		for(String bcmMem : key.getBcmMems()){
			for(int j = 0; j < cloneMems.length; j++){
				if(cloneMems[j].equals("@")){
					cloneMems[j] = bcmMem;
					break;
				}
			}
		}
		return cloneMems;
	}

	/**
	 * 收集取数公式计算结果
	 * @param tmp
	 * @param rowcols
	 * @param logs
	 * @param cloneMems
	 * @param formulaStr
	 * @param value
	 */
	private void collectValue2Olap(long tmp, String[] rowcols, List<DynamicObject> logs, String[] cloneMems, String formulaStr, Object value) {
		// Zero is saved as null so the target is cleared; every saved value, zero included, counts
		// as one success.
		if(value instanceof Exception){
			logs.add(getLog(formulaStr, DataCollectUtil.getErrorMsg((Exception) value),tmp,rowcols,cloneMems,0));
		}else if(value instanceof Number && ((Number)value).doubleValue() == 0){
			DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, null, _ctx.getOrg(), _ctx, dcsize);
			successacctSum.getAndIncrement();
		}else{
			DataCollectServiceHelper.saveSpreadData(tmp, rowcols, cloneMems, value, _ctx.getOrg(), _ctx, dcsize);
			successacctSum.getAndIncrement();
		}
	}

	/**
	 * 取数结果处理
	 * @param glDimToBcmDim
	 * @param refParamResult
	 * @return
	 */
	private ICollectResultHandle getiCollectResultHandle(Map<String, String> glDimToBcmDim, RefParamResult refParamResult) {
		// Sets the formula value from a map result: one key takes its value directly, and several
		// keys are summed with a message that more than one general ledger member was found. For
		// keys with 10 and 5 the value is 15; a value that fails conversion sets the exception and
		// the rest are still added.
		ICollectResultHandle handle = new ICollectResultHandle() {
					@Override
					public void handle(Object collects, IPackKey dynaKey, IFormula formula, ICalContext ctx) {
						if (collects instanceof Map) {
							List<String> keys = dynaKey.getKey(formula,glDimToBcmDim,refParamResult.getGlDimBcmMem2GlMems());
							BigDecimal value = BigDecimal.ZERO;
							if(keys.size()>1){
								formula.setExceptionMsg(String.format("%s : has more than one glMems", String.join("|", ((PackKey) dynaKey).getBcmMems())));
								for(String key : keys){
									try {
										Object v = ((Map<String, Object>) collects).get(key);
										if (v != null) {
											BigDecimal bigDecimal = NumberUtil.toBigDecimal(v);
											value = value.add(bigDecimal);
										}
									} catch (Exception e) {
										formula.setException(e);
									}
								}
								formula.setValue(value);
							}else {
								// An empty key list makes get(0) throw.
								formula.setValue(((Map<String, Object>) collects).get(keys.get(0)));
							}
						}
					}
				};
		return handle;
	}

	/**
	 * 构建收集取数计算服务实例
	 * @param tmp
	 * @param accountreclass
	 * @param currency
	 * @param refParamResult
	 * @return
	 */
	private CollectCalculateService getCollectCalculateService(long tmp, int accountreclass, String currency, RefParamResult refParamResult) {
		// Uses the current sheet as external data and passes the reference parameters under
		// "is_calc_collect_ref_param".
		ICalContext ctx = getCalCtx(accountreclass, tmp, currency);
		ctx.setExternalDataProvider(new SheetDataProvider(sheet));
		// 获取计算引擎需要的维度参照定义，key-glDimBcmMems，value-GlMems
		ctx.setProperty("is_calc_collect_ref_param", refParamResult.getRefParam());
		return new CollectCalculateService(ctx);
	}

	/**
	 * Clears canCal when the "@" counts of the formula do not agree: an ACCT function's count must
	 * match the count seen before, and another innermost function may hold at most one "@".
	 * ACCT(@,x)+F(@) keeps canCal, while ACCT(@,@)+F(@) clears it, since 1 differs from 2.
	 */
	private void checkIsCanFloat(String formula, AtomicInteger acctFloat, AtomicInteger notAcctFloat, AtomicBoolean canCal) {
		Expression exp = null;
		try {
			exp = ExcelFormulaPaserHelper.parse(formula);
		} catch (Exception e) {
			log.error(e);
		}
		if (canCal.get() && exp instanceof BinaryOperationExpr) {
			Expression leftExp = ((BinaryOperationExpr) exp).getLeft();
			Expression rightExp = ((BinaryOperationExpr) exp).getRight();
			String left = leftExp.toString();
			String right = rightExp.toString();
			checkIsCanFloat(left, acctFloat, notAcctFloat, canCal);
			checkIsCanFloat(right, acctFloat, notAcctFloat, canCal);
		} else if (canCal.get() && exp instanceof FunctionExpr) {
			ExcelFormulaPaserHelper.walk(exp, (node) -> {
				if (canCal.get() && node instanceof BinaryOperationExpr) {
					checkIsCanFloat(node.toString(), acctFloat, notAcctFloat, canCal);
				} else if (canCal.get() && node instanceof FunctionExpr && ((FunctionExpr) node).getFuncionName().startsWith("ACCT")) {
					int acctCount = kd.fi.bcm.fel.common.StringUtils.countCharAtString(node.toString(), "@");
					// The first non-zero count is accepted; a later different non-zero count
					// clears canCal.
					if (acctCount != 0 && acctFloat.get() != 0 && acctCount != acctFloat.get()) {
						canCal.set(false);
						return;
					}
					acctFloat.set(acctCount);
				}else if(canCal.get() && (node instanceof FunctionExpr)){
					List<Object> parameters = ((FunctionExpr)node).getParameters();
					boolean paramHasFun = false;
					if(parameters != null && parameters.size() > 0){
						for(Object parameter : parameters){
							if(parameter instanceof FunctionExpr || parameter instanceof BinaryOperationExpr){
								paramHasFun = true;
								break;
							}
						}
					}

					if(!paramHasFun){
						int notAcctCount = kd.fi.bcm.fel.common.StringUtils.countCharAtString(node.toString(), "@");
						// Functions whose parameters hold other functions are not counted; a count
						// of 0 here also resets the stored count to 0.
						if (notAcctCount != 0 && (notAcctCount >= 2 || (acctFloat.get() != 0 && (notAcctCount != acctFloat.get())))) {
							canCal.set(false);
							return;
						}
						acctFloat.set(notAcctCount);
					}
				}
			});
		}
	}

	/**
	 * Expands one float formula into concrete formulas for BatchFormulaList and returns warning
	 * formulas. pair.p1 holds the text pieces to replace in the formula and pair.p2 the matching
	 * general ledger dimension keys, index for index.
	 */
	private static List<AbstractFormula> generateFloatAcctDy(Map<String, String> glDimToBcmDim, BatchFormulaList acctFloatList, AbstractFormula formula, Map<String, Set<String>> dimToMembs, List<List<String>> dimValue) {
		List<AbstractFormula> logs = new ArrayList<>();
		String acct = formula.getFormulaStr();
		Pair<List<String>,List<String>> pair = Pair.onePair(Lists.newArrayList(),Lists.newArrayList());
		AnalysisFormulaUtil.generateFloatAcctDy(acct,pair);
		List<String> bcmDimSeq = new ArrayList<>();
		Map<String, Integer> gldim2DimIndex = Maps.newHashMap();
		// The first key of each model dimension adds that dimension's float members to dimValue; a
		// later key for the same model dimension only records the index of the first one.
		for(String key : pair.p2) {
			if(dimToMembs.get(glDimToBcmDim.get(key))!=null) {
				List<String> floatMembs = new ArrayList<>(dimToMembs.get(glDimToBcmDim.get(key)));
				if(!bcmDimSeq.contains(glDimToBcmDim.get(key))) {
					bcmDimSeq.add(glDimToBcmDim.get(key));
					dimValue.add(floatMembs);
				} else {
					// 获取BCM模型下的重复维度
					gldim2DimIndex.put(key, bcmDimSeq.indexOf(glDimToBcmDim.get(key)));
				}
			}
		}
		// The simple one-dimension case is already done by analyNotAcctFormula and returns no
		// warnings.
		if(analyNotAcctFormula(acctFloatList,formula,dimToMembs,acct,pair)) {
			return logs;
		}
		if(dimValue.isEmpty()) {
			return logs;
		}
		List<List<String>> result = new ArrayList<>();
		// Cartesian product of the member lists: [[A,B],[X]] gives [[A,X],[B,X]].
		AnalysisFormulaUtil.descartes(dimValue, result, 0, new ArrayList<>());
		List<HashMultimap<String, String>> replaces = Lists.newArrayListWithExpectedSize(10);
		//根据定义核算维度编制笛卡尔映射表
		Map<String, Set<String>> assgrpToDimvalueMap = new HashMap<>();
		// Collects for each general ledger dimension key every member that appears in the product,
		// including duplicated dimensions through their recorded index.
		for(List<String> list:result) {
			for(int i=0;i<list.size();i++){
				assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i),k->new HashSet<>()).add(list.get(i));
			}
			for(Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()){
				for(int i = 0; i < pair.p2.size(); i++){
					if (pair.p2.get(i).equals(entry.getKey())){
						assgrpToDimvalueMap.computeIfAbsent(pair.p2.get(i), k -> new HashSet<>()).add(list.get(entry.getValue()));
					}
				}
			}
		}
		//根据所有参数编制核算维度笛卡尔scan表
		HashMultimap<String, String> orgToAssgrpMap = AnalysisFormulaUtil.getAssgrpMapValue(assgrpToDimvalueMap,null);
		Set<String> glDims = new HashSet<>();
		// For each combination, groups "key|value|member" entries under the formula text to
		// replace, using the mappings from getAssgrpMapValue.
		for(List<String> list:result) {
			HashMultimap<String,String> group = HashMultimap.create();
			for(int i=0;i<list.size();i++) {
				String key = String.join("-",pair.p2.get(i),list.get(i));
				Set<String> vals = orgToAssgrpMap.get(key);
				for(String val:vals) {
					group.put(pair.p1.get(i), String.join("|",pair.p2.get(i),val,list.get(i)));
					glDims.add(pair.p1.get(i));
				}
			}
			for(Map.Entry<String, Integer> entry : gldim2DimIndex.entrySet()){
				for(int i = 0; i < pair.p2.size(); i++){
					if (pair.p2.get(i).equals(entry.getKey())){
						String s = list.get(entry.getValue());
						String key = String.join("-",pair.p2.get(i),s);
						Set<String> vals = orgToAssgrpMap.get(key);
						for(String val:vals) {
							group.put(pair.p1.get(i), String.join("|",pair.p2.get(i),val,s));
							glDims.add(pair.p1.get(i));
						}
					}
				}
			}
			replaces.add(group);
		}
		//维度未全部映射时不生成浮动公式
		if(pair.p1.size() != glDims.size()) {
			return logs;
		}
		for(String s:pair.p1) {
			if(!glDims.contains(s)) {
				return logs;
			}
		}
		String dimkey = Joiner.on("|").join(formula.getRowcols());
		String membkey = Joiner.on("|").join(formula.getRowcolMemNum());
		for(HashMultimap<String, String> replace:replaces) {
			String errorMsg = "";
			String[] dims = dimkey.split("\\|");
			String[] mems = membkey.split("\\|");
			String datafrom = formula.getFormulaStr();
			String notAcctFloatMem = " ";
			for(Map.Entry<String, String> entry:replace.entries()) {
				String[] params = entry.getValue().split("\\|");
				for(int i=0;i<mems.length;i++) {
					if("@".equals(mems[i])){
						for (Map.Entry<String, String> dimentry : glDimToBcmDim.entrySet()) {
							if(dimentry.getKey().equals(params[0])&&dims[i].equals(dimentry.getValue())){
								String param = params[2];
								notAcctFloatMem = params[2];
								mems[i] = param;
							}
						}
					}
				}
				StringBuilder astMembStr = new StringBuilder(String.join("|",params[0],params[1]));
				for (String v : replace.get(entry.getKey())) {
					String[] subparams = v.split("\\|");
					if (params[0].equals(subparams[0]) && !params[1].equals(subparams[1])) {
						astMembStr.append(",").append(subparams[1]);
                        errorMsg = String.format("%s : has more than one glMems", params[2]);
                    }
				}
				// The piece is replaced by "key|value", with further values for the same key added
				// after commas; in that case a warning formula is also made.
				datafrom = datafrom.replace(entry.getKey(),astMembStr.toString());
			}	
			//剩余的@替换为浮动成员
			if(datafrom.contains("@")){
				// Any "@" left is filled with the last float member written, or a single space
				// when none was.
				datafrom = datafrom.replace("@", notAcctFloatMem);
			}
			String memberkey = String.join("|",mems);
			// The trailing "|" has no effect on the members, because String.split drops trailing
			// empty strings.
			if(StringUtils.isNotEmpty(memberkey)){
				memberkey += "|";
			}
			if(StringUtils.isNotEmpty(errorMsg)) {
				AbstractFormula logDy = getFloatFormula(formula, datafrom, memberkey);
				logDy.setMsg(errorMsg);
				logs.add(logDy);
			}
			AbstractFormula dy = getFloatFormula(formula, datafrom, memberkey);
			// Formulas that still contain "@" are dropped without a log.
			if(!dy.getFormulaStr().contains("@")) {
				acctFloatList.add(dy);
			}
		}
		return logs;
	}
	
	
	/**
	 * Built on first call only; needs reportMap, so checkModel must run before.
	 */
	private List<Long> getSortTempids(){
		if(sortTempids == null) {
			sortTmp();
		}
		return sortTempids;
	}
	
	/**
	 * With sorting on, order rows up to the highest setorder of the selected groups' orders are
	 * read in ascending setorder, and each row's group is mapped to its template for the context
	 * year and period. Every mapped template goes into the recollect list; templates in the
	 * weaving status that are not really selected are left out of the other list.
	 */
	private void sortTmp(){
		if(_ctx.isSort()){
			//获取所选模板的所有组
			Set<Long> groupIds  = getGroupIds();
			//获取最大设置层数
    		int maxNum = getMaxNum(groupIds);
    		//获取所有层数小于等于最大层数的组
    		DynamicObjectCollection allSortGroups = getAllSortGroups(maxNum);
    		//获取所有版本化报表版本与实例的映射关系
    		Map<String,Long> map = getMap();
    		//模板选择条件：按设置顺序
    		List<Long> isReCollectTempIds = new ArrayList<>(10);//重新取数包含所有参与取数模板，不重新取数时排除流程状态为编制中的模板
    		List<Long> isNotReCollectTempIds = new ArrayList<>(10);
    		List<Long> isWeavingTempIds = new ArrayList<>(10); //流程状态是编制中的
    		for(DynamicObject sortGroup : allSortGroups){
    			String group = sortGroup.getString("group");
	    		Long templateid = map.get(group);
	    		if(templateid == null){
	    			continue;
	    		}
	    		isReCollectTempIds.add(templateid);
	    		isNotReCollectTempIds.add(templateid);
	    		String reportStatus = ReportStatusEnum.UNWEAVE.status();
	    		if(reportMap.get(templateid)!=null){
	    			reportStatus =  reportMap.get(templateid).getString("reportstatus");
	    		}
	    		// Only templates that are in the weaving status and not in the real selection are
	    		// collected here for exclusion.
	    		if((_ctx.getRealselectTmp() != null && _ctx.getRealselectTmp().contains(templateid)) || StringUtils.isEmpty(reportStatus) || !reportStatus.equals(ReportStatusEnum.WEAVING.status())){
	    			continue;
	    		}
	    		isWeavingTempIds.add(templateid);
    		}
    		isNotReCollectTempIds.removeAll(isWeavingTempIds);
    		if(_ctx.isSort()){
	    		if(_ctx.isReCollect()){
	    			sortTempids = isReCollectTempIds;
	    		}else{
	    			sortTempids = isNotReCollectTempIds;
	    		}
    		}
    	}
		if(sortTempids == null){
			sortTempids = new ArrayList<>();
		}
	}
	
	/**
	 * 获取所选模板的所有组
	 * @return 组id集合
	 */
	private Set<Long> getGroupIds() {
		// Group ids of the executed templates in this model, without duplicates.
		QFilter modelQFilter = new QFilter("model", "=",_ctx.getModelId());
		QFilter idQFilters = new QFilter("id", "in", _ctx.getAllExcuteTempIds());//该模型下选中的所有模板id
		String selectFields = "id,group";//查询数据集中id,group字段数据
		DynamicObjectCollection queryResult = QueryServiceHelper.query("bcm_templateentity", selectFields,new QFilter[]{modelQFilter,idQFilters}, null);
		Set<Long> groupIds = Sets.newHashSet();
		queryResult.forEach(c ->{
			Long groupId = c.getLong("group");
			groupIds.add(groupId);
		});
		return groupIds;
	}
	
	/**
	 * 获取该模型下所有组的最大层数
	 * @param groupIds 组id集合
	 * @return int 最大层数
	 */
	private int getMaxNum(Set<Long> groupIds) {
		// Highest setorder among the groups, at least 1; setorders 1, 3 and 2 give 3. A setorder
		// that is not an integer throws.
		QFilter modelQFilter = new QFilter("model", "=",_ctx.getModelId());//该模型下
		QFilter groupQFilter = new QFilter("group", "in", groupIds);//组id在所有模板的组id集合里
		String selectFields = "id,setorder";//查询数据集中id,setorder字段数据
		DynamicObjectCollection allGroupTemp = QueryServiceHelper.query("bcm_datacollectorder", selectFields,new QFilter[]{modelQFilter,groupQFilter}, "setorder asc");
		int maxNum = 1;//设置顺序最小值为1
		for(DynamicObject temp : allGroupTemp){
			int setorder = Integer.parseInt(temp.getString("setorder"));
    		maxNum = setorder > maxNum ? setorder : maxNum;
		}
		return maxNum;
	}
	
	/**
	 * 获取所有层数小于等于最大层数的组的集合
	 * @param maxNum 最大层数
	 * @return 层数小于最大层数的组集合
	 */
	private DynamicObjectCollection getAllSortGroups(int maxNum) {
		// Reads order rows of the whole model, not only the selected groups, up to the given
		// setorder, in ascending order.
		QFilter modelQFilter = new QFilter("model", "=",_ctx.getModelId());//该模型下
		String selectFields = "id,group,template";//查询表中id,group,template字段数据
		QFilter maxQFilter = new QFilter("setorder", "<=",maxNum);//小于等于最大层数
		return QueryServiceHelper.query("bcm_datacollectorder",selectFields, new QFilter[]{modelQFilter,maxQFilter}, "setorder asc");
	}
	
	/**
	 * 获取所有版本化报表版本与实例的映射关系:<表组，报表id>
	 */
	private Map<String, Long> getMap() {
		// Maps each group to the template that TemplateUtils gives for the context year and
		// period; when several templates share a group, the last one in the query result wins.
		QFilter modelQFilter = new QFilter("model", "=",_ctx.getModelId());
		String queryFields = "id,group";
		DynamicObjectCollection tempIds = QueryServiceHelper.query("bcm_templateentity",queryFields, new QFilter[]{modelQFilter}, null);
		Set<Long> templateIds = Sets.newHashSet();
		for (DynamicObject template:tempIds){
			templateIds.add(template.getLong("id"));
		}
		Map<Long, Long> source2Right = TemplateUtils.getRightTplIdByVersioned(_ctx.getModelId(), _ctx.getFyId(), _ctx.getPeriodId(), templateIds);
		Map<String, Long> map = new HashMap<>(10);
		for (DynamicObject template:tempIds){
			Long sourceTempId = template.getLong("id");
			Long rightTempId = source2Right.get(sourceTempId);
			if(rightTempId !=null){
				map.put(template.getString("group"), rightTempId);
			}
		}
		return map;
	}
	
	/**
	 * Packs only @ formulas of all templates in the member maps. The same checks apply as in
	 * packFormulas(List).
	 */
	public void packFormulas() {
		// Unlike the list version, it skips no ACCT formulas for parent organisations, has no
		// fallback to the "template" field, has no check for a literal "dimkey", and sets no cell
		// id.
		Set<Long> tmps = _ctx.getComMemMaps().keySet();
		AccountCheckParser checkParser = new AccountCheckParser();
		Set<String> templateIds = new HashSet<>(16);
		for(Long entity : tmps){
			templateIds.add(String.valueOf(entity));
		}
		List<AbstractFormula> failformula=new ArrayList<>();
		Set<String> formulaIds = IntergrationUtil.getAcctByTemplateSet(templateIds, String.valueOf(_ctx.getModelId()), String.valueOf(_ctx.getBaseOrgId()));
		QFilter filter = new QFilter("id", "in", formulaIds);
		DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_intergration_entity",
                String.join(",", EntityMetadataCache.getDataEntityType("bcm_intergration_entity").getAllFields().keySet()), new QFilter[]{filter});
		Set<String> lossAndCashflowAccountSet = null;
		if(dcs!=null && dcs.length>0) {
			lossAndCashflowAccountSet = getLossAndCashflowAccountType(_ctx.getModelId());
			for(DynamicObject dy:dcs) {
				String formulaStr = dy.getString(DATA_FROM);
				// Rows without "@" are skipped, so only float formulas are queued.
				if(StringUtils.isEmpty(formulaStr) || !formulaStr.contains("@")) {
					continue;
				}
				Long templeteId = dy.getLong("template.id");
				if(getUnCollectTmp()!=null && getUnCollectTmp().contains(templeteId)){
					continue;
				}
				Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
				List<String> rowcols = Arrays.asList(dy.getString("dimkey").split("\\|"));
				List<String> rowcolMemNum = Arrays.asList(dy.getString("membkey").split("\\|"));
				String errormsg = checkDimMember(pageviewdimemberNum,rowcols,rowcolMemNum,lossAndCashflowAccountSet);
				Map<String, Object> params = new HashMap<>();
				params.put("fyear",_ctx.getFyNum());
				params.put("period", _ctx.getPeriodNum());
				params.put("orgNum", _ctx.getOrg());
				params.put("currency",dy.getString(CURRENCY));
				_ctx.getComMemMaps().get(templeteId).put("Year",_ctx.getFyNum());
				_ctx.getComMemMaps().get(templeteId).put("Period",_ctx.getPeriodNum());
				_ctx.getComMemMaps().get(templeteId).put("Scenario",_ctx.getScenariodNum());
				String cyNumber = _ctx.getCurrency(templeteId);
				if ((params.get("currency") == null || "0".equals(params.get("currency").toString()))
						&& (cyNumber == null || cyNumber.isEmpty())) {
					cyNumber = _ctx.getEc();
				}
				_ctx.getComMemMaps().get(templeteId).put("Currency",cyNumber);
				AbstractFormula formulaModel = ParseFormula.parse(formulaStr, params, checkParser);
				formulaModel.setTempleId(templeteId);
				formulaModel.setOrgMemberId(_ctx.getBaseOrgId());
				formulaModel.setOrgMemberNum(_ctx.getOrg());
				if(_ctx.isHasDim() && StringUtils.isEmpty(dy.getString("dimkey"))) {
					formulaModel.setMsg(ResManager.loadKDString("取数公式定义有误，可能原因：取数公式缺少必要参数，浮动行取数公式缺少核算维度及“@”符号定义。"
							, "OrgDataCollectService_3", "fi-bcm-report"));
				}
				if(dy.get(MEMBKEY)!=null&&dy.getString(MEMBKEY).contains("@")) {
					if(!dy.getString(DATA_FROM).contains("@")) {
						formulaModel.setMsg(ResManager.loadKDString("取数公式定义有误，可能原因：浮动报表填写了固定公式"
								, "OrgDataCollectService_4", "fi-bcm-report"));
					}else {
						formulaModel.setFloatarea(dy.getString("floatarea"));
					}
				}
				formulaModel.setRowcols(rowcols.toArray(new String[0]));
				formulaModel.setRowcolMemNum(rowcolMemNum.toArray(new String[0]));
				if(StringUtils.isNotEmpty(errormsg)){
					formulaModel.setMsg(errormsg);
					failformula.add(formulaModel);
				}else{
					add(formulaModel);
				}	
			}		
		}
		saveLog(failformula);
	}

	/**
	 * Collects executed templates whose member map has a Currency entry for which checkMcStatus is
	 * true; only that key can match, so each template is added at most once.
	 */
	public List<Long> checkCurrencyMcstatus(){
		List<Long> unCollectTmp=new ArrayList<>();
		for(Long templeteId : _ctx.getAllExcuteTempIds()){
			Map<String, String> pageviewdimemberNum = _ctx.getComMemMaps().get(templeteId);
			Set<Map.Entry<String, String>> pageview=pageviewdimemberNum.entrySet();
	    	for(Map.Entry<String, String> entry : pageview) {
	    		if(checkMcStatus(entry.getKey(),entry.getValue())){
	    			unCollectTmp.add(templeteId);
	    		}
	    	}
		}
		return unCollectTmp;
	}
	
	/**
	 * True only for the Currency dimension: "EC" or the context's EC value gives the flow result
	 * of getMc, "PC" or the context's PC value gives the convert flow result. Callers report true
	 * as a submitted flow.
	 */
	public boolean checkMcStatus(String key,String value) {
		if("Currency".equals(key)){
			if ("EC".equals(value) || _ctx.getEc().equals(value)) {
				return _ctx.getMc().getFlow().isSuccess();
			} else if ("PC".equals(value) || (_ctx.getPc()!=null && _ctx.getPc().equals(value))) {
				return _ctx.getMc().getConvertFlow().isSuccess();
			}
		}
		return false;
	}
	
	/**
	 * Returns a message for the first problem or null. Relative year and period members are
	 * replaced in the list in place; a currency whose flow is submitted ends the check at once;
	 * then the change type and account members, taken from the page members first, are checked
	 * against the scenario's change type.
	 */
	public String checkDimMember(Map<String, String> pageview,List<String> rowcols,List<String> rowcolMemNum,Set<String> lossAndCashflowAccountSet) {
		String errormsg = null;
		for(int i=0;i<rowcols.size();i++) {
    		String memb = rowcolMemNum.get(i);
			String dimKey = rowcols.get(i);
			//将FY和Period单独处理
			if(dimKey.equals(PresetConstant.FY_DIM)) {
				if("CurrentYear".equals(memb) || "LastYear".equals(memb)) {
					rowcolMemNum.set(i, PeriodUtils.trans2SpecificFy(_ctx.getModelNum(), _ctx.getFyNum(), memb).orElse(memb));
				}
			}else if(dimKey.equals(PresetConstant.PERIOD_DIM)) {
				if("CurrentPeriod".equals(memb) || "LastPeriod".equals(memb)) {
					// Unlike the year case, an empty result from trans2SpecificPeriod makes get
					// throw.
					rowcolMemNum.set(i, PeriodUtils.trans2SpecificPeriod(_ctx.getModelNum(), _ctx.getPeriodNum(), memb,false).get());
				}
			}
			if(checkMcStatus(dimKey, memb)) {
				return String.format(ResManager.loadKDString("%s流程已经提交", "OrgDataCollectService_5", "fi-bcm-report"), memb);
			}
    	}
		String changetypeMemberNum=null;
		String accountMemberNum=null;
    	for(Map.Entry<String, String> entry : pageview.entrySet()) {
    		String key = entry.getKey();
    		String value = entry.getValue();
    		if(key.equals(DimTypesEnum.CHANGETYPE.getNumber())) {
    			changetypeMemberNum=value;
    		}else if(key.equals(DimTypesEnum.ACCOUNT.getNumber())) {
    			accountMemberNum=value;
    		}
    	}
    	if(changetypeMemberNum==null) {
			changetypeMemberNum = getMemberNumber(DimTypesEnum.CHANGETYPE.getNumber(),rowcols,rowcolMemNum);
		}
		if(accountMemberNum==null) {
			accountMemberNum = getMemberNumber(DimTypesEnum.ACCOUNT.getNumber(),rowcols,rowcolMemNum);
		}
		if("YTD".equals(changetypeMemberNum) || "CurrentPeriod".equals(changetypeMemberNum)) {
			// The scenario's change type is cached in ThreadCache by scenario id, so each thread
			// queries it once.
			DynamicObject sceneMember = ThreadCache.get(_ctx.getScenarioId(), ()->{
				QFilter qf = new QFilter("id","=",_ctx.getScenarioId());
				return QueryServiceHelper.queryOne("bcm_scenemembertree",DCHANGE_TYPE, new QFilter[] {qf});
			});
			// A YTD scenario with a CurrentPeriod member, or a CurrentPeriods scenario with a YTD
			// member, is an error only for loss and cash-flow accounts.
			if(DChangeTypeEnum.YTD.getIndex().equals(sceneMember.getString(DCHANGE_TYPE)) && "CurrentPeriod".equals(changetypeMemberNum)) {
				if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getYtdMseeage();
				}
			}else if(DChangeTypeEnum.CurrentPeriods.getIndex().equals(sceneMember.getString(DCHANGE_TYPE)) && "YTD".equals(changetypeMemberNum)) {
				if(accountMemberNum != null && CollectionUtils.isNotEmpty(lossAndCashflowAccountSet) && lossAndCashflowAccountSet.contains(accountMemberNum)) {
					errormsg = FormulaMessage.getCurrentperiodMseeage();
				}
			}
		}
		return errormsg;
	}
	
	/**
	 * Used for pool-thread instances; a non-zero value stops them from starting threads of their
	 * own.
	 */
	public void setTmpId(long tmpId) {
		this.tmpId = tmpId;
	}

	/**
	 * Numbers of the model's loss and cash-flow accounts, cached in the common cache under
	 * "getLossAndCashflowAccountSet_" plus the model id; null when the model has none, which
	 * checkDimMember allows for.
	 */
	public static Set<String> getLossAndCashflowAccountType(long modelId){
		return GlobalCacheServiceHelper.getCommonCache().getOrLoad(Joiner.on("_").join("getLossAndCashflowAccountSet", modelId), () -> {
			QFBuilder qfBuilder = new QFBuilder();
			qfBuilder.add(new QFilter("model.id", "=", modelId));
			qfBuilder.add(new QFilter("accounttype","in",Arrays.asList(AccountTypeEnum.LOSS.index, AccountTypeEnum.CASHFLOW.index)));
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_accountmembertree", "number,accounttype", qfBuilder.toArray());
			if(dys != null && dys.length>0) {
				Set<String> accountTypeEnumSet = new HashSet<String>(dys.length);
				for(DynamicObject dy:dys) {
					accountTypeEnumSet.add(dy.getString(NUMBER));
				}
				return accountTypeEnumSet;
			}
			return null;
	    });
	}
	
	/**
	 * Returns the member at the last position of the dimension, or null; rowcols [Account,
	 * ChangeType] with members [a1, YTD] give "YTD" for ChangeType.
	 */
	public static String getMemberNumber(String dimNumber,List<String> rowcols,List<String> rowcolMemNum) {
		int index = -1;
		for(int i=0,j=rowcols.size();i<j;i++) {
			if(dimNumber.equals(rowcols.get(i))) {
				index = i;
			}
		}
		if(index != -1) {
			return rowcolMemNum.get(index);
		}
		return null;
	}

}
