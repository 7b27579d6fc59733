// Stand-in for the platform's Vector: a clickable icon.
package kd.bos.form.control;

public class Vector extends Control {
    public Vector() {
    }
}
