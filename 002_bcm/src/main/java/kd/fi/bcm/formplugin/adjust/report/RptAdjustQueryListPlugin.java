/*
 * Serves the list page of adjustment and offset entry query records, showing only rows of the
 * model chosen in the "model" field that the current user may see. The chosen model id is kept in
 * the page cache under "KEY_MODEL_ID". It is set on load and on model change, then passed by the
 * add button and by row hyperlinks to the "bcm_rptadjustquery_edit" form, which opens in a new
 * main tab and refreshes the list when closed. Before any operation the number and name of the
 * selected rows are captured, so that after a delete one log line can be written per row. Opening
 * a row writes a "view" log line.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.ApplyScopeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.util.BillListHyperLinkClickUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 调整抵销分录查询功能
 */
public class RptAdjustQueryListPlugin extends AbstractBaseListPlugin {

    /**
     * 操作记录日志Map
     */
    private Map<String, ArrayList<Object>> logMessageMap = null;
    /**
     * Shared by all instances. Errors from building log entries go here and are not rethrown, so
     * logging never blocks the page action.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(RptAdjustQueryListPlugin.class);

    @Override
    public void initialize() {
        super.initialize();

    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The model id comes from the F7 field "model". An empty id means no model is selected.
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        //如果没有体系则清除所有数据
        if (StringUtils.isNotEmpty(modelId)) {
            // The rows kept are (applyscope = ALL OR (applyscope = SELF AND modifier = current
            // user)) AND model = selected model.
            QFilter qcf4All = new QFilter("applyscope", "=", ApplyScopeEnum.ALL.getIndex());
            //修改人为自己，应用范围为自己
            RequestContext tx = RequestContext.get();
            QFilter scopeQcf4Self = new QFilter("applyscope", "=", ApplyScopeEnum.SELF.getIndex());
            // The user id from RequestContext goes through LongUtil.toLong so it is compared as a
            // long value.
            QFilter scopeQcf4Modify = new QFilter("modifier", "=", LongUtil.toLong(tx.getUserId()));
            QFilter qcf4Self = scopeQcf4Self.and(scopeQcf4Modify);

            QFilter qcf4Scope = qcf4All.or(qcf4Self);
            QFilter qcf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
            e.getQFilters().add(qcf4Scope);
            e.getQFilters().add(qcf4Model);
        } else {
            // The condition 1 = 0 never holds, so the list stays empty while no model is selected.
            QFilter none = new QFilter("1", "=", "0");
            e.getQFilters().add(none);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A "model" custom parameter from the caller takes priority over the user's saved model
        // selection.
        Object modelIdObj = this.getView().getFormShowParameter().getCustomParam("model");
        String modelId = null;
        if (modelIdObj != null) {
            modelId = modelIdObj.toString();
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        }

        if (StringUtils.isNotEmpty(modelId)) {
            this.getModel().setValue("model", modelId);
            this.getPageCache().put("KEY_MODEL_ID", modelId);
        }
        // The tip is also shown when the id is "0", even though the lines above may already have
        // written "0" into the field and the cache.
        if (modelId == null || modelId.equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
        }

    }

    /**
     * 更改体系后数据更新
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("model".equals(e.getProperty().getName())) {
            // Clearing the field gives null, which is handled by restoring the cached model.
            String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
            if (modelId != null) {
                // If the id equals the cached one, nothing is saved and the list is not refreshed.
                // Restoring the cached value in the else branch fires this handler again, and this
                // return ends that second pass.
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }

                // The choice is saved as the user's model selection, so the next load starts from
                // it.
                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

                getPageCache().put("KEY_MODEL_ID", modelId);

                BillList billList = (BillList) this.getControl("billlistap");
                // The refresh makes setFilter run again with the new model id.
                billList.refresh();
            } else {
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }
        }
    }

    /**
     * 点击新增
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        //如果没有体系则无法进行分录查询操作并进行提示
        if (this.getPageCache().get("KEY_MODEL_ID") == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先创建体系。", "RptAdjustQueryListPlugin_0", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String key = evt.getItemKey();
        if ("btn_addnew".equals(key)) {

            ListShowParameter param = new ListShowParameter();
            // The edit form receives the cached model id and opens in "ADDNEW" mode. Its close
            // callback "ajustPlanNew" is handled in closedCallBack.
            param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            param.setBillFormId("bcm_rptadjustdata");
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("bcm_rptadjustquery_edit");
            param.setCustomParam("pageopentype", "ADDNEW");
            param.setCaption(ResManager.loadKDString("调整抵销分录查询列表",
                    "RptAdjustQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanNew");
            param.setCloseCallBack(closeCallBack);
            this.getView().showForm(param);
        }
    }

    /**
     * 操作前记录选中行信息，用于写操作日志
     */

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The field is reset before each operation. If getlogMessageMap fails, it stays null and
        // afterDoOperation writes no entries rather than stale ones from an earlier operation.
        logMessageMap = null;
        try {
            logMessageMap = getlogMessageMap();

        } catch (Exception e) {
            logger.error(e);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Only deletes are logged. Each map value holds the number at index 0 and the name at
        // index 1, as built by getlogMessageMap.
        if ("delete".equals(afterDoOperationEventArgs.getObjectId())) {
            if (logMessageMap != null) {
                Iterator<Map.Entry<String, ArrayList<Object>>> iterator = logMessageMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    ArrayList<Object> value = iterator.next().getValue();
                    String number = (String) value.get(0);
                    String name = (String) value.get(1);
                    // Writes one log line per deleted row, formatted as "number name,<success
                    // text>". For example, number A01 and name Test give "A01 Test," followed by
                    // the text.
                    writeLog(ResManager.loadKDString("删除", "RptAdjustQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]),
                            String.format("%1$s %2$s,%3$s", number, name, ResManager.loadKDString("删除成功",
                                    "RptAdjustQueryListPlugin_5", "fi-bcm-formplugin", new Object[0])));
                }
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        BillList billList = (BillList) this.getControl("billlistap");
        // The new and edit callbacks both reload the list. Any other action id does nothing.
        switch (actionId) {
            case "ajustPlanNew":
                //新建调整方案回调
                billList.refresh();
                break;
            case "ajustPlanEdit":
                //编辑调整方案回调
                billList.refresh();
                break;
        }


    }

    /**
     * 超链点击方法
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default open is cancelled so the plugin can open its own edit tab instead.
        args.setCancel(true);
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        Object id = BillListHyperLinkClickUtil.getObjectPkIdFromEvt(args);
        // The page id is the list page id followed by the record key, so each record gets one tab.
        // Clicking the same row again activates the existing tab instead of opening a new one.
        String pageId = this.getView().getPageId() + id;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            // sendFormAction pushes the activation of the child view to the client.
            this.getView().sendFormAction(childFormView);
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            param.setBillFormId("bcm_rptadjustdata");
            // The record key goes in "pkId" and the page opens in "EDIT" status. The close
            // callback "ajustPlanEdit" refreshes the list.
            param.setCustomParam("pkId", id);
            param.setCaption(ResManager.loadKDString("调整抵销分录查询",
                    "RptAdjustQueryListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            param.setStatus(OperationStatus.EDIT);
            param.setCustomParam("pageopentype", "EDIT");
            param.setFormId(id.toString());
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setFormId("bcm_rptadjustquery_edit");
            param.setPageId(pageId);
            CloseCallBack closeCallBack = new CloseCallBack(this, "ajustPlanEdit");
            param.setCloseCallBack(closeCallBack);
            // Inside a parent view, the form is shown through that parent and the parent's actions
            // are sent, so it opens in the parent's tab space.
            if (parentView == null) {
                this.getView().showForm(param);
            } else {
                parentView.showForm(param);
                this.getView().sendFormAction(parentView);
            }
        }
        HashMap<String, ArrayList<Object>> map = null;
        try {
            // A "view" entry is logged for the clicked bill.
            map = new HashMap<>(16);
            BillList clickedList = (BillList) this.getView().getControl("billlistap");
            // Loads the single clicked record by its key with the list's entity type. The map is
            // keyed by primary key, matching the delete log format.
            for (DynamicObject dynamicObject : BusinessDataServiceHelper.load(new Object[]{id}, clickedList.getEntityType())) {
                ArrayList<Object> list = new ArrayList<>(10);
                list.add(dynamicObject.getString("number"));
                list.add(dynamicObject.getString("name"));
                map.put(dynamicObject.getPkValue().toString(), list);
            }
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                ArrayList<Object> value = iterator.next().getValue();
                String number = (String) value.get(0);
                String name = (String) value.get(1);
                writeLog(ResManager.loadKDString("查看", "RptAdjustQueryListPlugin_7", "fi-bcm-formplugin", new Object[0]),
                        String.format("%1$s %2$s,%3$s", number, name, ResManager.loadKDString("查看成功",
                                "RptAdjustQueryListPlugin_8", "fi-bcm-formplugin", new Object[0])));
            }
        } catch (Exception e) {
            logger.error(e);
        }


    }

    /**
     * 为写日志构造选中单据信息，list中前面加入编码，后面加入名称。
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        // 根据选中行主键加载单据
        ArrayList<Object> selectIdList = new ArrayList<>(10);
        // Collects the primary keys of all selected rows and loads them in one call. An empty
        // selection gives an empty map and no delete log lines.
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection cos = billlistap.getSelectedRows();
        for (ListSelectedRow listSelectedRow : cos) {
            selectIdList.add(listSelectedRow.getPrimaryKeyValue());
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(selectIdList.toArray(), billlistap.getEntityType());
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
        for (DynamicObject dynamicObject : load) {
            ArrayList<Object> list = new ArrayList<>(10);
            list.add(dynamicObject.getString("number"));
            list.add(dynamicObject.getString("name"));
            // Entries are keyed by primary key string, so a record loaded twice yields one entry.
            map.put(dynamicObject.getPkValue().toString(), list);
        }
        return map;
    }


}
