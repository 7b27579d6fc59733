// Stand-in for the platform's CustomControl: a custom client control; keeps the data sent to it.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
        putClientState("data", data);
    }
}
