package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.TreeEntryNewUtil;

/**
 * Form plugin for browsing dimension members as a tree entry or bill list; it also reacts to tree,
 * row selection, click and F7 events.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

    /**
     * Page cache key that holds the selected dimension id, read back when opening the view and
     * show-config forms.
     */
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    private static String SELET_ROWS = "selectRows";

    private static final String[] number = {"Entity", "Account", "Currency", "Scenario"};

    /**
     * Rebuilds the member tree for one dimension; extension dimensions only record their member
     * form and load nothing here.
     */
    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);

        if ("true".equals(getPageCache().get("isExtDim"))) {
            getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");
        // Separate copy because membEntityId is assigned twice and so cannot be captured by the
        // fetch lambda below.
        String menberentityid = membEntityId;
        getPageCache().put(memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);

        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        // 展开到2级的维度只查询1、2级成员
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        if (isVirtual) {
            // Only levels 1 and 2 are queried; the tree is collapsed below to match.
            memberFilters.add("level", "in", Arrays.asList(1, 2));
        }

        if ("bcm_entitymembertree".equals(menberentityid)) {
            // Entity members are kept only while bizchangerds.bizexpdate is empty.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }

        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters.toArray(), "dseq");

        // Loads members by id with the same fields and dseq order, but without the model, status
        // or level filters used for the first query.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return (DynamicObject[]) QueryServiceHelper.query(menberentityid, selectMemberFields, filters, "dseq").toArray(new DynamicObject[0]);
        };
        // With no members the method returns before the tree, column visibility or selection are
        // touched, so the previous display stays.
        if (members.size() == 0) {
            return;
        }

        if ("bcm_periodmembertree".equals(menberentityid)) {

            members.stream().forEach(dynamicObject -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                // 非数字开头的数据不处理
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf("月"));
                    String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
                    String expmouth = expdate.substring(0, expdate.indexOf("月"));
                    String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));

                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    // Dates are cleared only when both months are "0"; if just one is zero both
                    // are still converted.
                    if ("0".equals(effmouth) && "0".equals(expmouth)) {
                        // 起止月份都为0时清空日期
                        dynamicObject.set("effdate", "");
                        dynamicObject.set("expdate", "");
                    } else {
                        dynamicObject.set("effdate", neweffdate);
                        dynamicObject.set("expdate", newexpdate);
                    }
                }
            });
        }

        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);

        TreeEntryGrid treeEntry = getControl("treeentryentity");
        String keepTree = (String) getPageCache().get("keepTree");
        updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);
        // Virtual trees start collapsed with the first row expanded; otherwise "keepTree" = "true"
        // leaves the current collapse state alone.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            // 默认展开第一行
            treeEntry.expandOne(0);
        } else if (!"true".equals(keepTree)) {
            treeEntry.setCollapse(false);
        }

        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        // All property columns are hidden first, then only those of this member entity are shown
        // again, so columns from an earlier dimension do not linger.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());

        if (!"true".equals(keepTree)) {
            // Expanded ids are forgotten unless the tree is meant to be kept.
            getPageCache().put("expendIds", null);
        }
        // The "cycle" key is hidden on the client for every dimension except DataType.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
        }

        // The first row is selected after each rebuild.
        treeEntry.selectRows(0);
    }

    protected void buildMemberList() {
        BillList billlist = getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", getModelId());
        // Shared-storage members are excluded; rows sort by level, then dseq.
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        billlist.setClearSelection(Boolean.TRUE);
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }

    /**
     * 打开维表数据视图
     */
    private void dimensionAccView() {
        String dimensionID = (String) getPageCache().get(dimensionCacheKey);
        String modelID = (String) getPageCache().get("KEY_MODEL_ID");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 打开提示信息页面
     */
    private void openTipForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensionoperation");
        parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
        this.getView().showForm(parameter);
    }

    /**
     * Keeps selection consistent with the hierarchy: a newly selected row pulls in all its
     * descendants, and a deselected row drops its descendants and every ancestor.
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        Set<Integer> appear = new HashSet<Integer>();
        Set<Integer> disappear = new HashSet<Integer>();
        HashSet<Integer> newRows = new HashSet<>(evt.getNewRows());
        HashSet<Integer> oldRows = new HashSet<>(evt.getOldRows());

        //出现的行
        HashSet<Integer> appearRows = new HashSet<>();
        //消失的行
        HashSet<Integer> disappearRows = new HashSet<>();
        appearRows.addAll(newRows);
        appearRows.removeAll(oldRows);

        disappearRows.addAll(oldRows);
        disappearRows.removeAll(newRows);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        ArrayListMultimap<Long, Long> parentChildMap = ArrayListMultimap.create();
        Map<Long, Long> idParentMap = new HashMap<>(16);
        Map<Long, Integer> idRowMap = new HashMap<>(16);
        Map<Integer, Long> rowIdMap = new HashMap<>(16);
        int index = 0;
        // Row numbers are positions in the entry collection, so these maps are only valid for the
        // current entry contents.
        for (DynamicObject dyn : treeentryentity) {
            idRowMap.put((Long) dyn.getLong("id"), index);
            rowIdMap.put(index, (Long) dyn.getLong("id"));
            parentChildMap.put((Long) dyn.getLong("pid"), (Long) dyn.getLong("id"));
            idParentMap.put((Long) dyn.getLong("id"), (Long) dyn.getLong("pid"));
            index++;
        }

        // 该行下所有子节点都需要出现
        appearRows.forEach((row) -> addRow(appear, rowIdMap.get(row), parentChildMap, idRowMap));
        // 该行下所有子节点和所有父节点都需要消失
        disappearRows.forEach(row -> {
            addRow(disappear, rowIdMap.get(row), parentChildMap, idRowMap);
            disappearAllParent(disappear, rowIdMap.get(row), idParentMap, idRowMap);

        });

        // 出现的子节点行都需要加入选择
        if (appear.size() != 0) {
            newRows.addAll(appear);
            int[] rows = new int[newRows.size()];
            int i = 0;
            for (Iterator<Integer> iterator = newRows.iterator(); iterator.hasNext(); i++) {
                Integer row = iterator.next();
                rows[i] = row;
            }
            getPageCache().put(DimensionDisplayList.SELET_ROWS, SerializationUtils.toJsonString(rows));
            // newRows is a HashSet, so the focus row is whichever row it yields first, not
            // necessarily the lowest.
            treeEntryGrid.selectRows(rows, rows[0]);
        }

        if (disappear.size() != 0) {
            // The event's own new-row list is reduced in place.
            List<Integer> remainingRows = evt.getNewRows();
            remainingRows.removeAll(disappear);
            if (remainingRows.size() == 0) {
                // Everything was deselected, so an empty selection is sent.
                treeEntryGrid.selectRows(new int[] {}, 0);
            } else {
                int[] remainingRowsArray = new int[remainingRows.size()];
                int j = 0;
                for (Iterator<Integer> iterator = remainingRows.iterator(); iterator.hasNext(); j++) {
                    Integer row = iterator.next();
                    remainingRowsArray[j] = row;
                }
                getPageCache().put(DimensionDisplayList.SELET_ROWS, SerializationUtils.toJsonString(remainingRowsArray));
                treeEntryGrid.selectRows(remainingRowsArray, remainingRowsArray[0]);
            }
        }
    }

    /**
     * Walks up the pid chain; it stops at the first parent that is not a loaded row, such as a
     * root's pid.
     */
    private void disappearAllParent(Set<Integer> disappear, Long id, Map<Long, Long> idParentMap, Map<Long, Integer> idRowMap) {
        Long parent = idParentMap.get(id);
        if (parent != null) {
            Integer row = idRowMap.get(parent);
            if (row != null) {
                disappear.add(row);
                // 递归，上溯的父节点
                disappearAllParent(disappear, parent, idParentMap, idRowMap);
            }
        }
    }


    /**
     * Adds the row of id and, recursively, the rows of all its descendants.
     */
    public void addRow(Set<Integer> appear, Long id, ArrayListMultimap<Long, Long> parentChildMap, Map<Long, Integer> idRowMap) {
        appear.add(idRowMap.get(id));
        // ArrayListMultimap.get returns an empty list for an unknown key, so this check always
        // passes and leaves add only themselves.
        if (parentChildMap.get(id) != null) {
            List<Long> ids = parentChildMap.get(id);
            ids.stream().forEach(val -> addRow(appear, val, parentChildMap, idRowMap));
        }
    }

    /**
     * 将汇率表移到最后
     *
     * @param members
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(((DynamicObject) members.get(i)).getString("number"))) {
                rateEntity = (DynamicObject) members.get(i);
                members.remove(rateEntity);
            }
        }
        if (null != rateEntity) {
            members.add(rateEntity);
        }
    }

    /**
     * 初始化业务变更类型
     */
    private void initBizChangeType() {
        // Enabled types of this model that are default or have a non-zero change value are
        // combined with enabled types stored under model 0.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0")));
        filter.or(new QFilter("model", "=", 0l).and("enable", "=", "1"));
        String selectFields = "id,name,number,isdefault";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        // The TreeSet keeps one entry per number, so a number present under both models appears
        // once, and the list ends up sorted by number.
        List<DynamicObject> dcs = Arrays.stream(dyc).collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing(x -> x.getString("number")))), ArrayList::new));
        // Numbers reported by TreeEntryEntityUtil.isContainsNumber are not offered.
        dcs = dcs.stream().filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.getString("number"))).collect(Collectors.toList());
        // An in-memory "BD000" entry for disabling is appended last; it is not saved.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", LanguageUtil.getValue("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(dy);
        // Always true because of the entry added just above, so the combo items are always
        // replaced.
        if (dcs.size() > 0) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("bizchangetype");
            List<ComboItem> items = new ArrayList<ComboItem>(dcs.size());
            for (DynamicObject dynamicObject : dcs) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                items.add(new ComboItem(new LocaleString(name), number));
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 打开成员显示配置
     */
    private void openShowConfig() {
        String dimensionID = (String) getPageCache().get(dimensionCacheKey);
        // A dimension must be selected first.
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        // Only the entity member tree can be switched; other models get a "not supported" tip.
        if (!("bcm_structofextend".equals(membermodel)) && !("bcm_icmembertree".equals(membermodel)) && !("bcm_entitymembertree".equals(membermodel))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), new Object[] { dimension.getString("name") }));
            return;
        }
        if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), new Object[] { dimension.getString("name") }));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Defaults to tree mode when no page item has been cached.
        String showconfig = getPageCache().get("pageItem") != null ? (String) getPageCache().get("pageItem") : "show_tree";
        showParameter.setCustomParam("pageItem", showconfig);
        showParameter.setFormId("bcm_dim_showconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * In table mode only the Entity dimension reloads anything. In tree mode, Entity under CM
     * shows the consolidation tree with the left panel and edit buttons available; every other
     * case shows the plain tree with the left panel hidden.
     */
    private void buildMembersData(String dimensionNumber) {
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = getPageCache().get("pageItem");
        if ("show_table".equals(pageItem)) {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                treeOnClick(tree);
            }
        } else {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                buildCslTree();
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
                getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap");
            } else {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    /**
     * True only for period members referenced by a scene member's sceneperiod in this model; other
     * entities or an empty id set give false without a query.
     */
    private boolean checkScenePeriod(Set<String> memberIds, String entityId, String modelId) {
        if ("bcm_periodmembertree".equals(entityId) && !CollectionUtils.isEmpty(memberIds)) {
            QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter filter2 = new QFilter("sceneperiod.fbasedataid", "in", LongUtil.toLongList(memberIds));
            return QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[] { filter1, filter2 });
        }
        return false;
    }


}
