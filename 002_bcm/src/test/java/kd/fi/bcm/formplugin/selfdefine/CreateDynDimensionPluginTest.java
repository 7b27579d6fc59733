/*
 * Opens the dimension edit form as a child view and checks its rules. A new dimension's sequence
 * follows the highest existing one, and its storage options depend on the dynamic computing
 * switch. A custom dimension set to hidden is stored only once a default member is chosen. A new
 * custom dimension gets a None member under its root.
 */
package kd.fi.bcm.formplugin.selfdefine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class CreateDynDimensionPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * The model id is passed as a string; pk is null for a new record and the dimension's primary
     * key for EDIT.
     */
    private static BaseView open(DynamicObject model, Object pk, OperationStatus status) {
        BillShowParameter p = (BillShowParameter) Host.showParameter("CreateDynDimensionPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        p.setPkId(pk);
        p.setStatus(status);
        return Fixtures.child(p, Fixtures.openParent());
    }

    @SuppressWarnings("unchecked")
    private static String storageChoices(BaseView view) {
        List<ComboItem> items = (List<ComboItem>) ((ComboEdit) view.getControl("storagetype")).getClientState().get("comboItems");
        return items.stream().map(ComboItem::getValue).collect(Collectors.joining(","));
    }

    @Test
    void aNewDimensionComesLastAndDynamicStorageIsOfferedOnlyWhileDynamicComputingIsOn() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CDD_M1");
        // With existing sequences 3 and 7, the new dimension is expected at 8, one past the
        // highest.
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "dseq", 3);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "dseq", 7);
        BaseView view = open(model, null, OperationStatus.ADDNEW);

        assertEquals(8, ((Number) view.getModel().getValue("dseq")).intValue());
        assertEquals("C", view.getModel().getValue("status"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("isexcdycompute"));
        assertEquals("5", view.getModel().getValue("storagetype"));
        assertEquals("1,2,4,5", storageChoices(view));

        // Turning dynamic computing off removes option 5 and moves the selected value to 2;
        // turning it back on restores 5 and selects it again.
        Host.setValue(view, "isexcdycompute", false, -1);
        assertEquals("2", view.getModel().getValue("storagetype"));
        assertEquals("1,2,4", storageChoices(view));

        Host.setValue(view, "isexcdycompute", true, -1);
        assertEquals("5", view.getModel().getValue("storagetype"));
        assertEquals("1,2,4,5", storageChoices(view));
    }

    @Test
    void aHiddenCustomDimensionNeedsADefaultMemberBeforeItsHidingIsStored() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CDD_M2");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "CDD_UD", "shortnumber", "UD7",
                "membermodel", "bcm_userdefinedmembertree", "ishide", false, "dseq", 1);
        DynamicObject none = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", dim, "number", "UD7None");
        BaseView view = open(model, dim.getPkValue(), OperationStatus.EDIT);
        // The default member field stays disabled while ishide is false and becomes enabled once
        // ishide is set.
        assertEquals(Boolean.FALSE, view.getEnableStates().get("hidedefaults"));

        Host.setValue(view, "ishide", true, -1);
        assertEquals(Boolean.TRUE, view.getEnableStates().get("hidedefaults"));
        // Confirming without a default member shows a tip saying a hidden dimension needs a
        // default member, and ishide stays false in the stored record.
        Host.click(view, "bar_confirm");
        assertTrue(view.drainShown().contains("tip: 当设置维度为隐藏时，需要设置隐藏维度的默认值成员！"));
        assertFalse(BusinessDataServiceHelper.loadSingle(dim.getPkValue(), "bcm_dimension").getBoolean("ishide"));

        // After UD7None is chosen as the default, the same confirm stores ishide as true.
        Host.setValue(view, "hidedefaults", none.getPkValue(), -1);
        Host.click(view, "bar_confirm");
        assertTrue(BusinessDataServiceHelper.loadSingle(dim.getPkValue(), "bcm_dimension").getBoolean("ishide"));
    }

    @Test
    void aNewCustomDimensionGetsItsRootAndNoneMemberSoTheConfirmClosesTheForm() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "CDD_M3");
        BaseView view = open(model, null, OperationStatus.ADDNEW);
        Host.setValue(view, "number", "CDD_Region", -1);
        Host.setValue(view, "name", "Region", -1);
        Host.setValue(view, "shortnumber", "R9", -1);
        // The form is expected to be closed only after confirm, the save operation and a second
        // confirm have run in that order.
        Host.click(view, "bar_confirm");
        Host.invokeOperation(view, "save");
        Host.click(view, "bar_confirm");

        assertTrue(view.isClosed());
        QFilter ofModel = new QFilter("model", "=", model.getPkValue());
        // The None member's number is the short number plus None, so R9 gives R9None. Its name is
        // 不区分 plus the dimension name, its parent is numbered CDD_Region like the dimension, and
        // it sits at level 2.
        DynamicObject none = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "name,level,parent.number",
                new QFilter[]{ofModel, new QFilter("number", "=", "R9None")});
        assertEquals("不区分Region", none.getString("name"));
        assertEquals("CDD_Region", none.getString("parent.number"));
        assertEquals(2, none.getInt("level"));
    }
}
