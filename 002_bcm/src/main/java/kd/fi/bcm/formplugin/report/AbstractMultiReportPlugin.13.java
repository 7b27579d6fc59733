package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import kd.bos.cache.CacheLoader;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.FilterDimMember;
import kd.fi.bcm.business.template.model.FilterDimensionEntry;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.report.util.ReportAdapter;
import kd.fi.bcm.formplugin.report.util.ReportForRptUtil;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab,
  BeforeF7SelectListener {

    private Map<Long, Boolean> entityIsLeafMap;

    private boolean isNewDisplayStyle = false;

    protected DynamicObject getAuditTrialDefaultMember() {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        if (ApplicationTypeEnum.EB.getAppnum().equals(ModelUtil.queryApp(this.getView()).getAppnum())) {
            qf.add("number", "=", "EntityInput");
        } else {
            if (getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(PresetConstant.CURRENCY_DIM))) {
                // if current is in convert path of selected currency. default to RptDS
                // else to EntityInput

                if (isPC()) {
                    // The RptDS default applies only when an entity is present and the selected
                    // currency is in its convert path. Otherwise input data stays the default.
                    if ((!noEntity()) && isInCvtPath()) {
                        qf.add("number", "=", "RptDS");
                    } else {
                        qf.add("number", "=", "EntityInput");
                    }
                } else {
                    qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
                }
            } else {
                qf.add("number", "=", this.isView() ? "ATTotal" : "EntityInput");
            }
        }
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                "id,number,name,dimension", qf.toArray());
        // Falls back to ATNone when the chosen audit-trial member isn't defined for this model.
        if (dyna == null) {
            QFBuilder range = new QFBuilder("model", "=", this.getModelId());
            range.and("number", "=", "ATNone");
            dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree",
                    "id,number,name,dimension", range.toArray());
        }
        return dyna;
    }

    protected boolean isPC() {
        // PC here means neither EC nor DC as worked out by isallocate.
        return !isEC() && !isDC();
    }

    /**
     * Whether the currently selected currency is in the exchange path of the current
     * statement
     *
     */
    private boolean isInCvtPath() {
        String selectCurrency = "";
        DynamicObject currency = getModel().getDataEntity()
                .getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree")
                : null;
        if (currency != null) {
            selectCurrency = currency.getString("number");
        }
        // EC is never treated as being in the convert path, so the entity, year and period lookups
        // below are skipped for it.
        if (CurrencyEnum.EC.number.equals(selectCurrency)) {
            return false;
        }

        Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
        Long orgId = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        Long yearId = Long.valueOf(ids.get(DimTypesEnum.YEAR).toString());
        Long periodId = Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString());
        String parentCurrency = getParentOrgCurrencyNumb(orgId, yearId, periodId);
        DynamicObject orgCurrency = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);

        // With Java precedence the && binds first, so this is true for PC, or for the parent's
        // currency when it differs from the entity's own currency, or for any currency already in
        // the entity's convert path.
        boolean isPcCurrency = CurrencyEnum.PC.number.equals(selectCurrency)
                || parentCurrency.equals(selectCurrency) && !selectCurrency.equals(orgCurrency.getString("number"))
                || this.containsInCvtPath(selectCurrency, orgId);

        return isPcCurrency;
    }

    private boolean isEC() {

        // The flag is read through ThreadCache under the key "isEC", and the loader supplies it
        // when no value is held. The DC check uses a separate key so the two results don't
        // overwrite each other.
        return (boolean) ThreadCache.get("isEC", isallocate(CurrencyEnum.EC));
    }

    private CacheLoader<Boolean> isallocate(CurrencyEnum ec) {

        return () -> {
            String selectCurrency = null;
            DynamicObject currency = getModel().getDataEntity()
                    .getDataEntityType().getProperties().containsKey("bcm_currencymembertree")
                            ? getModel().getDataEntity().getDynamicObject("bcm_currencymembertree")
                            : null;
            if (currency != null) {
                selectCurrency = currency.getString("number");
            }
            if (StringUtils.isEmpty(selectCurrency)) {
                return false;
            }
            Map<DimTypesEnum, Object> ids = this.getCurrentReportCommonParam("id");
            String queryCurrency = null;
            if (ids != null) {
                Object entity = ids.get(DimTypesEnum.ENTITY);
                DynamicObject orgCurrency = null;
                if (entity != null) {
                    orgCurrency = getCurrencyDynaObjByOrgId(Long.parseLong(entity.toString()),
                            Long.parseLong(ids.get(DimTypesEnum.YEAR).toString()),
                            Long.parseLong(ids.get(DimTypesEnum.PERIOD).toString()));
                }
                if (orgCurrency != null) {
                    queryCurrency = orgCurrency.getString("number");
                }
            }
            // True when the selection matches the given currency code or the entity's own
            // currency. A selection equal to the entity currency therefore makes both isEC and
            // isDC true, and isPC false.
            return ec.number.equals(selectCurrency)
                    || (selectCurrency != null && selectCurrency.equals(queryCurrency));
        };
    }

    private boolean isDC() {

        return (boolean) ThreadCache.get("isDC", isallocate(CurrencyEnum.DC));
    }

    private void initDimDefaultMember(Predicate<Object> pre, String dimEntityNum, String dimNum, DynamicObject defaultMemb) {
        // The predicate is called with null, so it acts as a plain on/off gate for the whole
        // method.
        if (!pre.test(null)) {
            return;
        }
        boolean hasManualSetting = this.getReportTabInfoManager().getCurrSelectReportTabInfo().containsFilterKey(dimEntityNum);

        // A user-chosen value for this dimension is kept, except on the consolidation path where
        // the default is always reapplied.
        if (hasManualSetting && !this.isCsl()) {
            return;
        }

        boolean isExistAssignDim = getSpreadModel().getFilter().getPageDomain().getDimensions().stream().anyMatch(d -> d.getNumber().equals(dimNum));

        if (!isExistAssignDim) {
            return;
        }

        // The three range checks share one status object. The default member is applied only if it
        // is still inside the range after page, page-property and viewpoint limits have all been
        // checked.
        TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
        TemplateRangeService.handlePageDimRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handlePagePropRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        TemplateRangeService.handleViewPointRange(status, dimEntityNum, this.getTemplateModel(), defaultMemb.get("id"));
        if (!status.isInner()) {
            return;
        }

        IDimension dim = ObjectConvertUtils.toIDimension(defaultMemb.getDynamicObject("dimension"));

        IDimMember m = ObjectConvertUtils.toDimMember(defaultMemb, dim);

        dim.addMember(m);
        // The spread filter is switched to the default member before the form field, so both show
        // the same member.
        this.getSpreadModel().getFilter().changePageDim(dim);

        this.getModel().getDataEntity().set(dimEntityNum, defaultMemb);
    }

    /**
     * judge if selected entity is leaf
     *
     */
    protected boolean isLeafNodeOfEntity() {
        boolean isExistEntityOnViewOrPageDim = this.getModel().getDataEntityType().getProperties().containsKey("bcm_entitymembertree");
        DynamicObject entity = null;
        Map<DimTypesEnum, Object> idparam = this.getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = this.getCurrentReportCommonParam("number");
        if (isExistEntityOnViewOrPageDim) {
            entity = (DynamicObject) this.getModel().getDataEntity().getDynamicObject("bcm_entitymembertree");
        } else {
            entity = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", new QFilter[] { new QFilter("id", "=", idparam.get(DimTypesEnum.ENTITY)) });
        }
        // With no entity to check, the method treats it as a leaf.
        if (entity == null) {
            return true;
        }

        // The leaf map is filled lazily from the page cache, keyed by entity id. It holds results
        // already computed for this page so the org tree isn't expanded again.
        if (this.entityIsLeafMap == null) {
            String serial = this.getPageCache().get("KEY_entityIsLeafMap");
            if (StringUtils.isNotEmpty(serial)) {
                this.entityIsLeafMap = (Map<Long, Boolean>) deSerializedBytes(serial);
            } else {
                this.entityIsLeafMap = new HashMap<>(16);
            }
        }
        if (this.entityIsLeafMap.containsKey(entity.getLong("id"))) {
            return (boolean) this.entityIsLeafMap.get(entity.getLong("id"));
        }
        String yearNum = (String) numparam.get(DimTypesEnum.YEAR);
        Object periodId = idparam.get(DimTypesEnum.PERIOD);

        OrgNode orgNode = OrgNode.genOrgNode(entity.get("id"), yearNum, periodId);
        orgNode.extendDirectChildren(this.getModelId(), yearNum, periodId);
        this.entityIsLeafMap.put(entity.getLong("id"), orgNode.isLeaf());
        // The whole map is written back to the page cache after every new entry, so later requests
        // reuse it.
        this.getPageCache().put("KEY_entityIsLeafMap", toByteSerialized(this.entityIsLeafMap));
        return orgNode.isLeaf();
    }

    private DynamicObject getProcessMemb(boolean isLeaf) {
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", getModelId());
        qf.add("number", "=", getDefaultProcessNumber(isLeaf));
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree",
                qf.toArray());
        return dyna;
    }

    protected String getDefaultProcessNumber(boolean isLeaf) {
        Long modelId = getModelId();
        QFilter idFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "reporttype", new QFilter[] { idFilter });
        String reporttype = model.getString("reporttype");
        String appNum = ApplicationTypeEnum.getEnumByIndex(reporttype).getAppnum();
        // For rpt and unknown apps the result is always EIRpt. For cm, leaf entities get EIRpt,
        // and non-leaf ones get ERAdj in view mode or the CWP port process, otherwise CSTE.
        switch (appNum) {
        case "rpt":
            return "EIRpt";
        case "cm":
            if (isLeaf) {
                return "EIRpt";
            }
            return (this.isView() || isCWPPortProcess()) ? "ERAdj" : "CSTE";
        }
        return "EIRpt";
    }

    private void initDefaultFirstMemberFromTemplateModel() {
        ORM orm = ORM.create();
        for (ViewPointDimensionEntry e : this.getTemplateModel().getViewPointDimensionEntries()) {
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            memberDyna.set("id", Long.valueOf(e.getMember().getId()));
            memberDyna.set("number", e.getMember().getNumber());
            memberDyna.set("name", e.getMember().getName());

            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        for (PageDimensionEntry e : this.getTemplateModel().getPageDimensionEntries()) {
            // Page dimensions with no members are skipped and keep their current value. Otherwise
            // only the first member is used as the default.
            if ((e.getMembers() == null) || (e.getMembers().isEmpty()))
                continue;
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            Member m = (Member) e.getMembers().get(0);
            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimMember member = (IDimMember) obj[0];
            // getMember returns the member at index 0 and its id at index 1. The id is unboxed
            // here, so a null would throw.
            long id = (long) obj[1];
            memberDyna.set("id", Long.valueOf(id));
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", member.getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(), e.getDimension().getNumber(), memberDyna);
            }
            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
            getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(e.getDimension(),
                    memberDyna));
        }
        // The filter domain is initialised only when the template style view is not shown.
        if (!this.isTemplateStyleShow()) {
            initDefaultFirstFilterDomain(orm);
        }
        for (PageDimPropEntry prop : this.getTemplateModel().getPagePropEntries()) {
            if ((prop.getAllMembProperties() == null) || (prop.getAllMembProperties().isEmpty())) {
                continue;
            }
            DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperties(), prop.getAllMembProperties(), prop.getDimension());
            if ((members == null) || (members.isEmpty())) {
                continue;
            }
            String entityNum = prop.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);

            // Only the first member returned by the property query is taken as the default.
            memberDyna.set("id", ((DynamicObject) members.get(0)).get("id"));
            memberDyna.set("number", ((DynamicObject) members.get(0)).get("number"));
            memberDyna.set("name", ((DynamicObject) members.get(0)).get("name"));

            getModel().getDataEntity().set(sugarF7Key(entityNum, prop.getDimension().getNumber()), memberDyna);
            getSpreadModel().getFilter().changePageDim(ReportAdapter.DyMemberToFilterDim(prop.getDimension(),
                    memberDyna));
        }
    }

    private void initDefaultFirstFilterDomain(ORM orm) {
        this.getModel().beginInit();
        for (FilterDimensionEntry e : this.getTemplateModel().getFilterDimensionEntries()) {
            if ((e.getMembers() == null) || (e.getMembers().isEmpty()))
                continue;
            String entityNum = e.getDimension().getMemberEntityNumber();
            DynamicObjectType dataEntiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
            DynamicObject memberDyna = new DynamicObject(dataEntiyType, null);
            FilterDimMember m = (FilterDimMember) e.getMembers().get(0);
            // Custom filter members are resolved through their member property. The entity number
            // is taken from the member's own dimension, not the entry's dimension.
            if (m.isCustom()) {
                MembProperty prop = m.getMembProperty();
                if (prop == null) {
                    continue;
                }
                DynamicObjectCollection members = SpreadUtils.queryMemberByMembProperty(prop.getCustomProperty(), Lists.newArrayList(new MembProperty[] { prop }), m.getDimension());

                if ((members == null) || (members.isEmpty())) {
                    continue;
                }
                entityNum = m.getDimension().getMemberEntityNumber();
                DynamicObjectType entiyType = (DynamicObjectType) orm.getDataEntityType(entityNum);
                memberDyna = new DynamicObject(entiyType, null);

                memberDyna.set("id", ((DynamicObject) members.get(0)).get("id"));
                memberDyna.set("number", ((DynamicObject) members.get(0)).get("number"));
                memberDyna.set("name", ((DynamicObject) members.get(0)).get("name"));

                getModel().getDataEntity().set(sugarF7Key(entityNum, m.getDimension().getNumber()), memberDyna);
                getSpreadModel().getFilter().changeFilterDim(ReportAdapter.DyMemberToFilterDim(m.getDimension(),
                        memberDyna),
                        getSpreadModel());
                // Skips the non-custom handling below, which would otherwise overwrite the value
                // just set.
                continue;
            }

            Object[] obj = getMember(m, ObjectConvertUtils.toIDimension(e.getDimension()));
            IDimMember member = (IDimMember) obj[0];
            long id = (long) obj[1];
            memberDyna.set("id", Long.valueOf(id));
            memberDyna.set("number", member.getNumber());
            memberDyna.set("name", member.getName());
            if (isRPT()) {
                ReportForRptUtil.getDefaultValue(this.getModelNumber(), e.getDimension().getNumber(), memberDyna);
            }
            getModel().getDataEntity().set(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);

            IDimension newVal = ReportAdapter.dyMemberToFilterDimHasId(e.getDimension(), memberDyna);
            getSpreadModel().getFilter().changeFilterDim(newVal, getSpreadModel());
        }
        this.getModel().beginInit();
    }

    private void bindCtrlMapping() {
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        // The value is the semicolon-separated key list written by initOldStylePageViewPanel. An
        // empty or missing value means nothing needs binding.
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        if (ConfigServiceHelper.isHwApp()) {
            setPageDimensionView(fields,mainEntityType,props, ShortcutSelectStrategy.displaySequence);

        } else {
            setPageDimensionView(fields,mainEntityType,props, ShortcutSelectStrategy.displaySequenceNoHw);

        }

        // The shortcut combo is added only in the new display style, and only once per entity
        // type.
        if (!props.containsKey("shortcut_select") && isNewDisplayStyle()) {
            DataEntityUtils.addComboToMainEntity((Container)this.getControl("fieldsetpanelap"),
                    mainEntityType,
                    "shortcut_select",
                    null,
                    this.getModel(),
                    this.getView());
        }
    }

    private void setPageDimensionView(String[] fields, MainEntityType mainEntityType, DataEntityPropertyCollection props, Map<String,Integer> displaySequenceMap) {
        for (String field : fields) {
            if (!props.containsKey(field)) {

                // The field goes to the main panel in the old style, for variable dimensions, or
                // when the new style lists it in the display sequence. Every other field goes into
                // the "more" panel.
                if ((displaySequenceMap.containsKey(field) && isNewDisplayStyle() ||  !isNewDisplayStyle() || isVarDimension(field))){
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
                } else {
                    DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("morefieldsetpanel"),mainEntityType, field, unpackEntityNumber(field), this.getModel(), this.getView());
                }

            }
        }
    }

    private void clearOutdatedProps() {

        doClearOutdatedProps("fieldsetpanelap");
        if (isNewDisplayStyle()) {
            doClearOutdatedProps("morefieldsetpanel");
        }
    }

    private void doClearOutdatedProps(String containerKey) {
        DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
        Container targContainer = (Container) this.getControl(containerKey);

        // Iterates backwards so removing an entry doesn't shift the indexes still to be visited.
        for (int i = props.size() - 1; i >= 0; i--) {
            IDataEntityProperty p = (IDataEntityProperty) props.get(i);

            if (checkControlKeyPrefix(this.getView(), p.getName()) || "shortcut_select".equals(p.getName())) {
                props.remove(p);
            }

            // The name of p is still checked after p is removed above. Properties ending in "_id"
            // have no matching control, so no control is searched for them.
            if (checkControlKeyPrefix(this.getView(), p.getName()) && !p.getName().endsWith("_id")) {
                List<Control> items = targContainer.getItems();
                for (Control item : items) {
                    if (p.getName().equals(item.getKey())) {
                        // The loop breaks right after removing an item, so the list isn't iterated
                        // any further once it has changed.
                        items.remove(item);
                        break;
                    }
                }
            }
        }
    }

    private String unpackEntityNumber(String f7Key) {
        // All user-defined dimensions share one member entity. Other keys are used as entity
        // numbers directly.
        return isUserDefineDimension(f7Key) ? "bcm_userdefinedmembertree" : f7Key;
    }

    private boolean isNewDisplayStyle() {
        // The flag is worked out again on every call from whether the "more" panel control exists.
        isNewDisplayStyle = this.getControl("morefieldsetpanel") != null;
        return isNewDisplayStyle;
    }

    private void initPageViewPanel(){

        if (isNewDisplayStyle()) {
            initNewStylePageViewPanel();
        } else {
            initOldStylePageViewPanel();
        }
    }

    private void initOldStylePageViewPanel() {
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey("fieldsetpanelap");
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("视点页面维", "AbstractMultiReportPlugin_36", "fi-bcm-formplugin", new Object[0])));

        // Items are added in call order: page dimensions, then page properties, then viewpoint
        // dimensions. This order is the order the fields appear in the panel.
        Consumer<EntryFieldAp> consumer = field -> fieldsetpanelap.getItems().add(field);

        addF7Items(this.getTemplateModel().getPageDimensionEntries(),false,consumer);
        addF7Items(this.getTemplateModel().getPagePropEntries(),false,consumer);
        addF7Items(this.getTemplateModel().getViewPointDimensionEntries(),true,consumer);

        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            // Only keys that pass the control-key prefix check are recorded for later binding.
            if (checkControlKeyPrefix(this.getView(), ap.getKey())) {
                sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            // Drops the trailing separator, so keys a and b give "a;b" rather than "a;b;".
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
    }

}
