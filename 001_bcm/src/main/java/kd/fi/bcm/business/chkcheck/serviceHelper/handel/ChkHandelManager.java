/*
 * Picks a handler from a calculation context: a "filter" map property selects InProcessHandel,
 * otherwise NewProcessHandel.
 */
package kd.fi.bcm.business.chkcheck.serviceHelper.handel;

import java.util.Map;

import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;

/**
 * 
 * @Description 校验处理管理类
 */
public class ChkHandelManager {
	public static ICHKHandel getHandel(ICalContext ctx) {
		Map<String, String> memmap = (Map<String, String>) ctx.getProperty("filter");
		if (memmap != null) {
			return new InProcessHandel(ctx);
		}
		return new NewProcessHandel();
	}

	/**
	 * The type argument is not read; every type gets NewProcessHandel.
	 */
	public static ICHKHandel getHandel(CHKReportType type) {
		return new NewProcessHandel();

	}
}
