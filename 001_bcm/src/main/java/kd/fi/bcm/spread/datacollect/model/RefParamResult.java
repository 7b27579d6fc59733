/*
 * A holder filled through its setters. Each field stays null until its setter is called, and the
 * getters hand back the stored maps themselves. The two HashMultimap fields let one key map to
 * several distinct values, so one member can correspond to several members on the other side.
 */
package kd.fi.bcm.spread.datacollect.model;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.HashMultimap;

/** What the reference analysis of float collect formulas found: referenced members and the member maps both ways. */
public class RefParamResult {

    private Map<String, Set<String>> refParam;
    private HashMultimap<String, String> glDimBcmMem2GlMems;
    private HashMultimap<String, String> glMem2BcmMems;

    public Map<String, Set<String>> getRefParam() {
        return refParam;
    }

    public void setRefParam(Map<String, Set<String>> refParam) {
        this.refParam = refParam;
    }

    public HashMultimap<String, String> getGlDimBcmMem2GlMems() {
        return glDimBcmMem2GlMems;
    }

    public void setGlDimBcmMem2GlMems(HashMultimap<String, String> glDimBcmMem2GlMems) {
        this.glDimBcmMem2GlMems = glDimBcmMem2GlMems;
    }

    public HashMultimap<String, String> getGlMem2BcmMems() {
        return glMem2BcmMems;
    }

    public void setGlMem2BcmMems(HashMultimap<String, String> glMem2BcmMems) {
        this.glMem2BcmMems = glMem2BcmMems;
    }
}
