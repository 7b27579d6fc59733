/*
 * Lists the dimensions an EAS report scheme offers, each with its number, a localized name and the
 * entity its members come from; only report items are picked several at a time.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 厂商产品-EAS报表：报表项目按组织、期间、币别取数。 */
class EASREPProduct extends AbstractOutProduct {
    /**
     * Column 0 is the number the mapping properties refer to, column 1 the name loaded by resource
     * key with a default text, column 2 the member entity.
     */
    @Override
    protected String[][] initPreData() {
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"},
                {"Account", ResManager.loadKDString("报表项目", "IProduct_9", "fi-bcm-business", new Object[0]), "ds_reportitem"},
                {"Year", ResManager.loadKDString("年度", "IProduct_3", "fi-bcm-business", new Object[0]), "ds_fiscalyear"},
                {"Period", ResManager.loadKDString("期间", "IProduct_4", "fi-bcm-business", new Object[0]), "ds_fiscalperiod"},
                {"Currency", ResManager.loadKDString("币别", "IProduct_5", "fi-bcm-business", new Object[0]), "ds_currency"},
        };
    }

    /** Report items are picked several at a time. */
    @Override
    public boolean isMulti(String entityName) {
        // Comparing on the literal makes a null entityName give false instead of throwing.
        return "ds_reportitem".equals(entityName);
    }
}
