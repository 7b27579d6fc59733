/*
 * Handler contract: a fulllformula filter plus process and audit-trail numbers, which default to
 * empty.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public interface ICHKHandel {
	QFilter getFilter4CHKReport();

	default String getBpnumber(boolean isleaf) {
		return "";

	}

	default String getAtnumber(boolean isleaf) {
		return "";

	}
}
