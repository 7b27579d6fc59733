/*
 * A file's sheets are written in list order into one streaming workbook, which is then uploaded
 * and recorded in the shared url list and the name-to-url map. Progress after each sheet is
 * reported through the task consumer, counted against the total sheets of the whole export.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.ByteArrayOutputStream;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.fi.bcm.formplugin.report.NewReportMultiExportService;

/** Writes one file of a batch export: every sheet of the file into one workbook, uploaded as one download. */
public class ReportExportOneFileTaskService extends NewReportMultiExportService {
    private static final long serialVersionUID = 1L;

    public void doExport_Excel(ReportExportInfo exportInfo) {
        // The save-by-dimension flag is set once per file, while the float flag is refreshed
        // before every sheet.
        fileContext.isSaveByDim = isSaveByDim();
        SXSSFWorkbook allSheetBook = new SXSSFWorkbook();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (SheetInfo sheetInfo : exportInfo.getSheets()) {
            fileContext.isFloat = isFloat();
            addSheet2JSONWorkBook(sheetInfo, sheetInfo.getSpreadJson(), sheetInfo.getCellValues(), out, allSheetBook);
            // The counter spans all files. For example, with 3 of 8 sheets done the progress is
            // 3*100/8 = 37, and at 8 of 8 the result of 100 is capped to 99.
            int done = completeSheet.incrementAndGet();
            if (getTaskConsumer() != null && tempReportInfo != null && tempReportInfo.getSize() > 0) {
                getTaskConsumer().accept(Math.min(99, done * 100 / tempReportInfo.getSize()));
            }
        }
        String url = upLoadFileTemp(exportInfo.getFileName(), allSheetBook);
        // Only a non-empty url is recorded, and each shared collection is locked separately while
        // adding.
        if (!url.isEmpty()) {
            synchronized (fileUrls) {
                fileUrls.add(url);
            }
            synchronized (fileNm2UrlMap) {
                fileNm2UrlMap.put(exportInfo.getFileName() + "." + getFileSuffix(), url);
            }
        }
    }
}
