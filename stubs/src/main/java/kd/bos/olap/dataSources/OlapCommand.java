// Stand-in for the platform's OLAP command: writes a save command, or reads the model's cube into a CellSet.
package kd.bos.olap.dataSources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.OlapCubes;
import kd.bos.olap.common.CellSet;

public class OlapCommand {
    private final OlapConnection connection;
    private final SaveCommandInfo saveInfo;

    public OlapCommand(OlapConnection connection) {
        this(connection, null);
    }

    public OlapCommand(OlapConnection connection, SaveCommandInfo saveInfo) {
        this.connection = connection;
        this.saveInfo = saveInfo;
    }

    public OlapDataWriter CreateWriter() {
        return new OlapDataWriter(connection, saveInfo);
    }

    /**
     * The cells limited by the filters, keyed by the given dimensions; cells that differ only in other
     * dimensions are added up (numbers) into one.
     */
    public CellSet ExecuteCellSet(String[] dimensions, String[] measures, List<DimensionFilterItem> filters) {
        Map<String, List<String>> filter = new HashMap<>();
        if (filters != null) {
            filters.forEach(f -> filter.put(f.getName(), f.getValues()));
        }
        CellSet result = new CellSet(dimensions, measures);
        for (Map.Entry<Map<String, String>, Map<String, Object>> cell : OlapCubes.read(connection.getCubeName(), filter)) {
            String[] members = new String[dimensions.length];
            for (int i = 0; i < dimensions.length; i++) {
                members[i] = cell.getKey().get(dimensions[i]);
            }
            for (String m : measures) {
                Object v = cell.getValue().get(m);
                if (v != null) {
                    result.set(members, m, OlapCubes.add(result.get(members, m), v));
                }
            }
        }
        return result;
    }
}
