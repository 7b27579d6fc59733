/*
 * Collects the member ids of one dimension within a range of its root member. It reads the
 * dimension's number and member entity, then looks up the root as the member whose number equals
 * the dimension number. MembRangeItem then walks the range and adds each matched id to the list.
 */
package kd.fi.bcm.business.member;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * Lists of a dimension's members.
 */
public class MemberListUtil {

    /** The ids of the dimension's members in the range (scope) around its root member. */
    public static List<Long> getMemberList(long modelId, long dimensionId, int scope) {
        List<Long> ids = new ArrayList<>();
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "number,membermodel",
                new QFilter[]{new QFilter("id", "=", dimensionId)});
        // A dimension id with no row gives an empty list.
        if (dim == null) {
            return ids;
        }
        IDNumberTreeNode root = MemberReader.findMemberByNumber(modelId, dim.getString("number"), dim.getString("number"));
        // Both null and the not-found marker mean there is no root member, so nothing is listed.
        if (root == null || root == IDNumberTreeNode.NotFoundTreeNode) {
            return ids;
        }
        new MembRangeItem(dim.getString("membermodel"), root.getId(), root.getNumber(), scope, false, modelId)
                .matchItems(item -> ids.add(Long.valueOf(item.id.toString())));
        return ids;
    }
}
