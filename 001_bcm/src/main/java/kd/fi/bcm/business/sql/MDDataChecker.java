package kd.fi.bcm.business.sql;

import java.util.HashMap;

/**
 * Members (dimension number -> member number) that stand in for the values of the rows being checked.
 */
public class MDDataChecker extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
