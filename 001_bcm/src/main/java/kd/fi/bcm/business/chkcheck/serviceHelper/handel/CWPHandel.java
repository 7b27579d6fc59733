/*
 * Matches formulas whose fulllformula contains "AT.CWP"; the audit-trail number is always "CWP"
 * and the process number empty.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class CWPHandel implements ICHKHandel {

	@Override
	public QFilter getFilter4CHKReport() {

		return new QFilter("fulllformula", "like", "%AT.CWP%");

	}

	@Override
	public String getAtnumber(boolean isleaf) {
		return "CWP";
	}

	@Override
	public String getBpnumber(boolean isleaf) {

		return "";
	}

}
