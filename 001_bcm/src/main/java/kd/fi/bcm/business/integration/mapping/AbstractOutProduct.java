/*
 * Lets an outside system keep its dimensions as bcm_isbaseentlist records tied to a scheme. A
 * subclass supplies the preset dimension rows through initPreData. preOutEntityData saves the rows
 * a scheme is missing and then runs the afterPreBaseEntityData hook. The check methods read those
 * records back, keyed by number. The form filters limit dimension lists to the current scheme and
 * dimension details to its linked isscheme. Every lookup queries the database on each call.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A system outside the model. Its dimensions are records of bcm_isbaseentlist created per scheme from
 * initPreData, each naming the entity that holds its members (entitynumber).
 */
abstract class AbstractOutProduct implements IProduct {
    protected static final String BASE_ENTITY = "bcm_isbaseentlist";

    /** Rows {dimension number, name, member entity} of the product's dimensions. */
    protected abstract String[][] initPreData();

    /** Hook run after the dimension records of a scheme were created. */
    protected void afterPreBaseEntityData(DynamicObject scheme) {
    }

    @Override
    public String getDimEntity() {
        return BASE_ENTITY;
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView formView) {
        Object scheme = model.getValue("scheme");
        // The scheme field may hold a loaded object or a bare id. When it is empty, the filter
        // uses 0 instead of null.
        Object id = scheme instanceof DynamicObject ? ((DynamicObject) scheme).getPkValue() : scheme;
        return new QFilter("scheme", "=", id == null ? 0L : id);
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView formView) {
        Object scheme = model.getValue("scheme");
        // With no scheme or no linked isscheme, the filter "1=?" with 1 is always true, so details
        // are not restricted.
        if (scheme instanceof DynamicObject && ((DynamicObject) scheme).getDynamicObject("isscheme") != null) {
            return new QFilter("ssid", "=", ((DynamicObject) scheme).getDynamicObject("isscheme").getPkValue());
        }
        return QFilter.of("1=?", 1);
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
        // The numbers already stored for the scheme are collected first, so a rerun creates only
        // the missing rows. For example, with three preset rows and two already stored, one record
        // is saved.
        Set<String> exists = new HashSet<>(16);
        QueryServiceHelper.query(BASE_ENTITY, "number", new QFilter("scheme", "=", scheme.getPkValue()).toArray())
                .forEach(d -> exists.add(d.getString("number")));
        List<DynamicObject> toSave = new ArrayList<>(8);
        // Each preset row is laid out as {number, name, member entity}.
        for (String[] row : initPreData()) {
            if (exists.contains(row[0])) {
                continue;
            }
            DynamicObject base = BusinessDataServiceHelper.newDynamicObject(BASE_ENTITY);
            base.set("number", row[0]);
            base.set("name", new LocaleString(row[1]));
            base.set("entitynumber", row[2]);
            base.set("scheme", scheme);
            // issys marks the record as created from the preset rows rather than by a user.
            base.set("issys", Boolean.TRUE);
            base.set("creator", RequestContext.get().getUserId());
            base.set("createtime", new Date());
            toSave.add(base);
        }
        // The save is skipped when nothing is new.
        if (!toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        }
        // The hook runs even when no record was saved.
        afterPreBaseEntityData(scheme);
    }

    @Override
    public String getDimEntityName(Long dimValue) {
        // Returns null when no record has that id.
        DynamicObject one = QueryServiceHelper.queryOne(BASE_ENTITY, "id,entitynumber", new QFilter("id", "=", dimValue).toArray());
        return one == null ? null : one.getString("entitynumber");
    }

    @Override
    public boolean isMulti(String entityName) {
        // Returns false for every entity name, whatever its value.
        return false;
    }

    /** The product's preset dimensions, by number, as recorded for the scheme. */
    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        // Only the preset numbers are queried. Stored records with other numbers are ignored, and
        // a preset dimension that has not been stored yet is simply absent from the map.
        Set<String> numbers = new HashSet<>(8);
        for (String[] row : initPreData()) {
            numbers.add(row[0]);
        }
        Map<String, DynamicObject> result = new LinkedHashMap<>(8);
        QueryServiceHelper.query(BASE_ENTITY, "id,number,name,entitynumber",
                new QFilter("scheme", "=", scheme.getPkValue()).and("number", "in", numbers).toArray())
                .forEach(d -> result.put(d.getString("number"), d));
        return result;
    }

    /** All dimension records of the scheme, by number. */
    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(8);
        // Unlike checkDimNumbers, this returns every record of the scheme, including any that are
        // not among the preset rows.
        QueryServiceHelper.query(BASE_ENTITY, "id,number,name,entitynumber", new QFilter("scheme", "=", scheme.getPkValue()).toArray())
                .forEach(d -> result.put(d.getString("number"), d));
        return result;
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        List<String[]> rows = new ArrayList<>(targMissCheckDim.size());
        // Rebuilds the {number, name, entitynumber} layout of initPreData in the iteration order
        // of the given map.
        targMissCheckDim.forEach((number, dim) -> rows.add(new String[]{number, dim.getString("name"), dim.getString("entitynumber")}));
        return rows.toArray(new String[0][]);
    }

    @Override
    public String byFrom() {
        return BASE_ENTITY;
    }

    @Override
    public String[][] getCombineSeq() {
        // Returns an empty array, so an outside product has no combination order.
        return new String[0][];
    }
}
