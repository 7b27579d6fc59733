/*
 * Runs OrgChangeRecordInputFormatValidator over single import rows for a new organisation, with
 * business and currency change records given as text. check fills a row with a fixed number and
 * storage type, the two record texts and the currency field. It can attach an existing record, and
 * it maps an empty result to "ok". The test sets the import context before the first check; clear
 * removes it and the batch cache after each test.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportOperateType;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;

class OrgChangeRecordInputFormatValidatorTest {
    /**
     * Set by the test before the first check and put on every row, so the rows' currency is USD.
     */
    private DynamicObject currency;

    /** The validator's answer for a new organisation row with the given change records; "ok" when it passes. */
    private String check(String bizChanges, String currencyChanges, DynamicObject existing) {
        JSONObject row = new JSONObject();
        row.put("number", "OCR_ORG");
        row.put("storagetype", "2");
        row.put("bizchangerds", bizChanges);
        row.put("currencychangerds", currencyChanges);
        row.put("currency", currency);
        ImportBillData bill = new ImportBillData(row, 1, 1);
        // Only the last case passes an existing record, with both record texts empty.
        if (existing != null) {
            RowDataExtUtil.addExistingRecord(bill, existing);
        }
        return new OrgChangeRecordInputFormatValidator().validate(bill).orElse("ok");
    }

    @AfterEach
    void clear() {
        ImportContextHolder.clearBatchCache();
        ImportContextHolder.removeCurrent();
    }

    @Test
    void changeRecordsFollowTheChangeTypeOrderTheirDatesAndTheRowsCurrency() {
        // The model begins in January 2020 (fiscal year 24).
        DynamicObject model = Fixtures.save("bcm_model", "number", "OCR_M" + System.nanoTime(), "startfy", 24, "beginperiod", 1);
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "membermodel", "bcm_entitymembertree");
        // Only change types 1, 3, 4 and 8 exist in this model; the case with type 99 relies on
        // that.
        for (String type : new String[] {"1", "3", "4", "8"}) {
            Fixtures.save("bcm_invchangetype", "model", model, "number", type);
        }
        currency = Fixtures.save("bcm_currencymembertree", "model", model, "number", "USD");
        ImportContextHolder.setImportContext(new DimensionImportContext(model, dim, "bcm_entitymembertree", ImportOperateType.NEW,
                "cm", true, null, false));

        // Records are "type,start[,end];", one per line, with the end left out only on the last.
        // Here type 1 runs to 2020-06-30, 8 to 2020-09-30, and 3 is open; the currency records end
        // with USD, matching the row.
        assertEquals("ok", check("1,2020-01-01,2020-06-30;\n8,2020-07-01,2020-09-30;\n3,2020-10-01;", "CNY,2020-01-01,2020-06-30;\nUSD,2020-07-01;", null));
        // Type 4 straight after type 1 is refused for the second record, and type 4 as the third
        // record after 1 and 8 is refused too.
        assertEquals("业务变更记录第2条的变更类型不能和上一条记录同为新增类型。", check("1,2020-01-01,2020-06-30;\n4,2020-07-01;", "", null));
        assertEquals("业务变更记录第3条的变更类型只能选择“清算后重新回购新增”。",
                check("1,2020-01-01,2020-06-30;\n8,2020-07-01,2020-09-30;\n4,2020-10-01;", "", null));
        assertTrue(check("8,2020-01-01;", "", null).startsWith("业务变更记录首条记录的变更类型可选项仅为"));
        assertEquals("99业务变更类型不存在，请先维护当前体系的业务变更类型。", check("99,2020-01-01;", "", null));
        // Two records where the first has no end date count as incomplete.
        assertEquals("业务变更记录，信息填写不完整。", check("1,2020-01-01;\n8,2020-07-01;", "", null));
        // An end date before the start, and a start before the model's first period, are each
        // refused.
        assertEquals("组织业务变更记录，生效与失效日期设置不合理。", check("1,2020-03-01,2020-02-01;", "", null));
        assertTrue(check("1,2019-12-01;", "", null).startsWith("业务变更记录生效日期必须大于体系的起始日期: "));
        // The currency records end with CNY while the row's currency is USD.
        assertEquals("导入默认币和币别变更记录不一致。", check("", "USD,2020-01-01,2020-06-30;\nCNY,2020-07-01;", null));
        assertEquals("覆盖更新组织变更记录不能为空。", check("", "", currency));
    }
}
