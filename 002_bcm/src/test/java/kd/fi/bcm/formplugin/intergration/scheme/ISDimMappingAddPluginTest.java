/*
 * Drives the dimension mapping add page in ADDNEW status, under a parent whose scheme field points
 * at a scheme whose source product is MIDLIB. The page starts with one source entry row. The test
 * checks that source defaults are refused and that a save is refused both without a source
 * dimension and with two target rows. It then deletes the extra row so the save closes the page
 * and stores the mapping, which is loaded by the id the page returns to the parent.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISDimMappingAddPluginTest {
    @Test
    void aSingleMappingNeedsOneSourceAndOneTargetDimensionAndAMiddleLibrarySourceTakesNoDefaults() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix keeps the model number unique in a store shared by other tests.
        DynamicObject model = Fixtures.save("bcm_model", "number", "DMA_M" + System.nanoTime(), "name", "Group");
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Account", "name", "Account");
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model.getLong("id"), "number", "Entity", "name", "Entity");
        // This base-entity list row points at bcm_ismidsubject and serves as the source dimension
        // later on.
        DynamicObject subjects = Fixtures.save("bcm_isbaseentlist", "number", "SUBJ", "name", "Subject", "entitynumber", "bcm_ismidsubject");
        DynamicObject scheme = Fixtures.save("bcm_isscheme", "model", model, "number", "DMA_S" + System.nanoTime(), "name", "Middle",
                "issrc", Fixtures.save("bcm_isproduct", "number", "MIDLIB"), "istarg", Fixtures.save("bcm_isproduct", "number", "NG"));
        // Registers a parent form with a scheme basedata field, because the page under test is
        // opened as its child.
        Host.register(new FormSpec("test_scheme_parent").addPlugin(Fixtures.Parent.class.getName()).addField("scheme", "basedata:bcm_isscheme"));
        BaseView parent = Host.open("test_scheme_parent");
        parent.getModel().setValue("scheme", scheme.getLong("id"));
        BillShowParameter p = (BillShowParameter) Host.showParameter("ISDimMappingAddPlugin");
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParam("scheme", scheme.getLong("id"));
        p.setCustomParam("sequence", 3);
        BaseView view = Fixtures.child(p, parent);
        assertEquals(1, view.getModel().getEntryRowCount("isdimmapsrcentry"));

        // On a scheme whose source is MIDLIB, clicking the source-default control only raises a
        // tip.
        Host.click(view, "srcdimdefvalue");
        assertEquals(Collections.singletonList("tip: 源为中间表的集成方案不可新增源缺省值"), view.drainShown());
        Host.setValue(view, "name", "Account-Subject", -1);
        Host.itemClick(view, "toolbarap", "save");
        assertEquals(Collections.singletonList("tip: 请选择源维度。"), view.drainShown());

        Host.setValue(view, "srcdimtype", "bcm_isbaseentlist", 0);
        Host.setValue(view, "srcdimension", subjects.getLong("id"), 0);
        Host.setValue(view, "tagdimtype", "bcm_dimension", 0);
        Host.setValue(view, "tagdimension", account.getLong("id"), 0);
        // createNewEntryRow returns the index of the added target row. That index is used for its
        // values and for the later delete.
        int second = view.getModel().createNewEntryRow("isdimmaptargentry");
        Host.setValue(view, "tagdimtype", "bcm_dimension", second);
        Host.setValue(view, "tagdimension", entity.getLong("id"), second);
        Host.itemClick(view, "toolbarap", "save");
        assertEquals(Collections.singletonList("tip: 单一映射只能选择一个源维度和一个目标维度。"), view.drainShown());
        // A refused save leaves the page open so the rows can be corrected.
        assertFalse(view.isClosed());

        view.getModel().deleteEntryRow("isdimmaptargentry", second);
        Host.itemClick(view, "toolbarap", "save");
        assertTrue(view.isClosed());
        Object id = Fixtures.parentOf(parent).returned;
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(id, "bcm_isdimmap");
        assertEquals(scheme.getLong("id"), stored.getDynamicObject("scheme").getLong("id"));
        // The sequence 3 passed as a custom parameter ends up on the stored record, and only the
        // Account target row remains.
        assertEquals(3, stored.getInt("sequence"));
        assertEquals(account.getLong("id"), stored.getDynamicObjectCollection("isdimmaptargentry").get(0).getDynamicObject("tagdimension").getLong("id"));
        assertEquals(1, stored.getDynamicObjectCollection("isdimmaptargentry").size());
    }
}
