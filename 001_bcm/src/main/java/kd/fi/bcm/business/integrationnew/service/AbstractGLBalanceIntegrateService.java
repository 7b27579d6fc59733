/*
 * Routes general-ledger balance rows to the subclass's per-row matching, and fixes the output and
 * mapping source for every balance service. match casts the incoming row to a GLBalanceRowImpl and
 * uses the mapped row's "Account" source item to choose which real rows to examine. It then calls
 * the subclass's detailMatch once for each chosen real row. Subclasses supply detailMatch and the
 * data provider. Results go to an OlapOutput built on the shared context, and mapped groups come
 * from the context's combined groups unless a subclass narrows them.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.output.IOutput;
import kd.fi.bcm.business.integrationnew.output.OlapOutput;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceRowImpl;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;

/**
 * 总账余额表数据解析服务基类实现：
 *          总账余额类取数服务共性处理均在该类中；
 *          本类提供OLAP输出的获取方式；
 *
 */
public abstract class AbstractGLBalanceIntegrateService extends AbstractIntegrateService {

    /**
     * Shared -1 that subclasses multiply by to flip an amount's sign when a mapped row is marked
     * negate.
     */
    protected static final BigDecimal negtiveOne = new BigDecimal(-1);

    public AbstractGLBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * 实现 可以拓展同个Code多个值；
     */
    @Override
    public void match(IRow resultRow, MappedRow mappedRow) {
        // The data provider must yield GLBalanceRowImpl rows; any other IRow fails this cast with
        // a ClassCastException.
        GLBalanceRowImpl rowCollect = (GLBalanceRowImpl) resultRow;
        MappedSourceItem mappedSourceItem = mappedRow.getSrcMapped().get("Account");
        // A mapped row with no "Account" source mapping produces no detailMatch calls at all.
        if(mappedSourceItem != null){
            Collection<GLBalanceRowImpl.RealRow> realRowList = null;
            // EQUALS scope reads only the real rows stored under that single account number.
            if(mappedSourceItem.getScope() == MapScopeEnum.EQUALS.getIndexNum()){
                realRowList = rowCollect.get(mappedSourceItem.getNumber());
            }else if(mappedSourceItem.getScope() == MapScopeEnum.INCLUDE.getIndexNum()){
                // INCLUDE scope concatenates the rows of each listed source item in list order, so
                // an account listed twice contributes its rows twice.
                List<GLBalanceRowImpl.RealRow> _realRowList = new ArrayList<>(1024);
                mappedSourceItem.getScopeSourceItems().forEach(v->{
                    _realRowList.addAll(rowCollect.get(v.getNumber()));
                });
                realRowList = _realRowList;
            }else{
                // Any other scope value examines every real row in the collection.
                realRowList = rowCollect.all();
            }
            realRowList.forEach(realRow->{
                detailMatch(realRow, mappedRow);
            });
        }
    }

    protected abstract void detailMatch(GLBalanceRowImpl.RealRow realRow, MappedRow mappedRow);


    @Override
    protected abstract IDataProvider<IDataSet<IRow>> getDataProvider();

    @Override
    protected IOutput getOutput() {
        return new OlapOutput(_ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        return _ctx.getCombineMappedGroup();
    }
}
