/*
 * Evaluates the formula cells of a Sheet with a CalculateService and writes the results back into
 * the cells. calculateSheet visits either the whole sheet or the RangeModel stored under the
 * "range" context property. A formula that is a plain number is written straight into its cell,
 * scaled by 10^dataunit. Every other formula is registered as an expression keyed by its cell
 * position. One batch calculation then runs, after which each registered expression is evaluated
 * in turn. Along the way the method can collect error-log records, report string-check errors to a
 * callback, rewrite formulas for investment contexts and attach data-trace info, and it saves the
 * log records in one write at the end.
 */
package kd.fi.bcm.spread.datacollect;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.formula.calculate.refrence.CalcQueue;
import kd.fi.bcm.business.formula.express.ExpressStatus;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.invest.sheet.formula.InvestDefaultFormulaValueHandle;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormarResultServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AcctCollectConfigTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.fel.parser.AntlrParser;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.Parser;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class ReportCalculateHelper {

    /**
     * User-object key under which a cell's DataTraceFrom is stored when data tracing is switched
     * on.
     */
    public static final String TRACESIGN = "datatrace";

    /**
     * Context property key; when it holds a RangeModel, only cells inside that rectangle are
     * calculated.
     */
    public static String RANGE = "range";
    private static final String SCENARIO = "scenario";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String ORG = "org";

    /**
     * Calculates every formula cell on the sheet, with no filter and no error callback.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx) {
        return calculateSheet(sheet,ctx,c->true);
    }


    /**
     * Cells for which the filter returns false keep their current value; string-check errors are
     * dropped because no callback is given.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Function<Cell, Boolean> function) {
        return calculateSheet(sheet, ctx, function, null);
    }



    private static final Log LOGGER = LogFactory.getLog(ReportCalculateHelper.class);

    /**
     * Returns the positions of the cells whose formulas went through the engine, in visiting
     * order; numeric-literal cells are not in the list. The error callback may be null.
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx,Function<Cell, Boolean> function, Consumer<ErrorMsg> error){
        // 创建计算服务
        CalculateService service = new CalculateService(ctx);
        // Global switch; when on, the service records trace data and each evaluated cell may get a
        // TRACESIGN user object.
        boolean isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
        service.setOpenTrace(isOpenTrace);
        long modelId = MemberReader.findModelIdByNum(ctx.getCubeNumber());
        // 计算时是否开启字符串校验配置
        boolean openCm001 = ConfigServiceHelper.getBoolChildParam(modelId, "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());
        // 计算时是否忽略判断错误
        service.setIgnoreError(openCm001);
        // The investment handle is installed before any expression is registered, so that
        // registration and evaluation both use it.
        if(ctx.isFromInvest()) {
            ctx.setDefaultParamHandle(new InvestDefaultFormulaValueHandle(ctx));
        }
        // 设置计算服务的数据提供器
        ctx.setExternalDataProvider(new SheetDataProvider(sheet));
        // 用于存储单元格坐标的列表
        List<String> cellAxis = new ArrayList<>(10);
        // 用于存储表达式状态的映射
        Map<String, ExpressStatus> es = new HashMap<>(16);
        // Power of ten applied to numeric-literal formulas, read from the sheet's "dataunit" user
        // object.
        Integer dataunit = (Integer) sheet.getUserObject("dataunit");
            // 创建单元格处理函数
        Consumer<Cell> consumer =  cell ->{

                if(cell.hasFormula() && function.apply(cell)) {//包含公式且满足过滤条件
                    // A formula that is only a number skips the engine. For example, with dataunit
                    // 3 the formula "2" gives 2 × 10^3 = 2000.
                    if(StringUtil.checkNumber(cell.getFormula())) {
                        BigDecimal formulaData = new BigDecimal(cell.getFormula());
                        //获取单位值
                        Variant right =new Variant(Math.pow(10,dataunit));
                        cell.setValue(new Variant(formulaData).multiply(right).toBigDecimal());
                    }else {
                        String forumla = cell.getFormula();
                        // The position string is the key into es and cellAxis, and pos2Point turns
                        // it back into a column/row point later.
                        String axis = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
                        cellAxis.add(axis);
                        es.put(axis, service.addCalculateExpress4Book(forumla,axis));
                    }
                }
            };
        // A range limits which cells are visited, and only those cells are registered and
        // calculated.
        if(ctx.getProperty(RANGE)!=null) {
            RangeModel rm = (RangeModel) ctx.getProperty(RANGE);
            sheet.iteratorRangeCells(rm.getY_start(), rm.getY_end(), rm.getX_start(), rm.getX_end(), consumer);
        }else {
            sheet.iteratorCells(consumer);
        }
        // The parser shares the engine's bigfel, so parse expressions of registered formulas can
        // be reparsed for log lookup and string checking.
        Parser formalParser = new AntlrParser(service.getCalculateEngine().getBigfel());

        // Reads the CM014 string-check child parameter again, this time through the model loaded
        // by cube number; isStringCheck controls the per-cell weak check below.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", "id", new QFilter[] { new QFilter("number", "=", ctx.getCubeNumber())});
        boolean isStringCheck = ConfigServiceHelper.getBoolChildParam(model.getLong("id"), "CM014", AcctCollectConfigTypeEnum.ISSTRINGCHECK.getNumber());//数据字符串做函数计算判断 isstringcheck
        Map<String,String> logMsgMap = service.getLogMsg();
        List<DynamicObject> logMsgs = new ArrayList<>(10);
        // Member ids are resolved once, before the loop, and reused for every log record.
        Map<String, Long> paramIds = collectLogParams(ctx.getCubeNumber(), ctx.getYear(), ctx.getPeriod(),
                ctx.getScenario(), ctx.getOrg());

        // With no registered expressions, batchCalculate is not run and the returned list is
        // empty.
        if (!cellAxis.isEmpty()) {

            service.batchCalculate();
            // 遍历单元格坐标
            cellAxis.forEach(axis -> {
                Point p = ExcelUtils.pos2Point(axis);

                // A log record is built only when the service produced log messages and the cube's
                // "calErrorLogLevel" parameter is on. The message is looked up by the reparsed
                // expression's text, and nothing is added when no message matches.
                if(!logMsgMap.isEmpty() && ConfigServiceHelper.getBoolParam(ctx.getCubeNumber(), "calErrorLogLevel")) {
                    FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
                    Cell cell = sheet.getCell(p.y, p.x);
                    // When the cell has no "cid" user object, cid falls back to 0.
                    int cid = cell.getUserObject("cid",0);

                    //找到日志信息则插入一条日志，未找到不插入
                    String logStr = logMsgMap.get(accts.toString());
                    if (StringUtils.isNotEmpty(logStr)) {
                        logMsgs.add(DataCollectServiceHelper.getLog(cell.getFormula(), (Long) ctx.getProperty("templateId"),
                                paramIds.get(ORG), cid, modelId, paramIds.get(PERIOD), paramIds.get(SCENARIO),
                                paramIds.get(YEAR), logStr, axis));
                    }

                }
                // The weak check runs only on expressions that raised no exception during
                // calculation. Messages that weakCheckFormar appends to sb, or the message of an
                // exception thrown while parsing or checking, are passed to the callback when one
                // is given.
                if (isStringCheck && es.get(axis).getException() == null) {
                    Cell cell = sheet.getCell(p.y, p.x);
                    int cid = cell.getUserObject("cid",0);
                    try {
                        FelNode accts = formalParser.parse(es.get(axis).getParseExpr());
                        StringBuffer sb = new StringBuffer();
                        FormarResultServiceHelper.weakCheckFormar(accts, service, sb);
                        if (error != null && sb.length() > 0) {
                            error.accept(new ErrorMsg(axis, cell.getFormula(), sb.toString(), cid));
                        }
                    } catch (Exception e) {
                        if (error != null) {
                            error.accept(new ErrorMsg(axis, sheet.getCell(p.y, p.x).getFormula(), e.getMessage(),cid));
                        }
                    }
                }
                // 对计算结果进行处理

                Object v = service.evalExpress(es.get(axis));
                // A CalcQueue result is unwrapped so that the cell stores its value rather than
                // the queue.
                sheet.getCell(p.y, p.x).setValue(v instanceof CalcQueue ? CalcQueue.class.cast(v).getValue():v);
                // In investment contexts the cell formula is replaced with the handler-translated
                // text, falling back to the parse expression when that text is the literal "null".
                // The evaluated form is kept under "formula_process".
                if(ctx.isFromInvest()) {
                    String formula = service.trans2FormulaEexprssByHandler(es.get(axis));
                    formula = formula.equals("null")?es.get(axis).getParseExpr():formula;
                    sheet.getCell(p.y, p.x).setFormula(formula);
                    sheet.getCell(p.y, p.x).setUserObject("formula_process", service.trans2EvalExpress(es.get(axis)));
                }
                // Trace info is attached only when the service returns a non-null DataTraceFrom.
                if(isOpenTrace) {
                    DataTraceFrom dc = service.getFormulaForTrace(es.get(axis));
                    if(dc!=null) {
                        sheet.getCell(p.y, p.x).setUserObject(TRACESIGN, dc);
                    }
                }
                
            });
        }

        // All records are saved in one write, using the entity type of the first record.
        if (!logMsgs.isEmpty()) {
            BusinessDataWriter.save(logMsgs.get(0).getDynamicObjectType(), logMsgs.toArray());
        }

        // 清除计算服务的数据
        service.clear();
        // 返回单元格坐标列表
        return cellAxis;
    }


    /**
     * Resolves scenario, year, period and entity members by number and returns their ids under the
     * SCENARIO, YEAR, PERIOD and ORG keys. The ORG entry holds the entity's base member id rather
     * than the entity's own id.
     */
    private static Map collectLogParams(String cube, String yearNum, String periodNum, String scenarioNum,
            String orgNum) {
        IDNumberTreeNode scenario = MemberReader.findScenaMemberByNum(cube, scenarioNum);//场景
        IDNumberTreeNode fy = MemberReader.findFyMemberByNum(cube, yearNum);//年
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(cube, periodNum);//期间
        IDNumberTreeNode org = MemberReader.findEntityMemberByNum(cube, orgNum);
        Map<String, Long> result = new HashMap<>(4);

        result.put(SCENARIO, scenario.getId());
        result.put(YEAR, fy.getId());
        result.put(PERIOD, period.getId());
        result.put(ORG, TreeStructureServiceHelper.getEntityBaseMemberId(org.getId()));
        return result;
    }
}
