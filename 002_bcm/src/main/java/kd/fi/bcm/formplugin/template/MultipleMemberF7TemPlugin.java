/*
 * Runs a multi-member selection dialog on top of MultipleMemberF7BasePlugin, with a second layout
 * for intercompany-type signs (those accepted by isICBoolean). In that layout the dimension tree
 * gives way to a left tree of bcm_icmembertree group nodes and a bill list. The list's filter is
 * rebuilt from the clicked node id cached under TREELEFTNODECLICK, the "ictype" combo and the
 * includesubordinates flag. afterCreateNewData restores an earlier selection into the entry rows,
 * from a custom parameter or from the parent page cache in the bcm case. Clicks either reorder
 * entryentity1 rows or add list rows to the selection; the rest goes to the base class.
 */
package kd.fi.bcm.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.formop.Close;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.ApplicationUtils;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.MultipleMemberF7BasePlugin;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.spread.common.util.StringUtil;

public class MultipleMemberF7TemPlugin extends MultipleMemberF7BasePlugin {
    private static final String TREELEFT = "treeleft";
    private static final String TREELEFTNODECLICK = "treeleftnodeclick";
    private static final String BILLLISTAP = "billlistap";
    private static final String NUMBER = "number";  //成员编号
    private static final String MODEL = "model";
    private static final String LONG_NUMBER = "longnumber";
    private static final String CSLSCHEME = "cslscheme";
    private static final String SCOPE = "scope";  // 数据源范围
    private static final String RADIO = "radio";  // 单选框
    private static final String MEMBER_TREE_AP = "membertreeap"; //维度树
    private static final String ENTRY_ENTITY1 = "entryentity1"; //选中数据单据体
    private static final String ID = "id";  //成员ID
    private static final String NAME = "name";  //成员名称
    private static final String IS_FIRST = "isFirst"; // 首次加载
    /**
     * Stays 0 until initModelId finds a non-empty model id in the bcm case. Filters that read this
     * field directly use whatever value the latest initModelId call left behind, which is why the
     * listeners call it first.
     */
    private long modelId = 0;

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl(BILLLISTAP);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // Computed once per initialize and captured by the lambda below. afterCreateNewData ends
        // by writing "no" under this same key, so only the first load sees true and gets the
        // InternalCompany default filter.
        boolean isFirst = this.getView().getPageCache().get(IS_FIRST) == null;
        // 内部实体、内部交易对象、内部控制对象
        if (isICBoolean(sign)) {
            billList.addSetFilterListener(event -> {
                // Holds the left-tree node id serialized by treenodeClick1; it is empty until a
                // node is clicked.
                String serial = this.getPageCache().get(TREELEFTNODECLICK);
                initModelId();
                QFilter qFilter;
                if (StringUtils.isNotEmpty(serial)) {
                    long id = (long) ObjectSerialUtil.deSerializedBytes(serial);
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree", NUMBER);
                    String number = dy == null ? "" : dy.getString(NUMBER);
                    qFilter = new QFilter(MODEL, "=", modelId);
                    // Keeps members whose long number contains the node number followed by '!',
                    // plus the node row itself. Example: clicking node "G1" keeps "Root!G1!E5" and
                    // "G1", but not "Root!G2!E5".
                    qFilter.and(new QFilter(LONG_NUMBER, "like","%" + number + '!' + "%"));
                    qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", modelId)));
                } else if (isFirst) {
                    // First load with no node clicked: the list opens on the direct children of
                    // the model's InternalCompany node, plus that node itself.
                    QFilter numberQf = new QFilter(NUMBER, "=", "InternalCompany");
                    QFilter modelQf = new QFilter(MODEL, "=", modelId);
                    qFilter = new QFilter(MODEL, "=", modelId);
                    DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id, number", new QFilter[]{modelQf, numberQf});
                    String number = dy.getString(NUMBER);
                    qFilter.and(new QFilter("parent", "=", dy.getLong(ID)));
                    qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", modelId)));
                } else {
                    // Later loads with no node clicked fall back to every member of the model.
                    qFilter = new QFilter(MODEL, "=", modelId);
                }
                event.getQFilters().add(qFilter);
                // Long number order lists parents before their descendants.
                event.setOrderBy(LONG_NUMBER);
            });
        } else if (billList != null) {
            billList.addSetFilterListener(event -> {
                initModelId();
                // modelId is read inside the listener because the listener runs when the list
                // loads, not when it is registered. Both conditions go into the filter list, so a
                // row has to satisfy both.
                QFilter qFilter = new QFilter(MODEL, "=", modelId);
                event.getQFilters().add(qFilter);
                event.getQFilters().add(new QFilter(ID, "=", 0L));
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four buttons reorder the selected rows; click() sends them to moveTop, moveUp,
        // moveDown and moveBottom.
        this.addClickListeners("btntop","btnup","btndown","btnbottom");
        TreeView treeLeft = this.getControl(TREELEFT);
        if (treeLeft != null) {
            treeLeft.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    // Caches the focused node's id and then re-filters the bill list.
                    treenodeClick1(treeLeft);
                }
            });
        }
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // getProperty returns null when the form has no includesubordinates field, so getValue is
        // only reached when the field exists.
        Object hasIncludesubordinates = this.getModel().getProperty("includesubordinates");
        if (isICBoolean(sign) && hasIncludesubordinates != null){
            // The flag is read once, at registration, and the listener below keeps that captured
            // value. treeRefresh reads the current value instead.
            boolean includeSubordinates = (boolean) this.getModel().getValue("includesubordinates");
            BillList billList = this.getControl(BILLLISTAP);
            // This listener comes on top of the one registered in initialize for the same signs.
            // Both add a condition to the same event's filter list.
            billList.addSetFilterListener(new SetFilterListener() {
                @Override
                public void setFilter(SetFilterEvent event) {
                    QFilter qFilter = addICEntityFilter(includeSubordinates);
                    event.getQFilters().add(qFilter);
                    event.setOrderBy(LONG_NUMBER);
                }
            });
        }
        BasedataEdit basedataEdit = this.getControl(CSLSCHEME);
        if (basedataEdit != null) {
            // Runs before the scheme F7 opens. When disableRateCls is set, the DefaultRateScheme
            // row is filtered out of the pick list.
            basedataEdit.addBeforeF7SelectListener((evt) -> {
                Object disObj = this.getFormCustomParam("disableRateCls");
                // A missing parameter counts as false, and so does any text other than "true"
                // (case ignored).
                boolean disableRateCls = disObj == null ? false : Boolean.parseBoolean(disObj.toString());
                if (disableRateCls) {
                    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
                    QFilter qf = new QFilter("number", "!=", "DefaultRateScheme");
                    lsp.getListFilterParameter().setFilter(qf);
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        // A scheme passed by the caller is preset into the field before anything else runs.
        if (this.getView().getFormShowParameter().getCustomParam("cslscheme") != null) {
            this.getModel().setValue(CSLSCHEME,this.getView().getFormShowParameter().getCustomParam("cslscheme"));
        }
        // 适配数据源范围参数
        setScope();
        initModelId();
        //根据交易对象切换维度树展示方式
        setICEntityVisual(sign);
        if (isICBoolean(sign)) {
            this.initLeftTree();
        }
        // The restored selection is stored under the sign's own value as the parameter key.
        String filtervalue = (String) this.getFormCustomParam(sign);
        //bcm场景，过滤值为空时从父界面缓存读取，否则写入父界面缓存
        if(isBcm()){
            // The parent's page cache remembers the last selection for each sign, so the dialog
            // can reopen with it when the caller passes nothing.
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(filtervalue)){
                filtervalue = pageCache.get(sign);
            }else {
                pageCache.put(sign,filtervalue);
            }
        }
        List<Map<String, String>> membColl;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(filtervalue)) {
            // Each element is a map with id, number, name, scope and pid keys. Every id must be a
            // numeric string for the lookup below.
            membColl = SerializationUtils.fromJsonString(filtervalue, List.class);
            // 数据检查：用非合并组织的名称替换成员名称
            if ("bcm_checkmainpage".equals(getView().getFormShowParameter().getParentFormId())) {
                List<Long> idList = new ArrayList<>(membColl.size());
                for (Map<String, String> map : membColl) {
                    idList.add(Long.parseLong(map.get(ID)));
                }
                QFBuilder qfBuilder= new QFBuilder();
                qfBuilder.add(new QFilter(ID, "in", idList));
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree", "id,name,number,copyfrom,longnumber", qfBuilder.toArray());
                Map<String, Object> customData = (Map<String, Object>) getView().getFormShowParameter().getCustomParam("customData");
                Long periodId = (Long) customData.get("periodId");
                Long sceneId = (Long) customData.get("sceneId");
                Long yearId = (Long) customData.get("yearId");
                if (periodId != null && sceneId != null && yearId != null) {
                    DynamicObjectCollection noMerge = OrgServiceHelper.dealNoMergeOrgList(doc, getModelId(), sceneId, yearId, periodId);
                    if (noMerge != null && !noMerge.isEmpty()) {
                        for (DynamicObject dy : noMerge) {
                            for (Map<String, String> map : membColl) {
                                // Ids are compared as strings, and every matching map entry gets
                                // the new name, so duplicate ids are all updated.
                                if (dy.getString(ID).equals(map.get(ID))) {
                                    map.put(NAME, dy.getString(NAME));
                                }
                            }
                        }
                    }
                }
            }
            IDataModel model = this.getModel();
            int index = 0;
            for (Map<String, String> map : membColl) {
                Object tempScope = map.get(SCOPE);
                // A scope below 10000 becomes one entry row. The first scope of 10000 or more is
                // applied as a whole-range value to memrangdecombo instead, and the loop stops
                // there. Example: scopes "10", "10" and then "10000" give two rows, then switch
                // the panels.
                if (Integer.parseInt(tempScope.toString()) < 10000) {
                    index = model.createNewEntryRow(entryentity);
                    model.setValue(mid, map.get(ID), index);
                    model.setValue(mnum, map.get(NUMBER), index);
                    model.setValue(mname, map.get(NAME), index);
                    model.setValue(filltypevalue, tempScope, index);
                    model.setValue(pid, map.get("pid"), index);
                } else {
                    this.setValue("memrangdecombo", tempScope);
                    this.getView().setVisible(true, "memberpanel");
                    this.getView().setVisible(false, "flexpanelap2");
                    this.initEntryEntity();
                    break;
                }
            }
            //第一个元素是不是 系统成员
            if (!membColl.isEmpty() && SystemVarsEnum.isSystemVars(membColl.get(0).get(ID))) {
                this.getModel().setValue(RADIO, 40);
                this.refrushMember();
                this.getPageCache().remove("membername");
                this.setICEntityVisual("");
            } else if (!membColl.isEmpty() && membColl.get(0).get("pid") != null
                    && kd.bos.dataentity.utils.StringUtils.isNotEmpty(membColl.get(0).get("pid").trim())) {
                this.getModel().setValue(RADIO, 20);
                this.refrushMember();
                this.getPageCache().remove("membername");
                this.setICEntityVisual("");
            }
        }
        //底稿和RPA方案场景隐藏localradio选项
        if (isWorkPaper() || isRpaScheme()) {
            // Workpaper and RPA scheme callers do not get the localradio option.
            getView().setVisible(false,"localradio");
        }

        //bcm场景，参数是从父界面，父界面从缓存中拿
        if(isBcm()){
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            //行维度未缓存时，根据父界面的选中参数带出成员
            if(sign != null && pageCache.get(sign)==null && sign.startsWith("row") && !StringUtil.isEmptyString(pageCache.get("parentSelectedParam"))){
                // Picks the member tree entity from substrings of the sign; see
                // FromFieldKeyToFormIdentity.
                String entity = FromFieldKeyToFormIdentity(sign);
                String parentSelectedParam = pageCache.get("parentSelectedParam");
                if (!StringUtil.isEmptyString(parentSelectedParam)) {
                    Map<String, Object> temp = getSelected(parentSelectedParam, entity);
                    DynamicObjectCollection membColl1 = (DynamicObjectCollection) temp.get("dimensions");
                    Map<String, String> scope = (Map<String, String>) temp.get("scope");
                    IDataModel model = this.getModel();
                    int index = 0;
                    for (DynamicObject map : membColl1) {
                        index = model.createNewEntryRow(entryentity);
                        model.setValue(mid, map.get(ID), index);
                        model.setValue(mnum, map.get(NUMBER), index);
                        model.setValue(mname, map.get(NAME), index);
                        // Each row's scope comes from the parsed parameter keyed by the member id
                        // as a string, and pid is fixed at 1.
                        model.setValue(filltypevalue, scope.get(map.get(ID)+""), index);
                        model.setValue(pid, 1, index);
                    }
                }
            }

        }
        // Marks the page as loaded, so later initialize calls compute isFirst as false.
        this.getView().getPageCache().put("isFirst", "no");
    }

    /**
     * Applies only when the sign is the entity dimension number: the model's DefaultScheme with
     * nodetype "1" is preset into cslscheme if such a row exists, and other signs leave the field
     * as it is.
     */
    @Override
    protected void setCslscheme(DynamicObject dim) {
        String dimensionNumber = this.getView().getFormShowParameter().getCustomParam("sign").toString();
        if(DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
            QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
            qFilter.and(NUMBER, "=", "DefaultScheme");
            qFilter.and("nodetype", "=", "1");
            DynamicObject dataEnity = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
            if(dataEnity != null) {
                this.getModel().setValue(CSLSCHEME, dataEnity.getLong("id"));
            }
        }
    }

    /**
     * 设置弹出框的数据源范围
     */
    private void setScope() {
        String showScope = (String) this.getView().getFormShowParameter().getCustomParam("showScope");
        // showScope "1" cuts both range combos down to two choices, values "10" and "50".
        if(showScope != null && "1".equals(showScope)){
            ComboEdit comboEdit=(ComboEdit) this.getControl("memrangdecombo");
            List<ComboItem> data = new ArrayList<>(4);
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("仅自己", "MultipleMemberF7TemPlugin_0", "fi-bcm-formplugin", new Object[0])), "10"));
            data.add(new ComboItem(new LocaleString(ResManager.loadKDString("所有下级_含自己", "MultipleMemberF7TemPlugin_1", "fi-bcm-formplugin", new Object[0])), "50"));
            comboEdit.setComboItems(data);
            ComboEdit comboEdit2=(ComboEdit) this.getControl("filltypevalue1");
            comboEdit2.setComboItems(data);
        }
        String showScopesStr =(String) this.getView().getFormShowParameter().getCustomParam("showScopes");
        // showScopes is a serialized int array, and each value is turned into a combo item through
        // RangeEnum. This runs after the showScope branch, so when both parameters are given, this
        // list is the one kept.
        if(showScopesStr != null){
            int[] showScopes = (int[]) ObjectSerialUtil.deSerializedBytes(showScopesStr);
            List<ComboItem> data = new ArrayList<>(showScopes.length);
            for (int scope : showScopes){
                RangeEnum range = RangeEnum.getRangeByVal(scope);
                data.add(new ComboItem(new LocaleString(range.getName()), range.getValue() + ""));
            }
            ComboEdit comboEdit=(ComboEdit) this.getControl("memrangdecombo");
            comboEdit.setComboItems(data);

            ComboEdit comboEdit2=(ComboEdit) this.getControl("filltypevalue1");
            comboEdit2.setComboItems(data);
        }
    }

    /**
     * 根据父界面的选中参数获取成员及其范围
     */
    private Map<String, Object> getSelected(String parentSelectedParam, String entity) {
        // The parameter is split on the full-width comma, then each part on "_" into an id and a
        // scope, so every part must contain "_". Example: "101_10，102_50" gives ids [101, 102] and
        // scope {101=10, 102=50}.
        String[] cacheParam = parentSelectedParam.split("，");
        List<String> ids = new ArrayList<>(cacheParam.length);
        Map<String, String> scope = new HashMap<>(cacheParam.length);
        for (String id : cacheParam) {
            String[] params = id.split("_");
            scope.put(params[0], params[1]);
            ids.add(params[0]);
        }
        // The ids go into the "in" condition as strings. Only id, number and name are loaded,
        // since those are all the entry rows need.
        DynamicObjectCollection dimensions = QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{new QFilter(ID, "in", ids)});
        Map<String, Object> result = new HashMap<>(16);
        result.put("scope", scope);
        result.put("dimensions", dimensions);
        return result;
    }

    private String FromFieldKeyToFormIdentity(String fieldKey) {
        // The first matching substring wins, in this order, and no match returns null. Example:
        // "rowaccountbefore" maps to bcm_accountmembertree and "rowdim1" to
        // bcm_userdefinedmembertree.
        if (fieldKey.contains("accountbefore")) {
            return "bcm_accountmembertree";
        } else if (fieldKey.contains("changetypebefore")) {
            return "bcm_changetypemembertree";
        } else if (fieldKey.contains("multigaap")) {
            return "bcm_rulemembertree";
        } else if (fieldKey.contains("dim")) {
            return "bcm_userdefinedmembertree";
        }
        return null;
    }

    /**
     * 内部实体、内部交易对象、内部控制对象的展示框和交易类型下拉框的可见性
     */
    private void setICEntityVisual(String sign){
        // The two branches toggle the same four controls in opposite directions, so exactly one of
        // the two layouts is shown.
        if (isICBoolean(sign)) {
            this.getView().setVisible(false, MEMBER_TREE_AP);
            this.getView().setVisible(true,"splitcontainerap1");
            this.getView().setVisible(false, "flexpanelap31");
            this.getView().setVisible(true,"ictype");
        } else {
            this.getView().setVisible(true, MEMBER_TREE_AP);
            this.getView().setVisible(false,"splitcontainerap1");
            this.getView().setVisible(true, "flexpanelap31");
            this.getView().setVisible(false,"ictype");
        }
    }

    /**
     * True when the sign starts with bcm_icmembertree or contains the intercompany dimension
     * number, "mapdiminternalcompany" or "company", unless it also contains "mycompany". Example:
     * "oppcompany" is true and "mycompany" is false.
     */
    private boolean isICBoolean(String sign) {
        return sign != null && (sign.startsWith("bcm_icmembertree")
                || sign.contains(DimTypesEnum.INTERCOMPANY.getNumber())
                || sign.contains("mapdiminternalcompany")
                || sign.contains("company")) && !sign.contains("mycompany");
    }

    /**
     * 初始化模型ID
     */
    private void initModelId() {
        // Outside the bcm case modelId is left unchanged.
        if(isBcm()){
            IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
            // The parent page cache takes priority, and the form's custom parameter is the
            // fallback. A non-numeric value would make Long.parseLong throw.
            String str = pageCache.get("KEY_MODEL_ID");
            if(StringUtils.isEmpty(str)){
                str = this.getFormCustomParam("KEY_MODEL_ID") == null ? null : this.getFormCustomParam("KEY_MODEL_ID").toString();
            }
            if(StringUtils.isNotEmpty(str)){
                modelId = Long.parseLong(str);
            }
        }
    }

    /**
     * @Description 内部公司左树：查询节点，根节点存在时清空左树
     *
     */
    public void initLeftTree(){
        QFBuilder qfBuilder= new QFBuilder();
        qfBuilder.add(new QFilter(MODEL, "=", getModelId()));
        // Loads non-leaf nodes together with the ICOEntity and ICNone nodes. Sorting by level and
        // dseq puts parents before their children for the tree builder.
        qfBuilder.add(new QFilter("isleaf", "=", "0")).or(new QFilter(NUMBER,"in", new String[]{"ICOEntity","ICNone"}));
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_icmembertree", "id,name,number,parent,isleaf,storagetype,level,dseq", qfBuilder.toArray(),"level,dseq");
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // The tree is cleared and rebuilt only when the builder returns a root; otherwise the
        // existing nodes stay.
        if (root != null) {
            TreeView tree = this.getControl(TREELEFT);
            tree.deleteAllNodes();
            this.buildLeftTree(root);
        }
    }

    /**
     * @Description 左树构建成员
     *
     */
    protected void buildLeftTree(AbstractTreeNode<Object> root) {
        TreeView tree = (TreeView)this.getControl(TREELEFT);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // The 999 pass runs first and closes nodes; the later pass, called with 0, then
            // reopens the nodes it reaches, so its setting is the one that stays.
            nodeRoot.iterate(999, (v) -> {
                v.setIsOpened(false);
            });
            nodeRoot.iterate(0, (v) -> {
                v.setIsOpened(true);
            });
            if (root.getChildren() == null) {
                return;
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        switch (key) {
            // Radio "10" restores the layout that fits the sign. Any other value drops the rootid
            // custom parameter and always shows the plain member tree.
            case MultipleMemberF7TemPlugin.RADIO:
                String val = (String) this.getModel().getValue(MultipleMemberF7TemPlugin.RADIO);
                if (val.equals("10")) {
                    this.setICEntityVisual(sign);
                } else {
                    this.getView().getFormShowParameter().getCustomParams().remove("rootid");
                    this.getView().setVisible(true, "membertreeap");
                    this.getView().setVisible(false, "splitcontainerap1");
                    this.getView().setVisible(true,"flexpanelap31");
                    this.getView().setVisible(false,"ictype");
                }
                break;
            case "ictype":
                String ICType = (String)this.getModel().getValue("ictype");
                // Re-filters the bill list to the chosen transaction type.
                this.billListFilter(ICType);

        }

        // The base class runs after the layout has been switched.
        super.propertyChanged(e);
    }

    /**
     * @Description 根据交易类型过滤billlistap数据
     */
    private void billListFilter(String ICType) {
        initModelId();
        BillList billList = this.getControl(BILLLISTAP);
        //无权限的成员
        Set<Long> noPer = MemberPermHelper.getNoPermMembers("bcm_icmembertree", getModelId());
        //有交易类型时，按交易类型的下级过滤
        if(kd.bos.dataentity.utils.StringUtils.isNotEmpty(ICType)) {
            QFilter numberQf = new QFilter(NUMBER, "=", ICType);
            QFilter modelQf = new QFilter(MODEL, "=", modelId);
            QFilter qFilter = new QFilter(MODEL, "=", modelId);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id, number", new QFilter[]{modelQf, numberQf});
            String number = dy.getString(NUMBER);
            qFilter.and(new QFilter("parent", "=", dy.getLong(ID)));
            qFilter.and(new QFilter(ID, "not in", noPer));
            qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", modelId)));

            QFilter customFilter = this.getCustomFilter();
            if (customFilter != null) {
                qFilter.and(customFilter);
            }

            billList.getFilterParameter().getQFilters().add(qFilter);
        }else {
            // With no type chosen, the list shows all permitted members of the model.
            QFilter qFilter = new QFilter(MODEL, "=", modelId);
            qFilter.and(new QFilter(ID,"not in",noPer));
            billList.getFilterParameter().getQFilters().add(qFilter);
        }
        // The refresh reloads the list with the filters added above.
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        this.setCurrentTabPage();
        String key = ((Control)evt.getSource()).getKey();
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("sign");
        String val = (String) this.getModel().getValue(MultipleMemberF7TemPlugin.RADIO);
        // Add keys go to the selection path; every other key handles its own work and then reaches
        // super.click.
        if (!key.equals("addoneb") && !key.equals("addallb")) {
            if(key.equals("btntop")){
                this.moveTop();
            }else if(key.equals("btnup")){
                this.moveUp();
            }else if(key.equals("btndown")){
                this.moveDown();
            }else if(key.equals("btnbottom")){
                this.moveBottom();
            }else if(key.equals("btnok")){
                String resourceKey = (String) this.getView().getFormShowParameter().getCustomParam("resourceKey");
                DynamicObjectCollection entry = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                //审计痕迹和合并审计痕迹，只能选择一个
                if (("audittrail".equals(resourceKey) || "elimaudittrail".equals(resourceKey)) && entry.size() > 1) {
                    throw new KDBizException(ResManager.loadKDString("只能选择一条数据。", "MultipleMemberF7TemPlugin_3", "fi-bcm-formplugin", new Object[0]));
                }
            }
        } else {
            String showScope = (String) this.getView().getFormShowParameter().getCustomParam("showScope");
            // For entity and oppunit with showScope "1", adding is refused when a selected tree
            // node's text, before the first blank line, is "entity" (case ignored), which marks
            // the root organization.
            if(showScope != null && "1".equals(showScope) && ("entity".equals(sign) || "oppunit".equals(sign))){
                TreeView tree = (TreeView) this.getControl(MEMBER_TREE_AP);
                TreeView.TreeState treeState = tree.getTreeState();
                List<Map<String, Object>> selectedNodes = treeState.getSelectedNodes();
                for (Map<String, Object> node: selectedNodes) {
                    String text = node.get("text").toString();
                    String[] split = text.split("\n\n");
                    if ("entity".equalsIgnoreCase(split[0])) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择具体组织，不要选择根组织", "MultipleMemberF7TemPlugin_2", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // Stores the pressed add key in the page cache.
            this.getPageCache().put("key", key);
            //内部实体、内部交易对象、内部控制对象，移动处理
            if (isICBoolean(sign) && val.equals("10")){
                IDataModel model = this.getModel();
                DynamicObjectCollection doc = model.getEntryEntity(entryentity);
                String mlist = this.getPageCache().get("memberlist");
                // The result is not used here. The call throws when the list yields no members,
                // which stops the click.
                this.getSelectMembers(mlist, key);
                //首行不允许移动时直接返回
                if(doc.size()>0 &&!isAllowMove(doc.get(0),val)){
                    return;
                }
                this.MoveMember(mlist, key, model, doc, val);
                return;
            }
        }

        super.click(evt);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //点击关闭操作，缓存close操作
        if(args.getSource() instanceof Close){
            // Stores a close flag in the thread cache for the rest of this request.
            ThreadCache.put("close", true);
        }
    }

    @Override
    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        //内部实体、内部交易对象、内部控制对象，获取选中的成员
        String val = (String) this.getModel().getValue(MultipleMemberF7TemPlugin.RADIO);
        // Bill-list members are used only when the member model is bcm_icmembertree and the radio
        // is "10". An empty result throws so the user picks rows first; every other case uses the
        // base lookup.
        if (this.getPageCache().get("membermodel").startsWith("bcm_icmembertree") && val.equals("10")){
            List<Map<String, String>> selectMemList = getMemberList(key);
            if ( selectMemList!=null && selectMemList.size()>0){
                return selectMemList;
            }else {
                throw new KDBizException(ResManager.loadKDString("请先选择操作数据行。", "MultipleMemberF7TemPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return super.getSelectMembers(mlist, key);
    }

    protected List<Map<String, String>> getMemberList(String key) {
        //内部实体、内部交易对象、内部控制对象，获取选中的成员
        String val = (String) this.getModel().getValue(MultipleMemberF7TemPlugin.RADIO);
        if (this.getPageCache().get("membermodel").startsWith("bcm_icmembertree") && val.equals("10")){
            BillList billList = this.getControl(BILLLISTAP);
            // Gathers the primary keys of every row the list currently shows, not just the
            // selected ones.
            ListSelectedRowCollection lc = billList.getCurrentListAllRowCollection();
            // 列表当前的所有行
            Set<Long> ids = new HashSet<>();
            for (ListSelectedRow selectedRow : lc) {
                ids.add((Long)selectedRow.getPrimaryKeyValue());
            }
            QFBuilder qfBuilder= new QFBuilder();
            qfBuilder.add(new QFilter(ID, "in", ids));
            String selectFields = "id,name,number,parent,storagetype,longnumber,level,dseq";
            DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_icmembertree", selectFields, qfBuilder.toArray());
            List<Map<String, String>> billMemList = getMemberList(dcs, ID, NUMBER, NAME, "parent", "storagetype", null);
            List<Map<String, String>> selectmemberlist = new ArrayList<>();
            // "addoneb" re-queries only the selected rows. Any other key, such as "addallb",
            // returns every row the list shows.
            if ("addoneb".equals(key)) {
                //单个添加时只取列表选中行
                ListSelectedRowCollection lc2 = billList.getSelectedRows();
                Set<Long> selectIds = new HashSet<>();
                for (ListSelectedRow selectedRow : lc2) {
                    selectIds.add((Long)selectedRow.getPrimaryKeyValue());
                }
                qfBuilder= new QFBuilder();
                qfBuilder.add(new QFilter(ID, "in", selectIds));
                dcs = QueryServiceHelper.query("bcm_icmembertree", selectFields, qfBuilder.toArray());
                selectmemberlist = getMemberList(dcs, ID, NUMBER, NAME, "parent", "storagetype", null);
            } else {
                selectmemberlist = billMemList;
            }
            return selectmemberlist;
        }
        // null means the bill-list path does not apply.
        return null;
    }

    @Override
    protected String getPresetMemberOrder(){
        // Budget views order preset members by long number; the others keep the base order.
        if (ApplicationUtils.hasBudget(getView())){
           return LONG_NUMBER;
        }
        return super.getPresetMemberOrder();
    }

    protected void moveTop(){
        EntryGrid entry = this.getControl(ENTRY_ENTITY1);
        if(entry!= null ){
            // Focus row 0 is already at the top, and -1 means no focus, so both do nothing.
            // Example: rows A, B, C with focus 2 become C, A, B, and row 0 is selected.
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex > 0){
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null){
                    DynamicObject obj =  getModel().getEntryRowEntity(ENTRY_ENTITY1,rowIndex);
                    if (obj != null){
                        // The row object is removed and reinserted at the new index, so its values
                        // move with it and the selection follows.
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1,rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1,0,obj);
                        entry.selectRows(0);
                    }
                }
            }
        }
    }

    protected void moveUp(){
        EntryGrid entry = this.getControl(ENTRY_ENTITY1);
        if(entry!= null ){
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex > 0){
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                if (objs != null){
                    DynamicObject obj =  getModel().getEntryRowEntity(ENTRY_ENTITY1,rowIndex);
                    if (obj != null){
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1,rowIndex);
                        // Example: A, B, C with focus 2 become A, C, B, and row 1 is selected.
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1,rowIndex-1,obj);
                        entry.selectRows(rowIndex-1);
                    }
                }
            }
        }
    }

    protected void moveDown(){
        EntryGrid entry = this.getControl(ENTRY_ENTITY1);
        if(entry!= null ){
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0){
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                // The last row cannot move down. Example: A, B, C with focus 0 become B, A, C, and
                // row 1 is selected.
                if (objs != null && rowIndex < objs.size() - 1){
                    DynamicObject obj =  getModel().getEntryRowEntity(ENTRY_ENTITY1,rowIndex);
                    if (obj != null){
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1,rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1,rowIndex+1,obj);
                        entry.selectRows(rowIndex+1);
                    }
                }
            }
        }
    }

    protected void moveBottom(){
        EntryGrid entry = this.getControl(ENTRY_ENTITY1);
        if(entry!= null ){
            int rowIndex = entry.getEntryState().getFocusRow();
            if (rowIndex >= 0){
                DynamicObjectCollection objs = this.getModel().getEntryEntity(ENTRY_ENTITY1);
                // The last row, or no focus, does nothing. The row count is the same after delete
                // and append, so size minus 1 is the moved row's index. Example: A, B, C with
                // focus 0 become B, C, A, and row 2 is selected.
                if (objs != null && rowIndex < objs.size() - 1){
                    DynamicObject obj =  getModel().getEntryRowEntity(ENTRY_ENTITY1,rowIndex);
                    if (obj != null){
                        this.getModel().deleteEntryRow(ENTRY_ENTITY1,rowIndex);
                        this.getModel().createNewEntryRow(ENTRY_ENTITY1, obj);
                        entry.selectRows(objs.size()-1 );
                    }
                }
            }
        }
    }

    /**
     * 获取内部实体过滤
     */
    private QFilter addICEntityFilter(boolean includeSubordinates) {
        QFilter qFilter;
        //获取左树选中节点
        String serial = this.getPageCache().get(TREELEFTNODECLICK);
        qFilter = new QFilter(MODEL, "=", getModelId());
        // With a clicked node, includeSubordinates keeps descendants found by long number plus the
        // node itself. Otherwise only direct children through parent.id are kept, and an id with
        // no row leaves just the model condition.
        if (StringUtils.isNotEmpty(serial)){
            // Reverses the serialization done in treenodeClick1.
            long id = (long) deSerializedBytes(serial);
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, "bcm_icmembertree", "id,number");
            String number = dy == null ? "" : dy.getString(NUMBER);
            if (includeSubordinates) {
                qFilter.and(new QFilter(LONG_NUMBER, "like","%" + number + '!' + "%"));
                qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", getModelId())));
            } else {
                if (dy != null){
                    qFilter.and(new QFilter("parent.id", "=", dy.getLong(ID)));
                }
            }
        }else{
            //左树未选中节点时，按交易类型过滤
            Object ictypeValue = this.getModel().getValue("ictype");
            String ictype = ictypeValue == null ? "" : ictypeValue.toString();
            qFilter.and(new QFilter(NUMBER, "=", ictype));
            DynamicObject dynamicObject = StringUtils.isEmpty(ictype) ? null : QueryServiceHelper.queryOne("bcm_icmembertree", "id",qFilter.toArray() );
            if (dynamicObject == null) {
                return new QFilter(MODEL, "=", getModelId());
            }
            String number = this.getModel().getValue("ictype").toString();
            // The filter is rebuilt from scratch, so the number condition added before the lookup
            // is dropped. The result keeps the type node's direct children and the node itself.
            qFilter = new QFilter(MODEL, "=", modelId);
            qFilter.and(new QFilter("parent", "=", dynamicObject.getLong(ID)));
            qFilter.or(new QFilter(NUMBER, "=", number).and(new QFilter(MODEL, "=", modelId)));
        }
        return qFilter;
    }

    /**
     * @Description 左树，成员节点单击事件
     *
     */
    private void treenodeClick1(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        //获取选中节点
        if (state.getFocusNode() != null) {
            // The tree reports the node id as a string. When no node has focus, the previously
            // cached id stays in use.
            long id = Long.parseLong((String)state.getFocusNode().get(ID));
            this.getPageCache().put(TREELEFTNODECLICK, toByteSerialized(id));
        }
        treeRefresh();
    }

    /**
     * 根据内部实体获取billlistap的成员
     */
    private void treeRefresh() {
        BillList billList = this.getControl(BILLLISTAP);
        Object hasIncludesubordinates = this.getModel().getProperty("includesubordinates");
        // Forms without the includesubordinates field default to including subordinates.
        boolean includeSubordinates = hasIncludesubordinates == null ? true : (boolean) this.getModel().getValue("includesubordinates");
        QFilter qFilter = this.addICEntityFilter(includeSubordinates);
        // Replaces the list's filter with the one built from the node, type and flag.
        billList.setFilter(qFilter);
        billList.setOrderBy(LONG_NUMBER);
        billList.refresh();
    }
}
