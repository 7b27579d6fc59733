/*
 * Tests the conversion-formula editor, opened as a child with only a model id. A factor is set and
 * confirm is pressed. The parent's returned value, deserialized through ObjectSerialUtil, must
 * name the factor, and the editor must close.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class CvtFormulaEditPluginTest {
    /** The conversion formula editor (bcm_convertformula_edit): a factor picked and confirmed comes back to the formula row as its formula. */
    @Test
    void aPickedFactorIsConfirmedAndHandedBackAsTheFormula() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "CFE_M", "reporttype", "1");
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_convertformula_edit");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        BaseView editor = Fixtures.child(p, parent);
        Host.setValue(editor, "cvtfactor", "PeriodYDTAmount", -1);
        Host.click(editor, "confirm");
        Host.settle();
        Object back = ObjectSerialUtil.deSerializedBytes((String) Fixtures.parentOf(parent).returned);
        // String.valueOf lets the check hold whatever object the returned value decodes to.
        String returned = String.valueOf(back);
        // If the check fails, the message appends the editor's shown messages to explain why.
        assertTrue(returned.contains("PeriodYDTAmount"), returned + " " + editor.drainShown());
        assertTrue(editor.isClosed());
    }
}
