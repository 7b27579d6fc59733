/*
 * Reworks each page the base list provider loads. Business type codes become the display names of
 * the model, and zero debit or credit amounts become null so their cells show blank.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;

/** The adjustment entry list's data: business types shown by name and zero amounts left blank. */
public class ListDataProviderExt4Adjust extends ListDataProvider {

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection doc = super.getData(start, limit);
        // An empty page returns before index 0 is read.
        if (doc.isEmpty()) {
            return doc;
        }
        // The model is read from the record of the first row only, so one business type mapping
        // serves the whole page.
        DynamicObject first = QueryServiceHelper.queryOne("bcm_rptadjust", "model", new QFilter[]{new QFilter("id", "=", doc.get(0).get("id"))});
        if (first == null) {
            return doc;
        }
        Map<String, String> bizTypeShow = AdjustBusinessTypeUtil.getBizType(first.getLong("model"));
        // These checks run once, on the first row's type, so fields the list does not select are
        // left alone.
        boolean hasBizType = doc.get(0).getDataEntityType().getProperties().containsKey("bussnesstype");
        boolean hasDebit = doc.get(0).getDataEntityType().getProperties().containsKey("debit");
        boolean hasCredit = doc.get(0).getDataEntityType().getProperties().containsKey("credit");
        for (DynamicObject dy : doc) {
            // Codes without a display name keep their stored value.
            if (hasBizType && bizTypeShow.get(dy.getString("bussnesstype")) != null) {
                dy.set("bussnesstype", bizTypeShow.get(dy.getString("bussnesstype")));
            }
            // compareTo treats 0.00 as zero, where equals would miss the difference in scale.
            if (hasDebit && dy.getBigDecimal("debit") != null && dy.getBigDecimal("debit").compareTo(BigDecimal.ZERO) == 0) {
                dy.set("debit", null);
            }
            if (hasCredit && dy.getBigDecimal("credit") != null && dy.getBigDecimal("credit").compareTo(BigDecimal.ZERO) == 0) {
                dy.set("credit", null);
            }
        }
        return doc;
    }
}
