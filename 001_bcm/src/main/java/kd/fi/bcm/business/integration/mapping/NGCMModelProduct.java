/*
 * Lists the dimensions of another consolidation model, each with number, localized name and member
 * tree entity; Scenario is included and is mapped for model type 1.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 星瀚合并模型：另一个合并模型的维度。 */
class NGCMModelProduct extends AbstractOutProduct {
    @Override
    protected String[][] initPreData() {
        // Each row's number is looked up by scheme in MappingBuilder once the records exist.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "bcm_entitymembertree"},
                {"Account", ResManager.loadKDString("科目", "IProduct_2", "fi-bcm-business", new Object[0]), "bcm_accountmembertree"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "bcm_fymembertree"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "bcm_periodmembertree"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "bcm_currencymembertree"},
                {"Scenario", ResManager.loadKDString("情景", "IProduct_10", "fi-bcm-business", new Object[0]), "bcm_scenemembertree"},
        };
    }
}
