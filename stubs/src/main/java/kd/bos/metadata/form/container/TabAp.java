// Stand-in for the platform's TabAp: the metadata of a tab.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Container> {
}
