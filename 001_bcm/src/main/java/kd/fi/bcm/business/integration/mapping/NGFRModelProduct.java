/*
 * Lists the dimensions of a Cosmic report model with number, localized name and member tree
 * entity. It has no Scenario, matching Model2NGMappingProperty dropping that row for type 2.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 星瀚报表模型：报表体系的维度。 */
class NGFRModelProduct extends AbstractOutProduct {
    @Override
    protected String[][] initPreData() {
        // Account here is a report item tree, not a ledger account.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "fr_entitymembertree"},
                {"Account", ResManager.loadKDString("报表项目", "IProduct_9", "fi-bcm-business", new Object[0]), "fr_accountmembertree"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "fr_yearmembertree"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "fr_periodmembertree"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "fr_currencymembertree"},
        };
    }
}
