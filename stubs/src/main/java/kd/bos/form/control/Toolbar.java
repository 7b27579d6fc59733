// Stand-in for the platform's Toolbar: a container of buttons whose clicks reach the item click listeners.
package kd.bos.form.control;

import kd.bos.form.container.Container;

public class Toolbar extends Container {
    public Toolbar() {
    }
}
