// Stand-in for the platform's AbstractBillPlugIn: a bill form plug-in's events as empty hooks.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin implements IBillPlugin {
}
