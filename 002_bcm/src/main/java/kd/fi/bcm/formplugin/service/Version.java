package kd.fi.bcm.formplugin.service;

/** A deployed product's number and version, as the Excel client reads them. */
public class Version extends kd.bos.portal.service.bo.Version {

    public Version(String productNumber, String version) {
        super(productNumber, version);
    }
}
