/*
 * Runs a document library for one consolidation model. A folder tree on the left is built from
 * bcm_docmodel under a fixed root "0". The grid on the right lists the children of the focused
 * folder; for the report catalog folder it lists attachments from bcm_chkattachment grouped by
 * bcm_chknoteinfo instead. The page-cache entry FOCUS_NODE_ID carries the selected folder between
 * events: most actions read it, and refresh paths rebuild the tree, refocus a node and refill the
 * grid. Toolbar items upload, download (one file directly or several as a zip), delete and move
 * documents, while buttons add, edit, reorder and delete folders through modal forms whose close
 * callbacks trigger the refresh. Non-admin users have ids in the NO permission set filtered out,
 * and writes are checked against the READ and NO sets.
 */
package kd.fi.bcm.formplugin.form;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.util.DateTextFormatUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.UserUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.DocumentUtils;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * List plugin that also listens for tree clicks. Each handler works from the model in the "model"
 * field and from the focus id kept in the page cache, so this instance holds no per-request folder
 * state of its own.
 */
public class DocumentManagePlugin extends AbstractBaseListPlugin implements TreeNodeClickListener {

    /**
     * Used both as the key of the model basedata field on the form and as the model property name
     * in bcm_docmodel filters.
     */
    private static final String model = "model";

    private static final String DOC_TREE = "doc_tree";

    /**
     * Page-cache key holding the id of the focused tree node as a string. "0" stands for the fixed
     * root built in initLeftTree, and an empty value is treated like the root where callers check
     * for it.
     */
    private static final String FOCUS_NODE_ID = "focusnodeid";

    /**
     * Parameter key telling the child form whether it opens as "addnew" or "edit".
     */
    private static final String ACTION_NAME = "actionname";

    /**
     * Parameter key carrying the focused folder id, as a string, to the child forms.
     */
    private static final String CATALOG_ID = "catalogid";

    /**
     * Key of the grid entry entity. The grid holds both plain documents and report attachments,
     * distinguished by the isreport column.
     */
    private static final String ENTRYENTITY = "entryentity";

    /**
     * Passed as the permission item id to BcmBasePluginUtil.checkPermission; a result of 0 hides
     * the report catalog folder from non-admin users in both the tree and the grid.
     */
    private static final String AUTH_REPORT="2QAFPU2JQCQR";

    protected final static Log log = LogFactory.getLog(DocumentManagePlugin.class);

    /**
     * Temp file cache, created lazily in doDocDownloadZip and reused by later zip downloads from
     * the same plugin instance.
     */
    TempFileCache cache;

    /**
     * 这个方法是入口方法，在表单视图实现前被调用
     */
    @Override
    public void initialize() {
        // Runs before the view exists, so only the page cache is available here to decide the
        // initial button state.
        super.initialize();
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        // With no focus or the root focused, the folder-level buttons that need a concrete folder
        // (edit, delete, up, down) start disabled.
        if (StringUtil.isEmptyString(focusNodeId) || "0".equals(focusNodeId)) {
            this.disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
        }
        // 控制按钮状态
    }

    // 注册监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给树增加监听器
        this.addClickListeners("btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
        // The add, edit, delete, up and down buttons are routed to click(), which dispatches on
        // the control key.
        TreeView tview = this.getControl(DOC_TREE);
        // Tree node clicks go to treeNodeClick, which records the focus and chooses between the
        // normal listing and the report attachment listing.
        tview.addTreeNodeClickListener(this);

        BasedataEdit basedataEdit = this.getControl("model");
        basedataEdit.addBeforeF7SelectListener(evt -> {
            evt.getCustomQFilters();
        });

        String entryentity = "entryentity";
        EntryGrid entryGrid =  this.getView().getControl(entryentity);
        // A hyperlink click in the grid goes to doOpen, which works from the grid's focus row
        // rather than from the event.
        entryGrid.addHyperClickListener(event -> {
            this.doOpen();
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Changing the model rebuilds everything: it makes sure the report catalog exists,
        // rebuilds the tree, resets focus to the root and relists the root's children.
        if(e.getProperty().getName().equals(model)){
            this.propertyChangedModelUse(Collections.singletonList(model));
            constructorData();
            // The focus is reset after constructorData, so the tree expansion inside initLeftTree
            // still follows the previous focus; the reset only has to happen before
            // refrushEntityList, which reads it through getViewableDynamicObjects.
            getPageCache().put(FOCUS_NODE_ID, "0");
            this.refrushEntityList(0);
        }
    }

    /**
     * 点击树节点事件
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // The focus is stored first because both listing methods and later button handlers read it
        // from the page cache.
        this.getPageCache().put(FOCUS_NODE_ID, evt.getNodeId().toString());
        // On the root, adding a folder is allowed, but edit, delete and reordering are disabled
        // since the root is not a stored row.
        if ("0".equals(evt.getNodeId().toString())) {
            this.disableBtn(false, "btn_edit", "btn_delete", "btn_up", "btn_down");
            disableBtn(true, "btn_add");
            this.refrushEntityList(0);
        } else {
            //报表编制
            if(this.isReportCatalog(evt.getNodeId())) {
                // The report catalog is not editable from here: every folder button is disabled
                // and the grid switches to report attachments, where refreshReportEntityList also
                // disables the upload, delete and move items.
                this.disableBtn(false, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
                this.refreshReportEntityList(0);
            } else {
                // Any other folder enables all folder buttons. The permission checks run later
                // inside each action.
                this.disableBtn(true, "btn_add", "btn_edit", "btn_delete", "btn_up", "btn_down");
                this.refrushEntityList(0);
            }
        }
    }

    private boolean isReportCatalog(Object nodeId) {
        // True when bcm_docmodel has a level-1 row with this id and the localized report catalog
        // name; initReportCatalog creates exactly such a row. LongUtil.toLong accepts the node id
        // as a String or as an Object.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id", QCP.equals, LongUtil.toLong(nodeId)));
        qfBuilder.add(new QFilter("level", QCP.equals, 1));
        qfBuilder.add(new QFilter("name", QCP.equals, ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin")));
        return QueryServiceHelper.exists("bcm_docmodel", qfBuilder.toArray());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Picks the model to show at startup. When none is available the tree is not built and
        // only a tip is shown.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), model);
        if (StringUtils.isEmpty(modelId)) {
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "ReportListPlugin_62", "fi-bcm-formplugin"));
        } else {
            // Setting the model value here happens before the cache and tree work below, so
            // getModelId returns this model during constructorData.
            this.getView().getModel().setValue(model, modelId);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            this.getPageCache().put(FOCUS_NODE_ID, "0");
            constructorData();
            this.refrushEntityList(0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        switch (opkey) {
            case "baritemap_upload":
                // Uploads go into the focused folder. The write check and the defaulting of an
                // empty focus to 0 happen in doOpenUpload.
                this.doOpenUpload(focusNodeId, true);
                break;
            case "baritemap_download":
                // Downloads the grid selection: a single file directly, or anything else as a zip
                // archive.
                this.doDocDownloadZip();
                break;
            case "baritemap_delete":
                // Called with false, so the user is asked first; confirmCallBack calls back in
                // with true under the id "baritemap_delete".
                this.doDocDelete(false);
                break;
            case "baritemap_move":
                this.doMove();
                break;
            case "baritemap_refresh":
                // initLeftTree ends by focusing the root, so the cached node is refocused
                // explicitly afterwards.
                this.initLeftTree();
                this.focusOnNode(this.getPageCache().get(FOCUS_NODE_ID));
                // The grid mode follows the same test as a tree click, using the focus id read
                // before the switch, which the tree rebuild does not change.
                if (this.isReportCatalog(focusNodeId)) {
                    this.refreshReportEntityList(0);
                } else {
                    this.refrushEntityList(0);
                }
                break;
            case "baritemap_exit":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 删除选中文件
     */
    private void doDocDelete(boolean confirm) {
        // Rows come from the grid's current selection, so the second, confirmed call re-reads
        // whatever is selected when the dialog closes.
        DynamicObjectCollection dynamicObjectCollection = this.getSelectRows();
        if (dynamicObjectCollection.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_0", "fi-bcm-formplugin"));
            return;
        }
        // First pass only asks for confirmation; the actual deletion runs on the confirmed call.
        if (!confirm) {
            this.getView().showConfirm(ResManager.loadKDString("是否删除？", "TemplateListPlugin_12", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("baritemap_delete", this));
            return;
        }
        //排序，先删除文件，再删除文件夹
        dynamicObjectCollection = dynamicObjectCollection.stream()
                .sorted((v1, v2) -> v2.getString("type").compareTo(v1.getString("type")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        // The sort compares v2 to v1, so rows are ordered by type descending and "1" rows come
        // before "0" rows. Together with the type check below, any folder in the selection stops
        // at the first row before any file is deleted. Each remaining row goes through a write
        // check, a fresh lookup and a delete.
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            long id = dynamicObject.getLong("id");
            // A failing row stops the loop. Rows already deleted stay deleted, and the tree and
            // grid are refreshed before returning.
            if (!this.ifCanWrite(id)) {
                this.initLeftTree();
                this.refrushEntityList(0);
                return;
            }
            String type = dynamicObject.getString("type");
            // Only type "0" rows (files) are deleted here. This return shows a tip but leaves the
            // tree and grid as they are.
            if (!type.equals("0")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择文件进行删除。", "DocumentManagePlugin_0", "fi-bcm-formplugin"));
                return;
            }
            // The grid row has no url, so the record is re-read to get the stored file path needed
            // by doDelete.
            DynamicObjectCollection list = QueryServiceHelper.query("bcm_docmodel", "id,name,url", new QFilter[]{new QFilter("id", QCP.equals, id)});
            // A row that vanished or is no longer visible stops the loop after refreshing; files
            // deleted in earlier iterations stay deleted.
            if (list.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("要删除的文件已不存在或没有权限", "DocumentManagePlugin_4", "fi-bcm-formplugin"));
                this.initLeftTree();
                this.refrushEntityList(0);
                return;
            }
            this.doDelete(list.get(0));
        }
        // The tree and grid are reloaded and success is reported only when every selected row was
        // processed.
        this.initLeftTree();
        this.refrushEntityList(0);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "DocumentManagePlugin_2", "fi-bcm-formplugin"));
    }

    private DynamicObjectCollection getSelectRows() {
        // Builds a new collection of entry-row entities for the selected indices. It is empty when
        // nothing is selected, and the rows carry only grid columns such as id, name, type and
        // isreport.
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection selectData = new DynamicObjectCollection();
        for (int selectRow : selectRows) {
            selectData.add(this.getModel().getEntryRowEntity(ENTRYENTITY, selectRow));
        }
        return selectData;
    }

    private void doDelete(DynamicObject obj) {
        long id = obj.getLong("id");
        // The database row is deleted before the stored file, so a failure in the file service
        // leaves the file without its record.
        DeleteServiceHelper.delete("bcm_docmodel", new QFilter[]{new QFilter("id", QCP.equals, id)});
        String path = obj.getString("url");
        // The url column is used as the path in the attachment file service.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        fs.delete(path);
    }

    /**
     * 文档下载
     */
    private void doDocDownloadZip() {
        //打包下载
        DynamicObjectCollection dynamicObjectCollection = this.getSelectRows();
        // Names of selected files whose record cannot be found are collected here and reported
        // after the archive has been offered.
        List<String> fails = Lists.newArrayListWithExpectedSize(16);
        if (dynamicObjectCollection.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要下载的文件。", "DocumentManagePlugin_3", "fi-bcm-formplugin"));
            return;
        }
        // ifCanRead shows its own tip naming the first forbidden row, so this returns silently.
        if(!ifCanRead(dynamicObjectCollection)){
            return;
        }
        //只下载一个文件
        if (dynamicObjectCollection.size() == 1) {
            // Single row: for a plain file, look it up in bcm_docmodel by id and download it
            // directly. When that lookup succeeds but the row is a folder, neither branch returns
            // and the code falls through to build a zip.
            DynamicObject doc = QueryServiceHelper.queryOne("bcm_docmodel","id,name,url",new QFilter[]{new QFilter("id", QCP.equals, dynamicObjectCollection.get(0).getLong("id"))});
            if(doc != null && dynamicObjectCollection.get(0).getString("type").equals("0")){
                this.doDownload(doc);
                return;
            } else if (doc == null){
                // Report rows carry the note-info id as their id, so when no bcm_docmodel row
                // matches, the attachment is looked up by that id plus the file name.
                doc = QueryServiceHelper.queryOne("bcm_chkattachment","name,url",new QFilter[]{new QFilter("noteinfo", QCP.equals, dynamicObjectCollection.get(0).getLong("id")),new QFilter("name",QCP.equals,dynamicObjectCollection.get(0).getString("name"))});
                if(doc != null){
                    this.doDownload(doc);
                    return;
                } else {
                    //doc为null，且不是报表文件
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件：%s已不存在或没有权限", "DocumentManagePlugin_1", "fi-bcm-formplugin"), dynamicObjectCollection.get(0).getString("name")));
                    return;
                }
            }
        }
        //下载多个文件
        if (cache == null) {
            // The cache is created on first zip download and kept in the field for later ones.
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        // Reached for several rows or a single folder. The whole archive
        // is built in memory.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(); ZipOutputStream zipOStream = new ZipOutputStream(outputStream)) {
            // Shared across the whole archive so that repeated entry names, even from different
            // folders or sources, get numbered by zip().
            Map<String, Integer> nameCountMap = Maps.newHashMapWithExpectedSize(16);
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(i);
                long id = dynamicObject.getLong("id");
                String type = dynamicObject.getString("type");
                String name = dynamicObject.getString("name");
                int isreport = dynamicObject.getInt("isreport");
                if (type.equals("0")) {
                    DynamicObject doc;
                    // isreport picks the source table: 0 means a bcm_docmodel file found by id,
                    // and anything else means a bcm_chkattachment found by note-info id and name.
                    if(isreport==0){
                        doc = QueryServiceHelper.queryOne("bcm_docmodel", "name,url", new QFilter[]{new QFilter("id", QCP.equals, id)});
                    }else {
                        doc = QueryServiceHelper.queryOne("bcm_chkattachment","name,url",new QFilter[]{new QFilter("noteinfo", QCP.equals, id),new QFilter("name",QCP.equals,name)});
                    }
                    if (doc == null) {
                        fails.add(dynamicObject.getString("name"));
                        continue;
                    }
                    this.zip(zipOStream, doc.getString("name"), doc.getString("url"), nameCountMap);
                } else {
                    // A selected folder whose name equals the localized report catalog name is
                    // filled with all report attachments; any other folder is walked recursively
                    // from its id.
                    if (ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin").equals(name)) {
                        this.collectReportAttachment(zipOStream, nameCountMap);
                    } else {
                        this.collectDocsByParent(zipOStream, id, name, nameCountMap);
                    }
                }
            }
            // finish() writes the zip central directory, which must happen before the buffered
            // bytes are copied out below.
            zipOStream.finish();
            // Produces eight digits for year, month and day, which go into the archive file name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // 设置日期格式
            String dateStr = sdf.format(TimeServiceHelper.now());
            // The name comes from a resource template with the date and ".zip" substituted. The
            // whole in-memory archive is stored with a timeout of 5000 and its temp url is handed
            // to the browser.
            String orgZipUrl = cache.saveAsUrl(String.format(ResManager.loadKDString("文档管理%1$s%2$s", "DocumentManagePlugin_26", "fi-bcm-formplugin"), dateStr, ".zip"), outputStream.toByteArray(), 5000);
            this.getView().download(orgZipUrl);
        } catch (IOException e) {
            // Logged and shown as an error; the notification below is then skipped.
            log.warn(e);
            this.getView().showErrorNotification(e.getMessage());
            return;
        }
        // Failed names are joined with spaces into one message. For example, two missing files "a"
        // and "b" give "a b ".
        if (fails.size() > 0) {
            StringBuilder sb = new StringBuilder();
            fails.stream().forEach(o -> {
                sb.append(o).append(' ');
            });
            this.getView().showTipNotification(String.format(ResManager.loadKDString("要下载的文件：%s已不存在或没有权限", "DocumentManagePlugin_1", "fi-bcm-formplugin"), sb.toString()));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("下载完成", "DocumentManagePlugin_5", "fi-bcm-formplugin"));
        }
    }

    /**
     * 报表编制文件夹下的文档
     * @param zipOStream
     * @param nameCountMap
     * @throws IOException
     */
    private void collectReportAttachment(ZipOutputStream zipOStream, Map<String, Integer> nameCountMap) throws IOException{
        // Reuses the same lookup as the report grid; p2 is null when the model has no report
        // attachments at all.
        Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> reportAttachments = this.getReportAttachments();
        Map<Long, List<DynamicObject>> attachments = reportAttachments.p2;
        // Attachments from different notes are flattened into one folder prefix, so duplicate
        // names rely on the numbering in zip().
        if (attachments != null) {
            for (List<DynamicObject> attachmentList : attachments.values()) {
                for (DynamicObject attachment : attachmentList) {
                    // Each entry name is the localized "report catalog/<name>" template filled
                    // with the attachment name, and its content is streamed from the attachment
                    // url.
                    this.zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_29", "fi-bcm-formplugin"), attachment.getString("name")), attachment.getString("url"), nameCountMap);
                }
            }
        } else {
            // With no attachments, the template is filled with an empty name and no url, so the
            // archive still gets an empty entry for the folder itself.
            this.zip(zipOStream, String.format(ResManager.loadKDString("报表编制/%s", "DocumentManagePlugin_29", "fi-bcm-formplugin"), ""), null, nameCountMap);
        }
    }

    /**
     * 遍历父节点下的文档
     * @param zipOStream
     * @param parentId
     * @param name
     * @param nameCountMap
     * @throws IOException
     */
    private void collectDocsByParent(ZipOutputStream zipOStream, long parentId, String name, Map<String, Integer> nameCountMap) throws IOException {
        // 该文件夹下的子文件夹或文件
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
        // Children are found by parent id only. For non-admins, documents in the NO permission set
        // are excluded, so hidden files and whole hidden subfolders are left out of the zip.
        QFilter qf = new QFilter("parentid", QCP.equals, parentId);
        // The admin check is repeated on every recursive call, since each level builds its own
        // filter.
        if (!admin) {
            qf.and(new QFilter("id",QCP.not_in,DocumentUtils.getPermIds(getModelId(),DataTypeEnum.NO)));
        }
        // Both folders and files come back; url is empty for folders.
        DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,type,name,url", new QFilter[]{qf});
        // An empty folder becomes a directory entry whose name ends with "/", so it still shows up
        // in the archive.
        if (nodes.size() == 0) {
            this.zip(zipOStream, name + "/", null, nameCountMap);
            return;
        }
        for (DynamicObject node : nodes) {
            long id = node.getLong("id");
            String type = node.getString("type");
            String nodeName = node.getString("name");
            // Folders recurse with the path extended. For example, folder "A" holding folder "B"
            // with file "x.txt" yields the entry "A/B/x.txt".
            if (type.equals("1")) {
                this.collectDocsByParent(zipOStream, id, name + "/" + nodeName, nameCountMap);
            } else {
                this.zip(zipOStream, name + "/" + node.getString("name"), node.getString("url"), nameCountMap);
            }
        }
    }

    /**
     *
     * @param zipOStream
     * @param name
     * @param url
     * @param nameCountMap name为key，统计name出现的次数
     * @throws IOException
     */
    private void zip(ZipOutputStream zipOStream,String name,String url,Map<String,Integer> nameCountMap) throws IOException {
        // Content is copied in 512-byte chunks from the file service stream into the current
        // entry.
        byte[] buffer = new byte[512];
        int readLength = 0;
        // Duplicate detection compares names case-insensitively, but the counter is read and
        // stored under the exact name. A second "a.txt" reads count 0, so count becomes 1 and the
        // entry is "a.(1).txt"; a third gives "a.(2).txt". If "A.TXT" follows "a.txt", no "A.TXT"
        // key exists yet, so the count starts again at 1 and the entry is "A.(1).TXT".
        if(this.containsIgnoreCase(nameCountMap.keySet(),name)){
            Integer previous = nameCountMap.get(name);
            int count = (previous == null ? 0 : previous)+1;
            nameCountMap.put(name,count);
            // Every dot-separated part except the last is kept with its dot, and the counter goes
            // between them and the final part; a name without a dot just gets "(n)" appended, for
            // example "readme(1)".
            String[] split = name.split("\\.");
            StringBuilder sb = new StringBuilder();
            if(split.length>1){
                for (int i = 0; i < split.length - 1; i++) {
                    sb.append(split[i]).append('.');
                }
                sb.append('(').append(count).append(')').append('.').append(split[split.length - 1]);
                name = sb.toString();
            } else {
                name = name + '(' + count + ')';
            }
        } else {
            // A first occurrence is recorded with count 0. Only original names are keys; the
            // renamed forms are never added.
            nameCountMap.put(name,0);
        }
        // The entry is created even without content; directory names and empty-url rows become
        // empty entries.
        ZipEntry docEntry = new ZipEntry(name);
        zipOStream.putNextEntry(docEntry);
        // Without a url only the empty entry is written, which is how folders and empty
        // placeholders are produced.
        if (!StringUtil.isEmptyString(url)) {
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                while ((readLength = inputStream.read(buffer,0,512)) != -1) {
                    zipOStream.write(buffer, 0, readLength);
                }
            } catch (IOException e) {
                log.warn(e);
                throw e;
            }
        }
        // A failure reading the source is passed on, so the archive is abandoned instead of
        // holding a truncated entry.
        zipOStream.closeEntry();
    }

    /**
     * Linear scan over all names recorded so far, so each zip() call costs time proportional to
     * the number of entries already written.
     */
    private boolean containsIgnoreCase(Collection<String> collection,String str){
        for (String s : collection) {
            if (s.equalsIgnoreCase(str)) {
                return true;
            }
        }
        return false;
    }

    private void doDownload(DynamicObject obj) {
        // Streams the stored file straight into the temp file cache rather than loading it into a
        // byte array.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String url = obj.getString("url");
        String name = obj.getString("name");

        // The url and name come from whichever table the caller queried; both bcm_docmodel and
        // bcm_chkattachment rows have them.
        try (InputStream is = fs.getInputStream(url)) {
            // Lifetime passed to saveAsUrl for the temporary download link. On IOException the
            // error is only logged and no message is shown here.
            int timeout = 1200;
            String tempUrl = tfc.saveAsUrl(name, is, timeout);

            this.getView().download(tempUrl);
        } catch (IOException e) {
            log.warn(e);
        }
    }

    /**
     * 移动文档至文件夹
     */
    private void doMove() {
        //查询选中的文档
        DynamicObjectCollection selectRows = this.getSelectRows();
        // At least one selected row is required before anything else is checked.
        if (selectRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的文档。", "FormListPlugin_17", "fi-bcm-formplugin"));
            return;
        }

        //文档权限校验
        for (DynamicObject selectRow : selectRows) {
            // Folders cannot be moved. The loop also stops at the first row that fails ifCanWrite,
            // which shows its own tip, so the dialog opens only when every row passes.
            String type = selectRow.getString("type");
            if ("1".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("不能移动文件夹。", "FormListPlugin_13", "fi-bcm-formplugin"));
                return;
            }
            //文件权限判断，如果没有权限就不显示
            if(!this.ifCanWrite(selectRow.getLong("id")))return;
        }
        // The move dialog receives the model id and the list of selected document ids. Its result
        // arrives in closedCallBack under "bcm_doc_move".
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_doc_move");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        List<Long> ids = selectRows.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
        showParameter.setCustomParam("ids", ids);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_move");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开上传文档界面
     *
     * @param focusNodeId
     */
    private void doOpenUpload(String focusNodeId, boolean isAddNew) {
        // An empty focus becomes 0, and ifCanWrite lets id 0 through without a lookup, so uploads
        // to the root pass the permission check.
        if(!this.ifCanWrite(StringUtil.isEmptyString(focusNodeId) ? 0L : Long.parseLong(focusNodeId)))return;
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID", this.getModelId());
        // The same 0 default is sent as the catalog id, so the upload form receives "0" for the
        // root.
        long id =StringUtil.isEmptyString(focusNodeId) ? 0 : Long.parseLong(focusNodeId);
        params.put(CATALOG_ID, String.valueOf(id));
        // itemClick passes true, so the upload form is asked to open as "addnew".
        params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_doc_upload");
        // The form status is passed as ADDNEW directly rather than derived from isAddNew.
        this.showUploadForm(params, closeCallBack, true);
    }

    /**
     * 显示新增上传界面
     *
     * @param params
     * @param closeCallBack
     * @param isAddNew
     */
    private void showUploadForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
        // Opens the upload form modally; the returned id, if any, is handled under
        // "bcm_doc_upload" in closedCallBack.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_doc_upload");
        param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        param.setCustomParams(params);
        this.getView().showForm(param);
    }

    /**
     * 按钮点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // All folder buttons act on the focused tree node rather than on the grid selection.
        String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btn_add":
                this.addNewTreeNode(focusNodeId, true);
                break;
            case "btn_edit":
                this.addNewTreeNode(focusNodeId, false);
                break;
            case "btn_up":
                this.moveTreeNode(focusNodeId, true);
                break;
            case "btn_down":
                this.moveTreeNode(focusNodeId, false);
                break;
            case "btn_delete":
                this.deleteTreeNode(focusNodeId);
                break;
            default:
                break;
        }
    }

    /**
     * 移动节点不进行表格数据移动，从左侧树节点进行数据过滤
     *
     * @param focusNodeId
     * @param isUp
     */
    private void moveTreeNode(String focusNodeId, boolean isUp) {
        // The write check runs first and parses the focus id as a long, before the empty and root
        // checks below.
        if(!this.ifCanWrite(Long.parseLong(focusNodeId)))return;
        // Reordering only considers folders (type '1') of the current model, so files never take
        // part in the sibling order.
        QFilter qf = new QFilter(model, QCP.equals, this.getModelId()).and(new QFilter("type", QCP.equals, '1'));
        if (StringUtil.isEmptyString(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要移动的节点。", "FormListPlugin_7", "fi-bcm-formplugin"));
            return;
        }
        if ("0".equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不能移动根节点。", "FormListPlugin_8", "fi-bcm-formplugin"));
            return;
        }
        long id = Long.parseLong(focusNodeId);
        // The folder is loaded fully because its parent reference and fseq are needed, and it is
        // saved back after the swap.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
        Long parentid;
        DynamicObjectCollection coll;
        // A missing parent means a top-level folder, whose siblings are stored with parent id 0.
        if (null != obj.getDynamicObject("parentid")) {
            parentid = obj.getDynamicObject("parentid").getLong("id");
            coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[]{new QFilter("parentid", QCP.equals, parentid), qf}, "fseq ASC");
        } else {
            parentid = 0L;
            coll = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[]{new QFilter("parentid", QCP.equals, parentid), qf}, "fseq ASC");
        }
        // Siblings are sorted by fseq ascending; with a single folder at this level there is
        // nothing to swap with.
        if (coll.size() <= 1) {
            //当前文件夹下只有一个节点，不能移动。
            this.getView().showTipNotification(ResManager.loadKDString("当前目录下只有一个节点，无法移动。", "FormListPlugin_9", "fi-bcm-formplugin"));
            return;
        }
        if (isUp) {
            // The folder is already first when its fseq is 1 or equals the smallest fseq among its
            // siblings.
            if (1L == obj.getLong("fseq") || coll.get(0).getLong("fseq") == obj.getLong("fseq")) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是最上面的节点，无法往上移动。", "FormListPlugin_10", "fi-bcm-formplugin"));
                return;
            }
            QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
            QFilter qf2 = new QFilter("fseq", QCP.less_than, obj.getLong("fseq"));
            // The neighbour above is the sibling with the largest fseq below this one. For
            // siblings with fseq 1, 3 and 5, moving 5 up swaps it with 3, leaving this folder at 3
            // and the neighbour at 5.
            DynamicObject upperPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[]{qf, qf1, qf2}, "fseq DESC", 1).get(0);
            DynamicObject upper = BusinessDataServiceHelper.loadSingle(upperPlain.getLong("id"), "bcm_docmodel");
            this.swapDseq(obj, upper);
            // The two rows are written in separate saves after swapSeq-style exchange of their
            // fseq values in memory.
            BusinessDataWriter.save(obj.getDataEntityType(), new Object[]{obj});
            BusinessDataWriter.save(obj.getDataEntityType(), new Object[]{upper});
        } else {
            // Mirror case: already last when this folder's fseq equals the largest sibling fseq.
            if (coll.get(coll.size() - 1).getLong("fseq") == obj.getLong("fseq")) {
                this.getView().showTipNotification(ResManager.loadKDString("已经是最下面的节点，无法往下移动。", "FormListPlugin_11", "fi-bcm-formplugin"));
                return;
            }
            QFilter qf1 = new QFilter("parentid", QCP.equals, parentid);
            QFilter qf2 = new QFilter("fseq", QCP.large_than, obj.getLong("fseq"));
            // The neighbour below is the sibling with the smallest fseq above this one, fetched
            // with ascending order and a limit of 1.
            DynamicObject downerPlain = QueryServiceHelper.query("bcm_docmodel", "id,fseq", new QFilter[]{qf, qf1, qf2}, "fseq ASC", 1).get(0);
            DynamicObject downer = BusinessDataServiceHelper.loadSingle(downerPlain.getLong("id"), "bcm_docmodel");
            this.swapDseq(obj, downer);
            BusinessDataWriter.save(obj.getDataEntityType(), new Object[]{obj});
            BusinessDataWriter.save(obj.getDataEntityType(), new Object[]{downer});
        }
        // The tree is rebuilt so the new fseq order shows, and the moved folder is refocused
        // because initLeftTree leaves the root focused.
        this.initLeftTree();
        this.focusOnNode(focusNodeId);
        this.refrushEntityList(0);
        this.getView().showSuccessNotification(ResManager.loadKDString("移动成功", "FormListPlugin_12", "fi-bcm-formplugin"));
    }

    private void swapDseq(DynamicObject obj1, DynamicObject obj2) {
        // Exchanges the fseq values in memory only; callers save both objects afterwards.
        long fseq = obj1.getLong("fseq");
        obj1.set("fseq", obj2.getLong("fseq"));
        obj2.set("fseq", fseq);
    }

    private void deleteTreeNode(String focusNodeId) {
        // Runs the write check, then requires a concrete non-root node with no children of any
        // type, and only then asks for confirmation.
        if(!this.ifCanWrite(Long.parseLong(focusNodeId)))return;
        if (StringUtil.isEmptyString(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的节点。", "FormListPlugin_2", "fi-bcm-formplugin"));
            return;
        }
        if ("0".equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("不能删除根节点。", "FormListPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        long id = Long.parseLong(focusNodeId);
        // Any row pointing to this node as its parent blocks deletion, whether it is a folder or a
        // file.
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_docmodel", "id", new QFilter("parentid", QCP.equals, id).toArray());
        if (coll != null && !coll.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("该节点下存在子节点或文档，无法删除。", "FormListPlugin_18", "fi-bcm-formplugin"));
            return;
        }
        // The actual delete happens in confirmCallBack under the id "btn_delete".
        this.getView().showConfirm(ResManager.loadKDString("是否删除？", "FormListPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("btn_delete", this));
    }

    /**
     * 回调动作，树节点删除
     *
     * @param evt
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The focus id is read again from the cache when the user confirms, not taken from the
        // earlier check.
        if (evt.getResult() == MessageBoxResult.Yes && "btn_delete".equals(evt.getCallBackId())) {
            String focusNodeId = this.getPageCache().get(FOCUS_NODE_ID);
            // The row is loaded before deleting so its parent is still known afterwards, from the
            // in-memory object.
            long docId = Long.parseLong(focusNodeId);
            DynamicObject document = BusinessDataServiceHelper.loadSingle(docId, "bcm_docmodel");
            DeleteServiceHelper.delete(document.getDynamicObjectType(), new Object[]{docId});
            // A top-level folder falls back to the root "0", which then becomes the new focus.
            String parentid = "0";
            if (null != document.getDynamicObject("parentid")) {
                parentid = document.getDynamicObject("parentid").getString("id");
            }
            // 设置页面缓存的focusNodeId
            this.getPageCache().put(FOCUS_NODE_ID, parentid);
            this.initLeftTree();
            this.focusOnNode(parentid);
            this.refrushEntityList(0);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FormListPlugin_6", "fi-bcm-formplugin"));
        }
        // The document-delete confirmation re-enters doDocDelete with confirm set, which re-reads
        // the grid selection.
        if (evt.getResult() == MessageBoxResult.Yes && "baritemap_delete".equals(evt.getCallBackId())) {
            this.doDocDelete(true);
        }

    }

    /**
     * 聚焦于选择的节点
     *
     * @param nodeId
     */
    private void focusOnNode(String nodeId) {
        // A TreeNode with only its id set is enough for the tree control to focus an existing
        // node.
        TreeView tree = this.getControl("doc_tree");
        TreeNode treeNode = new TreeNode();
        treeNode.setId(nodeId);
        tree.focusNode(treeNode);
    }

    /**
     * 添加anew or edit 树节点
     *
     * @param focusNodeId
     * @param isAddNew
     */
    private void addNewTreeNode(String focusNodeId, boolean isAddNew) {
        // The write check parses the focus id as a long. The focused node id is sent as the
        // catalog id whether a folder is being added or edited.
        if(!this.ifCanWrite(Long.parseLong(focusNodeId)))return;
        Map<String, Object> params = new HashMap<>(16);
        params.put("KEY_MODEL_ID", this.getModelId());
        // An empty focus is sent as catalog id 0, the root.
        long id =StringUtil.isEmptyString(focusNodeId) ? 0 : Long.parseLong(focusNodeId);
        params.put(CATALOG_ID, String.valueOf(id));
        params.put(ACTION_NAME, isAddNew ? "addnew" : "edit");
        // The result comes back under "bcm_docmodel", sharing its handling in closedCallBack with
        // uploads.
        CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_docmodel");
        this.showEditForm(params, closeCallBack, isAddNew);
    }

    /**
     * 弹窗关闭的回调事件
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // For these dialogs the return data is the id of the saved or moved node, or empty when
        // nothing was saved.
        String actionId = evt.getActionId();
        Object id = evt.getReturnData();
        switch (actionId){
            case "bcm_doc_upload":
            case "bcm_docmodel":
                // A returned id becomes the new focus: the tree is rebuilt, that node focused and
                // success shown.
                if (!ObjectUtils.isEmpty(id)) {
                    // 设置页面缓存的focusNodeId
                    this.getPageCache().put(FOCUS_NODE_ID, id.toString());
                    this.initLeftTree();
                    this.focusOnNode(id.toString());
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "FormListPlugin_1", "fi-bcm-formplugin"));
                }
                // The grid is reloaded for the cached focus even when the dialog returned nothing.
                this.refrushEntityList(0);
                break;
            case "bcm_doc_move":
                // After a move, refreshing happens only when the dialog returned an id, and the
                // focus switches to that id.
                if (!ObjectUtils.isEmpty(id)) {
                    // 设置页面缓存的focusNodeId
                    this.getPageCache().put(FOCUS_NODE_ID, id.toString());
                    this.getView().showSuccessNotification(ResManager.loadKDString("移动成功", "FormListPlugin_14", "fi-bcm-formplugin"));
                    this.initLeftTree();
                    this.focusOnNode(id.toString());
                    this.refrushEntityList(0);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 显示编辑/新增弹窗
     *
     * @param params
     * @param closeCallBack
     * @param isAddNew
     */
    private void showEditForm(Map<String, Object> params, CloseCallBack closeCallBack, boolean isAddNew) {
        // Same as showUploadForm, but opens the bcm_docmodel folder form with the given status.
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_docmodel");
        param.setStatus(isAddNew ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        param.setCustomParams(params);
        this.getView().showForm(param);
    }

    /**
     * The report catalog is created before the tree is built so that a new model shows it at once.
     */
    private void constructorData() {
        //初始化报表编制文件夹
        this.initReportCatalog();
        // 初始化左侧树
        this.initLeftTree();
    }

    private void initReportCatalog(){
        // Looks for a top-level folder in this model with the localized report catalog name. The
        // parentid check uses 0, which is also the value the sibling queries in moveTreeNode use
        // for top-level rows.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(model, QCP.equals, this.getModelId());
        qfBuilder.add("type", QCP.in, "1");
        qfBuilder.add("parentid",QCP.in,0L);
        qfBuilder.add("name", QCP.equals, ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin"));
        if(!QueryServiceHelper.exists("bcm_docmodel",qfBuilder.toArray())){
            // The new catalog gets no parent, so it sits directly under the root.
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject("bcm_docmodel");
            catalog.set("type",'1');
            catalog.set("name",ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin"));
            catalog.set("level",1);
            // fseq 0 sorts it before folders ordered from 1 in the tree query, and moveTreeNode's
            // "already first" check compares against the smallest sibling fseq.
            catalog.set("fseq",0);
            catalog.set("description",ResManager.loadKDString("报表编制内上传的附件", "DocumentManagePlugin_30", "fi-bcm-formplugin"));
            catalog.set("model",this.getModelId());
            catalog.set("creator",UserUtils.getUserId());
            catalog.set("modifier",UserUtils.getUserId());
            catalog.set("createtime",new Date());
            catalog.set("modifytime",new Date());
            SaveServiceHelper.save(new DynamicObject[]{catalog});
        }
    }

    /**
     * 初始化目录结构下拉列表
     */
    private void initLeftTree() {
        // Only folders (type "1") of the current model become tree nodes; files appear only in the
        // grid.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(model, QCP.equals, this.getModelId());
        qfBuilder.add("type", QCP.in, "1");
        // For non-admins, folders in the NO set are excluded. Their subfolders are dropped too,
        // because createNode only reaches rows whose parent is present.
        boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        if(!adminUserBol){
            qfBuilder.add("id",QCP.not_in,DocumentUtils.getPermIds(this.getModelId(),DataTypeEnum.NO));
            // A 0 result from the permission check also hides the report catalog folder by name.
            int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
            if(is==0){
                qfBuilder.add("name", QCP.not_equals,  ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin"));
            }
        }
        // Ordering by level and then fseq fixes the order of children under each parent, since
        // setEntryNode keeps the input order within each group.
        DynamicObjectCollection nodes = QueryServiceHelper.query("bcm_docmodel", "id,name,type,parentid,fseq,url,description", qfBuilder.toArray(),"level asc, fseq asc");
        TreeNode catalog = new TreeNode();
        List<Map<String, String>> treeList = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(nodes)) {
            for (DynamicObject node : nodes) {
                Map<String, String> memberMap = new HashMap<>(16);
                memberMap.put("id", node.getString("id"));
                memberMap.put("name", node.getString("name"));
                // The parent id is kept as a string and matched against node ids in setEntryNode;
                // only rows whose parentid string equals "0" hang directly under the root.
                memberMap.put("parentid", node.getString("parentid"));
                treeList.add(memberMap);
            }
        }
        // 固定的根节点
        catalog.setParentid("");
        catalog.setText(ResManager.loadKDString("根", "FormListPlugin_15", "fi-bcm-formplugin"));
        catalog.setId("0");
        catalog.setIcon("kdfont kdfont-wenjianjia");
        // 递归设置节点
        setEntryNode(catalog, treeList, catalog.getId());
        // The child nodes are attached to the root object before it is added, so a single addNode
        // sends the whole tree.
        TreeView tree = this.getControl(DOC_TREE);
        // All existing nodes are removed first, so repeated rebuilds do not duplicate nodes.
        tree.deleteAllNodes();
        // After adding, the cached focus path is expanded, the root expanded, and the root
        // focused, which is why callers refocus with focusOnNode afterwards.
        tree.addNode(catalog);

        // 展开当前选中节点及其上级节点
        expandeAllSelectedNode(catalog, tree);
        // 展开顶部节点
        tree.expand(catalog.getId());
        // 聚焦到顶部节点
        tree.focusNode(catalog);
    }

    /**
     * 下载文件或打开文件夹
     */
    private void doOpen() {
        // Runs the base class permission check for the download item before opening anything.
        this.checkPerm("baritemap_download");
        EntryGrid eg = this.getControl(ENTRYENTITY);
        // A negative focus row means no row is focused, and nothing happens.
        int row = eg.getEntryState().getFocusRow();
        if (row < 0) {
            return;
        }
        DynamicObject obj = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
        String type = obj.getString("type");
        int isreport = obj.getInt("isreport");
        long id = obj.getLong("id");
        // Type "0" rows are files: plain ones are loaded by id from bcm_docmodel, and report rows
        // from bcm_chkattachment by note-info id and name. The success notification follows
        // doDownload whatever happened inside it.
        if ("0".equals(type)) {
            DynamicObject dynamicObject;
            if(isreport == 0){
                dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bcm_docmodel");
            } else {
                QFilter qFilter = new QFilter("noteinfo", QCP.equals, id);
                dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_chkattachment", "name,url", new QFilter[]{qFilter, new QFilter("name", QCP.equals, obj.getString("name"))});
            }
            this.doDownload(dynamicObject);
            this.getView().showSuccessNotification(ResManager.loadKDString("下载成功", "DocumentManagePlugin_16", "fi-bcm-formplugin"));
            return;
        }
        // For a folder, the tree is rebuilt and the folder focused before the cache is updated, so
        // the expansion in initLeftTree follows the previous focus while the grid reload lists the
        // opened folder.
        this.initLeftTree();
        this.focusOnNode(String.valueOf(id));
        this.getPageCache().put(FOCUS_NODE_ID, String.valueOf(id));
        this.refrushEntityList(0);
    }

    private void refreshReportEntityList(int rowNum) {
        // Switches the grid to report mode: dimension and source columns become visible, and
        // upload, delete and move are disabled.
        this.getView().setVisible(true, "scene", "org", "fyear", "period", "source");
        this.getView().setEnable(false, "baritemap_upload", "baritemap_delete", "baritemap_move");
        IDataModel model = this.getModel();
        // The grid is cleared first, so returning early below leaves it empty.
        model.deleteEntryData(ENTRYENTITY);
        // p1 holds note infos that have attachments and p2 holds their attachments keyed by
        // note-info id; both are null when the model has none.
        Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> pair = getReportAttachments();

        List<DynamicObject> chkNoteInfos = pair.p1;
        Map<Long, List<DynamicObject>> chkAttachments = pair.p2;
        if (chkAttachments == null) return;
        // The row count is the total number of attachments across all notes, so all rows can be
        // created in one batch.
        AtomicInteger size = new AtomicInteger();
        chkAttachments.values().stream().forEach(o -> size.addAndGet(o.size()));
        if (chkNoteInfos != null && chkNoteInfos.size() > 0) {
            Map<String, String> entityMap = MemberReader.getMemberNumber2NameMap(getModelId(), DimEntityNumEnum.ENTITY.getNumber());
            Map<String, String> sceneMap = MemberReader.getMemberNumber2NameMap(getModelId(), DimEntityNumEnum.SCENARIO.getNumber());
            Map<String, String> yearMap = MemberReader.getMemberNumber2NameMap(getModelId(), DimEntityNumEnum.YEAR.getNumber());
            Map<String, String> periodMap = MemberReader.getMemberNumber2NameMap(getModelId(), DimEntityNumEnum.PERIOD.getNumber());
            model.batchCreateNewEntryRow(ENTRYENTITY, size.get());
            int index = 0;
            // Each note expands into one row per attachment. Every such row stores the note-info
            // id as its id, which the download paths combine with the name to find the file.
            for (DynamicObject row : chkNoteInfos) {
                long id = row.getLong("id");
                List<DynamicObject> attachments = chkAttachments.get(id);
                for (DynamicObject attachment : attachments) {
                    // The index runs over all created rows in order across notes; for example,
                    // notes with 2 and 3 attachments fill rows 0 to 4.
                    model.getEntryRowEntity(ENTRYENTITY, index).set("id", id);
                    model.setValue("name", attachment.getString("name"), index);
                    model.setValue("description", attachment.getString("description"), index);
                    model.setValue("createtime", DateTextFormatUtil.getFormatDateTime(attachment.get("modifydate")), index);
                    model.setValue("type", "0", index);
                    Object fileLabel = LanguageUtil.getValue("文件", "DocumentManagePlugin_14", "fi-bcm-formplugin");
                    model.setValue("catalog", fileLabel, index);
                    model.setValue("creator", attachment.getLong("modifier"), index);
                    model.setValue("isreport", 1, index);
                    // Attachment type "1" takes its dimension values from the cell's dimensionstr.
                    // Type "2" takes them from the note's joined scene, entity, year and period
                    // fields. Other types fill only the common columns.
                    if(row.getString("attachmenttype").equals("1")){
                        generateInfoByDimensionStr(row.getString("dimensionstr"), model, index, entityMap, sceneMap, yearMap, periodMap);
                        model.setValue("source", String.format(ResManager.loadKDString("单元格维度组合：%s","DocumentManagePlugin_27","fi-bcm-formplugin"),row.getString("dimensionstr")), index);
                    } else if(row.getString("attachmenttype").equals("2")){
                        model.setValue("scene",row.getString("scene.number")+'|'+ row.getString("scene.name"),index);
                        model.setValue("org",row.getString("entity.number")+'|'+row.getString("entity.name"),index);
                        model.setValue("fyear",row.getString("year.number")+'|'+row.getString("year.name"),index);
                        model.setValue("period",row.getString("period.number")+'|'+row.getString("period.name"),index);
                        model.setValue("source",String.format(ResManager.loadKDString("报表：%s","DocumentManagePlugin_28","fi-bcm-formplugin"),row.getString("template.name")),index);
                    }
                    index++;
                }
            }
        }
        this.getView().updateView();
        // Simulates a click on row rowNum when there are at least that many notes; callers pass 0,
        // so the first row is clicked whenever at least one note exists.
        if (chkNoteInfos != null && chkNoteInfos.size() >= rowNum) {
            EntryGrid grid = this.getControl(ENTRYENTITY);
            grid.entryRowClick(rowNum);
        }
    }

    /**
     * 根据dimensionstr生成对应的环境值
     * @param dimensionstr
     * @param model
     * @param index
     * @param entityMap
     * @param sceneMap
     * @param yearMap
     * @param periodMap
     */
    private void generateInfoByDimensionStr(String dimensionstr, IDataModel model, int index, Map<String, String> entityMap, Map<String, String> sceneMap, Map<String, String> yearMap, Map<String, String> periodMap) {
        // The expected format is comma-separated "dimension|member" pairs. For example, a part
        // with the entity dimension number and member "E01" sets org to "E01|" followed by the
        // name found in entityMap for "E01".
        String[] split = dimensionstr.split(",");
        for (String s : split) {
            String[] dimension = s.split("\\|");
            // Dimension numbers are compared case-insensitively. Parts for any other dimension are
            // ignored, so only org, scene, year and period are filled.
            if(dimension[0].equalsIgnoreCase(DimEntityNumEnum.ENTITY.getNumber())){
                model.setValue("org",dimension[1]+'|'+entityMap.get(dimension[1]),index);
            } else if(dimension[0].equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())){
                model.setValue("scene",dimension[1]+'|'+sceneMap.get(dimension[1]),index);
            } else if(dimension[0].equalsIgnoreCase(DimEntityNumEnum.YEAR.getNumber())){
                model.setValue("fyear",dimension[1]+'|'+yearMap.get(dimension[1]),index);
            } else if(dimension[0].equalsIgnoreCase(DimEntityNumEnum.PERIOD.getNumber())){
                model.setValue("period",dimension[1]+'|'+periodMap.get(dimension[1]),index);
            }
        }
    }

    private Pair<List<DynamicObject>, Map<Long, List<DynamicObject>>> getReportAttachments(){
        // Note infos are read for the whole model, and their attachments are then fetched in a
        // second query by note-info id.
        QFilter modelQf = new QFilter("model", QCP.equals, this.getModelId());
        DynamicObjectCollection chkNoteInfos = QueryServiceHelper.query("bcm_chknoteinfo","id,dimensionstr,scene.number,scene.name,year.number,year.name,period.number,period.name,currency,entity.number,entity.name,template.name,attachmenttype",new QFilter[]{modelQf});
        Set<Long> ids = chkNoteInfos.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("noteinfo", QCP.in, ids);
        DynamicObjectCollection chkAttachments = QueryServiceHelper.query("bcm_chkattachment","noteinfo,name,url,uid,description,modifier,modifydate",new QFilter[]{qf});
        // When no attachments exist at all, both halves are null; callers test p2 before using
        // either.
        if(chkAttachments.size()==0)return Pair.onePair(null,null);
        // Descriptions are taken from bos_attachment rows whose FNUMBER equals the attachment uid,
        // and they replace the description column of each row.
        Set<String> uids = chkAttachments.stream().map(o -> o.getString("uid")).collect(Collectors.toSet());
        QFilter uidFilter = new QFilter("FNUMBER", QCP.in, uids);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_attachment", "FNUMBER,fdescription", new QFilter[]{uidFilter});
        Map<String, String> uidDesMap = Maps.newHashMapWithExpectedSize(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            uidDesMap.put(dynamicObject.getString("FNUMBER"), dynamicObject.getString("fdescription"));
        }
        Set<Long> idList = Sets.newHashSetWithExpectedSize(16);

        // Attachments are grouped by note-info id, keeping query order within each group.
        Map<Long, List<DynamicObject>> chkAttachmentMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject chkAttachment : chkAttachments) {
            // The same pass records which note infos actually have attachments.
            long noteinfo = chkAttachment.getLong("noteinfo");
            String uid = chkAttachment.getString("uid");
            chkAttachment.set("description", uidDesMap.get(uid));
            idList.add(noteinfo);
            List<DynamicObject> atts = chkAttachmentMap.get(noteinfo);
            if(CollectionUtils.isEmpty(atts)){
                atts = Lists.newArrayList(chkAttachment);
            } else{
                atts.add(chkAttachment);
            }
            chkAttachmentMap.put(noteinfo,atts);
        }
        // Note infos without attachments are dropped, so every id in p1 has a list in p2.
        List<DynamicObject> chkNoteInfo = chkNoteInfos.stream().filter(o -> idList.contains(o.getLong("id"))).collect(Collectors.toList());
        return Pair.onePair(chkNoteInfo, chkAttachmentMap);
    }

    /**
     * 刷新单据体
     */
    private void refrushEntityList(int rowNum) {
        // Switches the grid back to document mode: report-only columns are hidden, and upload,
        // delete and move are enabled.
        this.getView().setVisible(false, "scene", "org", "fyear", "period", "source");
        this.getView().setEnable(true, "baritemap_upload", "baritemap_delete", "baritemap_move");
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObjectCollection coll = this.getViewableDynamicObjects();
        IDataModel model = this.getModel();
        // Maps each document id to its permission class number and is loaded once per refresh.
        Map<Long, String> permMap = getPermClassMap();
        if (coll != null && !coll.isEmpty()) {
            // Rows are created in one batch and then filled through the returned row indices.
            int[] rowIndex = model.batchCreateNewEntryRow(ENTRYENTITY, coll.size());
            for (int i = 0; i < coll.size(); i++) {
                DynamicObject row = coll.get(i);
                model.getEntryRowEntity(ENTRYENTITY, rowIndex[i]).set("id", row.getLong("id"));
                model.setValue("name", row.getString("name"), rowIndex[i]);
                model.setValue("description", row.getString("description"), rowIndex[i]);
                model.setValue("createtime", DateTextFormatUtil.getFormatDateTime(row.get("createtime")), rowIndex[i]);
                model.setValue("type", row.getString("type"), rowIndex[i]);
                String type = row.getString("type");
                Object folderLabel = LanguageUtil.getValue("文件夹", "DocumentManagePlugin_15", "fi-bcm-formplugin");
                Object fileLabel = LanguageUtil.getValue("文件", "DocumentManagePlugin_14", "fi-bcm-formplugin");
                model.setValue("catalog", "1".equals(type) ? folderLabel : fileLabel, rowIndex[i]);
                String permName = permMap.get(row.getLong("id"));
                // Documents without a permission class show an empty string.
                model.setValue("permname", permName == null ? "" : permName, rowIndex[i]);
                long creator = row.getLong("creator");
                model.setValue("creator", creator, rowIndex[i]);
                // isreport 0 marks the row as a bcm_docmodel entry, which the download paths use
                // to choose the table.
                model.setValue("isreport", 0, rowIndex[i]);
            }
        }
        this.getView().updateView();
        // Clicks row rowNum when the listing has at least that many rows, as in the report
        // listing.
        if (coll != null && coll.size() >= rowNum) {
            EntryGrid grid = this.getControl(ENTRYENTITY);
            grid.entryRowClick(rowNum);
        }
    }

    private DynamicObjectCollection getViewableDynamicObjects() {
        // Lists the direct children (folders and files) of the cached focus node in the current
        // model.
        String catalogid = this.getPageCache().get(FOCUS_NODE_ID);
        QFilter qf = new QFilter("parentid", QCP.equals, LongUtil.toLong(catalogid)).and(
                model, QCP.equals, this.getModelId());
        // Non-admins get the same filtering as the tree: NO-permission ids are removed, and the
        // report catalog is hidden when the permission item check returns 0.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(getModelId()));
        if (!admin) {
            qf.and(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO)));
            int is = BcmBasePluginUtil.checkPermission(UserUtils.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId(), "bcm_doc_manage", AUTH_REPORT);
            if(is==0){
                qf.and("name", QCP.not_equals,  ResManager.loadKDString("报表编制", "DocumentManagePlugin_25", "fi-bcm-formplugin"));
            }
        }
        // Rows are ordered by fseq and then by newest creation time, so rows with equal fseq
        // appear newest first.
        DynamicObjectCollection collect = QueryServiceHelper.query("bcm_docmodel",
                "id,name,description,type,createtime,creator",
                new QFilter[]{qf}, "fseq asc, createtime desc");
        return collect;
    }

    /**
     * Expands the focused node and every ancestor up to the root. For root 0 with child A and
     * grandchild B focused, B is expanded, then A, and the walk stops at A's parent "0". When the
     * cached focus is the root, nothing is done here.
     */
    private void expandeAllSelectedNode(TreeNode catalog, TreeView tree) {
        // 从页面缓存获取focusedNodeId
        String nodeID = this.getPageCache().get(FOCUS_NODE_ID);
        // 如果为根节点，就不用处理了
        if (!"0".equals(nodeID)) {
            // 根据id获取当前节点
            TreeNode currentNode = catalog.getTreeNode(nodeID, 10);
            // 展开当前节点
            tree.expand(nodeID);
            // The ancestor walk runs only when the focused id is found in the freshly built tree;
            // a focus that is now hidden or deleted is skipped.
            if (null != currentNode && currentNode.getId() != null) {
                // 获取当前节点的父节点
                String parentid = currentNode.getParentid();
                // 逐级向上展开，直到根节点
                while (!parentid.equals(catalog.getId())) {
                    // 展开父节点
                    tree.expand(parentid);
                    // 获取父节点
                    TreeNode parentNode = catalog.getTreeNode(parentid, 10);
                    // 再次获取父节点
                    parentid = parentNode.getParentid();
                }
            }
        }
    }

    /**
     * 递归设置树节点
     * @param root 根节点
     * @param rootNodeList 树信息
     * @param headId 根节点id
     * @return 返回节点控件
     */
    private static TreeNode setEntryNode(TreeNode root, List<Map<String, String>> rootNodeList, String headId) {
        // Groups the flat rows by their parent id string, so each parent's children can be looked
        // up in one step.
        Map<String, List<Map<String, String>>> nodeMap = new HashMap<>(16);
        for (Map<String, String> node : rootNodeList) {
            String parentId = node.get("parentid");
            List<Map<String, String>> nodeList = nodeMap.get(parentId);
            if (nodeList == null) {
                nodeList = new ArrayList<>(10);
                nodeMap.put(parentId, nodeList);
            }
            nodeList.add(node);
        }
        // Starts building from the given head id, attaching the grouped rows beneath the supplied
        // root node.
        return createNode(root, nodeMap, headId);
    }

    private static TreeNode createNode(TreeNode root, Map<String, List<Map<String, String>>> nodeMap, String headId) {
        // Builds the tree depth first. Rows whose parent id never becomes a visited node id are
        // not attached.
        List<Map<String, String>> list = nodeMap.get(headId);
        if (list != null) {
            List<TreeNode> children = root.getChildren();
            if (children == null) {
                children = new ArrayList<>(list.size());
                root.setChildren(children);
            }
            for (Map<String, String> map : list) {
                TreeNode entry = new TreeNode();
                // Each child records the head id as its parent, which expandeAllSelectedNode later
                // follows upwards.
                entry.setParentid(headId);
                entry.setId(map.get("id"));
                entry.setText(map.get("name"));
                entry.setIcon("kdfont kdfont-wenjianjia");
                String entryHeadId = map.get("id");
                // Each child's subtree is built before the child is added to its parent's list.
                createNode(entry, nodeMap, entryHeadId);
                children.add(entry);
            }
        }
        return root;
    }

    private void disableBtn(boolean flag, String... strings) {
        // Despite the name, flag is the enabled state: true enables the listed keys and false
        // disables them.
        if (null != strings && strings.length > 0) {
            for (String string : strings) {
                this.getView().setEnable(flag, string);
            }
        }
    }

    private boolean ifCanRead(DynamicObjectCollection collect){
        // Admins can read everything. Non-admins fail when any selected id is in the NO set;
        // report rows are checked by their note-info id.
        boolean flag = true;
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
        DynamicObject obj = null;
        if(!admin){
            Collection<Long> noRightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.NO);
            for (Iterator iterator = collect.iterator(); iterator.hasNext(); ) {
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                long id = dynamicObject.getLong("id");
                // The check stops at the first forbidden row, and that row's name appears in the
                // tip.
                if (noRightData.contains(id)){
                    flag = false;
                    obj = dynamicObject;
                    break;
                }
            }
        }
        if(!flag){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有操作【%s】的权限", "DocumentManagePlugin_17", "fi-bcm-formplugin"), obj.getString("name")));
        }
        return flag;
    }

    private boolean ifCanWrite(Long docId) {
        // Admins pass, and so does id 0, the root, without any lookup.
        boolean admin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),String.valueOf(getModelId()));
        boolean flag = true;
        DynamicObject dynamicObject = null;
        if(!admin&&(docId!=0)){
            dynamicObject = BusinessDataServiceHelper.loadSingle(docId,"bcm_docmodel");
            Collection<Long> rightData = DocumentUtils.getPermIds(this.getModelId(), DataTypeEnum.READ, DataTypeEnum.NO);
            // Writing is refused when the document or its direct parent is in the READ or NO set;
            // for example, a file inside a read-only folder cannot be moved or deleted. Only the
            // direct parent is checked.
            if((rightData.contains(dynamicObject.getLong("id")))||(dynamicObject.get("parentid")!=null&&rightData.contains(dynamicObject.getDynamicObject("parentid").getLong("id")))){
                flag = false;
            }
        }
        if(!flag){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("您没有操作【%s】的权限", "DocumentManagePlugin_17", "fi-bcm-formplugin"), dynamicObject.getString("name")));
        }
        return flag;
    }

    /**
     * 获取对应page内的文档类型权限
     * @return
     */
    private Map<Long,String> getPermClassMap(){
        // The multimap groups document ids by a permission key for this model and user.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMapBatch("bcm_docmodel", String.valueOf(this.getModelId()), RequestContext.get().getUserId());
        // With no entries, an empty map is returned and every grid row shows an empty permission
        // name.
        if(map.size()==0){
            return new HashMap<>();
        }
        Map<String, Collection<Long>> permMap = map.asMap();
        Map<Long,String> newMap = new HashMap<>();
        // Each key triggers one query of bcm_permclass_entity restricted to this model and that
        // key's ids.
        for (Map.Entry<String, Collection<Long>> entry : permMap.entrySet()) {
            String index = entry.getKey();
            Collection<Long> ids = entry.getValue();
            DynamicObject[] load = BusinessDataServiceHelper.load("bcm_permclass_entity", "entityid,permclass.permclassid",
                    new QFilter[]{new QFilter("model", QCP.equals, this.getModelId()).and("entityid",QCP.in,ids)});
            for(DynamicObject dynamicObject: load){
                DynamicObject permclass = dynamicObject.getDynamicObject("permclass");
                // Maps each entity id to its permission class number; if an id appears under
                // several keys, the last one processed wins.
                newMap.put(dynamicObject.getLong("entityid"),permclass.getString("number"));
            }
        }
        return newMap;
    }

}
