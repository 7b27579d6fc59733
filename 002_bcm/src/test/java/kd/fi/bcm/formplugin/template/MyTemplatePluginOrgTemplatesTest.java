/*
 * Seeds a model the current user is listed on, with a group org, one company under it, a catalog,
 * an enabled template distributed to the company, and a saved model choice for the user, then
 * opens the org template list. seed runs before each test and forgetTheModel deletes the model
 * choice after each test. The rows helper reloads each listed row as bcm_mytemplatelist and reads
 * one field, which is how both tests check what the list shows.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

/** The org template list (my templates) lists the templates distributed to the organisation picked in its tree. */
class MyTemplatePluginOrgTemplatesTest {
    private DynamicObject model;
    private DynamicObject group;
    private DynamicObject company;
    private DynamicObject template;

    @BeforeEach
    void seed() throws Exception {
        // The registry and records are rebuilt before each test, so each test gets its own model
        // and orgs.
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        String u = "MYT" + System.nanoTime();
        model = Fixtures.save("bcm_model", "number", u, "shownumber", u, "reporttype", "1");
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        // The current user is added as a row of modelpermentry for this model.
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject entity = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "shortnumber", "E");
        // Long numbers chain org numbers with '!': the group's is its own number, and the
        // company's is group!company, matching its parent link.
        group = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_G", "name", "Group",
                "parent", 0L, "isleaf", false, "storagetype", "1", "longnumber", u + "_G");
        company = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entity, "number", u + "_C",
                "name", "Company", "parent", group, "isleaf", true, "storagetype", "1", "longnumber", u + "_G!" + u + "_C");
        DynamicObject catalog = Fixtures.save("bcm_templatecatalog", "model", model, "number", "C1", "name", "Monthly", "parent", 0L);
        template = Fixtures.save("bcm_templateentity", "model", model, "number", "T_BS", "name", "Balance sheet",
                "templatetype", "0", "templatecatalog", catalog, "status", "1", "versionnumber", BigDecimal.ONE);
        // Only the company gets the distribution; the group has no template row of its own.
        Fixtures.save("bcm_distributionentity", "model", model, "template", template, "entity", company, "memrangdecombo", 10);
        // The modify date is set a millisecond ahead, so this saved choice is newer than any saved
        // earlier for the user, and the list is expected to open on this model.
        Fixtures.save("bcm_userselect", "model", model.getLong("id"), "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
    }

    @AfterEach
    void forgetTheModel() {
        // The user's choice of this model would carry over to other tests.
        DeleteServiceHelper.delete("bcm_userselect", new QFilter("model", "=", model.getLong("id")).toArray());
    }

    private static List<String> rows(BaseView list, String field) {
        // The primary key of each row is reloaded as bcm_mytemplatelist, so field may be a path
        // such as entity.id.
        return ((BillList) list.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(row -> BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "bcm_mytemplatelist").getString(field))
                .collect(Collectors.toList());
    }

    @Test
    void pickingAnOrganisationListsTheTemplatesDistributedToIt() {
        // Opened at top level, with no parent view.
        BaseView list = Host.open(Host.showParameter("MyTemplatePlugin"), null);

        ((TreeView) list.getControl("treeview_org")).fireTreeNodeClick(group.getString("id"), company.getPkValue());

        // Picking the company lists exactly the one template distributed to it.
        assertEquals(Collections.singletonList("T_BS"), rows(list, "number"));
    }

    /** Reset on a subordinate org's row, listed under its parent, clears that org's cell formulas, not the parent's. */
    @Test
    void resettingASubordinateOrgsRowClearsTheCellFormulasOfThatOrg() {
        // Both orgs get a formula on the same cell of the template, so the test can see whose
        // formula the reset removed.
        for (DynamicObject org : new DynamicObject[] {group, company}) {
            Fixtures.save("bcm_cellformula", "model", model.getLong("id"), "template", template.getLong("id"),
                    "orgnumber", org.getString("number"), "cell", 1, "formula", "1+1");
        }
        BaseView list = Host.open(Host.showParameter("MyTemplatePlugin"), null);
        ((TreeView) list.getControl("treeview_org")).fireTreeNodeClick(null, group.getPkValue());
        // With the group picked, allsubordinate lists rows of the orgs below it; the group has no
        // distribution, so the only row is the company's.
        Host.setValue(list, "allsubordinate", true, -1);
        assertEquals(Collections.singletonList(company.getString("id")), rows(list, "entity.id"));

        ((BillList) list.getControl("billlistap")).selectRows(0);
        // Reset asks for confirmation first; answering Yes carries it out on the selected row.
        Host.itemClick(list, "toolbarap", "btn_reset");
        Host.answer(list, MessageBoxResult.Yes);

        List<String> left = QueryServiceHelper.query("bcm_cellformula", "orgnumber",
                new QFilter("model", "=", model.getLong("id")).toArray()).stream().map(f -> f.getString("orgnumber")).collect(Collectors.toList());
        // Only the group's formula is left, so reset acted on the row's org and not on the org
        // picked in the tree.
        assertEquals(Collections.singletonList(group.getString("number")), left);
    }
}
