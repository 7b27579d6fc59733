/*
 * Lets the user choose one leaf member for each page dimension of a report template, for one
 * organization, and hands the choice back to the calling form. afterCreateNewData loads the
 * template named by the pkId parameter and builds one entry row per usable page dimension, then
 * one row per dimension that only appears in the template's property entries. Each row's starting
 * member comes from the bcm_pageselect records saved for this template and organization when any
 * exist, and otherwise from fixed default member numbers checked against the template's ranges.
 * The row-keyed maps built there are stored in the page cache as JSON, and deserial reloads them
 * in later events. beforeF7Select uses them to narrow the member picker, and the confirm button
 * saves the choices before returning them.
 */
package kd.fi.bcm.formplugin.intergration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.util.DataCollectUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * 数据集成设置成员
 */
public class PageDimMemSetPlugin extends AbstractBasePlugIn implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener {

    /**
     * Cache keys under which afterCreateNewData stores the row maps as JSON and from which
     * deserial reads them back.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(PageDimMemSetPlugin.class);
    /**
     * Key of the entry grid that holds one row per page dimension, with the fields pagedim,
     * pagedim2, member and id.
     */
    private static final String entryentity = "entryentity";
    private static final String modelCacheKey = "modelid";
    private static final String rowEntityCacheKey = "rowEntity";
    private static final String propertysCacheKey = "propertys";
    private static final String nameToMemCacheKey = "nameToMem";
    private static final String rowToNameCacheKey = "rowToName";
    private static final String rowToNumCacheKey = "rowToNum";
    //分录维度与维度模型的映射
    private Map<String, String> rowEntity = new HashMap<>(16);
    //key:membermodel value:property
    private Map<String, Set<Long>> propertys = new HashMap<>(16);
    //key:row value:membermodel
    private Map<String, String> nameToMem = new HashMap<>(16);
    //key:row value:name
    private Map<String, String> rowToName = new HashMap<>(16);
    //key:row value:dimension id
    private Map<String, String> rowToNum = new HashMap<>(16);

    /**
     * Registers listeners for the toolbar and both buttons so that click receives the confirm and
     * cancel events.
     */
    @Override
    public void initialize() {
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addClickListeners(new String[]{"bar_cancel", "bar_confirm"});
    }


    //f7过滤(货币维度排除PC)
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Row maps are keyed by the row index as a string, because their keys come back as strings
        // after the JSON round trip through the page cache.
        int rowIndex = beforeF7SelectEvent.getRow();
        String key = String.valueOf(rowIndex);
        // The fields filled in afterCreateNewData are rebuilt here from the page cache before any
        // row map is read.
        deserial();
        // Sets the picker caption to the row's dimension name followed by the localized word for
        // member.
        String caption = String.format(ResManager.loadKDString("%s成员", "PageDimMemSetPlugin_0", "fi-bcm-formplugin", new Object[0]), rowToName.get(key));
        beforeF7SelectEvent.getFormShowParameter().setCaption(caption);
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilterList = new ArrayList<>(10);
        deserial();
        //给f7加过滤权限
        this.getPageCache().put("addBeforeF7SelectListener", rowToNum.get(key));
        // The pagedim cell holds the member entity name chosen as the combo value in
        // afterCreateNewData, for example bcm_currencymembertree, and every query below runs
        // against that entity.
        String entityName = this.getModel().getValue("pagedim", rowIndex).toString();
        // Restricts the list to members of the model that afterCreateNewData cached.
        qFilterList.add(new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey))));
        // When the template's property entries produced ids for this entity, the allowed ids are
        // those ids joined with the page range ids. Otherwise only the range ids are allowed,
        // minus the members denied for the dimension id just written to the cache.
        if (propertys != null && propertys.size() > 0 && propertys.containsKey(entityName)) {
            Set<Long> set = new HashSet<>(propertys.get(entityName));
            //merge property set with range
            set.addAll(getAllMemberByRange(entityName));
            qFilterList.add(new QFilter("id", "in", set));
        } else {
            //filtered according to permissions and ranges
            qFilterList.add(new QFilter("id", "in", getAllMemberByRange(entityName)));
        }
        // Members stored as labels can't be picked, which matches the check the confirm button
        // runs.
        qFilterList.add(new QFilter("storagetype", "!=", StorageTypeEnum.LABEL.index));
        // The currency picker also hides the member numbered PC.
        if ("bcm_currencymembertree".equals(entityName)) {
            qFilterList.add(new QFilter("number", "!=", "PC"));
        }
        // Only leaf members may be chosen.
        qFilterList.add(new QFilter("isleaf", "=", "1"));
        // Limits the list to the dimension whose id afterCreateNewData stored for this row.
        qFilterList.add(new QFilter("dimension.id", "=", Long.valueOf(rowToNum.get(key))));
        showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
    }

    /**
     * Writes the member returned by a closed picker into the row whose index is read from the
     * selectrow cache entry, and then clears the isBeforeInit entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (closedCallBackEvent.getReturnData() != null) {
            // The returned data is expected to be a DynamicObject with an id. setItemValueByID
            // sets the member field of that row by id alone.
            this.getModel().setItemValueByID("member", ((DynamicObject) closedCallBackEvent.getReturnData()).getLong("id"), Integer.parseInt(this.getPageCache().get("selectrow")));
        }
        this.getPageCache().put("isBeforeInit", null);
    }

    /**
     * Attaches this plugin to the member field so that beforeF7Select runs each time its picker
     * opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ItemClassEdit fieldEdit = this.getView().getControl("member");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Any key other than bar_confirm, including bar_cancel, falls to the last branch and
        // closes the form without returning data.
        String key = ((Control) evt.getSource()).getKey();
        if ("bar_confirm".equals(key)) {
            // Stops with a tip when any row still has no member. The save below reads each
            // member's id and depends on that.
            String message = checkNotNuLll();
            if (StringUtils.isNotEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // The selections are written to bcm_pageselect before the label check that follows.
            updatePageDim();
            DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
            StringBuilder msg = new StringBuilder();
            // A one-element array is used because the lambda can't assign a captured local
            // variable.
            boolean[] hasLabel = new boolean[1];
            // Collects each row's member name and looks up its storage type by the row's id field,
            // which afterCreateNewData sets to the member id.
            dcs.forEach(e -> {
                msg.append(e.getString("member.name")).append(',');
                String entityname = e.getString("pagedim");
                QFilter qf = new QFilter("id", "=", Long.valueOf(e.getLong("id")));
                DynamicObject dot = QueryServiceHelper.queryOne(entityname, "storagetype", new QFilter[]{qf});
                if (dot != null && StorageTypeEnum.LABEL.getOIndex().equals(dot.getString("storagetype"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该维度成员组合中包含“标签”存储类型的成员。", "PageDimMemSetPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    hasLabel[0] = true;
                    // This return only ends the lambda for the current row. Later rows are still
                    // visited and can show the same error again.
                    return;
                }
            });
            if (hasLabel[0]) {
                return;
            }
            if (msg.length() > 0) {
                // Removes the trailing comma left by the loop.
                msg.deleteCharAt(msg.length() - 1);
            }
            // The parent receives the member names, template number and organization number joined
            // by double bars. For example, members A and B with template T1 and organization O1
            // give "A,B||T1||O1".
            msg.append("||").append(this.getPageCache().get("templatenumber")).append("||").append(this.getView().getFormShowParameter().getCustomParam("orgnumber").toString());
            this.getView().returnDataToParent(msg.toString());
            this.getView().close();
        } else {
            this.getView().close();
        }
    }

    /**
     * Kept as a single entry point for the confirm path and delegates to savePageSelect.
     */
    private void updatePageDim() {
        //修改设置的页面选择维度
        savePageSelect();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller must pass modelId as a Long, pkId (the template id) as a String, and orgid
        // and orgnumber. The model id is cached as a string because later events read the model
        // from the page cache.
        long modelId = (Long) getView().getFormShowParameter().getCustomParam("modelId");
        this.getPageCache().put(modelCacheKey, String.valueOf(modelId));
        this.getModel().setValue("model", modelId);
        DistributionDetailsSpreadLogic disUtil = new DistributionDetailsSpreadLogic();
        String orgNumber = (String) this.getView().getFormShowParameter().getCustomParam("orgnumber");
        String pkid = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        //所有是按范围取范围内id,存在的映射表按记录的去取
        Map<String, Set<String>> map = new HashMap<>(16);
        //userDimension default value
        Map<String, Set<String>> usermap = new HashMap<>(16);
        // Loads the template with its page member entries and its page property entries. Both
        // loops below read from these.
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(pkid));
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_templateentity", "id, number,pagemembentry, pagemembentry.pagemembid, pagemembentry.pagedimension,pagepropentry,pagepropentry.pagepropdim,pagepropentry.property,pagepropentry.membprop,pagepropentry.propbound", new QFilter[]{filter});
        DynamicObject pagememDy;
        // The template number is cached because the confirm message needs it after this event has
        // ended.
        this.getPageCache().put("templatenumber", dy.getString("number"));
        this.getModel().setValue("template", dy);
        QFilter filterx = new QFilter("template", "=", LongUtil.toLong(pkid));
        QFilter orgfilter = new QFilter("org", "=", this.getView().getFormShowParameter().getCustomParam("orgid"));
        // exitFlag is true when selections were saved before for this template and organization.
        // It decides whether rows start from the saved members or from defaults.
        boolean exitFlag = QueryServiceHelper.exists("bcm_pageselect", new QFilter[]{filterx, orgfilter});
        DynamicObject memberName;
        ItemClassTypeEdit itemClassTypeEdit = getControl("pagedim");
        //item name/number
        List<ComboItem> litem = new ArrayList<>(10);
        // memberModelSet gathers the names of dimensions that already have a row, so the same name
        // never gets a second row. memberDimSet does the same for dimension numbers. idUserLong is
        // filled once with the user-defined member ids inside the template ranges.
        Set<String> memberModelSet = new HashSet<>(16);
        Set<String> memberDimSet = new HashSet<>(16);
        Set<Long> idUserLong = new HashSet<>(16);
        //set dim default value
        int row = 0;
        //初始化页面维度(跳过组织/财年/情景/期间)
        for (DynamicObject dimDy : dy.getDynamicObjectCollection("pagemembentry")) {
            pagememDy = null;
            // A template entry with a stored member loads that member from the dimension's own
            // entity. Without one, the Entity member of the model's entity tree is loaded instead.
            if (dimDy.getLong("pagemembid") != 0) {
                pagememDy = BusinessDataServiceHelper.loadSingle(dimDy.get("pagemembid"), dimDy.getString("pagedimension.membermodel"));
            }else{
                filter=new QFilter("number", "=", "Entity");
                QFilter filter2=new QFilter("model.id", "=", Long.valueOf(modelId));
                pagememDy= BusinessDataServiceHelper.loadSingle("bcm_entitymembertree","id,name,number",new QFilter[]{filter,filter2});
            }
            // Entity, fiscal year, scenario and period dimensions get no row. Fiscal year and
            // scenario fail the condition that follows, and period is skipped inside it.
            if (dimDy.getString("pagedimension.membermodel").equals("bcm_entitymembertree")) {
                continue;
            }
            if (!dimDy.getString("pagedimension.membermodel").equals("bcm_fymembertree") && !dimDy.getString("pagedimension.membermodel").equals("bcm_scenemembertree")) {
                if (dimDy.getString("pagedimension.membermodel").equals("bcm_periodmembertree")) {
                    continue;
                }
                // Finds the model's dimension whose number equals the page dimension number. On
                // its first user-defined call it also fills idUserLong, which is why usermap is
                // built only after this call.
                memberName = getNameByMemberModelAndModel(dimDy, "", modelId, memberModelSet, idUserLong);
                //存放useDefineName和usermap映射
                if (usermap.size() <= 0) {
                    DataCollectUtil.getDimNum(idUserLong, usermap);
                }
                String name = "";
                String number = "";
                String dimension = "";
                //单据有使用但是模型没有维度
                if (memberName != null) {
                    name = memberName.getString("name");
                    number = memberName.getString("number");
                    dimension = memberName.getString("id");
                }
                // add returns false for a name that already has a row. That entry then updates the
                // previous row (row - 1) instead of starting a new one.
                boolean isExit = memberModelSet.add(name);
                if (StringUtils.isEmpty(name)) {
                    isExit = false;
                }
                if (isExit) {
                    DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row);
                    ComboItem comboItem = new ComboItem(new LocaleString(name), dimDy.getString("pagedimension.membermodel"));
                    litem.add(comboItem);
                    rowDyObj.set("pagedim2", name);
                    rowToName.put(String.valueOf(row), name);
                    // Only the first row seen for a dimension number records its id and caches its
                    // number as definednum. defaultDefineMember reads definednum, so this must
                    // happen before the member is resolved.
                    isExit = memberDimSet.add(number);
                    if (isExit) {
                        rowToNum.put(String.valueOf(row), dimension);
                        //存放维度编码
                        this.getPageCache().put("definednum", number);
                    }
                    pagememDy = getExitPageSelect(disUtil, map, usermap, dy, exitFlag, row, dimDy, pagememDy);
                    // The combo value is the member entity name, which beforeF7Select later reads
                    // as the entity to query.
                    this.getModel().setValue("pagedim", dimDy.getString("pagedimension.membermodel"), row);
                    if (pagememDy != null) {
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", Long.valueOf(pagememDy.getLong("id")));
                        // rowEntity records which entity each filled row uses. The change-type
                        // branch below uses it to find rows to clear.
                        rowEntity.put(String.valueOf(row), dimDy.getString("pagedimension.membermodel"));
                    }
                    // createNewEntryRow returns the index of the new row, and that index becomes
                    // the row filled next.
                    row = this.getModel().createNewEntryRow(entryentity);
                } else {
                    pagememDy = getExitPageSelect(disUtil, map, usermap, dy, exitFlag, row, dimDy, pagememDy);
                    if (pagememDy != null) {
                        DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row - 1);
                        rowDyObj.set("member", pagememDy);
                        rowDyObj.set("id", Long.valueOf(pagememDy.getLong("id")));
                        this.getModel().setValue("pagedim", dimDy.getString("pagedimension.membermodel"), row - 1);
                    } else if (dimDy.getString("pagedimension.membermodel").equals("bcm_changetypemembertree")) {
                        for (Map.Entry<String, String> entry : rowEntity.entrySet()) {
                            int index = Integer.parseInt(entry.getKey());
                            if (entry.getValue().equals(dimDy.getString("pagedimension.membermodel"))) {
                                this.getModel().setValue("pagedim", dimDy.getString("pagedimension.membermodel"), index);
                                this.getModel().setValue("member", null, index);
                            }
                        }
                    }
                }
            }
        }
        Set<String> keys = new HashSet<>(16);
        //如果属性有维度模型的话,取该维度的叶子
        for (DynamicObject dimDy : dy.getDynamicObjectCollection("pagepropentry")) {
            String membermodel = dimDy.getString("pagepropdim.membermodel");
            getDProperty(dimDy, map);
            keys.add(membermodel);
        }
        for (String memModel : keys) {
            // With no page entry given, this returns the first model dimension for the entity
            // whose name has no row yet. Property dimensions already shown as page dimensions
            // therefore get no extra row.
            memberName = getNameByMemberModelAndModel(null, memModel, modelId, memberModelSet, idUserLong);
            if (memberName == null) {
                continue;
            }
            ComboItem comboItem = new ComboItem(new LocaleString(memberName.getString("name")), memModel);
            // nameToMem and the other maps are keyed by the new row index, as with the page
            // dimension rows.
            nameToMem.put(String.valueOf(row), memModel);
            rowToName.put(String.valueOf(row), memberName.getString("name"));
            rowToNum.put(String.valueOf(row), memberName.getString("id"));
            litem.add(comboItem);
            DynamicObject rowDyObj = this.getModel().getEntryRowEntity(entryentity, row);
            rowDyObj.set("pagedim2", memberName.getString("name"));
            this.getModel().setValue("pagedim", memModel, row);
            // With no starting member and no disUtil, only the numbers that getDProperty placed in
            // map decide the default. When nothing matches, the member is cleared.
            pagememDy = returnDefaultDim(row, memModel, null, null, dy.getLong("id"), map);
            if (pagememDy != null) {
                rowDyObj.set("member", pagememDy);
                rowDyObj.set("id", Long.valueOf(pagememDy.getLong("id")));
            } else {
                this.getModel().setValue("member", null, row);
            }
            row = this.getModel().createNewEntryRow(entryentity);
        }
        itemClassTypeEdit.setComboItems(litem);
        // Deletes the spare row that the last createNewEntryRow call left empty.
        this.getModel().deleteEntryRow(entryentity, row);
        this.getView().setEnable(Boolean.valueOf(false), new String[]{"template"});
        // Each map is written as JSON under the same literal keys that deserial reads. If writing
        // fails, the error is only logged and later events see no cached maps.
        try {
            this.getPageCache().put("rowEntity", JSONUtils.toString(rowEntity));
            this.getPageCache().put("propertys", JSONUtils.toString(propertys));
            this.getPageCache().put("nameToMem", JSONUtils.toString(nameToMem));
            this.getPageCache().put("rowToName", JSONUtils.toString(rowToName));
            this.getPageCache().put("rowToNum", JSONUtils.toString(rowToNum));
        } catch (IOException e1) {
            log.error("io error", e1);
        }
    }

    /**
     * Resolves a row's starting member. User-defined dimensions use the saved selection when one
     * exists and otherwise the default from usermap. With saved selections, other dimensions read
     * their saved member, except audit trail and process, which always go to returnDefaultDim.
     * With none saved, every dimension uses returnDefaultDim.
     */
    private DynamicObject getExitPageSelect(DistributionDetailsSpreadLogic disUtil, Map<String, Set<String>> map, Map<String, Set<String>> usermap, DynamicObject dy, boolean exitFlag, int row, DynamicObject dimDy, DynamicObject pagememDy) {
        if (dimDy.getString("pagedimension.membermodel").equals("bcm_userdefinedmembertree")) {
            if (exitFlag) {
                pagememDy = DataCollectUtil.exitPageSelect(row, this.getView(), pagememDy, exitFlag, (String) this.getView().getFormShowParameter().getCustomParam("pkId"));
            } else {
                pagememDy = DataCollectUtil.defaultDefineMember(dimDy.getString("pagedimension.number"), usermap, LongUtil.toLong(this.getPageCache().get(modelCacheKey)));
            }
        } else if (exitFlag) {
            String entity = dimDy.getString("pagedimension.membermodel");
            if (!entity.equals("bcm_audittrialmembertree") && !entity.equals("bcm_processmembertree")) {
                //将货币改为可编辑
                if (entity.equals("bcm_currencymembertree")) {
                    EntryGrid entry = getControl(entryentity);
                    // The third column of the entry grid is enabled on this row so the currency
                    // member can be edited. defaultProcess and defaultAuditTrail disable the same
                    // column.
                    BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
                    cur.setEnable("", true, row);
                    pagememDy = DataCollectUtil.exitPageSelect(row, this.getView(), pagememDy, exitFlag, (String) this.getView().getFormShowParameter().getCustomParam("pkId"));
                } else {
                    pagememDy = DataCollectUtil.exitPageSelect(row, this.getView(), pagememDy, exitFlag, (String) this.getView().getFormShowParameter().getCustomParam("pkId"));
                }
            } else {
                pagememDy = returnDefaultDim(row, dimDy.getString("pagedimension.membermodel"), disUtil, pagememDy, dy.getLong("id"), map);
            }
        } else {
            pagememDy = returnDefaultDim(row, dimDy.getString("pagedimension.membermodel"), disUtil, pagememDy, dy.getLong("id"), map);
        }
        return pagememDy;
    }

    /**
     * Blocks the single-member picker with an error until a model is set on the form.
     */
    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        DynamicObject modelF7 = (DynamicObject) this.getModel().getValue("model");
        if (modelF7 == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "PageDimMemSetPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * get dimension name by modelId and  membermodel
     */
    private DynamicObject getNameByMemberModelAndModel(DynamicObject dimpy, String entityName, long modelId, Set<String> memberModelSet, Set<Long> idlong) {
        if (dimpy != null) {
            entityName = StringUtils.isEmpty(entityName) ? dimpy.getString("pagedimension.membermodel") : entityName;
        }
        QFilter filter1 = new QFilter("membermodel", "=", entityName);
        QFilter filter2 = new QFilter("model.id", "=", Long.valueOf(modelId));
        String name = "";
        //匹配维度(用维度编码)
        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_dimension", "name,number,id", new QFilter[]{filter1, filter2});
        if (dys != null && dys.length > 0) {
            if (entityName.equals("bcm_userdefinedmembertree") && idlong.size() <= 0) {
                DynamicObject dyy = BusinessDataServiceHelper.loadSingle(this.getView().getFormShowParameter().getCustomParam("pkId"), "bcm_templateentity");
                TemplateModel template = new TemplateModel();
                template.loadDynaObj2Model(dyy);
                for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
                    if (pde.getDimension().getMemberEntityNumber().equals("bcm_userdefinedmembertree")) {
                        for (Member member : pde.getMembers()) {
                            idlong.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(entityName, member.getId(), member.getScope(), String.valueOf(modelId), DetailTypeEnum.OTHERS));
                        }
                    }
                }
            }
            for (DynamicObject dy : dys) {
                if (dimpy != null) {
                    if (dimpy.getString("pagedimension.number").equals(dy.getString("number"))) {
                        return dy;
                    }
                } else {
                    //判断维度成员所属维度是否已存在
                    if (!memberModelSet.contains(dy.getString("name"))) {
                        return dy;
                    }
                }
            }
        }
        return null;
    }

    //check save data is notNull
    private String checkNotNuLll() {
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        boolean isNull = false;
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                if (dy.getDynamicObject("member") == null) {
                    isNull = true;
                }
            }
        }
        if (isNull) {
            return ResManager.loadKDString("必录项不能为空。", "PageDimMemSetPlugin_3", "fi-bcm-formplugin", new Object[0]);
        } else {
            return "";
        }
    }

    /**
     * return default dimension
     */
    private DynamicObject returnDefaultDim(int row, String memberModel, DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        switch (memberModel) {
            case "bcm_accountmembertree":
                return defaultAccount();
            case "bcm_audittrialmembertree":
                return defaultAuditTrail(disUtil, pagememDy, templateId, map, row);
            case "bcm_changetypemembertree":
                return defaultChangeType(disUtil, pagememDy, templateId, map);
            case "bcm_userdefinedmembertree":
                return defaultDefineMember(disUtil, pagememDy, templateId, map);
            case "bcm_icmembertree":
                return defaultICEntity(disUtil, pagememDy, templateId, map);
            case "bcm_processmembertree":
                return defaultProcess(disUtil, pagememDy, templateId, row);
            case "bcm_rulemembertree":
                return defaultRule(disUtil, pagememDy, templateId, map);
            case "bcm_scenemembertree":
                return defaultScence(disUtil, pagememDy, templateId, map);
            case "bcm_currencymembertree":
                return defaultCurrency(disUtil, pagememDy, templateId, row);
            case "bcm_datasortmembertree":
                return defaultDataSort(disUtil, pagememDy, templateId, map);
            default:
                return null;
        }
    }

    private DynamicObject defaultAccount() {
        return null;
    }

    /**
     * The default scenario number comes from DimensionServiceHelper for this template and is kept
     * only if it falls inside the range numbers in map.
     */
    private DynamicObject defaultScence(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_scenemembertree", DimensionServiceHelper.getDefaultScenarioNumber(0L, templateId), map);
    }

    /**
     * Disables the third column on this row. A member already numbered EIRpt is kept. Otherwise
     * the model's EIRpt process member is loaded and returned only when it lies inside the
     * template's page range, and null is returned when it doesn't.
     */
    private DynamicObject defaultProcess(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, int row) {
        String pageDimNum = pagememDy != null ? pagememDy.getString("number") : null;
        EntryGrid entry = getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        if ("EIRpt".equals(pageDimNum)) {
            return pagememDy;
        }
        //默认取EIRpt流程成员(需在模板页面范围内)
        QFilter filter1 = new QFilter("number", "=", "EIRpt");
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey)));
        DynamicObject process = BusinessDataServiceHelper.loadSingle("bcm_processmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(templateId);
        if (TemplateRangeService.isInnerPageRange("bcm_processmembertree", templateModel, process.getLong("id"))) {
            return process;
        } else {
            return null;
        }
    }

    /**
     * Enables the third column on this row, keeps a starting member numbered DC, and otherwise
     * returns the model's DC currency member only when it lies inside the template's page range.
     */
    private DynamicObject defaultCurrency(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, int row) {
        EntryGrid entry = getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", true, row);
        if (pagememDy != null && "DC".equals(pagememDy.getString("number"))) {
            return pagememDy;
        }
        TemplateModel templateModel = ModelDataProvider.getTemplateModel(templateId);
        QFilter filter1 = new QFilter("number", "=", "DC");
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey)));
        DynamicObject currency = BusinessDataServiceHelper.loadSingle("bcm_currencymembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
        if (TemplateRangeService.isInnerPageRange("bcm_currencymembertree", templateModel, currency.getLong("id"))) {
            return currency;
        } else {
            return null;
        }
    }

    /**
     * Disables the third column on this row. When the model has an audit trail member whose long
     * number contains the EntityInput segment between ! separators, the default is the only leaf
     * in the page range, or null when the range holds zero or several leaves. Only when no such
     * member exists does it fall back to the EntityInput number.
     */
    private DynamicObject defaultAuditTrail(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map, int row) {
        //取录入下的叶子节点
        EntryGrid entry = getControl(entryentity);
        BasedataEdit cur = (BasedataEdit) entry.getItems().get(2);
        cur.setEnable("", false, row);
        QFilter filter1 = new QFilter("longnumber", "like", "%!EntityInput!%");
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
        if (dy != null) {
            filter1 = new QFilter("id", "in", getAllMemberByRange("bcm_audittrialmembertree"));
            filter2 = new QFilter("isleaf", "=", 1);
            DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_audittrialmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2});
            if (dys.length == 1) {
                return dys[0];
            }
            return null;
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_audittrialmembertree", "EntityInput", map);
    }

    /**
     * With a change-type dimension in the model, the default goes through getDynamicObject with
     * EndingBalance. Without one, an empty DynamicObject is returned instead of null.
     */
    private DynamicObject defaultChangeType(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        //如果该模型下有变动类型维度便查找默认成员,否则返回空对象
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(this.getPageCache().get(modelCacheKey)))) {
            return getDynamicObject(disUtil, pagememDy, templateId, "bcm_changetypemembertree", "EndingBalance", map);
        }
        return new DynamicObject();
    }

    private DynamicObject defaultICEntity(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_icmembertree", "ICNone", map);
    }

    private DynamicObject defaultRule(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_rulemembertree", "PRCGAAP", map);
    }

    private DynamicObject defaultDataSort(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_datasortmembertree", "Actual", map);
    }

    /**
     * Finds the level-1 member of the dimension whose number is cached as definednum and appends
     * None to its number, so a member numbered X gives XNone. When no such member exists the
     * number stays empty.
     */
    private DynamicObject defaultDefineMember(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, Map<String, Set<String>> map) {
        //Defined number
        QFilter filter1 = new QFilter("level", "=", 1);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(this.getPageCache().get(modelCacheKey)));
        QFilter filter3 = new QFilter("dimension.number", "=", this.getPageCache().get("definednum"));
        String noneNumber = "";
        DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_userdefinedmembertree", "id,number,dimension,name", new QFilter[]{filter1, filter2, filter3});
        if (dy != null) {
            noneNumber = dy.getString("number") + "None";
        }
        return getDynamicObject(disUtil, pagememDy, templateId, "bcm_userdefinedmembertree", noneNumber, map);
    }

    /**
     * get dynamicObject by logic
     */
    private DynamicObject getDynamicObject(DistributionDetailsSpreadLogic disUtil, DynamicObject pagememDy, long templateId, String memberModel, String number, Map<String, Set<String>> map) {
        Long modelid = LongUtil.toLong(this.getPageCache().get(modelCacheKey));
        if (pagememDy != null) {
            long pageDimId = pagememDy.getLong("id");
            String pageDimNum = pagememDy.getString("number");
            // The range is computed from the starting member's bound in the template, resolved
            // with the parent method, and returns member numbers.
            Set<String> boundSet = disUtil.chooseMethodByRange(memberModel, DataCollectUtil.getMemberBound(pageDimId, templateId, modelid), pageDimId, pageDimNum, String.valueOf(modelid), "parent");
            //记录该维度范围内的成员编码
            putAnyBound(boundSet, memberModel, map);
        }
        //变动类型: 同时有期末余额和本年累计时不取默认值,只有其一时取该成员
        if ("bcm_changetypemembertree".equals(memberModel) && map.get(memberModel) != null && MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelid))) {
            if (map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                return null;
            }
            if (map.get(memberModel).contains("EndingBalance") && !map.get(memberModel).contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "EndingBalance");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            }
            if (!map.get(memberModel).contains("EndingBalance") && map.get(memberModel).contains("YTD")) {
                QFilter filter1 = new QFilter("model.id", "=", modelid);
                QFilter filter2 = new QFilter("number", "=", "YTD");
                pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
                return pagememDy;
            }
        }
        // The default number is loaded from the model, but a range holding exactly one leaf
        // returns that leaf instead. For example, a range whose only leaf is L gives L even when
        // the default number names another member.
        if (map.get(memberModel) != null && map.get(memberModel).contains(number)) {
            QFilter filter1 = new QFilter("model.id", "=", modelid);
            QFilter filter2 = new QFilter("number", "=", number);
            pagememDy = BusinessDataServiceHelper.loadSingle(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});

            //范围内只有一个叶子成员时直接取该成员
            filter1 = new QFilter("id", "in", getAllMemberByRange(memberModel));
            filter2 = new QFilter("isleaf", "=", "1");
            DynamicObject[] dys = BusinessDataServiceHelper.load(memberModel, "id,number,dimension,name", new QFilter[]{filter1, filter2});
            if (dys.length == 1) {
                return dys[0];
            }

            return pagememDy;
        } else {
            return null;
        }
    }

    /**
     * 是否存在范围,如果存在合并范围内的成员
     */
    private void putAnyBound(Set<String> boundSet, String membermodel, Map<String, Set<String>> map) {
        if (map.get(membermodel) != null && map.get(membermodel).size() > 0) {
            map.get(membermodel).addAll(boundSet);
        } else {
            map.put(membermodel, boundSet);
        }
    }

    /**
     * get member id by range and template id
     */
    private Set<Long> getAllMemberByRange(String memberMdel) {
        String pkid = (String) this.getView().getFormShowParameter().getCustomParam("pkId");
        String modelid = this.getPageCache().get(modelCacheKey);
        Set<Long> pks = new HashSet<>(16);
        DynamicObject dyy = BusinessDataServiceHelper.loadSingle(pkid, "bcm_templateentity");
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyy);
        for (PageDimensionEntry pde : template.getPageDimensionEntries()) {
            if (pde.getDimension().getMemberEntityNumber().equals(memberMdel)) {
                for (Member member : pde.getMembers()) {
                    pks.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(memberMdel, member.getId(), member.getScope(), String.valueOf(modelid), DetailTypeEnum.OTHERS));
                }
            }
        }
        if (StringUtils.isNotEmpty(this.getPageCache().get("addBeforeF7SelectListener"))) {
            pks.removeAll(MemberPermHelper.getNoPermMembers(this.getPageCache().get("addBeforeF7SelectListener").trim()));
        }
        return pks;
    }

    /**
     * get member ids by property bound
     */
    private Set<Long> getDProperty(DynamicObject property, Map<String, Set<String>> map) {
        String modelid = this.getPageCache().get(modelCacheKey);
        //自定义范围取
        int properBound = property.getInt("propbound");
        String membermodel = property.getString("pagepropdim.membermodel");
        long membpropid = property.getLong("membprop.id");
        new DistributionDetailsSpreadLogic();
        Set<Long> ids = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(membermodel, membpropid, property.getString("membprop.number"), properBound, modelid, DetailTypeEnum.OTHERS);
        if (ids.size() > 0) {
            propertys.put(membermodel, ids);
            putMemNumToMap(ids, membermodel, map);
        }
        return ids;
    }

    /**
     * Turns the ids into member numbers within the cached model and merges them into map. When
     * nothing is found, map is left unchanged.
     */
    private void putMemNumToMap(Set<Long> ids, String membermodel, Map<String, Set<String>> map) {
        Set<String> boundSet = new HashSet<>(16);
        String modelid = this.getPageCache().get(modelCacheKey);
        QFilter filter1 = new QFilter("id", "in", ids);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(modelid));
        DynamicObjectCollection dcs = QueryServiceHelper.query(membermodel, "number", new QFilter[]{filter1, filter2});
        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                boundSet.add(dy.getString("number"));
            }
            putAnyBound(boundSet, membermodel, map);
        }
    }

    /**
     * update picked dimensionMember range
     */
    public void savePageSelect() {
        DynamicObjectCollection dcs = this.getModel().getEntryEntity(entryentity);
        List<DynamicObject> list = new ArrayList<>(10);
        Map<String, DynamicObject> map = new HashMap<>(16);
        QFilter filter = new QFilter("template", "=", LongUtil.toLong((String) this.getView().getFormShowParameter().getCustomParam("pkId")));
        QFilter orgfilter = new QFilter("org", "=", this.getView().getFormShowParameter().getCustomParam("orgid"));

        DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_pageselect", "id,dimension,member", new QFilter[]{filter, orgfilter});
        if (dys != null && dys.length > 0) {
            for (DynamicObject dyObj : dys) {
                // Saved records are indexed by dimension number so each row can find the record
                // for its dimension.
                map.put(dyObj.getString("dimension.number"), dyObj);
            }
        }

        if (dcs != null && dcs.size() > 0) {
            for (DynamicObject dy : dcs) {
                if (dys != null && dys.length > 0) {
                    // The row's dimension is resolved from its member id and member entity. That
                    // dimension's number then selects the existing record.
                    DynamicObject dyDim = DataCollectUtil.getDim(dy.getDynamicObject("member").getLong("id"), dy.getString("pagedim"));
                    DynamicObject dyObj = map.get(dyDim.getString("dimension.number"));
                    if (dyObj == null) {
                        dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
                        dyObj.set("template", this.getView().getFormShowParameter().getCustomParam("pkId"));
                        dyObj.set("org", this.getView().getFormShowParameter().getCustomParam("orgid"));
                    }
                    dyObj.set("dimension", dyDim.getDynamicObject("dimension"));
                    dyObj.set("member", Long.valueOf(dy.getDynamicObject("member").getLong("id")));
                    list.add(dyObj);
                } else {
                    DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_pageselect");
                    dyObj.set("dimension", DataCollectUtil.getDim(dy.getDynamicObject("member").getLong("id"), dy.getString("pagedim")).getDynamicObject("dimension"));
                    dyObj.set("member", Long.valueOf(dy.getDynamicObject("member").getLong("id")));
                    dyObj.set("template", this.getView().getFormShowParameter().getCustomParam("pkId"));
                    dyObj.set("org", this.getView().getFormShowParameter().getCustomParam("orgid"));
                    list.add(dyObj);
                }
            }
            BusinessDataServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());
        }
    }

    /**
     * Replaces each row map with the page cache copy only when that entry is non-empty, so fields
     * not yet cached keep their current values. A read error is logged, and the fields already
     * read stay as they are.
     */
    private void deserial() {
        try {
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToNumCacheKey))) {
                rowToNum = JSONUtils.cast(this.getPageCache().get(rowToNumCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowToNameCacheKey))) {
                rowToName = JSONUtils.cast(this.getPageCache().get(rowToNameCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(propertysCacheKey))) {
                propertys = JSONUtils.cast(this.getPageCache().get(propertysCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(nameToMemCacheKey))) {
                nameToMem = JSONUtils.cast(this.getPageCache().get(nameToMemCacheKey), HashMap.class);
            }
            if (StringUtils.isNotEmpty(this.getPageCache().get(rowEntityCacheKey))) {
                rowEntity = JSONUtils.cast(this.getPageCache().get(rowEntityCacheKey), HashMap.class);
            }
        } catch (IOException e) {
            log.error("io error", e);
        }
    }
}
