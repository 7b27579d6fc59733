package kd.fi.bcm.formplugin.intergration.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Exports the member mappings of one dimension mapping to a workbook sheet and hands the file to the client. */
public interface IDimMapMemberExport {

    String getSheetName(DynamicObject dimMapping);

    void buildSheetHead(XSSFWorkbook workBook, XSSFSheet sheet, DynamicObject dimMapping);

    void writeData(Long schemeId, Long dimMappingId, XSSFSheet sheet);

    void setAutoSizeColumn(XSSFSheet sheet);

    void export(XSSFWorkbook workBook, IClientViewProxy clientViewProxy);
}
