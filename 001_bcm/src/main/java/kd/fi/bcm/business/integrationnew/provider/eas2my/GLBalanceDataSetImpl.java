package kd.fi.bcm.business.integrationnew.provider.eas2my;

import java.util.Collections;
import java.util.Iterator;

import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * The balance rows of a general ledger query: one GLBalanceRowImpl holding them all.
 */
public class GLBalanceDataSetImpl implements IDataSet<IRow> {

    private final GLBalanceRowImpl row = new GLBalanceRowImpl();

    @Override
    public Iterator<IRow> iterator() {
        return Collections.<IRow>singletonList(row).iterator();
    }

    public int getSize() {
        return row.all().size();
    }
}
