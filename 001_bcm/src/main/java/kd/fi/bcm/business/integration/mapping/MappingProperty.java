/*
 * Carries the mapping tables and ordering number for one source/target product pair as plain
 * getters and setters over shared fields. The four String[][] tables start as zero-length arrays,
 * so a caller that streams them, as MappingService does with onemappings, gets no rows rather than
 * a null. MappingPropertyFactory returns its own property classes for the pairs it recognises and
 * this base class for any other pair. For that base class, getIntegrateService yields an empty
 * list.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * 映射对象属性
 */
public class MappingProperty {

    /**
     * MappingService reads column 0 of each row as a dimension number when deciding which
     * dimensions are already covered on the NG side.
     */
    protected String[][] onemappings = new String[0][];

    protected String[][] defaultsrcmappings = new String[0][];

    protected String[][] defaulttargetmappings = new String[0][];

    protected String[][] combinemappings = new String[0][];

    private Class<? extends IProduct> fromClass;

    private Class<? extends IProduct> toClass;

    /**
     * Defaults to 0; MappingService sets 500 on the property it builds for newly enabled
     * dimensions.
     */
    protected int seq;

    public MappingProperty(Class<? extends IProduct> fromClass, Class<? extends IProduct> toClass) {
        this.fromClass = fromClass;
        this.toClass = toClass;
    }

    public String[][] getOnemappings() {
        return onemappings;
    }

    public void setOnemappings(String[][] onemappings) {
        this.onemappings = onemappings;
    }

    public String[][] getDefaultsrcmappings() {
        return defaultsrcmappings;
    }

    public void setDefaultsrcmappings(String[][] defaultsrcmappings) {
        this.defaultsrcmappings = defaultsrcmappings;
    }

    public String[][] getDefaulttargetmappings() {
        return defaulttargetmappings;
    }

    public void setDefaulttargetmappings(String[][] defaulttargetmappings) {
        this.defaulttargetmappings = defaulttargetmappings;
    }

    public String[][] getCombinemappings() {
        return combinemappings;
    }

    public void setCombinemappings(String[][] combinemappings) {
        this.combinemappings = combinemappings;
    }

    public Class<? extends IProduct> getFromClass() {
        return fromClass;
    }

    public void setFromClass(Class<? extends IProduct> fromClass) {
        this.fromClass = fromClass;
    }

    public Class<? extends IProduct> getToClass() {
        return toClass;
    }

    public void setToClass(Class<? extends IProduct> toClass) {
        this.toClass = toClass;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Returns a new empty list regardless of the context passed.
     */
    public List<Class<? extends AbstractIntegrateService>> getIntegrateService(MappingContext mappingContext) {
        return new ArrayList<>();
    }

}
