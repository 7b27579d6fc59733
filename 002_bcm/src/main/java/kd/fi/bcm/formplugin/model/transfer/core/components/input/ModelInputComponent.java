/*
 * Retargets the copied model header during a model transfer. Once the shared bill handling has
 * run, each header row is stamped with the target show number, name and OLAP data source held by
 * the transfer context, so the imported model takes the target's identity rather than the
 * source's.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * 体系入库组件：目标体系编码、名称及多维数据源取自转移参数
 */
@TransferComponent(entityNumber = "bcm_model")
public class ModelInputComponent extends CommonBillInputComponent {

    public ModelInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger, List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        super.updateEntityNonPKProps();
        // Entry rows keep what the base class wrote; only header rows are retargeted.
        if (entityName.isBillEntry()) {
            return;
        }
        // The target values are read once, outside the per-row loop. An empty show number or name
        // leaves the copied value in place.
        String showNumber = transferContext.getTargetModelShowNumber();
        String name = transferContext.getTargetModelName();
        Map<String, Long> param = transferContext.getParam();
        iteratorBatchProcess(model -> {
            if (StringUtils.isNotEmpty(showNumber)) {
                model.set("shownumber", showNumber);
                // 多维模型（cube）以体系编码命名
                model.set("number", showNumber);
            }
            if (StringUtils.isNotEmpty(name)) {
                model.set("name", name);
            }
            // A missing param map or missing olapsource key keeps the source model's data source.
            if (param != null && param.get("olapsource") != null) {
                model.set("datasource", param.get("olapsource"));
            }
        });
    }
}
