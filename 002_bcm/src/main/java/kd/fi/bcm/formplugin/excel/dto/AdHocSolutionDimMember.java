/*
 * Holds one dimension member entry of a solution: its own id, owning solution id, an int type,
 * dimension id, member string and dimension index, read and written through plain accessors.
 */
package kd.fi.bcm.formplugin.excel.dto;

public class AdHocSolutionDimMember {

    private Long id;

    private Long solutionId;

    private int type;

    private Long dimensionId;

    private String member;

    private Long dimensionIndex;

    public Long getId() {
        return id;
    }

    /**
     * The id, solution and dimension setters take a primitive long and so cannot store null, while
     * the Long getters return null until the matching setter has run.
     */
    public void setId(long id) {
        this.id = id;
    }

    public Long getSolutionId() {
        return solutionId;
    }

    public void setSolutionId(long solutionId) {
        this.solutionId = solutionId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String member) {
        this.member = member;
    }

    public Long getDimensionIndex() {
        return dimensionIndex;
    }

    public void setDimensionIndex(Long dimensionIndex) {
        this.dimensionIndex = dimensionIndex;
    }
}
