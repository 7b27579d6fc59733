/*
 * Wraps one dimension of a model: its name, number, id, mapped field key and the entity its
 * members live in, taken either from a loaded dimension record or from JSON properties. Both
 * constructors look up the member entity from the number through DimensionServiceHelper and set
 * issys from that entity. Equality and hashing go by number alone, ignoring case, so a Dimension
 * can serve as a map key even when the same number arrives in different letter case.
 */
package kd.fi.bcm.business.scheme;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class Dimension implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String number;
    private Long id;
    private String fieldmapped;
    private String entity;
    private boolean issys;

    private int seq;
    private String membermodel;

    private String shortnum;

    /**
     * Source record kept by the record-based constructor; the JSON constructor leaves this and
     * shortnum null.
     */
    private DynamicObject dynamicObject;

    public Dimension(DynamicObject dimension) {
        this.name = dimension.getString("name");
        this.number = dimension.getString("number");
        this.id = dimension.getLong("id");
        this.fieldmapped = dimension.getString("fieldmapped");
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        // issys is false only when the member entity is bcm_userdefinedmembertree, compared
        // without case; any other entity, including null, counts as a system dimension.
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        this.shortnum = dimension.getString("shortnumber");
        this.dynamicObject = dimension;
    }

    public String getShortnum() {
        return shortnum;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Integer getSeq() {
        return seq;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public String getEntity() {
        return entity;
    }

    public boolean isIssys() {
        return issys;
    }

    // 维度成员编码
    private Set<String> dimensionMembers;
    public Set<String> getDimensionMembers() {
        return dimensionMembers;
    }
    /**
     * Loads the numbers of members in this dimension's entity that match qf, reading only the
     * number field from cache, and keeps them as a set, so duplicate numbers collapse. Call this
     * before getDimensionMembers, which returns null until then.
     */
    public void initDimenMembers(QFBuilder qf){
        this.dimensionMembers = BusinessDataServiceHelper.loadFromCache(this.getEntity(), "number", qf.toArray()).values().stream().map(p -> p.getString("number")).collect(Collectors.toSet());
        if(dimensionMembers==null){
            dimensionMembers = new HashSet<>();
        }
    }

    @JsonCreator
    public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number, @JsonProperty("id") Long uqCode, @JsonProperty("realfieldKey") String fieldmapped) {
        this.name = name;

        this.number = number;
        this.id = uqCode;
        this.fieldmapped = fieldmapped;
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof Dimension) {
            Dimension dimension = (Dimension) o;
            // Numbers are compared ignoring case, so Entity and ENTITY count as the same
            // dimension.
            return this.getNumber().equalsIgnoreCase(dimension.getNumber());
        }
        return false;
    }

    @Override
    public int hashCode() {
        if (number == null) return 0;
        int h = 0;
        for (int i = 0; i < number.length(); i++) {
            // Each char is folded upper then lower, the same folding equalsIgnoreCase uses, so
            // Entity and ENTITY get equal hashes as equals requires; a null number hashes to 0.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(number.charAt(i)));
        }
        return h;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getFieldmapped() {
        // A blank mapped field falls back to the number in lower case, e.g. number Entity with no
        // fieldmapped gives entity; SchemeContext and LossCarryScheme use the result as the field
        // key.
        return StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;
    }

    @Override
    public String toString() {
        return "name:" + this.name + " number:" + this.number;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }
}
