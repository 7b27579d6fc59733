/*
 * Deletes adjustment entries together with the entries linked to them. For each entry,
 * dealAdjustDatas adds ids to delete to allDataSet, linked ids per main entry to relatedMap, and
 * share rows to drop to shareEntryMap. afterExcute first validates the linked entries and takes
 * out every main entry whose links fail, then deletes what is left. It clears the three
 * collections in every case, so nothing carries over to a later call. The auto-back and check
 * flags must be set before the run, since they choose the validators and whether doSysToMdd runs.
 */
package kd.fi.bcm.business.adjust.operation;

import com.google.common.collect.HashMultimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.adjust.validator.AdjustValidatorExecute;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AbstractValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckArchiveStatusValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDataSysToMDDValidator;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckPermValidator;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整分录的删除逻辑
 */
public class AdjustClearOperation extends AbstractAdjustOperation implements IAdjustOperationLogService {

    private final Long scene;
    private final Long year;
    private final Long period;
    /**
     * When true, entries get AdjustCheckDataSysToMDDValidator instead of the status check, and
     * doSysToMdd runs on the ids that remain after validation.
     */
    private boolean isAutoBack = false;
    /**
     * When false, only the superclass validators apply, both to the selected entries and to the
     * linked ones in doCheckLinkData.
     */
    private  boolean isCheck = true;
    private final Set<Long> allDataSet = new HashSet<>();
    /**
     * Maps the adjust id of a share entry to the id of its first share row, which is deleted
     * separately.
     */
    private final Map<Long, Long> shareEntryMap = new HashMap<>();
    /**
     * Maps a main adjust id to the ids deleted along with it. These are its linkage source and,
     * for source entries, each share entry's adjust id and linkage source.
     */
    private final HashMultimap<Long, Long> relatedMap = HashMultimap.create();

    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, QFBuilder filter) {
        // The filter is resolved once, at construction, to the matching bcm_rptadjust primary
        // keys.
        super(modelId, QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", filter.toArray(), null, -1).stream().map(LongUtil::toLong).collect(Collectors.toList()));
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.setOpenMutex(true);
    }

    public AdjustClearOperation(Long modelId, Long scene, Long year, Long period, List<Long> pkids) {
        super(modelId, pkids);
        this.scene = scene;
        this.year = year;
        this.period = period;
        this.setOpenMutex(true);
    }


    @Override
    protected void beforeExcute() {

    }

    @Override
    protected void onAddValidators(AdjustValidatorExecute e) {
        super.onAddValidators(e);
        if(isCheck){
            if (isAutoBack) {
                e.addValidator(new AdjustCheckDataSysToMDDValidator());
            } else {
                e.addValidator(new AbstractValidator() {
                    @Override
                    protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
                        // Only saved, temporarily saved or returned entries may be deleted. Any
                        // other status gets an error naming that status and the delete operation.
                        if (!RptAdjustStatusEnum.SAVE.status().equals(adjust.getString("status"))
                                && !RptAdjustStatusEnum.TEMPSAVE.status().equals(adjust.getString("status"))
                                && !RptAdjustStatusEnum.BACK.status().equals(adjust.getString("status"))) {
                            addErrorMessage(adjust, String.format(ResManager.loadKDString("%1$s状态的分录不支持%2$s操作。", "AdjustFlowOperation_1", "fi-bcm-business", new Object[0]), RptAdjustStatusEnum.getStatusEnumBy(adjust.getString("status")).text(), AdjustOperTypeEnum.DELETEOPERATION.getName()));
                        }
                    }

                    @Override
                    protected String getValidatorKey() {
                        return "AdjustClearOperation";
                    }
                });
            }
            e.addValidator(new AdjustCheckPermValidator());
            e.addValidator(new AdjustCheckArchiveStatusValidator());
        }

    }


    @Override
    protected void dealAdjustDatas(DynamicObject adjust, List<DynamicObject> adjustDatas) {
        long adjId = adjust.getLong("id");
        allDataSet.add(adjId);
        // The case is chosen from entrysource. Entries that are neither source nor share delete
        // only themselves.
        switch (ElimHeaderSourceEnum.getEnum(adjust.getString("entrysource"))) {
            case SOURCE: {
                relatedMap.put(adjId, adjust.getLong("linkagelinksource"));
                for (DynamicObject shareentry : adjust.getDynamicObjectCollection("shareentry")) {
                    relatedMap.put(adjId, shareentry.getLong("shareentry.shareadjust.id"));
                    relatedMap.put(adjId, shareentry.getLong("shareentry.shareadjust.linkagelinksource"));
                }
                break;
            }
            case SHARE: {
                relatedMap.put(adjId, adjust.getLong("linkagelinksource"));
                // A share entry reads only its first share row, and that row is removed in
                // afterExcute as well.
                shareEntryMap.put(adjId, adjust.getDynamicObjectCollection("shareentry").get(0).getLong("id"));
                break;
            }
            default: {
                break;
            }
        }
        allDataSet.add(adjId);
        // Linked ids join the delete set at once. doCheckLinkData may remove them again, and the
        // success record here can be followed by an error for the same id.
        allDataSet.addAll(relatedMap.get(adjId));
        this.addSuccessOper(adjId);
    }

    @Override
    protected void afterExcute() {
        try {
            // Linked entries are validated before any sync or delete, so failed groups are already
            // out of allDataSet.
            doCheckLinkData();
            if (isAutoBack) {
                AdjustCheckServiceHelper.doSysToMdd(this.getModelId(), this.scene, this.year, this.period, allDataSet, false);
            }
            if (allDataSet.size() > 0) {
                AdjustmentServiceHelper.updateCheckTmplState(this.getModelId(), new ArrayList<>(allDataSet), false);
                writeOperationLog(getOperationResult(), this.getModelId(), this.getPkids(), AdjustOperTypeEnum.DELETEOPERATION.getName());
                // The entries' data rows are deleted before their headers, and their
                // permission-class records after them.
                DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", allDataSet)});
                DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", allDataSet)});
                PermClassEntityHelper.deleteEntities(new ArrayList<>(allDataSet), this.getModelId());
            }
            if (shareEntryMap.size() > 0) {
                // Share rows are deleted through the share-entry row type taken from a new, empty
                // bcm_rptadjust object.
                DynamicObjectType type = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust").getDynamicObjectCollection("shareentry").getDynamicObjectType();
                BusinessDataWriter.delete(type, shareEntryMap.values().toArray());
            }
        } finally {
            // Clearing happens in finally, so a failed delete still leaves no ids behind for the
            // next call.
            allDataSet.clear();
            shareEntryMap.clear();
            relatedMap.clear();
        }

    }

    @Override
    protected boolean needBatchExcute() {
        // Counts the ids collected since the last afterExcute; for example, 5001 ids return true.
        return allDataSet.size() > 5000;
    }

    // 关联分录校验不通过时，主分录及其关联分录均不删除
    private void doCheckLinkData(){
        // Related entries go through the same validators. If two messages are reported for one id,
        // they are joined.
        Map<Object, String> errMap = AdjustmentServiceHelper.checkAdjustByValidator(this.getModelId(),
                        new ArrayList<>(relatedMap.values()), this::onAddValidators)
                .getAllErrorInfo().stream().collect(Collectors.toMap(OperateInfo::getPkValue, OperateInfo::getMessage, (a, b) -> a + b));
        StringBuilder errorHandler = new StringBuilder();
        // For example, if main 10 is linked to {20, 30} and only 30 fails, 10 gets one error
        // carrying the message of 30. Then 10, 20 and 30 all leave allDataSet, while other groups
        // stay.
        relatedMap.asMap().forEach((mainId,linkSet)->{
            linkSet.forEach(link->{
                if(errMap.containsKey(link)){
                    errorHandler.append(errMap.get(link));
                    // A failing linked id also loses its share-row deletion.
                    shareEntryMap.remove(link);
                }
            });
            if(errorHandler.length() > 0){
                this.addErrorOper("",mainId,errorHandler.toString());
                allDataSet.remove(mainId);
                shareEntryMap.remove(mainId);
                allDataSet.removeAll(linkSet);
            }
            // The buffer is reset for each main id so messages don't carry into the next group.
            errorHandler.setLength(0);
        });
    }

    @Override
    protected Map<String, Object> createRecordParam() {
        Map<String, Object> param = new HashMap<>();
        param.put("model", this.getModelId());
        param.put("scenario", this.scene);
        param.put("year", this.year);
        param.put("period", this.period);
        return param;
    }

    @Override
    protected AdjustOperTypeEnum getOperationType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    public void setAutoBack(boolean autoBack) {
        isAutoBack = autoBack;
    }

    public  void setCheck(boolean check){
        isCheck = check;
    }

    @Override
    public long getYear() {
        return year;
    }

    @Override
    public long getPeriod() {
        return period;
    }
}
