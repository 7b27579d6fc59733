/*
 * Lists the parts of a cell's quick formula or data trace and opens link queries for the rows the
 * user selects. On creation, the header shows the traced number and text. Each list row gets the
 * text of one function, and trace rows also carry their value. With the global new-link setting,
 * OK groups the selected rows by function name and hands each group to LinkFormulaUtil. The
 * resulting forms open from the parent view, and report contexts open through FormulaLinkShowForm.
 * Without that setting, each row opens a general ledger, subsidiary ledger, voucher or cash flow
 * form chosen by the itemKey parameter.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.TransFormulaUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;

/**
 * Description : 快捷表达式解析表单
 */
public class FormulaList extends AbstractFormPlugin {
    /**
     * Account ids parsed from one row in the single-row path; the set is reused across rows and
     * cleared before each row is parsed.
     */
    private Set<Long> accountIds = new HashSet<>(16);
    private static final String TRACENUMBER = "tracenumber";
    private static final String TRACEINFO = "traceinfo";
    private static final String TRACEINFO_TAG = "traceinfo_tag";
    private static final String KEY_FORMULALIST = "formulalist";
    private static final String KEY_BTNOK = "btnok";
    private static final String KEY_BTNCANCEL = "btncancel";
    /**
     * Read once per plugin instance from the global config; decides which path the OK button
     * takes.
     */
    private boolean supportNewLink = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(KEY_BTNOK, KEY_BTNCANCEL);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Both header fields are display-only; the full trace text is kept in traceinfo_tag.
        getView().setEnable(false, TRACENUMBER, TRACEINFO);
        String formulas = (String) this.getView().getFormShowParameter().getCustomParam("formulas");
        String tractInfo,traceNum;
        // A non-empty formulas parameter takes precedence: the cell value and formula text fill
        // the header. Otherwise the datatrace JSON must be present. Its m and d fields give the
        // number and text, and its df items fill the list.
        if (StringUtils.isNotEmpty(formulas)) {
            tractInfo = formulas;
            traceNum = (String) this.getView().getFormShowParameter().getCustomParam("cellValue");
            fillData2List(formulas);

        } else {
            DataTraceFrom dtf = JacksonUtils.fromJson((String) this.getView().getFormShowParameter().getCustomParam("datatrace"), DataTraceFrom.class);
            traceNum = dtf.getM();
            tractInfo = dtf.getD();
            fillData2List(dtf);
        }
        fillData2Flex(traceNum, tractInfo);
    }

    private Map<String, Object> collectCommonParams() {

        // Builds the shared context for LinkFormulaUtil. The ids map goes in first, and then org,
        // fy and period overwrite any keys of the same name. Year and period text pass through
        // setFYOrPeriodDefaultValue and are stored as int values.
        Map<String, Object> ids = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("ids");
        Map<String, Object> commParam = new HashMap<>(16);
        if (ids != null) {
            commParam.putAll(ids);
        }
        String orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
        String yearNum = (String) this.getView().getFormShowParameter().getCustomParam("year");
        String periodNum = (String) this.getView().getFormShowParameter().getCustomParam("period");
        IntExpr year = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
        IntExpr period = FormulaAnalyze.setFYOrPeriodDefaultValue(periodNum);
        commParam.put("org", orgNum);
        commParam.put("fy", year.getValue().intValue());
        commParam.put("period", period.getValue().intValue());
        return commParam;
    }

    private void fillData2Flex(String traceNum, String traceInfo) {
        getModel().setValue(TRACENUMBER, traceNum);
        // Text over 150 characters is cut for display; for example, 200 characters show as the
        // first 150 followed by "...". A null traceInfo throws here.
        if (traceInfo.length() > 150){
            getModel().setValue(TRACEINFO, traceInfo.substring(0, 150) + "...");
        }else {
            getModel().setValue(TRACEINFO, traceInfo);
        }
        getModel().setValue(TRACEINFO_TAG, traceInfo);
    }

    private void fillData2List(String formulas) {
        String orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
        String yearNum = (String) this.getView().getFormShowParameter().getCustomParam("year");
        String periodNum = (String) this.getView().getFormShowParameter().getCustomParam("period");
        IDataModel dataModel = this.getModel();
        // Each parsed function becomes one row. All rows are created first, then filled by index.
        // Account-type parameters for the org, year and period are filled in before the function
        // is written into detail.
        List<FunctionExpr> data = FormulaAnalyze.analyticFun(formulas);
        int rowCount = data.size();
        getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
        for (int i = 0; i < rowCount; i++) {
            dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);
            StringBuffer stringBuffer = new StringBuffer();
            FunctionExpr item = data.get(i);
            FormulaAnalyze.fillAcctTypeParam(item, orgNum, yearNum, periodNum);
            item.output(stringBuffer, null);
            dataModel.setValue("detail", stringBuffer.toString(), i);
        }
    }

    private void fillData2List(DataTraceFrom dtf) {
        String orgNum = (String) this.getView().getFormShowParameter().getCustomParam("org");
        String yearNum = (String) this.getView().getFormShowParameter().getCustomParam("year");
        String periodNum = (String) this.getView().getFormShowParameter().getCustomParam("period");
        IDataModel dataModel = this.getModel();
        List<DataTraceFromItem> data = dtf.getDf();
        int rowCount = data.size();
        getModel().batchCreateNewEntryRow(KEY_FORMULALIST, rowCount);
        for (int i = 0; i < rowCount; i++) {
            dataModel.setEntryCurrentRowIndex(KEY_FORMULALIST, i);
            StringBuffer stringBuffer = new StringBuffer();
            DataTraceFromItem item = data.get(i);
            // Trace text that parses is rewritten from its first function after the account-type
            // fill, and any further functions are not shown. Text that does not parse is shown as
            // it is.
            List<FunctionExpr> exprs = FormulaAnalyze.analyticFun(item.getD());
            if (!exprs.isEmpty()) {
                FormulaAnalyze.fillAcctTypeParam(exprs.get(0), orgNum, yearNum, periodNum);
                exprs.get(0).output(stringBuffer);
            } else {
                stringBuffer.append(item.getD());
            }
            dataModel.setValue("detail", stringBuffer.toString(), i);
            dataModel.setValue("value", item.getV(), i);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(KEY_BTNOK)) {
            EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
            int[] rowSelect = entryGrid.getSelectRows();
            // With no selected rows, a tip is shown and nothing opens.
            if (rowSelect.length <= 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择需要联查的明细信息", "FormulaList_0", "fi-bcm-formplugin"));
                return;
            }
            // With the new-link setting, all selected rows are handled in one batch. Without it, a
            // non-empty itemKey is required and each row opens its own form.
            if (supportNewLink){
                openLinkQuery(rowSelect);
            }else {
                String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
                if (StringUtils.isEmpty(itemKey)){
                    getView().showTipNotification(ResManager.loadKDString("暂不支持联查到业务单据。","FormulaList_2","fi-bcm-formplugin"));
                    return;
                }
                for(int i : rowSelect){
                    openLinkQuery(i);
                }
            }
        } else if (control.getKey().equals(KEY_BTNCANCEL)) {
            this.getView().close();
        }
    }

    //匹配快捷表达式联查
    private void openLinkQuery(int[] rowSelect) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        Map<String, List<String>> formulaMap = new HashMap<>(16);
        // Parsed rows are grouped under their upper-cased function name, so acct(...) and
        // ACCT(...) share one ACCT group. Unparsed rows go through transGLGroup2Acct and join ACCT
        // only when that yields text; other rows are dropped.
        for (int i : rowSelect) {
            String formulaStr = entryGrid.getModel().getValue("detail", i).toString();
            List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
            if (!lstFormula.isEmpty()) {
                FunctionExpr expr = lstFormula.get(0);
                formulaMap.computeIfAbsent(expr.getFuncionName().toUpperCase(), k -> new ArrayList<>());
                List<String> formulas = formulaMap.get(expr.getFuncionName().toUpperCase());
                formulas.add(formulaStr);
            } else {
                formulaStr = TransFormulaUtil.transGLGroup2Acct(formulaStr);
                if (StringUtils.isNotEmpty(formulaStr)) {
                    formulaMap.computeIfAbsent("ACCT", k -> new ArrayList<>());
                    List<String> formulas = formulaMap.get("ACCT");
                    formulas.add(formulaStr);
                }
            }
        }
        if (formulaMap.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查","FormulaList_1","fi-bcm-formplugin"));
        }else{
            Map<String, Object> commParam = collectCommonParams();
            List<FormShowParameter> allParameters = new ArrayList<>();
            List<Map<String,Object>> mapList = new ArrayList<>();
            // Each group's result list is classified by its first element. FormShowParameter lists
            // open from the parent view, and Map lists open report tabs through
            // FormulaLinkShowForm with isSelectEntityTab true. Lists of any other type are
            // skipped.
            formulaMap.forEach((k, v) -> {
                List<?> parameters = LinkFormulaUtil.getLinkPageParam(k, v, commParam);
                if (!parameters.isEmpty()){
                    if (parameters.get(0) instanceof FormShowParameter){
                        allParameters.addAll((Collection<? extends FormShowParameter>) parameters);
                    }else if (parameters.get(0) instanceof Map){
                        mapList.addAll((Collection<? extends  Map<String,Object>>)parameters);
                    }
                }
            });
            if (allParameters.isEmpty() && mapList.isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查","FormulaList_1","fi-bcm-formplugin"));
            }else{
                for (FormShowParameter e : allParameters) {
                    IFormView parentView = getView().getParentView();
                    parentView.showForm(e);
                    getView().sendFormAction(parentView);
                }
                for(Map<String,Object> e : mapList){
                    FormulaLinkShowForm showForm = new FormulaLinkShowForm(getView(),e,true);
                    showForm.showForm();
                }
            }
        }
    }

    // 按单行公式打开联查单据
    private void openLinkQuery(int rowSelect) {
        EntryGrid entryGrid = this.getControl(KEY_FORMULALIST);
        // Only the first function parsed from the row's detail is used.
        String formulaStr = entryGrid.getModel().getValue("detail", rowSelect).toString();
        String itemKey = (String) this.getView().getFormShowParameter().getCustomParam("itemKey");
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(formulaStr);
        if (lstFormula.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("当前选中信息暂不支持联查","FormulaList_1","fi-bcm-formplugin"));
            return;
        }
        FunctionExpr expr = lstFormula.get(0);
        // 根据公式名称获取解析参数列表，空位置填空字符
        Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
        // Example: a definition with 5 parameters and a call with 3 gives size 2, so two empty
        // strings are appended; when more arguments than defined are given, size is negative and
        // nothing is added.
        int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
        if (size != 0) {
            for(int i = 0; i < size; i++) {
                lstFormula.get(0).getParameters().add("");
            }
        }
        // 根据解析参数设置公式参数
        Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), lstFormula.get(0).getParameters());
        // ACCTCF formulas take their ids from the cashflow parameter and all others from account.
        // The first element of flexProp is the id list; more than one element makes getFormId
        // choose the assist-account variants.
        String formulaType = formulaStr.startsWith("ACCTCF") ? "cashflow" : "account";
        String[] flexProp = FormulaAnalyze.getAccountOrAsstactTypeNumbers(param.get(formulaType).toString());
        String number = flexProp[0];
        // Accepted shapes are "[101,102]", "101,102" or a single id (account only), all parsed as
        // long ids. accountIds is cleared first, so each ledger form gets only this row's ids.
        accountIds.clear();
        // Example: " [101, 102] " trims to "[101, 102]", the inner "101, 102" splits into 101 and
        // 102. A token that is not a number throws NumberFormatException.
        if (number.contains("[")) {
            String tempStr = number.trim().substring(1, number.trim().length() - 1);
            if (tempStr.contains(",")) {
                String[] split = tempStr.split(",");
                for(int j = 0; j < split.length; j++) {
                    accountIds.add(Long.parseLong(split[j].trim()));
                }
            } else {
                accountIds.add(Long.parseLong(tempStr));
            }
        } else if (number.contains(",")) {
            String[] numberList = number.trim().split(",");
            for(int i = 0; i < numberList.length; i++) {
                accountIds.add(Long.parseLong(numberList[i].trim()));
            }
        } else if (formulaType.equals("account")) {
            accountIds.add(Long.parseLong(number.trim()));
        }
        // 获取打开单据
        String formId = this.getFormId(itemKey, flexProp);
        // The cash flow link accepts only ACCTCF formulas and opens the cash flow report. Every
        // other link rejects ACCTCF with a business exception, so ledger and voucher forms only
        // ever receive account formulas.
        if ("linkcashflow".equals(itemKey)){
            if (formulaStr.startsWith("ACCTCF")) {
                // 打开现金流量表
                LinkQueryShowForm cashFlowForm = new LinkQueryShowForm(this.getView(), formId, param);
                cashFlowForm.getCashflowReportShowParameter(false);
            } else {
                throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "FormulaList_3", "fi-bcm-formplugin"));
            }
            return;
        }else if (formulaStr.startsWith("ACCTCF")) {
            throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "FormulaList_2", "fi-bcm-formplugin"));
        }
        // A voucher opens with the parameters alone. Ledger forms also receive the true flag and
        // the account ids parsed for this row.
        if (formId.equals("gl_voucher")) { // 打开凭证
            LinkQueryShowForm showForm = new LinkQueryShowForm(this.getView(), formId, param);
            showForm.sendFormAction();
        } else { // 打开总账或明细账
            LinkQueryShowForm showForm = new LinkQueryShowForm(this.getView(), formId, param, true, this.accountIds);
            showForm.sendFormAction();
        }
    }
    // 根据联查项获取对应的单据标识
    private String getFormId(String itemKey, String[] flexProp) {
        // Ledger forms depend on whether flexProp has more than one element, and an unknown
        // itemKey yields an empty form id. A null itemKey cannot reach this switch, because click
        // stops empty ones first.
        switch(itemKey) {
            case "linkgl":
                if (flexProp.length > 1) {
                    return "gl_assisttotal";
                } else {
                    return "gl_rpt_generalledger";
                }
            case "linkdetailaccount":
                if (flexProp.length > 1) {
                    return "gl_rpt_subsidiaryledger";
                } else {
                    return "gl_rpt_subledger";
                }
            case "linkvoucher":
                return "gl_voucher";
            case "linkcashflow":
                return "gl_rpt_cashflow";
            default:
                return "";
        }
    }
}
