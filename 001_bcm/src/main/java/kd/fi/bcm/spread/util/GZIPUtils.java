/*
 * Compresses UTF-8 text into gzip bytes and inflates such bytes back. Both methods wrap I/O errors
 * in UncheckedIOException, and null input (or, when inflating, empty input) yields an empty array
 * instead of an exception.
 */
package kd.fi.bcm.spread.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Gzip of UTF-8 text and back. */
public class GZIPUtils {

    public static byte[] compress(String text) {
        if (text == null) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources writes the gzip trailer, so bos must be read
        // only after the block; reading it inside would give truncated data.
        try (GZIPOutputStream out = new GZIPOutputStream(bos)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }

    public static byte[] uncompress(byte[] bytes) {
        // compress(null) returns an empty array, so that case round-trips to an empty array rather
        // than to null.
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            byte[] buf = new byte[8192];
            int n;
            // read returns at least one byte or -1 at the end of the data, so a count above zero
            // ends the loop only when the stream is exhausted.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bos.toByteArray();
    }
}
