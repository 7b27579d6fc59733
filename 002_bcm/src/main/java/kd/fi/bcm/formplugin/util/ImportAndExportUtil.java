package kd.fi.bcm.formplugin.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * Files a page exports for download: stored as temporary files, given back as their url.
 */
public final class ImportAndExportUtil {
    private static final int TIMEOUT_SECONDS = 2 * 3600;

    private ImportAndExportUtil() {
    }

    /** The workbook as the Excel file fileName.xlsx. */
    public static String writeFile(Workbook workBook, String fileName) throws IOException {
        return ExportUtil.writeFile(workBook, fileName.endsWith(".xlsx") ? fileName : fileName + ".xlsx");
    }

    /** The text (UTF-8) as the file fileName.extension. */
    public static String writeJsFile(String content, String fileName, String extension) throws IOException {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + "." + extension,
                content.getBytes(StandardCharsets.UTF_8), TIMEOUT_SECONDS);
    }
}
