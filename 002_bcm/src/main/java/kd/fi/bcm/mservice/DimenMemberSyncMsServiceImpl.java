/*
 * Adds members from a source base-data entity to a model dimension, and in createAndUpdate also
 * renames existing members. The public methods differ only in source entity and rename flag. sync
 * finds the model by its shown number, then the dimension's member-tree entity and root member,
 * indexes existing members by number, and walks every source record in number order. Missing
 * numbers are saved together under the root, while renames are saved one member at a time as
 * found.
 */
package kd.fi.bcm.mservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;

/**
 * 维度成员同步服务（DimensionDisplayList 的“同步成员”按名调用）：参数 model 为体系编码（shownumber），
 * dimension 为维度编码；把来源基础资料（组织、币种、科目）中体系维度还没有的编码加到维度根成员下，
 * createAndUpdate 另把已有成员的名称更新为来源名称。返回失败信息，全部成功时为空
 */
public class DimenMemberSyncMsServiceImpl {

    public String syncEntityMember(Map<String, Object> param) {
        return sync(param, "bos_org", false);
    }

    public String addCurrencyMember(Map<String, Object> param) {
        return sync(param, "bd_currency", false);
    }

    public String addAccountMember(Map<String, Object> param) {
        return sync(param, "bd_accountview", false);
    }

    public String createAndUpdate(Map<String, Object> param) {
        return sync(param, "bd_accountview", true);
    }

    private String sync(Map<String, Object> param, String sourceEntity, boolean updateName) {
        String dimNumber = (String) param.get("dimension");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter("shownumber", "=", param.get("model")).toArray());
        // A missing model or root member ends the call with an English message rather than an
        // empty string.
        if (model == null) {
            return String.format("model %s does not exist.", param.get("model"));
        }
        long modelId = model.getLong("id");
        String treeEntity = DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
        QFilter dimFilter = new QFilter("model", "=", modelId).and(new QFilter("dimension.number", "=", dimNumber));
        // The root is the member whose number equals the dimension number.
        DynamicObject root = QueryServiceHelper.queryOne(treeEntity, "id", new QFilter[]{dimFilter, new QFilter("number", "=", dimNumber)});
        if (root == null) {
            return String.format("dimension %s has no root member.", dimNumber);
        }
        Map<String, DynamicObject> members = QueryServiceHelper.query(treeEntity, "id,number,name", dimFilter.toArray()).stream()
                .collect(Collectors.toMap(x -> x.getString("number"), x -> x, (a, b) -> a));
        // Insertion order keeps the source's number order for the batch save.
        Map<String, String> added = new LinkedHashMap<>(16);
        StringBuilder errors = new StringBuilder();
        for (DynamicObject source : QueryServiceHelper.query(sourceEntity, "number,name", null, "number")) {
            String number = source.getString("number");
            DynamicObject member = members.get(number);
            if (member == null) {
                added.put(number, source.getString("name"));
            } else if (updateName && !source.getString("name").equals(member.getString("name"))) {
                DynamicObject loaded = BusinessDataServiceHelper.loadSingle(member.get("id"), treeEntity);
                loaded.set("name", source.getString("name"));
                SaveServiceHelper.save(new DynamicObject[]{loaded});
            }
        }
        if (!added.isEmpty()) {
            try {
                FloatLogicImpl.saveMember(modelId, dimNumber, added, root.getLong("id"), 1);
            } catch (RuntimeException e) {
                // Only runtime failures are caught, and the message lists every number of the
                // batch because they are saved in one call.
                errors.append(String.join(",", added.keySet())).append(": ").append(e.getMessage());
            }
        }
        return errors.toString();
    }
}
