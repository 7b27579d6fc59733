/*
 * Checks which permission-class log rows saveDataPermissionLogs writes for report templates. Each
 * call passes the new class, the previous assignment, the object type, a watch log and the app
 * number. A row is written only when the class number changes: new without old is an add, old
 * without new is a delete, and differing numbers are a modify. The rows are then read back for
 * this run's model and compared field by field.
 */
package kd.fi.bcm.business.log;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;

class DataPermLogHelperTest {
    private static DynamicObject permClass(String number) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_permclassentity");
        o.set("number", number);
        return o;
    }

    private static DynamicObject assignment(String classNumber) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_permclass_assign");
        o.set("permclass", permClass(classNumber));
        return o;
    }

    @Test
    void aTemplatesPermissionClassChangeIsLoggedAsAddModifyOrDeleteAndAnUnchangedClassIsNot() {
        // Makes sure a request context exists for the current thread before any log is written.
        RequestContext.getOrCreate();
        // A nanosecond stamp serves as the model id, so the query below sees only rows written in
        // this run.
        long model = System.nanoTime();
        DataPermLogMultiLangEnum template = DataPermLogMultiLangEnum.DistributeObject_TEMPLATE;
        DataPermLogHelper.saveDataPermissionLogs(model, "T1", permClass("PC1"), null, template, BcmLogFactory.getWatchLogInstance(getClass()), "cm");
        DataPermLogHelper.saveDataPermissionLogs(model, "T2", permClass("PC2"), assignment("PC1"), template, BcmLogFactory.getWatchLogInstance(getClass()), "cm");
        DataPermLogHelper.saveDataPermissionLogs(model, "T3", null, assignment("PC3"), template, BcmLogFactory.getWatchLogInstance(getClass()), "cm");
        // Both sides hold the same class number, so no row is expected; T5, with neither side set,
        // writes none either.
        DataPermLogHelper.saveDataPermissionLogs(model, "T4", permClass("PC4"), assignment("PC4"), template, BcmLogFactory.getWatchLogInstance(getClass()), "cm");
        DataPermLogHelper.saveDataPermissionLogs(model, "T5", null, null, template, BcmLogFactory.getWatchLogInstance(getClass()), "cm");

        // Sorting on distributeobject puts the rows in T1, T2, T3 order so they line up with the
        // expected array.
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_datapermlog", "distributeobject, operation, permclassnumber, appnumber",
                new QFilter[] {new QFilter("modelid", "=", model)}, "distributeobject");
        // Each entry holds the template-prefixed object name, the operation label and the logged
        // class number; the modify row records the new class PC2.
        String[][] expected = {{"报表模板_T1", "新增权限类分配", "PC1"}, {"报表模板_T2", "修改权限类分配", "PC2"}, {"报表模板_T3", "删除权限类分配", "PC3"}};
        assertEquals(expected.length, logs.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], logs.get(i).getString("distributeobject"));
            assertEquals(expected[i][1], logs.get(i).getString("operation"));
            assertEquals(expected[i][2], logs.get(i).getString("permclassnumber"));
            assertEquals("cm", logs.get(i).getString("appnumber"));
        }
    }
}
