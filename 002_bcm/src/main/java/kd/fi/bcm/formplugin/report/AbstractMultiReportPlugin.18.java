package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.spread.domain.view.MultiAreaPositionsManager;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
        BeforeF7SelectListener {
    private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

    /**
     * Resolves the member id for one of the year, period or scenario dimensions and puts it on
     * showParameter under the lower-cased dimension name. It returns false only after showing the
     * showDimName tip.
     */
    private boolean dealYearPeriodScenario(List<Map<String, Object>> selectDimCell, Map<String, String> commonMemberMap,
            FormShowParameter showParameter, String dimCellName, String entryName, String entryNum, String showDimName) {
        boolean result = true;
        String memberNum = "";
        // With no common member, the id comes from the selected cells. Every cell that carries
        // this dimension must name the same member, ignoring case. Cells without it are skipped.
        // If no cell carries it, no parameter is set and true is returned.
        if (commonMemberMap.get(dimCellName) == null) {
            for (Map<String, Object> dimCell : selectDimCell) {
                if (dimCell.get(dimCellName) != null) {
                    if (StringUtils.isEmpty(memberNum)) {
                        // The first member found is looked up once by model and number. Later
                        // cells are only compared against it, so on a mismatch the parameter from
                        // the first cell is still set when false is returned.
                        memberNum = (String) dimCell.get(dimCellName);
                        QFilter qFilter = new QFilter("model", "=", Long.valueOf(getModelId()));
                        qFilter.and("number", "=", memberNum);
                        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber(dimCellName),
                                "id,number", new QFilter[]{qFilter});
                        showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), obj.getLong("id"));
                        continue;
                    }
                    if (!memberNum.equalsIgnoreCase((String) dimCell.get(dimCellName))) {
                        getView().showTipNotification(showDimName);
                        result = false;
                        return result;
                    }
                }
            }
            return result;
        }
        // With a common member, the id is taken from the F7 field on the form rather than from the
        // cells.
        DynamicObject year = (DynamicObject) getModel().getValue(sugarF7Key(entryName, entryNum));
        showParameter.setCustomParam(dimCellName.toLowerCase(Locale.ENGLISH), year.getLong("id"));
        return result;
    }

    /**
     * The checks run in a fixed order and stop at the first failure. Some show a tip and return,
     * while others throw. Nothing is cleared here: the clearing runs only after the user answers
     * the "allClean" confirm.
     */
    protected void actionAllClean() {
        checkOrgMemberPerm("notice_allclean");
        DynamicObject record = queryReportRecord(commonFilterMap());
        boolean periodCanNotSave = checkPeriodCanNotSave();
        if (periodCanNotSave) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                    "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // A report with no record yet passes. An existing one must be in the weaving or back
        // state.
        if (record != null && !ReportStatusEnum.WEAVING.status().equals(record.getString("reportstatus"))
                && !ReportStatusEnum.BACK.status().equals(record.getString("reportstatus"))) {
            getView()
                    .showTipNotification(ResManager.loadKDString("报表不是编制中或打回状态不允许清除。",
                    "AbstractMultiReportPlugin_91", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Pair<Boolean, Boolean> result = checkAllClean();
        // Blocked only when p1 is true and p2 is false. Every other combination goes on.
        if ((Boolean) result.p1 && !(Boolean) result.p2) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前过程、审计线索成员不可进行整表清除。",
                    "AbstractMultiReportPlugin_92", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkECSubmitStatus()) {
            throw new KDBizException(ResManager.loadKDString("当前组织的默认币报表流程状态为“已提交”或“已归档”，不允许整表清除。",
                    "AbstractMultiReportPlugin_93", "fi-bcm-formplugin", new Object[0]));
        }
        if (!checkCSTECanEdit()) {
            getView()
                    .showTipNotification(ResManager.loadKDString("当前报表在报表编制页面为已上报状态，不可进行整表清除。",
                    "AbstractMultiReportPlugin_94", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkIsExcute()) {
            throw new KDBizException(ResManager.loadKDString("当前报表正在取数执行中，不可进行整表清除。",
                    "AbstractMultiReportPlugin_837", "fi-bcm-formplugin", new Object[0]));
        }
        getView()
                .showConfirm(ResManager.loadKDString("确认是否清除数据？",
                "AbstractMultiReportPlugin_95", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener("allClean", this));
    }

    private void actionYbCarried() {
        checkOrgMemberPerm(null);
        Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
        long sceneId = (Long) idMap.get(DimTypesEnum.SCENARIO);
        long yearId = (Long) idMap.get(DimTypesEnum.YEAR);
        long periodId = (Long) idMap.get(DimTypesEnum.PERIOD);
        long currencyId = (Long) idMap.get(DimTypesEnum.CURRENCY);
        long orgId = (Long) idMap.get(DimTypesEnum.ENTITY);
        DynamicObjectCollection lastYear = getLastYear(yearId);
        // A previous fiscal year is required as the carry source. Only the first row returned is
        // passed on as lastyearid.
        if (lastYear != null && lastYear.size() != 0) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_carryconfirm");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            formShowParameter.setCustomParam("bcm_scenemembertree", sceneId);
            formShowParameter.setCustomParam("bcm_fymembertree", yearId);
            formShowParameter.setCustomParam("bcm_periodmembertree", periodId);
            formShowParameter.setCustomParam("bcm_currencymembertree", currencyId);
            // The org id is passed as a String, while the other ids are passed as Longs.
            formShowParameter.setCustomParam("orgid", String.valueOf(orgId));
            formShowParameter.setCustomParam("lastyearid", ((DynamicObject) lastYear.get(0)).getLong("id"));
            formShowParameter.setCustomParam("templateid", getTemplateId());
            Map<String, ArrayList<Object>> logMap = getlogMessageMap();
            formShowParameter.setCustomParam("logMap", logMap);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "carry_confirm"));
            getView().showForm(formShowParameter);
            return;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                "AbstractMultiReportPlugin_96", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Throws when the current entity is not among the user's writable entity members. When the
     * current model is in the user's limited-model set, the entity check is skipped entirely.
     */
    private void checkOrgMemberPerm(String noticeType) {
        Long modelid = getModelId();
        Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser();
        if (modelIds.contains(modelid)) {
            return;
        }
        Pair<Long, String> entityPair = (Pair) getCurrentReportCommonParam4Pair()
                .get(SysDimensionEnum.Entity.getNumber());
        Long orgDimId = DimensionServiceHelper.getIdByNum("bcm_dimension", modelid, DimEntityNumEnum.ENTITY.getNumber());
        Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds("bcm_entitymembertree", orgDimId, modelid);
        if (!writePermissionIds.contains(entityPair.p1)) {
            // Only a null noticeType or "notice_allclean" raises an error. Any other value passes
            // without permission.
            if (noticeType == null) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能执行采集。",
                        "CslReportProcessPlugin_14", "fi-bcm-formplugin", new Object[0]));
            }
            if ("notice_allclean".equals(noticeType)) {
                throw new KDBizException(ResManager.loadKDString("当前用户无此组织数据写入权限，不能整表清除。",
                        "CslReportProcessPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void actionCopyHis() {
        // The status check runs first and has already shown its own tip when it returns true.
        if (checkEntityAndReportStatus()) {
            return;
        }
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        long yearId = (Long) ids.get(DimTypesEnum.YEAR);
        DynamicObjectCollection lastYear = getLastYear(yearId);
        if (lastYear != null && lastYear.size() != 0) {
            Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
            String currency = map.get(DimTypesEnum.CURRENCY).toString();
            // A translated currency is mapped to its actual currency for the real org before
            // carrying. The process comes from the sheet, and "EIRpt" is used when the sheet has
            // none.
            if (CurrencyTool.isTransCurrency(currency)) {
                String process = SpreadMemberUtil.getDimNumberBySm(getSpreadModel(), DimTypesEnum.PROCESS);
                if (process == null) {
                    process = "EIRpt";
                }
                currency = (String) TransMemberUtil.transOrgAndCurbyOrgId(getModelId(),
                        ((Long) getRealOrgInfo().p1).longValue(), process, currency, 0L, 0L).p2;
            }
            Pair<Long, String> modelPair = Pair.onePair(getModelId(), getModelNumber());
            String entity = map.get(DimTypesEnum.ENTITY).toString();
            String scene = map.get(DimTypesEnum.SCENARIO).toString();
            String year = map.get(DimTypesEnum.YEAR).toString();
            String period = map.get(DimTypesEnum.PERIOD).toString();
            Set<String> orgs = new HashSet<>();
            orgs.add(entity);
            Set<String> changetypes = new HashSet<>();
            // Only change types that are not merged and have a data source take part in carrying.
            QFBuilder qf = new QFBuilder();
            qf.add("model", "=", modelPair.p1);
            qf.add("ismerge", "=", Boolean.valueOf(false));
            qf.add("datafrom", "!=", Character.valueOf(DataFromEnum.NULL.getValue()));
            QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                    .forEach(e -> changetypes.add(e.getString("number")));
            if (changetypes.size() > 0) {
                Set<String> accounts = new HashSet<>();
                Set<String> cts = new HashSet<>();
                List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(getSpreadModel(),
                        getTemplateModel(),
                        new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
                // An area contributes all of its accounts and change types when at least one of
                // its change types is carriable.
                scope.forEach(e -> {
                    if (e.get(PresetConstant.CHANGETYPE_DIM) != null
                            && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                        accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                        cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
                    }
                });
                // Keeps only the carriable change types. For example, an area with change types
                // {A, B}, where only A is carriable, contributes all its accounts but only A.
                cts.removeIf(e -> !changetypes.stream().anyMatch(a -> e.equals(a)));
                // The carry is skipped when either set is empty. The refresh, success message and
                // log below still run either way.
                if (accounts.size() > 0 && cts.size() > 0) {
                    CarryServiceHelper.carry(new CarryContext(modelPair, entity, scene, year, period, currency, orgs,
                            accounts, cts));
                }
            }
            // Set before the refresh so that the reload reads with the permission check applied.
            ThreadCache.put("needCheckPerm", true);
            refreshReport();
            updateClientSpreadValues();
            getView()
                    .showSuccessNotification(ResManager.loadKDString("获取历史期间数据成功。",
                    "AbstractMultiReportPlugin_97", "fi-bcm-formplugin", new Object[0]));
            writeReportListOpLog(OpItemEnum.COPYHIS.getName(), ResultStatusEnum.SUCCESS.getName());
            return;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("所选财年为当前体系的第一个财年，请选择其他财年后重试。",
                "AbstractMultiReportPlugin_96", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Returns true when the action must stop, after showing a tip. Complete or committed reports
     * are blocked. Otherwise read-only and query-usage templates are blocked.
     */
    private boolean checkEntityAndReportStatus() {
        String statusCur = getCurrentReportStatus();
        ReportStatusEnum cs = ReportStatusEnum.getStatusEnumBy(statusCur);
        if (cs != ReportStatusEnum.COMPLETE && cs != ReportStatusEnum.COMMIT) {
            if (!isOnlyReadTemplate() && !isUsageQueryTemplate()) {
                return false;
            }
            getView()
                    .showTipNotification(ResManager.loadKDString("当前报表为只读或查询用途的报表，不可修改当前报表任何单元格的内容。",
                    "AbstractMultiReportPlugin_47", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        getView()
                .showTipNotification(ResManager.loadKDString("编制完成或已上报的报表无法执行此操作。",
                "AbstractMultiReportPlugin_197", "fi-bcm-formplugin", new Object[0]));
        return true;
    }

    private void doConvert() {
        checkOrgMemberPerm(null);
        convertCurrency();
    }

    /**
     * True when any base-point inner line in any area is floated and has both an add position and
     * a member-add-of set.
     */
    private boolean checkHaveFloat(SpreadManager spreadManager) {
        MultiAreaPositionsManager pm = spreadManager.getAreaManager();
        Set<PositionInfo> pSet = pm.getPostionInfoSet();
        for (PositionInfo info : pSet) {
            List<BasePointInfo> basePointInfos = info.getBasePoints();
            for (BasePointInfo bInfo : basePointInfos) {
                List<BasePointInnerLineInfo> bininfo = bInfo.getBasePointInnerLineInfo();
                for (BasePointInnerLineInfo xx : bininfo) {
                    if (xx.isFloated() && xx.getAddPositionEnum() != null && xx.getMemberAddOf() != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void setRefreshListFlag() {
        cacheTrueOrFalseFlag("refresh_list", true);
    }

    protected void convertCurrency() {
        Map<DimTypesEnum, Object> param = getCurrentReportCommonParam("id");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The parent form and page ids let the modal convert form reach this page. The close is
        // handled under "convert_confirm".
        formShowParameter.setParentFormId(getView().getEntityId());
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("bcm_scenemembertree", param.get(DimTypesEnum.SCENARIO));
        formShowParameter.setCustomParam("bcm_fymembertree", param.get(DimTypesEnum.YEAR));
        formShowParameter.setCustomParam("bcm_periodmembertree", param.get(DimTypesEnum.PERIOD));
        formShowParameter.setCustomParam("bcm_entitymembertree", param.get(DimTypesEnum.ENTITY));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    protected void refreshTaskTree() {}

    private void markCancelTaskComplete(boolean isOnlyOne) {
        if (doTaskCheck("itemunmark")) {
            actionTaskUnCompleted(isOnlyOne);
        }
    }

    private void markTaskComplete(boolean isOnlyOne) {
        // Runs only when the task check passes and the selected tab has been saved.
        if (doTaskCheck("itemmark") && checkSelectTabIsSave()) {
            String taskType = getPageCache().get("tasktype");
            DynamicObject record = getReportRecord(taskType);
            // Completion is applied only to a report that exists and is not already committed. The
            // refresh flag, status bar and spread style are updated regardless.
            if (record != null && !ReportStatusEnum.COMMIT.status().equals(record.getString("reportstatus"))) {
                actionCompleteReport("btn_complete", null);
            }
            setRefreshListFlag();
            setReportStausBar(null);
            controlSpreadStyle(null);
            actionAllTaskCompleted(isOnlyOne);
        }
    }

    private void actionSetReportCommit(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllBack(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllWeaving(ReportStatusEnum[] from, ReportStatusEnum to) {
        OperationResult operationResult = new OperationResult();
        allCompleteUpdateStatus(operationResult, from, to);
        setOperationLog(operationResult);
    }

    private void actionAllCompleteReport(ReportStatusEnum[] from, ReportStatusEnum to) {
        List<Long> saveReportIds = new ArrayList<>();
        List<String> notSaveTabName = new ArrayList<>();
        differSaveOrUnSave(saveReportIds, notSaveTabName, null);
        // When some tabs are unsaved, their names are cached for the "confirm_allcompletereport"
        // callback, and no status changes until the user confirms.
        if (!notSaveTabName.isEmpty()) {
            getPageCache().put("unsaveReportNamesAllCompleteReport", SerializationUtils.toJsonString(notSaveTabName));
            getView()
                    .showConfirm(ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                    "AbstractMultiReportPlugin_98", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener("confirm_allcompletereport"));
        } else {
            OperationResult operationResult = new OperationResult();
            allCompleteUpdateStatus(operationResult, from, to);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);
        }
    }

    private void setOperationLog(OperationResult operationResult) {
        // Error messages are joined with no separator. The success message is used only when there
        // are none.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        StringBuilder sb = new StringBuilder();
        for (IOperateInfo info : errorInfos) {
            sb.append(info.getMessage());
        }
        // The operation name is read from the page cache, so it must be stored there before this
        // is called.
        String opName = getPageCache().get("opName");
        writeLog(opName,
                sb.length() == 0
                ? String.format(ResManager.loadKDString("%s操作成功。",
                "AbstractMultiReportPlugin_99", "fi-bcm-formplugin", new Object[0]), opName) : sb.toString());
    }
}
