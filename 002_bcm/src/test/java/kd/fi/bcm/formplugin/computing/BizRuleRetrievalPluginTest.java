/*
 * Tests the rule-retrieval page of a consolidation model. It stores three rules in one model,
 * keeping each rule's script text in the debug field, and links one rule to two process members.
 * It then opens the page with the model id and drives its search box. The helper rows flattens
 * each grid row into number, type, process numbers and modification time, so a single string
 * comparison covers the whole grid. Fixtures.loadRegistry runs once before the test so the forms
 * and entities it opens are known.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleRetrievalPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Saves one rule of the model; its debug text is what the search matches. Every rule gets the
     * same fixed modification time, so the expected grid text can state it, and deleted rules
     * carry deletestatus true.
     */
    private static DynamicObject rule(DynamicObject model, String number, String debug, boolean deleted) {
        return Fixtures.save("bcm_bizruleentity", "model", model, "number", number, "name", number + " name", "debug", debug,
                "deletestatus", deleted, "modifytime", Timestamp.valueOf("2024-03-05 10:30:00"));
    }

    /**
     * Joins each grid row as "number type processes time; " and trims the result, so one row gives
     * one semicolon-ended group and an empty grid gives the empty string.
     */
    private static String rows(BaseView view) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < view.getModel().getEntryRowCount("entryentity"); i++) {
            sb.append(view.getModel().getValue("number", i)).append(' ').append(view.getModel().getValue("type", i)).append(' ')
                    .append(view.getModel().getValue("alloprocessnumber", i)).append(' ').append(view.getModel().getValue("modifytime", i)).append("; ");
        }
        return sb.toString().trim();
    }

    @Test
    void theModelsLiveRulesAreFoundByTheirScriptTextWithTheProcessesTheyRunIn() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRR_M");
        long dim = Fixtures.save("bcm_dimension", "model", model, "number", "Process").getLong("id");
        long p1 = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRR_P1").getLong("id");
        long p2 = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRR_P2").getLong("id");
        DynamicObject both = rule(model, "BRR_R1", "v('Account.A100') = 1", false);
        rule(model, "BRR_R2", "v('Account.B200') = 2", false);
        rule(model, "BRR_R3", "v('Account.A100') = 3", true);
        Fixtures.save("bcm_bizrulealloprocess", "model", model, "dimension", dim, "member", p1, "bizrule", both);
        Fixtures.save("bcm_bizrulealloprocess", "model", model, "dimension", dim, "member", p2, "bizrule", both);
        FormShowParameter p = Host.showParameter("BizRuleRetrievalPlugin");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        BaseView view = Host.open(p, null);
        // Two rows, not three: R3 is marked deleted, so only the live rules R1 and R2 are listed
        // when the page opens.
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));

        ((Search) view.getControl("searchap")).fireSearch("A100");
        // R3 also contains A100 but is deleted, so only R1 matches; its two process links appear
        // joined by a comma and the time is shown to the minute.
        assertEquals("BRR_R1 1 BRR_P1,BRR_P2 2024-03-05 10:30;", rows(view));

        ((Search) view.getControl("searchap")).fireSearch("C300");
        // C300 matches no rule, so the grid empties and the page shows a tip instead of rows.
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        assertTrue(view.drainShown().contains("tip: 暂无相关数据。"));
    }
}
