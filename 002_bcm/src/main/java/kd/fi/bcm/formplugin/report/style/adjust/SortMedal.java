package kd.fi.bcm.formplugin.report.style.adjust;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * One float line of a float area while it is sorted: its float members (dimension number -> member number),
 * its key, its data rows, and the row at each fixed position (keyed by the numbers of the position's members).
 */
public class SortMedal {

    private final Map<String, String> modalDim2Mem;
    private final String key;
    private final List<Row> group;
    private final Map<String, Row> dim2Row = new HashMap<>(16);

    public SortMedal(Map<String, String> modalDim2Mem, String key, List<Row> group) {
        this.modalDim2Mem = modalDim2Mem;
        this.key = key;
        this.group = group;
    }

    public Map<String, String> getModalDim2Mem() {
        return modalDim2Mem;
    }

    public String getKey() {
        return key;
    }

    public List<Row> getGroup() {
        return group;
    }

    public Map<String, Row> getDim2Row() {
        return dim2Row;
    }

    /** Finds, for every fixed position of the base point, the line's row holding its members. */
    public void buildDim2Group(BasePointInfo baseInfo) {
        dim2Row.clear();
        for (List<IDimMember> dims : baseInfo.getFixMemberPosition().values()) {
            StringBuilder fixKey = new StringBuilder();
            for (IDimMember dim : dims) {
                fixKey.append(dim.getNumber());
            }
            for (Row row : group) {
                boolean match = true;
                for (IDimMember dim : dims) {
                    if (!dim.getNumber().equals(row.getString(dim.getDimension().getNumber()))) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    dim2Row.put(fixKey.toString(), row);
                    break;
                }
            }
        }
    }
}
