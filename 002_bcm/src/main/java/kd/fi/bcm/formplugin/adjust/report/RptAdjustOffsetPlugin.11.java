package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.HashMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.ConvertScopeUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {
    /**
     * Returns the F7 field keys to lock as a fixed-size list. Currency is added only for the
     * listed process codes.
     */
    private List<String> getLockedF7() {
        String process = (String) getView().getFormShowParameter().getCustomParam("process");
        // A null or unlisted process gives false, so currency stays editable.
        boolean isLockCurrency = "ERAdj".equals(process) || "ADJ".equals(process) ||
                "EJE".equals(process) || "CADJ".equals(process) || "EICA".equals(process) ||
                "EIT".equals(process) || "EOE".equals(process) || "ECF".equals(process) ||
                "EOther".equals(process) || "DADJ".equals(process) || "DEJE".equals(process) ||
            "CCADJ".equals(process);
        if (isLockCurrency) {
            return Arrays.asList("scenario", "year", "period", "process", "currency");
        } else {
            return Arrays.asList("scenario", "year", "period", "process");
        }
    }
    /**
     * Only the row indexes of row2Rate are used, never its values. A row is skipped whole when
     * either cell or either member number is missing, and the lists may hold repeats.
     */
    private Map getAccAndChange(Map<Integer, String> row2Rate, Sheet effectiveSheet, Map<String, Integer> indexmap) {
        List<String> changeTypeNums = new ArrayList<>(10);
        List<String> acctNums = new ArrayList<>(10);
        for (Map.Entry<Integer, String> entry : row2Rate.entrySet()) {
            Integer rowIndex = entry.getKey();
            // Both "Account" and "ChangeType" must be in indexmap; a missing key fails when the
            // null Integer is unboxed to int.
            int accCol = indexmap.get("Account");
            int changeCol = indexmap.get("ChangeType");
            Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
            Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
            if (accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null || changeCell.getUserObject("membnumber") == null) {
                continue;
            }
            String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
            String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
            if (!StringUtils.isEmpty(changeTypeNumber)) {
                changeTypeNums.add(changeTypeNumber);
            }
            if (!StringUtils.isEmpty(accNumber)) {
                acctNums.add(accNumber);
            }
        }
        return RptAdjustEntryCopyHelper.getAcctTypeAndChangeWay(getModelId(), acctNums, changeTypeNums);
    }
    private Map<String, String[]> getScope(Sheet effectiveSheet, List<String> dimensionNumList, Map<String, Integer> indexmap, Integer rowIndex) {
        // 核心：Multimap使用：dimNumber为key，memNumber为value，同key可有多个memNumber
        HashMultimap<String, String> multiMap = HashMultimap.create();
        Map<String, String[]> scopeMap = new HashMap<>(16);
        for (String dimNumber : dimensionNumList) {
            if ("Entity".equals(dimNumber) || !indexmap.containsKey(dimNumber)) {
                continue;
            }
            Integer colIndex = indexmap.get(dimNumber);
            Cell cell = effectiveSheet.getCell(rowIndex, colIndex);
            // String.valueOf turns a missing member into the text "null", and that text is stored
            // as is. The isEmpty check below tests the dimension number, not the member.
            String memNumber = String.valueOf(cell.getUserObject("membnumber"));
            // && binds tighter than ||, so a dimension is kept if it is non-empty and included for
            // adjustment, or if it lives in bcm_userdefinedmembertree, is not in NOT_DIMENSION and
            // does not start with rate, credit or debit.
            if (!StringUtils.isEmpty(dimNumber) && ConvertScopeUtil.isIncludeDim4Adjust(dimNumber)
                    || ("bcm_userdefinedmembertree".equals(DimEntityNumEnum.getEntieyNumByNumber(dimNumber)) && !AdjustModelUtil.NOT_DIMENSION.contains(dimNumber) && !dimNumber.startsWith("rate")
                        && !dimNumber.startsWith("credit") && !dimNumber.startsWith("debit"))) {
                multiMap.put(dimNumber, memNumber);
            }
        }
        // Each dimension maps to its members as an array in no fixed order. A dimension with no
        // accepted member is left out of the map.
        multiMap.asMap().entrySet().forEach(e -> scopeMap.put(e.getKey(), e.getValue().toArray(new String[0])));
        return scopeMap;
    }
    private Map<String, Pair<Long, String>> getYearAndScenAndPeriod() {
        return AdjustOffsetHelper.getYearAndScenAndPeriod(getAdjustModel());
    }
    @Override
    protected boolean isCalcCurrentRow(Map<String, Integer> indexmap, Sheet effectiveSheet, int rowIndex) {
        if (!isMultipleCurrency()) {
            return true;
        }
        if (!indexmap.containsKey("entryrowtype")) {
            return true;
        }
        int entryRowTypeColIndex = indexmap.get("entryrowtype");
        Cell cell = effectiveSheet.getCell(rowIndex, entryRowTypeColIndex);
        return cell.getValue() == null;
    }
    private boolean isMultipleCurrency() {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        // A RAdj process with a Currency column never counts as multi-currency. Otherwise the form
        // parameter "multiplecurrency" equal to "1" or the model's own "1" flag decides, since
        // isEntryRate always returns true.
        return (!"RAdj".equals(getAdjustModel().getProcess()) || indexMap.get("Currency") == null) &&
                ("1".equals(getFormCustomParam("multiplecurrency")) && isEntryRate()
                        || "1".equals(getAdjustModel().getMultiplecurrency()));
    }
    private boolean isEntryRate() {
        return true;
    }

    @Override
    protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency) {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        Set<String> numberSet = new LinkedHashSet<>();
        for (Map.Entry<String, Integer> item : indexmap.entrySet()) {
            String key = item.getKey();
            if (key == null ||
                    !(key.startsWith("rate_")
                            || key.startsWith("credit_")
                            || key.startsWith("debit_")
                            || key.startsWith("summoney_"))) {
                continue;
            }
            // Only the second segment is used, so "rate_A_B" gives "A". A bare "rate_" splits to
            // one element, because trailing empty strings are dropped, and is skipped.
            String[] split = key.split("_");
            if (split == null || split.length <= 1) {
                continue;
            }
            numberSet.add(key.split("_")[1]);

        }
        List<DimMember> memberList = new ArrayList<>(10);
        if (!numberSet.isEmpty()) {
            QFilter idFilter = new QFilter("number", "in", numberSet.toArray(new String[0]));
            QFilter modelFilter = new QFilter("model", "=", getModelId());
            // Matches by number within this model only. The result order follows the query, not
            // the column order.
            DynamicObjectCollection colls = QueryServiceHelper.query("bcm_currencymembertree", "id,name,number", new QFilter[]{idFilter, modelFilter});
            if (colls != null && !colls.isEmpty()) {
                for (DynamicObject dynamicObject : colls) {
                    String id = dynamicObject.getString("id");
                    String name = dynamicObject.getString("name");
                    String number = dynamicObject.getString("number");
                    Dimension dim = new Dimension(null, "Currency", null);
                    DimMember memb = new DimMember(name, number, null, dim);
                    memb.setId(Long.parseLong(id));
                    memberList.add(memb);
                }
            }
        }
        if (isIncludeDefaultCurrency) {
            // Needs numeric ids under selectOrgId, yearId and perioId in the page cache, or
            // parseLong throws. The default currency is appended last and may repeat a currency
            // already listed.
            DynamicObject defaultCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(Long.parseLong(getPageCache().get("selectOrgId")),
                    Long.parseLong(getPageCache().get("yearId"))
                    , Long.parseLong(getPageCache().get("perioId")));
            String id = defaultCurrency.getString("id");
            String name = defaultCurrency.getString("name");
            String number = defaultCurrency.getString("number");
            Dimension dim = new Dimension(null, "Currency", null);
            DimMember memb = new DimMember(name, number, null, dim);
            memb.setId(Long.parseLong(id));
            memberList.add(memb);
        }

        return memberList;
    }
    /**
     * A new form reads the "bussnesstype" parameter. An existing one takes the value stored on the
     * adjust model.
     */
    private String getBusinessType() {
        String businessType = null;
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            businessType = (String) getView().getFormShowParameter().getCustomParam("bussnesstype");
        } else {
            businessType = getAdjustModel().getBussnesstype();
        }
        return businessType;
    }

    /**
     * Pre-calculation follows the same multi-currency rule as saving.
     */
    @Override
    protected boolean isCalcBefore() {
        return isMultipleCurrency();
    }

    @Override
    protected boolean isMultiCurrencySave() {
        return isMultipleCurrency();
    }

    /**
     * Always true outside multi-currency. In multi-currency it needs at least one configured
     * currency for the model, merge and business type.
     */
    private boolean isExistMultipleCurrencyConfig() {
        if (isMultipleCurrency()) {
            List<DimMember> multipleCurrency = RptAdjustEntryCopyHelper.getMultipleCurrency(
                    getModelId(), getAdjustModel().getMergeId(), getBusinessType());
            return multipleCurrency != null && multipleCurrency.size() > 0;
        }
        return true;

    }
    @Override
    protected void handleCellSelectEvent(SpreadPostDataInfo data) {
        if (isLinkPage()) {
            if ("1".equals(getPageCache().get("sortFlag"))) {
                getView().showTipNotification(ResManager.loadKDString("借贷排序后进入只读状态。刷新或重新打开后，才可编辑", "RptAdjustOffsetPlugin_46", "fi-bcm-formplugin"));
                return;
            }
            lockSingleSelectCell(data);
            viewDimensionInfo(data.getSelRows(), data.getSelCols());

        }
    }
    /**
     * Uses only the first selected row and column, and tests column 1 of that row. The cell is
     * locked as 1x1 when its value has no "-" or contains the equals-sign separator. An empty
     * value locks nothing.
     */
    private void lockSingleSelectCell(SpreadPostDataInfo data) {
        int rowIdx = data.getSelRows().get(0);
        Cell cell = getEffectiveSheet().getCell(rowIdx, 1);
        if (cell.getValue() != null) {
            String value = cell.getValue().toString();
            if (!value.contains("-") || value.contains("===============")) {
                List<Map<String, Object>> cells = new ArrayList<>(10);
                Map<String, Object> cel = new HashMap<>(16);
                cel.put(SpreadProperties.LockCellMethod.R.k(), data.getSelRows().get(0));
                cel.put(SpreadProperties.LockCellMethod.C.k(), data.getSelCols().get(0));
                cel.put(SpreadProperties.LockCellMethod.RC.k(), 1);
                cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
                cells.add(cel);
                SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), "adjustreport", cells);
            }
        }
    }
    private void viewDimensionInfo(List<Integer> rowList, List<Integer> colList) {
        Cell cell = (Cell) getEffectiveSheet().getCell(rowList.get(0), 0);
        Integer entrySourceIndex = createOrGetIndexMap().get("entrysource");
        Integer seqIndex = createOrGetIndexMap().get("dseq");
        getEffectiveSheet().getCell(rowList.get(0), entrySourceIndex);
        getEffectiveSheet().getCell(rowList.get(0), seqIndex);

        // All ten tag entries and the description are cleared first, so groups from the previously
        // selected row never stay on screen.
        getModel().deleteEntryData("entity1");
        getModel().deleteEntryData("entity2");
        getModel().deleteEntryData("entity3");
        getModel().deleteEntryData("entity4");
        getModel().deleteEntryData("entity5");
        getModel().deleteEntryData("entity6");
        getModel().deleteEntryData("entity7");
        getModel().deleteEntryData("entity8");
        getModel().deleteEntryData("entity9");
        getModel().deleteEntryData("entity10");
        getModel().setValue("linkagedescription", null);

        // Linkage details hang on the user object of column 0. Without it the linkage tabs are
        // hidden and the linkage fields cleared.
        Map<String, Object> linkageInfo = (Map<String, Object>) cell.getUserObject("linkageInfo");
        if (linkageInfo != null) {
            getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
            getView().setVisible(Boolean.FALSE, new String[]{"picflex"});
            DynamicObjectCollection dataColl = QueryServiceHelper.query("bcm_rptadjustdata", "id,entryentity.mappingentry,account", new QFilter("id", "=", linkageInfo.get("id")).toArray());
            // Every mapping entry of the data row goes into sourceSet. The single variable just
            // holds the last one read.
            long mappingentryId = 0;
            Set<Long> sourceSet = new HashSet<>(16);
            for (DynamicObject dynamicObject : dataColl) {
                mappingentryId = dynamicObject.getLong("entryentity.mappingentry");
                sourceSet.add(mappingentryId);
            }
            DynamicObjectCollection mappingColl = QueryServiceHelper.query("bcm_linkagemapping", "id,name,number,description,entryentity.id",
                    new QFilter("entryentity.id", "in", sourceSet).toArray());
            // No mapping found means the same hidden-tabs, cleared-fields state as a row without
            // linkage.
            if (mappingColl.isEmpty()) {
                for (int i = 1; i <= 10; i++) {
                    getView().setVisible(Boolean.FALSE, new String[]{"tag" + i});
                }
                getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
                getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
                IDataModel model = getModel();
                model.setValue("linkagenumber", null);
                model.setValue("linkagename", null);
                model.setValue("linkagedescription", null);
                return;
            }
            // The first mapping is shown. With more than one, the whole list is serialized to the
            // page cache as "dyList" and the shown id as "currentID".
            DynamicObject mappingObj = mappingColl.get(0);
            boolean single = false;
            if (mappingColl.size() == 1) {
                single = true;
            } else {
                IPageCache pageCache = getPageCache();
                List<DynamicObject> dyList = new ArrayList<>(10);
                for (DynamicObject dynamicObject : mappingColl) {
                    dyList.add(dynamicObject);
                }
                pageCache.put("dyList", toByteSerialized(dyList));
                pageCache.put("currentID", mappingObj.get("id").toString());
            }
            initTag(mappingObj, single);
        } else {
            getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
            getView().setVisible(Boolean.TRUE, new String[]{"picflex"});
            IDataModel model = getModel();
            model.setValue("linkagenumber", null);
            model.setValue("linkagename", null);
            model.setValue("linkagedescription", null);
        }
    }
    private void initTag(DynamicObject mappingObj, boolean single) {
        IDataModel model = getModel();
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_linkagemapping", "id,name,number,description,status", new QFilter("id", "=", mappingObj.get("id")).toArray());
        model.setValue("linkagename", queryOne.get("name"));
        // Status "0" appends the disabled marker to the shown number.
        model.setValue("linkagenumber", queryOne.get("number") + ("0".equals(queryOne.getString("status")) ? ResManager.loadKDString("(已禁用)", "RptAdjustOffsetPlugin_47", "fi-bcm-formplugin") : ""));
        model.setValue("linkagedescription", queryOne.get("description"));
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("scenario", "=", getScenarioId());
        qf.add("number", "=", queryOne.get("number"));
        // Loads every row of mappings sharing this number within the current model and scenario,
        // not only the selected mapping.
        DynamicObjectCollection viewData = QueryServiceHelper.query("bcm_linkagemapping", LinkageMappingServiceHelper.getQuerySelectFields(), qf.toArray());
        HashMap<Long, List<DynamicObject>> groupMap = new HashMap<>(16);
        HashMap<Long, String> groupNameMap = new HashMap<>(16);
        List<DynamicObject> dataSet = new ArrayList<>(10);
        // 构造分组
        for (int i = 0; i < viewData.size(); i++) {
            DynamicObject toViewSource = viewData.get(i);
            long groupnum = toViewSource.getLong("entryentity.groupnum");
            String groupName = toViewSource.getString("entryentity.groupname");
            groupNameMap.put(groupnum, groupName);
            // This reuses the group's existing list, or starts a new one the first time a group
            // number appears.
            if ((dataSet = groupMap.get(groupnum)) == null) {
                dataSet = new ArrayList<>(10);
            }
            // The entry linked to the selected row is moved to the head of its group, and that
            // group's tab is made active.
            if (toViewSource.get("entryentity.id").equals(mappingObj.get("entryentity.id"))) {
                dataSet.add(0, toViewSource);
                Tab tab = getControl("tabap");
                tab.activeTab("tag" + groupnum);
            } else {
                dataSet.add(toViewSource);
            }
            groupMap.put(groupnum, dataSet);
        }
        // Only group numbers 1 to 10 have tabs. The page buttons are disabled whenever a single
        // mapping was found.
        for (int i = 1; i <= 10; i++) {
            if (!groupMap.containsKey((long) i)) {
                getView().setVisible(Boolean.FALSE, new String[]{"tag" + i});
                getView().setEnable(!single, new String[]{"pageup" + i, "pagedown" + i});
            } else {
                getView().setVisible(Boolean.TRUE, new String[]{"tag" + i});
                getView().setVisible(Boolean.TRUE, new String[]{"pageup" + i, "pagedown" + i});
                getView().setEnable(!single, new String[]{"pageup" + i, "pagedown" + i});
            }
        }
        //设置预设名称
        for (Map.Entry<Long, String> entry : groupNameMap.entrySet()) {
            TabPage page = getControl("tag" + entry.getKey());
            page.setText(new LocaleString(entry.getValue()));
        }
        fillEntryDataForTag(groupMap);
    }

    /**
     * Each group's entry is emptied before filling, so rowCount matches the index of the row just
     * created. Field keys carry the group number as a suffix, e.g. source3 in entity3.
     */
    private void fillEntryDataForTag(HashMap<Long, List<DynamicObject>> groupMap) {
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> valueSet = entry.getValue();
            int rowCount = 0;
            Long groupKey = entry.getKey();
            getModel().deleteEntryData("entity" + groupKey);
            for (DynamicObject rowData : valueSet) {
                getModel().createNewEntryRow("entity" + groupKey);
                DynamicObject entryRow = getModel().getEntryRowEntity("entity" + groupKey, rowCount++);
                entryRow.set("source" + groupKey, rowData.get("entryentity.dimshow"));
                entryRow.set("operator" + groupKey, rowData.get("entryentity.operator"));
                entryRow.set("weight" + groupKey, rowData.get("entryentity.weight"));
                entryRow.set("linkagetype" + groupKey, rowData.get("entryentity.linkagetype"));
            }
            getView().updateView("entity" + groupKey);
        }
    }

    @Override
    public void actionSave(String spreadJson) {
        super.actionSave(spreadJson);
        // Visibility is refreshed after the base save finishes.
        this.setVisible();
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // The code-rule number in showNumber is recycled only when isUseCodeRule parses as true
        // and showNumber is present.
        if (getPageCache().get("isUseCodeRule") != null && Boolean.parseBoolean(getPageCache().get("isUseCodeRule")) && getPageCache().get("showNumber") != null)
            CodeRuleUtil.recycleCodeRuleNumber("bcm_rptadjust", getPageCache().get("showNumber"));
    }
    private void formatCells(AdjustModel adjust) {
        Map<String, Integer> indexMap = createOrGetIndexMap();
        Integer startCol = indexMap.get("description");
        Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();
        // Spans as many columns as there are spread dimension entries, starting at description.
        // For example, description at 5 with 3 entries gives columns 5 to 7. With no entries,
        // endCol is startCol - 1.
        Integer endCol = startCol + size - 1;
        Integer maxrow = 2000;
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), getSpreadKey());
        Map<String, Object> styleMap = new HashMap<>();
        // The "@" format keeps these cells as text for the first 2000 rows only.
        styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
        invoker.setStyle(0, startCol, maxrow, endCol, styleMap);
    }

    /**
     * Opens the org picker as a modal only if the model has an Entity dimension; otherwise it
     * shows a tip and opens nothing.
     */
    private void showShareOrgPage(AbstractFormPlugin plugin, long modelId, CloseCallBack callback, Map<String, Object> commonDim) {
        IFormView view = plugin.getView();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_multif7_adjshareorg");
        // Parameters set after this line replace same-named keys from commonDim. The model id goes
        // out under three keys, once as a string.
        formShowParameter.setCustomParams(commonDim);
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id", QFilter.of("model = ? and number = ?", modelId, "Entity").toArray());
        if (queryOne == null) {
            view.showTipNotification(ResManager.loadKDString("未找到组织维度。", "CslSchemeUtils_10", "fi-bcm-formplugin"));
            return;
        }
        formShowParameter.setCustomParam("dimensionid", queryOne.getLong("id"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", Long.toString(modelId));
        formShowParameter.setCustomParam("model", modelId);
        formShowParameter.setCustomParam("modelId", modelId);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(callback);
        view.showForm(formShowParameter);
    }
}
