/*
 * Checks that the check-formula dialog rebuilds its formula text from a stored formula setting.
 * The test saves a model and a setting, loads that record back into a ChkFormulaModel and passes
 * it as bytes, with the model id, through the show parameter before reading the text control.
 */
package kd.fi.bcm.formplugin.checkupchk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.chkcheck.model.ChkFormulaModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class CheckedFormulaPluginTest {
    @Test
    void aCheckFormulaLoadedFromTheStoreReopensWithItsFormula() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix gives each run its own model number.
        long model = Fixtures.save("bcm_model", "number", "CFP_M" + System.nanoTime()).getLong("id");
        Object stored = Fixtures.save("bcm_chkformulasetting", "model", model, "number", "CF1", "name", "Cash balance",
                "lformulatemp", "A1", "comparetype", "1", "rformulatemp", "B1").getPkValue();
        ChkFormulaModel check = new ChkFormulaModel();
        check.loadDynaObj2Model(BusinessDataServiceHelper.loadSingle(stored, "bcm_chkformulasetting"));

        FormShowParameter p = Host.showParameter("CheckedFormulaPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        p.setCustomParam("checkmodel", ObjectSerialUtil.toByteSerialized(check));
        BaseView view = Host.open(p, Fixtures.openParent());
        // The left template A1, compare type "1" and the right template B1 come out as A1=B1.
        assertEquals("A1=B1", ((CustomControl) view.getControl("formulasettingtext")).getText());
    }
}
