package kd.fi.bcm.formplugin.dimension;
import com.google.common.cache.Cache;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Form plugin for the dimension list. The "treeviewap" tree holds dimensions, the
 * "treeentryentity" entry holds the members of the selected one, and the "cslschemetree" tree
 * holds consolidation schemes. State between requests is kept in the page cache under the keys
 * below.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
    /**
     * Close-callback key used when the dimension edit form is closed.
     */
    protected static String dimenRefreshKey = "research";
    /**
     * Close-callback key used when a member form is closed.
     */
    protected static String dimenMemRefreshKey = "memresearch";
    /**
     * Page-cache key for the id of the selected dimension. Member forms receive it as "nodeId".
     */
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";
    private static String allshowrowid = "allshowrowid";
    private static String rowlist = "rowlist";
    private static String rowcount = "rowcount";

    protected Set<Long> hasPermMembId = null;

    // Hyperlink click: open the member form or the dimension form
    @Override
    public void hyperLinkClick(HyperLinkClickEvent arg0) {
        super.hyperLinkClick(arg0);
        // Row data of the clicked node
        DynamicObject selectMember = (DynamicObject) this.getModel().getEntryRowEntity("treeentryentity", arg0.getRowIndex());
        selectMember.getLong("id");
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        String parentNumber = "";
        // The long number is the member's path joined by "!". For "Entity!A!B" the parent is "A".
        // A single segment leaves the parent empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(arg0, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent arg0, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        String dimensionID = (String) this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if (dimension != null) {
            // The id is looked up again by long number so that the form opens on the member record
            // of this dimension.
            long trueId = getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            // The member record is missing. Show an error, log a failed operation and stop without
            // opening any form.
            if (member == null) {
                // 向页面弹出提示数据错误
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[]{}), data.getLong("id"),
                                memberId));
                this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusFail());
                return;
            }
            int level = member.getInt("level");
            // Level 1 is the dimension's own root row. Clicking it opens the dimension edit form,
            // not a member form.
            if (1 == level) {
                // 若维度点击，则只弹出维度编辑框
                // 打开表单参数对象
                Map<String, Object> openParameter = new HashMap<>(4);
                // 单据标识
                openParameter.put("formId", "bcm_dimension");
                // 主键ID
                openParameter.put("pkId", dimensionID);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                // 单据初始化时,可设置为新增态,编辑态,浏览态
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("dimensionId", dimensionID);
                // 标题
                showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimensionDisplayList_128", "fi-bcm-formplugin", new Object[]{}));
                // 弹出框
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 框刷新
                CloseCallBack closeCallBack = new CloseCallBack(this, DimensionDisplayList.dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                // 打开框方法
                this.getView().showForm(showParameter);
            } else {
                String modelId = (String) this.getPageCache().get("KEY_MODEL_ID");
                String issysmember = member.getString("issysmember");
                // 维度成员点击
                DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
                showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
            }
        }


        // This is logged as success after either form opens, and also when the dimension query
        // returns null. Only a missing member returns before it.
        this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusSuccess());
    }

    /**
     * 取成员的真实id：按维度和长编码再查一次，查不到时返回原id
     *
     * @return 真实id
     */
    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        // Intercompany members are not looked up again. The id from the row is used as is.
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }
        // 判断穿透的单据是否为父子结构 && 长编码是否以Entity开头
        String trueLongNumber = data.getString("longnumber");
        // Entity long numbers are stored with an "Entity" root. A row path such as "A!B" is looked
        // up as "Entity!A!B". A path that already starts with Entity is left unchanged.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber) && !"Entity".equalsIgnoreCase(trueLongNumber.split("!")[0])) {
            trueLongNumber = "Entity" + "!" + trueLongNumber;
        }
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));
        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null) {
            return loadDy.getLong("id");
        }
        // No match by dimension and long number falls back to the id from the row.
        return memberId;
    }

    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // The page id combines this page's id with the member id, so different members get
        // different page ids.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        // 设置打开成员参数
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        // 创建动态form
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        // 设置打开方式为嵌入
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // 若维度成员穿透由共享成员触发，则打开为VIEW状态
        if (type == DimNodeType.SHARE_V || this.isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslKey = "csltreenodeclick";
            String cslSchemeId = (String) this.getPageCache().get(cslKey);
            // Report models have no scheme dimension, so the default scheme replaces the clicked
            // one. modelId must parse as a long here.
            if (this.isRPT()) {
                // 知识模型没有方案维度，所以指定默认的方案
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));

            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);


        }
        showParameter.setPageId(pageId);

        // Every node type except STORE passes the localized "shared" label as "isstorage".
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[]{}));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", getView().getPageId());
        // 将当前选择的维度节点传至下级单据临时缓存
        showParameter.setCustomParam("nodeId", this.getPageCache().get(DimensionDisplayList.dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        // 是否点击维度
        showParameter.setCustomParam("pageItem", this.getPageCache().get("pageItem"));
        // 标题
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        // 框刷新
        CloseCallBack closeCallBack = new CloseCallBack(this, DimensionDisplayList.dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        // 打开框方法
        this.getView().showForm(showParameter);
    }

    /**
     * This is true only for the Entity dimension, and only when the focused scheme node's text
     * equals the DefaultRate name. No focused node gives false.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = this.getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode)) {
                return CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"));
            }
        }
        return false;
    }

    /**
     * 搜索
     *
     * @param searchText 查询关键字
     * @param searchType 查找方式
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchText, int searchType) {
        // 获取搜索节点Id
        TreeView tree = this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID = (String) this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        // The focused tree node takes precedence over the cached dimension id.
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        }
        String defaultModelId = (String) this.getPageCache().get("KEY_MODEL_ID");
        // Without a model no query is built. The user gets a tip instead.
        if (StringUtils.isEmpty(defaultModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        String entityName = (String) this.getPageCache().get(DimensionDisplayList.memberformCacheKey);
        QFilter qcf = new QFilter("model", "=", LongUtil.toLong(defaultModelId));
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        // 父子加上生效过滤
        if ("bcm_entitymembertree".equals(entityName)) {
            // Only entity members whose business change has no expiry date are searched.
            qcd.and(QFilter.isNull("bizchangerds.bizexpdate"));
            if (this.isCM()) {
                // 由于显示的时候是带上了条件的方案过滤的，只搜索条件方案下的法人数据
                TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
                // 选择根节点时查所有有权限的方案，否则只查所选方案
                if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                    QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                    qFilter.and("isenable", "=", "1");
                    DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
                    CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                    List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    // Id 0 is added so members without a scheme also match. For example, schemes
                    // 101 and 102 give "cslscheme in (101, 102, 0)".
                    cslschemeIds.add(0L);
                    qcd.and("cslscheme", "in", cslschemeIds);
                } else {
                    // A non-root node restricts the search to the scheme clicked last.
                    qcd.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
                }
            } else {
                if (isRPT()) {
                    qcd.and("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(defaultModelId)));
                }
            }
        }
        // 仅显示非作废的节点
        QFilter statusFilter = new QFilter("status", "!=", "A");

        QFilter[] memberFilters = new QFilter[]{qcf, qcd, statusFilter};
        String selectMemberFields = this.getSelectMemberFields(entityName);

        // Members fetched by id are ordered by level, then by dseq.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(entityName, selectMemberFields, filters, "level,dseq").toArray(new DynamicObject[]{});
        };

        List<String> properties = this.getProperties(entityName, null);

        TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
        String cslId = cslTree.getTreeState().getFocusNodeId();

        // 当前search缓存key,模型、树节点、方案、搜索字串
        String searchKey = this.getModelId() + dimensionID + cslId + searchText;
        // 缓存管理类
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch;
        // The loader runs only when the key is missing. Any failure while loading is rethrown as a
        // generic KDBizException.
        try {
            // 从缓存中load当前查询，如果不存在则使用createDimensionMemberSearch方法新建
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> this.createDimensionMemberSearch(entityName, fetch, properties, searchText, memberFilters));
            if (dimensionMemberSearch == null) {
                return;
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("search error, plase check. 搜索异常。", "DimensionDisplayList_130", "fi-bcm-formplugin", new Object[]{}));
        }

        // 判断维度是否变更
        if ("true".equals(this.getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // A non-empty result is a message for the user, such as "no match". Nothing is searched in
        // that case.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        // 查询未找到数据
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }
        // 获取行索引
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties, "treeentryentity");

        // -1 means no row in the entry matched.
        if (focusRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // 展开搜索到的成员节点
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
        // The change flag is cleared only after a hit. After a miss the next search also rewinds.
        this.getPageCache().put("dimensionChange", "false");

    }

    /**
     * 创建新的dimensionMemberSearch对象
     *
     * @param entityName    维度成员实体名称
     * @param fetch         StoredMemberFetch类
     * @param properties    指定字段集合
     * @param searchText    查询关键字
     * @param memberFilters 维度成员查询过滤条件
     */
    private DimensionMemberSearch createDimensionMemberSearch(final String entityName, final StoredMemberFetch fetch, final List<String> properties, final String searchText, final QFilter[] memberFilters) {
        String selectMemberFields = this.getSelectMemberFields(entityName);
        // All members that pass the filters are loaded in one query, with no ordering.
        DynamicObject[] members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[]{});
        return new DimensionMemberSearch(members, fetch, properties, searchText);
    }

    /**
     * Clears all search state: the row caches, the search box on both the client and the server,
     * the last search and selection keys, and the cached searches.
     */
    protected void DeleteSearchCache() {
        this.getPageCache().remove(DimensionDisplayList.allshowrowid);
        this.getPageCache().remove(DimensionDisplayList.rowlist);
        this.getPageCache().remove(DimensionDisplayList.rowcount);
        IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");
        this.getPageCache().remove("search");
        this.getPageCache().remove("lastsearch");
        this.getPageCache().remove("lastselect");
        // 删除DimensionMemberSearch缓存
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        // This removes every cached search, not only the keys of this page.
        dimensionMemberSearchLoadingCache.invalidateAll();
    }

    // notice: 点击事件控制
    protected void handleOnClickCommonEvent(String dimensionNum) {
        // Cached searches hold row positions of the old dimension, so they are dropped before the
        // view changes.
        this.DeleteSearchCache();
        AbstractGrid control = this.getControl("billlistap");
        // Null clears the grid's sort, previous condition and column filter.
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);

        // 清空剪切数据的缓存
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);

        // 解除上下移动按钮禁用
        editEnable(true);

        // notice: 根据不同的维度控制不同的权限
        if ("InternalCompany".equals(dimensionNum)) {
            // InternalCompany disables search and moving rows up or down.
            getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }

        // 实体下要控制可见按钮
        if ("Entity".equals(dimensionNum) && !isRPT()) {
            getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            getView().setVisible(false, new String[]{"baritemaddscheme"});
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            getView().setVisible(true, new String[]{"baritemaddshare"});
        }

        // 内部交易对手不能剪切和粘贴
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * Returns the focused node's id, or the cached id when no node has focus.
     */
    protected String getSelectDimensionId(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID;
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = (String) this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        }
        return dimensionID;
    }

    /**
     * 左侧维度节点点击事件
     *
     * @param tree 树控件
     */
    protected void treeOnClick(TreeView tree) {
        // 维度 ID
        String dimensionID = this.getSelectDimensionId(tree);
        // 删除原有FormView上FormModel上的数据
        this.getModel().deleteEntryData("treeentryentity");
        // 存入缓存
        this.getPageCache().put(DimensionDisplayList.dimensionCacheKey, dimensionID);
        // The next search sees this flag and rewinds its find list.
        this.getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = (String) this.getPageCache().get("pageItem");
        if (dimension != null) {
            // Entity in table mode shows a flat list, and the structure-editing buttons are
            // disabled. Every other case builds the tree and enables them again.
            if ("show_table".equals(pageItem) && "bcm_entitymembertree".equals(dimension.getString("membermodel"))) {
                buildMemberList();
                this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel");
            } else {
                buildMemberTrees(dimension, dimensionID);
                this.getView().updateView("treeentryentity");
                this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel");
            }
        }
    }

    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {

        // The full entities are loaded before their sequence is updated.
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid,
                selectMemberFields, filters, null);

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }

    public Set<Long> getHasPermMembId(String modelId, String dimNumber, boolean isVirtual) {
        return hasPermMembId;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the model field are handled.
        if ("model".equals(e.getProperty().getName())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            if (modelId != null) {
                // Selecting the current model again returns early, so the trees and caches are not
                // rebuilt.
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                // This cached entry is removed because it belongs to the previous model.
                this.getPageCache().remove("notsysdim");
                // 将本体的选择维护到用户选择
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                // 将 modelId 存入KEY_MODEL_ID
                this.getPageCache().put("KEY_MODEL_ID", modelId);

                // 删除原有dimension信息
                TreeView tree = this.getView().getControl("treeviewap");
                // 清空树节点
                tree.deleteAllNodes();

                // The dimension tree is rebuilt for the new model after the old nodes are removed.
                searchDimension(this.getTimer(), modelId);

                if (this.isCM()) {
                    // The previous scheme selection is dropped before the scheme tree is rebuilt
                    // for the new model.
                    this.getPageCache().remove("csltreenodeclick");
                    this.buildCslTree();
                }
                // The search condition is cleared on the client and the search key on the server,
                // so no stale text carries over to the new model.
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});

                Search search = this.getView().getControl("searchap");
                search.setSearchKey("");
                this.switchExtendsModelBtnMode();
            } else {
                // 取消模型的选择时恢复原模型
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }

        }
    }
}
