/*
 * Checks that the version member form's aggregation choices depend on the app it is opened under.
 * offered opens an add-sub form under an anchor and returns the values of the items the plugin
 * pushed to the aggoprt combo, or null when it pushed none. The test compares an open under eb
 * with one under cm.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class VersionMemberEditTest {
    static final String TREE = "bcm_eb_versionmembertree";

    /**
     * The app id is the only argument that differs between the two calls in the test, so any
     * difference in the result comes from it.
     */
    private static List<?> offered(DynamicObject model, DynamicObject dim, DynamicObject anchor, String app) {
        BaseShowParameter p = (BaseShowParameter) Host.showParameter(TREE);
        p.setStatus(OperationStatus.ADDNEW);
        p.setAppId(app);
        p.setCustomParam("id", anchor.getPkValue().toString());
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        BaseView view = Host.open(p, Fixtures.openParent());
        // comboItems exists in the client state only when items were set on the control; its
        // absence is returned as null, not as an empty list.
        List<ComboItem> items = (List<ComboItem>) ((ComboEdit) view.getControl("aggoprt")).getClientState().get("comboItems");
        return items == null ? null : items.stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    @Test
    void budgetAppsOfferNoMultiplyOrDivideForAVersionMember() {
        // aggoprt is registered both as a ComboEdit control and as a combo field, which is what
        // lets offered cast the control and read its items.
        Host.register(new FormSpec(TREE).setKind("base").addPlugin(VersionMemberEdit.class.getName())
                .addControl("aggoprt", ComboEdit.class.getName()).addField("model", "basedata:bcm_model")
                .addField("dimension", "basedata:bcm_dimension").addField("number", "text").addField("name", "text")
                .addField("parent", "long").addField("level", "integer").addField("isleaf", "boolean")
                .addField("storagetype", "text").addField("aggoprt", "combo"));
        DynamicObject model = Fixtures.save("bcm_model", "number", "VME_M");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Version", "membermodel", TREE);
        DynamicObject root = Fixtures.save(TREE, "model", model, "dimension", dim, "number", "VME_R", "name", "R",
                "longnumber", "VME_R", "level", 1, "isleaf", true, "storagetype", "2");
        // Under eb exactly three values are offered, in this order.
        assertEquals(Arrays.asList("1", "2", "5"), offered(model, dim, root, "eb"));
        // Under cm the combo gets no items from the plugin, so offered returns null.
        assertNull(offered(model, dim, root, "cm"));
    }
}
