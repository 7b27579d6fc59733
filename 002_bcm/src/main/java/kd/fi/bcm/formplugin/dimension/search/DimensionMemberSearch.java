/*
 * Builds a tree of dimension members and searches it by a JSON query of names and numbers, giving
 * an ordered list of matching long numbers that callers step through one hit at a time. The
 * constructor builds the tree and the match list once. setSearchAtFindListIndex moves a cursor
 * over that list, then doSearch rewrites a tree entry so it shows the chosen member with every
 * ancestor expanded and returns its row. expandSearchedMemberRow then refreshes the grid control
 * and focuses that row. The cursor and match list are per-instance state shared by these calls.
 */
package kd.fi.bcm.formplugin.dimension.search;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.TreeEntryNewUtil;

public class DimensionMemberSearch {

    /**
     * Cursor into findList; -1 means no hit has been chosen yet, so the first +1 step lands on
     * index 0.
     */
    private int searchAtFindListIndex = -1;
    /**
     * Long numbers of matching members in the order the user steps through them, with exact
     * matches before fuzzy ones.
     */
    private List<String> findList;
    /**
     * Root of the member tree built once in the constructor; both the search and the page rows are
     * read from it.
     */
    private DimensionTree<String, DimensionNode> tree;

    /**
     * searchText must be the JSON query that addThisOneOrNot parses, not plain text; the match
     * list is fixed here and is not recomputed when the cursor moves.
     */
    public DimensionMemberSearch(DynamicObject[] dimensionMembers, StoredMemberFetch fetch, List<String> entryFields, String searchText) {
        tree = buildTree(dimensionMembers, entryFields, fetch);
        findList = findIndexListDeep(tree, searchText);
    }

    // 返回-1就是没找到
    public int doSearch(AbstractFormDataModel pageDataModel, List<String> entryFields, String entryName) {
        LinkedList<DimensionTree<String, DimensionNode>> showList = new LinkedList<>();
        Map<String, Integer> focusId = new HashMap<>();
        // setSearchAtFindListIndex must have moved the cursor to 0 or more before this call,
        // because get(-1) throws on a fresh or reset instance.
        searchByLongNumberAndExpandToList(tree, showList, findList.get(searchAtFindListIndex), focusId);
        fillPageEntries(pageDataModel, showList, entryFields, entryName);
        // focus is only set when the target long number is reached; otherwise -1 is returned and
        // the rows still hold whatever path was expanded.
        return focusId.get("focus") != null ? focusId.get("focus") : -1;
    }

    /**
     * Long numbers are recomputed only when the entry shows a longnumber column, so the tree's
     * stored values are kept otherwise.
     */
    private DimensionTree<String, DimensionNode> buildTree(DynamicObject[] dimensionMembers, List<String> entryFields, StoredMemberFetch fetch) {
        DimensionTree<String, DimensionNode> tree = DimensionNode.createDimTreeWithShareRef(dimensionMembers, fetch);
        if (entryFields.contains("longnumber")) {
            DimensionNode.updateLongNumber(tree);
        }
        return tree;
    }

    /**
     * Takes searchText as a lowercase plain substring, not JSON, and collects matches into five
     * buckets, joined exact non-shared, exact shared, fuzzy dynamic, fuzzy non-shared, fuzzy
     * shared.
     */
    private List<String> findIndexList(DimensionTree<String, DimensionNode> dimensionTreeRoot, String searchText) {
        LinkedList<String> indexListNotShare = new LinkedList<>();
        LinkedList<String> indexListShare = new LinkedList<>();
        LinkedList<String> indexListObscureDynamicType = new LinkedList<>();
        LinkedList<String> indexListObscureNotShare = new LinkedList<>();
        LinkedList<String> indexListObscureShare = new LinkedList<>();// 关键词模糊匹配的共享节点成员
        // A FIFO queue gives breadth-first order, so within each bucket shallower members come
        // before deeper ones.
        Queue<DimensionTree<String, DimensionNode>> underUsedTreeNodes = new ArrayDeque<>();
        underUsedTreeNodes.add(dimensionTreeRoot);
        while (!underUsedTreeNodes.isEmpty()) {
            DimensionTree<String, DimensionNode> tempTreeNode = underUsedTreeNodes.poll();
            DynamicObject dyn = tempTreeNode.getData().getDyn();
            String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
            String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);
            if (name.contains(searchText) || number.contains(searchText)) {
                String storageType = tempTreeNode.getData().getStorageType();
                String longNumber = tempTreeNode.getData().getLongNumber();
                // name and number are already lowercase, so this equality only decides exact
                // versus partial once contains has matched.
                if (searchText.equalsIgnoreCase(name) || searchText.equalsIgnoreCase(number)) {
                    if(!storageType.equals(StorageTypeEnum.SHARE.index)) {
                        indexListNotShare.add(longNumber);// numName 精准匹配的非共享节点成员
                    }else{
                        indexListShare.add(longNumber);// 精准匹配的共享节点成员
                    }
                } else {
                    if (storageType.equals(StorageTypeEnum.DYNAMIC.index)) {
                        indexListObscureDynamicType.add(longNumber);// 关键词模糊匹配的动态树
                    } else if (!storageType.equals(StorageTypeEnum.SHARE.index)) {
                        indexListObscureNotShare.add(longNumber);// 关键词模糊匹配的非共享节点成员
                    } else {
                        indexListObscureShare.add(longNumber);// 关键词模糊匹配的共享节点成员
                    }
                }

            }
            underUsedTreeNodes.addAll(tempTreeNode.getChildren());
        }
        // Bucket order sets priority: every exact hit comes before any fuzzy hit, whatever its
        // depth.
        LinkedList<String> indexList = new LinkedList<>();
        indexList.addAll(indexListNotShare);
        indexList.addAll(indexListShare);
        indexList.addAll(indexListObscureDynamicType);
        indexList.addAll(indexListObscureNotShare);
        indexList.addAll(indexListObscureShare);
        return indexList;
    }

    /**
     * Fuzzy hits come from the traversal in tree order, and exact hits are gathered in one list
     * across the whole tree, then sorted by storage rank and put at the front.
     */
    private List<String> findIndexListDeep(DimensionTree<String, DimensionNode> dimensionTreeRoot, String searchText) {
        List<String> findList = new ArrayList<>(10);
        List<DimensionSearchSort> fullMatch = new ArrayList<>(); //精确匹配
        // The root's own exact matches are recorded here and its fuzzy match is dropped, because
        // preOrderTravel puts the root's fuzzy hit first instead.
        addThisOneOrNot(dimensionTreeRoot, searchText, fullMatch, Lists.newArrayList());
        preOrderTravel(dimensionTreeRoot, searchText, fullMatch, findList);
        if (!CollectionUtils.isEmpty(fullMatch)) {
            // 按组排序, 同级按上次搜索顺序
            Collections.sort(fullMatch, Comparator.comparingInt(DimensionSearchSort::getIndex));
            List<String> fullMatchList = new ArrayList<>(10);
            // Collections.sort is stable, so exact hits with the same rank keep their discovery
            // order, root first, then by level under each parent.
            fullMatch.forEach(match -> fullMatchList.add(match.getLongNumber()));
            // 全匹配的是放在头部
            findList.addAll(0, fullMatchList);
        }
        return findList;
    }

    /**
     * For each node it first tests all direct children, appending their fuzzy hits ranked by
     * storage type, and only then recurses into each child, so siblings are listed before their
     * descendants.
     */
    private void preOrderTravel(DimensionTree<String, DimensionNode> tempTreeNode, String searchText,
                                List<DimensionSearchSort> fullMatch, List<String> findList) {
        // 根节点 单独处理
        List<DimensionSearchSort> fuzzyMatch = new ArrayList<>(); //模糊匹配
        // Only the root has no parent; here its exact match goes to a throwaway list, and its
        // fuzzy match is put at index 0.
        if (tempTreeNode.getParent() == null) {
            List<DimensionSearchSort> rootNode = new ArrayList<>();
            addThisOneOrNot(tempTreeNode, searchText, Lists.newArrayList(), rootNode);
            if (!rootNode.isEmpty()) {
                findList.add(0, rootNode.get(0).getLongNumber());
            }
        }// 不是根节点 按照前序遍历, 收集所需 子节点成员
        // Exact hits go to the shared fullMatch list, but fuzzy hits stay in this node's local
        // list so they can be ranked per sibling group.
        for (DimensionTree<String, DimensionNode> child : tempTreeNode.getChildren()) {
            addThisOneOrNot(child, searchText, fullMatch, fuzzyMatch);
        }

        // 按组排序, 同级按上次搜索顺序
        Collections.sort(fuzzyMatch, Comparator.comparingInt(DimensionSearchSort::getIndex));
        fuzzyMatch.forEach(fuzzy -> findList.add(fuzzy.getLongNumber()));

        // 按照前序遍历
        for (DimensionTree<String, DimensionNode> child : tempTreeNode.getChildren()) {
            // Recursion runs after this level's hits are appended, so for parent P with children
            // C1 and C2 the order is C1, C2, C1's children, C2's children.
            preOrderTravel(child, searchText, fullMatch, findList);
        }
    }

    /**
     * 工具方法
     * @param tempTreeNode 准备查看的节点
     * @param searchText 搜索文本信息
     * @param fullMatch 精确匹配的数据对象列表
     * @param fuzzyMatch 模糊匹配的数据对象列表
     */
    private void addThisOneOrNot(DimensionTree<String, DimensionNode> tempTreeNode, String searchText,
                                 List<DimensionSearchSort> fullMatch, List<DimensionSearchSort> fuzzyMatch) {
        // Each search field entry and each of its values is tested on its own, so a member
        // matching two values is added twice.
        DynamicObject dyn = tempTreeNode.getData().getDyn();
        String name = dyn.getString("name").toLowerCase(Locale.ENGLISH);
        String number = dyn.getString("number").toLowerCase(Locale.ENGLISH);
        // The JSON is parsed again for every node visited; a missing value array or fieldName
        // array throws here or below.
        JSONObject searchContentJson = JSONObject.parseObject(searchText);
        JSONArray fields = searchContentJson.getJSONArray("searchFields");
        // Both camel-case and lowercase keys are accepted, for the field list and for each
        // fieldName.
        if (fields == null) {
            fields = searchContentJson.getJSONArray("searchfields");
        }
        for (Object searchJson : fields) {
            JSONObject searchJsonObj = (JSONObject) searchJson;
            JSONArray fieldName = searchJsonObj.getJSONArray("fieldName");
            if (fieldName == null) {
               fieldName = searchJsonObj.getJSONArray("fieldname");
            }
            String storageType = tempTreeNode.getData().getStorageType();
            String longNumber = tempTreeNode.getData().getLongNumber();
            JSONArray values = searchJsonObj.getJSONArray("value");
            for (Object value : values) {
                // Values are lowercased and trimmed, so " Cash " becomes "cash": name "Cash" is an
                // exact hit, and "Petty Cash" is a fuzzy hit.
                String valueStr = ((String) value).toLowerCase(Locale.ENGLISH).trim();
                // With more than one field name the value is tested against both name and number,
                // and exact beats fuzzy.
                if (fieldName.size() > 1) {
                    if (name.equalsIgnoreCase(valueStr) || number.equalsIgnoreCase(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fullMatch);
                    } else if (name.contains(valueStr) || number.contains(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fuzzyMatch);
                    }
                    continue;
                }
                // With one field name only number or name is tested; any other single field name
                // matches nothing.
                if ("number".equals(fieldName.getString(0))) {
                    if (number.equalsIgnoreCase(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fullMatch);
                    } else if (number.contains(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fuzzyMatch);
                    }
                } else if ("name".equals(fieldName.getString(0))) {
                    if (name.equalsIgnoreCase(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fullMatch);
                    } else if (name.contains(valueStr)) {
                        storageTypeMatch(storageType, longNumber, fuzzyMatch);
                    }
                }
            }
        }
    }

    /**
     * 工具方法
     * @param storageType 存储类型字符串
     * @param longNumber 长编码信息
     * @param searchSortList 待加入的查询列表
     */
    private void storageTypeMatch(String storageType, String longNumber, List<DimensionSearchSort> searchSortList) {
        // 动态成员置顶, 之后是非共享, 最后是共享.
        if (StorageTypeEnum.DYNAMIC.index.equals(storageType)) {
            // Dynamic members get rank 1; storage, label and unshared members get 2; any other
            // storage type, share included, gets 3.
            searchSortList.add(new DimensionSearchSort(1, longNumber));
        } else if (StorageTypeEnum.STORAGE.index.equals(storageType)) {
            searchSortList.add(new DimensionSearchSort(2, longNumber));
        } else if (StorageTypeEnum.LABEL.index.equals(storageType)) {
            searchSortList.add(new DimensionSearchSort(2, longNumber));
        } else if (StorageTypeEnum.UNSHARE.index.equals(storageType)) {
            searchSortList.add(new DimensionSearchSort(2, longNumber));
        } else {
            searchSortList.add(new DimensionSearchSort(3, longNumber));
        }
    }


    /**
     * Builds the rows to show: the path from root to the target is expanded and siblings along it
     * stay collapsed. Example: root R has children X and Y, Y has Y1 and Y2, and the target is Y2.
     * X is added as is, Y is recursed into at row 2, Y2 is found as Y's child at offset 1, so
     * focus = 3 + 1 = 4 and the rows are R, X, Y, Y1, Y2.
     */
    private void searchByLongNumberAndExpandToList(
            DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList,
            String longNumber,
            Map<String, Integer> focusId) {
        showList.add(root);
        // Stops here so a found node's children are not added and it stays collapsed.
        if (findAtCurrentLevel(root, showList, longNumber, focusId)) {
            return;
        }
        if (findAtNextLevel(root, showList, longNumber, focusId)) {
            // Children are added after focus is computed, which is why findAtNextLevel adds its
            // offset to the current size.
            showList.addAll(root.getChildren());
        } else {
            for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
                // A prefix match on the long number marks a child as an ancestor of the target, so
                // only that branch is expanded.
                if (longNumber.startsWith(child.getData().getLongNumber())) {
                    searchByLongNumberAndExpandToList(
                            child, showList, longNumber, focusId);
                } else {
                    showList.add(child);
                }
            }
        }
    }

    /**
     * root was appended just before this call, so its row index is size - 1.
     */
    private boolean findAtCurrentLevel(
            DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList,
            String longNumber,
            Map<String, Integer> focusId) {
        boolean found = false;
        if (longNumber.equalsIgnoreCase(root.getData().getLongNumber())) {
            focusId.put("focus", showList.size() - 1);
            found = true;
        }
        return found;
    }

    /**
     * The children are not in showList yet, so the matching child's future row is the current size
     * plus its position among its siblings.
     */
    private boolean findAtNextLevel(
            DimensionTree<String, DimensionNode> root,
            List<DimensionTree<String, DimensionNode>> showList,
            String longNumber,
            Map<String, Integer> focusId) {
        boolean found = false;
        int offsetFocus = 0;
        for (DimensionTree<String, DimensionNode> child : root.getChildren()) {
            if (longNumber.equalsIgnoreCase(child.getData().getLongNumber())) {
                focusId.put("focus", showList.size() + offsetFocus);
                found = true;
                break;
            }
            offsetFocus++;
        }
        return found;
    }

    /**
     * All existing rows of the entry are deleted, then exactly size blank rows are created between
     * beginInit and endInit, ready to be filled by index.
     */
    private void readyTreeEntriesRows(AbstractFormDataModel formPageModel, String entryName, int size) {
        formPageModel.getDataEntity(true);
        // 先删除
        formPageModel.deleteEntryData(entryName);
        // 再改
        formPageModel.beginInit();
        formPageModel.batchCreateNewEntryRow(entryName, size);
        formPageModel.endInit();
    }

    private void fillPageEntries(AbstractFormDataModel dataModel, List<DimensionTree<String, DimensionNode>> treeList, List<String> entryFields, String entryName) {
        //1. 先有足够行, 然后填满这些行
        readyTreeEntriesRows(dataModel, entryName, treeList.size());
        // 字段属性取自成员的动态对象类型
        DynamicObjectType type = treeList.get(0).getData().getDyn().getDynamicObjectType();
        // Properties come from the first node's object type and are used for every row, so all
        // nodes are expected to share that type; the list is never empty because the root is
        // always added.
        DataEntityPropertyCollection properties = type.getProperties();
        int rowInx = 0;
        for (DimensionTree<String, DimensionNode> treeNode : treeList) {
            // Row i is filled from the i-th node, so row numbers match the focus index returned by
            // doSearch.
            DynamicObject rowObj = dataModel.getEntryRowEntity(entryName, rowInx);
            TreeEntryNewUtil.copyDynValue(entryFields, properties, treeNode.getData(), rowObj);
            rowInx++;
        }
    }

    /**
     * 在可伸缩的树形分录中搜索维度成员, 展开对应节点
     */
    public void expandSearchedMemberRow(AbstractBaseFormPlugin formPlugin, IDataModel dataModel, String entryName, int searchRowIdx) {
        // 刷新一下分录
        formPlugin.getView().updateView(entryName);
        // The grid is refreshed first so the control reflects the rows just rewritten in the
        // model, then focus returns the row ids to expand for searchRowIdx.
        int[] needExpandIds = TreeEntryEntityUtil.focus(dataModel, searchRowIdx);
        TreeEntryGrid treeEntry = (TreeEntryGrid) formPlugin.getControl(entryName);
        // Collapsing before expanding leaves only the ancestors of the hit open.
        treeEntry.collapse(0);
        treeEntry.expandOne(needExpandIds);
        treeEntry.selectRows(searchRowIdx);
        treeEntry.entryRowClick(searchRowIdx);
    }

    /**
     * 设置索引值
     *
     * @param type 索引偏移量
     * @return 提示语
     */
    public String setSearchAtFindListIndex(int type) {
        // An empty match list returns "No matches found" and leaves the cursor unchanged.
        if (findList.size() < 1) {
            return ResManager.loadKDString("未找到匹配项。", "DimensionMemberSearch_1", "fi-bcm-formplugin");
        }
        // type is the step, for example +1 for next and -1 for previous; from the initial -1, +1
        // gives 0.
        int result = searchAtFindListIndex + type;
        // Past the end, the cursor is not moved and "No other matches" is returned, so the last
        // hit stays current.
        if (result >= findList.size()) {
            return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_2", "fi-bcm-formplugin");
        } else if (result < 0) {
            // Before the start, the cursor is clamped to 0, so stepping -1 from index 0 keeps
            // showing the first hit while still returning the message.
            result = 0;
            searchAtFindListIndex = result;
            return ResManager.loadKDString("已无其他匹配项。", "DimensionMemberSearch_2", "fi-bcm-formplugin");
        }
        // null means the move worked and doSearch may be called.
        searchAtFindListIndex = result;
        return null;
    }

    /**
     * Returns the cursor to its initial state, so the next +1 step starts again at the first
     * match.
     */
    public void reSetFindListIndex() {
        searchAtFindListIndex = -1;
    }

}
