/*
 * Helpers for a multi-select member picker. getStaticMemberList queries the enabled members of one
 * dimension from bcm_memberlist. buildParam converts a list of dynamic member scope entries into
 * MultiF7Results, copying each member's id, name, number and range id. For custom entries it also
 * looks up a property id.
 */
package kd.fi.bcm.formplugin.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.DimMember;

public class MulMemberF7Util {
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(MulMemberF7Util.class);

	/**
	 * 获取维度下已启用的成员列表
	 * 
	 * @param dimensionId
	 *            维度id
	 * @return 成员数据列表
	 */
	public static DynamicObjectCollection getStaticMemberList(String dimensionId) {
		// Both conditions must match: the dimension id converted to a long, and isenable set to
		// true. The empty order string leaves row order unspecified.
		QFilter qcf = new QFilter("dimensionid", "=", LongUtil.toLong(dimensionId));
		QFilter qcf2 = new QFilter("isenable", "=", true);
		QFilter[] qfs = new QFilter[] { qcf,qcf2 };
		DynamicObjectCollection memberColl = QueryServiceHelper.query("bcm_memberlist",
				"id,name,number,describe,dimensionid,membscope,isdyn", qfs, "");
		return memberColl;
	}

	/**
	 * 构建参数
	 * 
	 * @param dynaMembScopeInfoList 列表
	 * @return 结果集对象
	 */
	public static MultiF7Results buildParam(List<DynaMembScopeInfo> dynaMembScopeInfoList) {
		
		// 成员范围为null时直接返回null
		if (dynaMembScopeInfoList == null) {
			// A null list gives null rather than an empty result. An empty list gives a
			// MultiF7Results with no entries.
			return null;
		}
		MultiF7Results mps = new MultiF7Results();
		for (int i = 0; i < dynaMembScopeInfoList.size(); i++) {
			MultiF7Result mp = new MultiF7Result();
			DynaMembScopeInfo dynaMembScopeInfo = dynaMembScopeInfoList.get(i);
			if (dynaMembScopeInfo.isCustom()) {
				// Runs one query per custom entry. It looks for a bcm_definedpropertyvalue row
				// whose id equals the member id. When no row matches, pid is left unset.
				DynamicObject property = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
						"propertyid", new QFilter[] {
								new QFilter("id", "=", Long.valueOf(((DimMember)dynaMembScopeInfo.getMember()).getId())) });
				if (property != null) {
					mp.setPid(property.getLong("propertyid"));
				}
			}
			mp.setId(dynaMembScopeInfo.getMember().getId());
			mp.setName(dynaMembScopeInfo.getMember().getName());
			mp.setScope(dynaMembScopeInfo.getRangeId());
			mp.setNumber(dynaMembScopeInfo.getMember().getNumber());
			// Results keep the order of the input list.
			mps.getList().add(mp);
		}

		return mps;
	}

}
