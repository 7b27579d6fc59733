/*
 * Reads the selected ids of the model, scenario, year and period fields from a page model. It
 * passes them to OrgServiceHelper to process organisations that are not merged, for either an
 * organisation list or a tree. getF7Id turns an empty selection, an id of 0, or a KDException into
 * null.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.fi.bcm.business.serviceHelper.OrgServiceHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class OrgUtils {

	public static final String ID = "id";
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(OrgUtils.class);

	/**
	 * Private so that only the static helpers are used.
	 */
	private OrgUtils() {

	}

	/**
	 * 基础信息-处理非合并组织(库存表)
	 */
	public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, IDataModel pageModel) {
		Long modelId = getF7Id(pageModel, "model");
		Long scenarioId = getF7Id(pageModel, "scenario");
		Long yearId = getF7Id(pageModel, "year");
		Long periodId = getF7Id(pageModel, "period");
		getF7Id(pageModel, "cslscheme");
		// The ids are passed in the order model, scenario, year, period. Any of them may be null.
		return OrgServiceHelper.dealNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
	}

	public static Long getF7Id(IDataModel pageModel, String f7Number) {
		Long f7SelectId = null;
		try {
			// A field with no selection returns null here, before the id is read.
			DynamicObject dy = (DynamicObject) pageModel.getValue(f7Number);
			if (dy == null) {
				return null;
			}
			f7SelectId = dy.getLong(ID);
		} catch (KDException e) {
			// The exception is logged and not rethrown; the method then returns null.
			log.error("error", e);
		}
		// An id of 0 is treated like no selection. For example, a selected row with id 0 gives
		// null.
		return f7SelectId == null || f7SelectId == 0 ? null : f7SelectId;
	}

	/**
	 * 基础信息-处理非合并组织(基础表)
	 */
	public static void dealNoMergeOrgs(DynamicObjectCollection doc, IDataModel pageModel, OrgTreeNode root) {
		Long modelId = getF7Id(pageModel, "model");
		Long yearId = getF7Id(pageModel, "year");
		Long scenarioId = getF7Id(pageModel, "scenario");
		Long periodId = getF7Id(pageModel, "period");
		getF7Id(pageModel, "cslscheme");
		// Same order as the list variant, even though year is read before scenario here. The tree
		// root is handed on unchanged.
		OrgServiceHelper.dealNoMergeOrgs(doc, modelId, scenarioId, yearId, periodId, root);
	}
}
