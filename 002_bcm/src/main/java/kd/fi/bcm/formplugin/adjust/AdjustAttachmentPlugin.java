/*
 * Keeps the attachment list of one adjustment record, whose id comes from the "pkId" custom
 * parameter, in a map keyed by attachment uid. The map is copied into the page cache after each
 * change so that it carries over between requests. Loading marks the stored attachments as saved,
 * uploads add unsaved entries and removals drop entries. On "btnok", a new transaction deletes the
 * stored rows whose uid is not among the saved entries and inserts the unsaved ones, and then
 * every entry is marked saved. Read the map only through getUrls, because the field is restored
 * lazily, and call cacheUrls after each change.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 调整单附件
 */
public class AdjustAttachmentPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * 附件路径
     */
    private Map<String, Map<String, Object>> urls;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // With this registration the panel calls afterUpload and afterRemove on this plugin.
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        this.showAttachmentPanel();
    }

    protected void showAttachmentPanel() {
        // pkId must be passed as a Long custom parameter, because unboxing a null value throws.
        long adjustId = (Long) getView().getFormShowParameter().getCustomParam("pkId");
        AttachmentPanel attachmentPanel = (AttachmentPanel) getControl("attachmentpanelap");
        List<Map<String, Object>> attachs = new ArrayList<>(16);
        attachs.addAll(AttachmentServiceHelper.getAttachments("bcm_rptadjust", adjustId + "", "attachmentpanelap"));
        attachmentPanel.bindData(attachs);
        // Clearing first makes the map hold only the stored attachments, so any uploads still
        // pending are discarded.
        this.getUrls().clear();
        attachs.forEach(url -> {
            // The click handler checks only whether the "isSaved" key is present, not its value.
            url.put("isSaved", true);
            this.getUrls().put((String) url.get("uid"), url);
        });
        this.cacheUrls();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            long adjustId = (Long) getView().getFormShowParameter().getCustomParam("pkId");
            // Running the delete and the inserts in one new transaction lets them take effect
            // together.
            PlatUtil.executeWithTXNew((tx) -> {
                List<Object> hasSaved = new ArrayList<>(this.getUrls().size());
                List<DynamicObject> urlList = new ArrayList<>(this.getUrls().size());
                for (Map<String, Object> url : this.getUrls().values()) {
                    if (url.containsKey("isSaved")) {
                        hasSaved.add(url.get("uid"));
                    } else {
                        urlList.add(this.createDynamicObject(url, adjustId));
                    }
                }
                QFBuilder qf = new QFBuilder("fInterID", "=", adjustId + "");
                qf.add("fBillType", "=", "bcm_rptadjust");
                qf.add("fattachmentpanel", "=", "attachmentpanelap");
                // With no saved entries there is no fnumber condition, so every attachment row of
                // this record and panel is deleted. Example: the map holds saved uid A and new uid
                // B. Rows of this record whose fnumber is not A are deleted, which includes rows
                // the user removed, and then B is inserted.
                if (hasSaved.size() > 0) {
                    qf.add("fnumber", "not in", hasSaved);
                }
                DeleteServiceHelper.delete("bos_attachment", qf.toArray());
                if (urlList.size() > 0) {
                    SaveServiceHelper.save(urlList.toArray(new DynamicObject[urlList.size()]));
                }
            });
            // Marking the new entries saved keeps a second click from inserting them again.
            this.getUrls().values().forEach(url -> url.put("isSaved", true));
            this.cacheUrls();
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustAttachmentPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private DynamicObject createDynamicObject(Map<String, Object> url, Long pkId) {
        // Copies the temporary upload into the file service, and the returned value is stored as
        // fFileId.
        String urlstr = AttachmentServiceHelper.saveTempToFileService(url.get("url").toString(), "bcm", "bcm_rptadjust", pkId, url.get("name").toString());
        DynamicObject dynObj = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
        dynObj.set("fBillType", "bcm_rptadjust");
        // The uid is stored as fnumber, the field the delete filter in click compares against the
        // saved uids.
        dynObj.set("fnumber", url.get("uid"));
        dynObj.set("fInterID", pkId);
        dynObj.set("fFileId", urlstr);
        dynObj.set("fAttachmentName", url.get("name"));
        dynObj.set("fExtName", url.get("type"));
        dynObj.set("fAttachmentSize", url.get("size"));
        dynObj.set("FBillStatus", "A");
        dynObj.set("fCreateMen_Id", RequestContext.get().getCurrUserId());
        dynObj.set("fCreateTime", url.get("createdate"));
        dynObj.set("fModifyMen_Id", RequestContext.get().getCurrUserId());
        dynObj.set("fModifyTime", url.get("lastModified"));
        dynObj.set("fattachmentpanel", "attachmentpanelap");
        return dynObj;
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Uploaded entries have no "isSaved" key, so the next click inserts them.
        Arrays.stream(evt.getUrls()).forEach(url -> this.getUrls().put((String) ((Map) url).get("uid"), (Map<String, Object>) url));
        this.cacheUrls();
    }

    public void afterRemove(UploadEvent evt) {
        // Only the map changes here. The stored row is deleted on the next click because its uid
        // is no longer among the saved entries.
        Arrays.stream(evt.getUrls()).forEach(url -> this.getUrls().remove(((Map) url).get("uid")));
        this.cacheUrls();
    }

    /**
     * On first access the map is restored from the page cache. If the cache has nothing, an empty
     * map is created and cached at once.
     */
    public Map<String, Map<String, Object>> getUrls() {
        if (this.urls == null) {
            String cache = this.getPageCache().get("attachmenturls");
            if (cache == null) {
                this.urls = new HashMap<>();
                this.cacheUrls();
            } else {
                this.urls = (Map) ObjectSerialUtil.deSerializedBytes(cache);
            }
        }

        return this.urls;
    }

    /**
     * Does nothing while the map has not yet been created.
     */
    public void cacheUrls() {
        if (this.urls != null) {
            this.getPageCache().put("attachmenturls", ObjectSerialUtil.toByteSerialized(this.urls));
        }

    }
}
