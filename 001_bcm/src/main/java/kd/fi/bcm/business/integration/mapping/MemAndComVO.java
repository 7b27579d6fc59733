package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dimension mapping prepared for setting member relations: member to member (M), or combinations
 * of members of an outside system (C1), of the model (C2) or given by formulas (C3).
 */
public class MemAndComVO extends DefaultMappingVO {
    private static final long serialVersionUID = 1L;

    public enum VOEnum {
        /** Member to member. */
        M,
        /** Combination of members of an outside system. */
        C1,
        /** Combination with members of the model. */
        C2,
        /** Combination given by formulas. */
        C3
    }

    private VOEnum type;

    public MemAndComVO(DynamicObject dimmapping, VOEnum type) {
        super(dimmapping);
        this.type = type;
    }

    public VOEnum getType() {
        return type;
    }

    public void setType(VOEnum type) {
        this.type = type;
    }

    /** True when one side has several dimensions. */
    public boolean isCombine() {
        return getSourcePro().size() > 1 || getTargetPro().size() > 1;
    }
}
