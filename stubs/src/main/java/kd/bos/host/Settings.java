// Stand-in helper: the settings the start loads (current user, organisation, account/tenant, language, the log search
// server bcm.es.hosts, else the local LogSearchServer); plain properties with defaults.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class Settings {
    private static final Properties PROPS = new Properties();

    static {
        LogSearchServer.configure();
    }

    private Settings() {
    }

    /** Loads key=value settings from a file; keys not given keep their defaults. */
    public static synchronized void load(String path) throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            PROPS.load(in);
        }
        if (PROPS.getProperty(LogSearchServer.HOSTS_PROPERTY) != null) {
            System.setProperty(LogSearchServer.HOSTS_PROPERTY, PROPS.getProperty(LogSearchServer.HOSTS_PROPERTY));
        }
    }

    public static synchronized String get(String key, String defaultValue) {
        return PROPS.getProperty(key, defaultValue);
    }

    public static synchronized void set(String key, String value) {
        PROPS.setProperty(key, value);
    }

    public static long getUserId() {
        return Long.parseLong(get("user.id", "1"));
    }

    public static String getUserName() {
        return get("user.name", "admin");
    }

    public static long getOrgId() {
        return Long.parseLong(get("org.id", "100000"));
    }

    public static String getAccountId() {
        return get("account.id", "1");
    }

    public static String getTenantId() {
        return get("tenant.id", "local");
    }

    public static String getLang() {
        return get("lang", "zh_CN");
    }

    /** Ids of the users that count as administrators (comma separated); the current user by default. */
    public static String getSuperUsers() {
        return get("superusers", Long.toString(getUserId()));
    }

    /** The key the stand-in's encrypter uses for secrets kept in the store. */
    public static String getSecretKey() {
        return get("secret.key", "local-secret-key");
    }

    public static String getTempDir() {
        return get("temp.dir", System.getProperty("java.io.tmpdir") + "/bcm-host");
    }
}
