package kd.fi.bcm.formplugin.report.floatreport;

import java.util.List;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Repairs a float base point against the model's current members: a member saved with the template
 * takes the current number and name of its id (or, without a known id, the id and name of its number).
 */
public class AutoFloatUtil {

    public static void fixBaseInfo(long modelId, BasePointInfo basePointInfo) {
        for (List<IDimMember> members : basePointInfo.getFixMemberPosition().values()) {
            for (IDimMember member : members) {
                fixMember(modelId, member);
            }
        }
        for (BasePointInnerLineInfo line : basePointInfo.getBasePointInnerLineInfo()) {
            if (line.getDynaMembScopes() != null) {
                for (DynaMembScopeInfo scope : line.getDynaMembScopes()) {
                    // Custom scopes keep their member as it is.
                    if (!scope.isCustom()) {
                        fixMember(modelId, scope.getMember());
                    }
                }
            }
            // The added member is repaired even when the line has no scope list.
            fixMember(modelId, line.getMemberAddOf());
        }
    }

    private static void fixMember(long modelId, IDimMember member) {
        // Null members, members without a dimension and temporary members are left untouched.
        if (member == null || member.getDimension() == null || member.isTemp()) {
            return;
        }
        String dimNumber = member.getDimension().getNumber();
        IDNumberTreeNode node = IDNumberTreeNode.NotFoundTreeNode;
        // The id lookup runs only for positive ids and searches the entity number that
        // MemberReader gives for the dimension.
        if (member.getId() > 0) {
            node = MemberReader.findMemberById(modelId, MemberReader.getEntityNumberByDim(modelId, dimNumber), member.getId());
        }
        // The number lookup is the fallback when the id is not positive or the id lookup found
        // nothing.
        if (node == IDNumberTreeNode.NotFoundTreeNode && member.getNumber() != null) {
            node = MemberReader.findMemberByNumber(modelId, dimNumber, member.getNumber());
        }
        // A member found by neither lookup keeps its saved id, number and name.
        if (node == IDNumberTreeNode.NotFoundTreeNode) {
            return;
        }
        // All three fields come from the same node, so id, number and name always agree after a
        // repair.
        member.setId(node.getId());
        member.setNumber(node.getNumber());
        member.setName(node.getName());
    }
}
