package kd.fi.bcm.formplugin.intergration.export.impl;

import java.io.IOException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The sheet of a combination mapping (bcm_isgroupmap rows of one dimension mapping): row 0 holds the export flat,
 * row 1 the keys of the columns (the target dimension numbers from column 2 on), row 2 the group captions and
 * row 3 the column names; data rows follow. Columns: 0 blank, 1 template number, then one per target dimension.
 * Subclasses add their columns after the target ones at dimIndex (names) and dimSign (keys).
 */
public abstract class GroupFormulaDimMapExport implements IDimMapMemberExport {

    protected static final String FORMPLUGIN = "fi-bcm-formplugin";
    protected static final int KEY_ROW = 1;
    protected static final int GROUP_ROW = 2;
    protected static final int NAME_ROW = 3;

    /** Target dimension rows (isdimmaptargentry) of the mapping. */
    protected DynamicObjectCollection tar;
    /** Source dimension rows (isdimmapsrcentry) of the mapping. */
    protected DynamicObjectCollection src;
    /** The next row to write. */
    protected int rowNum;
    protected XSSFCellStyle headerStyle;
    /** The next column of the name row. */
    protected int dimIndex;
    /** The next column of the key row. */
    protected int dimSign;
    protected MemAndComVO memAndComVO;

    /** The caption of row 0: what the sheet holds and, after "# ", the entity its rows are read into. */
    public abstract String getExportFlat();

    /** The entity the mapping rows are stored in. */
    protected String getEntityNum() {
        return "bcm_isgroupmap";
    }

    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        tar = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        src = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        headerStyle = createHeaderStyle(workBook);
        sheet.createRow(0).createCell(0).setCellValue(getExportFlat());
        XSSFRow keyRow = sheet.createRow(KEY_ROW);
        XSSFRow groupRow = sheet.createRow(GROUP_ROW);
        XSSFRow nameRow = sheet.createRow(NAME_ROW);
        dimSign = 0;
        dimIndex = 0;
        keyRow.createCell(dimSign++).setCellValue("");
        keyRow.createCell(dimSign++).setCellValue("templateid.number");
        setCellValueAndStyle(nameRow.createCell(dimIndex++), "", headerStyle);
        setCellValueAndStyle(nameRow.createCell(dimIndex++), ResManager.loadKDString("模板编码",
                "GroupFormulaDimMapExport_0", FORMPLUGIN, new Object[0]), headerStyle);
        setCellValueAndStyle(groupRow.createCell(dimIndex), ResManager.loadKDString("目标维度成员",
                "GroupFormulaDimMapExport_1", FORMPLUGIN, new Object[0]), headerStyle);
        for (DynamicObject row : tar) {
            DynamicObject dim = row.getDynamicObject("tagdimension");
            keyRow.createCell(dimSign++).setCellValue(dim.getString("number"));
            setCellValueAndStyle(nameRow.createCell(dimIndex++), dim.getString("name"), headerStyle);
        }
        rowNum = NAME_ROW + 1;
    }

    protected void setCellValueAndStyle(XSSFCell cell, String value, XSSFCellStyle style) {
        cell.setCellValue(value);
        cell.setCellStyle(style);
    }

    protected static XSSFCellStyle createHeaderStyle(XSSFWorkbook workBook) {
        XSSFCellStyle style = workBook.createCellStyle();
        XSSFFont font = workBook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }

    @Override
    public void setAutoSizeColumn(XSSFSheet sheet) {
        XSSFRow nameRow = sheet.getRow(NAME_ROW);
        for (int i = 0; nameRow != null && i < nameRow.getLastCellNum(); i++) {
            sheet.autoSizeColumn(i);
        }
    }

    @Override
    public void export(XSSFWorkbook workBook, IClientViewProxy clientViewProxy) {
        try {
            clientViewProxy.addAction("download", ImportAndExportUtil.writeFile(workBook, workBook.getSheetAt(0).getSheetName()));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
