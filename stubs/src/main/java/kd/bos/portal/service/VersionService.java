// Stand-in for the platform's VersionService: the products deployed in this host and their versions.
package kd.bos.portal.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.portal.service.bo.Version;

public final class VersionService {
    private static final List<Version> VERSIONS = new CopyOnWriteArrayList<>();

    private VersionService() {
    }

    public static void register(Version version) {
        VERSIONS.add(version);
    }

    public static List<Version> getVersionInfos() {
        return VERSIONS;
    }
}
