// Stand-in for the platform's ListTemplateTextColumnDesc: the description of a template text list column.
package kd.bos.list.column;

import kd.bos.entity.list.column.ColumnDesc;

public class ListTemplateTextColumnDesc extends ColumnDesc {
    public ListTemplateTextColumnDesc(String key) {
        super(key);
    }
}
