package kd.fi.bcm.business.integrationnew.output;

import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.service.AbstractIntegrateService;

/**
 * Base of the outputs: prepares, hands each mapped group with the collected values over, then
 * writes.
 */
public abstract class AbstractOutput implements IOutput {

    protected IIntegrateContext _ctx;

    public AbstractOutput(IIntegrateContext ctx) {
        this._ctx = ctx;
    }

    @Override
    public void output() {
        beforeOutput();
        Map<MappedRow, ValueList> resultSet = _ctx.getResult();
        for (MappedGroup group : getMappedGroups()) {
            handleGroupResult(group, resultSet);
        }
        doOutput();
    }

    /** The groups of the running service, or the combine groups of the scheme. */
    protected List<MappedGroup> getMappedGroups() {
        Object service = _ctx.getCustomParam("service");
        return service instanceof AbstractIntegrateService ? ((AbstractIntegrateService) service).getServiceMappedGroup()
                : _ctx.getCombineMappedGroup();
    }

    /** Preparation before writing; the base needs none. */
    protected void beforeOutput() {
    }

    protected abstract void handleGroupResult(MappedGroup group, Map<MappedRow, ValueList> resultSet);

    protected abstract void doOutput();
}
