/*
 * Tests the annual account (carry-over) page for one model. The page loads the model's
 * bcm_annualaccount schemes into entry rows and stores them renumbered from dseq 1 on open. Save
 * refuses two open rows with the same carry-over-before dimension combination. Pending edits block
 * export and make close ask before discarding them. The page's import must also store a file's
 * scheme with its account and before-member.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class InvAnnualAccountPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Saves one open scheme with dseq 0 and target account to, plus one before row for dim with
     * member from and scope 10.
     */
    private static void scheme(long model, DynamicObject dim, DynamicObject from, DynamicObject to) {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("bcm_annualaccount");
        s.set("model", model);
        s.set("dseq", 0);
        s.set("isopen", true);
        s.set("account", to);
        DynamicObject row = s.getDynamicObjectCollection("annualaccountbefore").addNew();
        row.set("dimension", dim);
        row.set("dimensionmember", from.getLong("id"));
        row.set("scope", 10);
        SaveServiceHelper.save(new DynamicObject[] {s});
    }

    /**
     * Returns the model's schemes sorted by dseq as "dseq:isopen" pairs joined by commas, for
     * example "1:true,2:false".
     */
    private static String stored(long model) {
        return Arrays.stream(BusinessDataServiceHelper.load("bcm_annualaccount", "dseq,isopen",
                new QFilter[] {new QFilter("model", "=", model)}, "dseq"))
                .map(o -> o.getInt("dseq") + ":" + o.getBoolean("isopen")).collect(Collectors.joining(","));
    }

    private static BaseView open(long model) {
        FormShowParameter p = Host.showParameter("InvAnnualAccountPlugin");
        p.setCustomParam("model", model);
        return Host.open(p, null);
    }

    @Test
    void twoOpenSchemesOverTheSameRangeCannotBeSavedUntilOneIsClosed() {
        long model = Fixtures.save("bcm_model", "number", "IAA_M" + System.nanoTime()).getLong("id");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account",
                "shortnumber", "A", "fieldmapped", "account", "membermodel", "bcm_accountmembertree", "dseq", 1, "issysdimension", true);
        DynamicObject pl = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "IAA_PL", "name", "Profit",
                "isleaf", true);
        DynamicObject retained = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "IAA_RE",
                "name", "Retained", "isleaf", true, "islosscarry", true);
        scheme(model, dim, pl, retained);
        scheme(model, dim, pl, retained);

        BaseView view = open(model);
        // Both schemes were saved with dseq 0. Opening the page alone stores them as 1 and 2,
        // before any save.
        assertEquals("1:true,2:true", stored(model));
        assertEquals(2, view.getModel().getEntryRowCount("entryentity"));
        // The after-account cell shows the account as number_name, here IAA_RE_Retained.
        assertEquals("IAA_RE_Retained", view.getModel().getValue("accountafter", 0));

        // Both rows are open with the same dimension, member and scope, so save throws naming rows
        // 1 and 2, and nothing is written.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.click(view, "btn_save"));
        assertEquals("第1行和第2行存在相同的分录结转前维度组合。", refused.getMessage());
        assertEquals("1:true,2:true", stored(model));

        // Closing the second row leaves only one open scheme over that range, so the same save
        // succeeds.
        Host.setValue(view, "isopen", false, 1);
        // Clears earlier messages so only the save's own message is compared.
        view.drainShown();
        Host.click(view, "btn_save");
        assertEquals(Arrays.asList("success: 保存成功"), view.drainShown());
        // Only the second scheme's isopen changes in storage.
        assertEquals("1:true,2:false", stored(model));
    }

    @Test
    void pendingEditsBlockTheExportAndAreDroppedWhenTheUserClosesWithoutSaving() {
        long model = Fixtures.save("bcm_model", "number", "IAB_M" + System.nanoTime()).getLong("id");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account",
                "shortnumber", "A", "fieldmapped", "account", "membermodel", "bcm_accountmembertree", "dseq", 1, "issysdimension", true);
        DynamicObject pl = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "IAB_PL", "name", "Profit",
                "isleaf", true);
        // Uses the same member as both source and target account, so a single valid scheme exists.
        scheme(model, dim, pl, pl);
        BaseView view = open(model);
        // A second page with no edits closes at once and returns true, with no prompt.
        assertEquals(true, Host.close(open(model)));

        Host.setValue(view, "isopen", false, 0);
        view.drainShown();
        // An unsaved change makes export show a save-first tip instead of exporting.
        Host.itemClick(view, "toolbarap", "btn_export");
        assertEquals(Arrays.asList("tip: 内容已变更，请保存后重试"), view.drainShown());
        // Close returns false and raises a yes/no confirm, because the page still has unsaved
        // edits.
        assertEquals(false, Host.close(view));
        assertEquals(Arrays.asList("confirm (YesNo, confirm_save_than_close): 内容已变更，是否保存修改"), view.drainShown());
        // Answering No closes the page without saving, so storage keeps isopen true.
        Host.answer(view, MessageBoxResult.No);
        assertEquals(true, view.isClosed());
        // The single scheme saved with dseq 0 is stored as "1:true" after the page renumbered it
        // when it opened.
        assertEquals("1:true", stored(model));
    }

    /** The page's import (btn_import, InvAnnualAccountImportPlugin) stores a file's scheme carrying a member into the loss-carry account. */
    @Test
    void anImportedSchemeIsStoredWithItsAccountAndMember() throws Exception {
        String number = "IAI_M" + System.nanoTime();
        // The shownumber equals the number because the import file finds the model by
        // model.shownumber.
        long model = Fixtures.save("bcm_model", "number", number, "shownumber", number).getLong("id");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account",
                "shortnumber", "A", "fieldmapped", "account", "membermodel", "bcm_accountmembertree", "dseq", 1, "issysdimension", true);
        DynamicObject pl = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "IAI_PL", "name", "Other profit",
                "isleaf", true);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "IAI_RE", "name", "Retained", "isleaf", true,
                "islosscarry", true);
        BaseView view = open(model);
        Host.itemClick(view, "toolbarap", "btn_import");
        // Takes the last view that is an import start, which is the one opened by the click.
        BaseView importer = Host.views().stream().filter(Host::isImportStart).reduce((a, b) -> b).get();
        String[] keys = {"model.shownumber", "dseq", "isopen", "annualaccountafter.account.number", "annualaccountbefore.dimension.number",
            "annualaccountbefore.dimmembernum", "annualaccountbefore.scope"};
        // The key row appears twice ahead of the one data row; the data row names the model, dseq
        // 1, open, account IAI_RE, dimension Account, member IAI_PL and scope 10.
        String[][] rows = {keys, keys, {number, "1", "true", "IAI_RE", "Account", "IAI_PL", "10"}};
        java.nio.file.Path file = Fixtures.xlsx("bcm_annualaccount", rows);
        java.util.List<String> result = Host.runImport(importer, file.toString());
        DynamicObject[] stored = BusinessDataServiceHelper.load("bcm_annualaccount", "account,annualaccountbefore.dimensionmember",
                new QFilter[] {new QFilter("model", "=", model)});
        // The import result text is the failure message, so a rejected file shows why.
        assertEquals(1, stored.length, result.toString());
        assertEquals("IAI_RE", stored[0].getDynamicObject("account").getString("number"));
        // The member saved from the file is the IAI_PL member found by its number.
        assertEquals(pl.getLong("id"), stored[0].getDynamicObjectCollection("annualaccountbefore").get(0).getLong("dimensionmember"));
    }
}
