/*
 * Lists the organizations under a chosen entity and shows whether each has an initialization
 * period stored in bcm_initperiod for the selected model and scenario. loadEntitymember rebuilds
 * the grid: it clears it, gets the entity's child orgs, merges them with the stored records in
 * queryInitPeriodEntity, and batch-inserts the rows. It runs after the form is created, after a
 * relevant field change, on the refresh item, and after the set dialog returns OK. The
 * btn_initperiod item passes the selected org ids to the modal bcm_setinitperiod form, and its
 * close callback logs each selected org before reloading.
 */
package kd.fi.bcm.formplugin.initperiod;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

public class InitPeriodListPlugin extends AbstractBaseListPlugin {
    private static final String model = "model";
    private static final String scenario = "scenario";
    private static final String entity = "entity";
    private static final String entryentity = "entryentity";
    /**
     * In initialize, dimKeys (scenario) is passed with SingleF7TypeEnum.LEAF and entityKey
     * (entity) with NOLEAF; propertyChanged uses both sets to decide how a change is handled.
     */
    private static Set<String> dimKeys = Sets.newHashSet(scenario);
    private static Set<String> entityKey = Sets.newHashSet(entity);

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(InitPeriodListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        this.addItemClickListeners("selectstatus");
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        asMapF7toType(new ArrayList<>(entityKey), SingleF7TypeEnum.NOLEAF, map);
        this.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Default F7 values are filled before loadEntitymember runs, since it returns early while
        // model, scenario, entity or selectstatus is still null.
        refreshBillByUserSelect(new ArrayList<>(dimKeys), true);
        refreshBillByUserSelect(new ArrayList<>(entityKey), false);//刷新默认的F7值

        loadEntitymember();

        writeLog(ResManager.loadKDString("查看", "InitPeriodListPlugin_0", "fi-bcm-formplugin", new Object[0]),
                ResManager.loadKDString("查看成功", "InitPeriodListPlugin_1", "fi-bcm-formplugin", new Object[0]));
    }

    private void loadEntitymember() {
        // The grid is cleared before any check, so a missing selection leaves an empty grid
        // instead of stale rows.
        this.getModel().deleteEntryData(entryentity);
        String modelId = UserSelectUtil.getF7SelectId(getView(), model);
        String scenarioId = UserSelectUtil.getF7SelectId(getView(), scenario);
        DynamicObject entity = (DynamicObject) this.getModel().getValue(InitPeriodListPlugin.entity);

        String selectstatus = (String) this.getModel().getValue("selectstatus");

        if (modelId == null || scenarioId == null || entity == null || selectstatus == null) {
            return;
        }


        DynamicObjectCollection orgs = OrgServiceHelper.getAllOrgChildren(LongUtil.toLong(modelId), entity.getLong("id"));
        // Rows are added only when the entity has at least one child org; otherwise the grid stays
        // empty.
        if (orgs.size() > 0) {
            // 遍历组织,构造实体数据
            orgs = queryInitPeriodEntity(orgs, modelId, scenarioId, selectstatus);

            // 将数据绑定到前端
            List<String> properties = getProperties();
            BatchInsertService<DynamicObject> bs = new BatchInsertService<>(entryentity, properties
                    .toArray(new String[0]));
            // Each row is turned into an Object[] in getProperties order, which must match the
            // column names given to BatchInsertService above.
            bs.batchCreateNewEntryRow(this.getView(), orgs, mcData -> {
                List<Object> mcRowData = new ArrayList<>();
                properties.forEach(p -> mcRowData.add(mcData.get(p)));
                return mcRowData.toArray();
            });
        }

    }

    /**
     * The order here fixes both the BatchInsertService columns and the value order of each
     * inserted row, so the two always stay aligned.
     */
    private List<String> getProperties() {
        List<String> list = new ArrayList<>();
        list.add("orgid");
        list.add("orgnumber");
        list.add("orgname");
        list.add("storagetype");
        list.add("initperiod");
        list.add("initstatus");
        list.add("modifier");
        list.add("modifytime");
        return list;
    }

    /**
     * Builds one entry row per org, filtered by selectstatus: "1" keeps only orgs with a stored
     * record, "0" keeps only orgs without one, and "2" keeps all. Any other value returns an empty
     * collection.
     */
    private DynamicObjectCollection queryInitPeriodEntity(DynamicObjectCollection orgTree,
                                                          String modelId,
                                                          String scenarioId,
                                                          String selectstatus) {
        EntryType entityType = (EntryType) getModel().getDataEntityType().getAllEntities().get(entryentity);
        DynamicObjectCollection result = new DynamicObjectCollection(entityType, this);

        List<Long> orgIds = new ArrayList<>();
        for (DynamicObject org : orgTree) {
            orgIds.add(org.getLong("id"));
        }

        QFilter qcf = new QFilter(model, "=", LongUtil.toLong(modelId));
        qcf.and(scenario, "=", LongUtil.toLong(scenarioId));
        qcf.and("org", "in", orgIds);
        DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_initperiod",
                "org.id, inityear, initperiod, modifier, modifytime",
                new QFilter[]{qcf});

        // Records are keyed by the org id as a string so they can be matched with
        // org.getString("id") below; if an org has several records, the last one wins.
        Map<String, DynamicObject> mcMap = new HashMap<>();
        for (DynamicObject mc : mcs) {
            mcMap.put(mc.getString("org.id"), mc);
        }

        for (DynamicObject org : orgTree) {
            String storageType = StorageTypeEnum.stringToStorageType(String.valueOf(org.get("storagetype"))).getName();
            if (mcMap.containsKey(org.getString("id"))) {
                // 已设置初始化期间
                if ("1".equals(selectstatus) || "2".equals(selectstatus)) {
                    // 初始化已设置或全部, 返回初始化数据

                    DynamicObject rowObj = new DynamicObject(entityType);
                    rowObj.set("orgid", org.get("id"));
                    rowObj.set("orgnumber", org.get("number"));
                    rowObj.set("orgname", org.get("name"));
                    rowObj.set("storagetype", storageType);

                    DynamicObject initPeriodData = mcMap.get(org.getString("id"));
                    // Year and period are joined with "-", for example inityear 10 and initperiod
                    // "3" give "10-3". itemClick later splits this text on "-" to prefill the
                    // dialog.
                    rowObj.set("initperiod", String.valueOf(initPeriodData.getInt("inityear"))
                            .concat("-").concat(initPeriodData.getString("initperiod")));
                    rowObj.set("initstatus", "1");
                    rowObj.set("modifier", initPeriodData.get("modifier"));
                    rowObj.set("modifytime", initPeriodData.getDate("modifytime"));

                    result.add(rowObj);
                }
            } else {
                if ("0".equals(selectstatus) || "2".equals(selectstatus)) {
                    // 未初始化或全部
                    DynamicObject rowObj = new DynamicObject(entityType);
                    rowObj.set("orgid", org.get("id"));
                    rowObj.set("orgnumber", org.get("number"));
                    rowObj.set("orgname", org.get("name"));
                    rowObj.set("storagetype", storageType);

                    // The "-" placeholder marks an org with no period, and itemClick skips it when
                    // choosing defaults.
                    rowObj.set("initperiod", "-");
                    rowObj.set("initstatus", "0");
                    result.add(rowObj);
                }
            }

        }
        return result;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        DynamicObject newValue = null;
        if ("selectstatus".equals(propName)) {

            Object newSelectstatus = e.getChangeSet()[0].getNewValue();

            Object oldSelectstatus = e.getChangeSet()[0].getOldValue();

            // A cleared or unchanged status does not reload the grid.
            if (newSelectstatus == null) {
                return;
            }

            if (newSelectstatus.equals(oldSelectstatus)) {
                return;
            }

        } else {
            newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();

            // Reselecting the same member, compared by id, skips the reload. A change to or from
            // null still goes on.
            if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
                return;
            }

        }
        // A model change passes scenario and entity to propertyChangedModelUse before reloading. A
        // scenario or entity change reloads only if propertyChangedDimUse returns true.
        if (model.equals(propName)) {
            propertyChangedModelUse(Lists.newArrayList(scenario, entity));
        } else if (dimKeys.contains(propName) || entityKey.contains(propName)) {
            Boolean isSureReturn = this.propertyChangedDimUse(propName, newValue, false, false);
            if (!isSureReturn) {
                return;
            }
        }
        // A selectstatus change, and any property not handled above, also reaches this reload.
        this.loadEntitymember();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if ("btn_initperiod".equals(key)) {
            EntryGrid entry = this.getControl(entryentity);
            int[] sels = entry.getSelectRows();
            // Without a selected row there is nothing to pass to the dialog, so it stops with a
            // tip.
            if (sels.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "InitPeriodListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String modelId = UserSelectUtil.getF7SelectId(getView(), model);
            String scenarioId = UserSelectUtil.getF7SelectId(getView(), scenario);

            String year = null;
            String period = null;
            // 收集所选组织,首行的初始化期间作为默认值
            long[] ids = new long[sels.length];
            for (int i = 0; i < ids.length; i++) {
                DynamicObject sel = this
                        .getModel().getEntryEntity(entryentity).get(sels[i]);
                ids[i] = sel.getLong("orgid");
                // Only the first selected row supplies the default year and period. If that row
                // shows "-", both stay null and the dialog opens without a prefill.
                if (i == 0) {
                    String initperiod = sel.getString("initperiod");
                    if (!"-".equals(initperiod)) {
                        year = initperiod.split("-")[0];
                        period = initperiod.split("-")[1];
                    }
                }
            }
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_setinitperiod");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("modelId", modelId);
            showParameter.setCustomParam("scenarioId", scenarioId);
            // The ids are sent as a JSON array, which InitPeriodSetPlugin parses back into a List.
            showParameter.setCustomParam("orgIds", SerializationUtils.toJsonString(ids));
            showParameter.setCustomParam("year", year);
            showParameter.setCustomParam("period", period);

            // The action id "refresh" is what closedCallBack checks for.
            CloseCallBack callBack = new CloseCallBack(this, "refresh");
            showParameter.setCloseCallBack(callBack);
            this.getView().showForm(showParameter);
        } else if ("refresh".equals(key)) {
            loadEntitymember();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Only a dialog closed with "OK" counts as saved, which happens after InitPeriodSetPlugin
        // stores the records.
        if ("refresh".equals(actionId) && "OK".equals(evt.getReturnData())) {

            this.getView().showSuccessNotification(ResManager.loadKDString("设置成功。", "InitPeriodListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            HashMap<String, String> map = null;
            try {
                // The log is written from the current grid selection before loadEntitymember
                // clears and rebuilds the rows.
                map = getlogMessageMap();
                Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> next = iterator.next();
                    String number = next.getKey();
                    String name = next.getValue();
                    this.writeLog(ResManager.loadKDString("初始化期间", "InitPeriodListPlugin_4", "fi-bcm-formplugin", new Object[0]), String.format(ResManager.loadKDString("%1$s %2$s,初始化期间成功。", "InitPeriodListPlugin_5", "fi-bcm-formplugin", new Object[0]), number, name));
                }
            } catch (Exception e) {
                // A logging failure is only recorded, so the grid is still reloaded.
                logger.error(e);
            }
            loadEntitymember();
        }
    }

    /**
     * Maps the org number to the org name for each selected row; rows sharing a number collapse
     * into one log entry.
     */
    private HashMap<String, String> getlogMessageMap() {
        EntryGrid entryentity = (EntryGrid) this.getView().getControl("entryentity");
        int[] selectRows = entryentity.getSelectRows();
        HashMap<String, String> map = new HashMap<>();
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", selectRow);
            String number = dynamicObject.getString("orgnumber");
            String name = dynamicObject.getString("orgname");
            map.put(number, name);
        }

        return map;
    }

}
