/*
 * Matches ERP account-balance rows against mapped rows and turns each match into a value.
 * detailMatch runs every source mapping of the mapped row through its filter against the real
 * row's field of the same key. It requires an AccessType mapping, whose number names the balance
 * field to read. On a match it appends a ValueItem holding the follow-value members and that
 * amount, negated when requested, to the context's result map. getServiceMappedGroup keeps only
 * mapped rows with exactly two source mappings.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.filter.FilterFactory;
import kd.fi.bcm.business.integrationnew.filter.IFilter;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedSourceItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLAcctBalanceDataProvider;
import kd.fi.bcm.business.integrationnew.provider.eas2my.GLBalanceRowImpl;

/**
 * 用于处理ERP-账套余额表结构类型接口数据；
 */
public class GLAcctBalanceIntegrateService extends AbstractGLBalanceIntegrateService {


    public GLAcctBalanceIntegrateService(IIntegrateContext ctx) {
        super(ctx);
    }

    /**
     * 实现余额表的单行取值
     */
    @Override
    protected void detailMatch(GLBalanceRowImpl.RealRow realRow, MappedRow mappedRow) {
        // Single-element arrays let the lambda update its state. Once a filter fails, flag stays
        // false and the remaining source items are skipped.
        final boolean[] flag = new boolean[]{true};
        final String[] changeType = new String[1];
        // 直接遍历映射的源行
        mappedRow.srcMappediterator().forEachRemaining(s->{
            if (flag[0]) {
                MappedSourceItem value = s.getValue();
                String mappedKey = value.getMappedDim().getMappedKey();
                // 记录changetype去取数
                if ("AccessType".equalsIgnoreCase(mappedKey)) {
                    changeType[0] = value.getNumber();
                }

                String val = (String) realRow.get(mappedKey);//直接从行数据里获取
                // An empty or missing field value skips the filter, so that source item counts as
                // matched.
                if (!StringUtils.isEmpty(val)) {
                    IFilter<String> filter = FilterFactory.getFilter(value, _ctx);
                    flag[0] = filter.isMatched(value, val, _ctx);
                }
            }
        });
        // A mapped row with no AccessType mapping never produces a value, even if every filter
        // matched.
        if(flag[0] && changeType[0] != null){
            // The result map lives in the shared context. Each mapped row gets one list, and each
            // matching real row adds one more item to it.
            Map<MappedRow, ValueList> result = _ctx.getResult();
            ValueList valueList = result.get(mappedRow);
            if (valueList == null) {
                valueList = new ValueList();
                result.put(mappedRow, valueList);
            }
            ValueItem valueItem = new ValueItem();
            valueList.addValue(valueItem);

            mappedRow.srcMappediterator().forEachRemaining((v) -> {
                MappedSourceItem mappedDim = v.getValue();
                // Only source items marked follow-value pass their member number onto the output
                // item.
                if (mappedDim.isFollowValue()){
                    valueItem.addMappedMemb(mappedDim.getMappedDim(), mappedDim.getNumber());
                }
            });

            // 取余额字段的值
            BigDecimal amount = (BigDecimal)realRow.get(changeType[0]);
            // Negate flips the sign, for example 250 becomes -250.
            if(mappedRow.isNegate()) {
                valueItem.setValue(amount.multiply(negtiveOne));
            }
            else {
                valueItem.setValue(amount);
            }
        }
    }

    @Override
    protected IDataProvider<IDataSet<IRow>> getDataProvider() {
        return new GLAcctBalanceDataProvider(_ctx);
    }

    @Override
    public List<MappedGroup> getServiceMappedGroup() {
        List<MappedGroup> combineMappedGroup = _ctx.getCombineMappedGroup();
        List<MappedGroup> result = new ArrayList<>();
        // A null or empty combined list yields an empty result. Groups left with no qualifying
        // rows are dropped instead of being added empty.
        if (combineMappedGroup != null && combineMappedGroup.size() > 0){
            combineMappedGroup.forEach((group)->{
                MappedGroup gtemp = new MappedGroup();
                // 只保留恰有两个源映射的行
                group.forEach((row)->{
                    if (row.getSrcMapped().size() == 2){
                        gtemp.addMappedRow(row);
                    }
                });
                if (gtemp.rowSize() > 0){
                    result.add(gtemp);
                }
            });
        }
        return result;
    }
}
