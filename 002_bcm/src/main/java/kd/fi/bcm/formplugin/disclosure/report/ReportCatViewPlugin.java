/*
 * Shows a disclosure report for viewing in an embedded WebOffice control. On new data it reads the
 * model and report ids from the form's custom params, fills the parameter F7 fields and runs
 * report generation by chapter. It then opens the stored document, or a blank Word document when
 * there is no docurl, and sets the flow buttons from the report's status and archive flags.
 * Toolbar clicks open a base-info modal, download the document, or open a confirmation modal whose
 * callback id ends in a letter for the flow operation. closedCallBack reads that letter, passes it
 * to ReportFlowStatusHelper and refreshes the buttons.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.util.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.util.ReportF7Utils;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 *@Description: 披露查看
 */
public class ReportCatViewPlugin extends AbstractBaseDMFormPlugin implements UploadListener, WebOfficeDataListener{

  private final static String btn_save = "btn_save";
  private final static String btn_baseinfo = "btn_baseinfo";
  private static final String baritemap = "baritemap";
  private static final String btn_download = "btn_download";
  private static final String btn_exit = "btn_exit";
  private static final String ctl_model = "model";
  /**
   * Custom-param key for the report id; getReportId reads it, and modifyBaseInfo passes it on to
   * the base-info form under the same key.
   */
  private static final String PARAM_Report_ID = "report_id";
  private static final String weboffice_ap = "webofficeap";
  /**
   * Action id of the base-info modal's close callback, matched in closedCallBack.
   */
  private static final String report_baseinfor_closed = "report_baseinfor_closed";


  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners("toolbarap");
    // 注册weboffice监听上传
    WebOffice webOffice = this.getControl(weboffice_ap);
    // The data-listener callbacks at the end of the class take no action, so only the upload
    // registration can have an effect here.
    webOffice.addUploadListener(this);
    webOffice.addDataListener(this);
  }



  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // Copies the caller's appId custom parameter onto the form's own show parameter.
    this.getView().getFormShowParameter().setAppId((String)getView().getFormShowParameter().getCustomParam("appId"));
    // Order matters: generation runs before openReportDoc loads docurl, and openReportDoc caches
    // reportname, which updateReportStatus later reads. initFlowButton runs after openReportDoc,
    // so it sets whether btn_save is enabled after openReportDoc may have hidden it.
    initModel();
    initParamsF7();
    initGetLasestReport();
    initWebOfficeAp();
    openReportDoc();
    initFlowButton();
    showPermTip();
  }

  private void showPermTip() {
    // Any non-empty result from checkReportPerm counts as no permission; only a tip is shown and
    // nothing is disabled here.
    if(!StringUtil.isEmptyString(checkReportPerm())){
      getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case btn_baseinfo:
        modifyBaseInfo();
        break;
      case btn_download:
        downloadReport();
        break;
      //流程按钮
      case "btn_submit":
      case "btn_back":
      case "btn_audit":
      case "btn_unaudit":
      case "btn_archiver":
      case "btn_cancelarchiver":
        if(!StringUtil.isEmptyString(checkReportPerm())){
          getView().showTipNotification(ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
          return;
        }
        updateReportStatus(itemKey);
        break;
      default:
        break;
    }
  }

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    String actionId = evt.getActionId();
    //处理流程状态变动回调
    if(actionId.startsWith("updateReportStatuscallBackId_") && evt.getReturnData() != null && evt.getReturnData() instanceof Map){
      Map<String,String> returnData = (Map<String, String>) evt.getReturnData();
      String remark = returnData.get("remark");
      // Splitting "updateReportStatuscallBackId_C" on "_" gives "C" at index 1, the letter
      // updateReportStatus appends for audit.
      String opType = evt.getActionId().split("_")[1];

      Long reportId = getReportId();
      try {
        // On success the buttons are refreshed and the method returns. On a KDBizException the
        // message is shown and execution falls through to the switch, which has no case for this
        // action id.
        ReportFlowStatusHelper.updateFlowStatus(reportId, opType, remark);
        initFlowButton();
        getView().showSuccessNotification(ResManager.loadKDString("流程操作成功。", "ReportEditPlgin_6", "fi-bcm-formplugin", new Object[0]));
        return;
      } catch (KDBizException e) {
        getView().showMessage(e.getMessage());
      }
    }

    Object returnData = getReturnData(evt);
    switch (actionId) {
      case report_baseinfor_closed:
        // A non-null return from the base-info form is taken as a saved change; a null return
        // shows nothing.
        if (returnData != null) {
          getView().showSuccessNotification(ResManager.loadKDString("修改成功。", "ReportBaseInfor_0", "fi-bcm-formplugin", new Object[0]));
        }
        break;
      default:
        break;
    }
  }

  /**
   * 修改基本信息
   */
  private void modifyBaseInfo() {
    // Opens the base-info form modally, passing the model id, the caller's reportperm param and
    // the report id; its close is handled under report_baseinfor_closed.
    FormShowParameter fsp = new FormShowParameter();
    fsp.setParentPageId(this.getView().getPageId());
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    CloseCallBack closeCallBack = new CloseCallBack(this, report_baseinfor_closed);
    fsp.setCloseCallBack(closeCallBack);
    fsp.setCaption(ResManager.loadKDString("基本信息", "ReportEditPlgin_0", "fi-bcm-formplugin", new Object[0]));
    fsp.setFormId("fidm_report_baseinfo");
    fsp.setCustomParam("modelId", this.getDmModelId());
    fsp.setCustomParam("reportperm",this.getView().getFormShowParameter().getCustomParam("reportperm"));
    Long rportId = this.getReportId();
    fsp.setCustomParam(PARAM_Report_ID, rportId);
    this.getView().showForm(fsp);
  }

  /**
   * 下载报告
   */
  private void downloadReport() {
    String errInfo = ResManager.loadKDString("打印报告失败。", "DmMyReportListPlugin_1", "fi-bcm-formplugin", new Object[0]);
    List<Object> reports = new ArrayList<>();
    reports.add(getReportId());
    // Queries by report id. With no matching row the failure notification is shown; otherwise the
    // first row's docurl is expanded to a full attachment URL and sent to the client as a download
    // action.
    DynamicObjectCollection docs = QueryServiceHelper.query("fidm_report", "docurl,template.id", new QFilter("id",  "in", reports).toArray());
    if (docs.size() == 0) {
      getView().showErrorNotification(errInfo);
    } else {
      String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("docurl"));
      this.getView().getService(IClientViewProxy.class).addAction("download",docUrl);
    }
  }

  /**
   * 流程状态变动
   * @param opKey
   */
  private void updateReportStatus(String opKey) {
    // Filled by openReportDoc. If that returned early because the report id was null, this is null
    // and String.format prints "null" in the message.
    String reportname = this.getView().getPageCache().get("reportname");
    StringBuilder info = new StringBuilder(16);
    // One letter per operation is appended: submit A, back B, audit C, unaudit D, archive E,
    // cancel archive F. closedCallBack reads the letter back from the id.
    StringBuilder callBackId = new StringBuilder("updateReportStatuscallBackId_");
    if("btn_submit".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行提交，是否继续？", "DmMyReportListPlugin_2", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("A");
    }else if("btn_back".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行打回，是否继续？", "DmMyReportListPlugin_3", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("B");
    }else if("btn_audit".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行审核，是否继续？", "DmMyReportListPlugin_4", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("C");
    }else if("btn_unaudit".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反审核，是否继续？", "DmMyReportListPlugin_5", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("D");
    }else if("btn_archiver".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行归档，是否继续？", "DmMyReportListPlugin_6", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("E");
    }else if("btn_cancelarchiver".equals(opKey)){
      info.append(String.format(ResManager.loadKDString("您正在对名称为 %s 的报告进行反归档，是否继续？", "DmMyReportListPlugin_7", "fi-bcm-formplugin", new Object[0]), reportname));
      callBackId.append("F");
    }

    // itemClick only calls this with the six keys matched above, so info and the callback letter
    // are always set at this point.
    FormShowParameter formShowParameter = new FormShowParameter();
    formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
    formShowParameter.setFormId("fidm_flowcommitpage");
    formShowParameter.setCustomParam("info",info.toString());
    formShowParameter.setCaption(ResManager.loadKDString("操作确认", "DmMyReportListPlugin_20", "fi-bcm-formplugin", new Object[0]));
    CloseCallBack callBack = new CloseCallBack(this,callBackId.toString());
    formShowParameter.setCloseCallBack(callBack);
    this.getView().showForm(formShowParameter);
  }

  private void initModel() {
    Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
    this.setValue("model",modelId);
    // The model field is filled from KEY_MODEL_ID and locked so it cannot be edited.
    this.getView().setEnable(Boolean.FALSE, "model");
  }
  /**
   * 初始化参数项
   */
  private void initParamsF7() {
    Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
    ReportF7Utils.initParamsF7(modelId, getReportId(),this);

  }
  /**
   * 调用接口生成最新报告
   */
  private void initGetLasestReport() {
    DmReportGenerateHelper.generateReportByChapter(getReportId());
  }

  /**
   * 初始化weboffice控件
   */
  public void initWebOfficeAp() {
    WebOffice webOffice = this.getControl(weboffice_ap);
    //显示菜单
    webOffice.setMenubar(true);
    //隐藏标题
    webOffice.setTitlebar(false);
    //显示工具栏
    webOffice.setToolbars(true);
    webOffice.setCaption(ResManager.loadKDString("报告编辑", "ReportEditPlgin_8", "fi-bcm-formplugin", new Object[0]));
    // Sends the control settings above to the client.
    this.getView().updateView();
  }

  private void initFlowButton() {
    // Visibility by status: "1" shows submit; "2" shows back and audit; "3" shows unaudit and
    // archive. Each of these also needs isarchived "5", while cancel archive needs status "3" with
    // isarchived "4". Save is enabled only in status "1".
    DynamicObject report = QueryServiceHelper.queryOne("fidm_report","id,status,isarchived", new QFilter("id", "=", getReportId()).toArray());
    // When no report row matches, all buttons keep their current visibility.
    if(Objects.isNull(report)) return;
    String status = report.getString("status");
    String isarchived = report.getString("isarchived");
    this.getView().setVisible("1".equals(status) && "5".equals(isarchived),"btn_submit");
    this.getView().setVisible("2".equals(status) && "5".equals(isarchived),"btn_back");
    this.getView().setVisible("2".equals(status) && "5".equals(isarchived),"btn_audit");
    this.getView().setVisible("3".equals(status) && "5".equals(isarchived),"btn_unaudit");
    this.getView().setVisible("3".equals(status) && "5".equals(isarchived),"btn_archiver");
    this.getView().setVisible("3".equals(status) && "4".equals(isarchived),"btn_cancelarchiver");
    this.getView().setEnable(Boolean.valueOf("1".equals(status)),"btn_save");
  }
  public Long getDmModelId() {
    return (Long) this.getFormCustomParam("KEY_MODEL_ID");
  }

  private Long getReportId() {
    return (Long) this.getFormCustomParam(PARAM_Report_ID);
  }

  private void openReportDoc() {
    Long reportId = getReportId();
    // A null report id returns before anything is loaded, so reportname is never cached.
    if(Objects.isNull(reportId)) return;
    DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fidm_report", "name,docurl,isedit");
    String isedit = report.getString("isedit");
    // Any isedit other than "0", null included, hides the save button.
    if(!"0".equals(isedit)){
      this.getView().setVisible(false,"btn_save");
    }

    String docUrl =  report.getString("docurl");
    String docName = report.getString("name");
    this.getView().getPageCache().put("reportname",docName);

    WebOffice webOffice = this.getControl(weboffice_ap);
    try {
      // A non-empty docurl opens the existing document; otherwise a new blank Word document is
      // opened with the same menu, title and toolbar settings.
      if (StringUtils.isNotEmpty(docUrl)){
        openUrl(docUrl,docName);
      } else {
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        webOffice.openNew(WebOfficeFileType.word);
      }


    } catch (Exception e) {
      // Any failure while opening is logged and rethrown as a KDBizException with an empty error
      // code.
      log.error(ResManager.loadKDString("打开weboffice异常", "ReportEditPlgin_13", "fi-bcm-formplugin", new Object[0]), e);
      throw new KDBizException(e, new ErrorCode("", e.getMessage()));
    }
  }
  private void openUrl(String fileUrl,String fileName) {
    String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
    // An empty full URL leaves the control with no document opened.
    if(org.apache.commons.lang.StringUtils.isEmpty(docUrl)){
      return;
    }
    //此编码是为了解决文档名称包含特殊字符问题
    String encode = "";
    try {
      encode = URLEncoder.encode(fileName, "utf-8");
    } catch (UnsupportedEncodingException ex) {
      log.info(ex.getMessage());
    }
    // Replaces the raw name inside the URL with its encoded form. For example, "Q1 report" becomes
    // "Q1+report", because URLEncoder turns a space into "+". This only changes the URL if the
    // name appears literally in it.
    docUrl = docUrl.replace(fileName, encode);

    WebOffice webOffice = this.getControl(weboffice_ap);
    webOffice.open(docUrl);
  }

  /**
   * Required by WebOfficeDataListener; this callback and the ones below take no action.
   */
  @Override
  public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {

  }

  @Override
  public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

  }

  @Override
  public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

  }

  @Override
  public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

  }

  @Override
  public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {

  }

  @Override
  public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {

  }

  @Override
  public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {

  }
}
