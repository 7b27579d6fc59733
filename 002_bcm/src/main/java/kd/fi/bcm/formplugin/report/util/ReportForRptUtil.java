package kd.fi.bcm.formplugin.report.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/** Helpers of the reports of the reporting application. */
public class ReportForRptUtil {

    private ReportForRptUtil() {
    }

    /** A hidden dimension of the model shows its default member: the member object is set to it. */
    public static void getDefaultValue(String modelNumber, String dimNumber, DynamicObject memberDyna) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "ishide,defaultmember,membermodel",
                new QFilter("model.number", "=", modelNumber).and("number", "=", dimNumber).toArray());
        if (dim == null || !dim.getBoolean("ishide") || dim.getLong("defaultmember") == 0L) {
            return;
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelNumber, dim.getString("membermodel"), dim.getLong("defaultmember"));
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        memberDyna.set("id", node.getId());
        memberDyna.set("number", node.getNumber());
        memberDyna.set("name", node.getName());
    }
}
