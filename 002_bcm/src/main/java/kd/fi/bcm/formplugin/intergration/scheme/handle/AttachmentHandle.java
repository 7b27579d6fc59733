/*
 * Copies the attachments of one scheme to another scheme. It loads the attachment rows bound to
 * the old scheme id and uploads each file's content again under a path of the new scheme. It then
 * saves new rows that keep the listed fields but point at the new scheme and the new file id. All
 * rows are saved together only after every upload has returned, so an upload that throws leaves no
 * new rows saved, and this code does not remove files it uploaded before the failure.
 */
package kd.fi.bcm.formplugin.intergration.scheme.handle;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The attachments of an integration scheme (bos_attachment rows of bill type "bcm_scheme"). */
public class AttachmentHandle {
    private static final String BILL_TYPE = "bcm_scheme";
    /**
     * Fields copied unchanged from each source row; the owner id and the file id are set
     * separately below because they must differ in the copy.
     */
    private static final String[] FIELDS = {"fnumber", "fAttachmentName", "fExtName", "fAttachmentSize", "FBillStatus",
        "fCreateMen_Id", "fCreateTime", "fModifyMen_Id", "fModifyTime", "fattachmentpanel"};

    /** Gives the copy of a scheme copies of the scheme's attachment files, stored under the new scheme (number). */
    public static void copyFile2New(Long schemeId, Long newSchemeId, String newNumber) {
        DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", null,
                new QFilter("fBillType", "=", BILL_TYPE).and("fInterID", "=", String.valueOf(schemeId)).toArray(), null);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<DynamicObject> copies = new ArrayList<>(attachments.length);
        for (DynamicObject a : attachments) {
            String name = a.getString("fAttachmentName");
            // For example, newSchemeId 42, number S01 and file a.xlsx give
            // /bcm/bcm_isscheme/42/S01_a.xlsx.
            String path = "/bcm/bcm_isscheme/" + newSchemeId + "/" + newNumber + "_" + name;
            InputStream in = fileService.getInputStream(a.getString("fFileId"));
            String fileId;
            try {
                fileId = fileService.upload(new FileItem(name, path, in));
            } finally {
                // Closed in finally, so the stream is released even when the upload throws.
                closeQuietly(in);
            }
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            for (String field : FIELDS) {
                copy.set(field, a.get(field));
            }
            copy.set("fBillType", BILL_TYPE);
            copy.set("fInterID", newSchemeId);
            copy.set("fFileId", fileId);
            copies.add(copy);
        }
        // Skips the save call when the scheme has no attachments.
        if (!copies.isEmpty()) {
            SaveServiceHelper.save(copies.toArray(new DynamicObject[0]));
        }
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException ignored) {
            // the upload has already completed; nothing to do
        }
    }
}
