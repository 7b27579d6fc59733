// Stand-in for the platform's ListGridView: the grid of a bill list, holding its column controls.
package kd.bos.list;

import kd.bos.form.container.Container;

public class ListGridView extends Container {
}
