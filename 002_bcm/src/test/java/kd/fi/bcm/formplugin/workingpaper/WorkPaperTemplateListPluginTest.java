/*
 * Drives the work paper template list form through Host, covering delete, copy and add. Each test
 * loads the registry and saves the cm application record. It also saves a bcm_userselect row for
 * the current user and the CM application that points at a freshly numbered model, then saves or
 * adds templates with templatetype 2. Shown messages are read with drainShown, so each assertion
 * matches text produced by the click just made.
 */
package kd.fi.bcm.formplugin.workingpaper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class WorkPaperTemplateListPluginTest {
    @Test
    void anEnabledWorkPaperTemplateIsNotDeletedAndADisabledOneIsAfterTheUserConfirms() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        // The nanoTime suffix gives every run its own model, so templates left by earlier runs do
        // not affect what the list shows or deletes.
        DynamicObject model = Fixtures.save("bcm_model", "number", "WPL_M" + System.nanoTime(), "reporttype", "1");
        // The modifier and application fields tie this selection row to the current user under CM.
        // The blank formid is saved as a single space.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(), "formid", " ");
        // The only difference between enabled and disabled below is status, 1 versus 0, so status
        // alone decides whether delete is allowed.
        DynamicObject enabled = Fixtures.save("bcm_templateentity", "model", model, "number", "WP1", "name", "Cash paper",
                "templatetype", "2", "status", "1");
        DynamicObject disabled = Fixtures.save("bcm_templateentity", "model", model, "number", "WP2", "name", "Bank paper",
                "templatetype", "2", "status", "0");
        BaseView list = Host.open("WorkPaperTemplateListPlugin");
        BillList bills = (BillList) list.getControl("billlistap");

        bills.selectRows(new Object[] {enabled.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_delete");
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("启用状态的工作底稿模板不允许被删除")));

        bills.selectRows(new Object[] {disabled.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_delete");
        // Deleting a disabled template asks first. Answering Yes completes the deletion, and the
        // row then loads as null.
        Host.answer(list, MessageBoxResult.Yes);
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("删除成功。")));
        assertNull(BusinessDataServiceHelper.loadSingle(disabled.getPkValue(), "bcm_templateentity"));
        assertNotNull(BusinessDataServiceHelper.loadSingle(enabled.getPkValue(), "bcm_templateentity"));
    }

    @Test
    void aCopiedWorkPaperTemplateGetsTheCopySuffixAndItsOwnGroupAndASecondCopyIsRefused() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "WPC_M" + System.nanoTime(), "reporttype", "1");
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(), "formid", " ");
        // The source carries group 55, so the copy's group can be compared against it.
        DynamicObject source = Fixtures.save("bcm_templateentity", "model", model, "number", "WP1", "name", "Cash paper",
                "templatetype", "2", "status", "1", "group", 55L);
        BaseView list = Host.open("WorkPaperTemplateListPlugin");
        BillList bills = (BillList) list.getControl("billlistap");

        bills.selectRows(new Object[] {source.getPkValue()});
        Host.itemClick(list, "toolbarap", "btn_copy");
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("复制成功。")));
        // The copy is found by number WP1copy: the copy's number and its name both get "copy"
        // appended.
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_templateentity", "id,name,templatetype,group",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "WP1copy")});
        assertEquals("Cash papercopy", copy.getString("name"));
        assertEquals("2", copy.getString("templatetype"));
        // The copy keeps templatetype 2 but gets a group other than the source's 55.
        assertNotEquals(55L, copy.getLong("group"));

        bills.selectRows(new Object[] {source.getPkValue()});
        KDBizException refused = assertThrows(KDBizException.class, () -> Host.itemClick(list, "toolbarap", "btn_copy"));
        assertTrue(refused.getMessage().contains("所选数据复制时会产生重复的编码：（WP1copy）"));
        assertEquals(1, QueryServiceHelper.query("bcm_templateentity", "id",
                new QFilter[] {new QFilter("model", "=", model.getLong("id")), new QFilter("number", "=", "WP1copy")}).size());
    }

    @Test
    void aNewWorkPaperTemplateOpensItsDesignPageWithTheDefaultDataUnit() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "WPL_N" + System.nanoTime(), "reporttype", "1");
        // Before btn_add, the model has a MERGE_WP catalog with catalogtype 2 and an Account
        // dimension.
        Fixtures.save("bcm_templatecatalog", "model", model, "number", "MERGE_WP", "name", "合并底稿", "catalogtype", "2");
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "dseq", 1, "membermodel", "bcm_accountmembertree");
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(), "formid", " ");
        BaseView list = Host.open("WorkPaperTemplateListPlugin");

        Host.itemClick(list, "toolbarap", "btn_add");
        // Host.views lists open forms with the newest last, so the last element is the form that
        // btn_add opened.
        java.util.List<BaseView> open = Host.views();
        BaseView entry = open.get(open.size() - 1);
        assertEquals("bcm_templateentity", entry.getFormShowParameter().getFormId());
        Host.setValue(entry, "number", "WP3", -1);
        Host.setValue(entry, "name", "Fixed assets paper", -1);
        // The confirm operation on the new entry opens the design page as the next view.
        Host.invokeOperation(entry, "confirm");

        open = Host.views();
        BaseView design = open.get(open.size() - 1);
        assertEquals("bcm_papertmpl_process", design.getFormShowParameter().getFormId());
        assertTrue(design.getPlugIns().stream().anyMatch(pl -> pl instanceof WorkPaperTemplatePlugin));
        // A new paper's dataunit comes out as "0", compared through String.valueOf whatever the
        // field's stored type.
        assertEquals("0", String.valueOf(design.getModel().getValue("dataunit")));
    }
}
