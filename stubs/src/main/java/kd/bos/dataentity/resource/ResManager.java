// Stand-in for the platform's ResManager: a resource text is its given text; see HOST.md "Services".
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {
    private ResManager() {
    }

    /** The text; arguments given fill its %s places, as the callers that pass them expect. */
    public static String loadKDString(String text, String resId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text with {0}, {1}, ... filled from the arguments. */
    public static String loadResFormat(String text, String resId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text.replace("'", "''"), args);
    }

    public static LocaleString getLocaleString(String text, String resId, String systemType) {
        return new LocaleString(text);
    }
}
