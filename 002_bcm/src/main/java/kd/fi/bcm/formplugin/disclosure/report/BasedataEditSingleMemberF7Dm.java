package kd.fi.bcm.formplugin.disclosure.report;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 of a disclosure model dimension. */
public class BasedataEditSingleMemberF7Dm extends BasedataEditSingleMemberF7 {
}
