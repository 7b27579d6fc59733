/*
 * Turns date text from an import file into a Date, accepting either dashes or slashes as
 * separators and rejecting impossible dates.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * 导入文本中的日期：yyyy-MM-dd 或 yyyy/MM/dd
 */
public class ImportText2DateUtils {
    private ImportText2DateUtils() {
    }

    public static Date dateStr2Date(String text) {
        // Removes all whitespace and turns slashes into dashes, so both accepted forms reach the
        // same yyyy-MM-dd pattern.
        String value = text.replaceAll("\\s", "").replace('/', '-');
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Non-lenient, so month 13 or day 32 fails instead of rolling over into the next period.
        format.setLenient(false);
        try {
            return format.parse(value);
        } catch (ParseException e) {
            // The message shows the text as given, not the cleaned value.
            throw new KDBizException(String.format(ResManager.loadKDString("日期%s格式不正确，应为yyyy-MM-dd。", "ImportText2DateUtils_0", "fi-bcm-formplugin"), text));
        }
    }
}
