package kd.fi.bcm.common;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DBRoute;

public class BCMConstant {
    /** The database of the application. */
    public static final DBRoute DBROUTE = new DBRoute("bcm");
    public static final BigDecimal Zero = BigDecimal.ZERO;
    public static final BigDecimal One = BigDecimal.ONE;
    public static final BigDecimal Hundred = new BigDecimal(100);
    /** The fetch types of a report formula, in the order they are offered. */
    public static final List<String> FETCHTYPE_NUMBER = Collections.unmodifiableList(Arrays.asList("0", "1", "2", "3"));
}
