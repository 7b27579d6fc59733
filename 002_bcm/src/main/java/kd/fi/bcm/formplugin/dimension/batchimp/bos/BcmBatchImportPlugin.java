/*
 * Runs the batch import itself: beforeImport, reading the files, then saving each file's rows
 * batch by batch, and afterImport at the end even when a save throws. With forced batching each
 * batch comes from filterFromLeftRowDatas; otherwise a whole file is one batch. Subclasses shape
 * the import by overriding these hooks.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.bos;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 合并报表的批量导入插件基类：导入前后的处理，及由子类决定每批取哪些行（如先导入上级再导入下级）
 */
public abstract class BcmBatchImportPlugin extends BatchImportPlugin {

    /** 导入开始前（读文件之前） */
    public void beforeImport() {
    }

    /** 全部批次导入之后 */
    protected void afterImport() {
    }

    /** 每个文件导入结束时的统计 */
    protected void beforeEndLogStatistic(ImportLogger logger) {
    }

    /** 从剩余行中取本批的行：取出的行移入 rowdatas；默认按导入批量依次取 */
    protected void filterFromLeftRowDatas(final List<ImportBillData> leftRowdatas, List<ImportBillData> rowdatas) {
        // At least one row, so a batch size of zero or below cannot stall the loop; e.g. size 0
        // takes one row per batch.
        int size = Math.max(1, getBatchImportSize());
        while (!leftRowdatas.isEmpty() && rowdatas.size() < size) {
            // Taken from the front, so rows keep their file order.
            rowdatas.add(leftRowdatas.remove(0));
        }
    }

    @Override
    protected void importData() {
        beforeImport();
        resolveExcel();
        try {
            for (String url : ctx.getAllUrls()) {
                // A copy, so batching removes rows from it rather than from the context's list.
                List<ImportBillData> left = new ArrayList<>(ctx.getBillData(url));
                ImportLogger logger = ctx.getLogger(url);
                // An override of filterFromLeftRowDatas must move at least one row per call, or
                // this loop never ends.
                while (!left.isEmpty()) {
                    List<ImportBillData> batch = new ArrayList<>(16);
                    if (isForceBatch()) {
                        filterFromLeftRowDatas(left, batch);
                    } else {
                        batch.addAll(left);
                        left.clear();
                    }
                    // Signals progress once per batch.
                    heartbeat.beat();
                    beforeSave(batch, logger);
                    save(batch, logger);
                }
                beforeEndLogStatistic(logger);
            }
        } finally {
            // Runs even when a batch throws.
            afterImport();
        }
    }

    /** 本批已有的文件行数：一条单据可跨多行 */
    protected int countBatchRows(List<ImportBillData> rowdatas) {
        int count = 0;
        for (ImportBillData bill : rowdatas) {
            // Rows a bill spans; e.g. start 5 and end 7 give 3, and an end before the start counts
            // as 1.
            count += Math.max(1, bill.getEndIndex() - bill.getStartIndex() + 1);
        }
        return count;
    }
}
