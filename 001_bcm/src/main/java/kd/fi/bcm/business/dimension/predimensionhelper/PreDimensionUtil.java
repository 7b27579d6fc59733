/*
 * Seeds preset members and settings of a model's dimensions through three independent static
 * routines. checkAndSetScenario and createDifProcess both find the dimension's root member with
 * member() and the dimension row with dimension(), build a child whose longnumber is the root's
 * longnumber plus "!" plus its number, and save it through actionSaveTreeMemAndOlap.
 * presetSPConfig works on the scenarios present when it runs, so calling it after
 * checkAndSetScenario also gives the new scenario its periods.
 */
package kd.fi.bcm.business.dimension.predimensionhelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.model.ProcessMemTree;
import kd.fi.bcm.business.dimension.model.ScenarioMemTree;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * Preset members of a model's dimensions.
 */
public class PreDimensionUtil {

    private static final String SCENE = "bcm_scenemembertree";
    private static final String PERIOD = "bcm_periodmembertree";
    private static final String PROCESS = "bcm_processmembertree";

    /**
     * Both callers pass the same DimTypesEnum number they use for the root member, so the
     * dimension is found by that number; gives null when the model has no such dimension.
     */
    private static DynamicObject dimension(long modelId, String number) {
        return BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /**
     * Reads only id and longnumber, which callers need for the parent link and the child's
     * longnumber; gives null when no member of that number exists in the model.
     */
    private static DynamicObject member(String entity, long modelId, String number) {
        return QueryServiceHelper.queryOne(entity, "id,longnumber", new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    /** Gives the model a scenario below the Scenario root when it has none. */
    public static void checkAndSetScenario(DynamicObject model) {
        long modelId = model.getLong("id");
        String root = DimTypesEnum.SCENARIO.getNumber();
        // Any member other than the root counts as an existing scenario, so a second call finds
        // MRpt and returns without adding another.
        if (QueryServiceHelper.exists(SCENE, new QFilter("model", "=", modelId).and("number", "!=", root).toArray())) {
            return;
        }
        DynamicObject rootMember = member(SCENE, modelId, root);
        // Without a root there is nothing to hang the new member under, so nothing is created.
        if (rootMember == null) {
            return;
        }
        ScenarioMemTree scene = new ScenarioMemTree();
        scene.setModel(model);
        scene.setDimension(dimension(modelId, root));
        scene.setNumber("MRpt");
        scene.setName("MRpt");
        // With a root longnumber R the new member gets R!MRpt.
        scene.setLongnumber(rootMember.getString("longnumber") + "!MRpt");
        scene.setParent(rootMember.getLong("id"));
        // Position 1 is used because the member is the root's only child here.
        scene.setDseq(1);
        scene.actionSaveTreeMemAndOlap(true, false);
    }

    /** Lets every scenario of the model without periods take all the model's detail periods. */
    public static void presetSPConfig(DynamicObject model) {
        long modelId = model.getLong("id");
        List<Long> periods = new ArrayList<>();
        // Only leaf periods are collected, once, before the scenarios are visited.
        QueryServiceHelper.query(PERIOD, "id", new QFilter("model", "=", modelId).and("isleaf", "=", true).toArray())
                .forEach(p -> periods.add(p.getLong("id")));
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject scene : BusinessDataServiceHelper.load(SCENE, "sceneperiod", new QFilter("model", "=", modelId).toArray())) {
            DynamicObjectCollection entry = scene.getDynamicObjectCollection("sceneperiod");
            // Scenarios that already list any period keep their list; only an empty list is
            // filled.
            if (entry.isEmpty()) {
                for (Long id : periods) {
                    DynamicObject row = entry.addNew();
                    // Each row loads the whole period object by id, so S empty scenarios and P
                    // periods give S×P loads.
                    row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(id, PERIOD));
                }
                changed.add(scene);
            }
        }
        // All changed scenarios are saved in one call, and no save happens when none changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** Adds the difference process DIF below the Process root when the model lacks it. */
    public static void createDifProcess(IFormView view, long modelId) {
        String root = DimTypesEnum.PROCESS.getNumber();
        DynamicObject rootMember = member(PROCESS, modelId, root);
        // Missing root or an existing DIF ends the call, so repeat calls add nothing.
        if (rootMember == null || member(PROCESS, modelId, "DIF") != null) {
            return;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
        ProcessMemTree dif = new ProcessMemTree();
        dif.setModel(model);
        dif.setDimension(dimension(modelId, root));
        dif.setNumber("DIF");
        dif.setName("DIF");
        dif.setLongnumber(rootMember.getString("longnumber") + "!DIF");
        dif.setParent(rootMember.getLong("id"));
        // The position is the root's current child count plus one, e.g. 3 children give 4, placing
        // DIF last.
        dif.setDseq(QueryServiceHelper.query(PROCESS, "id", new QFilter("parent", "=", rootMember.getLong("id")).toArray()).size() + 1);
        dif.actionSaveTreeMemAndOlap(true, false);
    }
}
