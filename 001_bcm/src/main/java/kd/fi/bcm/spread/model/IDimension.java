/*
 * Dimension contract with writable name and number, read-only uqCode, and members added one by
 * one.
 */
package kd.fi.bcm.spread.model;

import java.util.List;

public interface IDimension {

    String getName();

    void setName(String name);

    String getNumber();

    void setNumber(String number);

    String getUqCode();

    List<IDimMember> getMembers();

    void addMember(IDimMember member);
}
