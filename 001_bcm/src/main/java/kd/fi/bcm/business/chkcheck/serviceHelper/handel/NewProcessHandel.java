/*
 * Matches formulas whose fulllformula contains "BP.IRpt" or "BP.EIRpt", and reports "EIRpt" and
 * "ATTotal" as its numbers whatever isleaf is.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class NewProcessHandel implements ICHKHandel {
	@Override
	public QFilter getFilter4CHKReport() {
		QFilter ft = new QFilter("fulllformula", "like", "%BP.IRpt%");
		QFilter ft2 = new QFilter("fulllformula", "like", "%BP.EIRpt%");
		return ft.or(ft2);
	}

	@Override
	public String getBpnumber(boolean isleaf) {
		return "EIRpt";
	}

	@Override
	public String getAtnumber(boolean isleaf) {
		return "ATTotal";
	}

}
