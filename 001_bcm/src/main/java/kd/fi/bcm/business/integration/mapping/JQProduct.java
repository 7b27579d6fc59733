/*
 * Offers a single dimension, organizations, for a Jingdouyun scheme.
 */
package kd.fi.bcm.business.integration.mapping;

import kd.bos.dataentity.resource.ResManager;

/** 厂商产品-精斗云：只映射组织。 */
class JQProduct extends AbstractOutProduct {
    @Override
    protected String[][] initPreData() {
        return new String[][]{
                {"Entity", ResManager.loadKDString("组织", "IProduct_1", "fi-bcm-business", new Object[0]), "ds_orgunit"},
        };
    }
}
