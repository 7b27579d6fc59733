package kd.fi.bcm.common.graph;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A directed graph kept as adjacency lists. */
public class ListDGraph {
    private final Map<String, Set<String>> adjacency = new LinkedHashMap<>();

    public void add(String node) {
        adjacency.computeIfAbsent(node, k -> new LinkedHashSet<>());
    }

    public void add(Edge edge) {
        add(edge.getFrom());
        add(edge.getTo());
        adjacency.get(edge.getFrom()).add(edge.getTo());
    }

    /** The nodes through which a path of two edges leads from source to target. */
    public List<String> visit(String source, String target) {
        List<String> between = new ArrayList<>();
        for (String middle : adjacency.getOrDefault(source, new LinkedHashSet<>())) {
            if (!middle.equals(target) && adjacency.getOrDefault(middle, new LinkedHashSet<>()).contains(target)) {
                between.add(middle);
            }
        }
        return between;
    }
}
