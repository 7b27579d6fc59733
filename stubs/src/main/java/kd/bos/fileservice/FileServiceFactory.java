// Stand-in for the platform's file service factory: the attachment store under the temporary folder.
package kd.bos.fileservice;

public final class FileServiceFactory {
    private static final FileService ATTACHMENT = new FileService("attachment");

    private FileServiceFactory() {
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
