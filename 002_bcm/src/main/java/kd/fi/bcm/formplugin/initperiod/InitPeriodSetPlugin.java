/*
 * Modal form that sets one initialization year and period for a batch of orgs. It reads modelId,
 * scenarioId, orgIds, year and period from the show parameters and fills the year and period combo
 * lists from the model. It prefills the values when only one org is passed. On btn_save it checks
 * that both values are chosen, then creates or updates one bcm_initperiod record per org. It
 * returns "OK" to the caller and closes.
 */
package kd.fi.bcm.formplugin.initperiod;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.ModelUtil;

public class InitPeriodSetPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();

        // 设置年度
        List<ComboItem> fyitems = ModelUtil.getFYComboItemByCurrentModel(
                LongUtil.toLong((String) fsp.getCustomParam("modelId")));
        ComboEdit comboEdit = (ComboEdit) this.getControl("inityear");
        comboEdit.setComboItems(fyitems);

        // 加载情景成员
        String scenarioId = (String) fsp.getCustomParam("scenarioId");
        BusinessDataServiceHelper.loadSingle(scenarioId, "bcm_scenemembertree");

        // 期间
        List<ComboItem> perioditems = ModelUtil.getPeriodComboItemByModel(
                LongUtil.toLong((String) fsp.getCustomParam("modelId")));
        ComboEdit pComboEdit = (ComboEdit) this.getControl("initperiod");
        pComboEdit.setComboItems(perioditems);

        // 如果只选择了一个组织,则填充组织的年度和期间
        List<Long> orgIds = (List<Long>) SerializationUtils.fromJsonString((String) fsp.getCustomParam("orgIds"), List.class);
        // The values are prefilled only for a single org whose row had a period; year is null when
        // that row showed "-".
        if(orgIds.size() == 1 && fsp.getCustomParam("year") != null) {
            this.getModel().setValue("inityear", fsp.getCustomParam("year"));
            this.getModel().setValue("initperiod", fsp.getCustomParam("period"));
            this.getView().updateView();
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if("btn_save".equals(key)) {
            String inityear = (String) this.getModel().getValue("inityear");
            String initperiod = (String) this.getModel().getValue("initperiod");
            // Both year and period must be chosen, otherwise nothing is saved and the form stays
            // open.
            if(StringUtils.isEmpty(inityear) || StringUtils.isEmpty(initperiod)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要设置的年和期。",  "InitPeriodSetPlugin_0",  "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 更新成员状态
            FormShowParameter fsp = this.getView().getFormShowParameter();
            List<Long> orgIds = (List<Long>) SerializationUtils.fromJsonString((String) fsp.getCustomParam("orgIds"), List.class);
            batchUpdateStatus(LongUtil.toLong((String) fsp.getCustomParam("modelId")),
                    LongUtil.toLong((String) fsp.getCustomParam("scenarioId")),
                    orgIds);
            // "OK" is the value the list form's closedCallBack checks before logging and
            // reloading.
            this.getView().returnDataToParent("OK");
            this.getView().close();
        }
    }

    /**
     * 批量更新模型下成员的初始化期间
     * @param modelId    模型
     * @param scenarioId 数据源
     * @param okIds      成员Id列表
     */
    private void batchUpdateStatus(Object modelId, Object scenarioId, List<Long> okIds) {
        List<DynamicObject> listToUpdate = new ArrayList(10);
        List<DynamicObject> listToAdd = new ArrayList(10);
        Object inityear = this.getModel().getValue("inityear");
        Object initperiod = this.getModel().getValue("initperiod");
        // The modifier is built from the current request's user id and name rather than loaded
        // from storage, and is shared by every record saved in this call.
        DynamicObject modifier = BusinessDataServiceHelper.newDynamicObject("bos_user");
        modifier.set("id", RequestContext.get().getUserId());
        modifier.set("name", RequestContext.get().getUserName());

        // 查询已经配置了初始化成员的状态
        QFilter qcf = new QFilter("model", "=", modelId);
        qcf.and("scenario", "=", scenarioId);
        qcf.and("org", "in", okIds.toArray());
        // Records already stored for these orgs under the same model and scenario are loaded and
        // keyed by org id, to split the work into updates and inserts.
        DynamicObject[] initPeriods = BusinessDataServiceHelper.load(
                "bcm_initperiod",
                "org.id, id, inityear, initperiod, modifier, modifytime",
                new QFilter[]{qcf});

        Map<Long, DynamicObject> ipMap = new HashMap(16);
        for (DynamicObject tmp : initPeriods) {
            ipMap.put(tmp.getLong("org.id"), tmp);
        }

        // 更新状态
        DynamicObject tmp;
        for (Long orgId : okIds) {
            DynamicObject dynamicObject = ipMap.get(orgId);
            // An org with a record gets its period, modifier and time overwritten; an org without
            // one gets a new record holding the model, scenario and org ids.
            if(dynamicObject != null) {
                dynamicObject.set("inityear", inityear);
                dynamicObject.set("initperiod", initperiod);
                dynamicObject.set("modifier", modifier);
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                listToUpdate.add(dynamicObject);

            } else {
                tmp = BusinessDataServiceHelper.newDynamicObject("bcm_initperiod");
                tmp.set("model", modelId);
                tmp.set("scenario", scenarioId);
                tmp.set("org", orgId);
                tmp.set("inityear", inityear);
                tmp.set("initperiod", initperiod);
                tmp.set("modifier", modifier);
                tmp.set("modifytime", TimeServiceHelper.now());
                listToAdd.add(tmp);
            }

        }

        // Each list is saved only when non-empty, because the entity type is read from its first
        // element; updates and inserts go in two separate save calls.
        if (listToUpdate.size() > 0) {
            SaveServiceHelper.save(listToUpdate.get(0).getDynamicObjectType(), listToUpdate.toArray());
        }
        if (listToAdd.size() > 0) {
            SaveServiceHelper.save(listToAdd.get(0).getDynamicObjectType(), listToAdd.toArray());
        }
    }
}
