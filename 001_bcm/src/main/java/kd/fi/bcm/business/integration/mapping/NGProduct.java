/*
 * Represents the consolidation model as a mapping side. Its dimensions are bcm_dimension records
 * of the scheme's model, found by the model id rather than by scheme, and each names its member
 * entity in membermodel. Nothing is created for a scheme, because the dimensions already exist.
 * Both dimension checks return the same full list in dseq order, and getMissDim turns such a map
 * into preset rows.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The consolidation model itself: its dimensions (bcm_dimension) and their member trees. */
public class NGProduct implements IProduct {
    /**
     * Used both as the dimension entity and as the byFrom tag.
     */
    private static final String DIM_ENTITY = "bcm_dimension";

    @Override
    public String getDimEntity() {
        return DIM_ENTITY;
    }

    /**
     * Prefers the model of a scheme held in the form; otherwise it takes the form's own model
     * field. With neither, 0L is used as the filter value.
     */
    private static Object modelOf(IDataModel model) {
        Object scheme = model.getValue("scheme");
        if (scheme instanceof DynamicObject) {
            DynamicObject m = ((DynamicObject) scheme).getDynamicObject("model");
            return m == null ? 0L : m.getPkValue();
        }
        return model.getValue("model") instanceof DynamicObject ? ((DynamicObject) model.getValue("model")).getPkValue() : 0L;
    }

    @Override
    public QFilter getDimQFilter(IDataModel model, IFormView formView) {
        // Dimensions and members are filtered alike, by model only; formView is not used.
        return new QFilter("model", "=", modelOf(model));
    }

    @Override
    public QFilter getDimDetailQFilter(IDataModel model, IFormView formView) {
        return new QFilter("model", "=", modelOf(model));
    }

    @Override
    public void preOutEntityData(DynamicObject scheme) {
        // the model's dimensions exist already
    }

    @Override
    public String getDimEntityName(Long dimValue) {
        // Returns the dimension's membermodel, or null when no dimension has that id.
        DynamicObject dim = QueryServiceHelper.queryOne(DIM_ENTITY, "id,membermodel", new QFilter("id", "=", dimValue).toArray());
        return dim == null ? null : dim.getString("membermodel");
    }

    @Override
    public boolean isMulti(String entityName) {
        // Model members are never picked several at a time.
        return false;
    }

    /** All dimensions of the scheme's model, by number. */
    @Override
    public Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme) {
        return modelDims(scheme);
    }

    /** The model's dimensions, which are all in use, by number. */
    @Override
    public Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme) {
        return modelDims(scheme);
    }

    /**
     * LinkedHashMap keeps the dseq order of the query; a scheme without a model gives an empty
     * map. A repeated number would keep the later dimension.
     */
    private static Map<String, DynamicObject> modelDims(DynamicObject scheme) {
        Map<String, DynamicObject> result = new LinkedHashMap<>(16);
        DynamicObject model = scheme.getDynamicObject("model");
        if (model == null) {
            return result;
        }
        QueryServiceHelper.query(DIM_ENTITY, "id,number,name,membermodel",
                new QFilter("model", "=", model.getPkValue()).toArray(), "dseq")
                .forEach(d -> result.put(d.getString("number"), d));
        return result;
    }

    @Override
    public String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim) {
        List<String[]> rows = new ArrayList<>(targMissCheckDim.size());
        // Rows follow the map's order as {number, name, membermodel}, e.g. {"Entity", its name,
        // its member entity}.
        targMissCheckDim.forEach((number, dim) -> rows.add(new String[]{number, dim.getString("name"), dim.getString("membermodel")}));
        return rows.toArray(new String[0][]);
    }

    @Override
    public String byFrom() {
        // Tags mapping rows with the dimension entity name.
        return DIM_ENTITY;
    }

    @Override
    public String[][] getCombineSeq() {
        // The model adds no combination order of its own.
        return new String[0][];
    }
}
