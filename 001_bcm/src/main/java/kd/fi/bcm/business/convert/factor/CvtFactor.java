package kd.fi.bcm.business.convert.factor;

import java.util.Arrays;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/**
 * A factor of a conversion equation: a kind of amount or rate and the cell it is read from, given as
 * one member per selected dimension in the order of the query columns.
 */
public class CvtFactor {
    private final CvtFactorEnum type;
    private String[] params;

    public CvtFactor(CvtFactorEnum type, String[] params) {
        this.type = type;
        this.params = params == null ? new String[0] : params.clone();
    }

    public CvtFactorEnum getType() {
        return type;
    }

    /** The name the factor has in a formula. */
    public String getName() {
        return type.name();
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }

    public void setParam(int index, String member) {
        params[index] = member;
    }

    /** True for the amounts read in the target currency. */
    public boolean isCvtAmount() {
        return type.name().endsWith("CvtAmount");
    }

    /** True for the factors read from the previous period. */
    public boolean isPrevious() {
        return type.name().startsWith("Pre");
    }

    /** True for rates rather than amounts. */
    public boolean isRate() {
        return type == CvtFactorEnum.Rate || type == CvtFactorEnum.PreRate;
    }

    @Override
    public String toString() {
        return getName() + Arrays.toString(params);
    }
}
