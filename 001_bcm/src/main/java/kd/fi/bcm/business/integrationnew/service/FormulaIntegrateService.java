package kd.fi.bcm.business.integrationnew.service;

import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;

/**
 * Base of the services that take values by formula: they work on the formula groups of the scheme
 * and write to the cube.
 */
public abstract class FormulaIntegrateService extends AbstractIntegrateService {

    public FormulaIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getFormulaMappedGroup();
    }
}
