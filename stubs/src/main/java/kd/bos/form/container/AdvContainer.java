// Stand-in for the platform's AdvContainer: a collapsible panel.
package kd.bos.form.container;

public class AdvContainer extends Container {
    public AdvContainer() {
    }
}
