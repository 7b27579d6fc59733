/*
 * Seeds a model with a modifier, four dimensions, members in three member trees, two templates and
 * two business rules, one of them marked deleted. It then opens the model overview form under a
 * parent, with the model id passed as a String. Each assertion reads a label's text from client
 * state, so it checks what the plugin pushed to the page rather than model values. The expected
 * counts are set against the data saved here.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class ModelDetailsViewEditPluginTest {
    /**
     * Returns the "text" entry of the control's client state, that is the value the plugin sent to
     * the client for that label.
     */
    private static Object label(BaseView view, String key) {
        return view.getControl(key).getClientState().get("text");
    }

    @Test
    void theModelOverviewCountsItsDimensionsMembersTemplatesAndLiveRules() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject user = Fixtures.save("bos_user", "number", "MDV_U", "name", "Ann");
        // The startfy value 25 and the period text are saved as given; the "2021年" label asserted
        // below is expected from this row.
        long m = Fixtures.save("bcm_model", "number", "MDV_M", "shownumber", "MDV", "name", "Group", "startfy", 25,
                "beginperiodtext", "本年1月", "modifier", user, "modifytime", Timestamp.valueOf("2024-03-05 10:20:30")).getLong("id");
        // Four dimensions are saved, three of them flagged as system dimensions; dsum expects 3.
        Fixtures.save("bcm_dimension", "model", m, "number", "Entity", "name", "Entity", "issysdimension", true, "membermodel", "bcm_entitymembertree");
        Fixtures.save("bcm_dimension", "model", m, "number", "Account", "name", "Account", "issysdimension", true, "membermodel", "bcm_accountmembertree");
        Fixtures.save("bcm_dimension", "model", m, "number", "C1", "name", "Product", "issysdimension", false, "membermodel", "bcm_userdefinedmembertree");
        Fixtures.save("bcm_dimension", "model", m, "number", "InternalCompany", "name", "IC", "issysdimension", true, "membermodel", "bcm_icmembertree");
        // Five members are saved across the entity, account and user-defined trees, one of them
        // flagged isexchangerate; msum expects 4.
        Fixtures.save("bcm_entitymembertree", "model", m, "number", "MDV_E1", "isexchangerate", false);
        Fixtures.save("bcm_entitymembertree", "model", m, "number", "MDV_RATE", "isexchangerate", true);
        Fixtures.save("bcm_accountmembertree", "model", m, "number", "MDV_A1");
        Fixtures.save("bcm_accountmembertree", "model", m, "number", "MDV_A2");
        Fixtures.save("bcm_userdefinedmembertree", "model", m, "number", "MDV_P1");
        // Two templates with different usage values; tsize expects 2.
        Fixtures.save("bcm_templateentity", "model", m, "number", "MDV_T1", "usage", "1");
        Fixtures.save("bcm_templateentity", "model", m, "number", "MDV_T2", "usage", "2");
        // One rule is live and one has deletestatus true; bsize expects 1.
        Fixtures.save("bcm_bizruleentity", "model", m, "number", "MDV_R1", "deletestatus", false);
        Fixtures.save("bcm_bizruleentity", "model", m, "number", "MDV_R2", "deletestatus", true);
        FormShowParameter p = Host.showParameter("ModelDetailsViewEditPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(m));
        BaseView view = Host.open(p, Fixtures.openParent());

        // The label joins the shownumber and the name with a space: "MDV" and "Group" give "MDV
        // Group".
        assertEquals("MDV Group", label(view, "mnumber"));
        assertEquals("2021年", label(view, "startfy"));
        assertEquals("Ann", label(view, "modifier"));
        // The modify time is shown to the second in yyyy-MM-dd HH:mm:ss form.
        assertEquals("2024-03-05 10:20:30", label(view, "modifytime"));
        assertEquals("3", label(view, "dsum"));
        assertEquals("4", label(view, "msum"));
        assertEquals("2", label(view, "tsize"));
        assertEquals("1", label(view, "bsize"));
        assertEquals("1", label(view, "labelc21"));
        // The tcsize label is expected to be hidden for this data.
        assertFalse(view.getVisibleStates().get("tcsize"));
    }
}
