/*
 * Supplies a check-report filter for formulas whose fulllformula contains both "BP.CSTE" and
 * "AT.EntityInput", and fixed numbers "IRpt" and "ATTotal" whatever isleaf is.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class CSLHandel implements ICHKHandel {
	@Override
	public QFilter getFilter4CHKReport() {
		QFilter ft = new QFilter("fulllformula", "like", "%BP.CSTE%");
		QFilter ft2 = new QFilter("fulllformula", "like", "%AT.EntityInput%");
		return ft.and(ft2);
	}

	@Override
	public String getBpnumber(boolean isleaf) {
		return "IRpt";
	}

	@Override
	public String getAtnumber(boolean isleaf) {
		return "ATTotal";
	}

}
