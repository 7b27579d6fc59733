/*
 * Dimension member value object. Identity for equals and hashCode is the member number together
 * with its dimension's number, so id, name and the other fields do not affect equality. Two
 * members without a dimension compare by number alone. The dimension link is a plain reference,
 * set by the constructor, by setDimension or by Dimension.addMember.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.Objects;

public class DimMember implements IDimMember, Serializable {

    private static final long serialVersionUID = 1L;
    private long id;
    private String name;
    private String number;
    private String simpleName;
    private String oriNumber;
    private String par_SonNum;
    private boolean temp;
    private IDimension dimension;

    public DimMember() {
    }

    public DimMember(String name, String number, String simpleName, IDimension dimension) {
        this.name = name;
        this.number = number;
        this.simpleName = simpleName;
        this.dimension = dimension;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Boxed overload: a null id is stored as 0.
     */
    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getOriNumber() {
        return oriNumber;
    }

    public void setOriNumber(String oriNumber) {
        this.oriNumber = oriNumber;
    }

    @Override
    public String getPar_SonNum() {
        return par_SonNum;
    }

    public void setPar_SonNum(String par_SonNum) {
        this.par_SonNum = par_SonNum;
    }

    @Override
    public boolean isTemp() {
        return temp;
    }

    public void setTemp(boolean temp) {
        this.temp = temp;
    }

    @Override
    public IDimension getDimension() {
        return dimension;
    }

    @Override
    public void setDimension(IDimension dimension) {
        this.dimension = dimension;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimMember)) {
            return false;
        }
        DimMember other = (DimMember) o;
        // A missing dimension counts as a null dimension number. A member without a dimension
        // therefore equals one whose dimension has a null number.
        String dim = dimension == null ? null : dimension.getNumber();
        String otherDim = other.dimension == null ? null : other.dimension.getNumber();
        return Objects.equals(number, other.number) && Objects.equals(dim, otherDim);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal members give equal hashes.
        return Objects.hash(number, dimension == null ? null : dimension.getNumber());
    }

    @Override
    public String toString() {
        // Writes the dimension number, a dot, then the member number; dimension D and member M
        // give D.M. Without a dimension, only the member number is written.
        return (dimension == null ? "" : dimension.getNumber() + ".") + number;
    }
}
