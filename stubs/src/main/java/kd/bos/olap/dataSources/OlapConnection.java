// Stand-in for the platform's OLAP connection: names the one in-memory cube of a model; see HOST.md "Services".
package kd.bos.olap.dataSources;

public class OlapConnection implements AutoCloseable {
    private final String cubeName;

    public OlapConnection(String cubeName) {
        this.cubeName = cubeName;
    }

    public String getCubeName() {
        return cubeName;
    }

    @Override
    public void close() {
    }
}
