package kd.fi.bcm.business.carry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;

/**
 * A carry-forward on one cube: the dimension filters and the copy expressions (target members = source
 * members) run over them.
 */
public class CarryInfo {

    private final String cube;
    private final Map<String, String[]> filter = new LinkedHashMap<>();
    private final List<PairList<String, String>[]> expressions = new ArrayList<>();

    public CarryInfo(String cube) {
        this.cube = cube;
    }

    public void addFilter(String dim, String... members) {
        filter.put(dim, members);
    }

    public Map<String, String[]> getFilter() {
        return filter;
    }

    /** Starts a new run: expressions added before are dropped. */
    public void prepareRun() {
        expressions.clear();
    }

    @SuppressWarnings("unchecked")
    public void addOneRunExpress(PairList<String, String> target, PairList<String, String> source) {
        expressions.add(new PairList[]{target, source});
    }

    /** Runs the expressions added since the last run over the filters. */
    public void runVExpress() {
        if (expressions.isEmpty()) {
            return;
        }
        RunScriptBuilder run = new RunScriptBuilder(cube);
        filter.forEach(run::addDimensionScope);
        for (PairList<String, String>[] e : expressions) {
            run.appendV(e[0]);
            run.appendEqualSign();
            run.appendV(e[1]);
            run.endRunExpress();
        }
        expressions.clear();
        run.runScript();
    }
}
