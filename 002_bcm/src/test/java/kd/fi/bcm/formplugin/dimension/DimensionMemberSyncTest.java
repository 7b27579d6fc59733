/*
 * Checks that the syncmember toolbar action on the Entity dimension of a model whose bcm_hwparam
 * type is FIN adds a bos_org record to the entity tree. The test saves the model, its parameter,
 * the Entity dimension with a root member and one organisation, opens DimensionDisplayList for the
 * model, clicks the Entity node and then sync. It then reads the new member back by the
 * organisation's number.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DimensionMemberSyncTest {
    @Test
    void syncingTheEntityDimensionOfAFinModelAddsTheNewOrgsUnderItsRoot() throws Exception {
        Fixtures.loadRegistry();
        DynamicObject model = Fixtures.save("bcm_model", "number", "DMS_M", "shownumber", "DMS_M", "name", "Sync model");
        Fixtures.save("bcm_hwparam", "model", model, "type", "FIN");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "issysdimension", true,
                "membermodel", "bcm_entitymembertree", "dseq", 0);
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "Entity", "name", "Entity",
                "longnumber", "Entity", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        Fixtures.save("bos_org", "number", "DMS_ORG", "name", "Sync org");
        FormShowParameter p = Host.showParameter("DimensionDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        BaseView view = Host.open(p, null);

        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        Host.itemClick(view, "toolbarap", "syncmember");

        // Any shown message that contains the completion text passes, since the message may carry
        // more text around it.
        assertTrue(view.drainShown().stream().anyMatch(s -> s.contains("同步完成")));
        DynamicObject added = QueryServiceHelper.queryOne("bcm_entitymembertree", "name,parent,longnumber",
                new QFilter("model", "=", model.getPkValue()).and("number", "=", "DMS_ORG").toArray());
        assertEquals("Sync org", added.getString("name"));
        // The new member sits directly under the root. Its parent is therefore the root's id, and
        // its long number is the root's, Entity, followed by ! and the organisation number.
        assertEquals(root.getLong("id"), added.getLong("parent"));
        assertEquals("Entity!DMS_ORG", added.getString("longnumber"));
    }
}
