// Stand-in for the platform's HTTP client utilities: a plain JDK HTTP POST of a JSON body.
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts a UTF-8 JSON body with 10 s connect and 60 s read timeouts by default; any status of 400
 * or higher throws an IOException carrying the error body.
 */
public final class HttpClientUtils {
    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return postjson(url, header, json, 10000, 60000);
    }

    public static String postjson(String url, Map<String, String> header, String json, int connectTimeout,
            int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (header != null) {
                header.forEach(conn::setRequestProperty);
            }
            try (OutputStream out = conn.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream is = in) {
                    byte[] b = new byte[8192];
                    for (int n; (n = is.read(b)) > 0;) {
                        buf.write(b, 0, n);
                    }
                }
            }
            String body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url + ": " + body);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}
