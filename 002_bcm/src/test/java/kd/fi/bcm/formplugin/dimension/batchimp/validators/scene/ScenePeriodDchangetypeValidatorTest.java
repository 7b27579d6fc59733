/*
 * Checks which change types ScenePeriodDchangetypeValidator accepts on scene import rows,
 * depending on a model's CM019 configuration setting. accepted saves a model with that setting and
 * makes it the import context. It validates one row per type and encodes the results as a string
 * of '+' and '-'. clear resets the context after each test.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.common.enums.DChangeTypeEnum;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;

class ScenePeriodDchangetypeValidatorTest {
    /** The accepted change types ("+") per type, importing into a model with CM019 set to the given config. */
    private static String accepted(String cm019) {
        // The model number carries the config value, so the two calls save two distinct models.
        DynamicObject model = Fixtures.save("bcm_model", "number", "SPD_" + cm019);
        Fixtures.save("bcm_configsetting", "model", model, "number", "CM019", "config", cm019);
        ImportContextHolder.setImportContext(new DimensionImportContext(model, null, "bcm_scenemembertree",
                ImportOperateType.NEW, "cm", true, null, false));
        ScenePeriodDchangetypeValidator v = new ScenePeriodDchangetypeValidator();
        StringBuilder out = new StringBuilder();
        // The order is All, YTD, CurrentPeriods, YTD_View, Periodic and the unknown "9". A type
        // with no message gives '+'.
        for (String type : new String[] {DChangeTypeEnum.All.getIndex(), DChangeTypeEnum.YTD.getIndex(),
                DChangeTypeEnum.CurrentPeriods.getIndex(), DChangeTypeEnum.YTD_View.getIndex(), DChangeTypeEnum.Periodic.getIndex(), "9"}) {
            JSONObject row = new JSONObject();
            row.put("dchangetype", type);
            out.append(v.validate(new ImportBillData(row, 1, 1)).isPresent() ? '-' : '+');
        }
        return out.toString();
    }

    @AfterEach
    void clear() {
        // The context is set inside accepted, so it is cleared once after the test.
        ImportContextHolder.setImportContext(null);
    }

    @Test
    void changeTypesAllowedDependOnThePeriodViewParameter() {
        // All, YTD, CurrentPeriods, YTD_View, Periodic, unknown
        assertEquals("+++---", accepted("0"));
        // With "1" only All, YTD_View and Periodic pass; with "0" only the first three pass; "9"
        // is refused under both.
        assertEquals("+--++-", accepted("1"));
    }
}
