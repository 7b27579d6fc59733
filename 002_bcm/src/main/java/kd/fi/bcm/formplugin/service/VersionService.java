package kd.fi.bcm.formplugin.service;

import java.util.ArrayList;
import java.util.List;

/** The products deployed with the application and their versions, read from the platform. */
public class VersionService {

    public static List<Version> getVersionInfos() {
        List<Version> versions = new ArrayList<>(8);
        for (kd.bos.portal.service.bo.Version v : kd.bos.portal.service.VersionService.getVersionInfos()) {
            versions.add(new Version(v.getProductNumber(), v.getVersion()));
        }
        return versions;
    }
}
