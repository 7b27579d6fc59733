// Stand-in for the platform's IBillPlugin: a bill form plug-in.
package kd.bos.bill;

import kd.bos.form.plugin.IFormPlugin;

public interface IBillPlugin extends IFormPlugin {
}
