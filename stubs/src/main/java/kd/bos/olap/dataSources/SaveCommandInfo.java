// Stand-in for the platform's OLAP save command: the dimensions a cell set's keys follow, the fixed dimensions and the measures.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo {
    private List<String> dimensions = new ArrayList<>();
    private String[] measures = new String[0];
    private List<FixedDimension> fixedDimensions = new ArrayList<>();
    private boolean increment;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(String[] dimensions) {
        this.dimensions = new ArrayList<>(Arrays.asList(dimensions));
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public void addDimensions(String... dimensions) {
        this.dimensions.addAll(Arrays.asList(dimensions));
    }

    public String[] getMeasures() {
        return measures;
    }

    public void setMeasures(String[] measures) {
        this.measures = measures;
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    /** pair: dimension number, member number. */
    public void addfixedDimension(String[] pair) {
        fixedDimensions.add(new FixedDimension(pair[0], pair[1]));
    }

    public boolean isIncrement() {
        return increment;
    }

    public void setIncrement(boolean increment) {
        this.increment = increment;
    }
}
