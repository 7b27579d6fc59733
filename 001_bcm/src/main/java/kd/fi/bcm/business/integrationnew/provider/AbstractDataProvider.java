package kd.fi.bcm.business.integrationnew.provider;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;

/**
 * Base of the data providers: prepares, then loads the rows.
 */
public abstract class AbstractDataProvider implements IDataProvider<IDataSet<IRow>> {

    protected IIntegrateContext _ctx;

    public AbstractDataProvider(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public IDataSet<IRow> loadData() {
        beforeLoadData();
        return doLoadData();
    }

    /** Preparation before the rows are loaded; the base needs none. */
    protected void beforeLoadData() {
    }

    protected abstract IDataSet<IRow> doLoadData();
}
