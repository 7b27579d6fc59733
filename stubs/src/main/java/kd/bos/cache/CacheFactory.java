// Stand-in for the platform's cache factory: the temporary file cache keeps files under the temporary folder.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.host.LocalFiles;

public final class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final String CONFIG_KEY = "tempfile";
    private final LocalTempFileCache tempFileCache = new LocalTempFileCache();

    private CacheFactory() {
    }

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** A cached file lies at tempfile/{id}/{name}; its URL names the id: file:{folder}?configKey=tempfile&id={id}. */
    private static final class LocalTempFileCache implements TempFileCacheDownloadable {
        @Override
        public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
            return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
        }

        /**
         * The file here stays until remove is called, since this stub ignores timeoutSeconds,
         * unlike a cache whose entries are given a time to live and then expire.
         */
        @Override
        public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
            String id = UUID.randomUUID().toString().replace("-", "");
            Path file = LocalFiles.resolve(CONFIG_KEY, id + "/" + name.replace('/', '_').replace('\\', '_'));
            LocalFiles.write(file, in);
            return file.getParent().toUri() + "?configKey=" + CONFIG_KEY + "&id=" + id;
        }

        private static Path fileOf(String id) {
            Path dir = LocalFiles.resolve(CONFIG_KEY, id);
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                return files.findFirst().orElseThrow(() -> new IllegalArgumentException("no cached file " + id));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }

        private static String idOf(String url) {
            try {
                for (String p : new URL(url).getQuery().split("&")) {
                    if (p.startsWith("id=")) {
                        return p.substring(3);
                    }
                }
            } catch (MalformedURLException | NullPointerException e) {
                throw new IllegalArgumentException("not a temporary file URL: " + url, e);
            }
            throw new IllegalArgumentException("not a temporary file URL: " + url);
        }

        @Override
        public InputStream getInputStream(String url) {
            return LocalFiles.read(fileOf(idOf(url)));
        }

        @Override
        public boolean exists(String url) {
            return Files.isDirectory(LocalFiles.resolve(CONFIG_KEY, idOf(url)));
        }

        @Override
        public void remove(String url) {
            Path dir = LocalFiles.resolve(CONFIG_KEY, idOf(url));
            if (Files.isDirectory(dir)) {
                LocalFiles.delete(fileOf(idOf(url)));
                LocalFiles.delete(dir);
            }
        }

        @Override
        public Content get(String configKey, String id) {
            Path file = fileOf(id);
            return new Content() {
                @Override
                public String getFilename() {
                    return file.getFileName().toString();
                }

                @Override
                public InputStream getInputStream() {
                    return LocalFiles.read(file);
                }
            };
        }
    }
}
