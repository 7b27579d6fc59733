// Stand-in for the platform's downloadable temporary file cache: a cached file by the configKey and id of its URL.
package kd.bos.cache.tempfile;

import java.io.InputStream;

import kd.bos.cache.TempFileCache;

public interface TempFileCacheDownloadable extends TempFileCache {
    Content get(String configKey, String id);

    interface Content {
        String getFilename();

        InputStream getInputStream();
    }
}
