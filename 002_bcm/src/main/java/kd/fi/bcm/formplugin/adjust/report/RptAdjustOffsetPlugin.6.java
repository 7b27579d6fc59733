package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/**
 * 报表调整--抵消调整单据
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * 刷新表格样式
     *
     * @param view
     */
    private void refreshSheetStyle(AbstractBaseFormPlugin view, AdjustModel adjustModel, SpreadManager spreadModel, String type, Map<String, Object> datas) {
        Sheet sheet = spreadModel.getBook().getSheet(0);
        Map<String, Object> spreadStyleMap = new HashMap<>(10);

        QFilter dimpar2View = new QFilter("model", "=", Long.valueOf(adjustModel.getModelId()));
        if (datas != null) {
            // A caller-supplied map must use the same keys as built below: dimension number
            // followed by "isshowname" or "isshownumber".
            spreadStyleMap = datas;
        } else {
            //查询表格显示设置数据
            String spreadSql = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
            DynamicObjectCollection spreadCollection = QueryServiceHelper.query("bcm_spreadstyle", spreadSql, new QFilter[]{dimpar2View}, null);
            for (DynamicObject spread : spreadCollection) {
                spreadStyleMap.put(spread.getString("dimension.number") + "isshowname", spread.getBoolean("isshowname"));
                spreadStyleMap.put(spread.getString("dimension.number") + "isshownumber", spread.getBoolean("isshownumber"));
            }
        }

        List<Map<String, Object>> orgNewCellValue = new ArrayList<>(10);

        // Row 0 holds the column titles and is skipped; data rows start at 1.
        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
                Cell cell = sheet.getCell(i, j);
                if (null == cell.getValue()) {
                    continue;
                }
                UserObject obj = cell.getUserObject();

                List<IDimMember> member = obj.getMemberFromUserObject();
                Object value = cell.getValue();
                if (member != null && member.size() > 0) {
                    IDimMember iDimMember = member.get(0);
                    IDimension dimension = iDimMember.getDimension();
                    String dimensionNumber = dimension.getNumber();
                    String oldValue = iDimMember.getName() + "|" + iDimMember.getNumber();
                    Object isshownamet = spreadStyleMap.get(dimensionNumber + "isshowname");
                    boolean isshowname = true;
                    if (null != isshownamet) {
                        // The flag is read only when the key exists; a dimension with no style row
                        // shows both name and number.
                        isshowname = (boolean) spreadStyleMap.get(dimensionNumber + "isshowname");
                    }
                    Object isshownumbert = spreadStyleMap.get(dimensionNumber + "isshownumber");
                    boolean isshownumber = true;
                    if (null != isshownumbert) {
                        isshownumber = (boolean) spreadStyleMap.get(dimensionNumber + "isshownumber");
                    }
                    // Only one flag set gives just that part. Both set, or neither, keeps
                    // "name|number", e.g. "Cash|1001".
                    if (!(isshowname && isshownumber)) {
                        if (isshowname) {
                            oldValue = iDimMember.getName();
                        } else if (isshownumber) {
                            oldValue = iDimMember.getNumber();
                        }
                    }
                    orgNewCellValue.add(AdjustModelUtil.packedUpdateCellMap(i, j, oldValue));
                } else {
                    orgNewCellValue.add(AdjustModelUtil.packedUpdateCellMap(i, j, value));
                }


            }
        }
        SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), getSpreadKey(), orgNewCellValue);
    }

    /**
     * 设置以原币显示按钮
     */
    private void setDefaultBtnShowMoreCurrency() {
        Map<String, Object> buttonNameInfo = new HashMap<>(16);
        //调整单据默认不显示其他币别，0:不显示，1:显示
        getPageCache().put("showMoreCurrencyValue", "0");
        buttonNameInfo.put("text", new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
        getView().updateControlMetadata("btn_showmorecurrency", buttonNameInfo);
    }

    /**
     * 设置底部面板
     *
     * @param isHidden
     */
    private void setReportPanel(boolean isHidden) {
        // The bottom template form is loaded only when the panel is shown, not when it is hidden.
        SplitContainer container = getControl("splitcontainerap2");
        container.hidePanel(SplitDirection.down, isHidden);
        if (!isHidden) {
            showFromView("bottom_template", "bcm_adjustoffset_template");
        }
    }

    /**
     * 是否显示多币别
     */
    private void setBtnShowMultiCurrency(boolean visible) {
        getView().setVisible(visible, "btn_showmorecurrency");
        getView().setEnable(visible, "btn_showmorecurrency");
    }

    /**
     * 给"过程"维度赋值
     *
     * @param processNumber
     */
    private void setProcessValue(String processNumber) {
        QFilter filter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
        filter.and("number", "=", processNumber);
        DynamicObject processObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("process"), "id,number,name", new QFilter[]{filter});
        // With no such member, a tip is shown and neither the fields nor the adjust model are
        // changed.
        if (processObj == null) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("不存在过程成员:%1$s，请先升级体系。", "RptAdjustOffsetPlugin_28", "fi-bcm-formplugin", new Object[0]), processNumber));
            return;
        }
        // The process member tree field and the process field get the same member id.
        this.getModel().setValue("bcm_processmembertree_process", processObj.getLong("id"));
        this.getModel().setValue("process", processObj.getLong("id"));
        List<CommDimensionEntry> commDimensionEntries = getAdjustModel().getCommDimensionEntries();
        for (CommDimensionEntry commDimensionEntry : commDimensionEntries) {
            if (!DimTypesEnum.PROCESS.getNumber().equals(commDimensionEntry.getDimension().getNumber())) {
                continue;
            }
            Member member = TemplateDimSettingUtil.convertDynaObj2Member(processObj);
            member.setDimension(commDimensionEntry.getDimension());
            commDimensionEntry.setMember(member);
            // Only the first process entry is updated; the model is cached at once, then the loop
            // stops.
            cacheAdjustModel(getAdjustModel());
            break;
        }
    }

    /**
     * 设置本/外币赋值
     *
     * @param isDC
     */
    private void setCurrencyValue(boolean isDC) {
        for (CommDimensionEntry commDimensionEntry : getAdjustModel().getCommDimensionEntries()) {
            if (!DimTypesEnum.CURRENCY.getNumber().equals(commDimensionEntry.getDimension().getNumber())) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", getAdjustModel().getModelId());
            // True selects member "DC", false selects "EC". Every currency entry gets the member,
            // and the model is cached once after the loop.
            filter.and("number", "=", isDC ? "DC" : "EC");
            DynamicObject currencyObj = QueryServiceHelper.queryOne(DimEntityNumEnum.getEntieyNumByNumber("currency"), "id,number,name", new QFilter[]{filter});
            getModel().setValue(sugarF7Key("bcm_currencymembertree", DimTypesEnum.CURRENCY.getNumber()), currencyObj.get("id"));
            Member member = TemplateDimSettingUtil.convertDynaObj2Member(currencyObj);
            member.setDimension(commDimensionEntry.getDimension());
            commDimensionEntry.setMember(member);
        }
        cacheAdjustModel(getAdjustModel());
    }

    /**
     * 从借方列起重置单元格区域，并重新初始化列标题
     */
    private void invokeJsReSetCellMethod() {
        Sheet sheet = getEffectiveSheet();
        int debitColumn = 0;
        // If no title cell is tagged "debit", debitColumn stays 0 and the reset starts at the
        // first column.
        for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
            Cell tempCell = sheet.getCell(0, j);
            if (tempCell.getUserObject("entitysign") != null) {
                String entitysign = tempCell.getUserObject("entitysign").toString();
                if ("debit".equals(entitysign)) {
                    debitColumn = j;
                    break;
                }
            }
        }

        Map<String, List<Map<String, Object>>> features = new HashMap<>(16);
        List<Map<String, Object>> rangeValues = new ArrayList<>(10);
        Map<String, Object> rc = new HashMap<>(16);
        // The range starts at row 1, so the title row is not reset; the fixed 2000 and 1 are
        // passed with it.
        rc.put(SpreadProperties.ResetCellMethod.R.k(), 1);
        rc.put(SpreadProperties.ResetCellMethod.C.k(), debitColumn);
        rc.put(SpreadProperties.ResetCellMethod.RC.k(), 2000);
        rc.put(SpreadProperties.ResetCellMethod.CC.k(), 1);
        rangeValues.add(rc);
        features.put(SpreadProperties.ResetCellMethod.RANGE.k(), rangeValues);
        SpreadClientInvoker.invokeResetCellMethod(getClientViewProxy(), "adjustreport", features);
        // Column titles are rebuilt after the reset, from a freshly fetched sheet and index map.
        AdjustModelUtil.initColText(getAdjustModel(), getEffectiveSheet(), createOrGetIndexMap(), getClientViewProxy(), "adjustreport");
    }

    /**
     * 兼容原先的Sheet
     */
    private void updateOldSheet() {
        indexMap = createOrGetIndexMap();
        // Each column is added only when missing, so calling this on a sheet that already has them
        // changes nothing.
        if (!indexMap.containsKey("rate")) {
            Integer debitIndex = indexMap.get("debit");
            // The column inserted before the debit column shifts it, so the rate column goes at
            // debitIndex + 4. Example: debit at 5 puts rate at 9, formatted to four decimals.
            getAdjustSheetHandler().addBeforeCvtMoneyColumn(debitIndex, null);
            getAdjustSheetHandler().addColumn(debitIndex + 4, "rate", ResManager.loadKDString("汇率", "RptAdjustOffsetPlugin_29", "fi-bcm-formplugin", new Object[0]), false, null);
            getAdjustSheetHandler().setColumnFormat(debitIndex + 4, 1, "#,##0.0000");
        }

        if (!indexMap.containsKey("summoney")) {
            //增加金额列
            getAdjustSheetHandler().addColumnAutoCalColNum("summoney", ResManager.loadKDString("金额", "RptAdjustOffsetPlugin_30", "fi-bcm-formplugin", new Object[0]), false, null);
            // The amount column was just appended, so it is the current last column.
            getAdjustSheetHandler().setColumnFormat(adjustSheetHandler.getCurrentMaxCol(), 1, "#,##0.00");
        }

        if (!indexMap.containsKey("entryrowtype")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("entryrowtype", ResManager.loadKDString("分录行类型", "RptAdjustOffsetPlugin_31", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("entrysource")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("entrysource", ResManager.loadKDString("分录来源", "RptAdjustOffsetPlugin_32", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("linksource")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("linksource", ResManager.loadKDString("关联主附联动", "RptAdjustOffsetPlugin_33", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        if (!indexMap.containsKey("ischanged")) {
            getAdjustSheetHandler().addColumnAutoCalColNum("ischanged", ResManager.loadKDString("是否手工修改", "RptAdjustOffsetPlugin_34", "fi-bcm-formplugin", new Object[0]), false, null);
        }
        // The column changes above are sent to the client together here.
        getAdjustSheetHandler().invokeCommands();
        // Cleared so later lookups rebuild the index map with the added columns rather than reuse
        // the old positions.
        indexMap = null;

    }

    private void setLock() {

        // Only the key's presence is checked; any non-null value locks the entity field and the
        // field set panel.
        if (getAdjustModel().get("isAdjustOnlyView") != null) {
            getView().setEnable(false, new String[]{"entity"});

            getView().setEnable(false, "fieldsetpanelap");
        }

    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            // The form works on its own copy of the entity type instead of the original. A failed
            // clone surfaces as an unchecked exception.
            MainEntityType entityType = (MainEntityType) e.getOriginalEntityType().clone();
            e.setNewEntityType(entityType);
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    //填充字段默认值
    protected void setDefaultValue() {
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("model");
        Map<String, String> pageCache = new HashMap<>(16);
        // The model id goes into the page cache only when it is non-zero.
        if (modelId != 0) {
            getModel().setValue("model", modelId);
            pageCache.put("KEY_MODEL_ID", String.valueOf(modelId));
        }
        if (isAddNew()) {
            // 新增时按页面参数初始化调整单模型
            getAdjustModel().setYearId((Long) getView().getFormShowParameter().getCustomParam("yearId"));
            // The parameter key is read as "perioId".
            getAdjustModel().setPeriodId((Long) getView().getFormShowParameter().getCustomParam("perioId"));
            getAdjustModel().setScenarioId((Long) getView().getFormShowParameter().getCustomParam("scenarioId"));
            getAdjustModel().setLinkCreateType((String) getView().getFormShowParameter().getCustomParam("linkcreatetype"));
            getAdjustModel().setBussnesstype((String) getView().getFormShowParameter().getCustomParam("bussnesstype"));
            getAdjustModel().setName((String) getView().getFormShowParameter().getCustomParam("name"));
            getAdjustModel().setNumber((String) getView().getFormShowParameter().getCustomParam("number"));
            getAdjustModel().setProcess((String) getView().getFormShowParameter().getCustomParam("process"));
            getAdjustModel().setTemplatecatalog(getView().getFormShowParameter().getCustomParam("templatecatalog") == null ? "0" : getView().getFormShowParameter().getCustomParam("templatecatalog").toString());
            getAdjustModel().setDescription((String) getView().getFormShowParameter().getCustomParam("description"));
            //合并主体ID值，未传入时取默认合并主体
            long mergeid = (getView().getFormShowParameter().getCustomParam("mergeid") == null ? getDefaultCslOrg().getLong("id") : Long.parseLong(getView().getFormShowParameter().getCustomParam("mergeid").toString()));
            getAdjustModel().setMergeId(mergeid);
            getAdjustModel().setBelongOrg(mergeid);
            //分录来源
            getAdjustModel().setEntrySource("0");
            getAdjustModel().setBalancetype(Integer.parseInt(getView().getFormShowParameter().getCustomParam("balancetype").toString()));
            getAdjustModel().setUpdatecycle("0");
            getAdjustModel().setSourceType(ElimRptAdjSourceTypeEnum.MANUAL.getValue() + "");
            getAdjustModel().setMultiplecurrency((String) getFormCustomParam("multiplecurrency"));
            getAdjustModel().setPermClass(getView().getFormShowParameter().getCustomParam("permclass"));
        }
        // This also covers a saved bill whose merge id is 0.
        if (getAdjustModel().getMergeId() == 0L) {
            // 合并主体为空时设置默认值
            getAdjustModel().setMergeId(getDefaultCslOrg().getLong("id"));
        } else {
            DynamicObject cslScheme = QueryServiceHelper.queryOne("bcm_entitymembertree", "cslscheme", new QFilter("id", "=", getAdjustModel().getMergeId()).toArray());
            if (cslScheme != null) {
                getModel().setValue("cslscheme", cslScheme.getLong("cslscheme"));
                // The scheme is written to the show parameter and re-cached so it survives later
                // requests.
                getView().getFormShowParameter().setCustomParam("cslscheme", cslScheme.getLong("cslscheme"));
                getView().cacheFormShowParameter();
            }
        }

        //原币名称
        String foreigncurrencytext = "";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // With no pre-conversion currency id, the name comes from the page parameter, and a blank
        // value becomes "".
        if (cvtBeforeCurrencyId == 0) {
            foreigncurrencytext = !StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ? ((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) : "";
        } else {
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[]{filter});
            if (dynamicObject != null) {
                foreigncurrencytext = dynamicObject.getString("name");
            }
        }

        // A linked page always uses balance type 2, overriding the value taken from the page
        // parameter above.
        if (isLinkPage()) {
            getAdjustModel().setBalancetype(2);
        }
        getModel().setValue("foreigncurrencytext", foreigncurrencytext);
        getModel().setValue("linkcreatetype", getAdjustModel().getLinkCreateType());
        getModel().setValue("templatecatalog", getAdjustModel().getTemplatecatalog());
        getModel().setValue("number", getAdjustModel().getNumber());
        getModel().setValue("name", getAdjustModel().getName());
        getModel().setValue("journaltype", getAdjustModel().getJournaltype());
        getModel().setValue("description", getAdjustModel().getDescription());
        getModel().setValue("entity", getAdjustModel().getMergeId());
        getModel().setValue("updatecycle", getAdjustModel().getUpdatecycle());
        getModel().setValue("entrysource", getAdjustModel().getEntrySource());
        getModel().setValue("balancetype", getAdjustModel().getBalancetype());
        getModel().setValue("permclass", getAdjustModel().getPermClass());
        getModel().setValue("bussnesstype", getAdjustModel().getBussnesstype());

        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        getModel().setValue("businesstypetext", bizTypeShow.get(getAdjustModel().getBussnesstype()));
        ComboEdit combo = (ComboEdit) getView().getControl("bussnesstype");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // The business type combo is limited to these two items, labelled from the model's
        // business type names.
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTSUBLEVEL.getName())), BusinessTypeEnum.ADJUSTSUBLEVEL.getName()));
        comboItems.add(new ComboItem(new LocaleString(bizTypeShow.get(BusinessTypeEnum.ADJUSTLAYERLEVEL.getName())), BusinessTypeEnum.ADJUSTLAYERLEVEL.getName()));
        combo.setComboItems(comboItems);

        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
        // Only "1" shows yes; any other value, null included, shows no.
        getModel().setValue("multiplecurrencytext", "1".equals(getAdjustModel().getMultiplecurrency()) ? strYes : strNo);

        String inputMode = getInputMode();
        // The button label names the other mode: the amount mode ("summoney") shows the
        // debit/credit label, and the debit mode shows the amount label.
        String inputModeName = "summoney".equalsIgnoreCase(inputMode) ? ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0]);
        Map<String, Object> buttonNameInfo = new HashMap<>(16);
        buttonNameInfo.put("text", new LocaleString(inputModeName));
        getView().updateControlMetadata("btn_inputmode", buttonNameInfo);
        getModel().setValue("inputmode", inputMode);
        // A copied bill sets "1"; any other bill sets the character '0'.
        getModel().setValue("combofield", isCopyFrom() ? "1" : Character.valueOf('0'));
        getPageCache().put(pageCache);
        cacheSpreadModel();
        String status = getAdjustModel().getStatus();
        if (RptAdjustStatusEnum.COMMIT.status().equals(status)) {
            getView().setEnable(false, new String[]{"permclass"});
        }
        //重置修改状态为：false
        setModifyStatus(false);
    }

    /**
     * 判断是否为复制新增页面
     */
    private boolean isCopyFrom() {
        String parentPageId = getView().getFormShowParameter().getParentPageId();
        // A copied page is recognised by a parent page id starting with "copyFrom"; a null or
        // empty id means not copied.
        return !StringUtil.isEmptyString(parentPageId) && parentPageId.startsWith("copyFrom");
    }

    private String getInputMode() {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(getView()));
        // With no saved user selection the mode is "summoney"; otherwise the summary flag gives
        // "summoney" when set and "debit" when not.
        return userSelectModel == null ? "summoney" : userSelectModel.isSummury() ? "summoney" : "debit";

    }

}
