package kd.fi.bcm.business.olap;

import java.io.Serializable;

import kd.fi.bcm.common.util.PeriodUtils;

/**
 * The period a (relative) period member such as CurrentPeriod or LastPeriod stands for in a report's year
 * and period.
 */
public class PeriodRelaMembSupplier implements IRelaMembSupplier<String, String>, Serializable {

    private static final long serialVersionUID = 1L;
    private final String modelNumber;
    private final String year;
    private final String period;

    public PeriodRelaMembSupplier(String modelNumber, String year, String period) {
        this.modelNumber = modelNumber;
        this.year = year;
        this.period = period;
    }

    @Override
    public String access(String member) {
        return PeriodUtils.trans2SpecificPeriod(modelNumber, year, period, member, true).orElse(member);
    }
}
