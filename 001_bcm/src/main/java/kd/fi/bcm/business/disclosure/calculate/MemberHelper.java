/*
 * Resolves a disclosure model to the model it was built on. getSourceModelId reads the fidm_model
 * row and picks the dimension entity by model type. getSourceModelInfo takes the resulting tuple
 * and loads the source model's id, number and name. Type "1" selects the bcm entities and type "2"
 * the epm ones.
 */
package kd.fi.bcm.business.disclosure.calculate;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;

public class MemberHelper {
    public static boolean isBcmModel(String type) {
        return Objects.equals("1", type);
    }

    public static boolean isEpmModel(String type) {
        return Objects.equals("2", type);
    }

    /**
     * Returns null when no fidm_model row has the given id. For a modeltype other than "1" or "2",
     * the tuple holds a null entity name and a null id, together with the raw type.
     */
    public static Tuple<String, Long, String> getSourceModelId(Long dmmodelId) {
        String entityName = null;
        Long sourceModelId = null;
        QFilter modelFilter = new QFilter("id", "=", dmmodelId);
        DynamicObject modelDyn = QueryServiceHelper.queryOne("fidm_model",
                "id,number,name,modeltype,model,model.id,model.number", new QFilter[]{modelFilter});
        if (Objects.isNull(modelDyn)) {
            return null;
        }

        String modelType = modelDyn.getString("modeltype");
        if (isBcmModel(modelType)) {
            entityName = "bcm_dimension";
            sourceModelId = modelDyn.getLong("model.id");
        } else if (isEpmModel(modelType)) {
            entityName = "epm_dimension";
            sourceModelId = modelDyn.getLong("model.id");
        }
        return new Tuple<>(entityName, sourceModelId, modelType);
    }

    public static DynamicObject getSourceModelInfo(Tuple<String, Long, String> sourcePair) {
        if (Objects.isNull(sourcePair)) {
            return null;
        }
        // p1, a dimension entity name, is replaced by the model entity for types "1" and "2". For
        // any other type the query runs against p1 as given, which may be null.
        String entityName = sourcePair.p1;
        if (isBcmModel(sourcePair.p3)) {
            entityName = "bcm_model";
        } else if (isEpmModel(sourcePair.p3)) {
            entityName = "epm_model";
        }
        Long sourceModelId = sourcePair.p2;
        QFilter filter = new QFilter("id", "=", sourceModelId);
        return QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{filter});
    }
}
