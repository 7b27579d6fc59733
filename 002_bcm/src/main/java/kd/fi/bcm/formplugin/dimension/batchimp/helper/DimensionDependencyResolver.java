/*
 * Decides, while rows are grouped into batches, whether a row has to wait for a later batch
 * because a member it depends on is not saved yet. The constructor records the numbers of all
 * remaining rows, and separately those of non-share rows. As rows enter the current batch,
 * notifyBillSelected moves non-share numbers from pending to selected. checkBillIsDependPrevious
 * tests the row's parent against both sets, and tests a share row against the pending non-share
 * numbers. close() empties all three sets.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.form.plugin.impt.ImportBillData;

/**
 * 组批时的行依赖：上级或（共享成员的）基础成员仍在待导入行或本批中的行，须待其入库后的批次导入
 */
public class DimensionDependencyResolver implements AutoCloseable {
    private final Set<String> pendingNumbers = new HashSet<>(16);

    private final Set<String> pendingNonShareNumbers = new HashSet<>(16);

    private final Set<String> selectedNumbers = new HashSet<>(16);

    public DimensionDependencyResolver(List<ImportBillData> leftRowdatas) {
        for (ImportBillData bill : leftRowdatas) {
            String number = bill.getData().getString("number");
            pendingNumbers.add(number);
            if (!ImportHelper.isShareType(bill.getData())) {
                pendingNonShareNumbers.add(number);
            }
        }
    }

    /** 本行是否依赖尚未入库的行（待导入或已选入本批） */
    public boolean checkBillIsDependPrevious(ImportBillData bill) {
        String number = bill.getData().getString("number");
        Object parentNumber = parentNumber(bill);
        // A row whose parent number equals its own number is not treated as depending on itself.
        if (parentNumber != null && !Objects.equals(parentNumber, number) && isUnsaved(parentNumber.toString())) {
            return true;
        }
        // For example, a share row "A" while a non-share row "A" is still among the remaining rows
        // returns true. pendingNonShareNumbers is filled only in the constructor.
        return ImportHelper.isShareType(bill.getData()) && pendingNonShareNumbers.contains(number);
    }

    private boolean isUnsaved(String number) {
        return pendingNumbers.contains(number) || selectedNumbers.contains(number);
    }

    /** 选入本批的行：不再待导入，但在本批内仍未入库 */
    public void notifyBillSelected(ImportBillData bill) {
        String number = bill.getData().getString("number");
        selectedNumbers.add(number);
        if (!ImportHelper.isShareType(bill.getData())) {
            // Share rows are only added to selected. Their number stays pending, so rows naming it
            // as parent keep waiting.
            pendingNumbers.remove(number);
        }
    }

    private Object parentNumber(ImportBillData bill) {
        Object parent = ImportHelper.getImportBillProp(bill, "parent.number");
        // An empty string from the lookup, which also stands for a missing property, means no
        // parent. Any other value is trimmed.
        return parent instanceof String && ((String) parent).isEmpty() ? null : parent.toString().trim();
    }

    @Override
    public void close() {
        pendingNumbers.clear();
        pendingNonShareNumbers.clear();
        selectedNumbers.clear();
    }
}
