/*
 * Dumps a sheet to a new UTF-8 temporary file, one tab-separated line for each cell that has a
 * value, a formula or members. It then prints the file's path to standard error and returns the
 * file.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import kd.fi.bcm.spread.domain.view.Sheet;

/** Writes a sheet's cells (address, value, formula, members) to a log file in the temporary folder. */
public class PrintLogger {

    public static File outputLogFile(Sheet sheet) {
        try {
            // createTempFile puts a unique part between the prefix and the suffix, so repeated
            // dumps of the same sheet do not overwrite each other.
            File file = File.createTempFile("sheet_" + sheet.getSheetName() + "_", ".log");
            try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
                sheet.iteratorCells(cell -> {
                    if (cell.getValue() != null || cell.hasFormula() || cell.getMemberFromUserObject() != null) {
                        out.println(cell.getExcelAxis() + "\t" + cell.getValue() + "\t" + (cell.hasFormula() ? cell.getFormula() : "")
                                + "\t" + cell.getMemberFromUserObjectDimNumbers());
                    }
                });
            }
            System.err.println("sheet " + sheet.getSheetName() + " written to " + file);
            return file;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }
}
