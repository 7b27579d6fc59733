/*
 * Drives the batch report export end to end. It stores a model with one entity, year, period,
 * currency and scenario, a template whose spread has one cube-bound cell, and a cube value for
 * that cell. It then opens the export page, presses confirm and reads the downloaded workbook back
 * from the temp file cache. A second test gives the export service a sheet whose spread text
 * cannot be parsed and expects a KDException from the export call.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.common.CellSet;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.SheetInfo;
import kd.fi.bcm.formplugin.report.export.TempReportInfo;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.util.GZIPUtils;

/** The batch export page (ReportMultiExportPlugin) runs its export task and downloads the organisation's report file. */
class ReportMultiExportTaskTest {

    @Test
    void theExportWritesTheReportOfEachOrganisationWithItsValueFromTheCube() throws Exception {
        Fixtures.loadRegistry();
        // The nanosecond suffix keeps this run's numbers apart from earlier runs. The same string
        // names the model, prefixes the entity and template numbers, and names the OlapConnection
        // the cube value is written through.
        String u = "RMT" + System.nanoTime();
        Fixtures.save("bos_devportal_bizapp", "number", "cm");
        DynamicObject model = Fixtures.save("bcm_model", "number", u, "reporttype", "1");
        // Lists the current user in the model's permission entries before the page is opened.
        DynamicObject admin = BusinessDataServiceHelper.newDynamicObject("bcm_modelperm");
        admin.set("model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject cny = Fixtures.save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject org = Fixtures.save("bcm_entitymembertree", "model", model, "number", u + "_A", "name", "A", "isleaf", true, "currency", cny);
        DynamicObject year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2026", "name", "2026");
        DynamicObject period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M06", "name", "June");
        // The scenario is built by hand rather than with the one-line save because its sceneperiod
        // entry must hold the June period row.
        DynamicObject scenario = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        scenario.set("model", model);
        scenario.set("number", "Actual");
        scenario.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", period);
        SaveServiceHelper.save(new DynamicObject[] {scenario});
        // Cell (1,1) of the first sheet is marked as a data cell bound to account member A001, the
        // member number the cube value is stored under. The JSON below puts the label Cash at row
        // 1, column 0, which is why the workbook is checked at row 1, cells 0 and 1.
        SpreadManager sm = new SpreadManager("BS", null);
        Cell cash = sm.getBook().getSheet(0).getCell(1, 1);
        cash.setMdDataDomain(true);
        Dimension account = new Dimension("Account", "Account", "Account");
        cash.addDim2UserObject(new DimMember("Cash", "A001", "Cash", account));
        String json = "{\"sheetCount\":1,\"sheets\":{\"BS\":{\"name\":\"BS\",\"rowCount\":3,\"columnCount\":2,"
                + "\"data\":{\"dataTable\":{\"1\":{\"0\":{\"value\":\"Cash\"}}}}}}}";
        // rptdata holds the serialized spread model, while rptspreadjson holds the sheet JSON
        // gzipped, Base64-encoded and prefixed with the literal text base64.
        DynamicObject template = Fixtures.save("bcm_templateentity", "model", model, "number", u + "_T", "name", "Balance", "templatetype", "0",
                "rptdata", JsonSerializerUtil.toJson(sm), "rptspreadjson", "base64" + Base64.getEncoder().encodeToString(GZIPUtils.compress(json)));
        String[] dims = {"Account"};
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] {"fmoney"});
        info.setDimensions(dims);
        // Every dimension except Account is fixed for the write; Entity, Scenario, Year, Period
        // and Currency carry the same numbers as the members passed to the page below.
        for (String[] fixed : new String[][] {{"Entity", u + "_A"}, {"Scenario", "Actual"}, {"Year", "FY2026"}, {"Period", "M_M06"},
                {"Currency", "CNY"}, {"Process", "ERpt"}, {"AuditTrail", "ATTotal"}}) {
            info.addfixedDimension(fixed);
        }
        // One cell is written: Account A001, measure fmoney, value 123.45, which the last
        // assertion reads back as a double within 1e-9.
        CellSet cells = new CellSet(dims, new String[] {"fmoney"});
        cells.set(new String[] {"A001"}, "fmoney", new BigDecimal("123.45"));
        // The try block closes the writer before the page is opened, so the write has ended when
        // the export runs.
        try (OlapDataWriter writer = new OlapCommand(new OlapConnection(u), info).CreateWriter()) {
            cells.Save(writer);
        }
        BaseView parent = Fixtures.openParent();
        FormShowParameter p = Host.showParameter("bcm_reportlistmultiprint");
        p.setCustomParam("KEY_MODEL_ID", model.getLong("id"));
        p.setCustomParam("scenario", scenario.getLong("id"));
        p.setCustomParam("year", year.getLong("id"));
        p.setCustomParam("period", period.getLong("id"));
        p.setCustomParam("currency", cny.getLong("id"));
        p.setCustomParam("selecttemplate", new Long[] {template.getLong("id")});
        p.setCustomParam("org", new Long[] {org.getLong("id")});
        BaseView view = Fixtures.child(p, parent);
        // Row index -1 targets the header field, not an entry row.
        Host.setValue(view, "currency", cny, -1);

        Host.itemClick(view, "toolbarap", "bar_confirm");

        // With one organisation and one template selected, exactly one download action is
        // expected; its URL is a key into the temp file cache, read on the next line.
        List<Object> urls = ((ClientViewProxy) view.getService(IClientViewProxy.class)).getActions().get("download");
        assertEquals(1, urls.size());
        try (XSSFWorkbook book = new XSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream((String) urls.get(0)))) {
            // The sheet is named after the template's name, Balance, not its sheet key BS.
            assertEquals("Balance", book.getSheetName(0));
            assertEquals("Cash", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            assertEquals(123.45, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 1e-9);
        }
    }

    @Test
    void anExportWhoseFileCannotBeWrittenFailsInsteadOfHandingBackWhatWasDoneAsDone() {
        NewReportMultiExportService service = new NewReportMultiExportService();
        service.initService();
        TempReportInfo info = new TempReportInfo();
        ReportExportInfo file = new ReportExportInfo("F1");
        file.getUnweavings().add("k1");
        // The payload is valid Base64 of gzip data, but the text inside is not spread JSON.
        String unreadable = Base64.getEncoder().encodeToString(GZIPUtils.compress("not a spread"));
        // One file, F1, with one unweaving key and one sheet whose pair holds two empty lists.
        file.getSheets().add(new SheetInfo("F1", "BS", "BS", 1, 1, unreadable, Pair.onePair(new ArrayList<>(), new ArrayList<>())));
        info.getExportInfos().add(file);
        service.setTempReportInfo(info);

        // doExport_Excels must raise a KDException instead of returning normally with the file
        // counted as done.
        assertThrows(KDException.class, service::doExport_Excels);
    }
}
