package kd.fi.bcm.spread.datacollect;

import java.util.regex.Pattern;

import kd.fi.bcm.business.formula.calculate.IExternalDataProvider;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.view.Sheet;

/** Gives a calculation the values of the sheet's cells by address ("B3", "$B$3"). */
public class SheetDataProvider implements IExternalDataProvider {

    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z]{1,3}[0-9]+");
    private final Sheet sheet;

    public SheetDataProvider(Sheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Object get(String key) {
        if (!containsKey(key)) {
            return null;
        }
        String pos = key.replace("$", "");
        return sheet.getCell(ExcelUtils.pos2Y(pos), ExcelUtils.pos2X(pos)).getValue();
    }

    /** True for the address of a cell inside the sheet. */
    @Override
    public boolean containsKey(String key) {
        if (key == null) {
            return false;
        }
        String pos = key.replace("$", "");
        if (!ADDRESS.matcher(pos).matches()) {
            return false;
        }
        return ExcelUtils.pos2Y(pos) < sheet.getMaxRowCount() && ExcelUtils.pos2X(pos) < sheet.getMaxColumnCount();
    }
}
