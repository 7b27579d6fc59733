package kd.fi.bcm.computing.util;

import kd.bos.olap.dataSources.OlapConnection;

/** Services for running rules. */
public class RuleExecuteServiceHelper {

    /** A connection to the model's cube (the cube is named by the model number). */
    public static OlapConnection getOlapConnection(String modelNumber) {
        return new OlapConnection(modelNumber);
    }
}
