package kd.fi.bcm.business.serviceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import kd.bos.fileservice.FileServiceFactory;

/**
 * Reads an uploaded text file.
 */
public class ImportJsonServiceHelper {

    public static String loadTextFileString(String url) {
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("can not read file " + url, e);
        }
    }
}
