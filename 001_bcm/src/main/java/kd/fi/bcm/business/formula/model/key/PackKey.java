/*
 * Builds result keys for one cell. The formula text is parsed into GL dimensions, and each one is
 * mapped to a BCM dimension. The cell's member for that dimension is found by position in bcmDims
 * and then widened to the GL members it stands for. The Cartesian product of these member sets,
 * joined with "|", gives the keys. The member and dimension lists are parallel and held by
 * reference; equals and hashCode use both.
 */
package kd.fi.bcm.business.formula.model.key;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import com.google.common.collect.HashMultimap;

import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.util.AnalysisFormulaUtil;

/**
 * The members of a cell, one per referenced dimension.
 */
public class PackKey implements IPackKey {

    private final List<String> bcmMems;
    private final List<String> bcmDims;

    public PackKey(List<String> bcmMems, List<String> bcmDims) {
        this.bcmMems = bcmMems;
        this.bcmDims = bcmDims;
    }

    public List<String> getBcmMems() {
        return bcmMems;
    }

    @Override
    public List<String> getKey(IFormula formula, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems) {
        // generateFloatAcctDy fills this pair from the formula text; only its second list, the GL
        // dimensions in order, is used below.
        Pair<List<String>, List<String>> pair = Pair.onePair(new ArrayList<>(), new ArrayList<>());
        AnalysisFormulaUtil.generateFloatAcctDy(formula.toString(), pair);
        List<List<String>> glMems = new ArrayList<>(pair.p2.size());
        for (String glDim : pair.p2) {
            String bcmMem = bcmMemberOf(glDimToBcmDim.get(glDim));
            Set<String> mapped = new TreeSet<>();
            // A null multimap or an unmapped dimension skips the lookup. The TreeSet removes
            // duplicates and sorts the members, so each dimension's members enter the product in
            // alphabetical order.
            if (bcmMem != null && glDimBcmMem2GlMems != null) {
                mapped.addAll(glDimBcmMem2GlMems.get(glDim + "-" + bcmMem));
            }
            // A member no assistant data stands for is the GL member itself (as the collect does).
            if (mapped.isEmpty() && bcmMem != null) {
                mapped.add(bcmMem);
            }
            glMems.add(new ArrayList<>(mapped));
        }
        List<List<String>> combinations = new ArrayList<>();
        // For example, with dimensions A and B, where A stands for {a1, a2} and B for {b1}, the
        // combinations are [a1, b1] and [a2, b1], giving the keys "a1|b1" and "a2|b1".
        AnalysisFormulaUtil.descartes(glMems, combinations, 0, new ArrayList<>());
        List<String> keys = new ArrayList<>(combinations.size());
        for (List<String> combination : combinations) {
            keys.add(String.join("|", combination));
        }
        return keys;
    }

    private String bcmMemberOf(String bcmDim) {
        // An unknown dimension, a null list or a position past the end of bcmMems all give null,
        // so the two lists may differ in length.
        int index = bcmDim == null || bcmDims == null ? -1 : bcmDims.indexOf(bcmDim);
        return index < 0 || index >= bcmMems.size() ? null : bcmMems.get(index);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PackKey && Objects.equals(bcmMems, ((PackKey) o).bcmMems) && Objects.equals(bcmDims, ((PackKey) o).bcmDims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bcmMems, bcmDims);
    }
}
