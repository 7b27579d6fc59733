/*
 * Records how a check status was generated; the single constant NEW is stored as "1".
 */
package kd.fi.bcm.common.enums.chkcheck;

/** How a check status was generated. */
public enum ChkStatusGenEnum {
    NEW("1");

    private final String generateType;

    ChkStatusGenEnum(String generateType) {
        this.generateType = generateType;
    }

    public String getGenerateType() {
        return generateType;
    }
}
