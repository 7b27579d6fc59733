/*
 * Pairs an import row with its position in the batch list, so later results can refer back to that
 * row.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 导入行及其在本批列表中的位置
 */
public class ImportBillIndexWrap {
    private final ImportBillData bill;

    private final int listIndex;

    public ImportBillIndexWrap(ImportBillData bill, int listIndex) {
        this.bill = bill;
        this.listIndex = listIndex;
    }

    /**
     * Positions start at 0 in list order. For example, three rows get 0, 1 and 2. The result has
     * the same size and order as the input.
     */
    public static List<ImportBillIndexWrap> buildWrapList(List<ImportBillData> bills) {
        List<ImportBillIndexWrap> wraps = new ArrayList<>(bills.size());
        for (int i = 0; i < bills.size(); i++) {
            wraps.add(new ImportBillIndexWrap(bills.get(i), i));
        }
        return wraps;
    }

    public ImportBillData getBill() {
        return bill;
    }

    public int getListIndex() {
        return listIndex;
    }
}
