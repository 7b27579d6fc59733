/*
 * Seeds, once for the class, a model with an Entity dimension of short number E, two orgs, an
 * extension group with a numeric field NUM and a text field MEMO, and an extension data model
 * using both fields. It adds one data row per org. The tests evaluate V_DM_EX formulas through
 * CalculateService, one at a time and in batches. A failing formula yields an
 * InvalidParamException of its own, while the next formula of the same model in the batch still
 * returns its value.
 */
package kd.fi.bcm.business.formula.calculate;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.exception.InvalidParamException;
import kd.fi.bcm.business.formula.express.ExpressStatus;

class VDmExCalculateTest {
    @BeforeAll
    static void seed() {
        DynamicObject m = save("bcm_model", "number", "VX_M", "shownumber", "VX_M");
        long model = m.getLong("id");
        save("bcm_dimension", "model", model, "number", "Entity", "shortnumber", "E", "membermodel", "bcm_entitymembertree", "issysdimension", true, "dseq", 1);
        save("bcm_entitymembertree", "model", model, "number", "VX_ORG1");
        save("bcm_entitymembertree", "model", model, "number", "VX_ORG2");
        DynamicObject group = save("bcm_structofextend", "model", model, "number", "VXG", "grouptype", "1");
        // NUM has datatype "1" and MEMO has datatype "3"; MEMO is the text field read by the
        // several-row test.
        DynamicObject num = save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "NUM", "fieldmapped", "numext1", "datatype", "1");
        DynamicObject memo = save("bcm_structofextend", "model", model, "parent", group.getLong("id"), "number", "MEMO", "fieldmapped", "textext1", "datatype", "3");
        long ext = save("bcm_extendsmodel", "model", m, "number", "VXE", "extendsgroup", group).getLong("id");
        save("bcm_extmodelfield", "extmodelid", ext, "extfield", num);
        save("bcm_extmodelfield", "extmodelid", ext, "extfield", memo);
        // Data rows name their model, data model, group and entity by number, not by id.
        save("bcm_extenddata", "modelnumber", "VX_M", "datamodel", "VXE", "extendsgroup", "VXG", "entity", "VX_ORG1", "numext1", new BigDecimal("120"), "textext1", "a");
        save("bcm_extenddata", "modelnumber", "VX_M", "datamodel", "VXE", "extendsgroup", "VXG", "entity", "VX_ORG2", "numext1", new BigDecimal("80"), "textext1", "b");
    }

    private static CalculateService service() {
        // Each call builds a new service whose context is model VX_M and org VX_ORG1 with fixed
        // year, period, scenario and currency.
        return new CalculateService(new CalContext("VX_M", "VX_ORG1", "FY2024", "M_M01", "Actual", "CNY"));
    }

    @Test
    void aFormulaWithoutGroupAndOrderParametersReadsItsField() {
        // The arguments are the model, the data model, the filter "E.VX_ORG1" and the field NUM;
        // with no grouping or ordering arguments the call returns VX_ORG1's NUM, 120.
        Object v = service().singleCalculate("V_DM_EX(\"VX_M\",\"VXE\",\"E.VX_ORG1\",\"NUM\")");
        assertEquals(0, new BigDecimal("120").compareTo(new BigDecimal(String.valueOf(v))), String.valueOf(v));
    }

    @Test
    void aTextFieldWithSeveralRowsFailsAloneAndTheNextFormulaOfTheModelIsStillCalculated() {
        // "E.$all" selects both orgs' rows, so MEMO meets the two text values "a" and "b".
        assertFailsAloneAndTheNextFormulaIsStillCalculated("V_DM_EX(\"VX_M\",\"VXE\",\"E.$all\",\"MEMO\")");
    }

    @Test
    void aDimensionNotInTheCubeFailsItsFormulaAloneAndTheNextFormulaIsStillCalculated() {
        // No dimension of the seeded model has short number Q, so the filter part "Q.x" names a
        // dimension outside the cube.
        assertFailsAloneAndTheNextFormulaIsStillCalculated("V_DM_EX(\"VX_M\",\"VXE\",\"E.VX_ORG1,Q.x\",\"NUM\")");
    }

    /** Batches the failing formula before a good one of the same model: only the first gets the error. */
    private void assertFailsAloneAndTheNextFormulaIsStillCalculated(String failing) {
        // Both formulas are added before batchCalculate runs them together, and their results are
        // read afterwards through the returned statuses.
        CalculateService service = service();
        ExpressStatus failed = service.addCalculateExpress(failing);
        ExpressStatus amount = service.addCalculateExpress("V_DM_EX(\"VX_M\",\"VXE\",\"E.VX_ORG2\",\"NUM\")");
        service.batchCalculate();
        assertTrue(service.evalExpress(failed) instanceof InvalidParamException, String.valueOf(service.evalExpress(failed)));
        Object v = service.evalExpress(amount);
        // The good formula reads VX_ORG2's row, so it must give 80 even though the failing formula
        // came first in the batch.
        assertEquals(0, new BigDecimal("80").compareTo(new BigDecimal(String.valueOf(v))), String.valueOf(v));
    }
}
