// Stand-in for the platform's ListDataProvider: reads a list's rows from the store (entity, filters, order).
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;
    private List<ListField> listFields = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public List<ListField> getListFields() {
        return listFields;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    private List<DynamicObject> all() {
        if (entityId == null) {
            return new ArrayList<>();
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, "id", filters.toArray(new QFilter[0]), orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : rows) {
            out.add(row);
        }
        return out;
    }

    /** The rows from start, at most limit of them. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = all();
        // a page has the rows' type, also when it holds none
        DynamicObjectCollection page = new DynamicObjectCollection(all.isEmpty() ? entityId == null ? null
                : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityId) : all.get(0).getDynamicObjectType(), null);
        for (int i = Math.max(0, start); i < all.size() && (limit < 0 || i < start + limit); i++) {
            page.add(all.get(i));
        }
        return page;
    }

    public int getRealCount() {
        return all().size();
    }

    /** All the rows, their count and the totals of the decimal fields among the list fields. */
    public QueryResult getQueryResult() {
        QueryResult result = new QueryResult();
        DynamicObjectCollection rows = getData(0, -1);
        result.setCollection(rows);
        result.setDataCount(rows.size());
        for (ListField f : listFields) {
            BigDecimal sum = null;
            for (DynamicObject row : rows) {
                Object v = row.get(f.getFieldName());
                if (v instanceof BigDecimal) {
                    sum = sum == null ? (BigDecimal) v : sum.add((BigDecimal) v);
                }
            }
            if (sum != null) {
                result.getSummaryResults().add(new SummaryResult(f.getFieldName(), sum));
            }
        }
        return result;
    }
}
