package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

class LinkageMappingListPluginTest {
    private static void dataCell(Sheet sheet, int row, int col, String account) {
        Cell cell = sheet.getCell(row, col);
        cell.setMdDataDomain(true);
        cell.addDim2UserObject(new DimMember(account, account, account, new Dimension("Account", "Account", "A")));
    }

    @Test
    void updatingTheLinkTagsMarksTheCellsOfTheMappedAccountsAndListsTheMappingsThatMayApply() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        Fixtures.save("bos_devportal_bizapp", "number", "cm", "name", "Consolidation");
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_M", "name", "Linkage model", "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "bcm_accountmembertree",
                "issysdimension", true, "dseq", 1);
        DynamicObject cash = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "A100", "name", "Cash", "isleaf", true);
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "A200", "name", "Bank", "isleaf", true);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", model);
        mapping.set("number", "LM1");
        mapping.set("status", "1");
        DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
        entry.set("account", cash);
        entry.set("accountrange", 10);
        SaveServiceHelper.save(new DynamicObject[] {mapping});
        SpreadManager sm = new SpreadManager("T1", null);
        Sheet sheet = sm.getBook().getSheet(0);
        dataCell(sheet, 3, 3, "A100");
        dataCell(sheet, 3, 4, "A200");
        sheet.getCell(3, 3).setUserObject("linkageIds", "999");
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", "T1", "data", JsonSerializerUtil.toJson(sm));

        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        Host.itemClick(view, "toolbarap", "bar_updatelinktag");
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("更新全部模板联动标识成功。")));

        String data = BusinessDataServiceHelper.loadSingle(template.getPkValue(), "bcm_templateentity").getString("data");
        Sheet marked = JsonSerializerUtil.toSpreadManager(data).getBook().getSheet(0);
        String entryId = String.valueOf(BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_linkagemapping")
                .getDynamicObjectCollection("entryentity").get(0).getLong("id"));
        assertEquals(entryId, marked.getCell(3, 3).getUserObject("linkageIds"));
        assertNull(marked.getCell(3, 4).getUserObject("linkageIds"));
        assertEquals(entryId, marked.getCell(1, 1).getUserObject("linkageIdsMay"));
    }

    @Test
    void aMappingWhoseRowsDifferOnlyInALaterUserDefinedDimensionIsEnabled() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "LMU_UD", "name", "Linkage model", "reporttype", "1");
        DynamicObject accDim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "membermodel", "bcm_accountmembertree",
                "issysdimension", true, "dseq", 1);
        DynamicObject icDim = Fixtures.save("bcm_dimension", "model", model, "number", "InternalCompany", "name", "InternalCompany", "membermodel", "bcm_icmembertree",
                "issysdimension", true, "dseq", 9);
        DynamicObject udDim = Fixtures.save("bcm_dimension", "model", model, "number", "UD1", "name", "UD1", "membermodel", "bcm_userdefinedmembertree", "dseq", 11);
        DynamicObject cash = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", accDim, "number", "A100", "name", "Cash", "isleaf", true);
        DynamicObject ic = Fixtures.save("bcm_icmembertree", "model", model, "dimension", icDim, "number", "ICNone", "name", "None", "isleaf", true);
        DynamicObject north = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", udDim, "number", "N", "name", "North", "isleaf", true);
        DynamicObject south = Fixtures.save("bcm_userdefinedmembertree", "model", model, "dimension", udDim, "number", "S", "name", "South", "isleaf", true);
        DynamicObject mapping = BusinessDataServiceHelper.newDynamicObject("bcm_linkagemapping");
        mapping.set("model", model);
        mapping.set("number", "LMU_UD1");
        mapping.set("status", "0");
        for (DynamicObject region : new DynamicObject[] {north, south}) {
            DynamicObject entry = mapping.getDynamicObjectCollection("entryentity").addNew();
            entry.set("account", cash);
            entry.set("accountrange", 10);
            entry.set("intercompany", ic);
            entry.set("userdefined2", region);
        }
        SaveServiceHelper.save(new DynamicObject[] {mapping});

        FormShowParameter p = Host.showParameter("LinkageMappingListPlugin");
        p.setCustomParam("KEY_MODEL_ID", String.valueOf(model.getLong("id")));
        BaseView view = Host.open(p, null);
        view.<BillList>getControl("billlistap").selectRows(new Object[] {mapping.getPkValue()});
        Host.itemClick(view, "toolbarap", "bar_enable");
        Host.answer(view, MessageBoxResult.Yes);
        assertTrue(BusinessDataServiceHelper.loadSingle(mapping.getPkValue(), "bcm_linkagemapping").getBoolean("status"));
    }
}
