/*
 * Lists the middle-library dimensions as rows of number, localized name and member entity. The
 * AccessType row is the one the combination mapping's ChangeType row pairs with.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 中间库：按组织、科目、年度、期间、币别、取数类型导入的数据。 */
class MIDLIBProduct extends AbstractOutProduct {
    /**
     * Row order here is the order the rows are given; the numbers in column 0 must match those
     * used in MIDLIB2NGMappingProperty.
     */
    @Override
    protected String[][] initPreData() {
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"},
                {"Account", ResManager.loadKDString("会计科目", "IProduct_2", "fi-bcm-business", new Object[0]), "ds_account"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "ds_fiscalyear"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "ds_fiscalperiod"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "ds_currency"},
                {"AccessType", ResManager.loadKDString("取数类型", "IProduct_6", "fi-bcm-business", new Object[0]), "ds_changetype"},
        };
    }
}
