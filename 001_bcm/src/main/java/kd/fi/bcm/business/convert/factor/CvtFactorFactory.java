package kd.fi.bcm.business.convert.factor;

import kd.fi.bcm.common.enums.CvtFactorEnum;

/** Builds factors; each gets its own copy of the cell members so parsing one never changes another. */
public class CvtFactorFactory {
    private CvtFactorFactory() {
    }

    public static CvtFactor instance(CvtFactorEnum type, String[] params) {
        return new CvtFactor(type, params);
    }
}
