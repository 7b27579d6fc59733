package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parsing of member input typed into a float cell: "[dim!code|name;dim!code|name]". */
public class RegexUtils {

    /** One or more "dim!code|name" segments joined by ';', optionally in brackets. */
    private static final Pattern MEMBER_INPUT = Pattern.compile(
            "[\\[]?[a-zA-Z0-9\\u4e00-\\u9fa5]++[!][a-zA-Z0-9]*+[|]?+[^;\\[\\]]*+(?:[;][a-zA-Z0-9\\u4e00-\\u9fa5]++[!][a-zA-Z0-9]*+[|]?+[^;\\[\\]]*+)*+[\\]]?");

    private RegexUtils() {
    }

    public static boolean isMatches(String input) {
        return input != null && MEMBER_INPUT.matcher(input.trim()).matches();
    }

    /** The segments of the input, without its brackets; e.g. "[A!a|x;B!b]" gives "A!a|x" and "B!b". */
    public static String[] resolveInput(String input) {
        String text = input == null ? "" : input.trim();
        if (text.startsWith("[")) {
            text = text.substring(1);
        }
        if (text.endsWith("]")) {
            text = text.substring(0, text.length() - 1);
        }
        return text.isEmpty() ? new String[0] : text.split(";");
    }

    /** Every part of the text the regular expression matches, in order. */
    public static List<String> regexMatch(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            found.add(m.group());
        }
        return found;
    }
}
