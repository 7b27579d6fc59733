// Stand-in for the platform's OLAP cell set: values per measure keyed by the member numbers of its dimensions; see HOST.md.
package kd.bos.olap.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kotlin.Pair;

public class CellSet {
    private final String[] dimensions;
    private final String[] measures;
    private final Map<String, LinkedHashMap<MembersKey, Object>> values = new LinkedHashMap<>();
    private boolean fromQuery = true;

    public CellSet(String[] dimensions, String[] measures) {
        this.dimensions = dimensions;
        this.measures = measures;
        for (String m : measures) {
            values.put(m, new LinkedHashMap<>());
        }
    }

    public String[] getDimensions() {
        return dimensions;
    }

    public String[] getMeasures() {
        return measures;
    }

    private LinkedHashMap<MembersKey, Object> measure(String measure) {
        LinkedHashMap<MembersKey, Object> m = values.get(measure);
        if (m == null) {
            throw new IllegalArgumentException("measure not in the cell set: " + measure);
        }
        return m;
    }

    public void set(MembersKey key, Object value) {
        set(key, measures[0], value);
    }

    public void set(MembersKey key, String measure, Object value) {
        measure(measure).put(key, value);
    }

    public void set(String[] members, String measure, Object value) {
        set(new MembersKey(members, StringMetadataBuilder.INSTANCE), measure, value);
    }

    public Object get(MembersKey key, String measure) {
        return measure(measure).get(key);
    }

    public Object get(String[] members) {
        return get(members, measures[0]);
    }

    public Object get(String[] members, String measure) {
        return get(new MembersKey(members, StringMetadataBuilder.INSTANCE), measure);
    }

    public int getCount() {
        Set<MembersKey> keys = new HashSet<>();
        values.values().forEach(m -> keys.addAll(m.keySet()));
        return keys.size();
    }

    /** A snapshot of the measure's cells: the cell set may be changed while it is iterated. */
    public Iterator<Pair<MembersKey, Object>> getMetricEntries(String measure) {
        List<Pair<MembersKey, Object>> list = new ArrayList<>();
        measure(measure).forEach((k, v) -> list.add(new Pair<>(k, v)));
        return list.iterator();
    }

    /** The measure's live cells; remove() drops the current cell from the cell set. */
    public Iterator<Pair<MembersKey, Object>> getMutableMetricEntries(String measure) {
        Iterator<Map.Entry<MembersKey, Object>> it = measure(measure).entrySet().iterator();
        return new Iterator<Pair<MembersKey, Object>>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Pair<MembersKey, Object> next() {
                Map.Entry<MembersKey, Object> e = it.next();
                return new Pair<>(e.getKey(), e.getValue());
            }

            @Override
            public void remove() {
                it.remove();
            }
        };
    }

    public boolean isFromQuery() {
        return fromQuery;
    }

    public void setFromQuery(boolean fromQuery) {
        this.fromQuery = fromQuery;
    }

    /** Writes every cell of every measure through the writer. */
    public void Save(OlapDataWriter writer) {
        values.forEach((measure, cells) -> cells.forEach((k, v) -> writer.write(k, measure, v)));
    }
}
