package kd.fi.bcm.formplugin.disclosure.design;

import java.util.List;

/** Table model of a report section: the rows of cell texts (the first one the header), the first line to write, title and size. */
public class TableForm extends ChartForm {
    private List<String[]> data;
    private int startLine;

    public List<String[]> getData() {
        return data;
    }

    public void setData(List<String[]> data) {
        this.data = data;
    }

    public int getStartLine() {
        return startLine;
    }

    public void setStartLine(int startLine) {
        this.startLine = startLine;
    }
}
