package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/** An ordered set of dimensions, each with its members (a page, view point, filter, row or column axis). */
public class Domain implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<IDimension> dimensions = new ArrayList<>();
    private transient List<IDimMember> cachedMembers;

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
        cachedMembers = null;
    }

    public IDimension getDimension(String number) {
        for (IDimension d : dimensions) {
            if (d.getNumber() != null && d.getNumber().equals(number)) {
                return d;
            }
        }
        return null;
    }

    public IDimension getDimension(IDimension dimension) {
        return getDimension(dimension.getNumber());
    }

    public boolean containsDimension(String number) {
        return getDimension(number) != null;
    }

    public boolean containsDimension(IDimension dimension) {
        return getDimension(dimension.getNumber()) != null;
    }

    /** Puts the dimension in place of the one with its number, or adds it. */
    public void replaceDimension(IDimension dimension) {
        for (int i = 0; i < dimensions.size(); i++) {
            if (dimensions.get(i).getNumber().equals(dimension.getNumber())) {
                dimensions.set(i, dimension);
                cachedMembers = null;
                return;
            }
        }
        addDimension(dimension);
    }

    /** The members of all dimensions in order, as a new list. */
    public List<IDimMember> getAllMembers() {
        if (cachedMembers == null) {
            List<IDimMember> members = new ArrayList<>();
            for (IDimension d : dimensions) {
                members.addAll(d.getMembers());
            }
            cachedMembers = members;
        }
        return new ArrayList<>(cachedMembers);
    }

    public void resetCachedMemberList() {
        cachedMembers = null;
    }
}
