/*
 * Dimension member contract; id, name, number and dimension have setters, the other properties are
 * read-only here.
 */
package kd.fi.bcm.spread.model;

public interface IDimMember {

    long getId();

    void setId(long id);

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    String getSimpleName();

    String getPar_SonNum();

    boolean isTemp();

    IDimension getDimension();

    void setDimension(IDimension dimension);
}
