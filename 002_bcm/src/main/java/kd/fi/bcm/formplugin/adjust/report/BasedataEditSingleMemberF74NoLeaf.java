/*
 * Narrows every lookup of the single-member F7 with isleaf = false, so only members that have
 * children can be picked.
 */
package kd.fi.bcm.formplugin.adjust.report;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 that offers parent members only. */
public class BasedataEditSingleMemberF74NoLeaf extends BasedataEditSingleMemberF7 {
    public BasedataEditSingleMemberF74NoLeaf() {
        addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("isleaf", "=", false)));
    }
}
