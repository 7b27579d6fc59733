/*
 * Scheduled step that creates in the model's cube the dimension members the relational data has
 * and the cube lacks, then resyncs dynamic computing. Not-synced records are grouped by dimension
 * number, and each dimension's members are created in one batch call. Dynamic computing is synced
 * even when the query returns null, and the step always reports success.
 */
package kd.fi.bcm.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 基础资料：把体系中关系库有而多维库没有的维度成员同步到多维库，再同步成员的动态计算逻辑。
 */
public class BaseDataOperator extends Operator {

    @Override
    protected boolean doOperation(DynamicObject operator, Map<String, Object> paramMap) {
        // The model number serves as the cube name in every OLAP call.
        String cube = MemberReader.findModelNumberById(getModelId());
        OlapServiceHelper.syncDimensionShortNumber2Cube(cube);
        List<Map<String, String>> notSynced = DimensionServiceHelper.getNotSyncDimensionMember(cube, getModelId());
        if (notSynced != null) {
            Map<String, Set<String>> membersByDim = new HashMap<>(16);
            for (Map<String, String> record : notSynced) {
                // Records naming only an OLAP member exist in the cube alone; there is nothing to create for them.
                if (record.get("relationMemberNum") != null) {
                    membersByDim.computeIfAbsent(record.get("dimensionNum"), k -> new HashSet<>()).add(record.get("relationMemberNum"));
                }
            }
            membersByDim.forEach((dim, numbers) -> createMembers(cube, dim, numbers));
        }
        DynamicComputingServiceHelper.syncModel(getModelId());
        return true;
    }

    /** An organisation is created with its parent_child key as well; a shared one with that key alone. */
    private void createMembers(String cube, String dim, Set<String> numbers) {
        QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("number", "in", numbers));
        DynamicObjectCollection rows = QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dim),
                "number,parent.number,storagetype", new QFilter[]{filter});
        // A set, so a key produced twice is created once.
        Set<String> members = new HashSet<>(rows.size() * 2);
        // For Entity, a shared member adds no key of its own, and every member with a parent adds
        // parent_number. For example, E01 under E00 gives E01 and E00_E01, while a shared E01
        // gives only E00_E01. Other dimensions add the number alone.
        boolean entity = "Entity".equals(dim);
        for (DynamicObject row : rows) {
            if (!entity || !StorageTypeEnum.SHARE.getOIndex().equals(row.getString("storagetype"))) {
                members.add(row.getString("number"));
            }
            if (entity && row.getString("parent.number") != null) {
                members.add(row.getString("parent.number") + "_" + row.getString("number"));
            }
        }
        if (!members.isEmpty()) {
            OlapServiceHelper.batchCreateDimensionMembers(cube, dim, members.toArray(new String[0]));
        }
    }
}
