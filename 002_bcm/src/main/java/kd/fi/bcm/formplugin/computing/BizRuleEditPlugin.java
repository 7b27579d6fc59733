/*
 * Drives the edit form of a business rule, covering its script text, save, commit from the debug
 * version to the running version, execution, and the processes the rule is allocated to. A toolbar
 * click runs beforeItemClick first, which sets the run status, and then itemClick, which checks
 * permission, validates and opens confirm dialogs or modal forms; confirmCallBack and
 * closedCallBack finish the work once the user answers. beforeDoOperation copies the debug editor
 * into the model so that each operation sees the current script, and after a successful Save,
 * afterDoOperation rebuilds the period scope rows and the process allocation rows. The page cache
 * carries the shared state: "alloprocessname" holds JSON for the selected processes,
 * "isSpecialProcess" marks that the saved allocations include one of four process numbers, and
 * "debugEditContent" keeps the debug text as loaded.
 */
package kd.fi.bcm.formplugin.computing;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MusterServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.BizRuleUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.BizRuleRunStatusEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.BizRuleSaveCheckUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 业务规则编辑页面
 */
public class BizRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, IOperationLog {

    /**
     * Localized operation label for saves, passed as opName to writeOperationLog so it ends up in
     * the log description.
     */
    private static String getOperationSave() {
        return ResManager.loadKDString("保存", "BizRuleEditPlugin_0", "fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Localized operation label for commits, used only after a commit's save succeeds in
     * confirmCallBack.
     */
    private static String getOperationCommit() {
        return ResManager.loadKDString("提交", "BizRuleEditPlugin_17", "fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Localized result word appended directly after the operation label by writeOperationLog; it
     * is public, so code outside this class can build the same text.
     */
    public static String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "BizRuleEditPlugin_1", "fi-bcm-formplugin",new Object[0]);
    }

    public static String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "BizRuleEditPlugin_2", "fi-bcm-formplugin",new Object[0]);
    }

    /**
     * Text shown after a successful "excutescript" Donothing operation, pointing the user to the
     * execution-info list instead of showing results inline.
     */
    private static String getBizrule_submit_msg() {
        return ResManager.loadKDString("业务规则执行提交完成，点击业务规则-列表的工具栏执行情况按钮查看执行情况。", "BizRuleEditPlugin_3", "fi-bcm-formplugin",
                new Object[0]);
    }


    /**
     * Runs before itemClick for the same toolbar item, so the run status set here is already in
     * the model when the save or commit that follows is validated and persisted.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "bar_save":
                // The CodeEdit control is not bound to a model field, so its text has to be
                // compared with the cached copy to find out whether the script was edited.
                CodeEdit editDebug = this.getControl("codeedit_debug");
                String debugEditContent = this.getPageCache().get("debugEditContent");
                //数据发生改变有几种场景
                //1：调试版发生文字变化
                //2：分录勾选发生变化
                // 非新建且调试内容有变化，或分录有变化时，状态为修改
                EntryGrid entry = this.getControl("entryentity");
                // On a new form the editor starts with a hint comment, so a text change there is
                // not counted; only a change in the entry grid marks a new rule as modified.
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // Marks the rule MODIFIED when a saved rule's debug text differs from the text
                // cached by updateDataToView, or when the entry grid reports a data change; if
                // neither holds, the existing status is kept.
                if ((!OperationStatus.ADDNEW.equals(status) && !Objects.equals(debugEditContent, editDebug.getText())) || (null != entry && entry.getModel().getDataChanged())) {
                    this.getModel().setValue("runstatus", BizRuleRunStatusEnum.MODIFIED.getIndex());
                }
                break;
            case "bar_commit":
                // The status is set before itemClick validates or asks for confirmation, so it is
                // already COMMITED in the model even if the user later cancels the commit dialog.
                this.getModel().setValue("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // May throw KDBizException, which ends the click before any branch below runs, so each
        // toolbar action is guarded by the same permission lookup.
        checkPerm(key);
        boolean isCommon = isCommon();
        // Both values are read up front because the execute, commit and save branches all pass
        // them to checkAllProcessBeforeSave, along with isCommon.
        String alloprocess = (String) this.getModel().getValue("alloprocessid");
        String alloprocessname = (String) this.getModel().getValue("alloprocessname");
        switch (key) {
            case "bar_excute":
                // 能执行的bizrule一定是已保存过的。而新增界面是没保存过的，所以不能执行。
                long bizRuleId = (Long) this.getModel().getValue("id");
                // Execution needs a stored rule: checkIsSave looks for a stored rule with this
                // number, and an id of zero means this model row was never saved.
                if (!checkIsSave() || bizRuleId == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存业务规则。", "BizRuleEditPlugin_4", "fi-bcm-formplugin",new Object[0]), 3000);
                    return;
                }
                // Grammar is checked on the debug editor text, not the committed content, because
                // execution runs whatever is being debugged.
                String msg = BizRuleSaveCheckUtil.checkScriptGrammar(((CodeEdit) this.getControl("codeedit_debug")).getText());
                if (StringUtils.isNotEmpty(msg)) {
                    this.getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5", "fi-bcm-formplugin",new Object[0]), msg, MessageTypes.Default);
                    return;
                }else {
                    // A true result means the process allocation is incomplete for this kind of
                    // rule, so execution is refused with a prompt to choose processes.
                    if (BizRuleSaveCheckUtil.checkAllProcessBeforeSave(isCommon,alloprocess,alloprocessname)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin",new Object[0]));
                        return;
                    }
                    // Opens a modal form; the outcome arrives later in closedCallBack under the
                    // "execute_closecallback" action.
                    executeBizRule();
                }
                break;
            case "bar_commit":
                IDataModel model = this.getModel();
                // Returns an empty string when name, number, script, id and model all pass; any
                // other value is the message shown to the user.
                String result = BizRuleSaveCheckUtil.validate(model.getValue("name").toString(), model.getValue("number").toString(), ((CodeEdit) this.getControl("codeedit_debug")).getText(),
                        model.getValue("id").toString(), ((DynamicObject) model.getValue("model")).getLong("id"));
                if (BizRuleSaveCheckUtil.checkAllProcessBeforeSave(isCommon,alloprocess,alloprocessname)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin",new Object[0]));
                    return;
                }
                if (StringUtils.isEmpty(result)) {
                    // The warning dialog appears only when the saved allocations included one of
                    // the four special process numbers (flag set in beforeBindData) and the
                    // current cached selection contains none of them; both dialogs lead to
                    // commitCallBack, the warning one by way of commitInfoCallBack.
                    if (this.getPageCache().get("isSpecialProcess")!=null && isHasSpecialProcess()){
                        this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？", "BizRuleEditPlugin_7", "fi-bcm-formplugin",new Object[0]), "BizRuleEditPlugin_7", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitInfoCallBack", this));
                    }else {
                        this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleEditPlugin_8", "fi-bcm-formplugin",new Object[0]), "BizRuleEditPlugin_8", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                    }
                } else {
                    this.getView().showTipNotification(result);
                }
                break;
            case "bar_executeinfo":
                showBizRuleExecuteInfoListForm();
                break;
            case "bar_save":
                // A grammar failure still writes a failed save to the operation log, while a
                // missing process allocation below returns without logging.
                String errormsg = BizRuleSaveCheckUtil.checkScriptGrammar(((CodeEdit) this.getControl("codeedit_debug")).getText());
                Object number = this.getModel().getValue("number");
                Object name = this.getModel().getValue("name");
                if (StringUtils.isNotEmpty(errormsg)) {
                    this.getView().showMessage(ResManager.loadKDString("业务规则存在错误，请查看详细信息", "BizRuleEditPlugin_5", "fi-bcm-formplugin",new Object[0]), errormsg, MessageTypes.Default);
                    // The toString calls need number and name to be non-null in the model.
                    this.writeOperationLog(getOperationSave(), number.toString(), name.toString(), getOperationStstusFail());
                } else {
                    if (BizRuleSaveCheckUtil.checkAllProcessBeforeSave(isCommon,alloprocess,alloprocessname)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择分配过程", "BizRuleEditPlugin_6", "fi-bcm-formplugin",new Object[0]));
                        return;
                    }
                    // Same condition as the commit branch; when it holds, the save is deferred to
                    // saveCallBack, which also deletes the rule's template allocations.
                    if (this.getPageCache().get("isSpecialProcess")!=null && isHasSpecialProcess()){
                        this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("选择的过程不允许分配模板，确定保存的话会删除原规则与模板的分配关系，确定保存？", "BizRuleEditPlugin_7", "fi-bcm-formplugin",new Object[0]), "BizRuleEditPlugin_7", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("saveCallBack", this));
                    } else {
                        // invokeOperation("save") goes through beforeDoOperation and
                        // afterDoOperation, so the debug text is copied into the model and the
                        // scope and allocation rows are rewritten as part of this call.
                        OperationResult operationResult = this.getView().invokeOperation("save");
                        if (operationResult.isSuccess()) {

                            this.writeOperationLog(getOperationSave(), number.toString(), name.toString(), getOperationStstusSuccess());
                            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "BizRuleEditPlugin_9", "fi-bcm-formplugin",new Object[0]));
                        }
                        // Called for failed results too; it checks success itself and does nothing
                        // on failure.
                        changeTabNameAndCachePageId(operationResult);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On success the tab title is set to the rule's name, and the parent view's page cache maps
     * the first saved primary key to this page id, so the parent can find this open editor; if
     * there are no success ids or no parent, only the title changes.
     */
    private void changeTabNameAndCachePageId(OperationResult operationResult) {
        if (operationResult.isSuccess()) {
            // 更新页面标题
            this.getView().setFormTitle(new LocaleString(String.format(ResManager.loadKDString("业务规则-%s", "BizRuleListPlugin_51", "fi-bcm-formplugin",
                    new Object[0]), getModel().getValue("name"))));
            if (CollectionUtils.isNotEmpty(operationResult.getSuccessPkIds())) {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.getPageCache().put(operationResult.getSuccessPkIds().get(0).toString(), this.getView().getPageId());
                }
            }
        }
    }

    /**
     * The "iscommon" custom parameter wins when present; otherwise the model's iscommon field is
     * used. Either value must be a Boolean, because it is unboxed on return.
     */
    private boolean isCommon() {
        return (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("iscommon"))
                .orElseGet(() -> this.getModel().getValue("iscommon"));
    }


    /**
     * Looks up the permission map for the list's bill form id when shown as a list, falling back
     * to this view's entity id. Its value for the item key must look like "entity@permItem", e.g.
     * "a@b" calls doCheckPermission("a", "b"); with no map, no entry, or no "@", the check is
     * skipped and the click goes ahead.
     */
    public void checkPerm(String opkey) {
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = null;
        if (this.getView().getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
            map = permitem.get(parameter.getBillFormId());
            if (map == null) {
                map = permitem.get(this.getView().getEntityId());
            }
        } else {
            map = permitem.get(this.getView().getEntityId());
        }
        if (map == null) {
            return;
        }
        String permValue = map.get(opkey);
        if (permValue == null) {
            return;
        }
        String[] perm = permValue.split("@");
        if (perm.length < 2) {
            return;
        }
        this.doCheckPermission(perm[0], perm[1]);
    }

    /**
     * A checkPermission result of 0 means the user lacks this permission item for the model in
     * this app; users with root permission on the model still pass, and everyone else gets a
     * KDBizException that aborts the calling click handler.
     */
    protected void doCheckPermission(String entityNum, String permItemId) {
        String modelId = ((DynamicObject) this.getModel().getValue("model")).getString("id");
        Long userId = Long.valueOf(RequestContext.get().getUserId());

        int result = BcmBasePluginUtil.checkPermission(userId, Long.parseLong(modelId),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNum, permItemId);
        if (result == 0) {
            if (MemberPermHelper.ifUserHasRootPermByModel(userId, modelId)) {
                return;
            }
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限！", "AbstractBaseListPlugin_4", "fi-bcm-formplugin",
                    new Object[0]));
        }
    }

    // 有些工作过程不允许分配模板
    private boolean isHasSpecialProcess(){
        // Returns true when nothing is cached or when none of the cached processes has the number
        // EIRpt, ERAdj, IRpt or RAdj (compared ignoring case); a match sets the flag and the
        // method returns false.
        boolean isSpecialProcess = false;

        if (this.getPageCache().get("alloprocessname")!=null){
            // 判断当前选择的工作过程是否有特殊的
            String processInfo = this.getPageCache().get("alloprocessname");
            // The cached value is the JSON list built in beforeBindData or closedCallBack, where
            // each entry has id, scope, number and name keys; only "number" is read here.
            for (Object o : SerializationUtils.fromJsonStringToList(processInfo, JSONObject.class)) {
                JSONObject pro = (JSONObject) o;
                if ("EIRpt".equalsIgnoreCase(pro.getString("number")) || "ERAdj".equalsIgnoreCase(pro.getString("number")) || "IRpt".equalsIgnoreCase(pro.getString("number")) || "RAdj".equalsIgnoreCase(pro.getString("number"))){
                    isSpecialProcess = true;
                    break;
                }
            }
        }
        return !isSpecialProcess;
    }
    /**
     * The execution-info list uses this page's id plus the suffix "executeinfo" as its page id, so
     * each editor reopens its own list instead of creating a second one.
     */
    private void showBizRuleExecuteInfoListForm() {
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + "executeinfo";
        // 执行情况页面已打开时，直接激活
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.activate();
            // 发送平台内部动作让列表视图刷新
            this.getView().sendFormAction(pageView);
        } else {
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bcm_brexecuteinfo");
            param.setBillFormId("bcm_brexecuteinfoentity");
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            // The model id comes from the KEY_MODEL_ID custom parameter when the opener supplied
            // it, otherwise from the rule's model field.
            param.setCustomParam("modelid", map.get("KEY_MODEL_ID") != null ? map.get("KEY_MODEL_ID") : ((DynamicObject) this.getModel().getValue("model")).getString("id"));
            param.setCustomParam("bizruleid", this.getModel().getValue("id").toString());
            param.setPageId(pageId);

            //设置父页面id
            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                // The list gets this editor's parent as its parent page, not this editor.
                param.setParentPageId(this.getView().getParentView().getPageId());
            }
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            param.setCaption(ResManager.loadKDString("执行情况", "BizRuleEditPlugin_10", "fi-bcm-formplugin",new Object[0]));
            this.getView().showForm(param);
        }
    }


    /**
     * Checks existence by number only, so it is true as soon as any stored bcm_bizruleentity row
     * has the number currently typed in the form.
     */
    private boolean checkIsSave() {
        QFilter filter = new QFilter("number", "=", this.getModel().getValue("number"));
        return QueryServiceHelper.exists("bcm_bizruleentity", filter.toArray());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 当有多个需要回调时，可以将多个回调动作通过actionId区分开
        switch (actionId) {
            // Only an "OK" return value from the execute form counts as completion; any other
            // value leaves the output and the log untouched.
            case "execute_closecallback":
                if ("OK".equals(closedCallBackEvent.getReturnData())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("执行已完成。", "BizRuleEditPlugin_11", "fi-bcm-formplugin",new Object[0]), 3000);
                    CodeEdit debugoutput = this.getControl("debugoutput");
                    String debugOutputText = "";
                    // Execution output is read from ThreadCache under the rule id followed by
                    // "loginfo" or "errorinfo", so it is found only if the execution wrote to the
                    // same thread cache.
                    String loginfo = (String) ThreadCache.get(this.getModel().getValue("id") + "loginfo");
                    if (StringUtils.isNotEmpty(loginfo)) {
                        debugOutputText += "\n" + loginfo;
                    }
                    String errorinfo = (String) ThreadCache.get(this.getModel().getValue("id") + "errorinfo");
                    if (StringUtils.isNotEmpty(errorinfo)) {
                        debugOutputText += "\n" + errorinfo;
                    }
                    // Each part is added after a newline and the first newline is then removed,
                    // e.g. loginfo "A" and errorinfo "B" give "\nA\nB" and then "A\nB"; if both
                    // are empty the output is cleared.
                    debugoutput.setText(debugOutputText.replaceFirst("\n", ""));

                    DynamicObject model = this.getModel().getDataEntity();

                    // The log description is "number-name", and the log is tied to the rule's
                    // model id and this view's entity id.
                    AppLogInfo appLogInfo = OperationLogUtil.buildLogInfo(ResManager.loadKDString("执行业务规则", "BizRuleEditPlugin_12", "fi-bcm-formplugin",new Object[0]),
                            model.getString("number") + "-" + model.getString("name"), (Long) ((DynamicObject) this.getModel().getValue("model")).getLong(
                                    "id"), this.getView().getEntityId());
                    LogServiceHelper.addLog(appLogInfo);
                }
                break;
            case "selectprocess":
                // A null return means the picker was closed without choosing; an empty collection
                // is also ignored, so the earlier selection is kept in both cases.
                if (closedCallBackEvent.getReturnData() != null) {
                    DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                    if (doc.size() > 0) {
                        // Names and ids are joined with commas in the same row order, so the n-th
                        // id matches the n-th name; afterDoOperation later splits alloprocessid on
                        // commas.
                        this.getModel().setValue("alloprocessname", String.join(",", doc.stream().map(o -> o.getString("mname1")).collect(Collectors.toList())));
                        this.getModel().setValue("alloprocessid", String.join(",", doc.stream().map(o -> o.getString("mid1")).collect(Collectors.toList())));
                        List<Map<String, String>> list = new ArrayList<>(doc.size());
                        for (DynamicObject dynamicObject : doc) {
                            Map<String, String> map = new HashMap<>(16);
                            // The picker's rows are read by position: index 4 is the id, 5 the
                            // scope, 2 the number and 3 the name. A change in the picker's field
                            // order would silently store wrong values.
                            map.put("id", dynamicObject.get(4).toString());
                            map.put("scope", dynamicObject.get(5).toString());
                            map.put("number", dynamicObject.get(2).toString());
                            map.put("name", dynamicObject.get(3).toString());
                            list.add(map);
                        }
                        String s = SerializationUtils.toJsonString(list);
                        // Replaces the cached selection that isHasSpecialProcess inspects, so the
                        // special-process check always looks at the latest pick.
                        this.getPageCache().put("alloprocessname", s);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Passes the model id, a one-element list holding this rule's id, and the allocated process
     * ids to the modal execute form; the modal's close result comes back under
     * "execute_closecallback".
     */
    private void executeBizRule() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_bizruleexecuteform");
        // 传入模型id
        param.setCustomParam("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        List<Long> ids = new ArrayList<>(10);
        ids.add((Long) this.getModel().getValue("id"));
        param.setCustomParam("select_ids", ids);
        String alloprocess = (String) this.getModel().getValue("alloprocessid");
        param.setCustomParam("alloprocessid", alloprocess);
        param.setParentPageId(this.getView().getPageId());
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCaption(ResManager.loadKDString("成员选择", "BizRuleEditPlugin_13", "fi-bcm-formplugin",new Object[0]));
        // 以模态弹出窗口形式打开，并且设置了CloseCallBack
        param.setCloseCallBack(new CloseCallBack(this, "execute_closecallback"));
        this.getView().showForm(param);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only the "toolbarap" toolbar is wired, so beforeItemClick and itemClick react only to
        // its items.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Each template button appends a script skeleton to the current debug text after a platform
     * line separator, leaving the text already there unchanged; the alloprocessname field opens
     * the process picker instead.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        CodeEdit debug = this.getControl("codeedit_debug");
        String debugcacheText = debug.getText();
        if ("alloprocessname".equals(key)) {
            showProcessMultilF7(key);
        } else if ("btn_runs".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// runs计算语句\n" +
                    "runs(\n" +
                    "  // 请指定计算的维度范围\n" +
                    "  scope(维度范围),\n" +
                    "  // 请定义计算表达式\n" +
                    "  \"计算表达式\"\n" +
                    ");");
        } else if ("btn_var".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// 变量声明，请定义变量名称和变量值，变量名称只能包含字母、数字和下划线，不能包含汉字和中文标点符号\n" +
                    "let 变量名称 = 变量值;");
        } else if ("btn_v".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// v语句,根据指定的维度组合获取数据,可指定无值时的默认值(示例为0)\n" +
                    "let 变量名称 = v(\"维度组合\",0);");
        } else if ("btn_save".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// save语句,将数据保存到指定额维度组合中,保存的数据可以是变量\n" +
                    "save(\"维度组合\",保存的数据);");
        } else if ("btn_fix".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// fix语句,可以固定fix和endFix之间所有规则的执行范围\n" +
                    "fix(scope(固定的维度范围));\n" +
                    "{\n" +
                    "// 在下方补充规则内容,这里写的规则都会默认按\"固定的维度范围\"执行\n\n" +
                    "}\n" +
                    "endFix();");
        } else if ("btn_round".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// round语句,可以指定round和endRound之间的计算精度,计算精度为非负整数\n" +
                    "round(计算精度);\n" +
                    "{\n" +
                    "// 在下方补充规则内容,这里定义的计算结果都会按指定的\"计算精度\"保存\n\n" +
                    "}\n" +
                    "endRound();");
        } else if ("btn_if".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// 标准if条件判断语句\n" +
                    "if (判断条件) {\n" +
                    "// 在下方定义满足\"判断条件\"时执行的规则内容\n\n" +
                    "} else {\n" +
                    "// 在下方定义满足\"判断条件\"时执行的规则内容\n\n" +
                    "}");
        } else if ("btn_rate".equals(key)) {
            debug.setText(debugcacheText + System.lineSeparator() +
                    "// getRate语句,用于获取指定原币到目标币的折算汇率,其中汇率类型是汇率科目ExchangeRate的下级科目成员编码,汇率方案是汇率组织视图中RateEntity的下级组织成员编码\n" +
                    "let 汇率变量名称 = getRate(原币编码,目标币编码,汇率类型,汇率方案);");
        }
    }

    /**
     * Opens a modal multi-select member picker on the model's "Process" dimension; if the model
     * has no such dimension, nothing opens.
     */
    private void showProcessMultilF7(String key) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(((DynamicObject) this.getModel().getValue("model")).getLong("id"), "Process");
        if (dim == null) {
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = new HashMap<>(16);
        // The picker takes the dimension by its dseq sequence number as a string, and the
        // showScopes value is a serialized int array holding the single scope code 10.
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("KEY_MODEL_ID", ((DynamicObject) this.getModel().getValue("model")).getString("id"));
        params.put("resourceKey", key);
        params.put("sign", "alloprocessname");
        params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10}));
        // 排除BPNone、TCF及TCF下级成员
        QFilter customFilter = new QFilter("number", "not in", Lists.newArrayList("BPNone", "TCF"));
        // Combined with the number filter, this drops BPNone, TCF and every member whose long
        // number contains "TCF!", i.e. the members below TCF.
        customFilter.and("longnumber", "not like", "%TCF!%");
        params.put("customFilter", customFilter.toSerializedString());
        // Only leaf processes can be chosen, so allocation rows always point to leaf members.
        params.put("onlyleaf", Boolean.TRUE);
        // 参照业务规则页面，进行特殊处理
        params.put("rule", Boolean.TRUE);
        para.setCustomParams(params);
        para.setCaption(dim.getString("name"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectprocess");
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the process field and the template buttons handled in click; a new template
        // button needs to be listed here as well as there.
        this.addClickListeners(new String[]{"alloprocessname", "btn_var", "btn_runs", "btn_v", "btn_save", "btn_fix", "btn_round", "btn_if",
                "btn_rate"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new rule takes its model from KEY_MODEL_ID and its catalogs from the "catalog" custom
        // parameter, a JSON object with "processcatalog" and "scatalog" keys; this fails if that
        // parameter is missing.
        if (OperationStatus.ADDNEW.equals(status)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            this.getModel().setValue("model", map.get("KEY_MODEL_ID"));
            JSONObject obj = JSONObject.parseObject(map.get("catalog").toString());
            String processCatalogId = obj.getString("processcatalog");
            String scenarioCatalogId = obj.getString("scatalog");
            // scatalog is set as a one-element array of ids because the field accepts a list of
            // base data values.
            this.getModel().setValue("scatalog", new Object[]{Long.valueOf(scenarioCatalogId)});
            this.getModel().setValue("processcatalog", processCatalogId);
        }
        // Clearing the change flag after these defaults keeps the form from counting the preset
        // values as user edits.
        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Entry deletions and refreshes produce no messages and trigger no follow-up writes.
        if (e.getSource() instanceof DeleteEntry || e.getSource() instanceof Refresh) {
            return;
        }

        // Success requires both a passing validation and a successful operation.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
        if (e.getSource() instanceof Save) {
            if (isSuccess) {
                // updateDataToView reloads the editors from the saved model and resets the cached
                // debug baseline, but only for the bcm_bizruleentityconfig entity.
                if ("bcm_bizruleentityconfig".equals(this.getView().getEntityId())) {
                    this.updateDataToView();
                }
                // 不显示操作结果提示
                OperationResult operationResult = e.getOperationResult();
                operationResult.setShowMessage(false);
                DynamicObjectCollection periods = (DynamicObjectCollection) this.getModel().getValue("periods");

                // Period scope rows are rebuilt from scratch: every stored row for this rule is
                // deleted first, so removing all periods leaves none behind.
                QFilter filter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
                DeleteServiceHelper.delete("bcm_bizrulescope", new QFilter[]{filter});
                if (periods != null && !periods.isEmpty()) {
                    DynamicObject[] periodDynaObjs = new DynamicObject[periods.size()];

                    for (int i = 0; i < periods.size(); ++i) {
                        periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulescope");
                        periodDynaObjs[i].set("bizrule", this.getModel().getValue("id"));
                        // Each row uses the model's period dimension and the selected period
                        // member, with scope RangeEnum.VALUE_10.
                        periodDynaObjs[i].set("dimension", BizRuleUtil.getPeriodDimensionId(((DynamicObject) this.getModel().getValue("model"))
                                .getLong("id")));
                        periodDynaObjs[i].set("member", periods.get(i).getDynamicObject("fbasedataid").get("id"));
                        periodDynaObjs[i].set("scope", Integer.valueOf(RangeEnum.VALUE_10.getValue()));
                    }
                    SaveServiceHelper.save(periodDynaObjs);
                }
                // Common rules are allocated only to the nodeId process from the show parameters;
                // others sync with the comma-separated alloprocessid list.
                boolean isCommon = (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("iscommon"))
                        .orElseGet(() -> this.getModel().getValue("iscommon"));
                if (isCommon) {
                    String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
                    long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id"));
                    Long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                    Long id = (Long) this.getModel().getValue("id");
                    // 公共规则保存到分配关系
                    QFilter commonFilter = new QFilter("member", "=",
                            Long.parseLong(nodeId));
                    commonFilter.and("model", "=", modelId);
                    commonFilter.and(new QFilter("bizrule", "=", id));
                    // The allocation row is added only if none exists yet for this process, model
                    // and rule, so saving a common rule again creates no duplicate.
                    if (!QueryServiceHelper.exists("bcm_bizrulealloprocess", commonFilter.toArray())) {
                        // 不存在当前allo时,保存allo
                        DynamicObject commonAllo = BusinessDataServiceHelper.newDynamicObject(
                                "bcm_bizrulealloprocess");
                        commonAllo.set("bizrule", id);
                        commonAllo.set("dimension", dimensionid);
                        commonAllo.set("member", Long.valueOf(nodeId));
                        commonAllo.set("model", modelId);
                        // The new row gets the next free execution order under this process, so it
                        // runs after the rules already allocated there.
                        commonAllo.set("execsort", getMaxSort(modelId, Long.valueOf(nodeId)));
                        SaveServiceHelper.save(new DynamicObject[]{commonAllo});
                    }
                } else {
                    // Syncs allocations by difference instead of replacing them, so rows that stay
                    // keep their execsort.
                    String alloprocessids = (String) this.getModel().getValue("alloprocessid");
                    QFilter apfilter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
                    apfilter.and(new QFilter("dimension", "=",
                            BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id"))));
                    DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[]{apfilter});
                    Set<Long> deleteAllo;
                    if (collection == null || collection.isEmpty()) {
                        deleteAllo = new HashSet<>(16);
                    } else {
                        deleteAllo = collection.stream().map(dy -> dy.getLong("member")).collect(Collectors.toSet());
                    }

                    // 分配过程id为逗号分隔的字符串
                    Set<Long> newAllo = Stream.of(alloprocessids.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                    // Ids in both sets are removed from both, e.g. stored {1,2} and selected
                    // "2,3": row 1 is deleted, row 3 is inserted and row 2 is kept.
                    Set<Long> intersectionAllo = MusterServiceHelper.intersectionLong(deleteAllo, newAllo);
                    for (Long alloid : intersectionAllo) {
                        deleteAllo.remove(alloid);
                        newAllo.remove(alloid);
                    }
                    // 删除deleteAllo
                    QFilter pfilter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
                    pfilter.and(new QFilter("member", "in", deleteAllo));
                    DeleteServiceHelper.delete("bcm_bizrulealloprocess", new QFilter[]{pfilter});

                    if (!newAllo.isEmpty()) {
                        DynamicObject[] periodDynaObjs = new DynamicObject[newAllo.size()];
                        long dimensionid = BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel()
                                .getValue("model")).getLong("id"));
                        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
                        long id = (Long) this.getModel().getValue("id");
                        int i = 0;
                        // Each new row calls getMaxSort separately; the rows are saved together
                        // afterwards, so the counts never include one another.
                        for (Long processid : newAllo) {
                            periodDynaObjs[i] = BusinessDataServiceHelper.newDynamicObject("bcm_bizrulealloprocess");
                            periodDynaObjs[i].set("bizrule", id);
                            periodDynaObjs[i].set("dimension", dimensionid);
                            periodDynaObjs[i].set("member", processid);
                            periodDynaObjs[i].set("model", modelId);
                            periodDynaObjs[i].set("execsort", getMaxSort(modelId, processid));
                            i++;
                        }
                        SaveServiceHelper.save(periodDynaObjs);
                    }
                }
            }
        } else if ((e.getSource() instanceof Donothing) && isSuccess &&
                "excutescript".equals(((Donothing) e.getSource()).getOperateKey())) {
            // Donothing operations other than "excutescript" and failed runs show nothing here.
            this.getView().showSuccessNotification(getBizrule_submit_msg());
        }


    }

    /**
     * Loads only the one row with the highest execsort for this process and model and returns its
     * value plus one, e.g. a highest value of 7 gives 8; with no rows it returns 1. Other rules'
     * allocations count too, since the query does not filter by rule.
     */
    private int getMaxSort(long modelid, Long processid) {
        QFilter filter = new QFilter("member", "=", processid);
        filter.and(new QFilter("model", "=", modelid));
        DynamicObject[] result = BusinessDataServiceHelper.load("bcm_bizrulealloprocess", "execsort",
                filter.toArray(),
                "execsort desc",
                1);
        if (result == null || result.length == 0) {
            return 1;
        }
        return result[0].getInt("execsort") + 1;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // When the process name field is cleared, its id and the cached JSON are cleared with it,
        // so a later save or the special-process check does not use the old selection.
        if ("alloprocessname".equals(e.getProperty().getName())) {
            String processname = (String) this.getModel().getValue("alloprocessname");
            if (StringUtils.isEmpty(processname)) {
                this.getModel().setValue("alloprocessid", null);
                this.getPageCache().put("alloprocessname", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // CodeEdit text is not bound to the model, so it is copied into "debug" before each
        // operation; without this a save would store the previously loaded debug text.
        updateDataToModel();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Fills the editors from the model and records the debug text as the baseline compared in
        // beforeItemClick.
        this.updateDataToView();
        // MUTEX_OBJ_ID present hides the save and execute buttons; when absent, both stay visible.
        boolean statu = this.getView().getFormShowParameter().getCustomParam("MUTEX_OBJ_ID") != null ? true : false;
        this.SetStatu(statu);
        if(isCommon()){
        	// The execute type is locked for common rules.
        	this.getView().setEnable(false, new String[]{"executetype"});
        }
        // Setting the editors and their defaults flags the model as changed, so the flag is
        // cleared after binding.
        this.getModel().setDataChanged(false);
        this.getModel().updateCache();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isCommon = (Boolean) Optional.ofNullable(this.getView().getFormShowParameter().getCustomParam("iscommon"))
                .orElseGet(() -> this.getModel().getValue("iscommon"));
        // A new non-common rule is first allocated to the process node it was opened from, and the
        // page cache gets a one-entry JSON list with scope "10", the same shape the picker
        // callback writes.
        if (!isCommon && OperationStatus.ADDNEW == status) {
            String nodeId = (String) this.getView().getFormShowParameter().getCustomParam("nodeId");
            // loadSingle expects nodeId to identify an existing process member; a null result
            // would fail on the getString calls that follow.
            DynamicObject processes = BusinessDataServiceHelper.loadSingle(nodeId, "bcm_processmembertree",
                    "number,name");
            this.getModel().setValue("alloprocessid", nodeId);
            this.getModel().setValue("alloprocessname", processes.getString("name"));
            List<Map<String, String>> list = new ArrayList<>(1);
            Map<String, String> map = new HashMap<>(16);
            map.put("id", processes.getString("id"));
            map.put("scope", "10");
            map.put("number", processes.getString("number"));
            map.put("name", processes.getString("name"));
            list.add(map);

            String s = SerializationUtils.toJsonString(list);
            this.getPageCache().put("alloprocessname", s);
        }
        // Editing a non-common rule loads the rows for the process dimension into the id and name
        // fields and the page cache.
        if (!isCommon && OperationStatus.EDIT == status) {
            QFilter filter = new QFilter("bizrule", "=", this.getModel().getValue("id"));
            filter.and(new QFilter("dimension", "=",
                    BizRuleUtil.getProcessDimensionId(((DynamicObject) this.getModel().getValue("model")).getLong("id"))));
            DynamicObjectCollection collection = QueryServiceHelper.query("bcm_bizrulealloprocess", "member", new QFilter[]{filter});
            if (collection != null && collection.size() > 0) {
                List<String> processIds = collection.stream().map(dy -> String.valueOf(dy.getLong("member")))
                        .collect(Collectors.toList());
                // processIds are parsed back to longs because the "in" filter on id needs numeric
                // values.
                List<Long> collect = processIds.stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());
                QFilter pfilter = new QFilter("id", "in", collect);
                DynamicObject[] processes = BusinessDataServiceHelper.load("bcm_processmembertree", "number,name", pfilter.toArray());
                List<String> processnames = Stream.of(processes).map(dy -> dy.getString("name")).collect(Collectors.toList());
                List<String> processNumberList = Stream.of(processes).map(dy -> dy.getString("number")).collect(Collectors.toList());
                // Marks the saved allocation as including a process that cannot take templates;
                // itemClick reads this flag to choose which confirm dialog to show.
                if(processNumberList.contains("EIRpt") || processNumberList.contains("ERAdj") || processNumberList.contains("RAdj") || processNumberList.contains("IRpt")){
                    this.getPageCache().put("isSpecialProcess","1");
                }

                String ids = String.join(",", processIds);
                String names = String.join(",", processnames);
                this.getModel().setValue("alloprocessid", ids);
                this.getModel().setValue("alloprocessname", names);
                List<Map<String, String>> list = new ArrayList<>(processes.length);
                for (int i = 0; i < processes.length; i++) {
                    DynamicObject dynamicObject = processes[i];
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", dynamicObject.getString("id"));
                    map.put("scope", "10");
                    map.put("number", dynamicObject.getString("number"));
                    map.put("name", dynamicObject.getString("name"));
                    list.add(map);
                }
                String s = SerializationUtils.toJsonString(list);
                this.getPageCache().put("alloprocessname", s);
                // The setValue calls above would otherwise mark the loaded rule as changed.
                this.getModel().setDataChanged(false);
            }
        }
        if (isCommon) {
            this.getView().setVisible(true, new String[]{"defaultimport"});
            // Common rules have no process picker and no runs template button, and a new common
            // rule defaults to defaultimport and iscommon set to true.
            this.getView().setVisible(false, new String[]{"alloprocessname", "btn_runs"});
            if (OperationStatus.ADDNEW == status) {
                this.getModel().setValue("defaultimport", true);
                this.getModel().setValue("iscommon", true);
            }
        } else {
            this.getView().setVisible(true, new String[]{"alloprocessname"});
            this.getView().setVisible(false, new String[]{"defaultimport"});
        }
        // RPT应用下执行类型不包含XSYN_ONLY
        if(ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId())){
            ComboEdit types = this.getControl("executetype");
            List<ComboItem> comboItemList = new LinkedList<>();
            BizRuleExecuteTypeEnum[] values = BizRuleExecuteTypeEnum.values();
            for (BizRuleExecuteTypeEnum  value: values){
                if(value != BizRuleExecuteTypeEnum.XSYN_ONLY){
                    comboItemList.add(new ComboItem(new LocaleString(value.getDescription()), value.getCode()));
                }
            }
            types.setComboItems(comboItemList);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        switch (event.getCallBackId()) {
            case "commitCallBack":
                // Only a Yes answer proceeds; any other result leaves the form unchanged.
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                    CodeEdit edit = getControl("codeedit_content");
                    CodeEdit debugEdit = getControl("codeedit_debug");
                    // Committing copies the debug text into the running-content editor and the
                    // "content" field, then saves with status COMMITED.
                    edit.setText(debugEdit.getText());
                    this.getModel().setValue("content", edit.getText());
                    this.getModel().setValue("runstatus", BizRuleRunStatusEnum.COMMITED.getIndex());
                    OperationResult operationResult = this.getView().invokeOperation("save");
                    // On failure, the first error or validation message is shown if there is one,
                    // otherwise a generic failure text, and the commit stops before logging or any
                    // further update.
                    if (!operationResult.isSuccess()) {
                        if (CollectionUtils.isNotEmpty(operationResult.getAllErrorOrValidateInfo())) {
                            this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("提交失败", "BizRuleEditPlugin_18", "fi-bcm-formplugin",new Object[0]));
                        }
                        return;
                    }
                    changeTabNameAndCachePageId(operationResult);
                    String number = (String) this.getModel().getValue("number");
                    // The name field is read as an OrmLocaleValue so the log gets the text for the
                    // current locale.
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("name");
                    String name = ormLocaleValue.getLocaleValue();
                    this.writeOperationLog(getOperationCommit(), number, name, getOperationStstusSuccess());

                    // 提交当前按钮个人配置的全局禁用
                    BizRuleUtil.globalDisableBizRule(((DynamicObject) this.getModel().getValue("model")).getString("id") ,this);
                    // 提交同时删除不允许分配模板的过程的规则模板关系
                    if(isHasSpecialProcess()){
                        DeleteServiceHelper.delete("bcm_brallocateentity",new QFilter[]{new QFilter("bizrule.id","=",this.getModel().getValue("id"))});
                        this.getPageCache().put("isSpecialProcess",null);
                    }
                    // 将对应业务模型状态更新为待计算
                    String modelId = (String) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
                    // The model id comes from the custom parameter when given, otherwise from the
                    // rule's model field.
                    BizRuleHelper.updateCalculateStatus(modelId != null ? modelId : ((DynamicObject) this.getModel().getValue("model")).getString("id"));

                }


                break;
            case "saveCallBack":
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                    OperationResult operationResult = this.getView().invokeOperation("save");
                    // Run before the success check, so the title and the parent cache are updated
                    // only if the save succeeded.
                    changeTabNameAndCachePageId(operationResult);
                    if (operationResult.isSuccess()) {
                        // Removes this rule's template allocations after a save confirmed in the
                        // warning dialog, and clears the flag.
                        DeleteServiceHelper.delete("bcm_brallocateentity",new QFilter[]{new QFilter("bizrule.id","=",this.getModel().getValue("id"))});
                        this.getPageCache().put("isSpecialProcess",null);
                        this.writeOperationLog(getOperationSave(), String.valueOf(this.getModel().getValue("number")), String.valueOf(this.getModel().getValue("name")), getOperationStstusSuccess());
                        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "BizRuleEditPlugin_9", "fi-bcm-formplugin",new Object[0]));
                    }
                }
                break;
            case "commitInfoCallBack":
                if (com.google.common.base.Objects.equal(event.getResult(), MessageBoxResult.Yes)) {
                    // A Yes here opens the normal commit confirmation, so a warned commit needs
                    // two confirmations before commitCallBack runs.
                    this.getView().showConfirm(ResManager.loadResFormat(ResManager.loadKDString("提交后调试版内容将会覆盖到运行版，确定提交？", "BizRuleEditPlugin_8", "fi-bcm-formplugin",new Object[0]), "BizRuleEditPlugin_8", "fi-bcm-formplugin",new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("commitCallBack", this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also called from beforeClosed, so the model holds the latest debug text when the form
     * closes.
     */
    private void updateDataToModel() {
        IDataModel model = this.getModel();
        CodeEdit debugEdit = (CodeEdit) this.getControl("codeedit_debug");
        String debugText = debugEdit.getText();
        model.setValue("debug", debugText);
    }

    private void updateDataToView() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        IDataModel model = this.getModel();
        // content and debug must be non-null in the model, since toString is called on them.
        String content = model.getValue("content").toString();
        CodeEdit edit = this.getControl("codeedit_content");
        edit.setText(content);
        String debug = model.getValue("debug").toString();
        CodeEdit debugEdit = this.getControl("codeedit_debug");
        // A new rule shows a hint comment instead of its stored debug text, so beforeItemClick
        // ignores text changes on new forms.
        debugEdit.setText(OperationStatus.ADDNEW.equals(status) ? ResManager.loadKDString("//如需写注释，请在每行以“//”开头。", "BizRuleEditPlugin_15", "fi-bcm-formplugin",new Object[0]) : debug);

        // Cached after setText so the baseline matches exactly what the editor shows.
        this.getPageCache().put("debugEditContent", debugEdit.getText());
    }

    /**
     * True hides the save and execute buttons and false shows them.
     */
    private void SetStatu(boolean eable) {
        String[] btnItem = new String[]{"bar_save", "bar_excute"};
        for (String btn : btnItem) {
            this.getView().setVisible(!eable, btn);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Every F7 list is limited to the rule's current model.
        long modelId = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
        QFilter filter = new QFilter("model", "=", modelId);
        if ("scenarios".equals(name)) {
            filter.and("isleaf", "=", Boolean.valueOf(true));
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        } else if ("periods".equals(name)) {
            filter.and("isleaf", "=", Boolean.valueOf(true));
            // Periods must be leaf members, and the relative members CurrentPeriod and LastPeriod
            // are excluded.
            filter.and("number", "not in", new String[]{"CurrentPeriod", "LastPeriod"});
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        } else if ("scatalog".equals(name)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // QFilter.and returns the filter, so the root scenario catalog is excluded inline,
            // with single selection.
            param.getListFilterParameter().setFilter(filter.and("number", "!=", "root"));
            param.setMultiSelect(false);
        } else if ("catalog".equals(name)) {
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
            param.setMultiSelect(false);
        } else if ("alloprocess".equals(name)) {
            filter.and("isleaf", "=", Boolean.valueOf(true));
            ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            param.getListFilterParameter().setFilter(filter);
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The debug text is copied into the model before closing.
        updateDataToModel();
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // If the opener passed a listPageID, that list view is refreshed: each plugin implementing
        // IRefreshList reloads, then the form action is sent so the client gets the update; if the
        // page is gone, nothing happens.
        String listPageID = map.getOrDefault("listPageID", "").toString();
        if (StringUtils.isNotEmpty(listPageID)) {
            IFormView listView = this.getView().getMainView().getView(listPageID);
            if (listView != null) {
                FormViewPluginProxy pluginProxy = listView.getService(FormViewPluginProxy.class);
                pluginProxy.getPlugIns().forEach((p) -> {
                    if (IRefreshList.class.isAssignableFrom(p.getClass())) {
                        IRefreshList.class.cast(p).refreshList();
                    }
                });
                this.getView().sendFormAction(listView);
            }
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Entity number used by writeLog to tag log entries.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
        // Logs through the platform log service, tagged with the rule's model id and this form's
        // entity type name.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, ((DynamicObject) this.getModel().getValue("model")).getLong(
                "id"), this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    /**
     * Builds "number name,opName+result", e.g. number "R01", name "Alloc", opName "保存", result
     * "成功" gives "R01 Alloc,保存成功".
     */
    public void writeOperationLog(String opName, String objNumber, String objName, String result) {
        writeLog(opName, objNumber + " " + objName + "," + opName + result);
    }
}
