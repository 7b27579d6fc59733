/*
 * Selects formulas on the ATTotal audit trail with a CS or IRpt process; leaf entities map to
 * IRpt, others to CS.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class QueryReportHandel implements ICHKHandel {

	@Override
	public QFilter getFilter4CHKReport() {
		QFilter ft = new QFilter("fulllformula", "like", "%AT.ATTotal%");
		// "%BP.CS%" is a substring match, so it also accepts longer numbers that start with CS,
		// such as "BP.CSTE".
		QFilter ft2 = new QFilter("fulllformula", "like", "%BP.CS%").or(new QFilter("fulllformula", "like", "%BP.IRpt%"));
		return ft.and(ft2);

	}

	/**
	 * Exact-match form of the same pairing for status records: leaf gives IRpt, non-leaf CS, both
	 * with ATTotal.
	 */
	public QFilter getFilter4CHKStatus(boolean isleaf) {
		QFilter ft2 = new QFilter("audittrail.number", "=", "ATTotal");
		if (isleaf) {
			QFilter ft = new QFilter("process.number", "=", "IRpt");
			return ft.and(ft2);
		} else {
			QFilter ft = new QFilter("process.number", "=", "CS");
			return ft.and(ft2);
		}
	}

	@Override
	public String getBpnumber(boolean isleaf) {
		if (isleaf) {
			return "IRpt";
		} else {
			return "CS";
		}
	}

	@Override
	public String getAtnumber(boolean isleaf) {
		return "ATTotal";
	}

}
