// Stand-in for a bill list's context: the entry entities it shows beside its main entity.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

public class ListContext {
    private final List<Object> entryEntityDtos = new ArrayList<>();

    public List<Object> getEntryEntityDtos() {
        return entryEntityDtos;
    }
}
