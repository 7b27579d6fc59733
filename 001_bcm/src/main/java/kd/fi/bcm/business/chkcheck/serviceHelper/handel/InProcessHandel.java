/*
 * Builds the check-report filter from the process number held in the context's "filter" map, so
 * that map must be present, as ChkHandelManager requires before choosing this class.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.DimTypesEnum;

public class InProcessHandel implements ICHKHandel {
	protected ICalContext ctx;

	public InProcessHandel(ICalContext ctx) {
		this.ctx = ctx;
	}

	@Override
	public QFilter getFilter4CHKReport() {
		Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
		String reportBP = memmap.get(DimTypesEnum.PROCESS.getNumber());
		String bpvalue = StringUtils.isEmpty(reportBP) ? "" : reportBP;
		// "EIRpt" is folded into "IRpt", so both match "%BP.IRpt%"; a missing value gives "%BP.%".
		if (bpvalue.equals("EIRpt")) {
			bpvalue = "IRpt";
		}
		return new QFilter("fulllformula", "like", "%BP." + bpvalue + "%");
	}

}
