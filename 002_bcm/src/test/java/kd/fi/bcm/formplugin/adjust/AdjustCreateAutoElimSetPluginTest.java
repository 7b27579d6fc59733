/*
 * Checks the auto-elimination batch-create dialog, opened as a child of the Fixtures parent form
 * on a leaf organisation and on a group. On the leaf the createelim choice is hidden, and OK first
 * asks for a business type and then for an entry type, while the dialog stays open. On the group,
 * OK closes the dialog and returns an AdjustBatchCreateParam through the parent's close callback.
 * The test reads that value from Parent.returned.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustCreateAutoElimSetPluginTest {
    static final String FORM = "AdjustCreateAutoElimSetPlugin";

    /**
     * The form is opened from the registry, so it must be loaded once before any case runs.
     */
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * The model id is passed as a long, but the selected node id is passed as its text.
     */
    private static BaseView open(BaseView parent, DynamicObject model, DynamicObject org) {
        FormShowParameter p = Host.showParameter(FORM);
        p.setCustomParam("model", model.getLong("id"));
        p.setCustomParam("selectNodeId", String.valueOf(org.getLong("id")));
        return Fixtures.child(p, parent);
    }

    @Test
    void leafOrgHidesEliminationAndOkNeedsABusinessTypeAndAnEntryType() {
        // The nanoTime suffix keeps the model number unique among the rows other cases store.
        DynamicObject model = Fixtures.save("bcm_model", "number", "ACE_M" + System.nanoTime());
        DynamicObject group = Fixtures.save("bcm_entitymembertree", "model", model.getLong("id"), "number", "ACE_G", "isleaf", false);
        DynamicObject leaf = Fixtures.save("bcm_entitymembertree", "model", model.getLong("id"), "number", "ACE_L", "isleaf", true,
                "parent", group.getLong("id"));
        BaseView parent = Fixtures.openParent();

        BaseView view = open(parent, model, leaf);
        // On the leaf, createelim is explicitly set hidden. On the group (below) no visibility is
        // recorded for it at all.
        assertEquals(Boolean.FALSE, view.getVisibleStates().get("createelim"));
        assertEquals(Boolean.FALSE, view.getModel().getValue("isinvsheetpaperselected"));
        Host.setValue(view, "orgscope", "1", -1);
        Host.click(view, "btnok");
        // With no business type ticked, OK shows only this tip. Ticking createadjust moves the
        // refusal on to the entry type.
        assertEquals(Collections.singletonList("tip: 业务类型不能为空。"), view.drainShown());
        Host.setValue(view, "createadjust", true, -1);
        Host.click(view, "btnok");
        assertEquals(Collections.singletonList("tip: 分录类型不能为空。"), view.drainShown());
        assertFalse(view.isClosed());

        BaseView onGroup = open(parent, model, group);
        assertNull(onGroup.getVisibleStates().get("createelim"));
        // Org scope "2" comes back as getScope() == 2. createadjust is never ticked on this
        // dialog, so isCreateAdjust is false.
        Host.setValue(onGroup, "orgscope", "2", -1);
        Host.setValue(onGroup, "createelim", true, -1);
        Host.setValue(onGroup, "isinvsheetpaperselected", true, -1);
        Host.click(onGroup, "btnok");
        assertTrue(onGroup.isClosed());
        AdjustBatchCreateParam returned = (AdjustBatchCreateParam) Fixtures.parentOf(parent).returned;
        assertEquals(2, returned.getScope());
        assertTrue(returned.isCreateElim());
        assertFalse(returned.isCreateAdjust());
        assertTrue(returned.isInvSheetPaperSelected());
        assertFalse(returned.isCommonPaperSelected());
    }
}
