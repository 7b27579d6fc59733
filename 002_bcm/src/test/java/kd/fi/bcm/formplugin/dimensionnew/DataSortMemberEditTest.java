/*
 * Drives the data-sort member form from opening to save. The test registers a spec, stores a
 * parent with one child at dseq 3, opens a new-child form under that parent, and tries three
 * numbers in turn. A number with "!" and a number already in use each fail the save with a tip. A
 * fresh number saves under the parent with a long number built from the parent's, the next dseq,
 * and the parent no longer a leaf.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DataSortMemberEditTest {
    static final String TREE = "bcm_datasortmembertree";

    @Test
    void aChildMemberIsCheckedThenSavedUnderItsParentWhichStopsBeingALeaf() {
        // parent is declared as a long field here, so the saved child's parent is matched against
        // parent.getLong("id") rather than an object.
        Host.register(new FormSpec(TREE).setKind("base").addPlugin(DataSortMemberEdit.class.getName())
                .addField("model", "basedata:bcm_model").addField("dimension", "basedata:bcm_dimension")
                .addField("number", "text").addField("name", "text").addField("parent", "long").addField("level", "integer")
                .addField("isleaf", "boolean").addField("storagetype", "text").addField("longnumber", "text")
                .addField("dseq", "integer").addField("modifytime", "date").addOperation("save", "save"));
        DynamicObject model = Fixtures.save("bcm_model", "number", "DSM_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "DataSort", "membermodel", TREE);
        DynamicObject parent = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "DSM_P", "name", "P",
                "longnumber", "DSM_P", "level", 1, "isleaf", true, "storagetype", "2", "dseq", 1);
        // This existing child, DSM_A at dseq 3, supplies both the duplicate-number case and the
        // base for the expected dseq.
        Fixtures.save(TREE, "model", model, "dimension", dim, "number", "DSM_A", "name", "A", "parent", parent.getLong("id"),
                "longnumber", "DSM_P!DSM_A", "level", 2, "isleaf", true, "storagetype", "2", "dseq", 3);
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("id", parent.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        p.setCustomParam("opType", "new");
        BaseView view = Host.open(p, Fixtures.openParent());
        // The level comes from the anchor: the parent's level 1 plus one gives 2.
        assertEquals(2, view.getModel().getValue("level"));

        // "!" separates the parts of a long number (DSM_P!DSM_A), and a number holding it is
        // refused with the illegal-character tip.
        Host.setValue(view, "number", "DSM_B!", -1);
        Host.setValue(view, "name", "B", -1);
        assertFalse(Host.invokeOperation(view, "save").isSuccess());
        assertTrue(view.drainShown().contains("tip: 编码包含非法字符，请修改后重试。"));

        // DSM_A is already stored in this dimension, so the save is refused with the tip that
        // names the existing number.
        Host.setValue(view, "number", "DSM_A", -1);
        assertFalse(Host.invokeOperation(view, "save").isSuccess());
        assertTrue(view.drainShown().contains("tip: 编码DSM_A已存在。"));

        Host.setValue(view, "number", "DSM_B", -1);
        assertTrue(Host.invokeOperation(view, "save").isSuccess());
        // Filtering on both number and parent means a size of 1 proves exactly one row landed
        // under this parent.
        List<DynamicObject> saved = QueryServiceHelper.query(TREE, "longnumber, dseq, level",
                new QFilter[] {new QFilter("number", "=", "DSM_B"), new QFilter("parent", "=", parent.getLong("id"))});
        assertEquals(1, saved.size());
        assertEquals("DSM_P!DSM_B", saved.get(0).getString("longnumber"));
        // One past the only existing child's dseq: 3 + 1 = 4.
        assertEquals(4, saved.get(0).getInt("dseq"));
        // The parent is reloaded from the store because the object returned when it was saved
        // still holds isleaf true.
        assertFalse(BusinessDataServiceHelper.loadSingle(parent.getPkValue(), TREE).getBoolean("isleaf"));
    }
}
