package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TransferSerializeUtilsTest {
    @Test
    void rowsWrittenToAnEntityFileReadBackWithTheirValues() throws Exception {
        Host.register(new FormSpec("bcm_transfertest").setKind("base").addField("number", "text")
                .addField("amount", "decimal").addField("seq", "integer"));
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_transfertest");
        a.set("number", "A||1, \"x\"");
        a.set("amount", new BigDecimal("12.50"));
        a.set("seq", 3);
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bcm_transfertest");
        b.set("number", "B");
        File dir = Files.createTempDirectory("transfer").toFile();

        File file = TransferSerializeUtils.singleSerializeToFile(dir, new EntityName("bcm_transfertest"), Arrays.asList(a, b), false);
        List<DynamicObjWrap> rows = TransferSerializeUtils.singleDeserializeFromFile(file, true).getP2();

        assertEquals(2, rows.size());
        assertEquals("A||1, \"x\"", rows.get(0).getValue().getString("number"));
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(0).getValue().getBigDecimal("amount")));
        assertEquals(3, rows.get(0).getValue().getInt("seq"));
        assertEquals("B", rows.get(1).getValue().getString("number"));
    }
}
