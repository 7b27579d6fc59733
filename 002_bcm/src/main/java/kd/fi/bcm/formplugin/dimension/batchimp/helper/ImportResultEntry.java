/*
 * Result of importing one row, built through the success or error factories. A null message marks
 * success, and index is the row's position in the batch.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单行导入结果：成员 id、失败信息（为空即成功）、行在本批中的位置及入库的成员树对象
 */
public class ImportResultEntry {
    private final long id;

    private final String errMsg;

    private final int index;

    /**
     * Set only by success, so getImportedMemTreeDy is empty for errors.
     */
    private DynamicObject importedMemTreeDy;

    public ImportResultEntry(long id, String errMsg, int index) {
        this.id = id;
        this.errMsg = errMsg;
        this.index = index;
    }

    public static ImportResultEntry success(long id, DynamicObject memTreeDy, int index) {
        ImportResultEntry entry = new ImportResultEntry(id, null, index);
        entry.importedMemTreeDy = memTreeDy;
        return entry;
    }

    public static ImportResultEntry error(String errMsg, int index) {
        // Error results carry id 0.
        return new ImportResultEntry(0L, errMsg, index);
    }

    public static ImportResultEntry error(Throwable e, int index) {
        // The message holds the root cause with at most two stack lines.
        return new ImportResultEntry(0L, ImportHelper.buildExceptionMsg(e, 2, true), index);
    }

    public boolean isErr() {
        // Only a null message counts as success, so an empty message still marks an error.
        return errMsg != null;
    }

    public long getId() {
        return id;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public int getIndex() {
        return index;
    }

    public Optional<DynamicObject> getImportedMemTreeDy() {
        return Optional.ofNullable(importedMemTreeDy);
    }
}
