package kd.fi.bcm.business.template.model;

/**
 * A custom property of a dimension's members (bcm_dimensionproperty).
 */
public class CustomProperty extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    public CustomProperty() {
        setDataEntityNumber("bcm_dimensionproperty");
    }
}
