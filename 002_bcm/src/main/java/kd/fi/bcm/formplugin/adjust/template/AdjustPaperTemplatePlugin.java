/*
 * Drives the basic-information dialog for a paper adjustment template. On creation it fills the
 * model, scenario and business type, then decides whether the multiple-currency switch and
 * foreign-currency field are shown. Editing the business type or the switch keeps these two fields
 * consistent. On confirmation it checks that the catalog still exists, that required controls are
 * filled, and that the number is unique and well formed. It then serializes the form values into a
 * map, returns it to the parent and closes. getMultipleCurrency derives the candidate foreign
 * currencies from the model's currency conversion schemes.
 */
package kd.fi.bcm.formplugin.adjust.template;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * 调整模板的基础信息插件
 *
 */
public class AdjustPaperTemplatePlugin extends AbstractBaseFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) this.getControl("permclass"), getModelId());
        BasedataEdit fcurrency = (BasedataEdit) this.getControl("foreigncurrency");
        if (fcurrency != null)
            fcurrency.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        final String chooseBaseDataEditName = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if ("foreigncurrency".equalsIgnoreCase(chooseBaseDataEditName)) {
            // The foreign-currency lookup offers only leaf currency members of the current model,
            // excludes the numbers EC, DC, PC and CNone, and is ordered by dseq.
            QFilter filter = new QFilter("model", "=", getModelId());
            filter.and("isleaf", "=", true);
            filter.and("number", "<>", "EC");
            filter.and("number", "<>", "DC");
            filter.and("number", "<>", "PC");
            filter.and("number", "<>", "CNone");
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.setListFilterParameter(new ListFilterParameter(
                    Lists.newArrayList(filter),
                    "dseq"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getModel().setValue("model", modelId);
        this.getModel().setValue("scenario", this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));

        // The business type combo is filled first and its first item preselected, because
        // refreshMultipleCurrency below reads bussnesstype to decide visibility.
        List<ComboItem> bussnesstypeinput = AdjustModelUtil.setBusinessType(this.getModel(), (ComboEdit) this.getControl(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber()), modelId, false, true, null, false);

        if (!CollectionUtils.isEmpty(bussnesstypeinput)) {
            this.getModel().setValue(AdjustTemplateControlEnum.BUSSINESS_TYPE.getNumber(), bussnesstypeinput.get(0).getValue());
        }

        this.getView().setFormTitle(ResManager.getLocaleString("基本信息", "AdjustPaperTemplatePlugin_1", "fi-bcm-formplugin"));
        refreshMultipleCurrency();
    }

    /**
     * 编码唯一性 && 编码规则校验
     */
    private boolean validateNumber() {
        // Uniqueness is scoped to the same model and the PRTADJUST template type, so the same
        // number may exist under another model or template type.
        QFilter fmodelid = new QFilter("model", "=", getModelId());
        QFilter fnumber = new QFilter("number", "=", getModel().getValue("number"));
        QFilter fcatalog = new QFilter("templatetype", "=", TemplateCatalogEnum.PRTADJUST.getTemplatetype());
        if (QueryServiceHelper.exists("bcm_papertemplate", new QFilter[]{fmodelid, fnumber, fcatalog})) {
            this.getView().showTipNotification(ResManager.loadKDString("编码“%s”已存在。",
                    "AdjustPaperTemplatePlugin_2", "fi-bcm-formplugin", this.getModel().getValue("number")));
            return false;
        }

        if (!BCMNumberRule.checkNumber(getModel().getValue("number") + ""))// 校验编码规则
        {
            this.getView().showMessage(ResManager.loadKDString("模板编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "TemplateBaseInfoConfirmValidator_00", "fi-bcm-opplugin"));

            return false;
        }
        Long foreigncurrency = (Long) this.getModel().getValue("foreigncurrency_id");
        // A foreign currency is required only when multiplecurrency is "1"; a null or zero id both
        // count as missing.
        if ("1".equals(getModel().getValue("multiplecurrency")) && (foreigncurrency == null || foreigncurrency == 0L)) {
            this.getView().showTipNotification(ResManager.loadKDString("外币不能为空。", "RptAdjustBasicInfoPlugin_7", "fi-bcm-formplugin"));
            return false;
        }
        return true;
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // The catalog existence check applies only to btn_ok. The validation and return steps
        // after it run for every click this handler receives.
        Object templatecatalog = this.getView().getFormShowParameter().getCustomParam("templatecatalog");
        if ("btn_ok".equals(key)) {
            boolean exists = QueryServiceHelper.exists("bcm_papertemplatecatalog", new QFilter("id", "=", templatecatalog).toArray());
            if (!exists) {
                this.getView().showTipNotification(ResManager.loadKDString("模板分类数据不存在或已被删除，请刷新列表。", "AdjustPaperTemplatePlugin_3", "fi-bcm-formplugin"));
                return;
            }

        }


        // Checks run in order: required controls, then number uniqueness, then the number rule,
        // then the foreign currency. The first failure shows its message and leaves the dialog
        // open.
        Optional<String> showTipMesg = ControlPropValidateUtil.validateData(this.getModel());
        if (showTipMesg.isPresent()) {
            this.getView().showTipNotification(showTipMesg.get());
            return;
        }
        if (!validateNumber()) {
            return;
        }

        Map<String, Object> map = new HashMap<>(16);
        // Every AdjustTemplateControlEnum control is copied by its number, and the explicit puts
        // that follow add the remaining fields. The foreign currency is stored as its id, not as
        // the object.
        Arrays.stream(AdjustTemplateControlEnum.values()).forEach(e -> map.put(e.getNumber(), this.getModel().getValue(e.getNumber())));
        map.put("permclass", this.getModel().getValue("permclass"));
        map.put("templatecatalog", templatecatalog);
        map.put("name", this.getModel().getValue("name"));
        map.put("number", this.getModel().getValue("number"));
        map.put("KEY_MODEL_ID", this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        map.put("scenario", this.getView().getFormShowParameter().getCustomParam("KEY_SCENARIO_ID"));
        map.put("foreigncurrency", (Long) getModel().getValue("foreigncurrency_id"));
        // The parent receives the map as serialized bytes, so it must deserialize it with
        // ObjectSerialUtil.
        this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(map));
        this.getView().close();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change set entry is read, which is the value of the property that just
        // changed.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case "bussnesstype":
                refreshMultipleCurrency();
                break;
            case "multiplecurrency":
                BasedataEdit foreigncurrency = (BasedataEdit) this.getControl("foreigncurrency");
                // Turning the switch off hides the foreign-currency field, drops its required flag
                // and clears it, so validateNumber never sees a stale currency.
                if ("1".equals(newValue)) {
                    this.getView().setVisible(Boolean.TRUE, "foreigncurrency");
                    foreigncurrency.setMustInput(true);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "foreigncurrency");
                    foreigncurrency.setMustInput(false);
                    getModel().setValue("foreigncurrency", null);
                }
                break;
            default:
                break;
        }
    }

    private void refreshMultipleCurrency() {
        String bussnesstype = (String) getModel().getValue("bussnesstype");
        // The switch is shown only when the business type's process is an org-relation process and
        // at least one foreign currency is available for that type. Otherwise both fields are
        // hidden and the currency is cleared.
        boolean isShowMultipleCurrency = OrgRelaProcessMembPool.isRelaProcess(
                BusinessTypeEnum.searchByName(bussnesstype).getProcessNumber());
        if (isShowMultipleCurrency) {
            List<DimMember> multipleCurrency = getMultipleCurrency(getModelId(), bussnesstype);
            isShowMultipleCurrency = !CollectionUtils.isEmpty(multipleCurrency);
        }
        // Visibility and the required flag are set together, so a hidden foreign-currency field is
        // never mandatory.
        this.getView().setVisible(isShowMultipleCurrency, "multiplecurrency", "foreigncurrency");
        ((BasedataEdit) this.getControl("foreigncurrency")).setMustInput(isShowMultipleCurrency);
        if (isShowMultipleCurrency) {
            getModel().setValue("multiplecurrency", "1");
        } else {
            getModel().setValue("multiplecurrency", "0");
            getModel().setValue("foreigncurrency", null);
        }
    }

    /**
     * 组装外币列表
     *
     * @param modelId 模型
     * @return new List<DimMember>
     */
    public static List<DimMember> getMultipleCurrency(long modelId, String businessType) {
        // A scheme matches when its businesstype list contains this type's index. Candidate
        // currency ids are collected from every matching scheme, and their members are turned into
        // DimMember objects.
        String businessTypeIndex = BusinessTypeEnum.searchByName(businessType).getIndex();
        List<DimMember> currencyList = Lists.newArrayList();
        Set<Long> currencyAllIdSet = Sets.newHashSet();
        // 外币换算表
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency",
                QFilter.of("model = ?", modelId).toArray(), null, -1);
        // 方案明细行
        DynamicObject[] col = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
        // All conversion schemes of the model are loaded in full so their entry rows can be
        // inspected.
        for (DynamicObject obj : col) {
            boolean hasBusinessType = false;
            String value = (String) obj.get("businesstype");

            // businesstype is a comma-separated list of indexes compared token by token and
            // exactly. For example, "1,3" matches index "3", but "1, 3" does not, because of the
            // space.
            if (!StringUtils.isBlank(value)) {
                StringTokenizer st = new StringTokenizer(value, ",");
                while (st.hasMoreElements()) {
                    if (st.nextToken().equals(businessTypeIndex)) {
                        hasBusinessType = true;
                        break;
                    }
                }
            } else {
                // A scheme with no business type applies to every business type.
                hasBusinessType = true;
            }

            if (hasBusinessType) {
                DynamicObjectCollection entryCol = obj.getDynamicObjectCollection("entryentity");
                Set<Long> currencyIdSet = Sets.newHashSet();
                for (DynamicObject membObj : entryCol) {
                    // Only entry rows of the currency dimension contribute member ids.
                    if (DimEntityNumEnum.CURRENCY.getNumber().equals(membObj.getString("dimensionnum"))) {
                        currencyIdSet.add(membObj.getLong("memberid"));
                    }
                }
                // EC and DC members are removed, so only real foreign currencies remain.
                if (!currencyIdSet.isEmpty()) {
                    BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.CURRENCY.getEntityNum(),
                            "id, number", new QFBuilder("id", "in", currencyIdSet).toArray()).values().stream()
                            .filter(m -> "EC".equals(m.getString("number")) || "DC".equals(m.getString("number")))
                            .forEach(m -> currencyIdSet.remove(m.getLong("id")));
                }
                // If a matching scheme has no currency rows, or only EC and DC, the method returns
                // at once with every eligible leaf currency of the model. Schemes not yet visited
                // are ignored.
                if (currencyIdSet.isEmpty()) {
                    return getCurrencyResultList(modelId);
                }
                currencyAllIdSet.addAll(currencyIdSet);
            }
        }
        // If no scheme matched, the result is empty and refreshMultipleCurrency hides the switch.
        if (!currencyAllIdSet.isEmpty()) {
            Map<Object, DynamicObject> members_Currency = BusinessDataServiceHelper.loadFromCache(
                    DimEntityNumEnum.CURRENCY.getEntityNum(),
                    "id, name, number", new QFBuilder("id", "in", currencyAllIdSet).toArray());
            Iterator<Map.Entry<Object, DynamicObject>> iterator = members_Currency.entrySet().iterator();
            while (iterator.hasNext()) {
                // 组装外币
                DynamicObject currency = iterator.next().getValue();
                Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
                DimMember memb = new DimMember(currency.getString("name"), currency.getString("number"), null, dim);
                currencyList.add(memb);
            }
        }
        return currencyList;
    }

    private static List<DimMember> getCurrencyResultList(long modelId) {
        List<DimMember> currencyList = Lists.newArrayList();
        // These are the leaf currency members of the model with status other than 'E', excluding
        // EC, DC, PC and CNone. This is the same exclusion as the F7 filter, plus the status
        // condition.
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("isleaf", "=", true);
        filter.and(new QFilter("status", "<>", 'E'));
        filter.and(new QFilter("number", "<>", "EC"));
        filter.and(new QFilter("number", "<>", "DC"));
        filter.and(new QFilter("number", "<>", "PC"));
        filter.and(new QFilter("number", "<>", "CNone"));
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_currencymembertree",
                "id, name, number", new QFilter[]{filter});
        for (DynamicObject obj : col) {
            Dimension dim = new Dimension(null, SysDimensionEnum.Currency.getNumber(), null);
            DimMember memb = new DimMember(obj.getString("name"), obj.getString("number"), null, dim);
            currencyList.add(memb);
        }
        return currencyList;
    }

}
