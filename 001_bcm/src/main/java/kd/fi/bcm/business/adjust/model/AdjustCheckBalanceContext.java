/*
 * Indexes the rows of generated adjustments by adjustment id for the balance check, in two forms
 * built in one pass by the constructor. One form is the plain row list per adjustment. The other
 * is a Guava table from group number and row sequence to the rows in that cell, each wrapped as an
 * AdjustDataCheckBM. Every adjustment passed in gets an entry even when it has no rows.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Rows of generated adjustments grouped for the balance check: per adjustment its rows, and its
 * rows as a table of group number by row sequence to the row in every currency.
 */
public class AdjustCheckBalanceContext {

    private final long modelId;
    private final Map<Long, List<DynamicObject>> adjustDataDys = new HashMap<>(16);
    private final Map<Long, Table<String, String, List<IAdjustDataModel>>> adjustDatas = new HashMap<>(16);

    public AdjustCheckBalanceContext(long modelId, List<DynamicObject> adjusts, List<DynamicObject> adjustDataList) {
        this.modelId = modelId;
        for (DynamicObject adjust : adjusts) {
            // Pre-seeding means an adjustment with no rows still appears, with an empty list and
            // table.
            adjustDataDys.put(adjust.getLong("id"), new ArrayList<>());
            adjustDatas.put(adjust.getLong("id"), HashBasedTable.create());
        }
        for (DynamicObject data : adjustDataList) {
            Object adjust = data.get("adjust");
            // The adjust field may hold the adjustment object or its raw id. A null gives 0, so
            // rows without an adjustment are grouped under id 0, and a non-numeric id throws.
            long adjustId = adjust instanceof DynamicObject ? ((DynamicObject) adjust).getLong("id")
                    : (adjust == null ? 0L : Long.parseLong(adjust.toString()));
            adjustDataDys.computeIfAbsent(adjustId, k -> new ArrayList<>()).add(data);
            Table<String, String, List<IAdjustDataModel>> table = adjustDatas.computeIfAbsent(adjustId, k -> HashBasedTable.create());
            // String.valueOf turns a missing group or sequence into the text "null", so such rows
            // share that key.
            String group = String.valueOf(data.getString("groupnum"));
            String seq = String.valueOf(data.getString("dseq"));
            // Rows with the same group and sequence collect in one cell; the same row in two
            // currencies gives a list of 2.
            List<IAdjustDataModel> rows = table.get(group, seq);
            if (rows == null) {
                rows = new ArrayList<>(2);
                table.put(group, seq, rows);
            }
            rows.add(new AdjustDataCheckBM(data));
        }
    }

    public long getModelId() {
        return modelId;
    }

    public Map<Long, List<DynamicObject>> getAdjustDataDys() {
        return adjustDataDys;
    }

    public Map<Long, Table<String, String, List<IAdjustDataModel>>> getAdjustDatas() {
        return adjustDatas;
    }
}
