// Stand-in for the platform's SplitContainer: a container split into panels that can be hidden.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<SplitDirection, Boolean> hiddenPanels = new LinkedHashMap<>();

    public SplitContainer() {
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        hiddenPanels.put(direction, hide);
        putClientState("hidePanel", hiddenPanels);
    }
}
