/*
 * Resolves the members to show for each dimension of an analytics solution, and caches the
 * solution's row and column dimension numbers and names in the page cache. getAllDimMemberInfo
 * expands each dimension row's stored member selection into tree nodes through
 * getNewDimInfoFromDB. It then trims year, period and entity lists with filterYearAndPeriod, using
 * disabled organisations from getDisableOrg. getDisableOrg and getNameChangedOrg only query entity
 * versioning when getYearPeriodMap reports a leaf year and a leaf period on the page dimensions.
 * The row/column list methods read from the page cache first and rebuild from the solution object
 * on a miss.
 */
package kd.fi.bcm.formplugin.analytics.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.AnalyticsSolutionDataPlugin;

/**
 * Stateless singleton: it holds no fields besides its own instance, so one shared instance can
 * serve every form.
 */
public class AnalyticsDimMemService {

    private AnalyticsDimMemService() {
    }

    /**
     * volatile so that the double-checked locking in getAnalyticsDimMemService never hands out a
     * partly constructed instance to another thread.
     */
    private static volatile AnalyticsDimMemService analyticsDimMemService = null;

    public static AnalyticsDimMemService getAnalyticsDimMemService() {
        if (analyticsDimMemService == null) {
            synchronized (AnalyticsDimMemService.class) {
                if (analyticsDimMemService == null) {
                    analyticsDimMemService = new AnalyticsDimMemService();
                }
            }
        }
        return analyticsDimMemService;
    }

    /**
     * Returns one list per row of dimList, in the same order, so result[i] matches dimList.get(i).
     * dimIdName and memIdName are the field names holding each row's dimension object and its
     * member-selection string. The disabled-organisation list is computed once, before the loop,
     * and reused for every entity row.
     */
    public List<IDNumberTreeNode>[] getAllDimMemberInfo(DynamicObjectCollection dimList,
                                                        String dimIdName, String memIdName, long modelId, AnalyticsSolutionDataPlugin plugin) {

        List<IDNumberTreeNode>[] result = new List[dimList.size()];

        //获取停用的组织
        List<Long> disableOrg = getDisableOrg( plugin.getView(), plugin.getPageCache(), modelId, null);

        for (int i = 0; i < result.length; i++) {
            String dimnum = dimList.get(i).getDynamicObject(dimIdName).getString("number");
            // The result is copied into an ArrayList because getNewDimInfoFromDB can return a
            // fixed-size Arrays.asList view, and the in-place removals in filterYearAndPeriod
            // would throw on it.
            List<IDNumberTreeNode> res = new ArrayList<>(getNewDimInfoFromDB(dimList, i, dimIdName, memIdName, modelId));

            // Only year, period and entity dimensions are filtered; every other dimension keeps
            // its members exactly as resolved.
            if (DimTypesEnum.YEAR.getNumber().equals(dimnum)
                    || DimTypesEnum.PERIOD.getNumber().equals(dimnum) || DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
                filterYearAndPeriod(res, dimnum,disableOrg);
            }

            result[i] = res;
        }

        return result;

    }

    /**
     * Removes nodes from res in place. For years it drops the members numbered LastYear and
     * CurrentYear, and for periods LastPeriod and CurrentPeriod. For entities it drops any node
     * whose id is in disableOrg.
     */
    private void filterYearAndPeriod(List<IDNumberTreeNode> res, String dimnum,List<Long> disableOrg) {
        if (DimTypesEnum.YEAR.getNumber().equals(dimnum)) {
            //把当前年和上一年值去掉
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                if ("LastYear".equals(no.getNumber()) || "CurrentYear".equals(no.getNumber())) {
                    res.remove(no);
                    // Stepping i back after a removal is needed because later elements shift left
                    // by one; without it the element right after a removed one would be skipped.
                    i--;
                }
            }
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                if ("LastPeriod".equals(no.getNumber()) || "CurrentPeriod".equals(no.getNumber())) {
                    res.remove(no);
                    i--;
                }
            }
        }
        if (DimTypesEnum.ENTITY.getNumber().equals(dimnum)) {
            for (int i = 0; i < res.size(); i++) {
                IDNumberTreeNode no = res.get(i);
                // This is a linear List.contains per node, so the cost grows with both the member
                // count and the number of disabled organisations.
                if (disableOrg.contains(no.getId())) {
                    res.remove(no);
                    i--;
                }
            }
        }
    }

    /**
     * Returns an empty list unless getYearPeriodMap reports that both year and period are page
     * dimensions and both selected members are leaves. In that case it asks EntityVersioningUtil
     * for organisations using the year number and the period id.
     */
    public List<Long> getDisableOrg(IFormView view, IPageCache pageCache, long modelId, String solutionSerial){
        Map<String,Object> yearPeriodMap = getYearPeriodMap(view,pageCache,modelId,solutionSerial);
        List<Long> idList = new ArrayList<>(16);

        // The cast is safe to unbox here because getYearPeriodMap always stores a boolean under
        // this key.
        if((boolean)yearPeriodMap.get("isInPageDim")){
            idList = EntityVersioningUtil.getOrgsByVersion(modelId,yearPeriodMap.get("year").toString(),yearPeriodMap.get("periodId").toString());
        }
        return idList;
    }

    /**
     * Uses the same page-dimension gate as getDisableOrg, but the versioning query itself depends
     * only on modelId, not on the selected year or period.
     */
    public List<Long> getNameChangedOrg(IFormView view, IPageCache pageCache, long modelId, String solutionSerial){
        Map<String,Object> yearPeriodMap = getYearPeriodMap(view,pageCache,modelId,solutionSerial);
        List<Long> idList = new ArrayList<>(16);

        if((boolean)yearPeriodMap.get("isInPageDim")){
            idList = EntityVersioningUtil.getNameChangedOrg(modelId);
        }
        return idList;
    }

    /**
     * Builds a map with keys year (year member number), periodId (period member id as a string),
     * periodNum and isInPageDim. When solutionSerial is non-null, the deserialized solution
     * replaces the one loaded from the view. For example, a page year numbered AllYear makes
     * isYearLeaf false, so isInPageDim is false even when both dimensions are present.
     */
    public Map<String,Object> getYearPeriodMap(IFormView view, IPageCache pageCache, long modelId, String solutionSerial){
        DynamicObject so = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
        if(solutionSerial != null) {
            so = (DynamicObject) ObjectSerialUtil.deSerializedBytes(solutionSerial);
        }

        // Each page-dimension row carries the dimension in dimid and the selected member id in
        // menberid.
        DynamicObjectCollection pageDimList = so.getDynamicObjectCollection("pagedim");
        //根据模型id判断年和期间是否是末级
        String modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = null,periodNum =null,periodId =null;
        List<String> pageDimNumberList = new ArrayList<>(16);
        for(DynamicObject pageDim : pageDimList){
            DynamicObject dim = pageDim.getDynamicObject("dimid");
            pageDimNumberList.add(dim.getString("number"));
            // If several rows hold the same dimension, the last one wins, because each match
            // overwrites yearNum or periodNum.
            if(DimTypesEnum.YEAR.getNumber().equals(dim.getString("number"))){
                String yearId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findFyMemberById(modelNum, LongUtil.toLong(yearId));
                yearNum = yearNode.getNumber();
            }else if(DimTypesEnum.PERIOD.getNumber().equals(dim.getString("number"))){
                periodId = pageDim.getString("menberid");
                IDNumberTreeNode yearNode = MemberReader.findPeriodMemberById(modelNum, LongUtil.toLong(periodId));
                periodNum = yearNode.getNumber();
            }
        }
        boolean isInPageDim = pageDimNumberList.contains(DimTypesEnum.YEAR.getNumber()) && pageDimNumberList.contains(DimTypesEnum.PERIOD.getNumber());
        // When no year row exists, yearNum stays null and isYearLeaf is true. This does not
        // matter, because isInPageDim is then already false.
        boolean isYearLeaf = !"Year".equals(yearNum) && !"AllYear".equals(yearNum);
        boolean isPeriodLeaf = !"Period".equals(periodNum) && !"M_YearTotal".equals(periodNum);
        Map<String,Object> yearPeriodMap = new HashMap<>(4);
        yearPeriodMap.put("year",yearNum);
        yearPeriodMap.put("periodId",periodId);
        yearPeriodMap.put("periodNum",periodNum);
        yearPeriodMap.put("isInPageDim",isInPageDim && isYearLeaf && isPeriodLeaf);
        return  yearPeriodMap;
    }

    /**
     * Resolves one row's member string in three ways. An empty string yields every cached node of
     * the dimension. For any field name other than rowdimid or columndimid, the string is a
     * comma-separated id list. For row and column dimensions, each comma item is "memberId;scope".
     */
    private List<IDNumberTreeNode> getNewDimInfoFromDB(DynamicObjectCollection newRowDimList,
                                                       int i, String rowdimid, String rowmenberid, long modelId) {
        DynamicObject dimObj = newRowDimList.get(i);
        DynamicObject dim = dimObj.getDynamicObject(rowdimid);
        String mem = dimObj.getString(rowmenberid);

        // This path returns a fixed-size Arrays.asList list; callers that need to remove elements
        // must copy it first.
        if (mem.length() == 0) {
            return Arrays.asList(MemberReader.getAllNodeFromCache(DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")),
                    modelId).values().toArray(new IDNumberTreeNode[]{}));
        }

        List<IDNumberTreeNode> resultCol = new ArrayList<IDNumberTreeNode>(16);

        if (!"rowdimid".equals(rowdimid) && !"columndimid".equals(rowdimid)) {
            Map<Long, IDNumberTreeNode> nodes = MemberReader.getAllNodeFromCache(DimEntityNumEnum
                    .getEntieyNumByNumber(dim.getString("number")), modelId);
            for (String idStr : mem.split(",")) {
                // Non-numeric ids throw NumberFormatException. Ids not found in the cache are
                // silently skipped, and the order follows the stored string.
                IDNumberTreeNode node = nodes.get(Long.parseLong(idStr));
                if (node != null) {
                    resultCol.add(node);
                }
            }
            return resultCol;
        }


        // 每项格式为 成员id;范围
        String[] idList = mem.split(",");
        String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
        for (int j = 0; j < idList.length; j++) {
            // An item such as "123;20" yields member 123 with scope 20. A bare "123" falls back to
            // scope 10, which adds only the member itself.
            String[] temMem = idList[j].split(";");
            IDNumberTreeNode selfObj = MemberReader.findMemberById(modelId, entityNumber, Long.parseLong(temMem[0]));
            // Members no longer found in the model are skipped rather than failing the whole row.
            if (selfObj == null) {
                continue;
            }
            int scope = 10;
            if (temMem.length > 1) {
                scope = Integer.parseInt(temMem[1]);
            }
            // Traced by case: 10 adds the member; 20 adds its direct children; 30 adds the member
            // then its direct children; 40 adds all descendants from getAllChildren(); 50 adds the
            // member then those descendants. Results are appended without de-duplication, so
            // overlapping items produce repeated nodes.
            switch (scope) {
                case 10:
                    resultCol.add(selfObj);
                    break;
                case 20:
                    for (IDNumberTreeNode child : selfObj.getChildren()) {
                        resultCol.add(child);
                    }
                    break;
                case 30:
                    resultCol.add(selfObj);
                    for (IDNumberTreeNode child : selfObj.getChildren()) {
                        resultCol.add(child);
                    }
                    break;
                case 40:
                    for (IDNumberTreeNode child : selfObj.getAllChildren()) {
                        resultCol.add(child);
                    }
                    break;
                case 50:
                    resultCol.add(selfObj);
                    for (IDNumberTreeNode child : selfObj.getAllChildren()) {
                        resultCol.add(child);
                    }
                    break;
                // 60 adds the siblings under the same parent and excludes the member itself, while
                // 70 adds every child of the parent, including the member. A root member with no
                // parent contributes nothing for either.
                case 60:
                    IDNumberTreeNode parent = selfObj.getParent();
                    if (parent == null) {
                        break;
                    }
                    List<IDNumberTreeNode> brothers = selfObj.getParent().getChildren();
                    for (IDNumberTreeNode brother : brothers) {
                        if (!brother.getId().equals(selfObj.getId())) {
                            resultCol.add(brother);
                        }
                    }
                    break;
                case 70:
                    IDNumberTreeNode parent2 = selfObj.getParent();
                    if (parent2 == null) {
                        break;
                    }
                    List<IDNumberTreeNode> brothers2 = selfObj.getParent().getChildren();
                    for (IDNumberTreeNode brother : brothers2) {
                        resultCol.add(brother);
                    }
                    break;
                // 90 keeps only leaves from getAllChildren(2), and 110 keeps only non-leaves from
                // getAllChildren(1).
                case 90:
                    for (IDNumberTreeNode child : selfObj.getAllChildren(2)) {
                        if (child.isLeaf()) {
                            resultCol.add(child);
                        }
                    }
                    break;
                case 110:
                    for (IDNumberTreeNode child : selfObj.getAllChildren(1)) {
                        if (!child.isLeaf()) {
                            resultCol.add(child);
                        }
                    }
                    break;
                // Any other scope value is handed to MembRangeItem. Each matched id it reports is
                // looked up again in the member cache and appended.
                default:
                    MembRangeItem item = new MembRangeItem(entityNumber, Long.parseLong(temMem[0]),
                            selfObj.getLongNumber(), selfObj.getDimNumber(), scope, false, modelId);
                    item.matchItems(c -> resultCol.add(MemberReader.findMemberById(modelId, entityNumber, Long.parseLong(c.id.toString()))));
            }
        }
        return resultCol;
    }


    /**
     * 获取分析方案行列维
     *
     * @param view      视图
     * @param pageCache 页面缓存
     * @return 行列维度编码列表
     */
    public List<String> getRowColDimNumberList(IFormView view, IPageCache pageCache) {
        // Row dimension numbers come first, then column dimension numbers, in solution order. The
        // list is serialized under rowColDimNumberList, so later calls deserialize it instead of
        // reloading the solution.
        String rowColDimNumberListSerial = pageCache.get("rowColDimNumberList");
        List<String> rowColDimNumberList ;
        if (rowColDimNumberListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNumberList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            for (DynamicObject obj : rowDimList) {
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            for (DynamicObject obj : colDimList) {
                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNumberList.add(dim.getString("number"));
            }
            view.getPageCache().put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        } else {
            rowColDimNumberList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNumberListSerial);
        }
        return rowColDimNumberList;
    }

    /**
     * 获取分析方案行列维
     *
     * @param view      视图
     * @param pageCache 页面缓存
     * @return 行列维度名称列表
     */
    public List<String> getRowColDimNameList(IFormView view, IPageCache pageCache) {
        // Follows the same caching pattern as getRowColDimNumberList, under the key
        // rowColDimNameList, holding dimension names instead of numbers.
        String rowColDimNameListSerial = pageCache.get("rowColDimNameList");
        List<String> rowColDimNameList ;
        if (rowColDimNameListSerial == null) {
            DynamicObject solution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(view, pageCache);
            rowColDimNameList = new ArrayList<>(10);
            DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection("rowdim");
            DynamicObjectCollection colDimList = solution.getDynamicObjectCollection("coldim");
            for (DynamicObject obj : rowDimList) {
                DynamicObject dim = obj.getDynamicObject("rowdimid");
                rowColDimNameList.add(dim.getString("name"));
            }
            for (DynamicObject obj : colDimList) {
                DynamicObject dim = obj.getDynamicObject("columndimid");
                rowColDimNameList.add(dim.getString("name"));
            }
            pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        } else {
            rowColDimNameList = (List<String>) ObjectSerialUtil.deSerializedBytes(rowColDimNameListSerial);
        }
        return rowColDimNameList;
    }

    /**
     * 构造行列维缓存
     *
     * @param pageCache 页面缓存
     * @param rowDimList 行维
     * @param colDimList 列维
     */
    public void buildRowColDimNumberList(IPageCache pageCache, DynamicObjectCollection rowDimList, DynamicObjectCollection colDimList) {
        // Overwrites both cached lists, so later getRowColDimNumberList and getRowColDimNameList
        // calls return these values instead of reading the solution. Rows whose dimension is null
        // are left out of both lists.
        List<String> rowColDimNumberList = new ArrayList<>(16);
        List<String> rowColDimNameList = new ArrayList<>(16);
        for (DynamicObject obj : rowDimList) {
            DynamicObject dim = obj.getDynamicObject("rowdimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        for (DynamicObject obj : colDimList) {
            DynamicObject dim = obj.getDynamicObject("columndimid");
            if (Objects.nonNull(dim)) {
                rowColDimNumberList.add(dim.getString("number"));
                rowColDimNameList.add(dim.getString("name"));
            }
        }
        pageCache.put("rowColDimNumberList", ObjectSerialUtil.toByteSerialized(rowColDimNumberList));
        pageCache.put("rowColDimNameList", ObjectSerialUtil.toByteSerialized(rowColDimNameList));
        // The sizes count every row, including rows skipped above for a null dimension, so they
        // can exceed the number of cached names. They are stored as strings, and readers must
        // parse them.
        pageCache.put("rowDimSize", rowDimList.size() + "");
        pageCache.put("colDimSize", colDimList.size() + "");
    }

}
