/*
 * Checks the "my report" list of a disclosure model. Clicking a template node in the tree should
 * limit the report list to that template's reports. The test builds a root template catalog, one
 * template in it, and one report of that template. It then expects exactly that report's id in the
 * list.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class DmMyReportListPluginTest {
    @Test
    void choosingATemplateListsItsReportsOfTheDisclosureModel() throws Exception {
        Fixtures.loadRegistry();
        long dm = Fixtures.save("fidm_model", "number", "DMR_DM", "modeltype", "4").getLong("id");
        // Root catalog with parent 0 and catalogtype 1, holding the template.
        DynamicObject root = Fixtures.save("fidm_tmplcatalog", "model", dm, "parent", 0L, "number", "root", "name", "Templates",
                "catalogtype", "1");
        DynamicObject template = Fixtures.save("fidm_template", "model", dm, "number", "DMR_T", "name", "Annual", "status", "1",
                "templatecatalog", root);
        DynamicObject report = Fixtures.save("fidm_report", "model", dm, "template", template, "number", "DMR_R", "name", "Report 2024",
                "status", "A");
        FormShowParameter p = Host.showParameter("DmMyReportListPlugin");
        p.setCustomParam("dmmodelid", String.valueOf(dm));
        BaseView view = Host.open(p, null);
        ((TreeView) view.getControl("treeview")).fireTreeNodeClick(null, template.getPkValue());

        List<Object> ids = new ArrayList<>();
        ((BillList) view.getControl("billlistap")).getCurrentListAllRowCollection().forEach(row -> ids.add(row.getPrimaryKeyValue()));
        assertEquals(1, ids.size());
        // The key is compared through Number.longValue because the list returns it boxed as
        // Object.
        assertEquals(report.getLong("id"), ((Number) ids.get(0)).longValue());
    }
}
