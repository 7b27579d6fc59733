/*
 * Fixes one dimension of its owner to a single member. Both the dimension and the member are held
 * as map entries that are left out when the entry is converted.
 */
package kd.fi.bcm.business.template.model;

/**
 * An entry that fixes one dimension to one member.
 */
public class DimAndMemberPareEntry extends BaseEntry {

    private static final long serialVersionUID = 1L;

    public DimAndMemberPareEntry(DynaEntityObject owner) {
        super(owner);
    }

    public Member getMember() {
        return (Member) get("member");
    }

    public void setMember(Member member) {
        put("member", member);
    }

    @Override
    protected boolean isIncludeField(Object key) {
        // Returning true for member, together with dimension from BaseEntry, keeps both objects
        // out of convert2SimpleDynamicObject.
        return super.isIncludeField(key) || "member".equals(key);
    }
}
