/*
 * Builds one Word report from chapter documents held in the attachment file service and uploads
 * the result. mergePoiDoc reads each chapter stream, inserts the chapter name as a styled first
 * paragraph, and appends each chapter after a page break into one NiceXWPFDocument. It then calls
 * generateTOC, which replaces the first "Table of Contents" run with a localized heading and adds
 * a TOC field. The merged bytes are uploaded under a fidm report attachment name, and the returned
 * URL is handed back.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;

/**
 * 合并word工具类
 *
 */
public class MergeDocUtils {
    /**
     * 合并章节word文档
     * @param urls 章节路径
     * @param names 章节名称
     * @return
     * @throws Exception
     */
    public static String mergePoiDoc(List<String> urls,List<String> names,String reportId,String reportName) throws Exception {
        // urls and names are paired by index, so names needs at least as many entries as urls. An
        // empty url list leaves newDoc null and returns "".
        FileService service = FileServiceFactory.getAttachmentFileService();
        //合并文档
        NiceXWPFDocument newDoc = null;
        for (int i = 0; i < urls.size(); i++) {
            InputStream in = service.getInputStream(urls.get(i));
            // Index 0 becomes the base document. Each later chapter is appended after a page
            // break, so three chapters are separated by two breaks.
            if (i != 0) {
                //创建主文档最后一行并换页
                newDoc.createParagraph().createRun().addBreak(BreakType.PAGE);
                NiceXWPFDocument sub = new NiceXWPFDocument(in);
                // Inserting at the cursor of the current first paragraph puts the chapter title
                // above all existing content. A chapter with no paragraphs makes get(0) throw.
                XWPFParagraph first=sub.insertNewParagraph(sub.getParagraphs().get(0).getCTP().newCursor());
                first.setStyle("a4");
                first.createRun().setText(names.get(i));

                // merge returns the combined document, which must be reassigned so the next
                // chapter is appended to it.
                newDoc = newDoc.merge(sub);
            } else {
                newDoc = new NiceXWPFDocument(in);
                XWPFParagraph first=newDoc.insertNewParagraph(newDoc.getParagraphs().get(0).getCTP().newCursor());
                first.setStyle("a4");
                first.createRun().setText(names.get(i));
            }
        }
        if(newDoc==null){
            return "";
        }
        // The contents field is added only after every chapter is merged, so headings from all
        // chapters fall under it.
        generateTOC(newDoc);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        newDoc.write(baos);
        // The merged bytes are copied out of the output buffer and wrapped as the upload stream.
        ByteArrayInputStream in = new ByteArrayInputStream(baos.toByteArray());
        FileItem fileItem = new FileItem(reportName, WebOfficeUtil.getAttachmentFileName("fidm", "fidm_report_edit", reportId, reportName + ".docx"), in);
        String reportUrl = service.upload(fileItem);
        return reportUrl;
    }

    /**
     * 解析目录所在段落，插入域代码以便向下更新目录
     *
     * @param document 打开的word文档对象
     */
    public static void generateTOC(XWPFDocument document) throws Exception {
        String findText = "Table of Contents";
        String replaceText = ResManager.loadKDString("目  录", "MergeDocPlugin_1", "fi-bcm-formplugin", new Object[0]);
        boolean flag = false;
        // Only the first run whose text contains the marker is changed. The flag stops both loops,
        // so later occurrences stay untouched. Only the text at the run's text position is
        // checked, so a marker split across runs is not found.
        for (XWPFParagraph p : document.getParagraphs()) {
            for (XWPFRun  r : p.getRuns()) {
                int pos = r.getTextPosition();
                String text = r.getText(pos);
                // 判断段落是否有需要替换的标记
                if (text != null && text.contains(findText)) {
                    // 执行替换
                    text = text.replace(findText, replaceText);
                    p.setAlignment(ParagraphAlignment.CENTER);
                    // The replaced string overwrites the run text at index 0. The run is then
                    // restyled as a bold, centered 24 pt heading, with italics, underline and
                    // shading fill cleared.
                    r.setText(text, 0);
                    r.setBold(true);
                    r.setFontSize(24);
                    r.setItalic(false);
                    r.setUnderline(UnderlinePatterns.NONE);
                    CTShd ctShd = r.getCTR().addNewRPr().addNewShd();
                    ctShd.setFill(null);
                    //添加目录域
                    addTocFields(p, "TOC \\o \"1-3\" \\h \\z \\u");
                    flag = true;
                    break;
                }
            }
            if (flag) {
                break;
            }
        }
        //通知Word文档打开时更新域
        if (flag) {
            // Asks Word to refresh fields when the file opens, which fills in the contents. This
            // is skipped when no marker was found.
            document.enforceUpdateFields();
        }
    }

    /**
     * Appends a simple field with the given instruction to the paragraph and sets its dirty flag
     * to PoiOoxmlUpdateUtil.getOn(). It then ends the paragraph with a page break, so the contents
     * sit on their own page.
     */
    private static void addTocFields(XWPFParagraph paragraph,String fieldName) {
        CTSimpleField ctSimpleField = paragraph.getCTP().addNewFldSimple();
        ctSimpleField .setInstr(fieldName);
        ctSimpleField.setDirty(PoiOoxmlUpdateUtil.getOn());
        paragraph.createRun().addBreak(BreakType.PAGE);
    }
}
