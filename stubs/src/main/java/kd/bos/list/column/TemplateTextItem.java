// Stand-in for the platform's TemplateTextItem: a template and its data, shown in a template text column.
package kd.bos.list.column;

public class TemplateTextItem {
    private String tem;
    private Object data;

    public String getTem() {
        return tem;
    }

    public void setTem(String tem) {
        this.tem = tem;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
