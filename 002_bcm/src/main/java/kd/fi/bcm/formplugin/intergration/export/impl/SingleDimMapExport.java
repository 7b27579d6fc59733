/*
 * Replaces the base head instead of extending it: this class does not fill tar or src and does not
 * create row 2, and it writes five fixed field columns. writeData then writes one row for each
 * single mapping of the scheme and dimension mapping.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the member to member rows (bcm_issinglemap) of a single mapping: row 0 the export flat, row 1 the field
 * keys, row 3 the column names, then one row per mapping: blank, source number, source name, scope, target number,
 * target name.
 */
public class SingleDimMapExport extends GroupFormulaDimMapExport {

    /**
     * Each key is written to row 1 and is also a field loaded in writeData, so this order sets the
     * column order: source fields, scope, then target fields.
     */
    private static final String[] FIELDS = {"srcmembnumber", "srcmembname", "scope", "targmembnumber", "targmembname"};

    @Override
    public String getSheetName(DynamicObject dimMapping) {
        return dimMapping.getString("name");
    }

    @Override
    protected String getEntityNum() {
        return "bcm_issinglemap";
    }

    @Override
    public String getExportFlat() {
        return ResManager.loadKDString("单一维度映射成员明细 # bcm_issinglemap", "SingleDimMapExport_0", FORMPLUGIN, new Object[0]);
    }

    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        // The captions match FIELDS by index, and the loop reads names[i] for every field, so both
        // arrays must keep the same length.
        String[] names = {ResManager.loadKDString("源成员编码", "SingleDimMapExport_1", FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("源成员名称", "SingleDimMapExport_2", FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("范围", "SingleDimMapExport_3", FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("目标成员编码", "SingleDimMapExport_4", FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("目标成员名称", "SingleDimMapExport_5", FORMPLUGIN, new Object[0])};
        headerStyle = createHeaderStyle(workBook);
        sheet.createRow(0).createCell(0).setCellValue(getExportFlat());
        XSSFRow keyRow = sheet.createRow(KEY_ROW);
        XSSFRow nameRow = sheet.createRow(NAME_ROW);
        keyRow.createCell(0).setCellValue("");
        setCellValueAndStyle(nameRow.createCell(0), "", headerStyle);
        // Column 0 holds blanks, so field i goes to column i+1: srcmembnumber in column 1,
        // targmembname in column 5.
        for (int i = 0; i < FIELDS.length; i++) {
            keyRow.createCell(i + 1).setCellValue(FIELDS[i]);
            setCellValueAndStyle(nameRow.createCell(i + 1), names[i], headerStyle);
        }
        // Both counters point at column 6, just past the last field, so any later column would
        // start there.
        dimSign = dimIndex = FIELDS.length + 1;
        // Data rows start at row 4, right under the name row.
        rowNum = NAME_ROW + 1;
    }

    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        // No sort order is passed, so rows are written in the order the load returns them.
        DynamicObject[] singles = BusinessDataServiceHelper.load(getEntityNum(), String.join(",", FIELDS), new QFilter[]{qf});
        for (DynamicObject single : singles) {
            XSSFRow row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue("");
            for (int i = 0; i < FIELDS.length; i++) {
                // Null fields become empty strings, so every row gets all five field cells.
                String value = single.getString(FIELDS[i]);
                row.createCell(i + 1).setCellValue(value == null ? "" : value);
            }
        }
    }
}
