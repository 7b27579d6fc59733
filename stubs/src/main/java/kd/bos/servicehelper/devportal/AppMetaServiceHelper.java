// Stand-in for the platform's application metadata helper: each app's metadata (its menus) as last saved; a new app has none.
package kd.bos.servicehelper.devportal;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.devportal.AppMetadata;

public final class AppMetaServiceHelper {
    private static final Map<String, AppMetadata> APPS = new ConcurrentHashMap<>();

    private AppMetaServiceHelper() {
    }

    public static AppMetadata loadAppMetadataById(String appId) {
        return APPS.computeIfAbsent(appId, id -> {
            AppMetadata app = new AppMetadata();
            app.setId(id);
            return app;
        });
    }

    /** withParent: whether an extending app's inherited menus come too; the stand-in's apps inherit none. */
    public static AppMetadata loadAppMetadataById(String appId, boolean withParent) {
        return loadAppMetadataById(appId);
    }

    public static void save(AppMetadata app) {
        APPS.put(app.getId(), app);
    }
}
