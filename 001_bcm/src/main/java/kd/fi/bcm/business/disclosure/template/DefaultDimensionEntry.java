package kd.fi.bcm.business.disclosure.template;

import java.io.Serializable;

import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * A dimension of a disclosure template with the member its reports take by default.
 */
public class DefaultDimensionEntry implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Dimension dimension;
    private final Member member;

    public DefaultDimensionEntry(Dimension dimension, Member member) {
        this.dimension = dimension;
        this.member = member;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public Member getMember() {
        return member;
    }
}
