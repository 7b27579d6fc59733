/*
 * Writes two cells straight into the model's cube and checks that the query result form lists only
 * the cell of the picked entity, together with its amount. The cube is keyed by the model number,
 * with Entity and Account as dimensions and fmoney as the measure. The query form is opened and
 * given the model and one picked entity before the query button is pressed. The result form's
 * entry rows and the column names in its page cache are then read back.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.Fixtures;

class SqlQueryResultPluginTest {
    @Test
    void theResultPageListsTheCellsOfThePickedMembersWithTheirAmounts() throws Exception {
        Fixtures.loadRegistry();
        String number = "SQR_M" + System.nanoTime();
        DynamicObject model = Fixtures.save("bcm_model", "number", number, "shownumber", number);
        DynamicObject entityDim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Org", "dseq", 1);
        Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Acct", "dseq", 2);
        DynamicObject a = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", entityDim, "number", "SQR_A", "isleaf", true);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] {"fmoney"});
        // The dimension and measure names here must match those given to the CellSet below.
        info.setDimensions(new String[] {"Entity", "Account"});
        CellSet cells = new CellSet(new String[] {"Entity", "Account"}, new String[] {"fmoney"});
        cells.set(new String[] {"SQR_A", "A1"}, "fmoney", new BigDecimal("12.5"));
        // SQR_B exists only in the cube, not in the entity tree, and is never picked, so its row
        // of 7 must not appear in the result.
        cells.set(new String[] {"SQR_B", "A1"}, "fmoney", new BigDecimal("7"));
        // The writer is closed by try-with-resources once Save has written both cells.
        try (OlapDataWriter writer = new OlapCommand(new OlapConnection(number), info).CreateWriter()) {
            cells.Save(writer);
        }
        FormShowParameter p = Host.showParameter("OlapQueryDataPlugin");
        p.setCustomParam("hidesql", "true");
        BaseView view = Host.open(p, null);
        Host.setValue(view, "model", model.getLong("id"), -1);
        DynamicObjectCollection picked = new DynamicObjectCollection();
        picked.add(new DynamicObject(picked.getDynamicObjectType()));
        // The picked row's fbasedataid holds the saved SQR_A member, the same shape the form's
        // multi-entity field takes.
        picked.get(0).set("fbasedataid", a);
        Host.setValue(view, "mutilentity", picked, -1);
        Host.itemClick(view, "toolbarap", "btn_query");

        BaseView result = Host.views().stream().filter(v -> "bcm_query_result".equals(v.getFormId())).reduce((x, y) -> y).get();
        List<String> rows = result.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("Entity") + " " + row.getString("Account") + " " + new BigDecimal(row.getString("fmoney")).stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("SQR_A A1 12.5"), rows);
        // colNames is stored serialized in the page cache, in the order dimensions first, then the
        // measure.
        assertEquals(Arrays.asList("Entity", "Account", "fmoney"), ObjectSerialUtil.deSerializedBytes(result.getPageCache().get("colNames")));
    }
}
