/*
 * Tests saving parameters through the parameter edit page opened under a back-office page. The
 * first test switches on CM031 for a model with a Currency dimension. It checks that the stored
 * config becomes 1, that one OC member is created under Currency, and that a second save of the
 * same number for the same model is refused with nothing duplicated. The second test checks that
 * ConfigServiceHelper.getBoolParam, after returning false for a parameter that did not yet exist,
 * returns true right after that parameter is saved.
 */
package kd.fi.bcm.formplugin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ConfigEditPluginTest {
    /**
     * Opens the edit page under the given back-office view, fills in model, number CM031, name and
     * the yes text, then saves. The view is returned so its messages can be read.
     */
    private static BaseView addParameter(BaseView backOffice, DynamicObject model) {
        BaseView view = Host.open(Host.showParameter("ConfigEditPlugin"), backOffice);
        view.getModel().setValue("model", model.getPkValue());
        view.getModel().setValue("number", "CM031");
        view.getModel().setValue("name", "Original currency");
        view.getModel().setValue("configtext", "是");
        Host.invokeOperation(view, "save");
        return view;
    }

    @Test
    void switchingOnOriginalCurrencyStoresOneCreatesTheOcMemberAndASecondAddIsRefused() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "CEP_M", "shownumber", "CEP_M");
        Fixtures.save("bcm_dimension", "model", model, "number", "Currency", "name", "Currency");
        Fixtures.save("bcm_currencymembertree", "model", model, "number", "Currency", "longnumber", "Currency", "level", 1, "isleaf", true);
        Host.register(new FormSpec("test_backoffice"));
        FormShowParameter bp = Host.showParameter("test_backoffice");
        // The back-office parent carries isBackParam set to true; the edit page is opened under
        // this parent in both tests.
        bp.setCustomParam("isBackParam", "true");
        BaseView backOffice = Host.open(bp, null);
        QFilter[] cm031 = {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "CM031")};

        addParameter(backOffice, model);
        // The yes text in configtext is stored as config "1".
        assertEquals("1", QueryServiceHelper.queryOne("bcm_configsetting", "config", cm031).getString("config"));
        QFilter[] oc = {new QFilter("model", "=", model.getLong("id")), new QFilter("longnumber", "=", "Currency!OC")};
        // Switching on CM031 adds exactly one member whose long number is Currency!OC.
        assertEquals(1, QueryServiceHelper.query("bcm_currencymembertree", "id", oc).size());

        BaseView again = addParameter(backOffice, model);
        // A second save with the same model and number shows the existing-code tip, and both
        // counts stay at one.
        assertTrue(again.drainShown().contains("tip: 体系对应的参数编码已存在"));
        assertEquals(1, QueryServiceHelper.query("bcm_configsetting", "id", cm031).size());
        assertEquals(1, QueryServiceHelper.query("bcm_currencymembertree", "id", oc).size());
    }

    @Test
    void aParameterSavedAfterItWasReadByModelNumberIsReadBackOnByModelNumber() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "CEP_M2", "shownumber", "CEP_M2");
        Host.register(new FormSpec("test_backoffice"));
        FormShowParameter bp = Host.showParameter("test_backoffice");
        bp.setCustomParam("isBackParam", "true");
        // The parameter is read once before it exists, so the later read shows whether a saved
        // parameter is seen after an earlier miss for the same model number.
        assertFalse(ConfigServiceHelper.getBoolParam("CEP_M2", "CM034"));

        BaseView view = Host.open(Host.showParameter("ConfigEditPlugin"), Host.open(bp, null));
        view.getModel().setValue("model", model.getPkValue());
        view.getModel().setValue("number", "CM034");
        view.getModel().setValue("name", "Children committed first");
        view.getModel().setValue("configtext", "是");
        Host.invokeOperation(view, "save");
        assertTrue(ConfigServiceHelper.getBoolParam("CEP_M2", "CM034"));
    }
}
