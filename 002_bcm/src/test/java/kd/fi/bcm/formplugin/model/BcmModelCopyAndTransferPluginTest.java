/*
 * Drives the model copy and transfer dialog through the toolbar's ok item. The first test walks
 * the validation chain: each fix to the target number or name reveals the next tip, ending in an
 * overwrite question for an existing number. It then switches modelgroup to "10" and checks the
 * encrypted-export password rules. The second test runs a local copy and polls the database,
 * because the target model and its dimension rows appear asynchronously.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class BcmModelCopyAndTransferPluginTest {
    /**
     * Pending messages are drained before the click, so the returned list holds only what this
     * click showed.
     */
    private static List<String> ok(BaseView view) {
        view.drainShown();
        Host.itemClick(view, "toolbarap", "buttonok");
        return view.drainShown();
    }

    @Test
    void aCopyNeedsAPlainNewTargetNumberAndAnEncryptedExportASixCharacterLetterAndDigitKey() throws Exception {
        Fixtures.loadRegistry();
        String n = "MCT" + System.nanoTime();
        DynamicObject model = Fixtures.save("bcm_model", "number", n, "shownumber", n, "name", "Group model");
        // A model numbered n_OLD already exists, so using it as the target later leads to the
        // overwrite question instead of a validation tip.
        Fixtures.save("bcm_model", "number", n + "_OLD", "shownumber", n + "_OLD", "name", "Old copy");
        // The dialog receives the modelperm row's id, not the model's id; the first assertions
        // check that it still resolves the model field.
        DynamicObject perm = Fixtures.save("bcm_modelperm", "model", model);
        FormShowParameter p = Host.showParameter("BcmModelCopyAndTransferPlugin");
        p.setCustomParam("modelIdParam", perm.getLong("id"));
        BaseView view = Host.open(p, null);
        assertEquals(model.getPkValue(), ((DynamicObject) view.getModel().getValue("model")).getPkValue());
        assertEquals("1", view.getModel().getValue("modelgroup"));

        // A name is set while the target number is still empty, so the empty-target tip is
        // expected first.
        Host.setValue(view, "tgmodelname", "Copy", -1);
        assertTrue(ok(view).contains("tip: 目标体系不能为空！"));
        // A "-" is not a digit, letter or underscore, so n + "-2" is refused by the character
        // check.
        Host.setValue(view, "tgmodel", n + "-2", -1);
        assertTrue(ok(view).contains("tip: 目标体系编码不可包含数字，字母和下划线以外的字符！"));
        // A target number equal to the source number is refused with its own tip.
        Host.setValue(view, "tgmodel", n, -1);
        assertTrue(ok(view).contains("tip: 目标体系与原体系编码不能相同，请修改后再次执行！"));
        // The target is valid here but the name is cleared, so the name check is reached only
        // after the target checks pass.
        Host.setValue(view, "tgmodelname", "", -1);
        Host.setValue(view, "tgmodel", n + "_OLD", -1);
        assertTrue(ok(view).contains("tip: 目标体系名不能为空！"));
        Host.setValue(view, "tgmodelname", "Copy", -1);
        // With name and target filled and the target being the existing n_OLD, a question asks
        // whether to overwrite. It is matched by substring because the message includes the
        // number.
        assertTrue(ok(view).stream().anyMatch(s -> s.contains("编码已经存在，是否覆盖原有体系")));

        // Modelgroup "10" leads ok to the export path, where encryptexp and secretkey are
        // validated.
        Host.setValue(view, "modelgroup", "10", -1);
        Host.setValue(view, "encryptexp", true, -1);
        assertTrue(ok(view).contains("tip: 加密导出时，密码不能为空。"));
        // "ab12" has four characters, so the six-character rule fails.
        Host.setValue(view, "secretkey", "ab12", -1);
        assertTrue(ok(view).contains("tip: 加密密码必须是6位数，请修改后重新操作。"));
        // "abcdef" has six letters and no digit, so the letters-and-digits rule fails.
        Host.setValue(view, "secretkey", "abcdef", -1);
        assertTrue(ok(view).contains("tip: 加密密码必须包含数字和字母。"));
    }

    @Test
    void aLocalCopyInTheBackgroundMakesTheTargetModelWithTheSourceDimensions() throws Exception {
        Fixtures.loadRegistry();
        String n = "MCC" + System.nanoTime();
        // The source model has a datasource and one Entity dimension; the copy is expected to
        // carry that dimension over.
        DynamicObject source = Fixtures.save("bcm_datasourceedit", "number", n + "_DS", "name", "Local cube");
        DynamicObject model = Fixtures.save("bcm_model", "number", n, "shownumber", n, "name", "Group model", "datasource", source);
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "membermodel", "bcm_entitymembertree", "dseq", 0);
        DynamicObject perm = Fixtures.save("bcm_modelperm", "model", model);
        FormShowParameter p = Host.showParameter("BcmModelCopyAndTransferPlugin");
        p.setCustomParam("modelIdParam", perm.getLong("id"));
        BaseView view = Host.open(p, null);
        Host.setValue(view, "tgmodelname", "Copy", -1);
        Host.setValue(view, "tgmodel", n + "_C", -1);
        // The shown messages are ignored; the outcome is read from the database.
        ok(view);

        QFilter target = new QFilter("number", "=", n + "_C");
        // Polls up to 100 times, 100 ms apart, so about 10 s. If the model never appears, queryOne
        // finds nothing and the assertions below fail.
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_model", target.toArray()); i++) {
            Thread.sleep(100);
        }
        DynamicObject copy = QueryServiceHelper.queryOne("bcm_model", "id,name", target.toArray());
        assertEquals("Copy", copy.getString("name"));
        // The copy's dimension rows are waited for separately, because they may be written after
        // the model row.
        for (int i = 0; i < 100 && !QueryServiceHelper.exists("bcm_dimension", new QFilter("model", "=", copy.getLong("id")).toArray()); i++) {
            Thread.sleep(100);
        }
        assertEquals("Entity", QueryServiceHelper.queryOne("bcm_dimension", "number", new QFilter("model", "=", copy.getLong("id")).toArray()).getString("number"));
    }
}
