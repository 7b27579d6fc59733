// Stand-in for the platform's ORM: new objects, queries and counts over the in-memory store; see HOST.md "Data".
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public interface ORM {
    static ORM create() {
        return new ORMImpl();
    }

    DynamicObject newDynamicObject(String entity);

    MainEntityType getDataEntityType(String entity);

    DynamicObject queryOne(String entity, String select, QFilter[] filters);

    int count(String algoKey, String entity, String select, QFilter[] filters);

    int count(String algoKey, String entity, QFilter[] filters);

    DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy);

    DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet);

    DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit);

    DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy, int top);
}
