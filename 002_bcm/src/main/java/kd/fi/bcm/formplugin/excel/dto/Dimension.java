/*
 * Adds a list of members to the shared dimension fields.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * 维度及其成员
 */
public class Dimension extends AbstractDimension {
    private List<AbstractDimMember> members = new ArrayList<>(16);

    public void addMember(DimMember member) {
        // Recreates the list when setMembers(null) has left it null, so adding still works after
        // that call.
        if (members == null) {
            members = new ArrayList<>(16);
        }
        members.add(member);
    }

    public List<AbstractDimMember> getMembers() {
        return members;
    }

    public void setMembers(List<AbstractDimMember> members) {
        this.members = members;
    }
}
