package kd.fi.bcm.formplugin.invest.sheet;

import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

/** The single-member F7 of an extended dimension: its members are the extension structure. */
public class BaseDataEditSingleMemberF7ExtDim extends BasedataEditSingleMemberF7 {
    public BaseDataEditSingleMemberF7ExtDim() {
        setEntity("bcm_structofextend");
    }
}
