// Stand-in for the platform's AttachmentServiceHelper: moves uploads into the file service and lists a bill's bos_attachment rows; see HOST.md "Services".
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {
    private AttachmentServiceHelper() {
    }

    /** Copies the temporary file into the attachment file service under app/form/pk and returns its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String fileName) {
        TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, temp.getInputStream(tempUrl)));
    }

    /** The bill's attachments of that panel, one map per bos_attachment row. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("fbilltype", "=", formId).and("finterid", "=", String.valueOf(pkId))
                .and("fattachmentpanel", "=", attachKey);
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject a : BusinessDataServiceHelper.load("bos_attachment", null, filter.toArray(), "fcreatetime")) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", a.getPkValue());
            m.put("uid", a.getString("fnumber"));
            m.put("name", a.getString("fattachmentname"));
            m.put("url", a.getString("ffileid"));
            m.put("type", a.getString("fextname"));
            m.put("size", a.get("fattachmentsize"));
            m.put("createdate", a.get("fcreatetime"));
            m.put("lastModified", a.get("fmodifytime"));
            out.add(m);
        }
        return out;
    }
}
