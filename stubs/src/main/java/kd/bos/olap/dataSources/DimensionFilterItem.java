// Stand-in for the platform's OLAP dimension filter: a dimension and the member numbers a command is limited to.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DimensionFilterItem {
    private final String name;
    private final List<String> values;

    public DimensionFilterItem(String name, Collection<String> values) {
        this.name = name;
        this.values = new ArrayList<>(values);
    }

    public String getName() {
        return name;
    }

    public List<String> getValues() {
        return values;
    }
}
