// Test of the OLAP stand-in: a value written as the application writes it comes back through a read.
package kd.bos.olap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;

class OlapStandInTest {
    @Test
    void writtenCellIsRead() throws Exception {
        String[] dims = {"Account", "ChangeType"};
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[] {"FMONEY"});
        info.setDimensions(dims);
        info.addfixedDimension(new String[] {"Entity", "E01"});
        info.addfixedDimension(new String[] {"Period", "M01"});
        CellSet cells = new CellSet(dims, new String[] {"FMONEY"});
        cells.set(new String[] {"A1001", "CT01"}, "FMONEY", new BigDecimal("123.45"));
        cells.set(new String[] {"A1002", "CT01"}, "FMONEY", new BigDecimal("10"));
        OlapConnection conn = new OlapConnection("TESTMODEL");
        try (OlapDataWriter writer = new OlapCommand(conn, info).CreateWriter()) {
            cells.Save(writer);
        }

        CellSet read = new OlapCommand(conn).ExecuteCellSet(new String[] {"Account"}, new String[] {"FMONEY"},
                Arrays.asList(new DimensionFilterItem("Entity", Collections.singletonList("E01")),
                        new DimensionFilterItem("Period", Collections.singletonList("M01"))));
        assertEquals(new BigDecimal("123.45"), read.get(new String[] {"A1001"}, "FMONEY"));
        assertEquals(new BigDecimal("10"), read.get(new String[] {"A1002"}, "FMONEY"));
        assertEquals(2, read.getCount());

        CellSet otherPeriod = new OlapCommand(conn).ExecuteCellSet(dims, new String[] {"FMONEY"},
                Collections.singletonList(new DimensionFilterItem("Period", Collections.singletonList("M02"))));
        assertNull(otherPeriod.get(new String[] {"A1001", "CT01"}, "FMONEY"));
    }
}
