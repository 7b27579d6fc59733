/*
 * Adds to a multidimensional cube the dimension members that exist in the member entity but not
 * yet in the cube. It reads the model and dimension numbers, fetches the cube's member numbers,
 * and queues each missing non-share member with its aggregation operator and parent number. It
 * then creates all of them in one batch call.
 */
package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 导入同步：把维度中已有、多维模型中尚无的成员（非共享）连同其聚合关系引入多维模型
 */
public class IntroductionContext {
    private final long dimensionId;
    private final String entityName;
    private final long modelId;

    public IntroductionContext(long dimensionId, String entityName, long modelId) {
        this.dimensionId = dimensionId;
        this.entityName = entityName;
        this.modelId = modelId;
    }

    public void doIntroduction() {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter("id", "=", dimensionId).toArray());
        String cube = model.getString("number");
        String dim = dimension.getString("number");
        // Numbers already in the cube; the set grows as members are queued, so a number that
        // appears twice in the entity is queued once.
        Set<String> existing = new HashSet<>(OlapServiceHelper.getMemberNumbers(cube, dim));
        List<Tuple<String, Integer, String>> missing = new ArrayList<>(16);
        QFilter filter = new QFilter("model", "=", modelId).and("dimension", "=", dimensionId);
        // Ordering by level then dseq lists parents before children, so each parent is queued
        // ahead of its children.
        for (DynamicObject member : QueryServiceHelper.query(entityName, "number,storagetype,aggoprt,parent.number", filter.toArray(), "level,dseq")) {
            if (StorageTypeEnum.isShare(member.getString("storagetype")) || existing.contains(member.getString("number"))) {
                continue;
            }
            missing.add(new Tuple<>(member.getString("number"), member.getInt("aggoprt"), member.getString("parent.number")));
            existing.add(member.getString("number"));
        }
        // The batch call is skipped when nothing is missing.
        if (!missing.isEmpty()) {
            OlapServiceHelper.batchCreateDimensionMembers(cube, dim, missing);
        }
    }
}
