package kd.fi.bcm.business.integrationnew.service;

import java.util.List;
import java.util.function.Consumer;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.enums.config.ConfigEnum;

/**
 * An integration service: loads the source rows with its provider, matches every row against the
 * mapped rows of its groups, and writes the collected values with its output.
 */
public abstract class AbstractIntegrateService {

    protected IIntegrateContext _ctx;
    protected IDataProvider<IDataSet<IRow>> _provider;
    protected IOutput _output;
    /** Whether the sources of collected values are traced (global parameter). */
    protected final boolean isOpenTrace;

    public AbstractIntegrateService(IIntegrateContext ctx) {
        this._ctx = ctx;
        this.isOpenTrace = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_OPEN_DATATRACE.getNumber());
    }

    public void execute() {
        beforeExecute();
        IDataSet<IRow> ds = _provider.loadData();
        List<MappedGroup> groups = getServiceMappedGroup();
        ds.forEach(row -> groups.forEach(g -> g.forEach(mappedRow -> match(row, mappedRow))));
        _output.output();
        afterExecute();
    }

    protected void beforeExecute() {
        _provider = getDataProvider();
        _output = getOutput();
    }

    /** Work after the output: the dispatcher's callback for the end of the collection, if the caller gave one. */
    @SuppressWarnings("unchecked")
    protected void afterExecute() {
        Consumer<IIntegrateContext> consumer = (Consumer<IIntegrateContext>) _ctx.getCustomParam("consumer");
        if (consumer != null) {
            consumer.accept(_ctx);
        }
    }

    /** Collects into the context's result what the source row gives the mapped row. */
    public abstract void match(IRow row, MappedRow mappedRow);

    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    protected abstract IOutput getOutput();

    public abstract List<MappedGroup> getServiceMappedGroup();
}
