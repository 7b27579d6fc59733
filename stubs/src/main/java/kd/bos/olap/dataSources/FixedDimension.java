// Stand-in for the platform's OLAP fixed dimension: a dimension held at one member for a whole command.
package kd.bos.olap.dataSources;

public class FixedDimension {
    private String name;
    private String value;

    public FixedDimension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
