package kd.fi.bcm.common.enums;

public enum OrgBizChangeTypeEnum {
    disable, newSetMergeDisable, liquidationDisposal, sameControlDisposal, initNewlyAdded, mergerNewlyAdded, sameControlNewlyAdded, liquidationNewlyAdded, newAdd, newSetMergeEnable;
}
