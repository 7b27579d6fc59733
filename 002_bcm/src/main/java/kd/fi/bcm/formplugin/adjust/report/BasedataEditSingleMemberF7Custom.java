package kd.fi.bcm.formplugin.adjust.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 whose members come from the custom filter its owner sets. */
public class BasedataEditSingleMemberF7Custom extends BasedataEditSingleMemberF7 {
}
