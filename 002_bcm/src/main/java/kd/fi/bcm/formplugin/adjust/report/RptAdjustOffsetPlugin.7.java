package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

    /**
     * 设置输入模式
     *
     * @param isSummury 是否汇总模式
     */
    private void setInputMode(boolean isSummury) {
        UserSelectModel userSelectModel = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()),
                "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel",
                ModelUtil.queryApp(getView()));
        // The saved selection is not limited to the model, whatever it was before.
        userSelectModel.setOnlyModel(false);
        userSelectModel.setIsSummury(isSummury);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
    }

    private void buildOrgCache() {
        // Both cache entries must hold numeric strings, otherwise parseLong throws.
        Long modelId = Long.parseLong(getPageCache().get("KEY_MODEL_ID"));
        Long orgId = Long.parseLong(getPageCache().get("entryOrgId"));
        AdjustModel am = getAdjustModel();
        DynamicObject mem = OrgCurrencyServiceHelper.getOrgById(orgId, am.getYearId(), am.getPeriodId());
        getPageCache().put("entryOrgName", mem.getString("name"));
        getPageCache().put("entryOrgNumber", mem.getString("number"));

        // The organisation's currency is looked up by number within the current model. Name and
        // number are cached only when it is found.
        QFilter filter1 = new QFilter("number", "=", mem.getString("currency.number"));
        QFilter filter2 = new QFilter("model", "=", modelId);
        DynamicObject currency = QueryServiceHelper.queryOne("bcm_currencymembertree", "id, number", new QFilter[]{filter1, filter2});
        if (currency != null) {
            getPageCache().put("entryOrgCurrency", currency.getString("id"));
            getPageCache().put("entryOrgCurrencyNumber", currency.getString("number"));
        }
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(modelId);
        getModel().setValue("businesstypetext", bizTypeShow.get(getModel().getValue("bussnesstype")));

        String strYes = ResManager.loadKDString("是", "RptAdjustOffsetPlugin_35", "fi-bcm-formplugin", new Object[0]);
        String strNo = ResManager.loadKDString("否", "RptAdjustOffsetPlugin_36", "fi-bcm-formplugin", new Object[0]);
        // The text reads "yes" only when the parameter is exactly "1".
        getModel().setValue("multiplecurrencytext", "1".equals(getView().getFormShowParameter().getCustomParam("multiplecurrency")) ? strYes : strNo);
        String foreigncurrencytext ="";
        long cvtBeforeCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
        // With no pre-conversion currency, the name comes from the custom parameter, or is empty
        // if that is blank.
        if (cvtBeforeCurrencyId == 0L){
            //从传入参数中获取币种名称
            foreigncurrencytext = !StringUtils.isBlank((String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName")) ?
                    (String) getView().getFormShowParameter().getCustomParam("foreigncurrencyName") : "";
        }else{
            QFilter filter = new QFilter("id", "=", cvtBeforeCurrencyId);
            DynamicObject currencyObj = QueryServiceHelper.queryOne("bcm_currencymembertree", "name", new QFilter[]{filter});
            if(currencyObj != null){
                foreigncurrencytext = currencyObj.getString("name");
            }
        }

        getModel().setValue("foreigncurrencytext",foreigncurrencytext);
    }

    /**
     * 设置列是否可见
     *
     */
    private void setColumnVisble() {
        String inputMode = getModel().getValue("inputmode").toString();
        Map<String, Integer> indexmap = this.createOrGetIndexMap();
        // Source, link source and change-flag columns are always hidden before the mode-specific
        // visibility is applied.
        SpreadEasyInvoker.setColumnVisble(getClientViewProxy(), "adjustreport", new int[]{indexmap.get("entrysource"), indexmap.get("linksource"), indexmap.get("ischanged")}, false);
        boolean isShow = false;
        Map<String, Integer> muitlCurrencyIndexMap = null;
        if (isMultipleCurrency()) {
            // Extra currency columns show only in multi-currency mode when the cached flag is "1".
            String showValue = getPageCache().get("showMoreCurrencyValue");
            isShow = "1".equals(showValue);
            muitlCurrencyIndexMap = getMuitlCurrencyIndexMap();
        }
        AdjustOffsetHelper.setColumnVisble(inputMode, indexmap, "adjustreport", getClientViewProxy(), this.isConvert(), isShow, muitlCurrencyIndexMap);
    }

    @Override
    public void setVisible() {
        AdjustShowStyleController.refreshSpreadShowStyle(this.getView(), this.getOperationPerm(), this.isLinkPage(), this.getAdjustModel());
        // Ratified, committed and audited adjustments hide the report panel, and so does a missing
        // operation permission.
        boolean isHiden = Arrays.asList(RptAdjustStatusEnum.RATIFY.status(), RptAdjustStatusEnum.COMMIT.status(), RptAdjustStatusEnum.AUDIT.status()).contains(getAdjustModel().getStatus());
        setReportPanel(isHiden || !this.getOperationPerm());
        //CMLink 特性受限时隐藏联动相关按钮
        if(BlackListUtils.hasFeatureInCm("CMLink")){
            this.getView().setVisible(false, "btn_viewlinkage", "btn_checkTarLinkRepeat", "btn_entrysearch", "linkcreatetype");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        getModel().setDataChanged(true);
        String changesign = e.getProperty().getName();
        if ("inputmode".equalsIgnoreCase(changesign)) {
            // Changing the input mode returns before the modify flag is set, so it never marks the
            // adjustment as modified.
            return;
        } else if (changesign.startsWith("bcm_")) {
            // The dimension number is the text after the last underscore, so
            // "bcm_scenemembertree_scenario" gives "scenario". It is compared without regard to
            // case.
            String number = changesign.substring(changesign.lastIndexOf('_') + 1);
            for (CommDimensionEntry com : getAdjustModel().getCommDimensionEntries()) {
                if (com.getDimension().getNumber().equalsIgnoreCase(number)) {
                    DynamicObject temp = (DynamicObject) getModel().getValue(changesign);
                    Member member = null;
                    // Clearing the F7 stores a null member on the matching entry.
                    if (null != temp){
                        member = TemplateDimSettingUtil.convertDynaObj2Member(temp);
                        member.setDimension(com.getDimension());
                    }
                    com.setMember(member);
                    cacheAdjustModel(adjust);
                    break;
                }
            }
            // 如果是场景，校验场景下期间
            if ("bcm_scenemembertree_scenario".equals(changesign)) {
                DimensionServiceHelper.checkSPConfig(false, (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario"), this.getModelId(), this.getModel(), "bcm_periodmembertree_period");
            }
            if ("bcm_currencymembertree_currency".equals(changesign)) {
                String dimSetting = getPageCache().get("DIM_SETTING");
                // 对于打开维度设置界面改变币种不影响前台界面
                if (dimSetting != null) {
                    // While the dimension setting page is open, the spread is left untouched. This
                    // early return also skips the modify flag at the end.
                    return;
                }
                DynamicObject obj = (DynamicObject) (e.getChangeSet()[0].getNewValue());
                if (obj == null) {
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    // The old currency is restored between beginInit and endInit so the restore
                    // does not run this handler again. An empty currency therefore never sticks.
                    getModel().beginInit();
                    getModel().setValue(changesign, oldValue);
                    getModel().endInit();
                    return;
                }
                getPageCache().put("currencyId", obj.getString("id"));
                CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "changeCurrency");
                sendMsg(getView(),com);
                Object scenarioId = getView().getFormShowParameter().getCustomParam("scenarioId");

                // 获取当前场景下币种精度
                String selectFields = "scaleentry.currency.id as id,scaleentry.currency.name as name,scaleentry.currency.number as number,scaleentry.scale as scale";
                DynamicObjectCollection scenarioColl = QueryServiceHelper.query("bcm_scenemembertree", selectFields, new QFilter("id", "=", scenarioId).toArray());
                // Two decimals are used when the chosen currency has no scale entry in the
                // scenario. A scale of 2 gives the format "#,##0.00".
                int scale = 2;
                for (DynamicObject dy : scenarioColl) {
                    // The scale entry is matched by currency id.
                    if (dy.getLong("id") == obj.getLong("id")) {
                        scale = dy.getInt("scale");
                        break;
                    }
                }
                // 按精度设置金额列格式
                StringBuilder sb = new StringBuilder("#,##0.");
                for (int i = 0; i < scale; i++) {
                    sb.append('0');
                }
                Map<String, Object> features = new HashMap<>(16);
                List<Map<String, Object>> rangeList = new ArrayList<>(10);
                Map<String, Object> rangeMap = new HashMap<>(16);
                Map<String, Object> styleMap = new HashMap<>(16);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int size = indexmap.size();
                // The range starts at row 0 and column size-3 and spans 2000 rows by 3 columns, so
                // it formats the last three indexed columns. With 20 index entries, columns 17 to
                // 19 of rows 0 to 1999 get the currency format.
                rangeMap.put(SpreadProperties.SetCellStyleMethod.C.k(), size - 3);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.RC.k(), 2000);
                rangeMap.put(SpreadProperties.SetCellStyleMethod.CC.k(), 3);
                rangeList.add(rangeMap);
                styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
                features.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
                features.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), styleMap);
                SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), "adjustreport", Lists.newArrayList(new Map[]{features}));
                //重置转换前金额、转换前币别显示状态
                AdjustModelUtil.setCvtBeforeColText(getEffectiveSheet(), createOrGetIndexMap(), null, null, this.getClientViewProxy(), "adjustreport");
                // An id of 0 means there is no pre-conversion currency, the same meaning
                // buildOrgCache gives it.
                this.getAdjustModel().setCvtBeforeCurrencyId(0L);
                this.setColumnVisble();
                cacheSpreadModel();
            }
        } else if (changesign.equals("entity")) {
            this.updateEntityCellCurrency();
            cacheAdjustModel(getAdjustModel());
            cacheSpreadModel();
        } else if (changesign.equals("bussnesstype")) {
            if (e.getChangeSet()[0].getNewValue() == null) {
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            String processNumber = null;
            BusinessTypeEnum newValue = BusinessTypeEnum.searchByName(e.getChangeSet()[0].getNewValue().toString());
            // Only these two types set a process number: CADJ for layer level and ADJ for sub
            // level. Any other type reverts the field and leaves processNumber null.
            if (BusinessTypeEnum.ADJUSTLAYERLEVEL == newValue) {
                processNumber = "CADJ";
                getAdjustModel().setProcess(processNumber);
            } else if (BusinessTypeEnum.ADJUSTSUBLEVEL == newValue) {
                processNumber = "ADJ";
                getAdjustModel().setProcess(processNumber);
            } else{
                getModel().setValue("bussnesstype", e.getChangeSet()[0].getOldValue());
            }
            //同步业务类型显示文本及调整单业务类型
            if(null!=newValue){
                getModel().setValue("businesstypetext",newValue.getText());
                getAdjustModel().setBussnesstype(newValue.getName());
            }
            //切换业务维度下的过程维度
            DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,name,number", new QFilter[]{new QFilter("model", "=", this.getAdjustModel().getModelId()), new QFilter("number", "=", processNumber)});
            if (process != null) {
                // Entries are matched on the exact, case-sensitive dimension number "Process".
                // Their existing member is updated in place.
                getAdjustModel().getCommDimensionEntries().stream().filter(com -> com.getDimension().getNumber().equals("Process")).forEach(com -> {
                    com.getMember().setId(process.getLong("id"));
                    com.getMember().setNumber(process.getString("number"));
                    com.getMember().setName(process.getString("name"));
                });
                cacheAdjustModel(getAdjustModel());
                adjust = null;
                getModel().setDataChanged(false);
                getModel().setValue(sugarF7Key("bcm_processmembertree", "Process"), process);
                // The nested setValue raises its own change event, so the flag is reset again
                // afterwards. This process switch alone leaves the model unmarked.
                getModel().setDataChanged(false);
            }
        } else if ("number".equals(changesign)) {
            getAdjustModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        } else if ("name".equals(changesign)) {
            getAdjustModel().setName(e.getChangeSet()[0].getNewValue().toString());
            cacheAdjustModel(getAdjustModel());
        }
        // The linkage name, linkage number and multi-currency text are display fields, so changing
        // them does not mark the adjustment modified. Every other change that reaches here does.
        if(!"linkagename".equals(changesign) && !"linkagenumber".equals(changesign) && !"multiplecurrencytext".equals(changesign)){
            this.setModifyStatus(true);
        }
    }

    private void bindCtrlMapping() {
        String f7MapFields = getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // The keys are separated by semicolons. Only keys the entity type lacks get an F7 added to
        // the field panel.
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {

                DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), getModel(),getView());
            }

        }
    }

    private String unpackEntityNumber(String f7Key){
        // Everything before the last underscore is kept, so "bcm_scenemembertree_scenario" gives
        // "bcm_scenemembertree".
        return f7Key.substring(0, f7Key.lastIndexOf('_'));
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Any key ending in "process" reuses the "process" control under the requested key.
        if (ctrlKey.endsWith("process")) {
            BasedataEdit ed = (BasedataEdit) this.getControl("process");
            ed.setKey(ctrlKey);
            this.setPrcessDefaultFilter(ed, -1);
            ed.addBeforeF7SelectListener(this);
            e.setControl(ed);
        } else if (ctrlKey.endsWith("entity") && (!ctrlKey.equals("entity"))) {
            BasedataEdit ed = (BasedataEdit) this.getControl("org");
            ed.setKey(ctrlKey);
            setOrgFilter(ed, -1, "bcm_mergenode");
            ed.addBeforeF7SelectListener(this);
            e.setControl(ed);
        } else if (ctrlKey.startsWith("bcm_")) {
            // 维度成员F7控件
            String dimNum = splitDimNumByF7key(ctrlKey);
            long dimId = 0L;
            Map<String, Object> f7map = SerializationUtils.fromJsonString(getPageCache().get("f7KeyValueMap"), Map.class);
            dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
            // A dimension id of 0 for this number stops the control from being built.
            if (dimId == 0L) {
                throw new KDBizException("not found dimension number ->" + dimNum);
            }
            //真实的member对象
            BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), dimId, ctrlKey, this, false, SingleF7TypeEnum.LEAF);
            // 期间维度按场景过滤
            if ("bcm_periodmembertree_period".equals(ctrlKey)) {
                // Period choices are narrowed by the selected scenario, if one is set.
                DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("bcm_scenemembertree_scenario");
                if (null != scenarioDy){
                    //按场景预设搜索下期间
                    DimensionServiceHelper.hazySearch(this.getModelId(),scenarioDy.getLong("id"),sf7);
                }
            }

            if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)){
                //审计轨迹过滤
                QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
                qf.and("isleaf","=","1");
                qf.and("datasource","=","3");
                sf7.setCustomFilter(qf);

                QFilter[] filters = new QFilter[]{qf};
                DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree","id,parent",filters);
                List<Long> idList = new ArrayList<>(10);
                if (null != data && data.size()>0){
                    for (int i = 0; i < data.size(); i++) {
                        // The parents of every matching leaf are gathered. Leaves that share a
                        // parent add it more than once.
                        getALLParent(idList,(DynamicObject)data.get(i));
                    }
                }
                Map<String,Object> customParam = new HashMap<>(16);
                // 去重处理
                Set<Long> result = new HashSet<>(idList);
                customParam.put("fifterId", new ArrayList<>(result));
                customParam.put("ifFifterDataSource", "true");
                sf7.setCustomData(customParam);
            }

            // Every dimension except Entity excludes members with shared storage.
            if (!"Entity".equalsIgnoreCase(dimNum)) {
                sf7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
            }
            e.setControl(sf7);
        }
    }
}
