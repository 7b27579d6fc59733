// Stand-in for the platform's file service extension factory: the attachment store's local paths.
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

public final class FileServiceExtFactory {
    private FileServiceExtFactory() {
    }

    public static FileService getAttachFileServiceExt() {
        return FileServiceFactory.getAttachmentFileService();
    }
}
