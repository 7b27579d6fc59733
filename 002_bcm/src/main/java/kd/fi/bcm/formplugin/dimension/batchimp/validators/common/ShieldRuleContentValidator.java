/*
 * Validates the comma-separated shielddim column. Every listed dimension number must be a
 * dimension of the current model other than the one being imported. The valid set is computed once
 * per row by excelDimsFormatFilter, and the first listed entry outside it is reported.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * 屏蔽规则（shielddim 列，逗号分隔的维度编码）：须为本体系中除当前维度外的维度
 */
public class ShieldRuleContentValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Object shieldDim = bill.getData().get("shielddim");
        // A null or whitespace-only column passes without querying.
        if (shieldDim == null || shieldDim.toString().trim().isEmpty()) {
            return Optional.empty();
        }
        // The model id goes in as text and is parsed back to a long inside the filter, so any
        // non-numeric id fails there.
        Set<String> valid = excelDimsFormatFilter(shieldDim, String.valueOf(getModelId()), getDimensionId());
        // Iterates in the order written in the file, so the first bad entry is the one named in
        // the message.
        for (String dim : splitDims(shieldDim)) {
            if (!valid.contains(dim)) {
                return Optional.of(String.format(ResManager.loadKDString("屏蔽维度%s不存在或为当前维度。", "ShieldRuleContentValidator_0", "fi-bcm-formplugin"), dim));
            }
        }
        return Optional.empty();
    }

    /** 文件中的屏蔽维度里，属于本体系且不是当前维度的维度编码 */
    public static Set<String> excelDimsFormatFilter(Object shieldDim, String modelId, long dimId) {
        Set<String> modelDims = new LinkedHashSet<>(16);
        // Queried again on every call, with one query per validated row.
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number", new QFilter("model", "=", Long.parseLong(modelId))
                .and("id", "!=", dimId).toArray())) {
            modelDims.add(dim.getString("number"));
        }
        Set<String> result = new LinkedHashSet<>(8);
        for (String dim : splitDims(shieldDim)) {
            if (modelDims.contains(dim)) {
                result.add(dim);
            }
        }
        return result;
    }

    private static Set<String> splitDims(Object shieldDim) {
        Set<String> dims = new LinkedHashSet<>(8);
        // Splits on both the ASCII and the full-width comma. "Entity，Account,,Account " becomes
        // {Entity, Account}: blanks are dropped, entries trimmed, duplicates merged and order
        // kept.
        for (String dim : shieldDim.toString().split("[,，]")) {
            if (!dim.trim().isEmpty()) {
                dims.add(dim.trim());
            }
        }
        return dims;
    }

    @Override
    public int getWeight() {
        return 2200;
    }
}
