// Stand-in for the platform's login JSON serialization (Jackson).
package kd.bos.login.actions;

import java.io.IOException;
import java.io.UncheckedIOException;

public final class SerializationUtils {
    private SerializationUtils() {
    }

    public static String toJsonString(Object value) {
        try {
            return kd.bos.util.JSONUtils.toString(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
