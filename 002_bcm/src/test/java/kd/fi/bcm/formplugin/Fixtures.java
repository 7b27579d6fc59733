package kd.fi.bcm.formplugin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.host.Start;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Shared test data: the registry, stored rows, and a parent form that keeps what its child returns. */
public final class Fixtures {
    private Fixtures() {
    }

    /** Reads the registry the start reads, so that forms open with their plug-ins. */
    public static void loadRegistry() throws IOException {
        try (Reader r = new InputStreamReader(Start.class.getClassLoader().getResourceAsStream("registry.json"), StandardCharsets.UTF_8)) {
            Start.loadRegistry(r);
        }
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
        return o;
    }

    public static class Parent extends AbstractFormPlugin {
        public Object returned;

        @Override
        public void closedCallBack(ClosedCallBackEvent e) {
            returned = e.getReturnData();
        }
    }

    /** Opens a parent form whose plug-in hears the close callback of the child opened with {@link #child}. */
    public static BaseView openParent() {
        Host.register(new FormSpec("test_parent").addPlugin(Parent.class.getName()));
        return Host.open("test_parent");
    }

    public static Parent parentOf(BaseView parent) {
        return (Parent) parent.getPlugIns().get(0);
    }

    public static BaseView child(FormShowParameter p, BaseView parent) {
        p.setCloseCallBack(new CloseCallBack(parentOf(parent), "child"));
        return Host.open(p, parent);
    }

    /** An xlsx file holding one sheet of the given rows of text (as an import reads it). */
    public static java.nio.file.Path xlsx(String sheetName, String[][] rows) throws java.io.IOException {
        java.nio.file.Path file = java.nio.file.Files.createTempFile(sheetName, ".xlsx");
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet(sheetName);
            for (int r = 0; r < rows.length; r++) {
                org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }
}
