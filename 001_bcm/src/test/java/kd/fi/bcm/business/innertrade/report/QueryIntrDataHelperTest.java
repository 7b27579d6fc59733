/*
 * Builds a paper template for a model whose merge node is an extension data model with one numeric
 * field QID_AMT, stored in column amount. It also saves one business extension data row in which
 * E01 trades with E02 and the amount is zero. queryRowDataByCellValue then receives cells whose
 * user objects carry the entity numbers and whose amount cell is empty, and it must still return
 * that row.
 */
package kd.fi.bcm.business.innertrade.report;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.innertrade.model.IntrMergeParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.spread.domain.Cell;

class QueryIntrDataHelperTest {
    /**
     * Builds a cell that holds only a display value; the test sets a "number" user object on the
     * cells that stand for members.
     */
    private static Cell cell(Object value) {
        Cell c = new Cell();
        c.setValue(value);
        return c;
    }

    @Test
    void anEmptyNumericCellStillFindsTheRow() {
        long model = save("bcm_model", "number", "QID_M").getLong("id");
        long dataModel = save("bcm_extendsmodel", "number", "QID_DM").getLong("id");
        long amount = save("bcm_structofextend", "number", "QID_AMT", "fieldmapped", "amount", "datatype", "1").getLong("id");
        DynamicObject tpl = BusinessDataServiceHelper.newDynamicObject("bcm_papertemplate");
        tpl.set("model", model);
        tpl.set("mergenode", dataModel);
        // The template field points to a saved bcm_extmodelfield row for the QID_AMT column, which
        // makes QID_AMT a field of the template.
        tpl.getDynamicObjectCollection("papertemplatefield").addNew().set("extmodelfield", save("bcm_extmodelfield", "extfield", amount).getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {tpl});
        // The row's org, scenario, year, period and currency match the numbers carried by the
        // parameter below.
        long row = save("bcm_extenddata_bus", "modelnumber", "QID_M", "datamodel", "QID_DM", "org", "E01", "scenario", "S",
                "year", "FY", "period", "P", "currency", "CNY", "extendsgroup", "INTR", "entity", "E01",
                "internalcompany", "E02", "amount", BigDecimal.ZERO).getLong("id");

        // Each dimension is given as an id and number pair; the org is a tuple whose two numbers
        // are both E01.
        IntrMergeParam param = new IntrMergeParam(Pair.onePair(model, "QID_M"), tpl.getLong("id"), new Tuple<>(1L, "E01", "E01"),
                Pair.onePair(2L, "S"), Pair.onePair(3L, "FY"), Pair.onePair(4L, "P"), Pair.onePair(5L, "CNY"));
        // The cells show the names "North" and "South", while their "number" user objects carry
        // E01 and E02; the empty third cell stands for the amount, which is stored as zero.
        List<Cell> cells = Arrays.asList(cell("North"), cell("South"), cell(""));
        cells.get(0).setUserObject("number", "E01");
        cells.get(1).setUserObject("number", "E02");
        // Maps the field names, including the column number QID_AMT, to positions in the cell
        // list.
        Map<String, Integer> index = new HashMap<>();
        index.put("entity", 0);
        index.put("internalcompany", 1);
        index.put("QID_AMT", 2);

        DynamicObject found = QueryIntrDataHelper.queryRowDataByCellValue(param, cells, index);

        // A row that is not found shows up as id 0 in the failure instead of a
        // NullPointerException.
        assertEquals(row, found == null ? 0L : found.getLong("id"));
    }
}
