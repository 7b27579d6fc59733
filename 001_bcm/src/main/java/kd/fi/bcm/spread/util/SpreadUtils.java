package kd.fi.bcm.spread.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.grapecity.documents.excel.SaveFileFormat;
import com.grapecity.documents.excel.Workbook;

/** Turns the client's spread JSON into workbooks and files. */
public class SpreadUtils {

    /** A workbook read from the spread JSON. */
    public static Workbook getWorkbook(String spreadJson) {
        Workbook workbook = new Workbook();
        workbook.fromJson(spreadJson);
        return workbook;
    }

    /** The workbook saved in the format. */
    public static ByteArrayOutputStream getByteArrayOutputStream(Workbook workbook, SaveFileFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.save(out, format);
        return out;
    }

    /** The spread JSON as a PDF. */
    public static ByteArrayOutputStream getByteArrayOutputStream(String spreadJson) {
        return getByteArrayOutputStream(getWorkbook(spreadJson), SaveFileFormat.Pdf);
    }

    /** The spread JSON as an xlsx file. */
    public static byte[] transJson2Excel(String spreadJson) {
        return getByteArrayOutputStream(getWorkbook(spreadJson), SaveFileFormat.Xlsx).toByteArray();
    }

    /** The spread JSON, given gzip'ed and Base64 encoded, as an xlsx file. */
    public static byte[] transZippedJson2Excel(String zipped) {
        return transJson2Excel(new String(GZIPUtils.uncompress(Base64.getDecoder().decode(zipped)), StandardCharsets.UTF_8));
    }
}
