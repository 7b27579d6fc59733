// Stand-in for the platform's OLAP data writer: writes cells of a save command into the model's in-memory cube.
package kd.bos.olap.dataSources;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.OlapCubes;
import kd.bos.olap.common.MembersKey;

public class OlapDataWriter implements AutoCloseable {
    private final OlapConnection connection;
    private final SaveCommandInfo info;

    public OlapDataWriter(OlapConnection connection, SaveCommandInfo info) {
        this.connection = connection;
        this.info = info;
    }

    /** The key's members follow the command's dimensions; the fixed dimensions complete the cell. */
    public void write(MembersKey key, String measure, Object value) {
        List<String> dims = info.getDimensions();
        if (dims.size() != key.getCount()) {
            throw new IllegalArgumentException("key " + key + " does not match the dimensions " + dims);
        }
        Map<String, String> coordinates = new HashMap<>();
        for (FixedDimension f : info.getFixedDimensions()) {
            coordinates.put(f.getName(), f.getValue());
        }
        for (int i = 0; i < dims.size(); i++) {
            coordinates.put(dims.get(i), key.getKey(i));
        }
        OlapCubes.write(connection.getCubeName(), coordinates, measure, value, info.isIncrement());
    }

    @Override
    public void close() {
    }
}
