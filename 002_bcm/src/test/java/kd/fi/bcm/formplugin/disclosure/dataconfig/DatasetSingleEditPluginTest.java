package kd.fi.bcm.formplugin.disclosure.dataconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DatasetSingleEditPluginTest {
    @Test
    void aSingleValueDatasetDefinedFromTheListIsSavedWithItsDimensionExpression() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        ThreadCache.clear();
        long model = Fixtures.save("bcm_model", "number", "DSE_M", "name", "DSE model").getLong("id");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "name", "Entity", "sequence", 1,
                "fieldmapped", "fentity", "membermodel", "bcm_entitymembertree");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "DSE_E01", "name", "Head office");
        long dm = Fixtures.save("fidm_model", "number", "DSE_DM", "modeltype", "4", "model", model).getLong("id");
        FormShowParameter p = Host.showParameter("DatasetListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        list.<TreeView>getControl("treeview_group").fireTreeNodeClick(null, "1");
        Host.itemClick(list, "toolbarap", "btn_new");
        List<BaseView> open = Host.views();
        BaseView editor = open.get(open.size() - 1);
        assertEquals("fidm_dataset_single_edit", editor.getFormShowParameter().getFormId());

        Host.setValue(editor, "number", "DSE_TAX", -1);
        Host.setValue(editor, "name", "Tax payable", -1);
        Host.setValue(editor, "datasrctype", "1", -1);
        Host.setValue(editor, "expression", "E.DSE_E01", -1);
        Host.setValue(editor, "defvalue", "0", -1);
        Host.click(editor, "btn_ok");
        assertTrue(editor.drainShown().contains("success: 保存成功。"));
        DynamicObject saved = QueryServiceHelper.queryOne("fidm_dataset", "discmodel,type", new QFilter("number", "=", "DSE_TAX").toArray());
        assertEquals(dm, saved.getLong("discmodel"));
        assertEquals("1", saved.getString("type"));
    }

    @Test
    void aVariableWithoutDefaultValueDoesNotBlockSavingADataset() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        ThreadCache.clear();
        long model = Fixtures.save("bcm_model", "number", "DSV_M", "name", "DSV model").getLong("id");
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "name", "Entity", "sequence", 1,
                "fieldmapped", "fentity", "membermodel", "bcm_entitymembertree");
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "DSV_E01", "name", "Head office");
        long dm = Fixtures.save("fidm_model", "number", "DSV_DM", "modeltype", "4", "model", model).getLong("id");
        Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "DSV_ORG", "name", "Org", "valuetype", "1",
                "defaultvalue", "DSV_E01");
        Fixtures.save("fidm_disc_variable", "model", dm, "scope", "1", "number", "DSV_NODEF", "name", "No default", "valuetype", "1");
        FormShowParameter p = Host.showParameter("DatasetListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView list = Host.open(p, null);
        list.<TreeView>getControl("treeview_group").fireTreeNodeClick(null, "1");
        Host.itemClick(list, "toolbarap", "btn_new");
        List<BaseView> open = Host.views();
        BaseView editor = open.get(open.size() - 1);

        Host.setValue(editor, "number", "DSV_TAX", -1);
        Host.setValue(editor, "name", "Tax payable", -1);
        Host.setValue(editor, "datasrctype", "1", -1);
        Host.setValue(editor, "expression", "E.$DSV_ORG$", -1);
        Host.setValue(editor, "defvalue", "0", -1);
        Host.click(editor, "btn_ok");
        assertTrue(editor.drainShown().contains("success: 保存成功。"));
    }
}
