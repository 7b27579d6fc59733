/*
 * Checks the paste check of the member cut action for extension-structure members. member saves a
 * member with a given parent id and level. The test builds root → EXA_G1 as target and root →
 * EXA_G2 as source → field EXA_F1. It lists the field in an extension model and stores an
 * extension data row under the model and extension-model numbers. checkPasteOperation returns a
 * refusal message, or an empty string once the paste is allowed.
 */
package kd.fi.bcm.formplugin.dimension.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

class ExtendsActionTest {
    /**
     * parent is an id: 0L for the root, otherwise the parent's id.
     */
    private static DynamicObject member(DynamicObject model, String number, Object parent, int level) {
        return Fixtures.save("bcm_structofextend", "model", model, "number", number, "name", number, "parent", parent, "level", level,
                "storagetype", 1);
    }

    @Test
    void pastingCutExtensionFieldsNeedsAGroupBelowTheRootAndFieldsWithoutStoredExtensionData() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "EXA_M", "shownumber", "EXA_M", "name", "EXA_M");
        DynamicObject root = member(model, "EXA_ROOT", 0L, 1);
        DynamicObject target = member(model, "EXA_G1", root.getLong("id"), 2);
        DynamicObject source = member(model, "EXA_G2", root.getLong("id"), 2);
        DynamicObject field = member(model, "EXA_F1", source.getLong("id"), 3);
        DynamicObject extModel = Fixtures.save("bcm_extendsmodel", "model", model, "number", "EXA_EM", "name", "Ext model");
        Fixtures.save("bcm_extmodelfield", "extmodelid", extModel.getLong("id"), "extfield", field);
        DynamicObject data = Fixtures.save("bcm_extenddata", "modelnumber", "EXA_M", "datamodel", "EXA_EM");
        String[] cut = {field.getPkValue().toString()};
        // The action is created for target, and each check passes a destination id plus the ids
        // being cut.
        DimemberBaseAction action = DimensionFactory.getMemberCutAction(target.getPkValue().toString(), "", "bcm_structofextend", "",
                model.getPkValue().toString(), 0L);

        // Refused in this order: pasting onto the root, pasting back into the source group, then
        // pasting the field while the data row exists.
        assertEquals("成员粘贴失败。失败原因如下：不能粘贴到根业务分组下。", action.checkPasteOperation(root.getLong("id"), cut));
        assertEquals("成员粘贴失败。失败原因如下：不能粘贴到同业务分组下。", action.checkPasteOperation(source.getLong("id"), cut));
        assertEquals("成员剪切失败。失败原因如下：该成员已有数据。", action.checkPasteOperation(target.getLong("id"), cut));

        // Removing the bcm_extenddata row saved under EXA_M and EXA_EM is the only change before
        // the last check, which then returns "".
        DeleteServiceHelper.delete("bcm_extenddata", new QFilter[] {new QFilter("id", "=", data.getPkValue())});
        assertEquals("", action.checkPasteOperation(target.getLong("id"), cut));
    }
}
