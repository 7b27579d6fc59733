package kd.fi.bcm.common.enums.invest;

/** Where investment data comes from. */
public enum InvDataFromEnum {
    FromNone,
    FromHoldCompany,
    FromInvesteeCompany;
}
