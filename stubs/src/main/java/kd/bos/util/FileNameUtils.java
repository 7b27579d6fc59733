// Stand-in for the platform's file name rules: the paths files get in the file service.
package kd.bos.util;

import java.time.LocalDate;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    public static String getAttachmentFileName(String tenantId, String accountId, Object appId, String formId,
            Object pkId, String fileName) {
        return String.join("/", tenantId, accountId, String.valueOf(appId), formId, String.valueOf(pkId), fileName);
    }

    public static String getExportFileName(String tenantId, String accountId, String appId, String uuid,
            String fileName) {
        return String.join("/", tenantId, accountId, "export", appId, LocalDate.now().toString(), uuid, fileName);
    }
}
