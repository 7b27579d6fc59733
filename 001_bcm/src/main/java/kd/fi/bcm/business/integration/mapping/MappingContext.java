/*
 * Holds the source and target products of one integration mapping and, optionally, the scheme
 * record and a MappingProperty. The scheme constructors resolve both products through
 * ProductFactory from the numbers on the scheme's issrc and istarg records. The property is set
 * only when it is passed in or when initProperty is true; otherwise getProperty returns null. The
 * instanceof checks on the source tell callers which side is the NG product, and
 * getIntegrateService asks MappingPropertyFactory afresh for the pair's property on each call.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * 上下文信息
 */
public class MappingContext {

    private IProduct source;

    private IProduct target;

    /**
     * Null when the context was built directly from two products.
     */
    private DynamicObject scheme;

    private MappingProperty property;

    public MappingContext(IProduct source, IProduct target) {
        this.source = source;
        this.target = target;
    }

    public MappingContext(DynamicObject scheme) {
        String srcProNumber = scheme.getDynamicObject("issrc").getString("number");
        String targProNumber = scheme.getDynamicObject("istarg").getString("number");
        this.source = ProductFactory.getInstance(srcProNumber);
        this.target = ProductFactory.getInstance(targProNumber);
        this.scheme = scheme;
    }

    public MappingContext(DynamicObject scheme, MappingProperty property) {
        this(scheme);
        this.property = property;
    }

    /**
     * With initProperty false the property stays null, as with the one-argument constructor.
     */
    public MappingContext(DynamicObject scheme, boolean initProperty) {
        this(scheme);
        if (initProperty) {
            this.property = MappingPropertyFactory.getInstance(source, target);
        }
    }

    public boolean isSrcNg() {
        return this.source instanceof NGProduct;
    }

    public boolean isSrcFRModel() {
        return this.source instanceof NGFRModelProduct;
    }

    public boolean isSrcCMModel() {
        return this.source instanceof NGCMModelProduct;
    }

    public boolean isSrcBGModel() {
        return this.source instanceof NGBGModelProduct;
    }

    public IProduct getSource() {
        return source;
    }

    public IProduct getTarget() {
        return target;
    }

    /**
     * Returns the target whenever the source is not an NGProduct, without checking that the target
     * is one.
     */
    public IProduct getNGProduct() {
        if (this.isSrcNg()) {
            return source;
        }
        return target;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public MappingProperty getProperty() {
        return property;
    }

    /**
     * Ignores the stored property and builds one from the product pair on every call, so a
     * property passed to a constructor has no effect on this result.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService() {
        MappingProperty mp = MappingPropertyFactory.getInstance(source, target);
        return mp.getIntegrateService(this);
    }

}
