/*
 * Exercises the disclosure dataset list: deleting, disabling and previewing the datasets of one
 * disclosure model. Each test seeds a model with seedModel, which stores its id in dm. The list
 * method then opens the list form for that id, and the test selects rows in billlistap and clicks
 * toolbar buttons. Refusals surface as a thrown KDBizException. Tips, confirmations and success
 * messages are read back with drainShown, and confirmations are answered with Host.answer.
 * ThreadCache is cleared before and after every test so that lookups cached by one test cannot
 * feed the next.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.OlapCubes;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DatasetListPluginTest {
    /**
     * Id of the disclosure model seeded by the current test. list reads it, so seedModel must run
     * before list.
     */
    private long dm;

    @BeforeEach
    @AfterEach
    void newRequest() {
        ThreadCache.clear();
    }

    private void seedModel(String dmNumber) throws Exception {
        Fixtures.loadRegistry();
        // Every dataset and list in the test hangs off this id.
        dm = Fixtures.save("fidm_model", "number", dmNumber, "modeltype", "4").getLong("id");
    }

    private BaseView list() {
        FormShowParameter p = Host.showParameter("DatasetListPlugin");
        // The model id is passed as a string under dmmodelid, and the list is opened with no
        // parent view.
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        return Host.open(p, null);
    }

    @Test
    void anEnabledDatasetIsRefusedAndOnceDisabledIsDeletedWithItsRowsAfterConfirmation() throws Exception {
        seedModel("DSL_DM1");
        // Status "1" marks this dataset as enabled, and disabling it later writes "0".
        DynamicObject ds = Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "1", "type", "1", "status", "1", "number", "DSL_CASH");
        // Two datasets belong to this model, but they differ in scope and status, and the list
        // below counts only one row.
        Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "2", "type", "1", "status", "0", "number", "DSL_CHAPTER");
        // The single-value and variable rows hang off DSL_CASH and must disappear with it.
        DynamicObject single = Fixtures.save("fidm_dataset_single", "dataset", ds.getLong("id"));
        DynamicObject variable = Fixtures.save("fidm_dataset_variable", "dataset", ds.getLong("id"));
        BaseView view = list();
        BillList billList = view.getControl("billlistap");
        assertEquals(1, billList.getCurrentListAllRowCollection().size());

        billList.selectRows(new Object[] {ds.getPkValue()});
        // Deleting an enabled dataset throws straight away, before any confirmation is asked.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "btn_del"));
        assertEquals("请先设置为禁用状态，再执行删除操作。", refused.getMessage());
        Host.itemClick(view, "toolbarap", "btn_disable");
        assertEquals(Collections.singletonList("success: 禁用成功。"), view.drainShown());
        // Disabling writes status "0" to the stored dataset.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(ds.getPkValue(), "fidm_dataset").getString("status"));

        billList.selectRows(new Object[] {ds.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_del");
        // Once the dataset is disabled, delete asks for confirmation first, and nothing is removed
        // until the answer is Yes.
        assertTrue(view.drainShown().get(0).contains("确认是否删除？"));
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        // The dataset and both of its child rows are gone, and the list is refreshed to zero rows.
        assertNull(BusinessDataServiceHelper.loadSingle(ds.getPkValue(), "fidm_dataset"));
        assertNull(BusinessDataServiceHelper.loadSingle(single.getPkValue(), "fidm_dataset_single"));
        assertNull(BusinessDataServiceHelper.loadSingle(variable.getPkValue(), "fidm_dataset_variable"));
        assertEquals(0, billList.getCurrentListAllRowCollection().size());
    }

    @Test
    void aSingleValueDatasetUsedInAnotherDatasetsFormulaIsKeptUnlessBothAreDeleted() throws Exception {
        seedModel("DSL_DM2");
        // Both datasets are disabled ("0"), so only the reference check can block the delete.
        DynamicObject cash = Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "1", "type", "1", "status", "0", "number", "DSL_C");
        DynamicObject total = Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "1", "type", "3", "status", "0", "number", "DSL_TOTAL");
        long single = Fixtures.save("fidm_dataset_single", "dataset", cash.getLong("id")).getLong("id");
        // The multivalue row of DSL_TOTAL points at cash's single-value row and its formula text
        // names $DSL_C. This link is what blocks deleting cash on its own.
        Fixtures.save("fidm_dataset_multivalue", "dataset", total.getLong("id"), "formulatype", "1", "single", single,
                "formulatext", "$DSL_C");
        BaseView view = list();
        BillList billList = view.getControl("billlistap");

        billList.selectRows(new Object[] {cash.getPkValue()});
        // The refusal comes before any confirmation, and its message names both the referenced
        // dataset and the one that refers to it.
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(view, "toolbarap", "btn_del"));
        assertEquals("数据集 $DSL_C 被 DSL_TOTAL 引用，无法删除。", refused.getMessage());
        assertFalse(view.drainShown().stream().anyMatch(s -> s.contains("确认是否删除？")));

        // With both selected, the only dataset that refers to cash is being deleted too, so the
        // check passes and confirmation follows.
        billList.selectRows(new Object[] {cash.getPkValue(), total.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_del");
        assertTrue(view.drainShown().get(0).contains("确认是否删除？"));
        Host.answer(view, MessageBoxResult.Yes);
        // No dataset is left for the model, and total's multivalue rows are removed along with it.
        assertFalse(QueryServiceHelper.exists("fidm_dataset", new QFilter("discmodel", "=", dm).toArray()));
        assertFalse(QueryServiceHelper.exists("fidm_dataset_multivalue", new QFilter("dataset", "=", total.getLong("id")).toArray()));
    }

    @Test
    void aSingleValueDatasetOnAModelsCubeIsPreviewed() throws Exception {
        seedModel("DSL_DM3");
        // A consolidation model with Entity and Account dimensions. Their short numbers E and A
        // are what the dataset expression uses.
        DynamicObject model = Fixtures.save("bcm_model", "number", "DSL_M3", "shownumber", "DSL_M3", "name", "Cube model");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "name", "Entity", "sequence", 1,
                "fieldmapped", "fentity", "membermodel", "bcm_entitymembertree");
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "shortnumber", "A", "name", "Account", "sequence", 2,
                "fieldmapped", "faccount", "membermodel", "bcm_accountmembertree");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "E01", "name", "Head office");
        Fixtures.save("bcm_accountmembertree", "model", model, "number", "A1001", "name", "Cash");
        DynamicObject ds = Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "1", "type", "1", "status", "1", "number", "DSL_TAX");
        // datasrctype "1" with datasrcid set to the cube model's id. The expression
        // "E.E01,A.A1001" names one member per dimension as short number dot member number.
        Fixtures.save("fidm_dataset_single", "dataset", ds.getLong("id"), "datasrctype", "1", "datasrcid", model.getLong("id"),
                "expression", "E.E01,A.A1001", "defvalue", "0");
        BaseView view = list();
        view.<BillList>getControl("billlistap").selectRows(new Object[] {ds.getPkValue()});
        // The preview opens a new view, which is the last one in Host.views().
        Host.itemClick(view, "toolbarap", "btn_preview");

        // the preview page finds the dataset's model (no 无法获取数据：体系不存在) and shows the result table
        BaseView shown = Host.views().get(Host.views().size() - 1);
        // Host.print(shown) serves as the failure message, so a wrong page shows what was actually
        // displayed.
        assertEquals("fidm_preview_multi_line", shown.getFormShowParameter().getFormId(), Host.print(shown));
    }

    @Test
    void aMultiLineDatasetGroupedByAccountIsPreviewedOneLinePerAccount() throws Exception {
        seedModel("DSL_DM4");
        DynamicObject model = Fixtures.save("bcm_model", "number", "DSL_M4", "shownumber", "DSL_M4", "name", "Cube model");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "name", "Entity", "sequence", 1, "dseq", 1,
                "fieldmapped", "fentity", "membermodel", "bcm_entitymembertree");
        DynamicObject account = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "shortnumber", "A", "name", "Account",
                "sequence", 2, "dseq", 2, "fieldmapped", "faccount", "membermodel", "bcm_accountmembertree");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "E01", "name", "Head office");
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", account, "number", "A1001", "name", "Cash");
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", account, "number", "A2001", "name", "Deferred tax");
        Map<String, String> cell = new HashMap<>();
        cell.put("Entity", "E01");
        cell.put("Account", "A1001");
        // The two cells written to cube DSL_M4 are E01/A1001 = 4321.5 and, after reusing the map
        // with only Account changed, E01/A2001 = 800.
        OlapCubes.write("DSL_M4", cell, "fmoney", new BigDecimal("4321.5"), false);
        cell.put("Account", "A2001");
        OlapCubes.write("DSL_M4", cell, "fmoney", new BigDecimal("800"), false);
        DynamicObject ds = Fixtures.save("fidm_dataset", "discmodel", dm, "scope", "1", "type", "2", "status", "1", "number", "DSL_ML");
        Fixtures.save("fidm_dataset_single", "dataset", ds.getLong("id"), "datasrctype", "1", "datasrcid", model.getLong("id"),
                "expression", "E.E01,A.$all", "value", "FMONEY", "groupby", "A", "orderby", "", "asc", "", "top", "0", "defvalue", "0");
        BaseView view = list();
        view.<BillList>getControl("billlistap").selectRows(new Object[] {ds.getPkValue()});
        Host.itemClick(view, "toolbarap", "btn_preview");

        // the preview table gets one line per account of E01: the account (with its name) and its amount
        BaseView shown = Host.views().get(Host.views().size() - 1);
        assertEquals("fidm_preview_multi_line", shown.getFormShowParameter().getFormId(), Host.print(shown));
        Map<Object, String> amounts = new HashMap<>();
        // Each entry row's Account cell holds the number and name joined by a semicolon, for
        // example A1001;Cash. Amounts are compared as strings, so 4321.5 must come back unchanged.
        shown.getModel().getEntryEntity("entryentity").forEach(l -> amounts.put(l.get("Account"), String.valueOf(l.get("FMONEY"))));
        Map<Object, String> expected = new HashMap<>();
        expected.put("A1001;Cash", "4321.5");
        expected.put("A2001;Deferred tax", "800");
        assertEquals(expected, amounts);
    }
}
