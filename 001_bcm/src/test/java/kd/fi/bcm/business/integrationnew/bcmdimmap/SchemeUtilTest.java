/*
 * Covers SchemeUtil.newScheme for a company code and a location. Without a bcm_hwparam row for the
 * model it fails with a message saying the integration source is empty. With one, it deletes an
 * earlier scheme of the same number together with its dimension mappings, their JSON rows and its
 * company assignments. It sets that scheme's auto-log rows to deal "2" and saves a new scheme at
 * version 1 that is effective for the given period.
 */
package kd.fi.bcm.business.integrationnew.bcmdimmap;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class SchemeUtilTest {
    /**
     * Builds the parameter map newScheme reads; catalogID is fixed, and the year and period are
     * fixed to FY2024 and M_M03, from which the new scheme's dates are set.
     */
    private static Map<String, Object> schemeParams(long modelId, String companyCode, String locationName) {
        Map<String, Object> params = new HashMap<>();
        params.put("companyCode", companyCode);
        params.put("locationName", locationName);
        params.put("modelID", modelId);
        params.put("catalogID", 31L);
        params.put("yearNum", "FY2024");
        params.put("periodNum", "M_M03");
        return params;
    }

    @Test
    void generatingASchemeForACompanyAndLocationReplacesTheEarlierOneWithItsMappings() throws Exception {
        DynamicObject model = save("bcm_model", "number", "SCU_M");
        long modelId = model.getLong("id");
        Map<String, Object> params = schemeParams(modelId, "1000", "SH01");
        // This call runs before any bcm_hwparam row exists for the model.
        KDBizException noSource = assertThrows(KDBizException.class, () -> SchemeUtil.newScheme(params));
        assertEquals("生成集成方案失败，集成源为空！", noSource.getMessage());

        // The hwparam row's isscheme value 13 is copied onto the new scheme; the bos_formmeta row
        // numbered bcm_dslgmddata supplies the middlelib value "MIDDLE/LIB".
        save("bcm_hwparam", "model", modelId, "issrc", 11L, "istarg", 12L, "isscheme", 13L);
        save("bos_formmeta", "id", "MIDDLE/LIB", "number", "bcm_dslgmddata");
        // The earlier scheme carries the number the new scheme receives from company 1000 and
        // location SH01; its version 4 is not carried over.
        DynamicObject old = save("bcm_isscheme", "number", "SFM_L_1000_SH01", "model", model, "versionnumber", 4);
        DynamicObject map = save("bcm_isdimmap", "scheme", old.getLong("id"));
        DynamicObject json = save("bcm_ismapjson", "dimmapid", map.getLong("id"));
        // The auto-log row starts with deal "0" and is changed to "2" rather than deleted.
        DynamicObject log = save("bcm_isdimmap_autolog", "schemeid", old.getLong("id"), "deal", "0");

        DynamicObject made = SchemeUtil.newScheme(params)[0];

        assertFalse(QueryServiceHelper.exists("bcm_isscheme", old.getPkValue()));
        assertFalse(QueryServiceHelper.exists("bcm_isdimmap", map.getPkValue()));
        assertFalse(QueryServiceHelper.exists("bcm_ismapjson", json.getPkValue()));
        assertEquals("2", BusinessDataServiceHelper.loadSingle(log.getPkValue(), "bcm_isdimmap_autolog").getString("deal"));
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(made.getPkValue(), "bcm_isscheme");
        assertEquals("SFM_L_1000_SH01", stored.getString("number"));
        // The version restarts at 1 instead of continuing from the earlier scheme's 4.
        assertEquals(1, stored.getInt("versionnumber"));
        assertEquals("MIDDLE/LIB", stored.getString("middlelib"));
        assertEquals(13L, stored.getLong("isscheme"));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // M_M03 of FY2024 gives an effective range from 2024-03-01 to 2024-03-31.
        assertEquals("2024-03-01", day.format(stored.getDate("effectivedate")));
        assertEquals("2024-03-31", day.format(stored.getDate("expiringdate")));
    }

    @Test
    void regeneratingASchemeDeletesTheCompanyAssignmentsOfTheEarlierOne() throws Exception {
        DynamicObject model = save("bcm_model", "number", "SCU_A");
        long modelId = model.getLong("id");
        save("bcm_hwparam", "model", modelId, "issrc", 11L, "istarg", 12L, "isscheme", 13L);
        save("bos_formmeta", "id", "MIDDLE/LIB", "number", "bcm_dslgmddata");
        DynamicObject old = save("bcm_isscheme", "number", "SFM_L_2000_BJ01", "model", model, "versionnumber", 2);
        // This company assignment belongs to the earlier scheme SFM_L_2000_BJ01, which newScheme
        // builds again from company 2000 and location BJ01.
        DynamicObject assigned = save("bcm_isschemeassignentity", "scheme", old.getLong("id"), "model", modelId, "range", "10");
        Map<String, Object> params = schemeParams(modelId, "2000", "BJ01");

        SchemeUtil.newScheme(params);

        assertFalse(QueryServiceHelper.exists("bcm_isschemeassignentity", assigned.getPkValue()));
    }
}
