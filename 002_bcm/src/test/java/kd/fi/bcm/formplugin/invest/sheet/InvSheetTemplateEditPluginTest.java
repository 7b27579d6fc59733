/*
 * Opens the investment sheet template designer for a model with reporttype 1 and clicks the
 * dimension setting item. It then checks that the newest open view is the bcm_invsheet_rank form
 * and that its spreadtype combo offers exactly values 1 and 2, in that order.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class InvSheetTemplateEditPluginTest {
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    @SuppressWarnings("unchecked")
    @Test
    void theDimensionSettingOpensTheRankFormWithItsSpreadTypes() {
        long model = Fixtures.save("bcm_model", "number", "ISTE_M", "reporttype", "1").getLong("id");
        FormShowParameter p = Host.showParameter("InvSheetTemplateEditPlugin");
        p.setCustomParam("KEY_MODEL_ID", model);
        BaseView designer = Fixtures.child(p, Fixtures.openParent());

        Host.itemClick(designer, "toolbarap", "btn_dimsetting");

        List<BaseView> open = Host.views();
        // Takes the last element of Host.views() as the form just opened, so this relies on views
        // being listed in opening order.
        BaseView rank = open.get(open.size() - 1);
        assertEquals("bcm_invsheet_rank", rank.getFormShowParameter().getFormId());
        // The combo's offered items are read from its client state rather than from the data
        // model.
        List<ComboItem> types = (List<ComboItem>) ((ComboEdit) rank.getControl("spreadtype")).getClientState().get("comboItems");
        assertEquals("1,2", types.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }
}
