/*
 * Offers the preset scenario members from ScenarioMemberEnum as grid rows with default attributes,
 * then creates the rows the user selects as scenario members of the current model. initialize
 * fills defaultValue, and afterCreateNewData copies it into the grid by position. On OK, click
 * does several things for each selected member: it saves a base member, saves a tree node under
 * the scenario dimension root, links or creates a business-rule catalog, adds the cube member and
 * may set valid periods. It then batch-inserts modify logs, writes one operation log and closes
 * the view.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.BizRuleCatalogServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * description: 情景引入特殊处理
 */
public class ScenarioImportPlugin extends AbstractBaseFormPlugin implements ClickListener {

    private static final String entryentity = "entryentity";
    /**
     * One map per enum constant, in enum order; map keys are entry field names, and index i is
     * copied into grid row i.
     */
    private List<Map<String, String>> defaultValue = new ArrayList<>();

    @Override
    public void initialize() {
        super.initialize();
        // Must run before afterCreateNewData, which reads defaultValue to fill the grid.
        init();
        // Without this registration click is never called for the OK button.
        addClickListeners("btn_ok");
    }


    public void init() {
        // Cleared so a repeated init does not add a second set of rows.
        defaultValue.clear();
        ScenarioMemberEnum[] scenarios = ScenarioMemberEnum.values();
        for(int i =0;i<scenarios.length;i++) {
            Map<String, String> map = new HashMap<>();
            map.put("number", scenarios[i].number);
            map.put("name", scenarios[i].getName());
            // Grid holds display texts only; the tree node later stores
            // StorageTypeEnum.STORAGE.index and AggOprtEnum.SKIP.sign instead.
            map.put("storagetype", StorageTypeEnum.STORAGE.getName());
            map.put("aggoprt", AggOprtEnum.SKIP.getDescription());
            map.put("enablehisrec", ResManager.loadKDString("是", "ScenarioImportPlugin_0", "fi-bcm-formplugin", new Object[0]));
            defaultValue.add(map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        int size = defaultValue.size();
        // Creates exactly as many blank rows as defaults, so the loop below can fill row i from
        // map i.
        getModel().batchCreateNewEntryRow(entryentity, size);
        DynamicObjectCollection dys = this.getModel().getEntryEntity(entryentity);
        for (int i = 0; i< size ;i++) {
            DynamicObject dynamicObject = dys.get(i);
            Map<String, String> map= defaultValue.get(i);
            // Each map key is used directly as the row field name.
            map.entrySet().forEach(m -> {
                dynamicObject.set(m.getKey(), m.getValue());
            });
        }
        getView().updateView(entryentity);
    }



    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the event source is a Button, which holds for the one registered key.
        Button btn = (Button) evt.getSource();
        String opkey = btn.getKey();
        if ("btn_ok".equals(opkey)) {
            EntryGrid entry = getControl(entryentity);
            int[] sels = entry.getSelectRows();
            // With no selection only a tip is shown; nothing is saved and the view stays open.
            if(sels.length == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要引入的情景成员。", "ScenarioImportPlugin_1",
                        "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 当前模型id
            Long modelId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
            // Number is needed for the cube call; the two flags drive saveSPConfig.
            DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model","id, number, isdetailtoqrt, isdetailtohalfyear", new QFBuilder("id","=", modelId).toArray());
            String modelNum = modelObj.getString("number");

            String dimensionId = (String) getView().getFormShowParameter().getCustomParam("dimensionId");


            // Every new node is placed directly under this scenario dimension root.
            long parentTreeid = QueryDimensionServiceHelper.getParentId(modelId,"bcm_scenemembertree",PresetConstant.SCENE_DIM,this.getClass().getName());
            // seq is incremented only for members actually created, so if it starts at 5 and two
            // are created they get dseq 5 and 6, while skipped rows use no number.
            int seq = DimensionServiceHelper.getDSeq(parentTreeid,"bcm_scenemembertree",this.getClass().getName());
            // Only the length of ids is used, as the loop bound and log capacity.
            long ids[] = new long[sels.length];
            List<String> opDescriotions = new ArrayList<>();
            // 用户操作日志
            List<DynamicObject> logs = new ArrayList<>(ids.length);
            for (int i = 0; i < ids.length; i++) {
                DynamicObject sel = getModel().getEntryEntity(entryentity).get(sels[i]);
                String number = sel.getString("number");
                // MRPT is never imported here, even when selected.
                if(ScenarioMemberEnum.MRPT.number.equals(number)){
                    continue;
                }
                // 判断成员编码是否已经存在
                if(QueryServiceHelper.exists("bcm_scenemembertree", new QFBuilder("model", "=", modelId).add("number", "=", number).toArray())){
                    // Members already in the tree are skipped silently, with no log entry.
                    continue;
                }
                String name = sel.getString("name");
                // 情景基准表
                DynamicObject basemem = BusinessDataServiceHelper.newDynamicObject("bcm_scenemember");
                basemem.set("model",modelId);
                basemem.set("dimension",dimensionId);
                basemem.set("number",number);
                basemem.set("name",name);
                DimensionServiceHelper.initDimensionDyObjectWithOrg(basemem);
                // The base member is saved first because the tree node references it through the
                // member field.
                SaveServiceHelper.save(new DynamicObject[] { basemem });

                // Only whether this list is empty is used later.
                opDescriotions.add(number + "  " + name);
                //用户操作日志
                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(getModelId(), Long.parseLong(dimensionId), null,
                    number, name, DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(),
                    DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(), null, null,
                    RequestContext.get().getCurrUserId(), 1,
                    RequestContext.get().getLoginIP());
                // Logs are collected and inserted in one batch after the loop.
                logs.add(modifyLog);

                // 情景树对象
                DynamicObject treeMem = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
                DimensionServiceHelper.initDimensionDyObjectWithOrg(treeMem);
                treeMem.set("model",modelId);
                treeMem.set("dimension",dimensionId);
                treeMem.set("number",number);
                treeMem.set("name",name);
                // Each imported node is a leaf at level 2 beneath the root.
                treeMem.set("isleaf",true);
                treeMem.set("level","2");
                treeMem.set("storagetype", StorageTypeEnum.STORAGE.index);
                treeMem.set("aggoprt", AggOprtEnum.SKIP.sign);
                treeMem.set("issysmember", 2);
                treeMem.set("member",basemem);
                // Long number takes the form dimension number, then '!', then member number.
                treeMem.set("longnumber",PresetConstant.SCENE_DIM+'!'+number);
                treeMem.set("parent",parentTreeid);
                treeMem.set("dseq",seq++);
                treeMem.set("datatype", DataTypeEnum.DEFAULT.index);
                treeMem.set("dchangetype", "0");
                // The catalog and cube steps below read this node's id, and saveSPConfig reloads
                // it by number, so it is saved here.
                SaveServiceHelper.save(new DynamicObject[] { treeMem });
                QFBuilder qf = new QFBuilder("model", "=",Long.valueOf(treeMem.getLong("model")));
                qf.add("number", "=", treeMem.getString("number"));
                // 查询情景对应的业务规则目录，不存在则新建一行
                DynamicObject scatalog = BusinessDataServiceHelper.loadSingle("bcm_bizrulescatalog", "scene", qf.toArray());
                // An existing catalog with the same model and number is repointed to the new node
                // rather than duplicated.
                if (scatalog != null){
                    scatalog.set("scene", treeMem.getLong("id"));
                    SaveServiceHelper.save(new DynamicObject[] { scatalog });
                }
                else {
                    DynamicObject dy = BizRuleCatalogServiceHelper.getNewBizRuleSCatalog(treeMem.getString("number"),treeMem.getString("name"),treeMem.getLong("model"), treeMem.getLong("id"));
                    SaveServiceHelper.save(new DynamicObject[] { dy });
                }
                // 执行cube成员同步
                OlapServiceHelper.createMember(modelNum, DimTypesEnum.SCENARIO.getNumber(),
                        number, treeMem.getInt("aggoprt"), DimensionServiceHelper.getMemberNumber("bcm_scenemembertree", treeMem));

                // 配置情景有效期
                saveSPConfig(modelObj, number);
            }

            // 批量保存用户操作日志
            if (logs.size() > 0) {
                // A failed log insert is only logged; members already saved stay saved and the
                // view still closes.
                try {
                    SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
                } catch (Exception e) {
                    log.error("system_import:"+e.getMessage());
                }
            }

            // 写入用户操作日志
            if (opDescriotions.size() > 0) {
                // 写入用户操作日志 存在问题：缺少引入的编码、名称等信息
                OperationLogUtil.writeOperationLog(getView(),
                        ResManager.loadKDString("系统引入", "ScenarioImportPlugin_3" ,"fi-bcm-formplugin",
                                new Object[0]), ResManager.loadKDString("系统引入成功", "ScenarioImportPlugin_2",
                                "fi-bcm-formplugin", new Object[0]) ,modelId);
            }
            // Closes even when every selected row was skipped.
            this.getView().close();
        }
    }

    /**
     * Only QRPT with isdetailtoqrt set, or SRPT with isdetailtohalfyear set, gets periods; in
     * every other case it returns before querying. The saved tree node is reloaded, and its
     * sceneperiod collection is replaced by the model's periods whose numbers match the chosen
     * pattern.
     */
    private void saveSPConfig(DynamicObject modelObj, String number) {
        long modelId = modelObj.getLong("id");
        QFBuilder qfPeriod = new QFBuilder("model", "=",modelId);
        if(ScenarioMemberEnum.QRPT.number.equals(number) && modelObj.getBoolean("isdetailtoqrt")) {
            qfPeriod.add("number", "like", "Q_Q%");
        } else if(ScenarioMemberEnum.SRPT.number.equals(number) && modelObj.getBoolean("isdetailtohalfyear")) {
            qfPeriod.add("number", "like", "HF_HF%");
        } else {
            return;
        }
        // Loads only id and sceneperiod, by model and number, which are unique after the existence
        // check in click.
        DynamicObject scenario = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", String.format("id,%s", "sceneperiod"), new QFBuilder("model","=",modelId).add("number", "=", number).toArray());
        // The element type comes from the existing collection so new entries match what
        // sceneperiod expects.
        DynamicObjectType type = scenario.getDynamicObjectCollection("sceneperiod").getDynamicObjectType();
        
        // Periods are taken in number order.
        DynamicObjectCollection periods = QueryServiceHelper.query("bcm_periodmembertree","id", qfPeriod.toArray(), "number");
        List<Long> periodIds = new ArrayList<>();
        periods.forEach(p -> {
            periodIds.add(p.getLong("id"));
        });

        // A fresh collection replaces any existing periods instead of appending to them.
        DynamicObjectCollection collection = new DynamicObjectCollection();
        periodIds.forEach(p ->{
            DynamicObject dy = new DynamicObject(type);
            // Each entry only points at a period tree node id.
            dy.set("fbasedataid",p);
            collection.add(dy);
        });
        scenario.set("sceneperiod",collection);
        SaveServiceHelper.save(new DynamicObject[] { scenario });
    }
}
