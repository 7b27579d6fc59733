/*
 * Opens the formula editor with a function number in the accttype parameter. It checks that the
 * editor builds one model property per parameter of acct, and that confirming a filled-in
 * newrptinfo editor hands the call text back to the parent.
 */
package kd.fi.bcm.formplugin.intergration.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.formplugin.Fixtures;

class RptFormulaEditPluginTest {
    /**
     * Opens the editor for one function under the given parent, with KEY_MODEL_ID passed as 0.
     */
    private static BaseView open(String function, BaseView parent) {
        FormShowParameter p = Host.showParameter("RptFormulaEditPlugin");
        p.setCustomParam("accttype", function);
        p.setCustomParam("KEY_MODEL_ID", 0L);
        return Fixtures.child(p, parent);
    }

    @Test
    void theEditorLaysOutTheListedFunctionsParametersAndReturnsTheFunctionWithItsArguments() throws Exception {
        Fixtures.loadRegistry();
        // Confirms that the loaded registry knows all three function numbers before the editor is
        // opened with them.
        assertTrue(FormulaConfig.getInstance().getFormulaNumberSet().containsAll(Arrays.asList("acct", "acctcf", "newrptinfo")));
        BaseView acct = open("acct", Fixtures.openParent());
        for (String param : new String[] {"org", "booktype", "account", "fetchtype", "year", "period", "currency"}) {
            assertTrue(acct.getModel().getDataEntityType().getProperties().containsKey(param), param);
        }

        BaseView parent = Fixtures.openParent();
        BaseView info = open("newrptinfo", parent);
        Host.setValue(info, "infokey", "entity.name", -1);
        Host.setValue(info, "dateformat", "YYYY-MM-DD", -1);
        Host.click(info, "btn_confirm");
        // The first argument stays empty because only infokey and dateformat were set. The text
        // reaches the test through the parent fixture's returned field.
        assertEquals("newrptinfo(\"\",\"entity.name\",\"YYYY-MM-DD\")", Fixtures.parentOf(parent).returned);
    }
}
