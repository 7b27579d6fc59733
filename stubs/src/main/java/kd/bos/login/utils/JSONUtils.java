// Stand-in for the platform's login JSON utilities (Jackson).
package kd.bos.login.utils;

import java.io.IOException;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, type);
    }
}
