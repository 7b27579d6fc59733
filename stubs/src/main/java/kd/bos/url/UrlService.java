// Stand-in for the platform's URL service: a stored file's URL is its file URL in the local file store.
package kd.bos.url;

import kd.bos.context.RequestContext;
import kd.bos.fileservice.FileServiceFactory;

public final class UrlService {
    private UrlService() {
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("file:")) {
            return path;
        }
        return "file:" + FileServiceFactory.getAttachmentFileService().getRealPath(path);
    }

    public static String getAttachmentPreviewUrl(String url) {
        return getAttachmentFullUrl(url);
    }

    public static String getDomainContextUrl() {
        return RequestContext.get().getClientFullContextPath();
    }
}
