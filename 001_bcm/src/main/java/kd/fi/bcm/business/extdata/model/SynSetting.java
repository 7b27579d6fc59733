package kd.fi.bcm.business.extdata.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.template.model.Member;

/**
 * The members a non-data column of an extends model is synchronised with, one per dimension.
 */
public class SynSetting implements Serializable {

    private static final long serialVersionUID = 1L;
    private final List<Member> memberList = new ArrayList<>();

    public List<Member> getMemberList() {
        return memberList;
    }

    public void addMember(Member member) {
        memberList.add(member);
    }

    /** The member set for the dimension of that number (case ignored), or null when none is. */
    public Member getMemberByDimNumber(String dimNumber) {
        for (Member member : memberList) {
            if (member.getDimension() != null && member.getDimension().getNumber() != null
                    && member.getDimension().getNumber().equalsIgnoreCase(dimNumber)) {
                return member;
            }
        }
        return null;
    }
}
