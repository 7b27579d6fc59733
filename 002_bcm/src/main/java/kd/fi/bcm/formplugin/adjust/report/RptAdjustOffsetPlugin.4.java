package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {




    /**
     * 打开维度设置
     */
    private void openDimSettingPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjust_layout");
        param.getOpenStyle().setShowType(ShowType.Modal);
        AdjustModel adjustModel = getAdjustModel();
        for (CommDimensionEntry cd : adjustModel.getCommDimensionEntries()) {
            // The merge-node dimension is given a member with only the merge id set, so the layout
            // page sees the current merge node.
            if ("bcm_mergenode".equals(cd.getNumber())) {
                Member member = new Member();
                member.setId(adjustModel.getMergeId());
                cd.setMember(member);
            }
        }
        param.setCaption(ResManager.loadKDString("页面布局","RptAdjustOffsetPlugin_22","fi-bcm-formplugin",new Object[0]));
        param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
        // The year must exist; its number is read without a null check.
        DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
                new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
        param.setCustomParam("periodId", getAdjustModel().getPeriodId());
        param.setCustomParam("yearNum", year.getString("number"));
        param.setCustomParam("bussinessType", getModel().getValue("bussnesstype"));
        param.setCustomParam("merge", adjustModel.getMergeId());
        // Passes the cached spread model so the layout page can work on the current sheet.
        param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
        String openType = (String) this.getFormCustomParam("opentype");
        param.setCustomParam("opentype", openType);
        getView().showForm(param);
    }

    /**
     * 设置多币种相关字段列显示
     */
    private void setMultiCurrencyColumnVisble(boolean isShow) {
        // Does nothing unless the model uses multiple currencies.
        if (!isMultipleCurrency()) {
            return;
        }
        String inputMode = getModel().getValue("inputmode").toString();
        Map<String, Integer> muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        AdjustOffsetHelper.setColumnVisble4MultiCurrency(inputMode, muitlCurrencyIndexMap,"adjustreport",getClientViewProxy(), isConvert(), isShow);
    }

    /**
     * 打开分录单共享查询界面
     */
    private void openShareSearchPage() {
        QFilter filter = new QFilter("id", "=", getAdjustModel().getId());
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setFormId("bcm_adjustsharesearch");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", getAdjustModel().getModelId());
        ListFilterParameter listFilterParameter = formShowParameter.getListFilterParameter();
        listFilterParameter.setFilter(filter);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "btn_shareentrysearch"));
        getView().showForm(formShowParameter);
    }

    /**
     * 分录单共享设置
     */
    private void openShareSettingPage() {
        AdjustModel adjustModel = getAdjustModel();
        String status = adjustModel.getStatus();
        // Sharing is allowed only for audited records; all other statuses get a tip and no page.
        if (RptAdjustStatusEnum.AUDIT.status().equals(status)) {
            Object[] primaryKeyValues = {adjustModel.getId()};
            long modelId = getModelId();
            Map<String, Object> formParameter = prepareProperty(primaryKeyValues, modelId);
            showShareOrgPage(this,modelId,new CloseCallBack(this, "btn_sharesetting"), formParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("单据未审核不允许进行共享操作。", "RptAdjustOffsetPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 准备分录单共享所需参数
     * @param primaryKeyValues 主键
     * @param modelId 模型
     * @return 参数
     */
    private Map<String, Object> prepareProperty(Object[] primaryKeyValues, long modelId) {
        // The model, scenario, year and period fields must all be set on the data entity; each is
        // read without a null check.
        Map<String, Long> commonDim = Maps.newHashMap();
        DynamicObject dataEntity = getModel().getDataEntity(true);
        commonDim.put("model",dataEntity.getDynamicObject("model").getLong("id"));
        DynamicObject scenarioDyn = dataEntity.getDynamicObject("bcm_scenemembertree_scenario");
        commonDim.put("scenario",scenarioDyn.getLong("id"));
        DynamicObject yearDyn = dataEntity.getDynamicObject("bcm_fymembertree_year");
        commonDim.put("year",yearDyn.getLong("id"));
        DynamicObject periodDyn = dataEntity.getDynamicObject("bcm_periodmembertree_period");
        long periodId = periodDyn.getLong("id");
        commonDim.put("period",periodId);

        Map<String, Object> customData = Maps.newHashMap();
        customData.put("periodId",periodId);
        customData.put("scenarioNum",scenarioDyn.getString("number"));
        customData.put("periodNum",periodDyn.getString("number"));
        customData.put("yearNum",yearDyn.getString("number"));

        Map<String, Object> formParameter = Maps.newHashMap();
        formParameter.put("commonDim",commonDim);
        formParameter.put("customData",customData);
        // The keys are passed as a set, so duplicate keys collapse to one.
        formParameter.put("ids", Stream.of(primaryKeyValues).collect(Collectors.toSet()));
        formParameter.put("model",modelId);
        return formParameter;
    }

    @Override
    public boolean getOperationPerm() {
        // Records created by copying never get operation permission, whatever the parent class
        // allows.
        return !isCopyFrom() && super.getOperationPerm();
    }


    private class OpenAdjustPage {

        private final Object pkId;

        private OpenAdjustPage(Object pkId) {
            this.pkId = pkId;
        }

        /**
         * 打开调整单
         */
        private void openPage() {
            // Inside this inner class, getAdjustModel() is the inner method, so the model is
            // reloaded from the bcm_rptadjust record with key pkId, not taken from the outer page.
            AdjustModel am = getAdjustModel();
            String sProcess = am.getProcess();
            IFormView mainPageView = getView().getMainView();
            IFormView parentView = getView().getParentView();
            // The page id joins this view's page id with the record key, so each adjustment record
            // gets at most one tab. A second open only activates the existing tab.
            String pageId = getView().getPageId() + pkId;
            if (mainPageView.getView(pageId) == null) {
                String opentype = getOpenTypeByProcess(sProcess);
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_adjustoffset_entry");
                param.setPageId(pageId);
                param.setStatus(OperationStatus.EDIT);
                param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                param.getOpenStyle().setTargetKey("_submaintab_");
                param.setCustomParam("KEY_MODEL_ID", getPageCache().get("KEY_MODEL_ID"));
                param.setCustomParam("opentype", opentype);
                param.setCustomParam("model", am.getModelId());
                // This calls the inner getAdjustModel() again, so the record is loaded a second
                // time just to read the merge id.
                param.setCustomParam("selectedNodeId", Long.toString(getAdjustModel().getMergeId()));
                param.setCustomParam("process", sProcess);
                param.setCustomParam("multiplecurrency", am != null ? am.getMultiplecurrency() : null);
                if (am.getCheckrecordId() != 0) {
                    setCheckrecordInfo(am);
                }
                // This runs after setCheckrecordInfo, so this Boolean false replaces the string
                // "false" that method stores under the same key.
                am.put("isIncludeLinkage", false);
                int maxgroup = AdjustModelUtil.getMaxGroupIndex(am.getId());
                param.setCustomParam("maxgroup", maxgroup);
                // Serialize only after every change to am above, so the opened page receives the
                // check-record members and flags.
                param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(am));
                parentView.showForm(param);
                getView().sendFormAction(parentView);
            } else {
                IFormView childFormView = mainPageView.getView(pageId);
                childFormView.activate();
                getView().sendFormAction(childFormView);
            }
        }

        /**
         * 取得调整模型
         *
         * @return AdjustModel
         */
        private AdjustModel getAdjustModel() {
            AdjustModel am = new AdjustModel();
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(pkId, EntityMetadataCache.getDataEntityType("bcm_rptadjust"));
            if (dy == null) {
                // The record was deleted after the list was shown. Failing here stops a page from
                // opening on a missing record.
                throw new KDBizException(ResManager.loadKDString("记录已不存在","RptAdjustOffsetPlugin_24", "fi-bcm-formplugin" ,new Object[0]));
            }
            am.loadDynaObj2Model(dy);
            return am;
        }

        /**
         * 根据流程获取打开类型
         *
         * @param sProcess 流程
         * @return String
         */
        protected String getOpenTypeByProcess(String sProcess) {
            String opentype;
            // Matching ignores case; sProcess must not be null. IRpt, CS, DADJ and DEJE give
            // "rpt"; ADJ, CCADJ, CADJ and EJE give "adjust"; every other process gives "elim".
            if (sProcess.equalsIgnoreCase("IRpt") || sProcess.equalsIgnoreCase("CS")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("DADJ") ||
                    sProcess.equalsIgnoreCase("DEJE")) {
                opentype = "rpt";
            } else if (sProcess.equalsIgnoreCase("ADJ") ||
                    sProcess.equalsIgnoreCase("CCADJ") || sProcess.equalsIgnoreCase("CADJ") ||
                    sProcess.equalsIgnoreCase("EJE")) {
                opentype = "adjust";
            } else {
                opentype = "elim";
            }
            return opentype;
        }

        /**
         * 补全审计证据记录的流程和币种维度成员，并设为只读查看
         *
         * @param am 调整模型
         */
        public void setCheckrecordInfo(AdjustModel am) {
            List<CommDimensionEntry> commDimensionEntries = am.getCommDimensionEntries();
            for (CommDimensionEntry entry : commDimensionEntries) {
                // The Process member is always overwritten with the member whose number is the
                // model's process. The Currency member is filled only when empty.
                if ("Process".equals(entry.getDimension().getNumber())) {
                    DynamicObject memberDy = QueryDimensionServiceHelper.getMemberMsgByNumber(am.getModelId(),
                            am.getProcess(), "bcm_processmembertree");
                    Member member = new Member();
                    member.setId(memberDy.getLong("id"));
                    member.setName(memberDy.getString("name"));
                    member.setNumber(memberDy.getString("number"));
                    entry.setMember(member);
                } else if ("Currency".equals(entry.getDimension().getNumber())) {
                    if (entry.getMember() == null) {
                        // The currency comes from the merge node's organization for the model's
                        // year and period. A currency member with that number must exist in the
                        // same model, because queryOne's result is read without a null check.
                        DynamicObject currency = OrgCurrencyServiceHelper.getOrgModelAndCurrency(am.getMergeId(), am.getYearId(), am.getPeriodId());
                        DynamicObject currencyDim = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,name,number",
                                new QFilter("number", "=", currency.getString("currency.number"))
                                        .and("model", "=", am.getModelId()).toArray());
                        Member member = new Member();
                        member.setId(currencyDim.getLong("id"));
                        member.setName(currencyDim.getString("name"));
                        member.setNumber(currencyDim.getString("number"));
                        entry.setMember(member);
                    }
                }
            }
            // The flags are stored as strings here, so the page reading them is expected to accept
            // that form.
            am.put("isAdjustOnlyView", "true");
            am.put("isIncludeLinkage", "false");
        }
    }


    @Override
    public void dealMsg(CommandParam com) {
        if ("returnEntry".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            // The first parameter must be an insertion-ordered map of entries, one row per value.
            LinkedHashMap<String, Map<String, Object>> entryList = (LinkedHashMap<String, Map<String, Object>>) param.get(0);
            addEntryToReport(entryList);
        } else if ("changeOrg".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            String entryOrgId = (String) param.get(0);
            // The organization must be cached before buildOrgCache runs, and addEntryToReport
            // later reads it for the entity column.
            getPageCache().put("entryOrgId", entryOrgId);
            buildOrgCache();
        } else if ("addSelectedTap".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            ReportTabManager reportTabManager = (ReportTabManager) param.get(0);
            List<ReportTabInfo> selectedTaps = reportTabManager.getTabs();
            StringBuilder repTemplateIds = new StringBuilder();
            for (ReportTabInfo reportTabInfo : selectedTaps) {
                // Each tab key is preceded by ";". For keys a and b this gives ";a;b", which is
                // cut to "a;b" when cached.
                repTemplateIds.append(";");
                repTemplateIds.append(reportTabInfo.getTabKey());
            }
            String cacheValue = repTemplateIds.toString();
            ReportTabInfo currentTabInfo = reportTabManager.getCurrSelectReportTabInfo();
            String currentTabName = null;
            if (currentTabInfo != null) {
                currentTabName = currentTabInfo.getTabName();
            }
            // With no tabs, both cache entries keep their previous values. currentTabName may be
            // stored as null when no tab is selected.
            if (cacheValue.length() > 0) {
                getPageCache().put("repTemplateIds", cacheValue.substring(1));
                getPageCache().put("currentTabName", currentTabName);
            }
        }
    }

    /**
     * 添加报表分录
     *
     * @param entryList 返回的分录数据
     */
    protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
        Sheet sheet = getEffectiveSheet();
        // An empty result adds no rows and only shows a tip.
        if (entryList.size() > 0) {
            // Nothing is written when the spread refuses input. The row insert below happens only
            // after this check.
            if (!checkIfSpreadCanBeInput(1)) {
                return;
            }
            Map<String, Integer> indexmap = createOrGetIndexMap();
            // New rows go directly below the row the selector starts on.
            int beginRow = getSelectorStartRow() + 1;
            insertSpaceRow(sheet, beginRow, entryList.size());
            List<Integer> effectiveRows = new ArrayList<>(10);
            for (Object obj : entryList.values()) {
                Map<String, Object> rowData = (Map<String, Object>) obj;
                // The entity cell always takes the organization cached by the "changeOrg" message,
                // not a value from rowData.
                Cell tempcell = sheet.getCell(beginRow, indexmap.get("Entity"));
                tempcell.setValue(getPageCache().get("entryOrgId"));
                handleCellChainEnvent(tempcell);
                tempcell = sheet.getCell(beginRow, indexmap.get("Account"));
                // Account is removed from rowData after being written, so the field loops below do
                // not write it again.
                tempcell.setValue(rowData.remove("Account"));
                handleCellChainEnvent(tempcell);
                // Every row added this way is labeled as a manual entry. This value is written
                // only if the layout has a description column.
                rowData.put("description", ResManager.loadKDString("手工分录", "RptAdjustOffsetPlugin_25", "fi-bcm-formplugin", new Object[0]));
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    if (indexmap.containsKey(entry.getKey())) {
                        tempcell = sheet.getCell(beginRow, indexmap.get(entry.getKey()));
                        tempcell.setValue(entry.getValue());
                        handleCellChainEnvent(tempcell);
                    }
                }
                for (Map.Entry<String, Object> entry : rowData.entrySet()) {
                    String fieldKey = entry.getKey();
                    if (indexmap.containsKey(fieldKey)) {
                        tempcell = sheet.getCell(beginRow, indexmap.get(fieldKey));
                        tempcell.setValue(entry.getValue());
                        handleCellChainEnvent(tempcell);
                    }
                }
                if (rowData.get("summoney") != null) {
                    // In conversion mode, the amount goes to the pre-conversion column
                    // cvtbeforesummoney instead of summoney.
                    Cell sumMoneyCell = sheet.getCell(beginRow, isConvert() ? indexmap.get("cvtbeforesummoney") : indexmap.get("summoney"));
                    sumMoneyCell.setValue(rowData.get("summoney"));
                    handleCellChainEnvent(sumMoneyCell);
                }
                // Records the current row, then moves to the next one, so effectiveRows holds the
                // rows from beginRow onward in map order.
                effectiveRows.add(beginRow++);
            }
            addChangeDataSign(effectiveRows.toArray(new Integer[0]));
            // Rates are looked up only for the rows just added, and only in conversion mode.
            if (isConvert()) {
                Map<Integer, String> row2Rate = new HashMap<>(effectiveRows.size());
                getRow2RateMap(sheet, indexmap, effectiveRows, row2Rate);
                rateSethandle(row2Rate, sheet, null);
            }
            doAfterSpreadEventHandle(false);
        } else {
            getView().showTipNotification(ResManager.loadKDString("没有填写任何值。", "RptAdjustOffsetPlugin_26", "fi-bcm-formplugin", new Object[0]));
        }
    }

    @Override
    public String getSpreadKey() {
        return "adjustreport";
    }

    /**
     * 取得有效行对应的汇率
     * @param sheet sheet
     * @param indexmap 列索引对应
     * @param effectiveRows effectiveRows
     * @param row2Rate row2Rate
     */
    private void getRow2RateMap(Sheet sheet, Map<String, Integer> indexmap, List<Integer> effectiveRows, Map<Integer, String> row2Rate) {
        long modelId = getModelId();
        IPageCache pageCache =getPageCache();
        AdjustOffsetHelper.getRow2RateMap(sheet, indexmap,effectiveRows,row2Rate,modelId,pageCache);
    }

    private void getlockCell(int rowIndex, int colIndex, List<Map<String, Object>> cells) {
        Map<String, Object> cell = new HashMap<>(16);
        cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
        cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
        // Locks a single cell: one row by one column.
        cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
        cell.put(SpreadProperties.LockCellMethod.CC.k(), 1);
        cells.add(cell);
    }


    /**
     * 设置表格焦点位置
     *
     * @param row row
     * @param col col
     * @param rc  rc
     * @param cc  cc
     */
    private void setSelectCell(int row, int col, int rc, int cc) {
        Map<String, Object> params = new HashMap<>(16);
        params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
        params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
        params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
        params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
        SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), "adjustreport", params);
    }

    /**
     * 插入空行
     *
     * @param insertCount 插入行数
     * @param rowNumber   数据插入的位置
     * @return 插入行数
     */
    int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
        // Refreshes the shared indexMap field, which the currency lock below reads.
        indexMap = createOrGetIndexMap();
        LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
        // Each pass inserts at the same index and pushes earlier rows down. With rowNumber 5 and
        // insertCount 3, data is [5,5,5] and the new rows are 5, 6 and 7.
        map.put("status", true);
        List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
        for (int j = 0; j < insertCount; j++) {
            insertRowNumbers.add(rowNumber);
            sheet.insertRow(rowNumber);
        }
        map.put("data", insertRowNumbers);
        // This moves the focus to the last new row (5 + 3 - 1 = 7 in the example above) at the
        // selector's start column.
        setSelectCell(rowNumber + insertCount - 1 ,getSelectorStartCol(),1,1);
        SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), "adjustreport", map);
        List<Integer> nums = new ArrayList<>(insertCount);
        for (int i = rowNumber; i < (rowNumber + insertCount); i++) {
            nums.add(i);
        }
        // Sets F7 on each inserted row, e.g. rows 5, 6 and 7.
        setF7Cell(nums);
        SearchHelper.setCellBackColor(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
        SearchHelper.setSpreadBorder(getClientViewProxy(), "adjustreport", rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");

        //非RAdj流程时锁定币种列
        Integer currIndex = indexMap.get("Currency");
        // For every process except RAdj, the Currency column is locked from row 0 across 4000
        // rows, so the lock also covers rows added later. This step is skipped when the layout has
        // no Currency column.
        if (currIndex != null && !"RAdj".equals(getAdjustModel().getProcess())) {
            Map<String, Object> cel = new HashMap<>(16);
            cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
            cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
            cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
            cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
            SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(),"adjustreport",Collections.singletonList(cel));
        }
        return insertCount;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        setBtnVisibleStatus();
        setDefaultValue();
        showFromView("bottom_template", "bcm_adjustoffset_template");
        initPage();
        initCodeRuleData();
        registSpreadShortcutKey();
    }

    private void registSpreadShortcutKey() {
        // The method names given here must match public methods on this plugin. F10 opens the
        // recompute log, and F9 calls showVervsionView.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(),"adjustreport","showAdjustRecomputeLog"
                ,"F10",true,true,true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(),"adjustreport","showVervsionView"
                ,"F9",true,true,true);
    }

    public void showAdjustRecomputeLog(){
        ListShowParameter listShowParameter2 = new ListShowParameter();
        listShowParameter2.setFormId("bos_list");
        listShowParameter2.setBillFormId("bcm_error_log");
        listShowParameter2.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter2.setCustomParam("model",getModelId());
        listShowParameter2.setCaption(ResManager.loadKDString("分录入库日志",
                "RptAdjustOffsetPlugin_27","fi-bcm-formplugin",new Object[0]));
        // Shows only log rows of the current model, newest first.
        listShowParameter2.setListFilterParameter(new ListFilterParameter(
                Collections.singletonList(new QFilter("model","in",getModelId())),"createtime desc"));
        listShowParameter2.setShowQuickFilter(true);
        getView().showForm(listShowParameter2);
    }
}
