/*
 * Edits the current user's data-collection plans for one model as rows of an entry grid. Each row
 * holds a plan name plus multi-select organizations, template catalogs and templates. On new data,
 * bulidEntry loads the stored bcm_datacollectplan records for this model and user into the grid.
 * The OK button runs operaPlans, which checks every row, then inserts new rows, updates rows that
 * carry an id, deletes stored plans whose rows are gone, and returns true to the parent. A page
 * cache shared by the change, close and confirm handlers decides whether closing must ask before
 * unsaved edits are lost, and beforeF7Select narrows each selection list to the model and to
 * permitted members.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.output.MiddleLibOutPut;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据采集方案
 *
 */
public class DataScreenPlanPlugin extends AbstractBaseListPlugin implements BeforeF7SelectListener {
    /**
     * Receives the stack trace of any exception raised while operaPlans writes plans.
     */
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(MiddleLibOutPut.class);

    /**
     * CLOSE is both the confirm callback id and the page cache key that records a discard the user
     * confirmed; SAVE records a finished save. Either one lets beforeClosed skip its prompt.
     */
    private static final String CLOSE = "close";
    private static final String SAVE = "save";

    /**
     * Registers this plugin as the F7 listener on all three multi-select fields so that
     * beforeF7Select can filter their lists, and listens to the OK and cancel buttons.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit organization = (BasedataEdit) this.getControl("entity");
        BasedataEdit catalog = (BasedataEdit) this.getControl("catalog");
        BasedataEdit template = (BasedataEdit) this.getControl("template");
        organization.addBeforeF7SelectListener(this);
        catalog.addBeforeF7SelectListener(this);
        template.addBeforeF7SelectListener(this);
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void click(EventObject evt) {
        // Cancel only asks the view to close; beforeClosed still runs and can stop the close to
        // ask about unsaved edits.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_ok":
                operaPlans();

                break;
            case "btn_cancel":
                this.getView().close();
            default:
                break;

        }


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change marks the page as edited. Nothing in this class clears the mark, so
        // from then on only a save or a confirmed discard lets the form close without a prompt.
        getView().getPageCache().put("ischange", "true");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The prompt appears only when the form was edited and neither a save nor a confirmed
        // discard is recorded. The current close is cancelled, and confirmCallBack closes again if
        // the user answers Yes.
        if (getView().getPageCache().get(SAVE) == null && getView().getPageCache().get(CLOSE) == null && getView().getPageCache().get("ischange") != null) {
            getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？若不保存，将丢失这些更改。", "DataScreenPlanPlugin_3", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE,
                            this));
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // CLOSE goes into the cache before the second close so that beforeClosed lets it through
        // instead of prompting again.
        if (CLOSE.equals(callBackId) && "Yes".equals(messageBoxClosedEvent.getResultValue())) {
            getView().getPageCache().put(CLOSE, CLOSE);
            getView().close();
        }
    }

    /**
     * 保存数据
     */
    private void operaPlans() {
        // The grid rows are the full set of plans to keep: rows with an id are updated, rows
        // without one are inserted, and stored plans with no row are deleted.
        DynamicObjectCollection datas = getModel().getEntryEntity("entryentity");
        List<DynamicObject> planDatas = new ArrayList<>(16);
        List<String> nameList = new ArrayList<>(16);
        List<DynamicObject> updatePlans = new ArrayList<>(16);
        List<DynamicObject> addPlans = new ArrayList<>(16);

        // Loads every stored plan of this model created by the current user. Plans left in
        // oldPlanMap after the row loop have no matching row and are deleted below.
        DynamicObject[] oldPlans = BusinessDataServiceHelper.load("bcm_datacollectplan",
                "id, planname, mulentity, multemplate, mulcatalog, creator",
                new QFilter[]{
                        new QFilter("model", "=", getmodelId()).and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()))
                }
        );

        Map<Long, DynamicObject> oldPlanMap = Arrays.stream(oldPlans).collect(Collectors.toMap(p -> p.getLong("id"), p -> p));
        for (DynamicObject data : datas) {
            String planName = data.getString("planname");
            // Checks stop at the first failing row with a notification and write nothing, because
            // every save and delete runs only after the loop.
            if (StringUtils.isEmpty(planName)) {
                this.getView().showErrorNotification(ResManager.loadKDString("方案名称不能为空。", "DataScreenPlanPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Names are compared as exact strings, so rows named "A", "B", "A" fail on the third
            // row and nothing is saved.
            if (nameList.contains(planName)) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s方案名称重复。", "DataScreenPlanPlugin_1", "fi-bcm-formplugin", new Object[0]), planName));
                return;
            }

            nameList.add(planName);

            // A row must select at least one organization, catalog or template; any one of the
            // three is enough.
            if (data.getDynamicObjectCollection("entity").size() == 0 && data.getDynamicObjectCollection("catalog").size() == 0 && data.getDynamicObjectCollection("template").size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("组织、模板分类和模板不能全为空。", "DataScreenPlanPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Each multi-select field is reduced to a set of base data ids and stored as a JSON
            // array string, for example ids 101 and 102 become "[101,102]". bulidEntry parses
            // these strings back into field values.
            Set<Long> entitySet = data.getDynamicObjectCollection("entity").stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> catalogSet = data.getDynamicObjectCollection("catalog").stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            Set<Long> templateSet = data.getDynamicObjectCollection("template").stream().map(p -> p.getLong("fbasedataid.id")).collect(Collectors.toSet());
            String entityIds = JSON.toJSONString(entitySet);
            String catalogIds = JSON.toJSONString(catalogSet);
            String templateIds = JSON.toJSONString(templateSet);
            // A nonzero id means the row came from a stored plan. Removing that plan from
            // oldPlanMap keeps it from being deleted and reuses the loaded object for the update;
            // rows added in the grid have id 0 and become new plans.
            long id = data.getLong("id");
            if (id != 0) {
                DynamicObject plan = oldPlanMap.remove(id);
                updatePlan(plan, planName, entityIds, templateIds, catalogIds);
                updatePlans.add(plan);
            } else {
                addPlans.add(genPlan(planName, entityIds, templateIds, catalogIds));
            }


        }
        // Insert, update and delete share one transaction. An exception marks all three for
        // rollback, is logged and shown to the user, and the form stays open.
        try (TXHandle tx = TX.required()) {
            try {
                if (addPlans.size() > 0) {
                    SaveServiceHelper.save(addPlans.toArray(new DynamicObject[planDatas.size()]));
                }

                if (updatePlans.size() > 0) {
                    SaveServiceHelper.update(updatePlans.toArray(new DynamicObject[planDatas.size()]));
                }

                // Only ids still in the map are deleted, that is, stored plans whose rows the user
                // removed from the grid.
                if (oldPlanMap.size() > 0) {
                    DeleteServiceHelper.delete("bcm_datacollectplan",
                            new QFilter("id", "in", oldPlanMap.keySet()).toArray()
                    );
                }
            } catch (Exception ex) {
                tx.markRollback();
                this.log.error(ThrowableHelper.toString(ex));
                this.getView().showErrorNotification(ex.getMessage());
                return;
            }
        }
        // SAVE is put in the cache before the close so that beforeClosed does not treat the saved
        // edits as unsaved.
        this.getView().returnDataToParent(true);
        getView().getPageCache().put(SAVE, SAVE);
        this.getView().close();
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills the grid with the saved plans once the new form data exists.
        bulidEntry();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("deleteentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Deleting an entry row also marks the page as edited, so closing after removing a row
            // asks for confirmation.
            getView().getPageCache().put("ischange", "true");
        }
    }


    /**
     * Builds an unsaved plan bound to the current model and user. The name is wrapped in a
     * LocaleString before it is set on the planname field.
     */
    private DynamicObject genPlan(String planName, String mulentity, String multemplate, String mulcatalog) {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_datacollectplan");
        dy.set("model", getmodelId());
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        return dy;

    }
    /**
     * Overwrites the name, the three id lists and the creator on a loaded plan. The model is left
     * as it is, because operaPlans only loads plans already filtered by this model.
     */
    private DynamicObject updatePlan(DynamicObject dy,String planName, String mulentity, String multemplate, String mulcatalog) {
        dy.set("planname", new LocaleString(planName));
        dy.set("mulentity", mulentity);
        dy.set("multemplate", multemplate);
        dy.set("mulcatalog", mulcatalog);
        dy.set("creator", LongUtil.toLong(RequestContext.get().getUserId()));
        return dy;
    }

    /**
     * Queries the same plans that operaPlans loads, sorted by name, and creates one grid row per
     * plan in a single batch. If there are no plans, the grid stays empty.
     */
    private void bulidEntry() {
        IDataModel model = getModel();
        DynamicObjectCollection plans = QueryServiceHelper.query("bcm_datacollectplan", "id, planname, mulentity, multemplate, mulcatalog", new QFilter[]{
                new QFilter("model", "=", getmodelId()).and("creator", "=", LongUtil.toLong(RequestContext.get().getUserId()))
        }, "planname asc");
        if (CollectionUtils.isEmpty(plans)) {
            return;
        }
        int[] rows = model.batchCreateNewEntryRow("entryentity", plans.size());
        for (int i = 0; i < plans.size(); i++) {
            int rowNum = rows[i];
            DynamicObject plan = plans.get(i);
            // Writing the stored id into the row is what lets operaPlans update this plan instead
            // of inserting a copy.
            model.setValue("id", plan.get("id"), rowNum);
            model.setValue("planname", plan.get("planname"), rowNum);
            // An empty string is skipped, and a stored "[]" parses to an empty list and is skipped
            // too. Otherwise the parsed id array becomes the value of the multi-select field.
            if (StringUtils.isNotEmpty(plan.getString("mulentity"))) {
                List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
                if (mulentity.size() > 0) {
                    model.setValue("entity", mulentity.toArray(), rowNum);
                }
            }
            if (StringUtils.isNotEmpty(plan.getString("multemplate"))) {
                List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
                if (multemplate.size() > 0) {
                    model.setValue("template", multemplate.toArray(), rowNum);
                }
            }
            if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
                List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);

                if (mulcatalog.size() > 0) {
                    model.setValue("catalog", mulcatalog.toArray(), rowNum);
                }
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        Long modelId = getmodelId();
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        parameter.setShowApproved(false);
        FormShowParameter formShowParameter = beforeF7SelectEvent.getFormShowParameter();
        // The catalog field opens the generic list F7 form with a template-catalog caption instead
        // of its default form.
        if(((BasedataEdit)beforeF7SelectEvent.getSource()).getKey().equals("catalog")){
            formShowParameter.setCaption(ResManager.loadKDString("模板分类", "FormulaParamListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.setFormId("bos_listf7");
        }
        // When the caller passed no model id, the list is filtered on model = null, and no
        // organization, catalog or template rules are added.
        if (modelId == null) {

            modelFilterNull(listParameter);

            return;
        }
        QFilter qFilter = new QFilter("model", "=", modelId);
        List<QFilter> qFilterList = listParameter.getQFilters();
        qFilterList.add(qFilter);
        // Both id sets are computed on every F7 open, whichever field triggered it: the
        // organizations the user has permission on in this model, and the catalogs of the model
        // read from the cache.
        DynamicObjectCollection havePermOrgSet = TemplateRangeService.getHavePermOrgSet(modelId);
        Set<Long> orgIds = havePermOrgSet.stream().map(org -> org.getLong("id")).collect(Collectors.toSet());
        Map<Object, DynamicObject> catalogs = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id", qFilter.toArray());
        Set<Long> catalogIds = catalogs.values().stream().map(c -> c.getLong("id")).collect(Collectors.toSet());
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("entity")) {
            listParameter.getQFilters().add(new QFilter("id", "in", orgIds));
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("catalog")) {
            QFilter filter = new QFilter("id", "in", catalogIds);
            // Catalog choices must match the template-catalog type and also be one of this model's
            // catalog ids.
            qFilterList.add(new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType()+""));
            qFilterList.add(filter);
        } else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("template")) {
            Set<Long> perm = getPerm();
            // Templates the user is denied are excluded with "not in". For a model manager the set
            // is empty, so this rule removes nothing.
            qFilterList.add(new QFilter("id", "not in", perm));
            qFilterList.add(new QFilter("templatetype", "in", TemplateTypeEnum.getCommonTemplateType()));
            listParameter.setOrderBy("sequence");
        }
    }

    /**
     * 获取modelid
     *
     * @return
     */
    private Long getmodelId() {
        // Reads the id from the "model" JSON object that the opening form puts in the custom
        // parameters. Every query and filter here depends on this value.
        JSONObject model = (JSONObject) this.getView().getFormShowParameter().getCustomParams().get("model");
        return model.getLong("id");
    }

    /**
     * 模型为空的过滤
     */
    private void modelFilterNull(ListFilterParameter listParameter) {
        List<QFilter> qFilterList = listParameter.getQFilters();
        // Adds a model = null condition to the list filter so that the list shows only records
        // with no model set.
        QFilter filter = new QFilter("model", "=", null);
        qFilterList.add(filter);


    }

    // 获取无权限模板id
    private Set<Long> getPerm() {
        // A model manager gets an empty set and so sees every template. Any other user gets the
        // template ids whose permission entry key equals the NO index for this model and user.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        Set<Long> set = new HashSet<>();
        if (modelManager) {
            return set;
        }
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(this.getModelId()), String.valueOf(this.getUserId()));
        Collection<Map.Entry<String, Long>> entries = map.entries();
        for (Map.Entry<String, Long> entrie : entries) {
            if (DataTypeEnum.NO.getIndex().equals(entrie.getKey())) {
                set.add(entrie.getValue());
            }
        }
        return set;
    }
}
