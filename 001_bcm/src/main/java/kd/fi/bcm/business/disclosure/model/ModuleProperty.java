package kd.fi.bcm.business.disclosure.model;

/**
 * The settings of a disclosure report module, kept as JSON: the common part (size, dataset, format) and
 * the part that depends on the module type.
 */
public class ModuleProperty {

    private CommonProperty commonProperty;
    private SpecialProperty specialProperty;

    public ModuleProperty() {
    }

    public ModuleProperty(CommonProperty commonProperty, SpecialProperty specialProperty) {
        this.commonProperty = commonProperty;
        this.specialProperty = specialProperty;
    }

    public CommonProperty getCommonProperty() {
        return commonProperty;
    }

    public void setCommonProperty(CommonProperty commonProperty) {
        this.commonProperty = commonProperty;
    }

    public SpecialProperty getSpecialProperty() {
        return specialProperty;
    }

    public void setSpecialProperty(SpecialProperty specialProperty) {
        this.specialProperty = specialProperty;
    }
}
