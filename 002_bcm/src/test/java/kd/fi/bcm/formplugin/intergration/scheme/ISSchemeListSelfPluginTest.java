/*
 * Covers the scheme list page. The first test stores one scheme in import mode 1 and one in mode
 * 2, plus a replace-mode dimension mapping with two default target members. It checks the text the
 * list shows in the importmodeid.importmode column and the model id the page caches. The second
 * test checks that the list's new operation opens a bcm_isscheme page carrying ISSchemeEditPlugin.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ISSchemeListSelfPluginTest {
    @Test
    void theImportModeColumnNamesMergeImportOrTheReplacedDimensionWithItsDefaultTargetMembers() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ISL_M" + System.nanoTime()).getLong("id");
        DynamicObject merge = Fixtures.save("bcm_isscheme", "model", model, "number", "ISL_A", "name", "Merge");
        // The import mode row needs the scheme id, so the scheme is stored first and linked
        // afterwards. Both schemes are saved again below to store the links.
        merge.set("importmodeid", Fixtures.save("bcm_isimportmode", "scheme", merge.getLong("id"), "importmode", "1"));
        DynamicObject replace = Fixtures.save("bcm_isscheme", "model", model, "number", "ISL_B", "name", "Replace");
        DynamicObject audit = Fixtures.save("bcm_dimension", "model", model, "number", "AuditTrail", "name", "Audit trail");
        // Mode 2 names the AuditTrail dimension, whose default target members make up the rest of
        // the column text.
        replace.set("importmodeid", Fixtures.save("bcm_isimportmode", "scheme", replace.getLong("id"), "importmode", "2", "dimension", audit));
        SaveServiceHelper.save(new DynamicObject[] {merge, replace});
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        map.set("scheme", replace.getLong("id"));
        // The mapping belongs to the replace scheme, and its target entry uses the same AuditTrail
        // dimension.
        map.set("mappedtype", "2");
        DynamicObject target = map.getDynamicObjectCollection("isdimmaptargentry").addNew();
        target.set("tagdimension", audit);
        // The first default member has only a member number. The second, below, also links a
        // member record named Adjustment. The expected text shows them as EntityInput and
        // Adjustment after the dimension name, joined by dots.
        target.getDynamicObjectCollection("isdimmaptargdefval").addNew().set("targetmemnum", "EntityInput");
        DynamicObject adjusted = target.getDynamicObjectCollection("isdimmaptargdefval").addNew();
        adjusted.set("targetmemnum", "ADJ");
        adjusted.set("tagmemb", Fixtures.save("bcm_audittrialmembertree", "number", "ADJ", "name", "Adjustment"));
        SaveServiceHelper.save(new DynamicObject[] {map});

        ListShowParameter p = (ListShowParameter) Host.showParameter("ISSchemeListSelfPlugin");
        p.setBillFormId("bcm_isscheme");
        p.getListFilterParameter().setFilter(new QFilter("model", "=", model));
        p.setCustomParam("modelid", model);
        ListView list = (ListView) Host.open(p, null);
        // The page caches the modelid parameter as text under KEY_MODEL_ID.
        assertEquals(String.valueOf(model), list.getPageCache().get("KEY_MODEL_ID"));
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> cells = (List<Map<String, Object>>) list.getBillList().getClientState().get("cells");
        // The cells are sorted so the check does not depend on row order. Mode 1 reads as 合并导入,
        // and mode 2 reads as 覆盖导入 followed by the dimension and member text.
        assertEquals(Arrays.asList("ISL_A 合并导入", "ISL_B 覆盖导入,Audit trail.EntityInput.Adjustment"), cells.stream()
                .map(c -> c.get("number") + " " + c.get("importmodeid.importmode")).sorted().collect(Collectors.toList()));
    }

    @Test
    void theListsNewOpensTheSchemePageWithItsPlugIn() throws Exception {
        Fixtures.loadRegistry();
        long model = Fixtures.save("bcm_model", "number", "ISN_M" + System.nanoTime()).getLong("id");
        ListShowParameter p = (ListShowParameter) Host.showParameter("ISSchemeListSelfPlugin");
        p.setCustomParam("modelid", model);
        ListView list = (ListView) Host.open(p, null);

        // The operation result is not checked; only the view it opens is.
        Host.invokeOperation(list, "new");
        List<BaseView> open = Host.views();
        // The page opened by new is taken to be the last view in Host.views().
        BaseView scheme = open.get(open.size() - 1);
        assertEquals("bcm_isscheme", scheme.getFormShowParameter().getFormId());
        assertTrue(scheme.getPlugIns().stream().anyMatch(pl -> pl instanceof ISSchemeEditPlugin));
    }
}
