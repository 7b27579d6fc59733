// Stand-in for the platform's TabPageAp: the metadata of a tab page.
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Container> {
}
