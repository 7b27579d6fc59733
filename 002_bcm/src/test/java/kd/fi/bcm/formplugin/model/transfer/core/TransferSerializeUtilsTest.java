/*
 * Round-trips DynamicObject rows through TransferSerializeUtils' entity files. The first test
 * writes two in-memory rows of a registered base form to a file and reads them back with their
 * values. The second test saves a row that references a model, serializes it by primary key, and
 * checks the CSV header and the quoted model id. It also checks that batchExtractPkFromFile
 * reports the row's key under its entity.
 */
package kd.fi.bcm.formplugin.model.transfer.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class TransferSerializeUtilsTest {
    @Test
    void rowsWrittenToAnEntityFileReadBackWithTheirValues() throws Exception {
        // A base form with a text, a decimal and an integer field gives the test one column of
        // each kind.
        Host.register(new FormSpec("bcm_transfertest").setKind("base").addField("number", "text")
                .addField("amount", "decimal").addField("seq", "integer"));
        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bcm_transfertest");
        // The number holds "||", a comma and double quotes, so reading it back unchanged shows
        // these characters are escaped in the file.
        a.set("number", "A||1, \"x\"");
        a.set("amount", new BigDecimal("12.50"));
        a.set("seq", 3);
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bcm_transfertest");
        // Row b sets only its number; amount and seq keep their defaults.
        b.set("number", "B");
        File dir = Files.createTempDirectory("transfer").toFile();

        File file = TransferSerializeUtils.singleSerializeToFile(dir, new EntityName("bcm_transfertest"), Arrays.asList(a, b), false);
        // getP2 holds the rows in the order they were written, which is what the index-based
        // assertions below rely on.
        List<DynamicObjWrap> rows = TransferSerializeUtils.singleDeserializeFromFile(file, true).getP2();

        assertEquals(2, rows.size());
        assertEquals("A||1, \"x\"", rows.get(0).getValue().getString("number"));
        // compareTo is used because 12.50 and 12.5 differ in scale: compareTo gives 0, while
        // equals would say they differ.
        assertEquals(0, new BigDecimal("12.5").compareTo(rows.get(0).getValue().getBigDecimal("amount")));
        assertEquals(3, rows.get(0).getValue().getInt("seq"));
        assertEquals("B", rows.get(1).getValue().getString("number"));
    }

    @Test
    void storedRowsOfAMainEntityAreWrittenByPkWithTheirModelAsItsId() throws Exception {
        Host.register(new FormSpec("bcm_transfertest2").setKind("base").addField("number", "text").addField("model", "basedata:bcm_model"));
        DynamicObject model = Fixtures.save("bcm_model", "number", "TSU_M");
        DynamicObject row = Fixtures.save("bcm_transfertest2", "number", "R1", "model", model);
        File dir = Files.createTempDirectory("transfer").toFile();

        // Passing an Object[] of primary keys makes the rows come from the store; the file is then
        // looked for as the entity number plus ".csv" in dir.
        TransferSerializeUtils.singleSerializeToFile(dir, new EntityName("bcm_transfertest2"), new Object[] {row.getPkValue()}, false);
        File file = new File(dir, "bcm_transfertest2.csv");
        List<String> lines = Files.readAllLines(file.toPath());
        Map<EntityName, Set<String>> pks = TransferSerializeUtils.batchExtractPkFromFile(Arrays.asList(file));

        // The header is split on "||" and must be id, number and model_id, so the basedata field
        // is written as its id column.
        assertEquals(Arrays.asList("id", "number", "model_id"), Arrays.asList(lines.get(0).split("\\|\\|")));
        // The data line must contain the model's primary key wrapped in double quotes.
        assertTrue(lines.get(1).contains("\"" + model.getPkValue() + "\""), lines.get(1));
        // The extracted keys are grouped by entity name as strings, here the one saved row's key.
        assertEquals(java.util.Collections.singleton(row.getPkValue().toString()), pks.get(new EntityName("bcm_transfertest2")));
    }
}
