// Stand-in for the platform's BillModel: the data model of an open bill form in the host.
package kd.bos.mvc.bill;

import kd.bos.host.FormSpec;
import kd.bos.mvc.base.BaseModel;

public class BillModel extends BaseModel {
    public BillModel(FormSpec spec) {
        super(spec);
    }
}
