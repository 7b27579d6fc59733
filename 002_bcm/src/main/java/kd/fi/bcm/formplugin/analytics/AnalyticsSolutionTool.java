package kd.fi.bcm.formplugin.analytics;

import java.util.List;

/**
 * Walks all combinations of one member per dimension, the last dimension changing fastest: each next() sets the
 * caller's index array (elem[i] = the member of dimension i) and returns the number of the combination, from 0.
 */
public class AnalyticsSolutionTool {
    private final List<?>[] dimAndMember;
    private final int[] elem;
    private int count;
    private final int total;

    public AnalyticsSolutionTool(List<?>[] dimAndMember, int[] elem) {
        this.dimAndMember = dimAndMember;
        this.elem = elem;
        int t = dimAndMember.length == 0 ? 0 : 1;
        for (List<?> members : dimAndMember) {
            t *= members.size();
        }
        this.total = t;
    }

    public boolean hasNext() {
        return count < total;
    }

    public int next() {
        if (count > 0) {
            for (int i = elem.length - 1; i >= 0; i--) {
                if (++elem[i] < dimAndMember[i].size()) {
                    break;
                }
                elem[i] = 0;
            }
        }
        return count++;
    }
}
