package kd.fi.bcm.business.allinone.service;

import kd.fi.bcm.business.script.AggScriptBuilder;

/**
 * Adds the scopes special to an executor to an aggregation script.
 */
@FunctionalInterface
public interface IAggSpecialScopeAdd {

    void accept(AggScriptBuilder builder);
}
