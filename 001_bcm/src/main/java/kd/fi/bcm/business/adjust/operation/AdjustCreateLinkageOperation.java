/*
 * Rebuilds the linkage rows of each selected adjustment separately, using a linkage mapping
 * service scoped to that adjustment alone. Each adjustment is recorded as a success, as a warning
 * when the generated rows lack dimension members, or as an error when a runtime exception occurs.
 * The only validator added is the permission check.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Sets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.business.adjust.model.LinkageDataCollector;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * Generates the linkage entries of the selected adjustments from the linkage mappings, one
 * adjustment at a time; with keep-modified, linkage rows changed by hand are kept.
 */
public class AdjustCreateLinkageOperation extends AbstractAdjustOperation {

    private final Long scene;
    private final Long year;
    private final Long period;
    private final boolean isKeepModified;

    public AdjustCreateLinkageOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids, boolean isKeepModified) {
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.isKeepModified = isKeepModified;
    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        e.addValidator(new AdjustCheckPermValidator());
    }

    @Override
    protected void beforeExcute() {
        // Nothing to prepare: each adjustment builds its own linkage service.
    }

    @Override
    protected void dealAdjustDatas(DynamicObject adjustObj, List<DynamicObject> entryRows) {
        long adjustId = adjustObj.getLong("id");
        try {
            // A new service is built for each adjustment with a one-element id set, so a failure
            // affects only that adjustment. The service takes year before scene, unlike this
            // class's constructor.
            LinkageMappingService service = new LinkageMappingService(getModelId(), year, scene, period,
                    Sets.newHashSet(adjustId), isKeepModified);
            LinkageDataCollector collector = service.rebuildLinkage();
            if (collector.createLinkageIsOk(adjustId)) {
                addSuccessOper(adjustId);
            } else {
                addWarnOper(adjustObj.getString("number"), adjustId, ResManager.loadKDString(
                        "生成的联动分录有维度成员不完整，请在联动分录界面维护再重新保存或提交。", "AbstractRptAdjustDraftBasePlugin_92", "fi-bcm-business"));
            }
        } catch (RuntimeException e) {
            // Catching here keeps the exception from leaving this method. The failure is recorded
            // against the adjustment's number instead.
            addErrorOper(adjustObj.getString("number"), adjustId, AdjustmentServiceHelper.toString_Adj(e));
        }
    }

    @Override
    protected void afterExcute() {
        // Linkage rows are saved per adjustment by the linkage service.
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        // The record carries the scene, year and period given to the constructor.
        Map<String, Object> param = new HashMap<>();
        param.put("model", getModelId());
        param.put("scenario", scene);
        param.put("year", year);
        param.put("period", period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION;
    }
}
