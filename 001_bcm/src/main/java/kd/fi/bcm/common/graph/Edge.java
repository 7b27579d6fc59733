package kd.fi.bcm.common.graph;

/** A directed edge between two nodes named by number. */
public class Edge {
    private final String from;
    private final String to;

    public Edge(String from, String to) {
        this.from = from;
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
