/*
 * Opens the audit-log list form under app cm and checks how it responds to the model filter and to
 * a refresh. The first test gives a model four dimensions, two of them user-defined, and expects
 * custom columns c1 and c2 to be visible under those dimensions' names, c3 to c6 to be hidden, and
 * the datasort column to be visible. The second test sets a start time and refreshes, and expects
 * no log service error message.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BcmAuditLogListPluginTest {
    @Test
    void pickingAModelShowsOneColumnPerCustomDimensionUnderItsNameAndHidesTheRest() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "BAL_M", "name", "Audit model");
        // Product (dseq 2) and Channel (dseq 4) use the user-defined member tree and are expected
        // in c1 and c2 in that order; DataSort is expected to show in its own datasort column
        // instead.
        Object[][] dims = {{"Entity", "Entity", "bcm_entitymembertree", 1}, {"Product", "Product", "bcm_userdefinedmembertree", 2},
                {"DataSort", "DataSort", "bcm_datasortmembertree", 3}, {"Channel", "Channel", "bcm_userdefinedmembertree", 4}};
        for (Object[] d : dims) {
            Fixtures.save("bcm_dimension", "model", model, "number", d[0], "name", d[1], "shortnumber", d[0], "membermodel", d[2], "dseq", d[3]);
        }
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        FormShowParameter p = Host.showParameter("BcmAuditLogListPlugin");
        p.setAppId("cm");
        BaseView view = Host.open(p, null);

        Host.setValue(view, "model", model, -1);

        Map<String, Boolean> visible = view.getVisibleStates();
        assertEquals(Boolean.TRUE, visible.get("c1"));
        assertEquals(Boolean.TRUE, visible.get("c2"));
        for (String c : new String[] {"c3", "c4", "c5", "c6"}) {
            assertEquals(Boolean.FALSE, visible.get(c), c);
        }
        assertEquals(Boolean.TRUE, visible.get("datasort"));
        assertEquals("Product", view.getModel().getProperty("c1").getDisplayName().getLocaleValue());
        assertEquals("Channel", view.getModel().getProperty("c2").getDisplayName().getLocaleValue());
    }

    @Test
    void aQueryFromAPastDateRunsOnTheLogStoreWithoutALogServiceError() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "BAL_Q", "name", "Audit query model");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E",
                "membermodel", "bcm_entitymembertree", "dseq", 1);
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        FormShowParameter p = Host.showParameter("BcmAuditLogListPlugin");
        p.setAppId("cm");
        BaseView view = Host.open(p, null);
        Host.setValue(view, "model", model, -1);
        Host.setValue(view, "startdatetime", new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-01"), -1);
        // Drains the messages raised by setup so that only those raised by the refresh are
        // checked.
        view.drainShown();

        Host.itemClick(view, "toolbarap", "baritemrefresh");

        assertEquals(false, view.drainShown().stream().anyMatch(m -> m.contains("log service error")));
    }
}
