/*
 * First evaluates three formulas over the fetched single values A = 40 and B = 10. It then checks
 * formula text against the datasets of a disclosure model. Codes that have a dataset pass the
 * check, and an unknown code raises a KDBizException that names it.
 */
package kd.fi.bcm.business.disclosure.calculate;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class DataSetCalculateHelperTest {
    @Test
    void aDisclosureGroupComputesItsFormulasFromFetchedSingleValuesAndRejectsUnknownNumbers() {
        DataSetCalculateHelper helper = new DataSetCalculateHelper();
        helper.initDataSet(new HashMap<>(), null, new HashMap<>());
        Map<String, String> cals = new HashMap<>();
        cals.put("total", "A + B * 2");
        cals.put("ratio", "B / A");
        cals.put("gap", "A - MISSING");
        // Formulas are registered under result keys, and their operands are dataset codes that are
        // filled from the values added next.
        helper.addWaitCals(cals);
        Map<String, Object> fetched = new HashMap<>();
        fetched.put("A", new BigDecimal("40"));
        fetched.put("B", new BigDecimal("10"));
        helper.addValue(fetched);

        // Worked: total = 40 + 10 * 2 = 60, so '*' binds tighter than '+'; ratio = 10 / 40 = 0.25;
        // gap = 40 - MISSING = 40, so a code with no fetched value counts as zero.
        Map<String, Object> result = helper.calMultiDataSet();
        assertEquals(0, new BigDecimal("60").compareTo((BigDecimal) result.get("total")));
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) result.get("ratio")));
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) result.get("gap")));

        long discModel = save("fidm_model", "number", "DSC_M").getLong("id");
        DynamicObject a = save("fidm_dataset", "number", "A", "discmodel", discModel, "type", "1");
        DynamicObject b = save("fidm_dataset", "number", "B", "discmodel", discModel, "type", "1");
        // A and B each get a dataset of type "1" in the model and a single-value row; C has
        // neither, so only the second check fails.
        save("fidm_dataset_single", "dataset", a);
        save("fidm_dataset_single", "dataset", b);
        helper.checkFormulaTextwhenCal("A + (B * 2)", discModel);
        // Parentheses are accepted in both texts; only the unknown code C decides the failure.
        KDBizException e = assertThrows(KDBizException.class, () -> helper.checkFormulaTextwhenCal("A + (C * 2)", discModel));
        assertEquals("单值编码C不存在请重新输入。", e.getMessage());
    }
}
