/*
 * Builds the sheet of a combination mapping by adding source dimension columns to the base head,
 * then writes one row per stored combination. buildSheetHead must run before writeData, because it
 * sets tar, src, dimIndex and rowNum, which writeData reads. Each data row has the template number
 * in column 1, then the target member numbers in tar order, then the source member numbers in src
 * order, each matched by dimension id.
 */
package kd.fi.bcm.formplugin.intergration.export.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports the member combinations (srctype 1) of a combination mapping: after the target columns one column per
 * source dimension; each cell holds the member number.
 */
public class GroupDimMapExport extends GroupFormulaDimMapExport {

    @Override
    public String getSheetName(DynamicObject dimMapping) {
        return String.format(ResManager.loadKDString("%s(成员组合)", "GroupDimMapExport_0", FORMPLUGIN, new Object[0]),
                dimMapping.getString("name"));
    }

    @Override
    public void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping) {
        super.buildSheetHead(workBook, sheet, dimMapping);
        if (tar.size() > 1) {
            // The base puts the target caption only in column 2 of the group row; merging columns
            // 2 to 2+n-1 spreads it over all n target columns, so 3 targets merge columns 2..4.
            sheet.addMergedRegion(new CellRangeAddress(GROUP_ROW, GROUP_ROW, 2, 2 + tar.size() - 1));
        }
        XSSFRow keyRow = sheet.getRow(KEY_ROW);
        XSSFRow nameRow = sheet.getRow(NAME_ROW);
        // After the base head, dimIndex is the column right after the last target, so the source
        // caption starts there; it is saved in first because the loop below moves dimIndex on.
        int first = dimIndex;
        setCellValueAndStyle(sheet.getRow(GROUP_ROW).createCell(first), ResManager.loadKDString("源维度成员",
                "GroupDimMapExport_1", FORMPLUGIN, new Object[0]), headerStyle);
        for (DynamicObject row : src) {
            DynamicObject dim = row.getDynamicObject("srcdimension");
            // dimSign and dimIndex advance together, so each source column's key and name share
            // one column.
            keyRow.createCell(dimSign++).setCellValue(dim.getString("number"));
            setCellValueAndStyle(nameRow.createCell(dimIndex++), dim.getString("name"), headerStyle);
        }
        if (src.size() > 1) {
            // With 2 targets and 3 sources, first is 4 and the merge covers columns 4..6.
            sheet.addMergedRegion(new CellRangeAddress(GROUP_ROW, GROUP_ROW, first, first + src.size() - 1));
        }
    }

    @Override
    public String getExportFlat() {
        return ResManager.loadKDString("成员组合映射成员明细 # bcm_isgroupmap", "GroupDimMapExport_2", FORMPLUGIN, new Object[0]);
    }

    @Override
    public void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet) {
        QFilter qf = new QFilter("schemeid", "=", schemeId);
        // Only srctype "1" rows, the member combinations, are loaded, sorted by dseq so the sheet
        // keeps their stored order.
        qf.and("srctype", "=", "1");
        qf.and(new QFilter("dimmapid", "=", dimMappingId));
        DynamicObject[] groups = BusinessDataServiceHelper.load(getEntityNum(),
                "srctype,dseq,templateid,templateid.number,isgrouptargmapentry.tardimension,isgrouptargmapentry.tarmembnumber,"
                        + "isgroupsrcmapentry.srcdimension,isgroupsrcmapentry.srcmembnumber",
                new QFilter[]{qf}, "dseq asc");
        XSSFRow keyRow = sheet.getRow(KEY_ROW);
        for (DynamicObject group : groups) {
            // Keys are "t" or "s" plus the dimension id, so a target and a source with the same
            // dimension id do not overwrite each other.
            Map<String, String> numbers = new HashMap<>(16);
            for (DynamicObject t : group.getDynamicObjectCollection("isgrouptargmapentry")) {
                numbers.put("t" + t.getLong("tardimension"), t.getString("tarmembnumber"));
            }
            for (DynamicObject s : group.getDynamicObjectCollection("isgroupsrcmapentry")) {
                numbers.put("s" + s.getLong("srcdimension"), s.getString("srcmembnumber"));
            }
            XSSFRow row = sheet.createRow(rowNum++);
            // Column 0 stays blank, as it does in the header rows.
            row.createCell(0).setCellValue("");
            DynamicObject template = group.getDynamicObject("templateid");
            row.createCell(1).setCellValue(template == null ? "" : template.getString("number"));
            int col = 2;
            // Cells follow the header order of tar and src; a dimension that the combination lacks
            // gets null here, and write turns it into an empty cell.
            for (DynamicObject t : tar) {
                write(row.createCell(col++), numbers.get("t" + t.getDynamicObject("tagdimension").getLong("id")));
            }
            for (DynamicObject s : src) {
                write(row.createCell(col++), numbers.get("s" + s.getDynamicObject("srcdimension").getLong("id")));
            }
        }
    }

    private static void write(XSSFCell cell, String value) {
        cell.setCellValue(value == null ? "" : value);
    }
}
