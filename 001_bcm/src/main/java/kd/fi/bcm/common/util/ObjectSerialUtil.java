/*
 * Turns objects into strings and back so they can be kept in a string cache. Java serialization is
 * gzip-compressed and then Base64-encoded, and reading decodes, inflates and reads the object
 * again. A second pair does the same for plain UTF-8 text without object serialization, and thin
 * wrappers hand JSON work to fastjson. The pairs must match: deSerializedBytes reads only what
 * toByteSerialized wrote, and uncompress4GZip reads only what compress4GZip wrote.
 */
package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;

/** Java serialization of cached objects, gzip'ed and Base64 encoded so they fit a string cache. */
public class ObjectSerialUtil {

    /**
     * A null object gives null. An object that isn't Serializable fails with an IOException, which
     * is rethrown unchecked.
     */
    public static String toByteSerialized(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the object stream here also closes the gzip stream, which writes the gzip
            // trailer. Without it the bytes would be cut short and could not be read back.
            try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bos))) {
                out.writeObject(obj);
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializedBytes(String serial) {
        // Null and empty input both give null, matching the null written for a null object.
        if (serial == null || serial.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(serial);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            // The cast is unchecked, so a wrong target type fails only where the caller uses the
            // result.
            return (T) in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T deSerializedBytesAdjust(String serial) {
        return deSerializedBytes(serial);
    }

    public static String toSerializedToDynaObj(DynamicObject obj) {
        return toByteSerialized(obj);
    }

    public static <T> T deSerializedToDynaObj(String entityNumber, String serial) {
        return deSerializedBytes(serial);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> T parseObject(String json, TypeReference<T> type, Feature... features) {
        return JSON.parseObject(json, type, features);
    }

    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
                gz.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String uncompress4GZip(String zipped) {
        if (zipped == null || zipped.isEmpty()) {
            // Null and empty input come back as they are.
            return zipped;
        }
        byte[] bytes = Base64.getDecoder().decode(zipped);
        try (GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = gz.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String uncompress(String zipped) {
        return uncompress4GZip(zipped);
    }
}
