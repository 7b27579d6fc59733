/*
 * Describes the Cosmic ledger side as rows of number, localized name and member entity. It gives
 * the combination order of account and change type, and is the only product shown that allows
 * expressions for source members.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 星瀚总账：科目余额按核算组织、科目、会计期间、币别取数。 */
class NGACCProduct extends AbstractOutProduct {
    @Override
    protected String[][] initPreData() {
        // Year and Period both draw members from bd_period; they differ only by number and name.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "bos_org"},
                {"Account", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bd_accountview"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "bd_period"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bd_period"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "bd_currency"},
                {"AccessType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "ds_changetype"},
        };
    }

    @Override
    public String[][] getCombineSeq() {
        return new String[][]{
                {"bd_accountview", ResManager.loadKDString("科目", "IProduct_0", "fi-bcm-business", new Object[0])},
                {"ds_changetype", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0])}
        };
    }

    @Override
    public boolean hasExpr() {
        return true;
    }
}
