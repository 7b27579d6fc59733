package kd.fi.bcm.business.disclosure.model;

import java.io.Serializable;

/**
 * One filter condition of a module's dataset: the dimension (id 0 for a currency column) and its number,
 * the member, the comparison and value, and how it links to the next condition (and/or).
 */
public class DatasetFilterItem implements Serializable {

    private static final long serialVersionUID = 1L;
    private String link;
    private Long dimensionId;
    private String dimensionNumber;
    private String condition;
    private Long memberId;
    private String memberNumber;
    private String value;

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
