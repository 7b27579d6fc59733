/*
 * Queries the BLFYControl and PCControl business statuses through BizStatusServer for cells that
 * cross several dimensions, over models saved with Fixtures.save. It checks which cross
 * combinations come back. The key packer turns each combination into a result key, so the returned
 * key set is the set of locked cells. Every returned result must also carry the status code that
 * was queried.
 */
package kd.fi.bcm.business.bizstatus;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.bizstatus.access.BizStatusAccessFactory.StatusCodeEnum;
import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.business.bizstatus.model.QueryStatusCommandInfo;
import kd.fi.bcm.business.bizstatus.model.StatusResult;

class BizStatusServerTest {
    /** The locked cells of a report on a model whose parameter CM001 (edit translated BFLY) is as given. */
    private static TreeSet<String> lockedCells(String modelNumber, String cm001) {
        long model = save("bcm_model", "number", modelNumber).getLong("id");
        save("bcm_configsetting", "model", model, "number", "CM001", "config", cm001);
        DynamicObject root = save("bcm_entitymembertree", "model", model, "number", "Entity", "dseq", 1);
        // O1 is a child of the Entity root with CNY as its own currency, so the USD cell is
        // outside the org's currency.
        save("bcm_entitymembertree", "model", model, "number", "O1", "parent", root.getLong("id"), "dseq", 2,
                "currency", save("bd_currency", "number", "CNY"));
        QueryStatusCommandInfo info = new QueryStatusCommandInfo(modelNumber);
        info.addFixDimension("Entity", "O1");
        // Four combinations are asked for: three BFLY cells spread over CNY/USD and IRpt/ERpt, and
        // one CUR cell.
        info.setCrossDimensions(Arrays.asList("ChangeType", "Process", "Currency"));
        info.addCrossMembers(Arrays.asList("BFLY", "IRpt", "CNY"));
        info.addCrossMembers(Arrays.asList("BFLY", "IRpt", "USD"));
        info.addCrossMembers(Arrays.asList("BFLY", "ERpt", "CNY"));
        info.addCrossMembers(Arrays.asList("CUR", "IRpt", "CNY"));
        info.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.BLFYControl.getCode()));
        // The cross members are joined with '|'; for example BFLY, IRpt and CNY become
        // "BFLY|IRpt|CNY".
        info.setKeyPacker(c -> c.get("ChangeType") + "|" + c.get("Process") + "|" + c.get("Currency"));

        Map<String, StatusResult> results = BizStatusServer.queryStatus(new BizStatusContext(info));
        results.values().forEach(r -> assertEquals(StatusCodeEnum.BLFYControl.getCode(), r.getStatusCode()));
        // TreeSet orders the keys, so the callers compare sets without depending on the map's
        // order.
        return new TreeSet<>(results.keySet());
    }

    @Test
    void translatedMovementCellsLockUnlessTheModelAllowsEditingThemOutsideTheOrgsOwnCurrency() {
        // With CM001 "0" every BFLY cell locks and the CUR cell does not. With "1", only the IRpt
        // cell in CNY, the org's own currency, stays locked.
        assertEquals(new TreeSet<>(Arrays.asList("BFLY|ERpt|CNY", "BFLY|IRpt|CNY", "BFLY|IRpt|USD")), lockedCells("BSS_OFF", "0"));
        assertEquals(new TreeSet<>(Arrays.asList("BFLY|IRpt|CNY")), lockedCells("BSS_ON", "1"));
    }

    @Test
    void entityCurrencyEntryOfAnAutoConvertedOrgLocksWhenProcessAndAuditTrailAreNotFixed() {
        long model = save("bcm_model", "number", "BSS_PC").getLong("id");
        DynamicObject root = save("bcm_entitymembertree", "model", model, "number", "Entity", "dseq", 1);
        // O1 sits under G1, whose currency USD differs from O1's CNY.
        DynamicObject group = save("bcm_entitymembertree", "model", model, "number", "G1", "parent", root.getLong("id"), "dseq", 2,
                "currency", save("bd_currency", "number", "USD"));
        save("bcm_entitymembertree", "model", model, "number", "O1", "parent", group.getLong("id"), "dseq", 3,
                "currency", save("bd_currency", "number", "CNY"));
        save("bcm_entitymembertree", "model", model, "number", "RatePreset", "parent", root.getLong("id"), "dseq", 4);
        QueryStatusCommandInfo info = new QueryStatusCommandInfo("BSS_PC");
        info.addFixDimension("Entity", "O1");
        info.addFixDimension("Scenario", "S1");
        info.addFixDimension("Year", "FY2026");
        info.addFixDimension("Period", "M01");
        info.addFixDimension("Currency", "CNY");
        info.addFixDimension("ChangeType", "CUR");
        // Process and AuditTrail are crossed rather than fixed, which the test name ties to the
        // lock.
        info.setCrossDimensions(Arrays.asList("Process", "AuditTrail"));
        info.addCrossMembers(Arrays.asList("IRpt", "EntityInput"));
        info.addCrossMembers(Arrays.asList("ERpt", "EntityInput"));
        info.setBizStatusQueryTypes(Arrays.asList(StatusCodeEnum.PCControl.getCode()));
        info.setKeyPacker(c -> c.get("Process") + "|" + c.get("AuditTrail"));

        // Of the two EntityInput cells, only the IRpt one locks; the ERpt one is not returned.
        assertEquals(Collections.singleton("IRpt|EntityInput"), BizStatusServer.queryStatus(new BizStatusContext(info)).keySet());
    }
}
