/*
 * Runs for each model in the save before the transaction starts, and fills an empty code from the
 * display code.
 */
package kd.fi.bcm.formplugin.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 体系保存（ModelEdit）：新体系以体系编码为编码，多维模型（cube）以它命名，与体系转移（ModelInputComponent）一致
 */
public class ModelSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject model : e.getDataEntities()) {
            // Null and "" both count as empty. If shownumber is also empty, number stays empty.
            if (StringUtils.isEmpty(model.getString("number"))) {
                model.set("number", model.getString("shownumber"));
            }
        }
    }
}
