/*
 * Static helpers for the consolidation spreadsheet forms: they answer F7 lookup requests for a
 * cell, reset cell change flags, find dimension members by custom property values, visit cells in
 * an A1-style range and find the last filled row. The lookup overloads build name-or-number LIKE
 * filters and, depending on the entity, model, dimension, permission, storage-type and detail
 * filters. They page the query result and send it to the client spreadsheet control through
 * setLookupData. The remaining helpers work only on the Book, Sheet and Cell objects passed in and
 * keep no state of their own.
 */
package kd.fi.bcm.formplugin.spread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistributionDetailsSpreadLogic;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembProperty;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Book;
import kd.fi.bcm.spread.domain.view.Sheet;

public class SpreadUtils {
    /**
     * Used both as the number field in query results and as the sort field of the lookup queries.
     */
    private static final String NUMBER = "number";

    /**
     * 电子表格查询F7基础数据。
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId,QFilter filtdetail,String yearNum,String periodId) {
        // Delegates with needShare set to false, so entities that have a share field return no
        // members stored as shared.
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, filtdetail, yearNum, periodId, false);
    }

    /**
     * Matches the typed text against name or number and limits results by model, dimension,
     * read/write permission and the caller's filtdetail. For bcm_entitymembertree, when both a
     * year and a period are given, the page is then filtered by organisation version.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args, long modelId,QFilter filtdetail,String yearNum,String periodId,boolean needShare) {
        ORM orm = ORM.create();
        // The same LIKE pattern (left marker, trimmed input, right marker) is used for name and
        // number, and the two are OR'ed so a hit on either one is enough.
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtmodel = new QFilter("model", "=", modelId);
        QFilter filtdim = new QFilter("dimension.number","=",dimNum);
        // Page size is 20 unless the request carries a count end.
        int top = 20;
        if (StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }
        QFilter filtpermisson = getPermissonFilter(entityNum,dimNum, modelId);
        QFilter shareTypeFilter = null;
        // Shared-storage members are excluded only when the caller does not ask for them and the
        // entity actually has a storage-type field; otherwise the filter stays null.
        if (!needShare && DataEntityUtils.isIncludeShareField(entityNum)){
            shareTypeFilter = new QFilter("storagetype","!=", StorageTypeEnum.SHARE.getOIndex());
        }
        DataSet ds = null;
        // bcm_fetchtype is looked up only by name or number, without model, dimension, permission
        // or share filters, and always with a page size of 20.
        if ("bcm_fetchtype".equals(entityNum)){
            top = 20;
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                    new QFilter[] { filtname.or(filtnumber)}, NUMBER, top);
        }else{
            ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                    new QFilter[] { filtname.or(filtnumber) ,filtmodel,filtpermisson, shareTypeFilter,filtdetail,filtdim }, NUMBER, top);
        }
        // The one-based countStart becomes a zero-based start index, and at most top rows are
        // taken from that point.
        DynamicObjectCollection queryCollection =orm.toPlainDynamicObjectCollection(ds,args.getCountStart() - 1, top);
        if (StringUtils.isNotBlank(yearNum) && StringUtils.isNotBlank(periodId)) {
            if ("bcm_entitymembertree".equals(entityNum)) {
                EntityVersioningUtil.filterVersionOrgTree(queryCollection, String.valueOf(modelId), yearNum, periodId);
            }else if ("bcm_accountmembertree".equals(entityNum)){
            }
        }
        // Each result row is sent as [id, number, name], together with the requesting cell's row
        // and column so the client knows where to show the list.
        Map<String, Object> data = new HashMap<String, Object>();
        List<Object> arrs = new ArrayList<Object>();
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while(iterator.hasNext()) {
            List<Object> arr = new ArrayList<Object>();
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString(NUMBER));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[] { data });
    }

    /**
     * 电子表格查询F7基础数据。
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, LookUpDataArgs args,QFilter filtdetail) {
        // Unlike the overloads above, this one applies no model, dimension, permission or share
        // filter, only filtdetail and the name-or-number match.
        ORM orm = ORM.create();
        QFilter filtname = new QFilter("name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filtnumber = new QFilter("number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        int top = 20;
        if (StringUtils.isNotBlank(args.getCountEnd())) {
            top = args.getCountEnd();
        }
        
        DataSet ds = orm.queryDataSet(SpreadUtils.class.getName(), entityNum, "id,number,name",
                new QFilter[] {filtdetail, filtname.or(filtnumber) }, NUMBER, top);
        DynamicObjectCollection queryCollection =orm.toPlainDynamicObjectCollection(ds,args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap<String, Object>();
        List<Object> arrs = new ArrayList<Object>();
        Iterator<DynamicObject> iterator = queryCollection.iterator();
        while(iterator.hasNext()) {
            List<Object> arr = new ArrayList<Object>();
            DynamicObject dynamicObject = iterator.next();
            arr.add(dynamicObject.getString("id"));
            arr.add(dynamicObject.getString(NUMBER));
            arr.add(dynamicObject.getString("name"));
            arrs.add(arr);
        }
        data.put("data", arrs);
        data.put("r", args.getR());
        data.put("c", args.getC());
        clientViewProxy.invokeControlMethod(spreadKey, "setLookupData", new Object[] { data });
    }
    /**
     * Entity members flagged isexchangerate = "1" are excluded; no year or period is passed, so no
     * version filtering takes place.
     */
    public static void spreadF7lookUpData(IClientViewProxy clientViewProxy, String spreadKey, String entityNum, String dimNum, LookUpDataArgs args,long modelId) {
        QFilter filtdetail = null;
        if ("bcm_entitymembertree".equals(entityNum)) {
            filtdetail = new QFilter("isexchangerate","!=","1");
        }
        spreadF7lookUpData(clientViewProxy, spreadKey, entityNum, dimNum, args, modelId, filtdetail, null, null);
    }

    /**
     * Returns null, meaning no id restriction, when the model is in the list from
     * getLimitedModelListByUser. Otherwise it loads the dimension by number within the model and
     * restricts to the member ids the user may read or write.
     */
    public static QFilter getPermissonFilter(String entityName,String dimNum, Object modelid) {
        if (MemberPermHelper.getLimitedModelListByUser().contains(modelid)) {
            return null;
        }
        DynamicObject dimDy = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number",
                new QFilter[] { new QFilter(NUMBER, "=", dimNum),
                        new QFilter("model", "=", modelid) });
        Set<Long> ids = MemberPermHelper.getReadAndWritePermissionIds(entityName, dimDy.getLong("id"),modelid);
        return new QFilter("id", "in", ids);
    }
    /**
     * 将cell状态还原为未变更，即：cell的value值与state中的原始值相同。
     */
    public static void updateCellOnUnchangeState(Book book) {
        // Defaults to resetting only cells in the multidimensional data domain.
        updateCellOnUnchangeState(book, true);
    }

    /**
     * With isOnlyMdDomain true only cells where isMdDataDomain holds are reset; with false every
     * cell of every sheet is reset.
     */
    public static void updateCellOnUnchangeState(Book book, boolean isOnlyMdDomain) {
        for (int i = 0; i < book.getSheetCount(); i++) {
            book.getSheet(i).iteratorCells(cell -> {
                if (isOnlyMdDomain && cell.isMdDataDomain() || !isOnlyMdDomain) {
                    cell.setChangeVal(false);
                }
            });
        }
    }

    public static DynamicObjectCollection queryMemberByMembProperty(CustomProperty property, List<MembProperty> membProps, Dimension dim) {
        return queryMemberByMembProperty(Collections.singletonList(property), membProps, dim);
    }

    /**
     * The property list must not be empty, since the entity to query comes from its first element.
     * Member ids are collected from all membProps, and then each property's propertyn column is
     * tried in turn.
     */
    public static DynamicObjectCollection queryMemberByMembProperty(List<CustomProperty> property, List<MembProperty> membProps, Dimension dim) {
        List<Object> pids = new ArrayList<>();
        property.forEach(prop -> pids.add(Long.valueOf(prop.getId())));
        DynamicObjectCollection propertyDy = QueryServiceHelper.query(
                property.get(0).getDataEntityNumber(), "propertyn",
                new QFilter[]{new QFilter("id", "in", pids)});
        Set<Long> set = new HashSet<>();
        QFilter qf = new QFilter("id", "=", Long.valueOf(dim.getId()));
        DynamicObject dymodel = QueryServiceHelper.queryOne("bcm_dimension", "model.id", new QFilter[]{qf});
        // The model id of the dimension is passed as a string to the range lookup below.
        String modelid = String.valueOf((Object) dymodel.get("model.id"));
        DistributionDetailsSpreadLogic ddsl = new DistributionDetailsSpreadLogic();
        for (MembProperty p : membProps) {
            int range = p.getScope();
            Long valueid = p.getId();
            // Each MembProperty adds the ids its scope selects from bcm_definedpropertyvalue,
            // walking by parentid; the set removes duplicates.
            set.addAll(ddsl.chooseMethodByRange("bcm_definedpropertyvalue", range, valueid,
                    modelid, "parentid", DetailTypeEnum.OTHERS));
        }
        DynamicObjectCollection members = null;
        // Returns the first non-empty match. For example, if the first column finds nothing and
        // the second finds three members, those three are returned. If the set is empty the result
        // is null; otherwise, when nothing matches, it is the last empty query.
        for (int i = 0; i < propertyDy.size(); i++) {
            if (!set.isEmpty()) {
                members = QueryServiceHelper.query(dim.getMemberEntityNumber(), "id,name,number",
                        new QFilter[]{new QFilter(propertyDy.get(i).getString("propertyn"), "in", set)});
                if (members != null && members.size() > 0) {
                    return members;
                }
            }
        }
        return members;
    }

    /**
     * 清除表格中指定区域的数据
     *
     * @param area
     *            区域范围:"B4:D5"
     */
    public static void cleanCellInfoBySpecifiedArea(Sheet sheet, String area, Consumer<Cell> consumer) {
        // The area must contain a colon, such as "B4:D5". The method clears nothing itself: the
        // consumer is applied to every cell in the range. The second value of each converted
        // position is passed before the first, in the argument order iteratorRangeCells takes.
        String[] splitArr = area.split(":");
        int[] from = ExcelUtils.pos2XY(splitArr[0]);
        int[] end = ExcelUtils.pos2XY(splitArr[1]);
        sheet.iteratorRangeCells(from[1], end[1], from[0], end[0], consumer);
    }

    /**
     * 从第一行开始，获取当前表格最大有数据的一行的行号
     */
    public static int getMaxNotNullRow(Sheet sheet, int first) {
        // Scans from the last row back down to first and returns one past the last row that has
        // content. For example, with 10 rows, first 2 and content in row index 6, it returns 7.
        int max = sheet.getMaxRowCount();
        // A start beyond the row count is returned unchanged.
        if (first > max) {
            return first;
        }
        for (int i = max - 1; i >= first; i--) {
            sheet.getRow(i);
            // A row has content when any cell value is non-null with a non-empty string form, so
            // whitespace alone counts as content.
            boolean notallnull = sheet.getRow(i).stream()
                    .anyMatch(cellInfo -> cellInfo.getValue() != null && StringUtils.isNotEmpty(cellInfo.getValue().toString()));
            if (notallnull) {
                return i + 1;
            }
            max = i;
        }
        // When no row from first on has content, or when first equals the row count, it ends as
        // first.
        return max;
    }

}
