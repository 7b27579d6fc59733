/*
 * Wraps one queried row and reads its dimension members from the row's preset columns on every
 * call. Amounts and currency numbers are not read from the row. Callers set them through the
 * setters. Entity and my company are passed through CheckUtil.convertToRealEntity. The six
 * user-defined dimensions are found through fieldMapped. genEntityKey and genCheckTmplKey turn the
 * row into the company-pair key and the template key used for grouping.
 */
package kd.fi.bcm.business.check.model;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.PresetConstant;

/**
 * One queried data row taking part in a check: its members by dimension, its amount in the
 * transaction currency (tc), in the entity currency (ec) and in the original currency.
 */
public class ReportData {

    private final Row row;
    private final Map<String, String> fieldMapped;
    /**
     * value and ecValue stay null until a caller sets them.
     */
    private BigDecimal value;
    private BigDecimal ecValue;
    /**
     * Starts at zero, unlike value and ecValue, so original-currency sums work for rows that never
     * got an amount.
     */
    private BigDecimal ocValue = BigDecimal.ZERO;
    private String tc;
    private String ec;

    /**
     * @param fieldMapped field of the user-defined dimensions (dim1..dim6) to dimension number
     */
    public ReportData(Row row, Map<String, String> fieldMapped) {
        this.row = row;
        this.fieldMapped = fieldMapped;
    }

    public Row getRow() {
        return row;
    }

    public BigDecimal getValue() {
        return value;
    }

    public void setValue(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getEcValue() {
        return ecValue;
    }

    public void setEcValue(BigDecimal ecValue) {
        this.ecValue = ecValue;
    }

    public BigDecimal getOcValue() {
        return ocValue;
    }

    public void setOcValue(BigDecimal ocValue) {
        this.ocValue = ocValue;
    }

    public String getTc() {
        return tc;
    }

    public void setTc(String tc) {
        this.tc = tc;
    }

    public String getEc() {
        return ec;
    }

    public void setEc(String ec) {
        this.ec = ec;
    }

    /**
     * Each getter reads the row on every call, under the column named by the dimension constant.
     */
    public String getCurrency() {
        return row.getString(PresetConstant.CURRENCY_DIM);
    }

    public String getAccount() {
        return row.getString(PresetConstant.ACCOUNT_DIM);
    }

    public String getChangetype() {
        return row.getString(PresetConstant.CHANGETYPE_DIM);
    }

    public String getProcess() {
        return row.getString(PresetConstant.PROCESS_DIM);
    }

    public String getAudittrail() {
        return row.getString(PresetConstant.AUDITTRIAL_DIM);
    }

    public String getDatasort() {
        return row.getString(PresetConstant.DATASORT_DIM);
    }

    public String getMultigaap() {
        return row.getString(PresetConstant.RULE_DIM);
    }

    /** The entity, without the prefix of a shared member ("parent_entity"). */
    public String getEntity() {
        return CheckUtil.convertToRealEntity(row.getString(PresetConstant.ENTITY_DIM));
    }

    /**
     * Converted the same way as the entity. The internal company below is returned exactly as
     * stored in the row.
     */
    public String getMycompany() {
        return CheckUtil.convertToRealEntity(row.getString(PresetConstant.MYCOMPANY_DIM));
    }

    public String getInternalcompany() {
        return row.getString(PresetConstant.INTERNALCOMPANY_DIM);
    }

    public String getDim1() {
        return getUserDefined(0);
    }

    public String getDim2() {
        return getUserDefined(1);
    }

    public String getDim3() {
        return getUserDefined(2);
    }

    public String getDim4() {
        return getUserDefined(3);
    }

    public String getDim5() {
        return getUserDefined(4);
    }

    public String getDim6() {
        return getUserDefined(5);
    }

    /**
     * Index 0 to 5 selects the field name for dim1 to dim6 from PRESET_DIMFIELDS. fieldMapped
     * turns that field name into the dimension number, which is also the column read from the row.
     */
    private String getUserDefined(int index) {
        String dimNumber = fieldMapped == null ? null : fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(index));
        // With no mapping, or no entry for that field, the result is null and the row is not read.
        return dimNumber == null ? null : row.getString(dimNumber);
    }

    /** The company pair of the row: my company (or the entity) and the internal company. */
    public EntityKey genEntityKey() {
        // When my company comes back null, the entity takes its place. For example, entity E1 with
        // no my company and internal company E2 gives the key of E1 and E2.
        String mycompany = getMycompany();
        return EntityKey.genKey(mycompany != null ? mycompany : getEntity(), getInternalcompany());
    }

    /** The first template one of whose entries takes this row, or CheckTmpl.NONE. */
    public CheckTmpl genCheckTmplKey(List<CheckTmpl> tmpls) {
        // List order decides. A row that fits two templates goes only to the earlier one.
        for (CheckTmpl tmpl : tmpls) {
            if (CheckRecordHelper.matchReportDataAndCheckTmpl(this, tmpl)) {
                return tmpl;
            }
        }
        // NONE is a single shared instance, so callers can compare against it by identity.
        return CheckTmpl.NONE;
    }
}
