/*
 * Tests the copy mode of the OLAP operation page. openCopy builds a model with Period and Account
 * dimensions, two leaf periods, and a copy scheme from P1 to P2. It writes 100 into the cube at P1
 * and opens the page with isCopy set. pickScheme opens the scheme picker through btn_change and
 * confirms its first row. The first test shows that copying with no scheme throws and that copying
 * after a pick moves the 100 into P2. The second test marks the model as held by another run and
 * checks that the copy writes no success log.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.host.AppLogs;
import kd.bos.host.Host;
import kd.bos.host.OlapCubes;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ModelOlapOperationPluginTest {
    /** Model m with a copy scheme P1 -> P2 of its periods and a value in P1, opened in the copy page. */
    private static BaseView openCopy(String m) throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", m, "shownumber", m, "name", "Group model");
        DynamicObject period = Fixtures.save("bcm_dimension", "model", model, "number", "Period", "name", "Period", "shortnumber", "P", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "shortnumber", "A", "dseq", 2);
        DynamicObject jan = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "MOO_P1", "isleaf", true);
        DynamicObject feb = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "MOO_P2", "isleaf", true);
        // The scheme record with storagetype "1" that both tests pick; its entry rows name the
        // periods to copy between.
        DynamicObject scheme = Fixtures.save("bcm_modelolap_record", "model", model, "number", "MOO_COPY", "storagetype", "1");
        DynamicObjectCollection rows = scheme.getDynamicObjectCollection("entryentity");
        // One entry row per side: type "0" with the P1 member and type "1" with the P2 member,
        // each on the Period dimension with scope 10.
        for (Object[] side : new Object[][] {{"0", jan}, {"1", feb}}) {
            DynamicObject row = rows.addNew();
            row.set("type", side[0]);
            row.set("dimension", period);
            row.set("dimensionmember", ((DynamicObject) side[1]).getPkValue());
            row.set("scope", 10);
        }
        // The entry rows are added after the first save, so a second save is needed to persist
        // them.
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        Map<String, String> cell = new HashMap<>();
        cell.put("Period", "MOO_P1");
        cell.put("Account", "MOO_A1");
        // The single value of 100 at P1 and MOO_A1 is what the first test expects to read back at
        // P2.
        OlapCubes.write(m, cell, "fmoney", new BigDecimal("100"), false);
        FormShowParameter p = Host.showParameter("ModelOlapOperationPlugin");
        p.setCustomParam("model", model.getPkValue());
        p.setCustomParam("isCopy", true);
        return Host.open(p, null);
    }

    private static void pickScheme(BaseView view) {
        // btn_change must open bcm_modelolap_temp; the shown messages are attached to the
        // assertion so a failure prints what did appear.
        Host.click(view, "btn_change");
        List<String> shown = view.drainShown();
        assertTrue(shown.stream().anyMatch(s -> s.contains("form shown: bcm_modelolap_temp")), shown.toString());
        // The reduce keeps the last matching view, which is the picker opened most recently if
        // earlier ones are still listed.
        BaseView picker = Host.views().stream().filter(v -> "bcm_modelolap_temp".equals(v.getFormId())).reduce((x, y) -> y).get();
        ((BillList) picker.getControl("billlistap")).fireRowClick(new int[] {0});
        Host.click(picker, "btnok");
    }

    @Test
    void copyRefusesAnEmptySchemeAndCopiesTheSchemePickedInTheSchemePicker() throws Exception {
        BaseView view = openCopy("MOO_M");

        // Copying before any scheme is picked throws a KDBizException saying the scheme cannot be
        // empty.
        assertEquals("方案不能为空。", assertThrows(KDBizException.class, () -> Host.click(view, "btn_copy")).getMessage());
        pickScheme(view);
        Host.click(view, "btn_copy");
        Host.settle();
        // The P2 slice is read, and its first cell's fmoney must be the 100 that was written at
        // P1.
        assertEquals(new BigDecimal("100"), OlapCubes.read("MOO_M", Collections.singletonMap("Period", Arrays.asList("MOO_P2"))).get(0).getValue().get("fmoney"));
    }

    @Test
    void aCopyRefusedWhileAnotherRunHoldsTheModelLogsNoSuccess() throws Exception {
        BaseView view = openCopy("MOO_R");
        pickScheme(view);
        // A second scheme record with storagetype "0" and status "0" is added for the same model.
        Fixtures.save("bcm_modelolap_record", "model", view.getFormShowParameter().getCustomParam("model"), "number", "MOO_R_RUN",
                "storagetype", "0", "status", "0");
        // The cache key is "MODEL_OLAP_THREAD_" plus the model number, and it points at the record
        // saved above; together they mark the model as held by another run.
        GlobalCacheServiceHelper.getCommonCache().put("MODEL_OLAP_THREAD_MOO_R", "MOO_R_RUN");
        // The log count is taken before the click, so only entries written by this copy are
        // checked.
        int before = AppLogs.INSTANCE.getLogs().size();

        Host.click(view, "btn_copy");

        // None of the new log entries may carry the copy-success description.
        assertTrue(AppLogs.INSTANCE.getLogs().subList(before, AppLogs.INSTANCE.getLogs().size()).stream()
                .noneMatch(l -> String.valueOf(l.getOpDescription()).contains("复制数据成功")));
    }
}
