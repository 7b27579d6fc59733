/*
 * Checks that calculating a sheet with data tracing switched on leaves, on a formula cell, a
 * DataTraceFrom holding the cell's value, its expression and one entry for each function in it.
 * The model's scenario, year, period and entity members are saved under the numbers the CalContext
 * names. A config row switches IS_OPEN_DATATRACE to "1". With year FY2026 in context, CURRYEAR()
 * evaluates to "FY2026", and the single function entry repeats that text and value. The finally
 * block deletes the config row whatever the outcome, so the switch does not stay on for other
 * tests.
 */
package kd.fi.bcm.spread.datacollect;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.spread.domain.view.Sheet;

class ReportCalculateHelperTest {
    @Test
    void withDataTraceOnACalculatedCellCarriesItsValueExpressionAndFunctions() {
        long model = save("bcm_model", "number", "RCH_M").getLong("id");
        save("bcm_scenemembertree", "model", model, "number", "Actual");
        save("bcm_fymembertree", "model", model, "number", "FY2026");
        save("bcm_periodmembertree", "model", model, "number", "M_M05");
        save("bcm_entitymembertree", "model", model, "number", "RCH_ORG");
        // Saved with model 0 rather than the test model, so the setting is not tied to RCH_M.
        DynamicObject trace = save("bcm_configsetting", "model", 0L, "number", ConfigEnum.IS_OPEN_DATATRACE.getNumber(), "config", "1");
        try {
            Sheet sheet = new Sheet();
            sheet.getCell(0, 0).setFormula("CURRYEAR()");
            // The cell filter accepts every cell, so the one formula cell is calculated.
            ReportCalculateHelper.calculateSheet(sheet, new CalContext("RCH_M", "RCH_ORG", "FY2026", "M_M05", "Actual", "CNY"), cell -> true);

            // The trace sits on the cell as a user object under the TRACESIGN key.
            DataTraceFrom dtf = (DataTraceFrom) sheet.getCell(0, 0).getUserObject(ReportCalculateHelper.TRACESIGN);
            assertEquals("FY2026", dtf.getM());
            assertEquals("CURRYEAR()", dtf.getD());
            // The expression holds one call, CURRYEAR(), so the function list has exactly one
            // entry.
            assertEquals(1, dtf.getDf().size());
            assertEquals("CURRYEAR()", dtf.getDf().get(0).getD());
            assertEquals("FY2026", dtf.getDf().get(0).getV());
        } finally {
            DeleteServiceHelper.delete("bcm_configsetting", new kd.bos.orm.query.QFilter("id", "=", trace.getLong("id")).toArray());
        }
    }
}
