/*
 * Scans the row for columns named dpropertyid plus digits and resolves each non-empty value number
 * against the current model and dimension's defined property values. Each value must exist and
 * must not be a root of the property tree. Each value that resolves is stored on the row with its
 * column index. The first failing column ends the scan.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 自定义属性值（dpropertyid1..n 列）：属性值须存在于本维度，且不能为属性根节点；通过后记入行扩展属性
 */
public class PropertyValueValidator extends AbstractDimensionImportValidator {
    /**
     * matches() needs the whole key to fit: "dpropertyid2" yields group "2", while "dpropertyid"
     * or "dpropertyid2x" do not match.
     */
    private static final Pattern PROP_COLUMN = Pattern.compile("dpropertyid(\\d+)");

    @Override
    public Optional<String> validate(ImportBillData bill) {
        for (Map.Entry<String, Object> entry : bill.getData().entrySet()) {
            Matcher matcher = PROP_COLUMN.matcher(entry.getKey());
            // A column with a null raw value is skipped rather than failed.
            if (!matcher.matches() || entry.getValue() == null) {
                continue;
            }
            // Resolves the "<column>.number" property, for example "dpropertyid2.number", and
            // skips the column when that text is empty.
            String valueNumber = ImportHelper.getImportBillProp(bill, entry.getKey() + ".number").toString().trim();
            if (valueNumber.isEmpty()) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", getModelId()).and("dimension", "=", getDimensionId())
                    .and("number", "=", valueNumber);
            DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,parentid.id", filter.toArray());
            // A parent id of 0 marks a root node, which is rejected the same way as a value that
            // does not exist.
            if (value == null || value.getLong("parentid.id") == 0L) {
                return Optional.of(ImportMsgUtils.noSpecificDefinedPropExists(entry.getKey(), valueNumber));
            }
            // Columns that passed before a later failure have already been stored on the row by
            // this point.
            RowDataExtUtil.addDefinedProp(bill, entry.getKey(), Integer.parseInt(matcher.group(1)), value.getLong("id"));
        }
        return Optional.empty();
    }

    @Override
    public int getWeight() {
        return 2400;
    }
}
