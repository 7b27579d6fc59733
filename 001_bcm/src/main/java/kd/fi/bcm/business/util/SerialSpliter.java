/*
 * Parses the serial once, in the constructor, into pairs kept in their order.
 */
package kd.fi.bcm.business.util;

import kd.fi.bcm.common.PairList;

/**
 * Splits a member serial "dim:member#dim:member" into its (dimension, member) pairs.
 */
public class SerialSpliter {

    private final PairList<String, String> pairs = new PairList<>();

    public SerialSpliter(String serial) {
        for (String item : serial.split("#")) {
            int at = item.indexOf(':');
            // Drops items with no colon or with an empty dimension; the member is everything after
            // the first colon, e.g. "a:b:c" gives (a, b:c).
            if (at > 0) {
                pairs.addPair(item.substring(0, at), item.substring(at + 1));
            }
        }
    }

    public PairList<String, String> getPairs() {
        return pairs;
    }
}
