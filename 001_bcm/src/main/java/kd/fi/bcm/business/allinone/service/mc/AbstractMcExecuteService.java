/*
 * Base for the merge-control execution steps. After each run it writes an operation log whose text
 * reports success or failure depending on whether anything was collected in logCollector. It
 * offers helpers that set the calculate status and begin/end times on the EC, PC and conversion
 * records of the current merge data. It also has a helper that marks the parent organizations' EC
 * and PC records with "B". Subclasses assign orgNode during execution and name the logged
 * operation through operateType.
 */
package kd.fi.bcm.business.allinone.service.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.allinone.service.AbstractExecuteService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.util.OperationLogUtil;

public abstract class AbstractMcExecuteService extends AbstractExecuteService {

    /**
     * Assigned by subclasses while they execute and exposed through their getOrgNode overrides; it
     * stays null until then.
     */
    protected OrgNode orgNode;

    @Override
    protected void afterExecuteService() {
        // The base class's finishing steps run before the operation log is written.
        super.afterExecuteService();
        Long modelId = _ctx.getModel().getId();
        // The org record is loaded only to take its name, which goes into the log message after
        // the org number.
        DynamicObject orgDy = BusinessDataServiceHelper.loadSingle(_ctx.getOrg().id, "bcm_entitymembertree", "name,model");
        String opDescription;
        // Any text in logCollector makes this a failure entry, and that text is appended to the
        // description.
        if (logCollector.length() > 0) {
            opDescription = String.format(ResManager.loadKDString("%1$s%2$s 操作失败:%3$s", "AbstractMcExecuteService_0", "fi-bcm-business", new Object[0]), _ctx.getOrg().number, orgDy.getString("name"), logCollector.toString());
        } else {
            opDescription = String.format(ResManager.loadKDString("%1$s%2$s 操作成功", "AbstractMcExecuteService_1", "fi-bcm-business", new Object[0]), _ctx.getOrg().number, orgDy.getString("name"));
        }
        OperationLogUtil.writeOperationLog(operateType(), opDescription, modelId, "bcm_mergecontrollist");
    }

    protected abstract String operateType();

    /**
     * isBegin=true stamps begintime and clears endtime, so a run in progress never shows a stale
     * end time. isBegin=false stamps only endtime. Nothing is saved when the merge data has no EC
     * record.
     */
    protected void updateEcStatus(String status, boolean isBegin) {
        MergeData mergeData = getMergeData();
        DynamicObject ecData = mergeData.getEcData();
        if (ecData != null) {
            ecData.set("calculatestatus", status);
            if (isBegin) {
                ecData.set("begintime", TimeServiceHelper.now());
                ecData.set("endtime", null);
            } else {
                ecData.set("endtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{ecData});
        }
    }

    /**
     * Follows the same begin/end rules as updateEcStatus, applied to the PC record; with no PC
     * record nothing is saved.
     */
    protected void updatePcStatus(String status, boolean isBegin) {
        MergeData mergeData = getMergeData();
        DynamicObject pcData = mergeData.getPcData();
        if (pcData != null) {
            pcData.set("calculatestatus", status);
            if (isBegin) {
                pcData.set("begintime", TimeServiceHelper.now());
                pcData.set("endtime", null);
            } else {
                pcData.set("endtime", TimeServiceHelper.now());
            }
            SaveServiceHelper.save(new DynamicObject[]{pcData});
        }
    }

    /**
     * Sets the status on every conversion record without touching any times, then saves them in
     * one batch call.
     */
    protected void updateConvertStatus(String status) {
        MergeData mergeData = getMergeData();
        List<DynamicObject> allConvertList = mergeData.getAllConvertData();
        for (DynamicObject convertData : allConvertList) {
            convertData.set("calculatestatus", status);
        }
        SaveServiceHelper.save(allConvertList.toArray(new DynamicObject[0]));
    }

    /**
     * Looks up related orgs through searchNeedDealOrgs using the org number and false, batch-loads
     * their merge data by id, and sets "B" on each EC and PC record found. All changed records go
     * into a single save, and orgs missing either record contribute only the one they have.
     */
    protected void updateParentStatus() {
        // 更新父节点
        DynamicObjectCollection parentOrgs = MergeControlHelper.searchNeedDealOrgs(_ctx.getModel().id, _ctx.getScenario().id,
                _ctx.getFy().id, _ctx.getPeriod().id, _ctx.getOrg().number, false);
        Map<Long, MergeData> mcStatusMap = MergeStatusService.getInstance().batchGetMcData(_ctx.getModel().getId(), _ctx.getScenario().getId(),
                _ctx.getFy().getId(), _ctx.getPeriod().getId(), parentOrgs.stream().map(o -> o.getLong("id")).collect(Collectors.toList()));
        List<DynamicObject> dynList = new ArrayList<>();
        for (MergeData mcData : mcStatusMap.values()) {
            DynamicObject ecData = mcData.getEcData();
            DynamicObject pcData = mcData.getPcData();
            if (ecData != null) {
                ecData.set("calculatestatus", "B");
                dynList.add(ecData);
            }
            if (pcData != null) {
                pcData.set("calculatestatus", "B");
                dynList.add(pcData);
            }
        }
        SaveServiceHelper.save(dynList.toArray(new DynamicObject[0]));
    }
}
