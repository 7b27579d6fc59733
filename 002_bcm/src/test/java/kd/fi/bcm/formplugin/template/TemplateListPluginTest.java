/*
 * Drives the template list on a catalog of a fresh model through several actions: deleting
 * versions, copying, enabling, adding a non-financial template, and exporting one template then
 * importing it into another model. The helpers build a model and catalog, open the list with the
 * catalog clicked in its tree, read the listed primary keys and select rows by primary key. Each
 * test reads stored records back through the query and data services to check what the list wrote,
 * and reads the messages shown through drainShown.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.util.GZIPUtils;

class TemplateListPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
        // Loaded once for the class; each test then makes its own model through model(prefix).
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
    }

    private static DynamicObject model(String prefix) {
        // nanoTime keeps the model number unique, so the number lookups in each test find only
        // that test's templates.
        return Fixtures.save("bcm_model", "number", prefix + System.nanoTime());
    }

    private static DynamicObject catalog(DynamicObject model) {
        // Every model gets one root catalog, C1, of catalog type "0".
        return Fixtures.save("bcm_templatecatalog", "model", model, "number", "C1", "name", "Monthly", "parent", 0L, "catalogtype", "0");
    }

    /** The template list of the model, the catalog picked in its tree. */
    private static BaseView open(DynamicObject model, DynamicObject catalog) {
        FormShowParameter p = Host.showParameter("TemplateListPlugin");
        p.setCustomParam("KEY_MODEL_ID", model.getString("id"));
        // Opened at top level; clicking the catalog node under root "0" fills the list with that
        // catalog's templates.
        BaseView list = Host.open(p, null);
        ((TreeView) list.getControl("treeviewap")).fireTreeNodeClick("0", catalog.getPkValue());
        return list;
    }

    private static List<Object> rows(BaseView list) {
        // Primary keys of every row currently listed, in list order.
        return ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(r -> r.getPrimaryKeyValue()).collect(Collectors.toList());
    }

    /**
     * Selects rows by primary key, in the order given.
     */
    private static void select(BaseView list, DynamicObject... templates) {
        ((BillList) list.getControl("billlistap")).selectRows(Arrays.stream(templates).map(DynamicObject::getPkValue).toArray());
    }

    @Test
    void aFirstVersionIsKeptWhileAHigherOneExistsAndTheHigherOneGoesAfterTheUserConfirms() {
        DynamicObject model = model("TLD_M");
        DynamicObject catalog = catalog(model);
        // Two versions of number A sit in the same catalog.
        DynamicObject v1 = Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 1);
        DynamicObject v2 = Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets v2", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 2);
        BaseView list = open(model, catalog);
        // By default only the highest version of A is listed.
        assertEquals(Collections.singletonList(v2.getPkValue()), rows(list));

        // Show history lists every version, so the older one can be selected.
        Host.itemClick(list, "toolbarap", "btn_showhistory");
        assertEquals(2, rows(list).size());
        select(list, v1);
        // Deleting v1 while v2 exists is refused outright: the message names 'A Assets v2' and no
        // confirmation is left pending.
        Host.itemClick(list, "toolbarap", "btn_deltemplate");
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("A Assets v2")
                && s.contains("\u5b58\u5728\u9ad8\u7248\u672c\u6a21\u677f")));
        assertNull(list.getPendingConfirm());

        select(list, v2);
        // Deleting the highest version asks first; after Yes, v2 is gone, v1 stays, and the list
        // now shows v1 as its only row.
        Host.itemClick(list, "toolbarap", "btn_deltemplate");
        Host.answer(list, MessageBoxResult.Yes);
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("success")));
        assertNull(BusinessDataServiceHelper.loadSingle(v2.getPkValue(), "bcm_templateentity"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(v1.getPkValue(), "bcm_templateentity"));
        assertEquals(Collections.singletonList(v1.getPkValue()), rows(list));
    }

    @Test
    void aCopyIsStoredAsANewDisabledFirstVersionRenamedOnItsSheetAndASecondCopyOfTheSameNumberIsRefused() {
        DynamicObject model = model("TLC_M");
        DynamicObject catalog = catalog(model);
        // One sheet named after the template; the copy must rename it.
        String sheets = "{\"sheets\":{\"Assets\":{\"name\":\"Assets\",\"rowCount\":5}}}";
        // spreadjson is stored as the text 'base64' followed by the Base64 of the gzipped JSON;
        // substring(6) below strips that six-character prefix before decoding.
        DynamicObject source = Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 2, "status", "1", "group", 77L,
                "spreadjson", "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(sheets)));
        BaseView list = open(model, catalog);
        select(list, source);
        Host.itemClick(list, "toolbarap", "barcopy");

        // The copy is found by its derived number, the source number with 'copy' appended: A gives
        // Acopy.
        DynamicObject copy = BusinessDataServiceHelper.loadSingle("bcm_templateentity", "id,name,status,versionnumber,group,spreadjson",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "Acopy")});
        assertEquals("Assetscopy", copy.getString("name"));
        // The source was enabled, version 2, in group 77; the copy is disabled, version 1, and in
        // another group.
        assertEquals("0", copy.getString("status"));
        assertEquals(1, copy.getBigDecimal("versionnumber").intValue());
        assertNotEquals(77L, copy.getLong("group"));
        String json = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(copy.getString("spreadjson").substring(6))),
                StandardCharsets.UTF_8);
        // Both the sheet key and the sheet name became Assetscopy, while rowCount passed through
        // unchanged.
        assertEquals("{\"sheets\":{\"Assetscopy\":{\"name\":\"Assetscopy\",\"rowCount\":5}}}", json);
        // The copy also shows up in the list without reopening it.
        assertTrue(rows(list).contains(copy.getPkValue()));

        select(list, source);
        // A second copy would again be numbered Acopy, which exists, so the click throws a
        // KDBizException naming it and only one Acopy stays stored.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "barcopy"));
        assertTrue(refused.getMessage().contains("Acopy"));
        assertEquals(1, QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "Acopy")}).size());
    }

    @Test
    void enablingChangesOnlyTheTemplatesNotYetEnabledAndReportsTheOthers() {
        DynamicObject model = model("TLE_M");
        DynamicObject catalog = catalog(model);
        DynamicObject off = Fixtures.save("bcm_templateentity", "model", model, "number", "B", "name", "Bank", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 1, "status", "0");
        DynamicObject on = Fixtures.save("bcm_templateentity", "model", model, "number", "C", "name", "Cash", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 1, "status", "1");
        BaseView list = open(model, catalog);
        // One disabled and one enabled template are enabled together.
        select(list, off, on);
        Host.itemClick(list, "toolbarap", "btn_enable");

        // The already enabled template is reported as failed in a partial-failure message, while
        // the disabled one becomes "1"; the enabled one stays "1".
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("failed") && s.contains("部分数据处理失败")));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(off.getPkValue(), "bcm_templateentity").getString("status"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(on.getPkValue(), "bcm_templateentity").getString("status"));
    }

    @Test
    void nonFinancialInfoEnteredFromTheListIsStoredAsANonFinancialTemplateUnlessItsNumberIsTaken() {
        DynamicObject model = model("TLN_M");
        DynamicObject catalog = catalog(model);
        Fixtures.save("bcm_templateentity", "model", model, "number", "A", "name", "Assets", "templatetype", "0",
                "templatecatalog", catalog, "versionnumber", 1, "sequence", 3);
        BaseView list = open(model, catalog);
        // The non-financial button opens the base info form as the newest view, with the usage
        // field hidden.
        Host.itemClick(list, "toolbarap", "baritemnofinancial");
        List<BaseView> open = Host.views();
        BaseView form = open.get(open.size() - 1);
        assertEquals("bcm_templateentity", form.getFormId());
        assertFalse(form.getVisibleStates().get("usage"));
        // A is taken in this model, so confirm is refused with the duplicate-number message naming
        // A, and the form stays open.
        Host.setValue(form, "number", "A", -1);
        Host.setValue(form, "name", "Headcount", -1);
        Host.invokeOperation(form, "confirm");
        assertFalse(form.isClosed());
        assertTrue(form.drainShown().stream().anyMatch(s -> s.contains("同一体系下已经存在编码为‘A’的模板!")));

        Host.setValue(form, "number", "HC", -1);
        Host.invokeOperation(form, "confirm");
        assertTrue(form.isClosed());
        // The stored record is read by model and number HC once the form has closed.
        DynamicObject stored = QueryServiceHelper.queryOne("bcm_templateentity", "name,isfintemplate,versionnumber,templatecatalog",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "HC")});
        assertEquals("Headcount", stored.getString("name"));
        // It is stored as non-financial, with a blank versionnumber, in the catalog focused in the
        // list.
        assertEquals("false", stored.getString("isfintemplate"));
        assertEquals(" ", stored.getString("versionnumber"));
        assertEquals(catalog.getLong("id"), stored.getLong("templatecatalog"));
    }

    /** The user imports the exported file into the list's focused catalog. */
    private static BaseView importFile(BaseView list, Object url) {
        // Opens the import form, uploads one file given by url into its attachment panel and
        // clicks OK. The form is returned so callers can check that it closed or read its
        // messages.
        Host.itemClick(list, "toolbarap", "btn_import");
        List<BaseView> open = Host.views();
        BaseView form = open.get(open.size() - 1);
        Map<String, Object> file = new HashMap<>();
        file.put("url", url);
        ((AttachmentPanel) form.getControl("attachmentpanelap")).fireUpload(new Object[] {file});
        Host.click(form, "btnok");
        return form;
    }

    @Test
    void anExportedTemplateImportsIntoAnotherModelAsADisabledFirstVersionAndAgainAsTheNextVersionOfItsGroup() {
        // data and rptdata both hold a serialized SpreadManager with a sheet named Assets, so the
        // export has spread content to carry.
        String data = JsonSerializerUtil.toJson(new SpreadManager("Assets", null));
        DynamicObject from = model("TLX_M");
        DynamicObject fromCatalog = catalog(from);
        DynamicObject source = Fixtures.save("bcm_templateentity", "model", from, "number", "A", "name", "Assets", "templatetype", "0",
                "templatecatalog", fromCatalog, "versionnumber", 1, "status", "1", "data", data, "rptdata", data);
        BaseView fromList = open(from, fromCatalog);
        select(fromList, source);
        Host.itemClick(fromList, "toolbarap", "btn_export");
        // Export hands the file to the client as a download action; the first argument of that
        // action is the url that the imports below use.
        Object url = ((ClientViewProxy) fromList.getService(IClientViewProxy.class)).getActions().get("download").get(0);

        DynamicObject to = model("TLY_M");
        DynamicObject toCatalog = catalog(to);
        BaseView toList = open(to, toCatalog);
        BaseView form = importFile(toList, url);
        // The first import closes its form and reports full success on the list. It stores a
        // disabled version 1 in the focused catalog of the new model, which becomes the list's
        // only row.
        assertTrue(form.isClosed());
        assertTrue(toList.drainShown().stream().anyMatch(s -> s.contains("全部模板导入成功。")));
        DynamicObject first = QueryServiceHelper.queryOne("bcm_templateentity", "id,name,status,versionnumber,group,templatecatalog",
                new QFilter[] {new QFilter("model", "=", to.getLong("id"))});
        assertEquals("Assets", first.getString("name"));
        assertEquals("0", first.getString("status"));
        assertEquals(1, first.getBigDecimal("versionnumber").intValue());
        assertEquals(toCatalog.getLong("id"), first.getLong("templatecatalog"));
        assertEquals(Collections.singletonList(first.get("id")), rows(toList));

        // Importing the same file again puts a message naming (A) on the import form.
        form = importFile(toList, url);
        assertTrue(form.drainShown().stream().anyMatch(s -> s.contains("（A）")));
        // The second record is the one whose id differs from the first import's.
        DynamicObject second = QueryServiceHelper.queryOne("bcm_templateentity", "versionnumber,group,templatecatalog",
                new QFilter[] {new QFilter("model", "=", to.getLong("id")), new QFilter("id", "!=", first.get("id"))});
        // It is stored as version 2 in the same group as the first import.
        assertEquals(2, second.getBigDecimal("versionnumber").intValue());
        assertEquals(first.getLong("group"), second.getLong("group"));
    }
}
