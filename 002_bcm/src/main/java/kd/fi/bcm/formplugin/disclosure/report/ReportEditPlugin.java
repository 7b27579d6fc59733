/*
 * Hosts online editing of a disclosure report, one chapter at a time, in an embedded WebOffice
 * word editor, with the report's chapters listed in three tree views, one per tab (all, draft,
 * finalized). Changing chapter, tab, refreshing or exiting does not act at once. The plugin first
 * asks WebOffice whether the open document changed. The answer arrives in
 * onGetDocChangeCheckResult, which either proceeds or shows a confirmation that confirmCallBack
 * completes on Yes. Shared state lives in the page cache: the open and pending tree node and tab,
 * each chapter's finalized flag, the pending toolbar operation, the report's isedit value and a
 * map of modify flags. Saving uploads the document through WebOffice; afterUpload then stores the
 * chapter's new URL and regenerates the report from its chapters.
 */
package kd.fi.bcm.formplugin.disclosure.report;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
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
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.common.enums.disclosure.MyReportStatusEnum;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.util.DmReportGenerateHelper;
import kd.fi.bcm.formplugin.disclosure.util.ReportChapterHelper;
import kd.fi.bcm.formplugin.disclosure.util.ReportF7Utils;
import kd.fi.bcm.formplugin.disclosure.util.WebOfficeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 披露报告在线编辑窗体
 *
 */
public class ReportEditPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener,
        UploadListener, WebOfficeDataListener, TabSelectListener{
    /**
     * Registers this plugin as click listener on all three chapter trees, so treeNodeClick
     * receives clicks from whichever tab is shown.
     */
    @Override
    public void initialize() {
        super.initialize();
        TreeView treeView = (TreeView) getView().getControl(chapter_treeview_all);
        treeView.addTreeNodeClickListener(this);
        TreeView treeView2 = (TreeView) getView().getControl(chapter_treeview_draft);
        treeView2.addTreeNodeClickListener(this);
        TreeView treeView3 = (TreeView) getView().getControl(chapter_treeview_finalize);
        treeView3.addTreeNodeClickListener(this);
    }
    /**
     * Toolbar item keys; btn_refresh and btn_exit also serve as confirm callback ids and as values
     * stored under OPERATION.
     */
    private static final String btn_save = "btn_save",
            btn_finalize = "btn_finalize",
            btn_draft = "btn_draft",
            btn_copy = "btn_copy",
            btn_baseinfo = "btn_baseinfo",
            baritemap = "baritemap",
            btn_download = "btn_download",
            btn_export = "btn_export",
            btn_refresh = "btn_refresh",
            btn_exit = "btn_exit";
    /**
     * The *_SELECTNODE and *_SELECTTAB keys hold the node and tab whose document is open; the
     * *_NEW keys hold the node and tab the user picked while a confirmation is still pending.
     */
    private static final String ctl_model = "model",
            MODELTYPE = "modeltype",
            PARAM_TEMPLATEID = "template_id",
            PARAM_Report_ID="report_id",
            KEY_DESIGN_TEMPLATE_ID = "KEY_DESIGN_TEMPLATE_ID",
            PARAM_TEMPLATENAME = "fileName",
            KEY_DESIGN_SELECTNODE = "KEY_DESIGN_SELECTNODE",
            KEY_DESIGN_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW",
            KEY_DESIGN_SELECTTAB = "KEY_DESIGN_SELECTTAB",
            KEY_DESIGN_SELECTTAB_NEW = "KEY_DESIGN_SELECTTAB_NEW",
            BTN_CLICK_CHAPTER_TAB = "btn_click_chapter_tab",
            BTN_CLICK_CHAPTER = "btn_click_chapter";

    private static final String New_Report_ID="new_report_id";

    private static final String Report_Name="Report_Name";

    /**
     * JSON of chapter id to finalized flag, rewritten by refreshChapterTree; after the JSON round
     * trip the keys are strings, which is why lookups use chapterId + "".
     */
    private static final String Report_Chapters_StatusMap = "Report_Chapters_StatusMap";//存储当前报告所有章节的状态


    private static final String MODIFIER = "modifier";
    private static final String MODIFYTIME = "modifytime";
    /**
     * Page cache key for the report's isedit value; setBtnSaveVisiable allows saving only when it
     * is "0".
     */
    private static final String REPORT_ISEDIT = "isedit";


    /** 缓存思路，实现用户编辑word文档后的随行操作 */
    // 报告修改标志
    private static final String IS_MODIFY = "is_modify";
    // 报告内容修改标志
    private static final String MODIFY_WORD = "modify_word";
    /**
     * In-memory copy of the modify flags, keyed by operation key or MODIFY_WORD, true when the
     * document was reported changed; loaded lazily by getModifyMap and mirrored to the page cache
     * under IS_MODIFY.
     */
    private Map<String, Boolean> modifyMap;// 操作-是否修改
    /**
     * Holds the refresh or exit key whose doc-change check is pending; when it is absent,
     * onGetDocChangeCheckResult treats the result as coming from a tree click.
     */
    private static final String OPERATION = "operation";

    private static final String chapter_treeview_all = "chapter_treeview_all";//章节树
    private static final String chapter_treeview_draft = "chapter_treeview_draft";//草稿章节树
    private static final String chapter_treeview_finalize = "chapter_treeview_finalize";//定稿章节树
    /**
     * Tab keys chapter_all, chapter_draft and chapter_finalize map to the three tree views through
     * getChapterTreeName; the last two keys are unused callback ids here.
     */
    private static final String ctl_tab_report_chapter = "tabap",
            ctl_tab_chapter_all = "chapter_all",
            ctl_tab_chapter_draft = "chapter_draft",
            ctl_tab_chapter_finalize = "chapter_finalize",
            weboffice_ap = "webofficeap",
            report_baseinfor_closed="report_baseinfor_closed",
            report_copy_closedcallback = "report_copy_closedcallback";

    /**
     * Without the WebOffice data listener, onGetDocChangeCheckResult would never run and refresh,
     * exit and chapter switching would stall after asking isDocChanged.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Tab tab = (Tab) this.getControl(ctl_tab_report_chapter);
        tab.addTabSelectListener(this); // 捕获点击切换页签事件
        WebOffice webOffice = (WebOffice) this.getControl(weboffice_ap);
        webOffice.addUploadListener(this);
        webOffice.addDataListener(this); // 监听程序


    }

    /**
     * 初始化
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Order matters: refreshChapterTree caches the status map and focuses the first chapter
        // before openReportChapterDoc reads the focus, and checkReportStatus caches isedit before
        // refreshIsCheckItemBtn reads it through setBtnSaveVisiable.
        super.afterCreateNewData(e);
        //初始化appid
        this.getView().getFormShowParameter().setAppId((String) this.getView().getFormShowParameter().getCustomParam("appId"));
        // Stores the model id in the page cache and shows it locked in the model field.
        initModel(); // 初始化模型
        initParamsF7(); // 初始化参数
        initTemplate();
        refreshChapterTree(getCurrentTab());
        getLatestReport();  //获取最新报告
        initWebOfficeAp();
        checkReportStatus();//被禁用报告无法编辑
        refreshIsCheckItemBtn();//设置定稿、改为草稿按钮的可见性
        openReportChapterDoc();//打开当前章节文档
    }


    /**
     * 菜单条点击前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String key = evt.getItemKey();
        // Refresh and exit only record the key and ask WebOffice whether the document changed; the
        // actual refresh or close happens in onGetDocChangeCheckResult or, after a confirmation,
        // in confirmCallBack.
        switch (key) {
            case btn_refresh:
            case btn_exit:
                getPageCache().put(OPERATION, key);
                ((WebOffice) this.getControl(weboffice_ap)).isDocChanged();
                break;
            case btn_save:
            case btn_finalize:
            case btn_draft:
                // A non-empty result from checkReportPerm means no write permission; cancelling
                // here keeps itemClick from running for save, finalize and draft.
                if(!StringUtil.isEmptyString(checkReportPerm())) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        switch (itemKey) {
            // The document is written first and the report's modifier and modify time are stamped
            // afterwards.
            case btn_save:
                saveReportChapterDoc();
                updateReportModifyInfor();
                break;

            // Finalize and draft share one toggle, since the chapter's cached status decides which
            // way it flips.
            case btn_finalize:
            case btn_draft:
                setCurrReportChapterStatus();
                updateReportModifyInfor();
                break;
            case btn_download:
                downloadReport();
                break;
            default:
                break;
        }
    }



    /**
     * 树节点点击事件监听
     *
     * @param evt 事件
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // A click on the node whose document is already open does nothing; any other click
        // requests a change check, and onGetDocChangeCheckResult then opens the clicked chapter or
        // asks for confirmation.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case chapter_treeview_all:
            case chapter_treeview_draft:
            case chapter_treeview_finalize:
                if (checkChangeChapter()) {
                    return;
                }
                ((WebOffice) this.getControl(weboffice_ap)).isDocChanged();
                break;
            default:
                break;
        }
    }


    /**
     * 确认回调
     *
     * @param evt 对话框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Each case proceeds only when the result is Yes; any other answer leaves the open
        // chapter, tab and modify flags as they were.
        super.confirmCallBack(evt);
        String key = evt.getCallBackId();
        switch (key) {
            case btn_refresh:
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }
                refreshPage();
                break;
            case btn_exit:
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }
                cleanDataCache();
                this.getView().close();
                break;
            case BTN_CLICK_CHAPTER_TAB:
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }
                // Switches to the pending tab, records it as current and rebuilds its tree, which
                // focuses that tab's first chapter; the modify flags are then cleared and that
                // chapter's document opened.
                activeTab(getSelectTabNewCache());
                this.setSelectTabCache(getSelectTabNewCache());
                refreshChapterTree(getSelectTabNewCache());
                refreshByClickChapter();
                refreshIsCheckItemBtn();
                break;
            case BTN_CLICK_CHAPTER:
                if (!MessageBoxResult.Yes.equals(evt.getResult())) {
                    return;
                }
                // focusTreeNode also records the pending node as the open node, so the later
                // checkChangeChapter compares against it.
                focusTreeNode(getSelectNodeNewCache());
                refreshByClickChapter();
                refreshIsCheckItemBtn();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    //获取当前编辑的报告id
    private Long getReportId() {
        // Report id passed in by the caller; refreshChapterTree and checkReportStatus return early
        // when it is null.
        return (Long) this.getFormCustomParam(PARAM_Report_ID);
    }

    /**
     * 定稿按钮、改为草稿按钮 可见设置
     */
    private void refreshIsCheckItemBtn() {
        // No cached status map means no chapter statuses, and the buttons keep their current
        // visibility.
        String status = getPageCache().get(Report_Chapters_StatusMap);
        if(StringUtils.isEmpty(status)) {//为空说明没有章节状态
            return;
        }
        Map<String,Boolean> statusMap = SerializationUtils.fromJsonString(status, Map.class);

        Long chapterId = getSelectChapterId();
        // A null chapter id becomes the key "null" and finds no entry, so the tab default below
        // applies.
        Boolean aBoolean = statusMap.get(chapterId + "");

        // Example: chapter 101 with no entry shown on the finalized tab counts as finalized, so
        // finalize and save hide and draft shows; on the other tabs it counts as draft.
        if(aBoolean==null){//章节项为空

            //如果在定稿TAB页面，视为已定稿，否则视为草稿
            if("chapter_finalize".equals(getCurrentTab())){
                aBoolean = true;
            }else{
                aBoolean = false;
            }
        }
        getView().setVisible(!aBoolean,new String[]{"btn_finalize"});
        getView().setVisible(aBoolean,new String[]{"btn_draft"});

        //设置保存按钮
        getView().setVisible(!aBoolean,new String[]{"btn_save"});
        // May hide save again even when the chapter is a draft, if the report was set as not
        // editable.
        setBtnSaveVisiable();//如果报告已经被设置为无法保存的，则保存按钮隐藏
    }



    /**
     将当前章节的word文档以不留痕模式保存
     */
    private void saveReportChapterDoc() {
        // The chapter's name becomes the saved file name; a blank name stops the save with an
        // error.
        if (!checkSelectReportChapter()) {
            return;
        }
        Long chapterId = getSelectChapterId();
        //保存word 文档到最新的章节中
        DynamicObject dyn = QueryServiceHelper.queryOne("fidm_chapter", "name", new QFilter("id", "=", chapterId).toArray());
        String fileName = dyn.getString("name");
        if (StringUtils.isBlank(fileName)) {
            this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "ReportDesignPlugin_16", "fi-bcm-formplugin", new Object[0]));
        } else {
            WebOffice webOffice = (WebOffice) this.getControl(weboffice_ap);
            String userName = RequestContext.get().getUserName();
            // 设置不留痕模式并保存
            webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
            webOffice.save(fileName);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Uses the currently selected chapter; its previewurl is passed to uploadTempFile as the
        // existing document location.
        Long id = getSelectChapterId();

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(id, "fidm_chapter");
        String docUrl = chapter.getString("previewurl");

        Object[] urls = evt.getUrls();
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "ReportDesignPlugin_17",
                    "fi-bcm-formplugin", new Object[0]) );
            return ;
        }
        // handleFileUrl yields the uploaded file's path, name and URL; uploadTempFile turns them
        // into the stored file's URL.
        Map<String, String> urlMap = WebOfficeUtil.handleFileUrl(urls, "docx");
        String filePath = urlMap.get("filePath");
        String fileName = urlMap.get("fileName");
        String url = urlMap.get("url");

        // Capacity 4 fits the three entries below without resizing.
        Map<String,Object> filePathDataMap = new HashMap<>(4);

        filePathDataMap.put("appId", "fidm");
        filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
        filePathDataMap.put("pkId",id);
        Map<String, String> uploaDataMap = WebOfficeUtil.uploadTempFile(url, docUrl, filePath, fileName, filePathDataMap, "docx");
        String previewUrl = uploaDataMap.get("url");
        // The new URL is written to the chapter's url field, while openReportChapterDoc opens
        // previewurl and downloadReport serves url.
        chapter.set("url",previewUrl);
        // The chapter is persisted only for uploads raised by this WebOffice control. After
        // saving, the report is regenerated from its chapters. A failure here is logged and its
        // message is shown.
        if (weboffice_ap.equals(evt.getCallbackKey())) {

            try {
                SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
                //更新最新版本报告
                getLatestReport();
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportEditPlgin_2", "fi-bcm-formplugin", new Object[0]));

            } catch (Exception e) {
                log.error(e);
                this.getView().showErrorNotification(e.getMessage());
            }
        }
    }



    /**
     * 打开当前选中章节的文档
     */
    private void openReportChapterDoc() {
        // With no chapter selected (root or nothing focused) the editor chrome is set but the
        // current document stays open.
        WebOffice webOffice = (WebOffice) this.getControl(weboffice_ap);
        webOffice.setMenubar(true);
        webOffice.setTitlebar(false);
        webOffice.setToolbars(true);
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            return;
        }

        DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter", "name,url,previewurl");
        String docUrl = chapter.getString("previewurl");
        String docName = chapter.getString("name");

        try {
            // 是否存在url地址，存在 打开已上传的附件，否则 打开空的word
            if (StringUtils.isNotEmpty(docUrl)) {
                this.openUrl(docUrl, docName);
            } else {
                webOffice.openNew(WebOfficeFileType.word);
            }
        } catch (Exception e) {
            log.error(ResManager.loadKDString("打开weboffice异常", "ReportEditPlgin_13", "fi-bcm-formplugin", new Object[0]), e);
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }


    /**
     * 根据附件地址在weboffice中打开文档
     */
    private void openUrl(String fileUrl, String fileName) {
        // Resolves the stored path to a full attachment URL; an empty result leaves the editor
        // unchanged.
        String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
        if (org.apache.commons.lang.StringUtils.isEmpty(docUrl)) {
            return;
        }
        //中文编码，方便显示中文

        String encode = "";
        try {
            // URLEncoder form encoding turns, for example, "annual report" into "annual+report",
            // and that encoded name replaces each plain occurrence of the name in the URL.
            encode = URLEncoder.encode(fileName,"utf-8");
        } catch (UnsupportedEncodingException ex) {
            log.info(ex.getMessage());

        }
        docUrl = docUrl.replace(fileName, encode);
        WebOffice webOffice = (WebOffice) this.getControl(weboffice_ap);
        webOffice.open(docUrl);
    }


    /**
     * 下载当前选中章节的报告
     */
    private void downloadReport() {
        // Queries the selected chapter by id and, when found, tells the client to download the
        // full URL of its url field; no row shows the print failure message.
        if (!checkSelectReportChapter()) {
            return;
        }

        String errInfo=ResManager.loadKDString("打印报告失败。",
                "DmMyReportListPlugin_1", "fi-bcm-formplugin", new Object[0]);
        List<Object> reports = new ArrayList<>();
        reports.add(getSelectChapterId());
        DynamicObjectCollection docs = QueryServiceHelper.query("fidm_chapter",
                "name,url",
                new QFilter("id", "in", reports).toArray(), "sequence asc");
        if (docs.size() == 0) {
            this.getView().showErrorNotification(errInfo);
        } else {
            String docUrl = UrlService.getAttachmentFullUrl(docs.get(0).getString("url"));
            this.getView().getService(IClientViewProxy.class).addAction("download", docUrl);

        }
    }



    //刷新当前页面的章节树、文档与按钮状态
    public void refreshPage() {
        // The tree is rebuilt first so the status map is fresh and a node is focused, then that
        // node's document is reopened, then the buttons follow its status.
        refreshChapterTree(getCurrentTab());//刷新当前tab页章节卡片
        refreshByClickChapter();//刷新当前页面，无论tab 是否切换，页面都要自动刷新
        refreshIsCheckItemBtn();//刷新当前页面定稿、取消定稿可用状态
        this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "ReportEditPlgin_5",
                "fi-bcm-formplugin", new Object[0]));
    }


    /**
     * @return void
     * @description 切换当前章节的定稿状态
     */
    private void setCurrReportChapterStatus() {
        // Toggles the ischeck flag on the report's entry row for the selected chapter, saves the
        // report and refreshes tree, document and buttons; a save failure is logged and its
        // message shown.
        if (!checkSelectReportChapter()) {
            return;
        }
        DynamicObject rpt = BusinessDataServiceHelper.loadSingle(
                getReportId(), "fidm_report");
        DynamicObjectCollection entryentitys = rpt.getDynamicObjectCollection("entryentity");
        // Matches entry rows by chapter id; only the first match is changed.
        List<DynamicObject> dynamicObjects = entryentitys.stream().filter(v -> v.getLong("chapter.id") == getSelectChapterId().longValue()).collect(Collectors.toList());

        String operationName= ResManager.loadKDString("定稿成功。", "ReportEditPlgin_10", "fi-bcm-formplugin", new Object[0]);
        if (!dynamicObjects.isEmpty()) {//选中的章节项，已经设置过定稿与否，直接取反
            //获取最新的定稿标志
            String status = getPageCache().get(Report_Chapters_StatusMap);
            Map<String,Boolean> statusMap = SerializationUtils.fromJsonString(status, Map.class);
            Boolean aBoolean = statusMap.get(getSelectChapterId() + "");
            // Direction comes from the cached status map, not from the entry row. Example: {"101":
            // true} sets ischeck to "0" and reports the change to draft; false sets "1" and
            // reports finalizing.
            if(aBoolean){//取消定稿
                dynamicObjects.get(0).set("ischeck", "0");
                operationName= ResManager.loadKDString("改为草稿。", "ReportEditPlgin_11", "fi-bcm-formplugin", new Object[0]);
            }else{
                dynamicObjects.get(0).set("ischeck", "1");
            }

        }
        try {
            SaveServiceHelper.save(new DynamicObject[]{rpt});
            refreshChapterTree(getCurrentTab());//刷新树形卡片列表，刷新右侧报告（word文档）、定稿、取消定稿按钮
            refreshByClickChapter();
            refreshIsCheckItemBtn();
            this.getView().showSuccessNotification(operationName);
        } catch (KDException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * @param
     * @return void
     * @description 刷新章节树
     */
    private void refreshChapterTree(String tabName) {
        // Caches the finalized flag of every chapter of the report, then rebuilds the tree for the
        // given tab from the chapter list filtered for that tab.
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }

        // 添加支持按状态显示章节项
        Map<Long, Boolean> reportChapterStatus = ReportChapterHelper.getCurrReportChapterStatus(reportId);
        String  reportChaptersStrJ = SerializationUtils.toJsonString(reportChapterStatus);
        this.getView().getPageCache().put(Report_Chapters_StatusMap, reportChaptersStrJ);

        List<Map<String, String>> treeList = ReportChapterHelper.getReportChapterTreeList(reportId, tabName);
        initChapterTree(treeList, tabName);
    }

    //初始化章节树
    private void initChapterTree(List<Map<String, String>> treeList, String tabName) {
        // Clears the tab's tree and rebuilds it under a root with id "0", whose text is the cached
        // report name or a default label; every node is expanded.
        TreeView tree = (TreeView) this.getControl(getChapterTreeName(tabName));
        tree.deleteAllNodes();
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");

        String rootText = getPageCache().get("Report_Name");
        if(StringUtils.isEmpty(rootText)){
            rootText = ResManager.loadKDString("报告章节", "ReportEditPlgin_7", "fi-bcm-formplugin", new Object[0]);
        }
        treeRoot.setText(rootText);
        treeRoot.setParentid("");

        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        BCMTreeUtils.spreadAllNode(treeRoot);
        tree.addNode(treeRoot);
        // With no chapters, the root is focused and recorded as the open node, so
        // getSelectChapterId yields null; otherwise the first chapter in the list is focused and
        // recorded through focusTreeNode.
        if (CollectionUtils.isEmpty(treeList)) {
            tree.focusNode(treeRoot);
            setSelectNodeCache(treeRoot);
        } else {
            Map<String, Object> map = new HashMap<>();

            treeList.get(0).entrySet().forEach(e -> {
                map.put(e.getKey(), e.getValue());
            });
            this.focusTreeNode(map);
        }
    }

    //获取章节树的控件Key
    private String getChapterTreeName(String tabName) {
        // Maps a tab key to its tree view key; any other key gives null.
        if (Objects.equals(ctl_tab_chapter_all, tabName)) {
            return chapter_treeview_all;
        } else if (Objects.equals(ctl_tab_chapter_draft, tabName)) {
            return chapter_treeview_draft;
        } else if (Objects.equals(ctl_tab_chapter_finalize, tabName)) {
            return chapter_treeview_finalize;
        } else {
            return null;
        }
    }


    //获取当前页签
    private String getCurrentTab() {
        Tab tab = (Tab) this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    /**
     * Builds a TreeNode from a node map (id, text, parentid as strings), as used for tree list
     * rows and focus state.
     */
    protected void focusTreeNode(Map<String, Object> selectNode) {
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        focusTreeNode(node);
    }
    /**
     * Focuses the node in the current tab's tree and records it as the open node, so every focus
     * change through here updates KEY_DESIGN_SELECTNODE.
     */
    private void focusTreeNode(TreeNode selectNode) {
        TreeView tree = (TreeView) this.getControl(getChapterTreeName(getCurrentTab()));
        tree.focusNode(selectNode);
        this.setSelectNodeCache(selectNode);
    }


    /**
     * 初始化模型
     */
    private void initModel() {
        // The model id comes from the KEY_MODEL_ID form parameter; the model field is then
        // disabled.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        getPageCache().put("KEY_MODEL_ID",String.valueOf(modelId));
        this.setValue(ctl_model, modelId);
        this.getView().setEnable(Boolean.FALSE, new String[]{ctl_model});
    }

    /**
     * 初始化参数
     */
    private void initParamsF7() {
        // Sets up the parameter F7 fields from the model and report ids.
        Long modelId = (Long) getFormCustomParam("KEY_MODEL_ID");
        ReportF7Utils.initParamsF7(modelId, getReportId(), this);
    }



    public void initWebOfficeAp() {
        // Shows menu bar and toolbars, hides the title bar and sets the editor caption.
        WebOffice webOffice = (WebOffice) this.getControl(weboffice_ap);
        // 是否使用菜单
        webOffice.setMenubar(true);
        // 是否使用标题
        webOffice.setTitlebar(false);
        // 是否显示工具栏
        webOffice.setToolbars(true);

        webOffice.setCaption(ResManager.loadKDString("报告编辑", "ReportEditPlgin_8", "fi-bcm-formplugin", new Object[0]));
    }



    /**
     * 获取模型id
     *
     * @return 模型id
     */
    public Long getDmModelId() {
        return (Long) this.getFormCustomParam("KEY_MODEL_ID");
    }

    private void initTemplate(){
        // Caches the template id, or "0" when none was passed.
        Long templateId = (Long)this.getFormCustomParam(PARAM_TEMPLATEID);
        this.getPageCache().put(KEY_DESIGN_TEMPLATE_ID, Objects.nonNull(templateId) ? templateId.toString() : "0");
    }

    public Long getTemplateId() {
        // "0" or an empty cache entry counts as no cached template, and the form parameter is read
        // instead.
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_DESIGN_TEMPLATE_ID);
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {//来自编辑页面的 参数
            templateId =(Long) this.getFormCustomParam(PARAM_TEMPLATEID);
        }
        return templateId;
    }

    /**
     * 检查是否已经选中了章节
     *
     * @return true 已选择章节 false 未选择章节
     */
    private boolean checkSelectReportChapter() {
        // Shows a tip and returns false when no chapter is selected, so callers stop before
        // touching the editor or database.
        Long chapterId = getSelectChapterId();
        if (Objects.isNull(chapterId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "ReportDesignPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }



    /**
     * 获取选中章节
     *
     * @return 章节id
     */
    protected Long getSelectChapterId() {
        // The focused node id of the current tab's tree becomes the chapter id; the root "0" or an
        // empty id gives null. Example: "101" gives 101L.
        String selectedNodeId = getSelectNodeId(getChapterTreeName(getCurrentTab()));
        Long chapterId = null;
        if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("0", selectedNodeId)) {
            chapterId = Long.valueOf(selectedNodeId);
        }
        return chapterId;
    }

    /**
     * 获取选中树节点
     *
     * @return Map
     */
    protected Map<String, Object> getSelectNode() {
        return getSelectNode(getChapterTreeName(getCurrentTab()));
    }


    /**
     * 获取选中树节点
     *
     * @param controlKey 获取选中树节点
     * @return Map
     */
    protected Map<String, Object> getSelectNode(String controlKey) {
        // Returns the focused node as a map from the tree's client state.
        TreeView tree = (TreeView) this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNode();
    }

    protected String getSelectNodeId(String controlKey) {
        TreeView tree = (TreeView) this.getControl(controlKey);
        TreeView.TreeState treeState = tree.getTreeState();
        return treeState.getFocusNodeId();
    }


    /**
     * 修改标记
     *
     * @param key      缓存key
     * @param isModify 修改与否
     */
    private void setModified(String key, boolean isModify) {
        // Read-modify-write through getModifyMap and cacheModifyMap, so the flag persists in the
        // page cache across requests.
        Map<String, Boolean> map = getModifyMap();
        map.put(key, isModify);
        cacheModifyMap(map);
    }

    /**
     * @return boolean 只要有一个为修改，那么整体为修改
     * @description 是否已修改过
     */
    private boolean isModified() {
        // True as soon as any flag is true. Example: {btn_refresh=false, modify_word=true} gives
        // true.
        Map<String, Boolean> map = getModifyMap();
        Map.Entry<String, Boolean> obj = map.entrySet().stream()
                .filter(e -> e.getValue())
                .findFirst()
                .orElse(null);
        return Objects.nonNull(obj);
    }

    public Map<String, Boolean> getModifyMap() {
        // Loads in order: the in-memory field, then the serialized page cache entry, then a new
        // empty map that is cached at once.
        if (modifyMap != null) {
            return modifyMap;
        }
        String serial = getPageCache().get(IS_MODIFY);
        if (StringUtils.isEmpty(serial)) {
            modifyMap = new HashMap<>();
            cacheModifyMap(modifyMap);
        } else {
            modifyMap = (Map<String, Boolean>) deSerializedBytes(serial);
        }
        return modifyMap;
    }

    private void cacheModifyMap(Map<String, Boolean> modifyMap) {
        // Stores the map as a serialized string under IS_MODIFY; a null map is not written.
        if (Objects.nonNull(modifyMap)) {
            getPageCache().put(IS_MODIFY, toByteSerialized(modifyMap));
        }
    }
    /**
     * 判断当前选中的章节是否与缓存的章节相同
     */
    protected boolean checkChangeChapter() {
        // The cached node is the one whose document is open. A focus on the root, or no focus,
        // yields a null chapter id and is compared as the root id "0".
        TreeNode oldNode = getSelectNodeCache();
        String oldChapterId = oldNode.getId();
        Long newChapterId = getSelectChapterId();
        // Example: open node "101" and a click on chapter 101 give true, so the click is ignored;
        // a click on 102 gives false.
        return Objects.equals(oldChapterId, Objects.nonNull(newChapterId) ? newChapterId.toString() : "0");
    }
    /**
     * 设置当前选中树节点缓存
     *
     * @param selectNode 选中树节点
     */
    protected void setSelectNodeCache(Object selectNode) {
        // The node is stored as JSON and read back as a TreeNode by getSelectNodeCache.
        getPageCache().put(KEY_DESIGN_SELECTNODE, JacksonUtils.toJson(selectNode));
    }

    /**
     * 获取当前选中树节点
     *
     * @return
     */
    protected TreeNode getSelectNodeCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE);
        return JacksonUtils.fromJson(json, TreeNode.class);
    }

    /**
     * 设置新选中树节点缓存
     *
     * @param selectNode 选中树节点
     */
    protected void setSelectNodeNewCache(Object selectNode) {
        // Records the node picked while a confirmation is pending, for BTN_CLICK_CHAPTER in
        // confirmCallBack.
        getPageCache().put(KEY_DESIGN_SELECTNODE_NEW, JacksonUtils.toJson(selectNode));
    }

    /**
     * 获取新选中树节点
     *
     * @return
     */
    protected TreeNode getSelectNodeNewCache() {
        String json = getPageCache().get(KEY_DESIGN_SELECTNODE_NEW);
        return JacksonUtils.fromJson(json, TreeNode.class);
    }


    /**
     * 报告修改是否确认
     */
    private boolean checkIsModified(String operateKey) {
        // When any modify flag is true, shows a confirmation whose callback id is the operation
        // key, so confirmCallBack resumes that operation; a true return tells the caller to wait.
        if (this.isModified()) {
            switch (operateKey) {
                case btn_refresh://刷新
                    this.getView().showConfirm(ResManager.loadKDString("数据已修改，刷新会丢失修改的内容，是否确认刷新？", "ReportDesignPlugin_12",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(operateKey, this));
                    break;
                case BTN_CLICK_CHAPTER://点击其中章节
                case BTN_CLICK_CHAPTER_TAB:
                    this.getView().showConfirm(ResManager.loadKDString("数据已修改，切换章节会丢失修改的内容，是否确认切换？", "ReportDesignPlugin_13",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(operateKey, this));
                    break;
                case btn_exit: // 退出报告
                    this.getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "ReportDesignPlugin_14",
                            "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(operateKey, this));
                    break;
            }
            return true;
        }
        return false;
    }



    /**
     * @param
     * @return void
     * @description 切换章节时，清理修改缓存并重新打开文档
     */

    private void refreshByClickChapter() {
        // Modify flags are cleared before the next document opens, so flags from the previous
        // document do not block the next switch.
        this.cleanDataCache();//清理修改缓存数据
        this.openReportChapterDoc();
    }

    //清理数据缓存
    private void cleanDataCache() {
        //清空和word比较是否修改过的标志
        getPageCache().remove(IS_MODIFY);
    }

    /**
     * These empty handlers satisfy WebOfficeDataListener; only the doc-change check result is
     * used.
     */
    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {
    }
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {

    }

    /**
     * 文档是否修改的检查结果回调
     */
    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {

        // A stored OPERATION means the check came from refresh or exit; otherwise it came from a
        // tree click.
        String opertion = getPageCache().get(OPERATION);
        if (Objects.nonNull(opertion)) {

            // The flag is recorded under the operation key; unmodified, refresh or close runs at
            // once, otherwise a confirmation is shown. OPERATION is removed in every case, so the
            // next result is read as a chapter click.
            setModified(opertion, webOfficeDocChangeEvent.isChanged());
            boolean modified = checkIsModified(opertion);
            if (!modified && StringUtils.equals(btn_refresh, opertion)) {
                refreshPage();
            } else if (!modified && StringUtils.equals(btn_exit, opertion)) {
                cleanDataCache();
                this.getView().close();
            }
            getPageCache().remove(OPERATION);
        }else{
            // When modified, the clicked node is kept as pending and the tree refocuses the open
            // node, so the tree matches the shown document until the user confirms; otherwise the
            // clicked node becomes the open node and its document opens.
            setModified(MODIFY_WORD, webOfficeDocChangeEvent.isChanged());
            if (checkIsModified(BTN_CLICK_CHAPTER)) {
                setSelectNodeNewCache(getSelectNode());
                focusTreeNode(getSelectNodeCache());
            } else {
                setSelectNodeCache(getSelectNode());
                refreshByClickChapter();
                refreshIsCheckItemBtn();
            }
        }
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

    /**
     * 章节页签切换事件
     *
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        // Selecting the tab already in the cache does nothing; before any switch the cache is
        // empty, so the first switch always passes this guard.
        String key = tabSelectEvent.getTabKey();

        switch (key) {
            case ctl_tab_chapter_all://全部
            case ctl_tab_chapter_draft://草稿
            case ctl_tab_chapter_finalize://定稿
                if (checkChangeChapterTab()) {
                    return;
                }
                // Uses the modify flags already recorded; no fresh doc-change check is requested
                // here.
                if (checkIsModified(BTN_CLICK_CHAPTER_TAB)) {
                    // When modified, the new tab and its focused node are kept as pending and the
                    // view returns to the old tab and open node until confirmCallBack runs.
                    this.setSelectTabNewCache(getSelectTab());
                    this.setSelectNodeNewCache(getSelectNode());
                    activeTab(getSelectTabCache());
                    focusTreeNode(getSelectNodeCache());
                } else {
                    // Otherwise the new tab is adopted, its tree rebuilt with the first chapter
                    // focused, and that chapter's document and buttons refreshed.
                    this.setSelectTabCache(getSelectTab());
                    refreshChapterTree(key);

                    refreshByClickChapter();
                    refreshIsCheckItemBtn();
                }
                break;
            default:
                break;
        }
    }



    /**
     * 获取当前选中的页签
     */
    protected String getSelectTab() {
        Tab tab = (Tab) this.getControl(ctl_tab_report_chapter);
        return tab.getCurrentTab();
    }

    /**
     * 激活页签
     *
     * @param tabKey
     */
    protected void activeTab(String tabKey) {
        // Switches the tab control to the given tab.
        Tab tab = (Tab) this.getControl(ctl_tab_report_chapter);
        tab.activeTab(tabKey);
    }

    /**
     * 判断当前页签是否与缓存的页签相同
     */
    protected boolean checkChangeChapterTab() {
        // True when the tab shown matches the tab whose document is open.
        String oldTab = getSelectTabCache();
        String newTab = getSelectTab();
        return Objects.equals(oldTab, newTab);
    }

    /**
     * 设置上一次操作的页签
     *
     * @param selectTab
     */
    protected void setSelectTabCache(String selectTab) {
        // Records the tab whose document is open; tabSelected and checkChangeChapterTab compare
        // against it.
        getPageCache().put(KEY_DESIGN_SELECTTAB, selectTab);
    }

    /**
     * 获取上一次操作的页签
     *
     * @return
     */
    protected String getSelectTabCache() {
        return getPageCache().get(KEY_DESIGN_SELECTTAB);
    }

    /**
     * 设置新选中的页签
     *
     * @param selectTab
     */
    protected void setSelectTabNewCache(String selectTab) {
        // Records the tab picked while a confirmation is pending, for BTN_CLICK_CHAPTER_TAB in
        // confirmCallBack.
        getPageCache().put(KEY_DESIGN_SELECTTAB_NEW, selectTab);
    }

    /**
     * 获取新选中的页签
     *
     * @return
     */
    protected String getSelectTabNewCache() {
        return getPageCache().get(KEY_DESIGN_SELECTTAB_NEW);
    }

    /**
     * 设置最后修改人、修改时间
     */
    private void updateReportModifyInfor() {
        // Stamps the current user and time on the report and saves it; runs after save and after
        // each finalize or draft toggle.
        DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(getReportId(),"fidm_report");

        report.set(MODIFIER, RequestContext.get().getCurrUserId());
        report.set(MODIFYTIME, new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }
    /**
     * @return void
     * @description 检查当前报告状态
     */
    private void checkReportStatus() {
        // Caches isedit for setBtnSaveVisiable, then shows tips; only a status other than "1" also
        // disables save, while a missing permission only shows a tip.
        Long reportId = getReportId();
        if (Objects.isNull(reportId)) {
            return;
        }

        DynamicObject report = BusinessDataServiceHelper.loadSingleFromCache(reportId, "fidm_report");
        String status = report.getString("status");
        String isedit = report.getString("isedit");

        getPageCache().put(REPORT_ISEDIT,isedit);

        //报告状态不为1时无法进行编辑
        if (!"1".equals(status)){
            this.getView().setEnable(Boolean.FALSE, btn_save);
            // The tip names the report's current status through its status enum description.
            this.getView().showTipNotification(String.format(ResManager.loadKDString("当前报告已经%s,无法进行编辑仅以查看功能打开。", "ReportEditPlgin_12", "fi-bcm-formplugin", new Object[0]),MyReportStatusEnum.getStatusEnumByValue(status).bridge.getDescription()));
        }

        if(!StringUtil.isEmptyString(checkReportPerm())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("您没有该报告的读写权限。", "ReportEditPlgin_15", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private void setBtnSaveVisiable() {

        // Any isedit other than "0", including no cached value, hides save and shows a view-only
        // tip each time the buttons refresh.
        String isedit = this.getPageCache().get(REPORT_ISEDIT);
        if(!"0".equals(isedit)){//如果不是0，说明当前报告生成前已被设置了禁用保存
            this.getView().setVisible(false,new String[]{"btn_save"});
            this.getView().showTipNotification(ResManager.loadKDString("当前报告生成前已被设置无法编辑，仅以查看功能打开。", "ReportEditPlgin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     按章节重新生成当前报告
     */
    private void getLatestReport(){
        // Rebuilds the report document from its chapters; runs when the form opens and after each
        // successful upload.
        DmReportGenerateHelper.generateReportByChapter(getReportId());
    }


}
