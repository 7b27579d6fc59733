// Stand-in for the platform's Button: a clickable control.
package kd.bos.form.control;

public class Button extends Control {
    public Button() {
    }

    /** The server-side click the code asks for: fires the click listeners as a user click would. */
    public void click() {
        fireClick();
    }
}
