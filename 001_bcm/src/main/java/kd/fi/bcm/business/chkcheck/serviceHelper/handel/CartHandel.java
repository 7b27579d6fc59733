/*
 * Gives a null check-report filter and keeps the interface's empty numbers.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class CartHandel implements ICHKHandel {
	@Override
	public QFilter getFilter4CHKReport() {
		return null;
	}

}
