// Stand-in for the platform's FormOperate: an operation run on an open form (with the list rows it runs on).
package kd.bos.form.operate;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate {
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** The entity of the form it runs on. */
    public String getEntityId() {
        return getView() == null ? null : getView().getEntityId();
    }
}
