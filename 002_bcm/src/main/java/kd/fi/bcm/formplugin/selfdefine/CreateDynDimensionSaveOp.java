/*
 * After the save transaction, each saved dimension whose member model is the user-defined tree and
 * that has no members yet gets two saved members: a level-1 root and a level-2 leaf under it.
 * Dimensions that already have members are skipped, so saving one again adds nothing.
 */
package kd.fi.bcm.formplugin.selfdefine;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 自定义维度保存：新维度生成其根成员（维度编码）及根下的“简码None”成员（不区分维度名称），
 * CreateDynDimensionPlugin 确认时按简码None 查找该成员
 */
public class CreateDynDimensionSaveOp extends AbstractOperationServicePlugIn {
    private static final String USERDEFINED = "bcm_userdefinedmembertree";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dim : e.getDataEntities()) {
            // Dimensions with any other member model are not handled here.
            if (!USERDEFINED.equals(dim.getString("membermodel"))) {
                continue;
            }
            long modelId = dim.getLong("model_id");
            QFilter exists = new QFilter("model", "=", modelId).and(new QFilter("dimension", "=", dim.getPkValue()));
            // Any existing member of this model and dimension means the dimension was seeded
            // before.
            if (QueryServiceHelper.exists(USERDEFINED, exists.toArray())) {
                continue;
            }
            String number = dim.getString("number");
            DynamicObject root = newMember(dim, null, number, dim.getString("name"), number, 1, false);
            // The root is saved on its own, before the leaf that takes it as parent.
            SaveServiceHelper.save(new DynamicObject[]{root});
            // For example, shortnumber "CC" and number "Cost" give the leaf number "CCNone" and
            // the long number "Cost!CCNone".
            String noneNumber = dim.getString("shortnumber") + "None";
            String noneName = String.format(ResManager.loadKDString("不区分%s", "CreateDynDimensionPlugin_5", "fi-bcm-formplugin", new Object[0]), dim.getString("name"));
            SaveServiceHelper.save(new DynamicObject[]{newMember(dim, root, noneNumber, noneName, number + "!" + noneNumber, 2, true)});
        }
    }

    /**
     * Builds an unsaved member of the user-defined tree in the dimension's model. Both seeded
     * members share dseq 0, the stored storage type and the add aggregation.
     */
    private static DynamicObject newMember(DynamicObject dim, DynamicObject parent, String number, String name, String longNumber, int level, boolean isLeaf) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(USERDEFINED);
        member.set("model", dim.get("model"));
        member.set("dimension", dim);
        member.set("parent", parent);
        member.set("number", number);
        member.set("name", new LocaleString(name));
        member.set("longnumber", longNumber);
        member.set("level", level);
        member.set("isleaf", isLeaf);
        member.set("dseq", 0);
        member.set("storagetype", StorageTypeEnum.STORAGE.index);
        member.set("aggoprt", AggOprtEnum.ADD.sign);
        return member;
    }
}
