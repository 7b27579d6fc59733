/*
 * Pairs process and audit trail by leaf status: non-leaf entities use CS with ATTotal, leaf
 * entities IRpt with EntityInput. The formula filter accepts either pair, while the status filter
 * and both number getters choose one pair from isleaf, so all three must stay in step when a pair
 * changes.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import kd.bos.orm.query.QFilter;

public class RPTHandel implements ICHKHandel {

	@Override
	public QFilter getFilter4CHKReport() {
		QFilter ft = new QFilter("fulllformula", "like", "%AT.ATTotal%").and(new QFilter("fulllformula", "like", "%BP.CS%")); // 上报录入 AT.ATTotal BP.CS
		QFilter ft2 = new QFilter("fulllformula", "like", "%AT.EntityInput%").and(new QFilter("fulllformula", "like", "%BP.IRpt%")); // 单户录入 AT.EntityInput BP.IRpt
		// Either pair qualifies, so one query returns both leaf and non-leaf formulas;
		// getFilter4CHKStatus narrows by isleaf.
		return ft.or(ft2);
	}

	public QFilter getFilter4CHKStatus(boolean isleaf) {
		if (isleaf) {
			QFilter ft = new QFilter("process.number", "=", "IRpt");
			QFilter ft2 = new QFilter("audittrail.number", "=", "EntityInput");
			return ft.and(ft2);
		}else {
			QFilter ft = new QFilter("process.number", "=", "CS");
			QFilter ft2 = new QFilter("audittrail.number", "=", "ATTotal");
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
		if (isleaf) {
			return "EntityInput";
		} else {
			return "ATTotal";
		}
	}

}
