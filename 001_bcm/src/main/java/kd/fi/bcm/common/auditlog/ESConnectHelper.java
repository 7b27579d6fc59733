/*
 * Pings the shared log index client and reports whether it answers. Any I/O or runtime failure
 * counts as not answering, including one raised while the client is first built.
 */
package kd.fi.bcm.common.auditlog;

import java.io.IOException;

import org.elasticsearch.client.RequestOptions;

public class ESConnectHelper {

    /** Whether the log index service answers. */
    public static boolean isConnecting() {
        try {
            return ESClient.getESClient().ping(RequestOptions.DEFAULT);
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
