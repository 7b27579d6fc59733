/*
 * Locks the cells whose account member is a calculated account. doCheckSingle takes the account
 * from the combination, reads that member's iscaltype property and caches the answer for each
 * account number.
 */
package kd.fi.bcm.business.bizstatus.access;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.bizstatus.model.BizStatusContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * 科目计算属性：计算类科目的单元格锁定
 */
public class ValidCalAccountAccess extends AbstractBizStatusAccess {

    /**
     * Maps an account number to whether it is calculated. It gains one entry for each distinct
     * account checked and keeps it for as long as this access lives.
     */
    private final Map<String, Boolean> calAccounts = new HashMap<>(16);

    public ValidCalAccountAccess(BizStatusContext ctx) {
        super(ctx);
    }

    @Override
    public int getStatusCode() {
        return BizStatusAccessFactory.StatusCodeEnum.ValidCalAccControl.getCode();
    }

    @Override
    protected boolean doCheckSingle(Map<String, String> comb) {
        String account = comb.get(DimTypesEnum.ACCOUNT.getNumber());
        // A combination with no account member is neither locked nor cached.
        if (account == null) {
            return false;
        }
        return calAccounts.computeIfAbsent(account, num -> {
            IDNumberTreeNode node = getMember(DimTypesEnum.ACCOUNT.getNumber(), num);
            Object calType = node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getProperty("iscaltype");
            // A member that is not found counts as not calculated. Only "true" (in any case) or
            // "1" mark an account as calculated; for example, "TRUE" locks, while "0" or "false"
            // do not.
            return calType != null && ("true".equalsIgnoreCase(calType.toString()) || "1".equals(calType.toString()));
        });
    }
}
