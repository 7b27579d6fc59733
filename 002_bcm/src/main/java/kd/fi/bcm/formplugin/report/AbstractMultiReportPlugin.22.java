package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.spread.datacollect.OrgDCContext;

import org.apache.commons.collections.CollectionUtils;

/**
 * 多维报表base class
 *
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

    /**
     * Dispatches every confirm box on this page by callback id. The period check runs once up
     * front, and each branch that would save reads it. Every id is compared literal-first except
     * the closeTab prefix test, which calls startsWith on the id, so the id must not be null.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // 判断当前组织数据期间是否不可保存
        boolean periodCanNotSave = checkPeriodCanNotSave();
        String callBackId = e.getCallBackId();
        if (("change_confirm").equals(callBackId) || ("change_confirm_refresh").equals(callBackId)){
            // Set only after a save is started. The close-page step below then runs only when the
            // user declined to save.
            boolean isClearChangeStatus = false;
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Returning here also skips the close-page step, so the page stays open with its
                // edits.
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。", "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                invokeSaveEvent();
                isClearChangeStatus = true;
            } else {
                // The refresh variant reloads the report and drops the unsaved edits. The plain
                // variant goes on with the value switch.
                if ("change_confirm_refresh".equals(callBackId)) {
                    loadReport();
                } else {
                    afterSwitchChangeValue(true);
                }
            }
            // When the page is closing and nothing was saved, clear the changed-cell state first,
            // then close.
            if (isTrueFlagInCache("isClosePageConfirm") && !isClearChangeStatus){
                updateCellValIsNotChangedState();
                getView().close();
            }
        } else if ("beforeChangeMember_confirmSave".equals(callBackId)) {
            if(e.getResult().equals(MessageBoxResult.Yes)){
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                this.invokeSaveEvent();
            }else{
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
            }
            // Cleared whichever button was pressed: after Yes the save has been invoked, and after
            // No the edits are ignored.
            this.setModified(false);
            // Holds a serialized pair of a field key and a value pair. Yes applies p2.p1 and No
            // applies p2.p2. It is removed afterwards so a later callback does not apply it again.
            String serStr = this.getPageCache().get("f7closeValue");
            if(serStr!=null && !serStr.isEmpty()){//单个报表关闭时取消修改切换成员
                Pair<String, Pair<Long, Long>> old2NewV = (Pair)deSerializedBytes(serStr);
                if(e.getResult().equals(MessageBoxResult.Yes)){
                    this.getModel().setValue((String)old2NewV.p1, ((Pair)old2NewV.p2).p1);
                }else{
                    this.getModel().setValue((String)old2NewV.p1, ((Pair)old2NewV.p2).p2);
                }
                this.getPageCache().remove("f7closeValue");
            }
            //切换表内成员
        } else if (callBackId.startsWith("beforeChangeMember_confirmSave_closeTab")) {
            // The id must have the form "prefix,tabKey". Without a comma, index 1 throws. A key
            // that itself contains a comma is cut at that comma.
            String key = callBackId.split(",")[1];
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // Both values are put in the cache before invokeSaveEvent, so they are already
                // present while the save runs.
                this.getPageCache().put("is_confirmsave_closetab", "true");
                this.getPageCache().put("confirmsave_tabkey", key);
                this.invokeSaveEvent();
            } else {
                cacheTrueOrFalseFlag("isIgnoreChangeSaved", true);
                // The modified flag is reset before closeTab(key) runs.
                this.setModified(false);
                closeTab(key);
            }
        } else if ("confirm_allcompletereport".equals(callBackId)) {
            //一键标记已编制（如果存在未编制的报表先自动生成报表再执行标记已编制）确认框回调事件
            List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesAllCompleteReport"), List.class);
            List<Long> unsavereports = new ArrayList<>();
            //单项目多报表，新增没有生成任务的报表并执行相应操作
            this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            for (String notsave: notSaveTabName){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Reports in UNWEAVE, WEAVING or BACK move to COMPLETE.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK}, ReportStatusEnum.COMPLETE);
            setOperationLog(operationResult);
            setReportStausBar(null);
            controlSpreadStyle(null);
        } else if ("confirm_alltaskcompleted".equals(callBackId)) {
            //一键任务完成确认框回调事件
            List<String> notSaveTabName = SerializationUtils.fromJsonString(this.getPageCache().get("unsaveReportNamesTaskCompleted"), List.class);
            String savereports = this.getPageCache().get("saveReportIdsTaskCompleted");
            List<Long> savereportIds = null;
            if (savereports != null){
                savereportIds = SerializationUtils.fromJsonString(savereports, List.class);
            }
            List<Long> unsavereports = new ArrayList<>();
            //单项目多报表，新增没有生成任务的报表并执行相应操作
            this.SaveNewReport(notSaveTabName, unsavereports, ReportStatusEnum.WEAVING);
            OperationResult operationResult = new OperationResult();
            for (String notsave: notSaveTabName){
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setLevel(ErrorLevel.Error);
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s :报表未编制，已自动生成报表并执行对应操作。", "AbstractMultiReportPlugin_118", "fi-bcm-formplugin", new Object[0]), notsave));
                operationResult.addErrorInfo(operateErrorInfo);
            }
            // Unlike the branch above, UNWEAVE is not accepted and COMPLETE is.
            allCompleteUpdateStatus(operationResult, new ReportStatusEnum[]{ReportStatusEnum.WEAVING, ReportStatusEnum.BACK, ReportStatusEnum.COMPLETE}, ReportStatusEnum.COMPLETE);
            if (savereportIds != null){
                // Merges the ids saved earlier with those just generated, so both sets are marked
                // complete together.
                unsavereports.addAll(savereportIds);
            }
            //除自动生成报表的提示外没有其他错误信息
            if (operationResult.getAllErrorOrValidateInfo().size() == notSaveTabName.size()) {
                // Joins or starts a transaction. The nested try/finally closes it on every path. A
                // failure on close is attached as suppressed to the first error instead of
                // replacing it.
                TXHandle tx = TX.required();
                Throwable txError = null;
                try {
                    try {
                        MyTaskStatusHelper.completeOrUndo4Report("itemmark", unsavereports.toArray(new Long[unsavereports.size()]), false);
                    } catch (Throwable ex) {
                        // Marked for rollback before rethrowing, so closing the handle does not
                        // commit. Only the message is carried into the KDBizException.
                        tx.markRollback();
                        throw new KDBizException(ex.getMessage());
                    }
                } catch (Throwable thrown) {
                    txError = thrown;
                    throw thrown;
                } finally {
                    if (tx != null) {
                        if (txError != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeError) {
                                txError.addSuppressed(closeError);
                            }
                        } else {
                            tx.close();
                        }
                    }

                }
                // Reached only when completion did not throw.
                deleteAndNotRefreshTree();
                updatetaskButton("btn_alltaskcompleted");
                initBtnState();

                // Success logs are written only for the ids saved earlier, not for the generated
                // ones.
                if (CollectionUtils.isNotEmpty(savereportIds)) {
                    for (Long key: savereportIds){
                        super.writeSuccessLogWithEntityNumber("bcm_taskstatus", ResManager.loadKDString("任务完成", "AbstractMultiReportPlugin_104", "fi-bcm-formplugin", new Object[0]), String.valueOf(key));
                    }
                }
            }
        } else if ("dataCollect_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            actionDataCollect();
        } else if ((("datacollectlog")).equals(callBackId) && MessageBoxResult.CUSTOM.equals(e.getResult())
                && (("clickthis")).equals(e.getCustomVaule())) {
            String pageId;
            IFormView formView;
            IFormView mainPageView = this.getView().getMainView();
            // The page id is derived from the main view's page id, so each main view has at most
            // one log page. If that page is open it is reused.
            pageId = ("datacollectlog") + mainPageView.getPageId();
            formView = mainPageView.getView(pageId);

            if (formView != null) {
                formView.activate();
                formView.getFormShowParameter().setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                formView.getFormShowParameter().setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                IDataModel imodel = formView.getModel();
                // The model is rebuilt between beginInit and endInit, after the custom params are
                // replaced.
                imodel.beginInit();
                imodel.createNewData();
                formView.updateView();
                imodel.endInit();
                // Pushes the other view's pending actions to the client through this view.
                this.getView().sendFormAction(formView);
            } else {
                ListShowParameter parameter = new ListShowParameter();
                parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
                parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
                parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
                parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
                parameter.setBillFormId("bcm_datacollectlog");
                parameter.setPageId(pageId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCaption(ResManager.loadKDString("执行日志列表", "DataCollectLogPlugin_0", "fi-bcm-formplugin", new Object[0]));
                IFormView appPageView = this.getView().getParentView();
                appPageView.showForm(parameter);
                this.getView().sendFormAction(appPageView);
            }
        } else if (("datacollect_redirect").equals(callBackId) && MessageBoxResult.CUSTOM.equals(e.getResult())
                && (("clickthis")).equals(e.getCustomVaule())) {
            // Unlike the log branch, there is no check for an already open page with this id.
            String pageId;
            IFormView mainPageView = this.getView().getMainView();
            pageId = ("datacollect_redirect") + mainPageView.getPageId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(this.getModelId()));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.SCENARIO));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.YEAR));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), this.getCurrentReportCommonParam("id").get(DimTypesEnum.PERIOD));
            parameter.setFormId("bcm_datacollection");
            parameter.setPageId(pageId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getOpenStyle().setTargetKey("_submaintab_");
            parameter.setStatus(OperationStatus.EDIT);
            IFormView appPageView = this.getView().getParentView();
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        } else if ((("allClean")).equals(callBackId) && MessageBoxResult.Yes.equals(e.getResult())) {
            callBackAllClean();
        }
        else if("before_convert_change_confirm".equals(callBackId)){
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                if (periodCanNotSave) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // The flag is cached before the save. Choosing No runs the conversion without
                // saving.
                cacheTrueOrFalseFlag("before_convert_change_confirm", true);
                invokeSaveEvent();
            } else {
                doConvert();
            }
        } else if("clear_member".equals(callBackId)) {
            // 清除成员无需处理
        }
        else if ("datacollect_callback".equals(callBackId)) {
            if(MessageBoxResult.Yes.equals(e.getResult())){
                OrgDCContext msg = doDataCollect();
                // A null context is reported as a fetch timeout, and nothing else runs.
                if (msg == null) {
                    getView().showTipNotification(ResManager.loadKDString("取数超时", "AbstractMultiReportPlugin_119", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                // 视图保存方式是"按维度保存"
                if(getTemplateModel().isSaveByDim()){
                    execBizRule();
                    refreshReport();
                }
                updateClientSpreadValues();
                ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
                reportStyleHandle.statusControl(false);
                // The text is passed as "success!fail", for example "5!1".
                showCalculateTips(msg.getSuccessacctSum() +"!"+msg.getFailacctSum());
                setRefreshListFlag();
                invokeSaveSpreadJsonAfterCalculate();
            }
        }
        else if("forceReleaseMutex".equals(callBackId)){
            String mutexCacheKey = this.getMutexKey();
            // If the release fails, nothing changes and no tip is shown. On success this page
            // takes the mutex for itself.
            boolean success = getAppCacheMutexRequestService().releaseMutexLock(mutexCacheKey, false);
            if(success){
                lockToolbar(true);
                lockSheet(false);
                getAppCacheMutexRequestService().requestMutex(mutexCacheKey);
                setLocalMutexKey(mutexCacheKey);
                getView().showTipNotification(ResManager.loadKDString("已成功强制解锁。", "AbstractMultiReportPlugin_120", "fi-bcm-formplugin", new Object[0]));
            }
        } else if ("shortcutchgcallback".equals(callBackId)) {
            // The value is ";"-separated, and its first element is passed as the scheme argument.
            // A missing cache entry throws at split.
            String values = getPageCache().get("shortcutchangevalue");
            String[] value = values.split(";");
            // After Yes the cached value is kept, because only the No path removes it.
            if(MessageBoxResult.Yes.equals(e.getResult())){
                this.invokeSaveEvent();
            }else {
                //试算平衡及快捷菜单页面切换成员
                loadReportDataSelectScheme(value[0], true);
                this.setModified(false);
                this.getPageCache().remove("shortcutchangevalue");
            }
        } else if ("defaultMember_deleted".equals(callBackId)) {
            // 默认视图已被删除成员框回调..
            getView().close();
        }

    }



}
