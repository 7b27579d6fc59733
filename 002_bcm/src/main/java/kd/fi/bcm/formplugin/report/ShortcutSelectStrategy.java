/*
 * Two fixed orderings of member-tree keys are built once when the class loads, and getSelectItem
 * assembles the shortcut entries in a fixed order, adding optional groups according to its four
 * flags. Callers read the two maps directly and use the returned list as given.
 */
package kd.fi.bcm.formplugin.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.PairList;

/**
 * Preset shortcut combinations of process and audit trail, and the page fields shown by default.
 */
public class ShortcutSelectStrategy {

    /**
     * Each of the seven keys maps to its index in hw, from 0 to 6. The process and audit trail
     * trees take positions 5 and 6.
     */
    public static final Map<String, Integer> displaySequence = new HashMap<>(16);
    /**
     * These are the same first five keys with the same indices, 0 to 4, without the process and
     * audit trail trees. The shared keys therefore have equal positions in both maps.
     */
    public static final Map<String, Integer> displaySequenceNoHw = new HashMap<>(16);

    static {
        String[] hw = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_periodmembertree",
                "bcm_currencymembertree", "bcm_processmembertree", "bcm_audittrialmembertree"};
        String[] noHw = {"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_periodmembertree",
                "bcm_currencymembertree"};
        // The array index becomes the display position, so reordering either array changes the
        // order the caller gets.
        for (int i = 0; i < hw.length; i++) {
            displaySequence.put(hw[i], i);
        }
        for (int i = 0; i < noHw.length; i++) {
            displaySequenceNoHw.put(noHw[i], i);
        }
    }

    /**
     * Returns pairs of caption and "process#audittrail" member numbers.
     */
    public static PairList<String, String> getSelectItem(boolean isCvt, boolean withDif, boolean withSRpt, boolean isLeaf) {
        // The three base entries always come first, then the three conversion entries, summary,
        // difference and consolidated. For example, isCvt=false, withSRpt=true, withDif=false and
        // isLeaf=true give four pairs: the three base ones plus "SRPT#ATTotal".
        PairList<String, String> items = new PairList<>();
        items.addPair(ResManager.loadKDString("个别报表", "ShortcutSelectStrategy_0", "fi-bcm-formplugin", new Object[0]), "IRpt#EntityInput");
        items.addPair(ResManager.loadKDString("报表调整", "ShortcutSelectStrategy_1", "fi-bcm-formplugin", new Object[0]), "RAdj#EntityInput");
        items.addPair(ResManager.loadKDString("调整后报表", "ShortcutSelectStrategy_2", "fi-bcm-formplugin", new Object[0]), "Rpt#ATTotal");
        if (isCvt) {
            items.addPair(ResManager.loadKDString("折算后个别报表", "ShortcutSelectStrategy_3", "fi-bcm-formplugin", new Object[0]), "EIRpt#EntityInput");
            items.addPair(ResManager.loadKDString("折算后报表调整", "ShortcutSelectStrategy_4", "fi-bcm-formplugin", new Object[0]), "ERAdj#EntityInput");
            items.addPair(ResManager.loadKDString("折算后报表", "ShortcutSelectStrategy_5", "fi-bcm-formplugin", new Object[0]), "ERpt#ATTotal");
        }
        // The summary entry is added before the difference entry, so with both flags set it
        // precedes it.
        if (withSRpt) {
            items.addPair(ResManager.loadKDString("汇总报表", "ShortcutSelectStrategy_6", "fi-bcm-formplugin", new Object[0]), "SRPT#ATTotal");
        }
        if (withDif) {
            items.addPair(ResManager.loadKDString("差额", "ShortcutSelectStrategy_7", "fi-bcm-formplugin", new Object[0]), "DIF#ATTotal");
        }
        // The consolidated entry is added only when isLeaf is false, and it is always last when
        // present.
        if (!isLeaf) {
            items.addPair(ResManager.loadKDString("合并报表", "ShortcutSelectStrategy_8", "fi-bcm-formplugin", new Object[0]), "CSTE#ATTotal");
        }
        return items;
    }
}
