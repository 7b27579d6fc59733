/*
 * Drives a form for choosing several members of one dimension. afterCreateNewData finds the
 * dimension from the form's custom parameters, caches its id, member entity and number in the page
 * cache, and loads the member tree. The tree's members are also cached as JSON under 'memberlist',
 * which the add buttons read back to copy checked or all members into the entry grid. The range
 * combo switches between the member panel and flexpanelap2, and OK returns the entry rows to the
 * parent view. Subclasses change the query, order, member list and rules through the protected
 * methods.
 */
package kd.fi.bcm.formplugin.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

// Multi-member picker: a member tree on the left, the chosen members with their range in entryentity1.
public class MultipleMemberF7BasePlugin extends AbstractBaseFormPlugin {
    protected static final String MEMBERTREE = "membertreeap";
    protected static final String RANGECOMBO = "memrangdecombo";
    /**
     * Entry and column keys are fields rather than constants, so a subclass can point the same
     * logic at another grid; every read and write below goes through them.
     */
    protected String entryentity = "entryentity1";
    protected String mid = "mid1";
    protected String mnum = "mnum1";
    protected String mname = "mname1";
    protected String filltypevalue = "filltypevalue1";
    protected String pid = "pid1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addoneb", "addallb", "removeoneb", "removeallb", "btnok", "btncancel");
        TreeView tree = getControl(MEMBERTREE);
        if (tree != null) {
            // Clicking and checking both only record the node as the focused one, which
            // getSelectMembers falls back to when nothing is checked.
            tree.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent evt) {
                    memberNodeClick(evt);
                }
            });
            tree.addTreeNodeCheckListener(new TreeNodeCheckListener() {
                @Override
                public void treeNodeCheck(TreeNodeCheckEvent evt) {
                    memberNodeClick(evt);
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Resolved once and cached under 'modelid' for later reads on the page.
        String modelId = String.valueOf(pickerModelId());
        getPageCache().put("modelid", modelId);
        QFilter filter = new QFilter("model", "=", Long.parseLong(modelId));
        Object dimension = getFormCustomParam("dimension");
        Object dimensionId = getFormCustomParam("dimensionId");
        // The dimension is found by the first parameter present: 'dimension' as its dseq, then
        // 'dimensionId', then its number taken from 'sign'.
        if (dimension != null) {
            filter.and("dseq", "=", Integer.parseInt(dimension.toString()));
        } else if (dimensionId != null) {
            // the check template's account picker names its dimension by id (CheckTmplEditPlugin.showAccountMulTiF7)
            filter.and("id", "=", Long.parseLong(dimensionId.toString()));
        } else {
            filter.and("number", "=", getFormCustomParam("sign"));
        }
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel", filter.toArray());
        // With no matching dimension nothing is cached and the tree stays empty; setMenberTree
        // also returns early without 'dimensionid'.
        if (dim == null) {
            return;
        }
        // These cache entries must be written before setMenberTree, which reads 'dimensionid' and,
        // through getPresetMemberDoc, 'membermodel'; MoveMember later reads 'mnumber'.
        getPageCache().put("dimensionid", dim.getString("id"));
        getPageCache().put("membermodel", dim.getString("membermodel"));
        getPageCache().put("mnumber", dim.getString("number"));
        setCslscheme(dim);
        setDefaultState();
        setMenberTree();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Changing the selection mode drops the chosen rows and reloads the tree, so rows chosen
        // in the old mode are not kept under the new one.
        if ("radio".equals(key)) {
            initEntryEntity();
            refrushMember();
        } else if (RANGECOMBO.equals(key)) {
            Object scope = getModel().getValue(RANGECOMBO);
            // A scope of 10000 or more counts as a range: '10000' shows the member panel and hides
            // flexpanelap2, while '10' or an empty value does the reverse; a non-numeric value
            // makes parseInt throw.
            boolean range = scope != null && StringUtils.isNotEmpty(scope.toString()) && Integer.parseInt(scope.toString()) >= 10000;
            getView().setVisible(range, "memberpanel");
            getView().setVisible(!range, "flexpanelap2");
            if (range) {
                initEntryEntity();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        IDataModel model = getModel();
        switch (key) {
            case "addoneb":
            case "addallb":
                String val = (String) model.getValue("radio");
                DynamicObjectCollection doc = model.getEntryEntity(entryentity);
                // Only the first existing row is compared with the current mode; the rows are
                // cleared whenever the mode changes.
                if (!doc.isEmpty() && !isAllowMove(doc.get(0), val)) {
                    return;
                }
                MoveMember(getPageCache().get("memberlist"), key, model, doc, val);
                break;
            case "removeoneb":
                EntryGrid grid = getControl(entryentity);
                model.deleteEntryRows(entryentity, grid.getSelectRows());
                break;
            case "removeallb":
                initEntryEntity();
                break;
            case "btnok":
                Object scope = model.getValue(RANGECOMBO);
                // When a range scope is chosen and no rows exist, one row holding only the scope
                // is created so the parent still receives the choice; otherwise the rows are
                // returned as they are.
                if (scope != null && StringUtils.isNotEmpty(scope.toString()) && Integer.parseInt(scope.toString()) >= 10000
                        && model.getEntryEntity(entryentity).isEmpty()) {
                    int row = model.createNewEntryRow(entryentity);
                    model.setValue(filltypevalue, scope, row);
                }
                getView().returnDataToParent(model.getEntryEntity(entryentity));
                getView().close();
                break;
            case "btncancel":
                getView().close();
                break;
            default:
                break;
        }
        // The base click runs for every key, including after this view has been closed.
        super.click(evt);
    }

    @Override
    public long getModelId() {
        return pickerModelId();
    }

    /** The picker's model: its KEY_MODEL_ID, else the one its opener cached (KEY_MODEL_ID), else the usual sources. */
    private long pickerModelId() {
        // An empty string counts as missing at each step.
        String modelId = getFormCustomParam("KEY_MODEL_ID") == null ? null : getFormCustomParam("KEY_MODEL_ID").toString();
        if (StringUtils.isEmpty(modelId) && getView().getParentView() != null) {
            modelId = getView().getParentView().getPageCache().get("KEY_MODEL_ID");
        }
        return StringUtils.isEmpty(modelId) ? loadModelId() : Long.parseLong(modelId);
    }

    public boolean isBcm() {
        ApplicationTypeEnum app = getApplicationType();
        // True for the CM, RPT and PUB application types only.
        return app == ApplicationTypeEnum.CM || app == ApplicationTypeEnum.RPT || app == ApplicationTypeEnum.PUB;
    }

    protected boolean isWorkPaper() {
        // Matched by the parent form id, by two prefixes or one exact id; a view with no parent
        // form id is never a work paper.
        String parent = getView().getFormShowParameter().getParentFormId();
        return parent != null && (parent.startsWith("bcm_papertemplate") || parent.startsWith("bcm_workpaper")
                || "bcm_workingpaper".equals(parent));
    }

    protected boolean isRpaScheme() {
        String parent = getView().getFormShowParameter().getParentFormId();
        return parent != null && (parent.equals("bcm_isrpascheme") || parent.startsWith("bcm_rpascheme"));
    }

    protected void setCurrentTabPage() {
        Tab tab = getControl("tabap");
        if (tab != null && tab.getCurrentTab() != null) {
            // The current tab key is cached under 'currenttab' only when the tab control exists
            // and has a current tab.
            getPageCache().put("currenttab", tab.getCurrentTab());
        }
    }

    protected void setCslscheme(DynamicObject dim) {
        // The cslscheme control is shown only for the dimension numbered Entity and hidden for all
        // others.
        getView().setVisible("Entity".equals(dim.getString("number")), "cslscheme");
    }

    protected void setDefaultState() {
        getView().setVisible(true, "flexpanelap2");
        getView().setVisible(false, "memberpanel");
    }

    protected void initEntryEntity() {
        getModel().deleteEntryData(entryentity);
    }

    protected void refrushMember() {
        // The cached list is dropped and then rebuilt from a fresh query by setMenberTree.
        getPageCache().remove("memberlist");
        setMenberTree();
    }

    protected void setMenberTree() {
        String dimensionId = getPageCache().get("dimensionid");
        TreeView tree = getControl(MEMBERTREE);
        if (dimensionId == null || tree == null) {
            return;
        }
        DynamicObjectCollection doc = queryMember(dimensionId);
        List<Map<String, String>> members = getMemberList(doc, "id", "number", "name", "parent", "storagetype", null);
        // The hook runs before caching, so changes a subclass makes to the list reach both the
        // cache that the add buttons read and the tree.
        afterBuildDataList(members);
        getPageCache().put("memberlist", SerializationUtils.toJsonString(members));
        Set<String> ids = new HashSet<>();
        for (Map<String, String> m : members) {
            ids.add(m.get("id"));
        }
        List<TreeNode> nodes = new ArrayList<>(members.size());
        for (Map<String, String> m : members) {
            // A member whose parent was not loaded is hung under root '0': member 12 with parent
            // 3, when 3 is filtered out, appears at the top level rather than vanishing.
            String parent = ids.contains(m.get("parent")) ? m.get("parent") : "0";
            nodes.add(new TreeNode(parent, m.get("id"), m.get("number") + "\n\n" + m.get("name")));
        }
        // Existing nodes are cleared first, so a reload replaces the tree instead of adding to it.
        tree.deleteAllNodes();
        tree.addNodes(nodes);
    }

    protected DynamicObjectCollection queryMember(String dimensionid) {
        return getPresetMemberDoc(dimensionid);
    }

    protected DynamicObjectCollection getPresetMemberDoc(String dimensionid) {
        String entityName = getPageCache().get("membermodel");
        QFilter filter = new QFilter("dimension", "=", Long.parseLong(dimensionid));
        // Filters combine with AND: the dimension, the caller's serialized filter if any, then the
        // fiscal year or period ids.
        QFilter customFilter = getCustomFilter();
        if (customFilter != null) {
            filter.and(customFilter);
        }
        filterFyAndPeriod(filter, entityName);
        return QueryServiceHelper.query(entityName, "id,name,number,parent,storagetype,longnumber,isleaf,level,dseq",
                filter.toArray(), getPresetMemberOrder());
    }

    protected String getPresetMemberOrder() {
        // Rows come sorted by level, then by dseq, and the tree nodes are added in this order.
        return "level,dseq";
    }

    protected QFilter getCustomFilter() {
        String serial = getFormCustomParam("customFilter");
        return StringUtils.isEmpty(serial) ? null : QFilter.fromSerializedString(serial);
    }

    protected void filterFyAndPeriod(QFilter filter, String entityName) {
        // Only the fiscal year and period member entities are narrowed, by the 'fy' or 'period'
        // parameter, and only when that value is a collection; anything else leaves the filter as
        // it was.
        String key = "bcm_fymembertree".equals(entityName) ? "fy" : "bcm_periodmembertree".equals(entityName) ? "period" : null;
        Object ids = key == null ? null : getFormCustomParam(key);
        if (ids instanceof Collection) {
            filter.and(new QFilter("id", "in", ids));
        }
    }

    protected void afterBuildDataList(List<Map<String, String>> newmemberlist) {
    }

    protected List<Map<String, String>> getMemberList(DynamicObjectCollection doc, String idKey, String numberKey,
            String nameKey, String parentKey, String storageKey, String scopeKey) {
        List<Map<String, String>> list = new ArrayList<>(doc.size());
        for (DynamicObject row : doc) {
            Map<String, String> map = new HashMap<>(8);
            map.put("id", row.getString(idKey));
            map.put("number", row.getString(numberKey));
            map.put("name", row.getString(nameKey));
            map.put("parent", row.getString(parentKey));
            map.put("storagetype", row.getString(storageKey));
            // The scope entry is added only when a column is named for it; otherwise each map
            // carries the same five keys.
            if (scopeKey != null) {
                map.put("scope", row.getString(scopeKey));
            }
            list.add(map);
        }
        return list;
    }

    protected void memberNodeClick(TreeNodeEvent ev) {
        // Stored as text so getSelectMembers can match it against the string ids of the cached
        // members.
        getPageCache().put("membertreefocus", String.valueOf(ev.getNodeId()));
    }

    protected List<Map<String, String>> getSelectMembers(String mlist, String key) {
        List<Map<String, String>> all = StringUtils.isEmpty(mlist) ? new ArrayList<>()
                : SerializationUtils.fromJsonString(mlist, List.class);
        // Add all takes every cached member. Add one takes the checked nodes, or the focused node
        // when none is checked, keeping the cached order. An empty cache yields no members.
        if ("addallb".equals(key)) {
            return all;
        }
        TreeView tree = getControl(MEMBERTREE);
        Set<String> ids = new HashSet<>(tree.getTreeState().getCheckedNodeIds());
        if (ids.isEmpty() && getPageCache().get("membertreefocus") != null) {
            ids.add(getPageCache().get("membertreefocus"));
        }
        List<Map<String, String>> selected = new ArrayList<>(ids.size());
        for (Map<String, String> m : all) {
            if (ids.contains(m.get("id"))) {
                selected.add(m);
            }
        }
        return selected;
    }

    protected boolean isAllowMove(DynamicObject row, String val) {
        // A row with a pid other than empty or '0' counts as a property row. The move is refused
        // when that kind clashes with the mode: with radio '10' or unset, a property row blocks;
        // with any other value, a plain row blocks.
        boolean propertyRow = StringUtils.isNotEmpty(row.getString(pid)) && !"0".equals(row.getString(pid).trim());
        if (propertyRow == (val == null || "10".equals(val))) {
            getView().showTipNotification(ResManager.loadKDString("已选成员与当前选择方式不一致，请先清空已选成员。",
                    "MultipleMemberF7BasePlugin_0", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    protected boolean checkHasMembers(Set<Long> orgIds) {
        // An empty set passes; otherwise every id must still exist in the member entity, so three
        // ids with two found fails.
        if (orgIds.isEmpty()) {
            return true;
        }
        return QueryServiceHelper.query(getPageCache().get("membermodel"), "id",
                new QFilter[]{new QFilter("id", "in", orgIds)}).size() == orgIds.size();
    }

    protected void MoveMember(String mlist, String key, IDataModel model, DynamicObjectCollection doc, String val) {
        List<Map<String, String>> selected = getSelectMembers(mlist, key);
        Object scope = model.getValue(RANGECOMBO);
        // Rows take the combo's scope, or '10' when it is empty.
        String scopeVal = scope == null || StringUtils.isEmpty(scope.toString()) ? "10" : scope.toString();
        Set<String> existing = new HashSet<>();
        for (DynamicObject row : doc) {
            existing.add(row.getString(mid));
        }
        // For the Entity dimension the whole add is refused if any selected organisation id no
        // longer exists.
        if ("Entity".equals(getPageCache().get("mnumber"))) {
            Set<Long> orgIds = new HashSet<>();
            for (Map<String, String> m : selected) {
                orgIds.add(Long.parseLong(m.get("id")));
            }
            if (!checkHasMembers(orgIds)) {
                getView().showTipNotification(ResManager.loadKDString("所选组织已不存在。",
                        "MultipleMemberF7BasePlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        for (Map<String, String> m : selected) {
            // The set starts with the ids already in the grid, so neither a member already chosen
            // nor a repeat within the selection adds a second row.
            if (existing.add(m.get("id"))) {
                int row = model.createNewEntryRow(entryentity);
                model.setValue(mid, m.get("id"), row);
                model.setValue(mnum, m.get("number"), row);
                model.setValue(mname, m.get("name"), row);
                model.setValue(filltypevalue, scopeVal, row);
                // A map without a 'pid' entry gives an empty pid, which isAllowMove treats as a
                // plain row.
                model.setValue(pid, m.get("pid") == null ? "" : m.get("pid"), row);
            }
        }
    }
}
