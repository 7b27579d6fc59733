/*
 * Holds a grid of inner-trade data: an ordered list of field definitions as its columns, and a
 * list of rows whose cells are keyed by field number. One constructor takes ready-made rows. The
 * other converts an array of DynamicObject records, reading each column through its bound field.
 */
package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.IntrConstant;

public class IntrTable {

    private List<IntrField> head;

    private List<IntrRow> rows;

    public IntrTable(List<IntrField> head, List<IntrRow> rows) {
        this.head = head;
        this.rows = rows;
    }

    public IntrTable(List<IntrField> head, DynamicObject[] dynArr) {
        this.head = head;
        // A null array gives an empty table rather than failing.
        List<IntrRow> rows = new ArrayList<>(dynArr == null ? 0 : dynArr.length);
        if(dynArr != null) {
            Arrays.stream(dynArr).forEach(item->{
                Map<String,Object> row = new HashMap<>(head.size());
                Boolean isDiff = Boolean.FALSE;
                for(IntrField field : head){
                    row.put(field.getNumber(),item.get(field.getBoundField()));
                    // A row is flagged as a difference row when its INTR_000 cell equals
                    // IntrConstant.getDiffText(). No other column sets the flag.
                    if("INTR_000".equals(field.getNumber()) && IntrConstant.getDiffText().equals(item.get(field.getBoundField()))){
                        isDiff = Boolean.TRUE;
                    }
                }
                // The row id always comes from the record's id property, whatever the head
                // contains.
                rows.add(new IntrRow(item.getLong("id"),isDiff,row));
            });
        }
        this.rows = rows;
    }

    public Object getCell(int row,String field){
        // An index past the end gives null instead of throwing. A negative index still reaches
        // List.get and throws.
        if(row >= this.rows.size()){
            return null;
        }
        return this.rows.get(row).getData().get(field);
    }

    public List<IntrField> getHead() {
        return head;
    }

    public void setHead(List<IntrField> head) {
        this.head = head;
    }

    public List<IntrRow> getRows() {
        return rows;
    }

    public void setRows(List<IntrRow> rows) {
        this.rows = rows;
    }
}
