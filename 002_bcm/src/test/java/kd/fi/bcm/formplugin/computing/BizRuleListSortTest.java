/*
 * Checks that clicking a process in the rule list's catalog tree lists the rules allocated to it.
 * It also checks that the sort dialog offers those rules in execution order. Two rules are linked
 * to one leaf with sorts that reverse their save order, so the expected order holds only when the
 * dialog orders by execsort.
 */
package kd.fi.bcm.formplugin.computing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.fi.bcm.formplugin.Fixtures;

class BizRuleListSortTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @Test
    void theProcessTreeListsAProcesssRulesAndTheSortDialogOffersThemInTheirOrder() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "BRLS_M", "reporttype", "1");
        // The root process is a non-leaf with dseq 0, and the leaf holding the rules sits below
        // it.
        DynamicObject root = Fixtures.save("bcm_processmembertree", "model", model, "number", "Process", "name", "Process",
                "isleaf", false, "dseq", 0);
        long leaf = Fixtures.save("bcm_processmembertree", "model", model, "number", "BRLS_IRpt", "name", "Input", "parent", root,
                "isleaf", true, "isbizrule", true, "dseq", 1).getLong("id");
        String[] numbers = {"BRLS_CASH", "BRLS_BANK"};
        for (int i = 0; i < numbers.length; i++) {
            DynamicObject rule = Fixtures.save("bcm_bizruleentity", "model", model, "number", numbers[i], "name", numbers[i], "status", "1",
                    "deletestatus", false);
            // 2 - i gives BRLS_CASH sort 2 and BRLS_BANK sort 1, so BANK is expected first.
            Fixtures.save("bcm_bizrulealloprocess", "model", model, "member", leaf, "bizrule", rule, "execsort", 2 - i);
        }
        FormShowParameter p = Host.showParameter("bcm_bizrulelist");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        ListView list = (ListView) Host.open(p, null);

        ((TreeView) list.getControl("bizrulecatalog")).fireTreeNodeClick("0", String.valueOf(leaf));
        assertEquals(2, list.getBillList().getCurrentListAllRowCollection().size());
        Host.itemClick(list, "toolbarap", "bar_sort");

        List<BaseView> open = Host.views();
        // The sort dialog is the last view opened, and its form id confirms it.
        BaseView sort = open.get(open.size() - 1);
        assertEquals("bcm_bizrulesort", sort.getFormShowParameter().getFormId());
        // The entry rows' numbers are read in row order, which is the order the dialog offers.
        List<String> rules = sort.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals("BRLS_BANK,BRLS_CASH", String.join(",", rules));
    }
}
