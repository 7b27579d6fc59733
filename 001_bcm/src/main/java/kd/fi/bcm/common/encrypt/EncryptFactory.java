package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** The encoders by name: "Encrypt_Five" is the MD5 digest in hex; any other name SHA-256 in hex. */
public class EncryptFactory {

    public static Encrypt getInstance(String name) {
        String algorithm = "Encrypt_Five".equals(name) ? "MD5" : "SHA-256";
        return text -> {
            try {
                StringBuilder sb = new StringBuilder();
                for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                    sb.append(String.format("%02x", b));
                }
                return sb.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
