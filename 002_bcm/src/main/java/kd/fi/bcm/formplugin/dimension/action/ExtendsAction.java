/*
 * Checks whether extension-dimension members may be cut or pasted. Each check returns an empty
 * string when the action may go ahead, or a localized failure message otherwise. checkCutOperation
 * inspects the member being cut. checkPasteOperation inspects the target member together with the
 * pasted members, which it receives as string primary keys. Both query the entity held in
 * this.entityid, which the constructors set together with the other inherited action fields.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * @Description : 扩展维剪切或粘贴
 */
public class ExtendsAction extends DimemberBaseAction {

    /**
     * Accepts a scheme id but passes only the first five arguments on, so the scheme id is not
     * kept.
     */
    public ExtendsAction(String id, String dimensionNumber, String entityName, String actionId, String modelid, long schemeId) {
        this(id, dimensionNumber, entityName, actionId, modelid);
    }

    public ExtendsAction(String id, String dimensionNumber, String entityName, String actionId, String modelid) {
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityid = entityName;
        this.actionId = actionId;
        this.modelid = modelid;
    }

    /**
     * When no member with this id exists, the checks are skipped and "" is returned, the same
     * result as a permitted cut.
     */
    public String checkCutOperation(Long memberId) {
        // 只能对扩展成员中数据存储层为字段成员且是叶子节点的成员做剪切操作
        String selectFields = "storagetype,level";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = {filter};
        DynamicObject dcs = QueryServiceHelper.queryOne(this.entityid, selectFields, filters);
        if (dcs != null) {
            int storagetype = dcs.getInt("storagetype");
            int level = dcs.getInt("level");
            // The level check runs first, so a level 2 member that is also shared reports the
            // level message, not the shared-member message.
            if (level != 3) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：非字段成员不可剪切。",
                        "ExtDimEditPlugin_61", "fi-bcm-formplugin", new Object[0]);
            }
            // storagetype 3 is refused as a shared member even when its level is 3.
            if (storagetype == 3) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切共享成员。",
                        "DimemberBaseAction_9", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

    @Override
    public String checkPasteOperation(Long memberId, String[] pks) {
        String selectFields = "number,level,model,model.shownumber";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
        QFilter[] filters = {filter};
        DynamicObject dcs = QueryServiceHelper.queryOne(this.entityid, selectFields, filters);
        // Each pasted key is parsed with Long.valueOf, so a non-numeric key throws
        // NumberFormatException. These queries run even when the target member is not found.
        List<Long> ids = Arrays.stream(pks).map(x -> Long.valueOf(x)).collect(Collectors.toList());
        QFilter qf = new QFilter("id", "in", ids);
        DynamicObjectCollection dyTrees = QueryServiceHelper.query(this.entityid, "parent,number", new QFilter[]{qf});
        if (dcs != null) {
            long level = dcs.getInt("level");
            // 只能粘贴到扩展维区内的非根业务分组下
            // 不能粘贴到当前被粘贴成员所在的业务分组下面的字段成员之中
            // 本行成员若已被报表引用不能移动
            long modelId = dcs.getLong("model");
            String modelNumber = dcs.getString("model.shownumber");
            // The target must be at level 2, a non-root business group. Level 1 is reported as the
            // root group, and any other level is reported as a field member.
            if (level != 2) {
                if (level == 1) {
                    return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到根业务分组下。",
                            "ExtDimEditPlugin_65", "fi-bcm-formplugin", new Object[0]);
                }
                return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到字段成员下。",
                        "ExtDimEditPlugin_66", "fi-bcm-formplugin", new Object[0]);
            }
            // Refuses pasting under a group that already holds any of the pasted members. memberId
            // is unboxed for the comparison with the primitive parent value.
            if (dyTrees.stream().anyMatch(x -> memberId == x.getLong("parent"))) {
                return ResManager.loadKDString("成员粘贴失败。失败原因如下：不能粘贴到同业务分组下。",
                        "ExtDimEditPlugin_67", "fi-bcm-formplugin", new Object[0]);
            }
            // 判断是否存在有相同编码的成员
            List<String> number = dyTrees.stream().map(x -> x.getString("number")).collect(Collectors.toList());
            // Refuses when the target group already has a child whose number matches any pasted
            // member; for example, pasting F01 under a group that already has F01 fails.
            QFilter qf1 = new QFilter("number", "in", number);
            QFilter qf2 = new QFilter("parent", "=", memberId);
            if (QueryServiceHelper.exists(this.entityid, new QFilter[]{qf1, qf2})) {
                return ResManager.loadKDString("成员粘贴失败。失败原因如下：该业务分组下有相同编码的字段成员。",
                        "ExtDimEditPlugin_68", "fi-bcm-formplugin", new Object[0]);
            }
            // Report references and stored data are checked for the pasted members.
            if (ExtDataServiceHelper.isExistReportQuoteOfExtMem(modelId, ids)) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：该成员已被报表引用。",
                        "ExtDimEditPlugin_63", "fi-bcm-formplugin", new Object[0]);
            }
            // 数据层是否存在该成员数据
            if (ExtDataServiceHelper.isExistDataOfExtMem(modelNumber, ids)) {
                return ResManager.loadKDString("成员剪切失败。失败原因如下：该成员已有数据。",
                        "ExtDimEditPlugin_64", "fi-bcm-formplugin", new Object[0]);
            }
        }
        return "";
    }

}
