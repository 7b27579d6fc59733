/*
 * Drives the basic-information subpage of a check-formula editor. It assembles a dynamic page of
 * member-range text fields, lets the user pick members for each field through modal multi-select
 * forms, and turns those picks into member range entries on a ChkFormulaModel when asked to save.
 * Each field is identified by a sign: an area prefix plus a number, lower-cased. Under that same
 * sign the page cache holds a JSON list of the chosen members (id, scope, number, name, optional
 * pid), while the model holds the readable text. Defaults and edited formulas enter fields through
 * setValueByMembers, selector results arrive through closedCallBack, and saveScope reads the cache
 * back. Coordination with the formula page and the main page runs through CommandParam messages,
 * received in dealMsg and sent with sendMsg.
 */
package kd.fi.bcm.formplugin.checkupchk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.business.chkcheck.model.ChkMember;
import kd.fi.bcm.business.chkcheck.model.MemberRangeEntry;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.PageManageUtil;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberRangeLimitTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.ChkMemberTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MemberRangeUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.DimMemberQueryUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

/**
 * 审核公式编辑器基本信息插件类的类
 *
 */
public class ChechedBasicInfoPlugin extends AbstractBaseFormPlugin implements SubPage, TabSelectListener, DynamicPage {

    /** MAPDIM 页签key */
    private static final String MAPDIM = "mapdim";

    /** SCOPE 页签key */
    private static final String SCOPE = "scope";

    /** ENTITYSCOPE 页签key */
    private static final String ENTITYSCOPE = "unscope";

    /** DIM_CHANEGD_FLAG 维度是否改变 */
    private static final String DIM_CHANEGD_FLAG = "dimChangedFlag";

    /** EXCEPENTITY 页签key */
    private static final String EXCEP_ENTITY = "excepEntity";

    /** 关联过程默认过程成员 */
    private static final List<String> linkProcess =
        Arrays.asList("EJE", "ADJ", "DADJ", "DEJE", "IRpt", "CS", "ERAdj", "RAdj", "CADJ", "CCADJ");

    /**
     * Hooks the tab container so tabSelected can switch areas, and hooks the dimtool toolbar so
     * its buttons reach itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        addItemClickListeners("dimtool");
    }

    /**
     * When getPage already returns a page for this view, its control mapping is bound to the view
     * again, so onGetControl and click can resolve the dynamic fields.
     */
    @Override
    public void initialize() {
        super.initialize();
        if(getPage(getView()) != null){
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    /**
     * Order matters here. buildPage must create the areas and fields first, because
     * setDefaultValue writes into those field signs and checkAndBuildEditPage adds to the mapdim
     * area. buildTab(SCOPE) then moves the scope area to the end, and the dimension toolbar is
     * hidden because it only applies to the mapdim tab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildPage();
        setDefaultValue();
        checkAndBuildEditPage();
        buildTab(SCOPE);
        getView().setVisible(Boolean.FALSE, "dimtool");
    }

    /**
     * Seeds the scope fields for a new formula. The org form parameter picks the
     * applicable-organization default: when no entity member has that id, the number
     * DimEntityNumEnum.ENTITY supplies is used with range VALUE_40; otherwise that member's own
     * number is used with VALUE_50. Process defaults to member ERpt with VALUE_10, and scenario to
     * the scenario enum's number with VALUE_40.
     */
    private void setDefaultValue() {
        Object orgid = getFormCustomParam("org");
        //特殊处理默认值
        //默认组织
        DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
            new QFilter[] {new QFilter("id", "=", orgid)});
        if(entity == null){
            setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(),
                buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        }else{
            setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(),
                buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
        }
        //默认过程
        setDefaultScope(DimEntityNumEnum.PROCESS.getEntityNum(), "ERpt", RangeEnum.VALUE_10.getValue(), buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()));
        //默认情景
        setDefaultScope(DimEntityNumEnum.SCENARIO.getEntityNum(), DimEntityNumEnum.SCENARIO.getNumber(), RangeEnum.VALUE_40.getValue(),
            buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()));
    }

    /**
     * Looks up one non-shared member by number within the current model and, if it exists, writes
     * it into the field with the given sign as a single-member selection. When nothing matches,
     * the field and its cache are left untouched.
     */
    private void setDefaultScope(String entity, String number, int scope, String sign){
        DynamicObject obj =
            QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter[] {
                new QFilter("number", "=", number),
                new QFilter("model", "=", getModelId()),
                new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index) });
        ChkMember cm = new ChkMember();
        if (obj != null) {
            cm.setId(obj.getLong("id"));
            cm.setScope(scope);
            cm.setNumber(obj.getString("number"));
            cm.setName(obj.getString("name"));
            List<ChkMember> cms = new ArrayList<>();
            cms.add(cm);
            setValueByMembers(cms, sign);
        }
    }

    /**
     * bar_adddim marks the dimensions as changed and opens the dimension multi-select, restricted
     * to this model and excluding entity, currency, year, period, process and scenario. bar_deldim
     * also marks the change and drops the last chosen dimension. When only one dimension remains,
     * the value is set to null; an empty selection returns without change.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch(key){
            case "bar_adddim":
                dimChanged();
                MulBasedataEdit bs = this.getControl("dimension");
                QFilter model = new QFilter("model", "=", getModelId());
                //排除组织、币种、年、期间、过程、情景维度
                QFilter number = new QFilter("number", "not in",
                    new String[] {DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
                            DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
                            DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.SCENARIO.getNumber()});
                bs.setQFilter(model.and(number));
                bs.click();
                break;
            case "bar_deldim":
                dimChanged();
                // The selected dimensions come back as a collection. Writing the shortened
                // collection back goes through the dimension property, so propertyChanged rebuilds
                // the mapdim fields to match.
                DynamicObjectCollection doc = (DynamicObjectCollection) this.getModel().getValue("dimension");
                if (doc == null || doc.size() == 0) {
                    return;
                } else if (doc.size() == 1) {
                    getModel().setValue("dimension", null);
                } else {
                    doc.remove(doc.size() - 1);
                    getModel().setValue("dimension", doc);
                }
            default:
                break;
        }
    }

    /**
     * Tab keys are the area sign with a tabpageap prefix, so stripping the prefix gives the sign
     * buildTab looks up. For example, tabpageapmapdim selects the mapdim area and shows the
     * dimension toolbar, while the two scope tabs hide it.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String key = evt.getTabKey();
        String sign = key.replace("tabpageap", "");
        buildTab(sign);
        switch(sign){
            case SCOPE:
            case ENTITYSCOPE:
                getView().setVisible(Boolean.FALSE, "dimtool");
                break;
            case MAPDIM:
                getView().setVisible(Boolean.TRUE, "dimtool");
                break;
            default:
                break;
        }
    }

    /***
     * 构建页面
     */
    protected void buildPage(){
        // Builds two areas in the showpanel container. The first, signed SCOPE, holds scenario
        // (signed with the SCOPE prefix) plus applicable organization, exception organization and
        // process (signed with the ENTITYSCOPE prefix). The second, signed MAPDIM, starts empty
        // and later receives one field per chosen dimension.
        Page page = new Page();
        Area area = new Area("showpanel", 1);
        area.setUserDefindSign(SCOPE);
        TextEditElement sc =
            new TextEditElement(ResManager.loadKDString("情景", "ChechedBasicInfoPlugin_0", "fi-bcm-formplugin", new Object[0]),
                buildF7Sign(SCOPE, DimTypesEnum.SCENARIO.getNumber()), "bcm_scenemembertree");
        TextEditElement org =
            new TextEditElement(ResManager.loadKDString("适用组织", "ChechedBasicInfoPlugin_1", "fi-bcm-formplugin", new Object[0]),
                buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()), "bcm_entitymembertree");
        TextEditElement expOrg =
            new TextEditElement(ResManager.loadKDString("例外组织", "ChechedBasicInfoPlugin_2", "fi-bcm-formplugin", new Object[0]),
                buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY), "bcm_entitymembertree");
        TextEditElement process =
            new TextEditElement(ResManager.loadKDString("过程", "ChechedBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]),
                buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()), "bcm_processmembertree");
        sc.setNumber(DimTypesEnum.SCENARIO.getNumber());
        // Scenario, organization and process are mandatory; exception organization is optional.
        sc.setMustInput(true);
        org.setNumber(DimTypesEnum.ENTITY.getNumber());
        org.setMustInput(true);
        // Exception organization carries EXCEP_ENTITY instead of a dimension number. click and
        // saveScope map it back to the entity dimension.
        expOrg.setNumber(EXCEP_ENTITY);
        process.setNumber(DimTypesEnum.PROCESS.getNumber());
        process.setMustInput(true);
        area.addElement(sc);
        area.addElement(org);
        area.addElement(expOrg);
        area.addElement(process);
        page.addArea(area);
        Area area3 = new Area("showpanel", 2);
        area3.setUserDefindSign(MAPDIM);
        page.addArea(area3);
        // The page is rendered and then stored with setPage, so later events can find elements by
        // sign.
        page.updatePage(getView());
        setPage(getView(), page);
    }

    /**
     * 构建tab页面
     *
     * @param sign
     */
    protected void buildTab(String sign) {
        // Moves the area carrying the given sign to the end of the page's area list, stores the
        // page and re-renders it. When no page is stored yet, a new empty Page is used.
        Page page = getPage(getView());
        if (page == null) {
            page = new Page();
        }
        Area area = PageManageUtil.findAreaByUserDefindSign(page, sign);
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * 检查并构建tab界面
     */
    @SuppressWarnings("unchecked")
    private void checkAndBuildEditPage() {
        // Rebuilds the fields from an existing formula passed as the serialized checkmodel
        // parameter. When that parameter is absent or not in edit mode, no entries are loaded and
        // dimension is set to an empty array. Each non-empty range entry is routed by its
        // dimension and by the limit type of its first member only.
        List<Long> dimids = new ArrayList<>();
        ChkFormulaModel model = (ChkFormulaModel) deSerializedBytes((String) getFormCustomParam("checkmodel"));
        List<Map<String, String>> mapList = new ArrayList<>();
        if (model != null && model.isEdit()) {
            for (MemberRangeEntry mbr : model.getMemberRangeEntries()) {
                if (mbr.getAllMembProperties().size() == 0) {
                    continue;
                }
                // Entity and process ranges fill the ENTITYSCOPE fields. An entity entry whose
                // first member is OUTBOUND is the exception-organization list, so its sign uses
                // EXCEP_ENTITY instead.
                if (mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber()) || mbr.getDimension().getNumber().equals(DimTypesEnum.PROCESS.getNumber())) {
                    String number = mbr.getDimension().getNumber();
                    if (ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype())
                        && mbr.getDimension().getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
                            number = EXCEP_ENTITY;
                    }
                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(ENTITYSCOPE, number));
                    Page page = getPage(getView());
                    setPage(getView(), page);
                } else if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype())
                    || ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(mbr.getAllMembProperties().get(0).getLimittype())) {
                            // Other INBOUND or OUTBOUND entries go to SCOPE-signed fields. Year
                            // and period entries are skipped, because the page has no field for
                            // them.
                            if (!mbr.getDimension().getNumber().equals(DimTypesEnum.YEAR.getNumber())
                                && !mbr.getDimension().getNumber().equals(DimTypesEnum.PERIOD.getNumber())) {
                                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(SCOPE, mbr.getDimension().getNumber()));
                            }
                } else {
                    //情景不可编辑
                    if (DimTypesEnum.SCENARIO.getNumber().equals(mbr.getDimension().getNumber())) {
                        continue;
                    }
                    // Every remaining dimension first gets its own mapdim field before its members
                    // are written. It is then collected both for the dimension property and for
                    // the cacheMap message.
                    addDimToPanel(mbr.getDimension().getName(), mbr.getDimension().getNumber());
                    setValueByMembers(mbr.getAllMembProperties(), buildF7Sign(MAPDIM, mbr.getDimension().getNumber()));
                    dimids.add(mbr.getDimension().getId());
                    Map<String, String> map = new HashMap<>();
                    map.put("name", mbr.getDimension().getName());
                    map.put("number", mbr.getDimension().getNumber());
                    mapList.add(map);
                }
            }
        }
        // Setting dimension after addDimToPanel means that propertyChanged, when it handles this
        // assignment, finds these dimensions already in the mapdim area. It treats them as old, so
        // their cached members are kept rather than blanked.
        getModel().setValue("dimension", dimids.toArray());
        //新建关联公式时设置默认的过程成员
        if (model != null && model.isLink() && !model.isEdit()) {
            setDefaultLinkProcess();
        }
        // mapList carries the name and number of each mapdim dimension. The formula page receives
        // it under the cacheMap operation.
        CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula",
            "cacheMap", mapList);
        sendMsg(getView(), com);
    }

    /**
     * 设置默认的过程成员
     */
    private void setDefaultLinkProcess() {
        //过程
        DynamicObject li = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number",
            new QFilter[] {new QFilter("model", "=", getModelId()),
                new QFilter("number", "=", DimTypesEnum.PROCESS.getNumber())});
        // For link formulas, adds a Process field to the mapdim area. It then makes the process
        // dimension, looked up by number within this model, the only selected dimension.
        Page page = getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        TextEditElement process =
            new TextEditElement(ResManager.loadKDString("过程", "ChechedBasicInfoPlugin_4", "fi-bcm-formplugin", new Object[0]),
                buildF7Sign(MAPDIM, DimTypesEnum.PROCESS.getNumber()), "bcm_processmembertree");
        process.setNumber(DimTypesEnum.PROCESS.getNumber());
        area.addElement(process);
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
        List<Long> dimids = new ArrayList<>();
        dimids.add(li.getLong("id"));
        // Process is already in the mapdim area when this assignment reaches propertyChanged.
        // Earlier mapdim dimensions are therefore dropped with their caches, while Process is
        // treated as kept rather than blanked.
        getModel().setValue("dimension", dimids.toArray());
        DynamicObjectCollection coll =
            QueryServiceHelper.query("bcm_processmembertree", "id,number,name",
                new QFilter[] {new QFilter("number", "in", linkProcess),
                    new QFilter("model", "=", getModelId())});
        // Preselects each linkProcess member found in this model. EJE gets range VALUE_50 and the
        // others VALUE_10; numbers missing from the model are simply not included.
        List<ChkMember> cms = new ArrayList<>(10);
        for (DynamicObject obj : coll) {
            ChkMember cm = new ChkMember();
            String number = obj.getString("number");
            cm.setId(obj.getLong("id"));
            if ("EJE".equals(number)) {
                cm.setScope(RangeEnum.VALUE_50.getValue());
            } else {
                cm.setScope(RangeEnum.VALUE_10.getValue());
            }
            cm.setNumber(number);
            cm.setName(obj.getString("name"));
            cms.add(cm);
        }
        setValueByMembers(cms, buildF7Sign(MAPDIM, DimTypesEnum.PROCESS.getNumber()));
    }

    /**
     * 设置范围值
     * 
     * @param cms
     * @param sign
     */
    private void setValueByMembers(List<ChkMember> cms, String sign) {
        // Writes a member selection into one field. The model value gets the readable text, and
        // the page cache, under the same sign, gets a JSON list of maps with id, scope, number,
        // name and, for custom-property members, pid. The trailing comma is cut with substring, so
        // the list must hold at least one member.
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> list = new ArrayList<>(10);
        for (ChkMember m : cms) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(m.getId()));
            map.put("scope", String.valueOf(m.getScope()));
            map.put("number", m.getNumber());
            map.put("name", m.getName());
            // For a custom-property member, the id is a property value id. Name and number are
            // rewritten as property:value pairs (property number P with value number V gives P:V),
            // and both the map and the ChkMember are updated.
            if (m.getCustomProperty() != null) {
                map.put("pid", String.valueOf(m.getCustomProperty().getId()));
                DynamicObject d =
                    QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "number,name,propertyid",
                        new QFilter("id", "=", m.getId()).toArray());
                if (d != null) {
                    DynamicObject pm = QueryServiceHelper.queryOne("bcm_definedproperty", "number,name", new QFilter("id", "=", d.getLong("propertyid")).toArray());
                    if (pm != null) {
                        m.setName(pm.getString("name") + ":" + d.getString("name"));
                        m.setNumber(pm.getString("number") + ":" + d.getString("number"));
                        map.put("number", m.getNumber());
                        map.put("name", m.getName());
                    }
                }
            }
            // Range VALUE_10 shows only the name. Every other range appends the localized
            // connector and the range's name after the member name.
            if (RangeEnum.getRangeByVal(m.getScope()) == RangeEnum.VALUE_10) {
                sb.append(m.getName()).append(',');
            } else {
                sb.append(m.getName()).append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(m.getScope()).getName()).append(',');
            }
            list.add(map);
        }
        getModel().setValue(sign, sb.substring(0, sb.length() - 1));
        getPageCache().put(sign, SerializationUtils.toJsonString(list));
    }

    /**
     * 构建控件标识
     * 
     * @param type
     * @param number
     * @return
     */
    private String buildF7Sign(String type, String number) {
        // Signs are the area prefix plus the number, lower-cased with a fixed English locale so
        // the result does not depend on the server locale. For example, unscope with excepEntity
        // gives unscopeexcepentity.
        return (type + number).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Supplies a clone of the original entity type as this form's entity type. A failed clone is
     * rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Resolves controls for the dynamic elements. A TextEditElement gets a fresh TextEdit bound to
     * this model and view, with this plugin as click listener; that is how clicks on those fields
     * reach click. Other elements supply their own control, and keys not on the page keep the base
     * behaviour.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(e.getKey());
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(e.getKey());
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(getView()));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(key);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                // Exception organization maps to the entity dimension. For entity fields the
                // selector is rooted at the org form parameter, which is unboxed and so must be
                // present. For other dimensions rootid stays 0 and no root is passed.
                long rootid = 0L;
                String number = ((TextEditElement) c).getNumber();
                number = EXCEP_ENTITY.equals(number) ? DimTypesEnum.ENTITY.getNumber() : number;
                if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
                    rootid = (Long) getFormCustomParam("org");
                }
                showMulTiF7(key, number, rootid);
            }
        }
    }

    /**
     * 展示多选F7
     *
     * @param key
     * @param number
     * @param rootid
     */
    private void showMulTiF7(String key, String number, long rootid) {
        // Opens the modal member selector for one field. The intercompany dimension uses its own
        // form; all others, entity included, use the base form. The dimension's dseq and the field
        // sign are handed over, and the field sign doubles as the callback action id that
        // closedCallBack uses to find the field again.
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);
        FormShowParameter para = null;
        para = new FormShowParameter();
        if (number.equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
            para.setFormId("bcm_mulmemberf7_tem_ic");
        } else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }

        para.getOpenStyle().setShowType(ShowType.Modal);
        getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", key);
        // Only the process field under the ENTITYSCOPE prefix is filtered. Its choices are limited
        // to the ids DimMemberQueryUtil.findDimAllSonMembs returns for CCTotal and CT in the
        // process tree.
        if (buildF7Sign(ENTITYSCOPE, DimTypesEnum.PROCESS.getNumber()).equals(key)) {
            params.put("customFilter",
                new QFilter("id", "in", DimMemberQueryUtil.findDimAllSonMembs(getModelId(),
                    "bcm_processmembertree", Arrays.asList("CCTotal", "CT"))).toSerializedString());
        }
        para.setCustomParams(params);
        if (rootid != 0) {
            para.setCustomParam("rootid", rootid);
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择","ChechedBasicInfoPlugin_6", "fi-bcm-formplugin",new Object[0]), dim.getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        // The action id is the sign of the field that opened the selector. A null return leaves
        // the field as it was, while an empty collection clears both the value and the cached
        // list.
        String key = cb.getActionId();
        Element c = getPage(getView()).findElementBySign(key);
        if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
            @SuppressWarnings("unchecked")
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            if (doc == null) {
                return;
            }
            String modelNum = MemberReader.findModelNumberById(getModelId());
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(doc.size());
            Object[] ids = new Object[doc.size()];
            // Columns of each returned row are read by position: 2 is number, 3 name, 4 id, 5
            // scope and 6 pid. They feed the same map layout that setValueByMembers writes.
            for (int i = 0; i < doc.size(); i++) {
                ids[i] = doc.get(i).get(4);
                Map<String, String> map = new HashMap<>();
                String id = doc.get(i).get(4).toString();
                String name = doc.get(i).get(3).toString();
                // The two literal keys are the applicable and exception organization signs under
                // the unscope prefix. For them, a shared-storage entity is cached under the id and
                // name of the member it was copied from, while the displayed text still uses the
                // returned name.
                if ("unscopeentity".equals(key) || "unscopeexcepentity".equals(key)) {
                    IDNumberTreeNode entity = MemberReader.findEntityMemberById(modelNum, Long.parseLong(id));
                    id = entity.getStorageType() == StorageTypeEnum.SHARE ? entity.getCopyfromId().toString() : id;
                    name = entity.getStorageType() == StorageTypeEnum.SHARE
                        ? MemberReader
                            .findEntityMemberById(modelNum,
                                Long.parseLong(id))
                        .getName()
                        : name;
                }
                map.put("id", id);
                map.put("scope", doc.get(i).get(5).toString());
                map.put("number", doc.get(i).get(2).toString());
                map.put("name", name);
                map.put("pid", doc.get(i).get(6).toString());
                if (RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10) {
                    sb.append(doc.get(i).get(3)
                        .toString())
                    .append(',');
                } else {
                    sb.append(doc.get(i).get(3)
                        .toString())
                    .append(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]))
                    .append(RangeEnum.getRangeByVal(doc.get(i).getInt(5))
                        .getName())
                    .append(',');
                }
                list.add(map);
            }
            // sb stays empty only when no rows came back, because each row appends text.
            if (StringUtils.isEmpty(sb.toString())) {
                getModel().setValue(key, "");
                getPageCache().put(key, null);
            } else {
                getModel().setValue(key, sb.substring(0, sb.length() - 1));
                getPageCache().put(key, SerializationUtils.toJsonString(list));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the chosen dimension list changes, the mapdim area is emptied and rebuilt in the
        // new order. Each number that reappears is removed from olddimsign, so afterwards it holds
        // only dropped dimensions, whose caches are deleted, and newdimsign holds added ones,
        // whose text becomes a single space. Example: old A,B and new B,C removes A's cache,
        // blanks C and leaves B's members intact.
        if ("dimension".equals(e.getProperty().getName())) {
            @SuppressWarnings("unchecked")
            DynamicObjectCollection doc = (DynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            List<Map<String, String>> mapList = new ArrayList<>(10);
            Page page = getPage(getView());
            Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
            List<String> olddimsign = new ArrayList<>();
            List<String> newdimsign = new ArrayList<>();
            //记录并删除之前的维度
            for (Element ele : area.getElementListList()) {
                if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                    String number = ((TextEditElement) ele).getNumber();
                    olddimsign.add(number);
                }
            }
            area.getElementListList().clear();
            setPage(getView(), page);
            page.updatePage(getView());
            for (DynamicObject obj : doc) {
                String number = obj.getDynamicObject("fbasedataid").getString("number");
                String name = obj.getDynamicObject("fbasedataid").getString("name");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("number", number);
                mapList.add(map);
                addDimToPanel(name, number);
                //是否是旧的维度
                if (!olddimsign.remove(number)) {
                    newdimsign.add(number);
                }
            }
            //缓存中移除
            for (String ent : olddimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                getPageCache().remove(sign);
            }
            for (String ent : newdimsign) {
                String sign = buildF7Sign(MAPDIM, ent);
                //新增维度的显示值置空
                getModel().setValue(sign, " ");
            }
            CommandParam com = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedformula",
                "cacheMap", mapList);
            sendMsg(getView(), com);
        }
        // Clearing any scope, unscope or mapdim field also nulls its cached list, so saveScope
        // treats the field as having no members.
        if (e.getProperty().getName().startsWith(SCOPE) || e.getProperty().getName().startsWith(ENTITYSCOPE) || e.getProperty().getName().startsWith(MAPDIM)) {
            if (e.getChangeSet()[0].getNewValue() == null
                || StringUtils.isEmpty(e.getChangeSet()[0].getNewValue().toString())) {
                getPageCache().put(e.getProperty().getName(), null);
            }
        }
    }

    /**
     * 添加标准维度到页面
     * 
     * @param name
     * @param number
     */
    private void addDimToPanel(String name, String number) {
        // Appends a text field for one dimension to the mapdim area, signed MAPDIM plus its number
        // and bound to the member entity DimEntityNumEnum gives for that number. It then moves the
        // area to the end, stores the page and re-renders it.
        Page page = getPage(getView());
        Area area = PageManageUtil.findAreaByUserDefindSign(page, MAPDIM);
        TextEditElement map_dim = new TextEditElement(name, buildF7Sign(MAPDIM, number), DimEntityNumEnum.getEntieyNumByNumber(number));
        map_dim.setNumber(number);
        area.addElement(map_dim);
        page.getAreaList().remove(area);
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    @Override
    public void dealMsg(CommandParam com) {
        // saveModel is refused with a tip when no applicable organization is cached. Otherwise it
        // clears the organization field's changed flag and fills the model; a KDBizException from
        // checkBasic or saveScope stops the later steps. It then removes the dimension-changed
        // flag and forwards the same command to the formula page.
        if ("saveModel".equals(com.getOperation())) {
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            if (getPageCache().get(key) == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择组织范围。", "ChechedBasicInfoPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            getControl(key).getModel().setDataChanged(false);
            saveModel(com.getParam().get(0));
            getPageCache().remove(DIM_CHANEGD_FLAG);
            com.setReceiver("bcm_checkedformula");
            com.setSender("bcm_checkedbasicinfo");
            sendMsg(getView(), com);
        }
        // changeOrg reapplies the default applicable organization for the new org id, with the
        // same fallback as setDefaultValue. It then stores the id as the org form parameter and
        // caches the show parameter, so later clicks root the entity selector at the new org.
        if ("changeOrg".equals(com.getOperation())) {
            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            DynamicObject entity = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
                new QFilter[] { new QFilter("id", "=", model.getOrg()) });
            if(entity == null){
                setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), DimEntityNumEnum.ENTITY.getNumber(), RangeEnum.VALUE_40.getValue(),
                    buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            }else{
                setDefaultScope(DimEntityNumEnum.ENTITY.getEntityNum(), entity.getString("number"), RangeEnum.VALUE_50.getValue(),
                    buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber()));
            }
            this.setFormCustomParam("org", model.getOrg());
            this.getView().cacheFormShowParameter();
        } 
        if ("changeLinkProcess".equals(com.getOperation())) {
            setDefaultLinkProcess();
        }
        // sureAddLevel clears the dimension selection.
        if("sureAddLevel".equals(com.getOperation())){
            getModel().setValue("dimension", null);
        }
        // closed asks the main page to confirm with isChanged, and stops, when dimensions were
        // touched or the organization field has unsaved changes; otherwise the command goes on to
        // the formula page. By Java precedence the test reads isDimChanged() || (cache present &&
        // data changed).
        if ("closed".equals(com.getOperation())) {
            ChkFormulaModel model = (ChkFormulaModel) com.getParam().get(0);
            String key = buildF7Sign(ENTITYSCOPE, DimTypesEnum.ENTITY.getNumber());
            if (isDimChanged() || getPageCache().get(key) != null && getControl(key).getModel().getDataChanged()) {
                getModel().setDataChanged(false);
                CommandParam com2 = new CommandParam("bcm_checkedbasicinfo", "bcm_checkedmainpage",
                    "closedConfirm");
                com2.setParam(Collections.singletonList(new String[] {"isChanged"}));
                sendMsg(getView(), com2);
                return;
            }
            com.setSender("bcm_checkedbasicinfo");
            com.setReceiver("bcm_checkedformula");
            sendMsg(getView(), com);
        } 
    }

    /**
     * 保存校验公式
     * 
     * @param param
     * @return
     */
    private boolean saveModel(Object param) {
        // Validates code and name, then rebuilds the model's range entries. A failed check throws
        // before any entry is cleared.
        ChkFormulaModel model = (ChkFormulaModel) param;
        checkBasic(model);
        saveScope(model);
        return true;
    }

    /**
     * 检查基本
     * 
     * @param model
     */
    private void checkBasic(ChkFormulaModel model) {
        // Code and name are both required; an empty value aborts the save with a localized
        // KDBizException.
        if (StringUtils.isEmpty(model.getNumber())) {
            throw new KDBizException(ResManager.loadKDString("请填写编码。", "ChechedBasicInfoPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
        if (StringUtils.isEmpty(model.getName())) {
            throw new KDBizException(ResManager.loadKDString("请填写名称。", "ChechedBasicInfoPlugin_9", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 保存范围
     * 
     * @param model
     */
    private void saveScope(ChkFormulaModel model) {
        //先清空之前的信息
        model.getMemberRangeEntries().clear();
        // Rebuilds all range entries from the page cache. The exception-organization element is
        // taken out of the SCOPE area's element list, so the remaining fields are saved as
        // INBOUND. It is saved separately as OUTBOUND only when members were picked, and its text
        // follows the INBOUND text in rangeTxt.
        Page p = getPage(getView());
        Area rptscope = PageManageUtil.findAreaByUserDefindSign(p, SCOPE);
        Element org = p.findElementBySign(buildF7Sign(ENTITYSCOPE, EXCEP_ENTITY));
        rptscope.getElementListList().remove(org);
        StringBuilder rangeTxt = new StringBuilder();
        rangeTxt.append(this.saveScope(model, rptscope.getElementListList(), ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType()));
        //添加例外组织的限定
        if (getPageCache().get(org.getSign()) != null) {
            List<Element> orglist = new ArrayList<>();
            orglist.add(org);
            rangeTxt.append(this.saveScope(model, orglist, ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType()));
        }
        model.setRangeTxt(rangeTxt.toString());
        // The mapdim fields are walked three times. The three-argument pass adds the COMMON
        // entries and the readable text, while the number and mix passes only produce the coded
        // texts.
        Area mapscope = PageManageUtil.findAreaByUserDefindSign(p, MAPDIM);
        model.setFixDimTxt(this.saveScope(model, mapscope.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType()));
        model.setVFixDimTxt(this.saveScope(model, mapscope.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "number"));
        model.setMFixDimTxt(this.saveScope(model, mapscope.getElementListList(), ChkMemberRangeLimitTypeEnum.COMMON.getLimitType(), "mix"));
    }

    /**
     * 保存范围
     * 
     * @param model
     * @param eles
     * @param type
     * @return
     */
    @SuppressWarnings("unchecked")
    private String saveScope(ChkFormulaModel model, List<Element> eles, String type) {
        // Turns each field's cached list into one MemberRangeEntry with the given limit type and
        // returns readable text. A TextEditElement without a cached list aborts with a
        // KDBizException naming the field, so every listed field needs members. Each field yields
        // label: followed by name plus range text and a semicolon per member, then a space.
        StringBuilder rangeTxt = new StringBuilder();
        for (Element ele : eles) {
            String sec = getPageCache().get(ele.getSign());
            if (sec != null) {
                TextEditElement bs = (TextEditElement) ele;
                List<Map<String, String>> list = SerializationUtils.fromJsonString(sec, List.class);
                MemberRangeEntry mbr = new MemberRangeEntry(model);
                String number = bs.getNumber();
                // EXCEP_ENTITY is not a dimension number, so the exception field is looked up as
                // the Entity dimension. Its label then depends on whether type is INBOUND or
                // OUTBOUND.
                number = EXCEP_ENTITY.equals(number) ? "Entity" : number;
                DynamicObject dimdy = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number,shortnumber,membermodel",
                        new QFilter[]{new QFilter("model", "=", getModelId()),
                                new QFilter("number", "=", number)});
                if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                    if (ChkMemberRangeLimitTypeEnum.INBOUND.getLimitType().equals(type)) {
                        rangeTxt.append(ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0])).append(':');
                    } else if (ChkMemberRangeLimitTypeEnum.OUTBOUND.getLimitType().equals(type)) {
                        rangeTxt.append(ResManager.loadKDString("例外组织范围", "ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0])).append(':');
                    }
                } else {
                    rangeTxt.append(dimdy.getString("name")).append(':');
                }
                for (Map<String, String> map : list) {
                    Dimension dim = new Dimension();
                    dim.setId(dimdy.getLong("id"));
                    dim.setShortNumber(dimdy.getString("shortnumber"));
                    dim.setNumber(dimdy.getString("number"));
                    dim.setName(dimdy.getString("name"));
                    dim.setMemberEntityNumber(dimdy.getString("membermodel"));
                    ChkMember member = new ChkMember();
                    // A pid in the map marks a custom-property value, bound as PROPERTY type with
                    // that property id. Without a pid the member is a plain DIMENSION member.
                    if (StringUtils.isNotEmpty(map.get("pid"))) {
                        CustomProperty p = new CustomProperty();
                        p.setId(Long.parseLong(map.get("pid")));
                        member.setCustomProperty(p);
                        member.setMembboundtype(ChkMemberTypeEnum.PROPERTY.getMemberType());
                    }else {
                        member.setMembboundtype(ChkMemberTypeEnum.DIMENSION.getMemberType());
                    }
                    String name = map.get("name");
                    int scope = Integer.parseInt(map.get("scope"));
                    member.setDimension(dim);
                    member.setScope(scope);
                    member.setId(Long.parseLong(map.get("id")));
                    member.setName(name);
                    member.setNumber(map.get("number"));
                    member.setLimittype(type);
                    mbr.addMembProperty(member);
                    mbr.setDimension(dim);
                    // MemberRangeUtil.getMemberRangeStr(scope) supplies the range wording appended
                    // after each member name.
                    rangeTxt.append(name).append(MemberRangeUtil.getMemberRangeStr(scope)).append(';');
                }
                rangeTxt.append(" ");
                model.addMemberRangeEntries(mbr);
            } else if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                throw new KDBizException(String.format("%s%s%s", ResManager.loadKDString("请选择适用维度", "ChechedBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]), ele.getName(), ResManager.loadKDString("的成员。", "ChechedBasicInfoPlugin_11", "fi-bcm-formplugin", new Object[0])));
            }

        }
        return rangeTxt.toString();
    }

    /**
     * 保存范围
     * 
     * @param model
     * @param eles
     * @param type
     * @param form
     * @return
     */
    @SuppressWarnings("unchecked")
    private String saveScope(ChkFormulaModel model, List<Element> eles, String type, String form) {
        // Builds text in the given form. Entries are added to the model only when form is name, so
        // the number and mix passes over the same fields add nothing beyond what the
        // three-argument version added. Fields without a cached list throw as in that version.
        StringBuilder rangeTxt = new StringBuilder();
        for (Element ele : eles) {
            String sec = getPageCache().get(ele.getSign());
            if (sec != null) {
                TextEditElement bs = (TextEditElement) ele;
                List<Map<String, String>> list = SerializationUtils.fromJsonString(sec, List.class);
                MemberRangeEntry mbr = new MemberRangeEntry(model);
                String number = bs.getNumber();
                DynamicObject dimdy = QueryServiceHelper.queryOne("bcm_dimension", "id,name,number,shortnumber",
                        new QFilter[]{new QFilter("model", "=", getModelId()),
                                new QFilter("number", "=", number)});
                if (number.equals(SysDimensionEnum.Entity.getNumber())) {
                    String name = ResManager.loadKDString("组织适用范围", "ChechedBasicInfoPlugin_20", "fi-bcm-formplugin", new Object[0]);
                    // For the entity dimension, the label switches to exception organization when
                    // type is the literal 2.
                    if("2".equals(type)){
                        name = ResManager.loadKDString("例外组织范围", "ChechedBasicInfoPlugin_3", "fi-bcm-formplugin", new Object[0]);
                    }
                    // Each dimension opens with a header. It is name: for the name form, number@{
                    // for the number form, and number-name@{ for mix. The entity dimension uses E
                    // or E-label in place of its number.
                    if("name".equals(form)){
                        rangeTxt.append(name).append(':');
                    }else if("number".equals(form)){
                        rangeTxt.append("E@{");
                    }else{
                        rangeTxt.append("E-").append(name).append("@{");
                    }
                } else {
                    if("name".equals(form)){
                        rangeTxt.append(dimdy.getString("name")).append(':');
                    }else if("number".equals(form)){
                        rangeTxt.append(dimdy.getString("number")).append("@{");
                    }else{
                        rangeTxt.append(dimdy.getString("number")).append("-").append(dimdy.getString("name")).append("@{");
                    }
                }
                // Members inside the braces are separated by semicolons except after the last one,
                // and the block closes with };. Example: dimension D with member m1 (empty range
                // number) and member m2 (range number r) gives D@{m1;m2@r}; followed by a space in
                // the number form.
                int i = 0;
                int size = list.size();
                for (Map<String, String> map : list) {
                    Dimension dim = new Dimension();
                    dim.setId(dimdy.getLong("id"));
                    dim.setShortNumber(dimdy.getString("shortnumber"));
                    dim.setNumber(dimdy.getString("number"));
                    dim.setName(dimdy.getString("name"));
                    ChkMember member = new ChkMember();
                    if (StringUtils.isNotEmpty(map.get("pid"))) {
                        CustomProperty p = new CustomProperty();
                        p.setId(Long.parseLong(map.get("pid")));
                        member.setCustomProperty(p);
                        member.setMembboundtype("2");
                    }else {
                        member.setMembboundtype("1");
                    }
                    String name = map.get("name");
                    String memNumber = map.get("number");
                    int scope = Integer.parseInt(map.get("scope"));
                    member.setDimension(dim);
                    member.setScope(scope);
                    member.setId(Long.parseLong(map.get("id")));
                    member.setName(name);
                    member.setNumber(memNumber);
                    member.setLimittype(type);
                    mbr.addMembProperty(member);
                    mbr.setDimension(dim);
                    if("name".equals(form)){
                        rangeTxt.append(name).append(MemberRangeUtil.getMemberRangeStr(scope)).append(";");
                    }else if("number".equals(form)){
                        // An empty range number means the member number stands alone; otherwise
                        // the range number follows an @. In mix form the range text is appended as
                        // well, with the localized connector replaced by a dash.
                        if("".equals(MemberRangeUtil.getMemberRangeNumber(scope))){
                            rangeTxt.append(memNumber);
                        }else{
                            rangeTxt.append(memNumber).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope));
                        }
                    }else{
                        if("".equals(MemberRangeUtil.getMemberRangeNumber(scope))){
                            rangeTxt.append(memNumber).append("-").append(name);
                        }else{
                            rangeTxt.append(memNumber).append("-").append(name).append("@").append(MemberRangeUtil.getMemberRangeNumber(scope)).append(MemberRangeUtil.getMemberRangeStr(scope).replace(ResManager.loadKDString("的", "ChechedBasicInfoPlugin_5", "fi-bcm-formplugin", new Object[0]), "-"));
                        }
                    }
                    if(!"name".equals(form) && i != size - 1){
                        rangeTxt.append(";");
                    }
                    i += 1;
                }
                if("name".equals(form)){
                    rangeTxt.append(' ');
                    model.addMemberRangeEntries(mbr);
                }else{
                    rangeTxt.append("};").append(' ');
                }
            } else if (TextEditElement.class.isAssignableFrom(ele.getClass())) {
                throw new KDBizException(String.format("%s%s%s", ResManager.loadKDString("请选择适用维度", "ChechedBasicInfoPlugin_10", "fi-bcm-formplugin", new Object[0]), ele.getName(), ResManager.loadKDString("的成员。", "ChechedBasicInfoPlugin_11", "fi-bcm-formplugin", new Object[0])));
            }

        }
        return rangeTxt.toString();
    }
    
    /**
     * 标记维度已改变
     */
    private void dimChanged(){
        // Sets the flag to 1 when it is not already 1. It stays set until dealMsg removes it after
        // saveModel returns without throwing.
        if (getPageCache().get(DIM_CHANEGD_FLAG) == null || !"1".equals(getPageCache().get(DIM_CHANEGD_FLAG))) {
            getPageCache().put(DIM_CHANEGD_FLAG, "1");
        }
    }
    
    /**
     * 返回维度是否改变
     * 
     * @return
     */
    private boolean isDimChanged(){
        // Read by the closed handler in dealMsg to decide whether closing needs confirmation.
        return "1".equals(getPageCache().get(DIM_CHANEGD_FLAG));
    }
}
