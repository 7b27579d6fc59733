package kd.fi.bcm.business.formula.model.key;

import java.util.List;
import java.util.Map;

import com.google.common.collect.HashMultimap;

import kd.fi.bcm.business.formula.model.IFormula;

/**
 * A key under which collected results are packed: the members of the cell they are for.
 */
public interface IPackKey {

    /**
     * The keys of the collected results of the formula that belong to this key: for each accounting
     * (GL) dimension the formula refers to with "@dim", in that order, one GL member the BCM member of
     * the key stands for, joined by "|" (one key per combination when a member stands for several).
     *
     * @param glDimToBcmDim GL dimension -> the BCM dimension it is mapped to
     * @param glDimBcmMem2GlMems "glDim-bcmMember" -> the GL members that BCM member stands for
     */
    List<String> getKey(IFormula formula, Map<String, String> glDimToBcmDim, HashMultimap<String, String> glDimBcmMem2GlMems);
}
