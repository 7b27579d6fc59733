/*
 * Tests the toolbar of the conversion-difference list for a model chosen through a user-selection
 * record. Copy without a selection shows a tip. With a selection, copy creates a single record
 * under a _copy name and another number, with status 0, while the source keeps status 1. Disable
 * then sets the selected record's status to 0. Delete over two selected records asks for
 * confirmation stating the count and removes both once the prompt is answered yes.
 */
package kd.fi.bcm.formplugin.convertdifference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;

class ConvertDifferenceListPluginTest {
    @Test
    void aCopyStartsDisabledUnderACopyNameAndNewNumberAndDisableAndDeleteActOnTheSelectedRecords() throws Exception {
        Fixtures.loadRegistry();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", "CDL_M" + System.nanoTime(), "reporttype", "1");
        // A modifydate one millisecond ahead makes this the current user's newest selection,
        // pointing the list at this model.
        Fixtures.save("bcm_userselect", "model", model, "modifier", RequestContext.get().getCurrUserId(),
                "application", ApplicationTypeEnum.CM.index, "modifydate", new Date(System.currentTimeMillis() + 1), "formid", " ");
        DynamicObject diff = Fixtures.save("bcm_convertdiffentity", "model", model, "number", "CD01", "name", "Rate difference",
                "status", "1");
        BaseView list = Host.open("ConvertDifferenceListPlugin");
        // Messages from opening the list are discarded, so later checks see only those of each
        // action.
        list.drainShown();
        BillList bills = (BillList) list.getControl("billlistap");

        Host.itemClick(list, "toolbarap", "bar_copy");
        assertTrue(list.drainShown().contains("tip: 请选择要复制的记录。"));
        bills.selectRows(new Object[] {diff.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_copy");
        // Copies are found by model and by the _copy name, so a count of one shows exactly one
        // copy was made.
        List<DynamicObject> copies = QueryServiceHelper.query("bcm_convertdiffentity", "id,number,status",
                new QFilter("model", "=", model.getPkValue()).and("name", "=", "Rate difference_copy").toArray());
        assertEquals(1, copies.size());
        assertEquals("0", copies.get(0).getString("status"));
        assertNotEquals("CD01", copies.get(0).getString("number"));
        assertEquals("1", BusinessDataServiceHelper.loadSingle(diff.getPkValue(), "bcm_convertdiffentity").getString("status"));

        bills.selectRows(new Object[] {diff.getPkValue()});
        Host.itemClick(list, "toolbarap", "bar_disable");
        assertTrue(list.drainShown().contains("success: 禁用成功。"));
        assertEquals("0", BusinessDataServiceHelper.loadSingle(diff.getPkValue(), "bcm_convertdiffentity").getString("status"));

        // Both the original and its copy are selected, so the delete prompt states a count of 2
        // before anything is removed.
        bills.selectRows(new Object[] {diff.getPkValue(), copies.get(0).get("id")});
        Host.itemClick(list, "toolbarap", "bar_delete");
        assertTrue(list.drainShown().stream().anyMatch(s -> s.contains("已选择2条，是否删除选择的数据？")));
        // Answering yes to the prompt performs the delete; loadSingle then returns null for each
        // record.
        Host.answer(list, MessageBoxResult.Yes);
        assertNull(BusinessDataServiceHelper.loadSingle(diff.getPkValue(), "bcm_convertdiffentity"));
        assertNull(BusinessDataServiceHelper.loadSingle(copies.get(0).get("id"), "bcm_convertdiffentity"));
    }
}
