/*
 * Opens the elimination-template picker with a model, relation type 1 and an org id as custom
 * parameters, and checks that its bill list shows exactly the one template saved for that model.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.BillList;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class InvTempListPluginTest {
    @Test
    void thePickerListsTheModelsEliminationTemplates() throws Exception {
        Fixtures.loadRegistry();
        // The nanoTime suffix makes the model number differ on each run, so no template saved by
        // another run shares this model and the single-row expectation holds.
        long model = Fixtures.save("bcm_model", "number", "ITP_M" + System.nanoTime()).getLong("id");
        Object direct = Fixtures.save("bcm_invelimtemplate", "model", model, "billno", "TPL_DIRECT", "name", "Direct equity elim", "invrelatype", "1").getPkValue();

        FormShowParameter p = Host.showParameter("bcm_invtemplist");
        p.setCustomParam("model", model);
        p.setCustomParam("invrelatype", "1");
        p.setCustomParam("orgId", "101");
        // The picker is opened with a parent page from Fixtures.openParent, and its rows are
        // compared by primary key only.
        BaseView picker = Host.open(p, Fixtures.openParent());
        List<Object> rows = ((BillList) picker.getControl("billlistap")).getCurrentListAllRowCollection().stream()
                .map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(direct), rows);
    }
}
