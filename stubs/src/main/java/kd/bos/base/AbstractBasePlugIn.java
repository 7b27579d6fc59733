// Stand-in for the platform's AbstractBasePlugIn: a base data form plug-in's events as empty hooks.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
