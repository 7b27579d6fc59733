// Stand-in for the platform's ORMImpl: the ORM over the in-memory store; see HOST.md "Data".
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Store;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ORMImpl implements ORM {
    @Override
    public DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    @Override
    public MainEntityType getDataEntityType(String entity) {
        return Store.type(entity);
    }

    @Override
    public DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, select, filters);
    }

    @Override
    public int count(String algoKey, String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.query(entity, select, filters).size();
    }

    @Override
    public int count(String algoKey, String entity, QFilter[] filters) {
        return QueryServiceHelper.query(entity, "id", filters).size();
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, null);
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entity, select, filters, orderBy, top);
    }

    /** Rows start .. start+limit-1 (from 0) of the DataSet as plain objects. */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit) {
        DynamicObjectCollection all = toPlainDynamicObjectCollection(dataSet);
        int from = Math.max(0, Math.min(start, all.size()));
        DynamicObjectCollection page = new DynamicObjectCollection(all.getDynamicObjectType(), null,
                all.subList(from, Math.min(all.size(), from + Math.max(0, limit))));
        page.setStartRowIndex(from);
        return page;
    }

    /** The DataSet's rows as plain objects keyed by its field names. */
    @Override
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        String[] names = dataSet.getRowMeta().getFieldNames();
        for (Row r : dataSet) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], r.get(i));
            }
            rows.add(o);
        }
        return rows;
    }
}
