/*
 * Runs a grouped, summed and sorted query on an entity and returns at most top rows as ordered
 * maps keyed by column name. queryMultiData opens a DataSet through ORMImpl and groups a copy of
 * it by groupbys, or by all selected fields when groupbys is empty. It then sums each measure,
 * sorts the grouped result by orderbys and turns it into plain dynamic objects. Finally it copies
 * each of those rows into a map whose keys follow selectfileds, renamed through colMaps.
 */
package kd.fi.bcm.business.disclosure;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public class ExtDataQuryService {


    /**
     * 拓展字段查询，并且只取结果的前top行
     *
     * @param entityname
     * @param selectfileds
     * @param filters
     * @param groupbys     为空时按selectfield的字段分组
     * @param orderbys
     * @param measures     这个是为了groupby汇总，只汇总这些字段
     * @param top          前端的行数字段
     * @param colMaps      字段到列名的映射
     */
    public List<Map<String, Object>> queryMultiData(String entityname, String[] selectfileds, QFilter[] filters, String[] groupbys, String[] orderbys, String[] measures, int top, Map<String, String> colMaps) {
        ORMImpl orm = new ORMImpl();
        DataSet dataSet = orm.queryDataSet(this.getClass().getName(),
                entityname, Joiner.on(",").join(selectfileds), filters, Joiner.on(",").join(orderbys));
        // Grouping works on the copy, and the original dataSet is closed only after the grouped
        // result has been converted.
        DataSet dataSetForSup = dataSet.copy();
        GroupbyDataSet groupDateSet = null;
        // With no groupbys every selected field is a grouping key, so the grouping merges rows
        // that are identical in all selected fields.
        if (groupbys.length == 0) {
            groupDateSet = dataSetForSup.groupBy(selectfileds);
        } else {
            groupDateSet = dataSetForSup.groupBy(groupbys);
        }
        for (String m : measures) {
            groupDateSet.sum(m);
        }

        // The sort order is applied again to the grouped result before it is turned into plain
        // objects that can be indexed.
        DynamicObjectCollection orderedDs = orm.toPlainDynamicObjectCollection(groupDateSet.finish().orderBy(orderbys));
        dataSet.close();

        List<Map<String, Object>> listmap = new ArrayList<>(8);
        // A top of zero or less, or one not smaller than the row count, returns every row; e.g.
        // top 5 over 12 rows returns 5 rows and top 20 returns all 12.
        int limit = Objects.nonNull(top) && top > 0 && top < orderedDs.size() ? top : orderedDs.size();
        for (int i = 0; i < limit; i++) {
            DynamicObject obj = orderedDs.get(i);
            Map<String, Object> map = new LinkedHashMap<>(selectfileds.length);
            for (String feild : selectfileds) {
                // A field found in colMaps is stored under its mapped column name and any other
                // field under its own name.
                if (colMaps.containsKey(feild)) {
                    map.put(colMaps.get(feild), obj.get(feild));
                } else {
                    map.put(feild, obj.get(feild));
                }
            }
            listmap.add(map);
        }
        return listmap;
    }
}
