/*
 * Tests the RPA scheme task list, opened with a scheme id and a model id in its custom params. The
 * list should show only that scheme's tasks, and a refresh should order them by execution date,
 * newest first. The show-log button gives one tip when no row is selected and another when the
 * selected task has no robot task id.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.fi.bcm.formplugin.Fixtures;

class RpaschemetasklistPluginTest {
    @Test
    void aSchemesTaskListShowsItsRunsNewestFirstAndTheLogNeedsARowWithARobotTask() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix keeps the model number unique when other tests save models in the
        // same store.
        long model = Fixtures.save("bcm_model", "number", "RPT_M" + System.nanoTime()).getLong("id");
        DynamicObject scheme = Fixtures.save("bcm_isrpascheme", "model", model, "number", "RPT_S");
        DynamicObject other = Fixtures.save("bcm_isrpascheme", "model", model, "number", "RPT_O");
        long first = Fixtures.save("bcm_rpaschemetask", "rpascheme", scheme, "executiondate", new Date(1000L)).getLong("id");
        long second = Fixtures.save("bcm_rpaschemetask", "rpascheme", scheme, "executiondate", new Date(2000L)).getLong("id");
        // This task belongs to the other scheme and is the only one with a robot task id, so it
        // must stay out of the list even though its date is the newest.
        Fixtures.save("bcm_rpaschemetask", "rpascheme", other, "executiondate", new Date(3000L), "rpataskid", "T9");
        ListShowParameter p = (ListShowParameter) Host.showParameter("RpaschemetasklistPlugin");
        p.setBillFormId("bcm_rpaschemetask");
        p.setCustomParam("schemeid", scheme.getString("id"));
        p.setCustomParam("model", String.valueOf(model));
        ListView list = (ListView) Host.open(p, null);
        // This compares sets because the order on first open is not asserted.
        assertEquals(new HashSet<>(Arrays.asList(first, second)), new HashSet<>(rows(list)));
        Host.itemClick(list, "toolbarap", "btn_refresh");
        // After the refresh, the row dated 2000 ms comes before the row dated 1000 ms.
        assertEquals(Arrays.asList(second, first), rows(list));

        // Drains messages shown earlier so the next assertion sees only what the click produced.
        list.drainShown();
        Host.itemClick(list, "toolbarap", "btn_showlog");
        assertEquals(Collections.singletonList("tip: 请勾选一条数据再操作。"), list.drainShown());
        // The selected task was saved without an rpataskid, so the log button gives the no-log tip
        // instead of the no-selection tip.
        list.getBillList().selectRows(new Object[] {second});
        Host.itemClick(list, "toolbarap", "btn_showlog");
        assertEquals(Collections.singletonList("tip: 该方案暂无日志。"), list.drainShown());
    }

    /**
     * Keeps the list's row order and turns each primary key into a Long through its string form.
     */
    private static List<Long> rows(ListView list) {
        return list.getBillList().getCurrentListAllRowCollection().stream()
                .map(row -> Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))).collect(Collectors.toList());
    }
}
