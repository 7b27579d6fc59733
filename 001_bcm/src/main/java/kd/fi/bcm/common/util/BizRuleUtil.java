package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

public class BizRuleUtil {

    /**
     * Joins back the pieces of a formula split at its operators where the split cut into a
     * function call: a piece with more "(" than ")" takes the next operator and piece. The
     * operators used that way are removed from the list, so it keeps those between the pieces.
     */
    public static String[] dealStrs(String[] pieces, List<String> operators) {
        List<String> result = new ArrayList<>();
        int op = 0;
        int i = 0;
        while (i < pieces.length) {
            StringBuilder piece = new StringBuilder(pieces[i++]);
            while (depth(piece) > 0 && i < pieces.length && op < operators.size()) {
                piece.append(operators.remove(op)).append(pieces[i++]);
            }
            result.add(piece.toString());
            op++;
        }
        return result.toArray(new String[0]);
    }

    private static int depth(CharSequence s) {
        int d = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                d++;
            } else if (s.charAt(i) == ')') {
                d--;
            }
        }
        return d;
    }
}
