// Stand-in for the platform's Version: a deployed product's number and version.
package kd.bos.portal.service.bo;

public class Version {
    private final String productNumber;
    private final String version;

    public Version(String productNumber, String version) {
        this.productNumber = productNumber;
        this.version = version;
    }

    public String getProductNumber() {
        return productNumber;
    }

    public String getVersion() {
        return version;
    }
}
