/*
 * Runs general-ledger formula fetching for an integration context and stores the formula values in
 * the context's result map, keyed by mapped row. execute fixes the order: beforeExecute, load
 * formula rows from the provider, match every loaded row against every mapped row of every service
 * mapped group, write the output, then afterExecute. match pairs a formula row with a mapped row
 * by the text before "!" in the formula key. afterExecute turns an "error" custom parameter left
 * in the context into a business exception.
 */
package kd.fi.bcm.business.integrationnew.service;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integrationnew.ctx.IIntegrateContext;
import kd.fi.bcm.business.integrationnew.model.dataset.IDataSet;
import kd.fi.bcm.business.integrationnew.model.dataset.IRow;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueItem;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.integrationnew.provider.IDataProvider;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaDataSet;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaRow;
import kd.fi.bcm.business.integrationnew.provider.formula.GLFormulaDataProvider;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.fel.common.StringUtils;

public class GLFormulaIntegrateService extends FormulaIntegrateService {
	protected static WatchLogger log = BcmLogFactory
			.getWatchLogInstance(GLFormulaIntegrateService.class);

	public GLFormulaIntegrateService(IIntegrateContext ctx) {
		super(ctx);
	}

	@Override
	protected IDataProvider<IDataSet<IRow>> getDataProvider() {
		return new GLFormulaDataProvider(_ctx);
	}

	/**
	 * 功能描述：逐Key匹配，如果!后面没有内容，表示匹配全取数，如果有内容表示匹配分类汇总取数
	 */
	@Override
	public void execute() {
		// The watch started here is closed by infoEnd at the end of the method, so the logs time
		// the whole run.
		log.startWatch();
		beforeExecute();
		log.info("总账公式取数-->beforeExecute");
		IDataSet<IRow> ds = _provider.loadData();
		log.info("总账公式取数-->loadData,dataSet size:" + ((FormulaDataSet) ds).getSize());
		// A Recorder serves as the counter because a lambda cannot reassign a local variable; it
		// adds each group's rowSize once per loaded row, so it counts row-by-mapped-row
		// comparisons, not distinct mapped rows.
		Recorder<Integer> rowSize = new Recorder<Integer>(0);
		ds.forEach(row -> getServiceMappedGroup().forEach(g -> {
			g.forEach(mrow ->{
				 match(row, mrow);
			});
			rowSize.setRecord(rowSize.getRecord() + g.rowSize());
		}));
		log.info("总账公式取数-->match,mappedRow size:" + rowSize.getRecord());
		_output.output();
		log.info("总账公式取数-->output");
		afterExecute();
		log.infoEnd("总账公式取数-->afterExecute");
	}
	
	@Override
	public void match(IRow resultRow, MappedRow mappedRow) {

        // The cast relies on the provider from getDataProvider yielding formula rows.
        FormulaRow row = (FormulaRow) resultRow;
        Map<MappedRow, ValueList> result = this._ctx.getResult();
        String tempKey = row.getFormulaKey();
        // String.split drops trailing empty parts, so "K1" and "K1!" both give one part and are
        // matched as whole fetches, while "K1!D1!N1" gives three parts: the mapped uuid, the
        // dimension and the number.
        String[] tempKey2 = tempKey.split("!");
        ValueItem valueItem = new ValueItem();
        // Every mapped row gets a result entry, possibly empty, even when the key does not match.
        result.computeIfAbsent(mappedRow, l -> new ValueList());
        ValueList valueList = result.get(mappedRow);
        // 匹配不取分类汇总的取数公式
        if (tempKey2.length == 1 && mappedRow.getUuid().equals(tempKey2[0])) {
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", row.getFitNumber());
            valueItem.setProperty("fitDim", row.getFitDim());
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
        // For key "K1!D1!N1", fitDim becomes "D1" and fitNumber "N1", taken from the key rather
        // than from the row.
        if (tempKey2.length > 1 && mappedRow.getUuid().equals(tempKey2[0])) {
            // key 内 ! 后面有内容，即有分类汇总
            valueList.addValue(valueItem);
            valueItem.setValue(row.getFormulaValue());
            valueItem.setProperty("isNumber", row.isNumber());
            valueItem.setProperty("fitNumber", tempKey2[2]);
            valueItem.setProperty("fitDim", tempKey2[1]);
            valueItem.setProperty("error", row.getError());
            valueItem.setDataTraceFrom(row.getDataTraceFrom());
        }
	}

	@Override
	protected void afterExecute() {
		// The error is read only after output has run, so values already written stay written when
		// the exception is raised.
		String errMsg = (String) _ctx.getCustomParam("error");
		if (StringUtils.isNotEmpty(errMsg)) {
			throw new KDBizException(errMsg);
		}
	}
}
