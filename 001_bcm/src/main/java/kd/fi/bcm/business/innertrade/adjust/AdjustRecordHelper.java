/*
 * Static entry points for adjustment records. Each call builds a fresh AdjustICContext, which
 * queries the model, members, dimensions and orgs, then hands it to AdjustRecordService.
 */
package kd.fi.bcm.business.innertrade.adjust;

import java.util.Map;

public class AdjustRecordHelper {

	public static Map<String, String> generateAdjustInfo(Long modelId, Long templateId, Long scenarioId, Long yearId,
			Long periodId, Long currencyId, Long mergeOrgId) {
		// The context constructor takes mergeOrgId second, so the arguments are reordered here.
		AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
				templateId);
		return new AdjustRecordService(ac).generateAdjustInfo();
	}

	public static Map<String, String> deleteAdjustForBack(Long modelId, Long templateId, Long scenarioId, Long yearId,
			Long periodId, Long currencyId, Long mergeOrgId) {
		AdjustICContext ac = new AdjustICContext(modelId, mergeOrgId, yearId, periodId, scenarioId, currencyId,
				templateId);
		return new AdjustRecordService(ac).deleteAdjustForBack();
	}

}
