package kd.fi.bcm.business.integration.mapping;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/** A system dimensions are mapped from or to in an integration scheme. */
public interface IProduct {
    /** Entity holding the product's dimensions. */
    String getDimEntity();

    /** Filter of the dimensions offered in a mapping form. */
    QFilter getDimQFilter(IDataModel model, IFormView formView);

    /** Filter of the members offered for a dimension in a mapping form. */
    QFilter getDimDetailQFilter(IDataModel model, IFormView formView);

    /** Creates the product's own dimension records for the scheme, when it keeps any. */
    void preOutEntityData(DynamicObject scheme);

    /** Entity holding the members of a dimension. */
    String getDimEntityName(Long dimValue);

    /** Whether members of the entity are picked several at a time. */
    boolean isMulti(String entityName);

    /** Dimensions a complete mapping must cover, by number. */
    Map<String, DynamicObject> checkDimNumbers(DynamicObject scheme);

    /** Enabled dimensions still to be mapped, by number. */
    Map<String, DynamicObject> checkEnableMissDim(DynamicObject scheme);

    /** Rows {number, name, entity} of the dimensions given, for building preset mappings. */
    String[][] getMissDim(Map<String, DynamicObject> targMissCheckDim);

    /** Tag recorded on mapping rows for where the dimension comes from. */
    String byFrom();

    /** Rows {entity number, name} of the dimensions combined in a combination mapping. */
    String[][] getCombineSeq();

    /** Whether source members can be given by expressions. */
    default boolean hasExpr() {
        return false;
    }
}
