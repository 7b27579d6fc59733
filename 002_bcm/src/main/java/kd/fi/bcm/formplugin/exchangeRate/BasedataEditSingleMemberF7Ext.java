package kd.fi.bcm.formplugin.exchangeRate;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 that offers leaf members only. */
public class BasedataEditSingleMemberF7Ext extends BasedataEditSingleMemberF7 {
    public BasedataEditSingleMemberF7Ext() {
        addBeforeF7SelectListener(evt -> evt.addCustomQFilter(new QFilter("isleaf", "=", true)));
    }
}
