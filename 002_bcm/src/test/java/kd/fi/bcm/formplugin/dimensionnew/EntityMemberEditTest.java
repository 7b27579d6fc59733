package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class EntityMemberEditTest {
    @Test
    void aNewOrganisationAddedUnderAMemberIsSavedWithItsModelDimensionAndParent() throws Exception {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
        DynamicObject model = Fixtures.save("bcm_model", "number", "EME_M", "shownumber", "EME_M", "name", "Entity model");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "issysdimension", true,
                "membermodel", "bcm_entitymembertree", "dseq", 0);
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "EME_G", "name", "Group",
                "longnumber", "EME_G", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "1");
        FormShowParameter p = Host.showParameter("bcm_entitymembertree");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        p.setCustomParam("dimensionId", dim.getPkValue().toString());
        p.setCustomParam("id", root.getPkValue().toString());
        p.setCustomParam("actionName", "baritemaddsub");
        BaseView view = Host.open(p, Fixtures.openParent());
        Host.setValue(view, "number", "EME_C1", -1);
        Host.setValue(view, "name", "Company", -1);
        Host.invokeOperation(view, "save");

        DynamicObject saved = QueryServiceHelper.queryOne("bcm_entitymembertree", "model,dimension,parent",
                new QFilter("number", "=", "EME_C1").toArray());
        assertEquals(model.getLong("id") + " " + dim.getLong("id") + " " + root.getLong("id"),
                saved.getLong("model") + " " + saved.getLong("dimension") + " " + saved.getLong("parent"));
    }
}
