package kd.fi.bcm.business.bizstatus.access;

import kd.fi.bcm.common.enums.PermEnum;

/**
 * The permission left after folding the members of a cell in, one dimension after another.
 */
public class PermTypePack {

    public PermEnum permType = PermEnum.READWRITE;

    public PermTypePack copyPack() {
        PermTypePack copy = new PermTypePack();
        copy.permType = this.permType;
        return copy;
    }
}
