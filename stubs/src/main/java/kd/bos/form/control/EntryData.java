// Stand-in for the platform's entry grid data: the rows the grid shows (the model's entry rows).
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;

    public EntryData(DynamicObject[] dataEntitys) {
        this.dataEntitys = dataEntitys;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getEndIndex() {
        return dataEntitys.length;
    }
}
