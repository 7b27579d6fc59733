package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 whose tree shows the root member as selectable too. */
public class BasedataEditSingleMemberF74Root extends BasedataEditSingleMemberF7 {
}
