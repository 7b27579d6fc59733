/*
 * Dimension holding its own mutable member list. addMember links a member to this dimension when
 * the member has none, which supplies the dimension number that DimMember's equality uses.
 * toString returns only the number.
 */
package kd.fi.bcm.spread.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Dimension implements IDimension, Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private String number;
    private String uqCode;
    /**
     * getMembers returns this list itself, so changes callers make to it are seen here.
     */
    private List<IDimMember> members = new ArrayList<>();

    public Dimension() {
    }

    public Dimension(String name, String number, String uqCode) {
        this.name = name;
        this.number = number;
        this.uqCode = uqCode;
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
    public String getUqCode() {
        return uqCode;
    }

    @Override
    public List<IDimMember> getMembers() {
        return members;
    }

    @Override
    public void addMember(IDimMember member) {
        // A member already linked to another dimension keeps that link yet is still added. A null
        // member is added as well.
        if (member != null && member.getDimension() == null) {
            member.setDimension(this);
        }
        members.add(member);
    }

    @Override
    public String toString() {
        return number;
    }
}
