package kd.fi.bcm.business.olap;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The relation member ("parent_number") an organisation's parent-child data is kept under; the report's
 * own organisation is taken by its id, so a shared organisation resolves under the right parent.
 */
public class OrgRelaMembSupplier implements IRelaMembSupplier<String, String>, Serializable {

    private static final long serialVersionUID = 1L;
    private final long _mainOrgId;
    private final String mainOrgNumber;
    private final Object modelId;

    public OrgRelaMembSupplier(Long mainOrgId, String mainOrgNumber, Object modelId) {
        this._mainOrgId = mainOrgId == null ? 0L : mainOrgId;
        this.mainOrgNumber = mainOrgNumber;
        this.modelId = modelId;
    }

    public long get_mainOrgId() {
        return _mainOrgId;
    }

    @Override
    public String access(String entityNumber) {
        IDNumberTreeNode node = entityNumber != null && entityNumber.equals(mainOrgNumber)
                ? MemberReader.findEntityMemberById(modelId, _mainOrgId)
                : MemberReader.findEntityMemberByNum(modelId, entityNumber);
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? entityNumber : node.getVirtualEntity();
    }
}
