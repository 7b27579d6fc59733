package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.report.floatreport.HideLogicImpl;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.util.LinkFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.IntExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.StatusBarModel;

/**
 * 编辑界面抽象类
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {

    protected void setReportStausBar(NotifyEvent e) {
        StatusBarModel statusBarModel = new StatusBarModel();
        statusBarModel.setCellNameStr(getAreaCellMessage(e));
        statusBarModel.setCellFormulaStatus(getAreaCellFormulaMessage(e));

        if (isReportStyleShow()) {
            String reportStatus = getCurrentReportStatus();
            String statusStr = ReportStatusEnum.getStatusEnumBy(reportStatus).text();
            statusBarModel.setStatus(statusStr);
            StringBuilder info = new StringBuilder();

            Object tabKey = getCurrentReportCommonParam("number").get(DimTypesEnum.ENTITY);
            // Conversion info is cached per entity tab key, so getConvertInfo runs once per entity
            // for the life of the page cache.
            if (StringUtils.isNotEmpty(getPageCache().get("ConvertInfo" + tabKey))) {
                info.append(getPageCache().get("ConvertInfo" + tabKey));
            } else {
                String convertInfo = getConvertInfo();
                getPageCache().put("ConvertInfo" + tabKey, convertInfo);
                info.append(convertInfo);
            }
            statusBarModel.setConvertStatus(info.toString());
        }

        invokeSetDisplayContentMethod(statusBarModel);
    }

    private DynamicObject getReportRecord(String tasktype) {
        DynamicObject record;
        // Task type "5" reads the report through the postman object serialized in the page cache.
        // All other types query with the common filter map.
        if ("5".equals(tasktype)) {
            ReportPostmanByEntity pm = (ReportPostmanByEntity) deSerializedBytes(
                    getPageCache().get("notFinPostman"));
            record = queryNonFinReport(pm, false);
        } else {
            record = queryReportRecord(this.commonFilterMap());
        }
        return record;
    }

    /**
     * 获取当前穿透节点的上报状态
     */

    public String getCurrentReportStatus() {

        String tasktype = getPageCache().get("tasktype");
        DynamicObject record;
        record = getReportRecord(tasktype);
        // With no report record the status is "A" and the tab's report id is cleared, so a stale
        // id from an earlier node is not kept.
        String curReportStatus = (record == null ? "A" : record.getString("reportstatus"));
        getCurrentReportTabInfo().setReportId(record == null ? null : record.getString("id"));
        return curReportStatus;
    }

    /** 单元格选中后获取状态栏消息 **/
    private String getAreaCellMessage(NotifyEvent e) {
        // A start row or column of -1 means nothing is selected, so the status bar shows no member
        // text.
        if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1)
            return "";
        Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        // 校正隐藏行列的成员
        if (e != null) {
            HideLogicImpl.checkAndFixHideMember(getModelId(), getSpreadModel(), cell, false);
        }
        if (!cell.isMdDataDomain())
            return "";
        StringBuilder sb = new StringBuilder();
        StringBuilder memberNames = new StringBuilder();
        boolean isOrgInRanks = isOrgInRanks();
        if (cell.getMemberFromUserObject() != null) {
            for (IDimMember dimMember : cell.getMemberFromUserObject()) {
                if (null != dimMember) {
                    memberNames.append(this.analysisEPC(dimMember, isOrgInRanks)).append('，');
                }
            }
            // Drops the trailing full-width comma that follows the last member name.
            sb.append(memberNames, 0, memberNames.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 获取状态栏取数公式信息
     */
    private String getAreaCellFormulaMessage(NotifyEvent e) {
        if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1) {
            return "";
        }
        int startRow = getSpreadSelector().getStartRow();
        int startCol = getSpreadSelector().getStartCol();
        int endRow = getSpreadSelector().getEndRow();
        int endCol = getSpreadSelector().getEndCol();
        // The formula hint is shown only for a single cell with no extra selection ranges. Any
        // wider selection returns an empty string.
        if (endRow - startRow < 1 && endCol - startCol < 1
                && (getSpreadSelector().getSelections() == null || getSpreadSelector().getSelections().size() < 1)) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(),
                    getSpreadSelector().getStartCol());
            StringBuilder sb = new StringBuilder();
            if (cell.hasFormula()) {
                sb.append(ResManager.loadKDString("取数公式", "AbstractMultiReportPlugin_828", "fi-bcm-formplugin", new Object[0]));
            }
            return sb.toString();
        }
        return "";
    }

    private String analysisEPC(IDimMember dimMember, boolean isOrgInRanks) {
        if (dimMember == null) {
            return "";
        }
        if (StringUtil.equals(SysDimensionEnum.Currency.getNumber(), dimMember.getDimension().getNumber())
                && !isOrgInRanks) {
            String[] currency = null;
            // Only the PC and EC currency members are remapped, and only when the organization is
            // not on the rows or columns.
            if (StringUtil.equals(CurrencyEnum.PC.getNumber(), dimMember.getNumber())
                    || StringUtil.equals(CurrencyEnum.EC.getNumber(), dimMember.getNumber())) {
                currency = getECPCByNumber(dimMember.getNumber());
            }
            if (currency != null) {
                // Overwrites number, name and dimension name on the member object itself, so later
                // readers of this cell member see the resolved currency.
                dimMember.setNumber(currency[0]);
                dimMember.setName(currency[1]);
                dimMember.getDimension().setName(CurrencyEnum.CURRENCY.getName());
            }
        }
        return this.getCellMemberName(dimMember);
    }

    private String getCellMemberName(IDimMember dimMember) {
        // Temporary members are formatted from the member itself, without a database lookup.
        if (dimMember.isTemp()) {
            return String.format(ResManager.loadKDString("%1$s:(临时)%2$s", "AbstractMultiReportPlugin_833",
                    "fi-bcm-formplugin", new Object[0]), dimMember.getDimension().getName(), dimMember.getName());
        }

        if (dimMember != null && dimMember.getDimension() != null) {
            String dimNum = dimMember.getDimension().getNumber();
            String entity = DimEntityNumEnum.getEntieyNumByNumber(dimNum);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("dimension.number", "=", dimNum);
            String memberNum = dimMember.getNumber();
            // Entity member numbers of the form "P01_E02" are looked up by the part after the
            // first underscore, here "E02".
            if (dimMember.getNumber().contains("_") && dimNum.equals("Entity")) {
                memberNum = memberNum.split("_")[1];
            }
            qfBuilder.add("number", "=", memberNum);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(entity, "dimension.name,number,name",
                    qfBuilder.toArray());
            if (dy != null) {
                if ("bcm_entitymembertree".equals(entity)) {
                    String name = "";
                    try {
                        Map<DimTypesEnum, Object> params = this.getCurrentReportCommonParam("id");
                        long periodId = (Long) params.get(DimTypesEnum.PERIOD);
                        long yearId = (Long) params.get(DimTypesEnum.YEAR);
                        if (this.isWorkPaperTemplate()) {
                            name = getCorrectOrgName(dimMember, periodId, yearId);
                        } else {
                            name = EntityVersioningUtil.getEffOrgName(dy, getModelId(), yearId, periodId);
                        }
                    } catch (Exception e) {
                        name = dy.getString("name");
                    }
                    String number = dimMember.getNumber();
                    // Without a stored parent-son number, the displayed number is prefixed with
                    // the tree parent, so "E02" under "P01" shows as "P01_E02". Root members keep
                    // the bare number.
                    if (dimMember.getPar_SonNum() == null) {
                        IDNumberTreeNode memberNode = MemberReader.findEntityMemberByNum(getModelNumber(), number);
                        if (memberNode.getParent() != null) {
                            number = memberNode.getParent().getNumber() + '_' + number;
                        }
                    } else {
                        number = dimMember.getPar_SonNum();
                    }
                    return dy.getString("dimension.name") + "：" + number + " " + name;
                }

                return dy.getString("dimension.name") + "：" + dy.getString("number") + " " + dy.getString("name");
            } else {
                // 不存在该成员，可能是没有分配序号
                if (dimMember.getDimension() != null) {
                    return ResManager.loadKDString("未分配序号", "AbstractMultiReportPlugin_174", "fi-bcm-formplugin",
                            new Object[0]);
                }
            }
        }
        return "";

    }

    /**
     * Returns an empty name. Work paper templates use this in place of the versioned organization
     * name.
     */
    protected String getCorrectOrgName(IDimMember dimMember, long periodId, long yearId) {
        return "";
    }

    /**
     * 执行报表勾稽检查
     * 
     * @param isShowNotification，是否显示通知
     */
    protected CheckResultenum actionCheckUpChk(boolean isShowNotification) {
        Map<DimTypesEnum, Object> map = this.getCurrentReportCommonParam("number");
        Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");
        CheckResultenum rs = ReportServiceHelper.getCheckResultEnum(map, idMap, getModelNumber(),
                getTemplateModel().getNumber(), this.getSpreadModel());

        // The result is cached and the check report tab is activated before the notification flag
        // is tested, so silent calls also update both.
        getPageCache().put("chkresult", rs.toString());
        Tab annotateTab = this.getControl("annotatetab");
        if (annotateTab != null) {
            annotateTab.activeTab("checkkreport");
            annotateTab.selectTab("checkkreport");
        }

        if (!isShowNotification) {
            return rs;
        }
        if (rs == CheckResultenum.SUCCESS) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.SUCCESS.getIndex());
            getView().showSuccessNotification(ResManager.loadKDString("勾稽检查通过。", "AbstractMultiReportPlugin_175",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            this.writeLog(ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查成功", "AbstractMultiReportPlugin_177", "fi-bcm-formplugin", new Object[0]));

        } else if (rs == CheckResultenum.FAIL) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.FAIL.getIndex());
            getView().showTipNotification(ResManager.loadKDString("勾稽检查不通过，请查看检验报告。", "AbstractMultiReportPlugin_178",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查不通过", "AbstractMultiReportPlugin_179", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        } else if (rs == CheckResultenum.REMIND) {
            // A reminder result is recorded with the success index because weak check failures do
            // not block submission.
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.SUCCESS.getIndex());
            getView().showTipNotification(ResManager.loadKDString("存在弱校验不通过，不影响上报。", "AbstractMultiReportPlugin_190",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        } else if (rs == CheckResultenum.NOFORMULA) {
            this.getCurrentReportTabInfo().setReportListInfo("checkresult",
                    CheckResultenum.NOFORMULA.getIndex());
            getView().showTipNotification(ResManager.loadKDString("未设置勾稽检查公式。", "AbstractMultiReportPlugin_191",
                    "fi-bcm-formplugin", new Object[0]), 2000);
            OperationLogUtil.writeOperationLog(getView(),
                    ResManager.loadKDString("勾稽检查", "AbstractMultiReportPlugin_176", "fi-bcm-formplugin", new Object[0]),
                    ResManager.loadKDString("勾稽检查完成", "AbstractMultiReportPlugin_181", "fi-bcm-formplugin", new Object[0]),
                    getModelId());

        }
        return rs;
    }

    protected void chkNote(NotifyEvent e) {
    }

    /**
     * 保存报表数据后的处理
     */
    protected void afterSaveReportData() {
        String tabkey;
        // The tab is closed only when a confirm-and-close save set the flag. Removing the flag
        // keeps later saves from closing tabs.
        if ("true".equals(getPageCache().get("is_confirmsave_closetab"))) {
            tabkey = getPageCache().get("confirmsave_tabkey");
            closeTab(tabkey);
            getPageCache().remove("is_confirmsave_closetab");
        }
    }

    protected void updateEbTaskStatus(DynamicObject report, ReportStatusEnum status) {
    }

    public void linkData() {
        // Templates not saved by dimension go to formula linking. The rest open the data trace.
        if (!getTemplateModel().isSaveByDim()) {
            String errorMsg = linkFormula();
            if (StringUtils.isNotEmpty(errorMsg)) {
                getView().showTipNotification(errorMsg);
            }

        } else {
            openDataTrace();
        }
    }

    private String linkFormula() {
        // 应用判断
        ApplicationTypeEnum app = ModelUtil.queryApp(getView());
        boolean isValidataApp = app == ApplicationTypeEnum.RPT || ApplicationTypeEnum.CM == app;
        if (!isValidataApp) {
            return String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182",
                    "fi-bcm-formplugin", new Object[0]), app.getName());
        }

        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        String express = cell.getFormula();
        // An empty formula, or one containing "@", is rebuilt from the float template with the
        // cell's members filled in.
        if (StringUtils.isEmpty(express) || express.contains("@")) {
            express = TemplateFloatUtil.fillMemberToFloatFormula(getSpreadModel(), getSelectorStartRow(),
                    getSelectorStartCol(), getModelId(), getTemplateId());
        }

        // Still empty after the float fill means the cell has nothing to link.
        if (StringUtils.isEmpty(express)) {
            return ResManager.loadKDString("不存在联查公式。", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]);
        }
        List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);

        String orgNum = getCurrentOrgInfo().p2;
        DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
        DynamicObject yearDy = null;
        // Year and period come from the form fields when the form has them. Otherwise the ids are
        // taken from the command filter and the rows loaded from cache.
        if (properties.containsKey("bcm_fymembertree")) {
            yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
        } else {
            Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
            yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
        }
        DynamicObject periodDy = null;
        if (properties.containsKey("bcm_periodmembertree")) {
            periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
        } else {
            Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
            periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
        }

        // 有单元格信息时使用其中的维度成员
        Map<String, Object> cellInfo = getCellInfo();
        Map<String, Object> commParam;
        // Member numbers recorded for the cell take precedence over the common member map.
        if (cellInfo != null) {
            commParam = collectCommonParams(orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    (Map<String, String>) cellInfo.get("dimNumber2MembNumber"));
        } else {
            commParam = collectCommonParams(orgNum, yearDy.getString("number"), periodDy.getString("number"),
                    getCommonMemberMap());
        }

        // 公式解析
        if (lstFormula.size() < 1) {
            return ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]);
        } else if (lstFormula.size() > 1) {
            // 单元格多个公式
            FormShowParameter parameter = LinkFormulaUtil.getLinkQueryParameter(express, cell.getValue(), orgNum,
                    yearDy.getString("number"), periodDy.getString("number"), commParam);
            getView().showForm(parameter);

            return null;
        }

        // From here on the expression holds exactly one function.
        FunctionExpr expr = lstFormula.get(0);
        List<String> formulas = Lists.newArrayList(expr.toString());
        List<?> parameters = LinkFormulaUtil.getLinkPageParam(expr.getFuncionName(), formulas, commParam);
        if (parameters.isEmpty()) {
            return ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]);
        }
        for (Object e : parameters) {
            if (e instanceof FormShowParameter) {
                // Forms are opened in the parent view, and the action is sent to it so that they
                // are actually displayed.
                IFormView parentView = getView().getParentView();
                parentView.showForm((FormShowParameter) e);
                getView().sendFormAction(parentView);
                continue;
            }

            // Map results are shown through the formula link form instead.
            if (e instanceof Map) {
                FormulaLinkShowForm showForm = new FormulaLinkShowForm(getView(), e, true);
                showForm.showForm();
            }
        }
        return null;
    }

    // 获取取数公式的common参数组装返回统一的
    private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
            Map<String, String> memberMap) {
        Map<String, Object> commParam = new HashMap<>(16);

        IntExpr yearDimMembers = FormulaAnalyze.setFYOrPeriodDefaultValue(yearNum);
        IntExpr periodDimMembers = FormulaAnalyze.setFYOrPeriodDefaultValue(periodNum);
        commParam.put("org", org);
        // fy and period hold the integer values that FormulaAnalyze derives from the year and
        // period numbers, not the member numbers themselves.
        commParam.put("fy", yearDimMembers.getValue().intValue());
        commParam.put("period", periodDimMembers.getValue().intValue());
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        // Ids are keyed by dimension number and may replace the org, fy and period entries written
        // above. The model and memberMap entries are written afterwards, so they always win.
        ids.forEach((k, v) -> {
            commParam.put(k.getNumber(), v);
        });
        commParam.put("model", getModelId());
        commParam.put("memberMap", memberMap);
        return commParam;
    }

}
