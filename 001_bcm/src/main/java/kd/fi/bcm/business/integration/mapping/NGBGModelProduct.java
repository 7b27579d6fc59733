/*
 * Lists the dimensions of a Cosmic budget model as rows of number, localized name and member tree
 * entity. It includes Scenario, which Model2NGMappingProperty maps for model type 3.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 星瀚预算模型：预算体系的维度。 */
class NGBGModelProduct extends AbstractOutProduct {
    @Override
    protected String[][] initPreData() {
        // Numbers in column 0 must match the onemappings rows of Model2NGMappingProperty for
        // lookups to succeed.
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "epm_entitymembertree"},
                {"Account", ResManager.loadKDString("科目", "IProduct_2", "fi-bcm-business", new Object[0]), "epm_accountmembertree"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "epm_yearmembertree"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "epm_periodmembertree"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "epm_currencymembertree"},
                {"Scenario", ResManager.loadKDString("情景", "IProduct_10", "fi-bcm-business", new Object[0]), "epm_scenemembertree"},
        };
    }
}
