package kd.fi.bcm.computing.datasource;

import kd.bos.olap.dataSources.OlapConnection;

/** The aggregation object a rule script reaches as "scriptAgg": the cube connection and the outline it aggregates over. */
public class ScriptAgg {

    private final OlapConnection connection;
    private final IOutline outline;

    public ScriptAgg(OlapConnection connection, IOutline outline) {
        this.connection = connection;
        this.outline = outline;
    }
}
