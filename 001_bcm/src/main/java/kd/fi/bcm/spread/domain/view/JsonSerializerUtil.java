package kd.fi.bcm.spread.domain.view;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.util.GZIPUtils;

/**
 * A spread model to the text stored in a template's data fields and back. The model is kept as the page
 * cache keeps it (serialized, gzip'ed, Base64), so the cells' user objects keep their own types.
 * {@link #uncompress} reads the client's spread JSON, which comes plain or as "base64" + Base64 of gzip.
 */
public class JsonSerializerUtil {

    private static final String PREFIX = "base64";

    public static String toJson(SpreadManager spreadManager) {
        return ObjectSerialUtil.toByteSerialized(spreadManager);
    }

    public static SpreadManager toSpreadManager(String data) {
        return (SpreadManager) ObjectSerialUtil.deSerializedBytes(data);
    }

    /** The plain JSON of a text that may carry the "base64" mark and gzip'ed Base64. */
    public static String uncompress(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(text.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }
}
