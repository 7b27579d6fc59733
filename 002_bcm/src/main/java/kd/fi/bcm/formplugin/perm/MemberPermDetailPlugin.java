/*
 * Builds a read-only view of which users hold which member permissions, from the permission
 * records whose ids arrive in the form's "ids" parameter. afterCreateNewData expands each record's
 * member range into member ids and fans user-group records out to their users. It fills two shared
 * maps, userMemMap (user → member → permission) and memUserMap (member → user → permission),
 * keeping the higher value where they overlap. Members are then named and ordered by level and
 * dseq, with shared members folded into their base member, and users are ordered by number. The
 * two maps feed the userentry and memberentry grids, and viewcombo shows one grid at a time.
 */
package kd.fi.bcm.formplugin.perm;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.common.enums.DetailTypeEnum;

/**
 * 成员授权查看
 */
public class MemberPermDetailPlugin extends AbstractFormPlugin {
	// 全部成员
	private Set<Long> allMemIds = new HashSet<>();
	// 全部用户
	private Map<Long, String> allUserMap = new HashMap<>();
	// 维度成员字典
	private Map<Long, String> allMemMap = new HashMap<>();
	// 用户排序
	private List<Long> userOrder = new ArrayList<>();
	// 成员排序
	private List<Long> memberOrder = new ArrayList<>();
	// 全部编码
	private Map<Long, String> allNumberMap = new HashMap<>();
	//用户成员
	private Map<Long, Map<Long, Integer>> userMemMap = new HashMap<>();
	//成员用户
	private Map<Long, Map<Long, Integer>> memUserMap = new HashMap<>();
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		Object[] disPks = SerializationUtils.fromJsonString((String) params.get("ids"), Object[].class);
		String modelid = (String) params.get("modelid");
		String memberType = (String) params.get("membertype");
		
		// Order matters: this call fills allMemIds and allUserMap, which the next two queries
		// filter on, and buildMemberDictionary rewrites both permission maps through
		// moveSharedPermToBase before they reach the grids.
		buildAllDictionary(memberType, disPks, modelid);
		buildMemberDictionary(memberType);
		setUserOrderBys();
		// Gives one userentry row per user and member pair, with users in number order on the
		// outside and members in level order inside.
		setData2MemberEntry(userOrder, memberOrder, userMemMap, allUserMap, allMemMap, allNumberMap, "userentry",
				"user1", "member1", "permission1", "number1");
		// Reads the same data from the member side; the number column here still holds the user's
		// number, not the member's.
		setData2MemberEntry(memberOrder, userOrder, memUserMap, allMemMap, allUserMap, allNumberMap, "memberentry",
				"member2", "user2", "permission2", "number2");
		
		// Applies the initial grid visibility from the default viewcombo value.
		setEntityVisibleByCombo();
	}
	
	//用户排序
	private List<Long> setUserOrderBys(){
		String selectFields = "id";
		QFilter filter = new QFilter("id", "in", allUserMap.keySet());
		String orderBys = "number";
		List<Long> ids = new ArrayList<>();
		// Fills the userOrder field directly. A user not returned by the bos_user query gets no
		// place in the order and so gets no rows.
		QueryServiceHelper.query("bos_user", selectFields, new QFilter[] { filter }, orderBys).forEach(p -> {
			userOrder.add(p.getLong("id"));
		});
		return ids;
	}
	
	//构建全部map
	private void buildAllDictionary(String memberType, Object[] pks, String modelid) {
		Set<Long> memIds = new HashSet<>();
		//关联用户成员
		for(DynamicObject perm : querCollectionByParams("bcm_memberperm", pks)) {
			long memberId = perm.getLong("member");
			int range = perm.getInt("range");
			Integer permValue = perm.getInt("permission");
			boolean iscustomprop = perm.getBoolean("iscustomprop");
			// 针对维度的情况
			if (!iscustomprop) {
				if ("bcm_structofextend"
						.equals(getView().getFormShowParameter().getCustomParam("membertype"))) {
					memIds = QueryMemberDetailsHelper.queryMemberIdsByRangeOfExt(memberType, memberId, range, modelid,
							DetailTypeEnum.MEMBERPERM);
				} else {
					memIds = QueryMemberDetailsHelper.queryMemberIdsByRange(memberType, memberId, range, modelid,
							DetailTypeEnum.MEMBERPERM);
				}
			}else {
				memIds = QueryMemberDetailsHelper.getMemberIdsByDefinedRange(memberType, memberId, range, modelid,
						DetailTypeEnum.MEMBERPERM);
			}
			allMemIds.addAll(memIds);
			// For a user group, the same permission is applied to every user in the group, each
			// with their own name and number.
			if("bos_usergroup".equals(perm.getString("usertype"))) {
				DynamicObjectCollection userDoc = UserDistributeServiceHelper.queryAllUsersByGroupId(perm.getLong("users"));
				for(DynamicObject user : userDoc) {
					setMember2Map(user.getLong("user"),user.getString("name"),user.getString("number"),permValue,memIds);
				}
			}else {
				setMember2Map(perm.getLong("users"),perm.getString("username"),perm.getString("users.number"),permValue,memIds);
			}
			// The ids have already been copied into allMemIds and into new maps in setMember2Map,
			// so clearing the set here does not empty any stored data.
			memIds.clear();
		}
		
	}
	
	//维度成员排序字典
	private void buildMemberDictionary(String entityName) {
		String selectFields = "id,name,storagetype";
		QFilter filter = new QFilter("id", "in", allMemIds);
		String orderBys = "level,dseq";
		// Sorting by level then dseq gives the top-down tree order used for memberOrder.
		QueryServiceHelper.query(entityName, selectFields, new QFilter[] { filter }, orderBys).forEach(p -> {
			// 共享成员取其基础成员
			if ("3".equals(p.getString("storagetype"))) {
				long baseId = QueryMemberDetailsHelper.getBaseMemberId(p.getLong("id"), entityName);
				moveSharedPermToBase(p.getLong("id"), baseId);
				if(allMemMap.put(baseId, p.getString("name")) == null) {
					memberOrder.add(baseId);
				}
			} else {
				if (allMemMap.put(p.getLong("id"), p.getString("name")) == null) {
					memberOrder.add(p.getLong("id"));
				}
			}
		});
	}
	
	/**
	 * Flattens a nested permission map into entry rows, in head order and then body order, and
	 * skips pairs with no value. Example: head [u1,u2], body [m1,m2], data {u1:{m2:1},
	 * u2:{m1:2,m2:1}} gives rows (u1,m2,1), (u2,m1,2), (u2,m2,1). Every head id is expected to
	 * have an entry in entryData.
	 */
	private void setData2MemberEntry(List<Long> headOrder, List<Long> bodyOrder,
			Map<Long, Map<Long, Integer>> entryData, Map<Long, String> headDictionary, Map<Long, String> bodyDictionary,
			Map<Long, String> numberDictionary, String entryKey, String headField, String bodyField, String permissionField, String numberField) {
		List<Map<String,Object>> dataList = new ArrayList<>();
		for(Long id1 : headOrder) {
			Map<Long, Integer> bodyMap = entryData.get(id1);
			for(Long id2 : bodyOrder) {
				if(bodyMap.get(id2) != null) {
					Map<String,Object> dataMap = new HashMap<>();
					dataMap.put(headField, headDictionary.get(id1));
					dataMap.put(bodyField, bodyDictionary.get(id2));
					dataMap.put(permissionField, bodyMap.get(id2));
					// numberDictionary is keyed by user, so the number comes from the head id in
					// userentry and from the body id in memberentry.
					dataMap.put(numberField, numberDictionary.get("userentry".equalsIgnoreCase(entryKey) ? id1 : id2));
					dataList.add(dataMap);
				}
			}
		}
		// 批量新增
		if (dataList.size() < 1) {
			return;
		}
		// Creates all rows in one batch, then fills them by index in dataList order.
		int[] rows = getModel().batchCreateNewEntryRow(entryKey, dataList.size());
		int index = 0;
		for (Map<String, Object> map : dataList) {
			getModel().setValue(headField, map.get(headField), rows[index]);
			getModel().setValue(bodyField, map.get(bodyField), rows[index]);
			getModel().setValue(permissionField, map.get(permissionField), rows[index]);
			getModel().setValue(numberField, map.get(numberField), rows[index++]);
		}
	}
	
	/**
	 * Records permValue for one user on each member in memIds in both maps, keeping the higher
	 * value when the same pair also comes from another record. Example: user 7 first gets 1 on
	 * member 5, then 2 through a group; memUserMap[5][7] and userMemMap[7][5] both end at 2.
	 */
	private void setMember2Map(long userId , String userName,String userNumber ,Integer permValue, Set<Long> memIds) {
		Map<Long,Integer> memMap = new HashMap<>(16);
		for(Long mid : memIds) {
			memMap.put(mid,permValue);
			Map<Long, Integer> resultUserMap = memUserMap.get(mid);
			if (resultUserMap != null) {
				Integer oldPermValue = resultUserMap.get(userId);
				resultUserMap.put(userId,oldPermValue == null ? permValue : (oldPermValue > permValue) ? oldPermValue : permValue );
				memUserMap.put(mid, resultUserMap);
			}else {
				Map<Long,Integer> userMap = new HashMap<>();
				userMap.put(userId, permValue);
				memUserMap.put(mid, userMap);
			}
		}
		// put swaps in memMap and returns the user's earlier map. When there is one, memMap values
		// are raised to any higher old value and then merged back into the earlier map, so members
		// found only in older records are kept.
		Map<Long, Integer> resultMemMap = userMemMap.put(userId,memMap);
		if(resultMemMap != null) {
			for (Map.Entry<Long, Integer> entry : memMap.entrySet()) {
				Long mid = entry.getKey();
				Integer oldPermValue = resultMemMap.get(mid);
				if(oldPermValue != null) {
					Integer newPermValue = entry.getValue();
					memMap.put(mid, newPermValue > oldPermValue ? newPermValue : oldPermValue);
				}
			}
			resultMemMap.putAll(memMap);
			userMemMap.put(userId, resultMemMap);
		}
		allUserMap.put(userId,userName);
		allNumberMap.put(userId,userNumber);
	}
	
	// 共享成员的权限并入其基础成员,保留较高的权限
	private void moveSharedPermToBase(long sharedId, long baseId) {
		if (sharedId == baseId) {
			return;
		}
		// Removing the shared id keeps it out of memberentry. Each of its users loses the shared
		// key in userMemMap and gains the base key at the higher value. Example: shared 9 mapped
		// to base 4, user 7 has 9:2 and 4:1, so the result is 4:2.
		Map<Long, Integer> sharedUsers = memUserMap.remove(sharedId);
		if (sharedUsers == null) {
			return;
		}
		for (Map.Entry<Long, Integer> entry : sharedUsers.entrySet()) {
			Map<Long, Integer> memMap = userMemMap.get(entry.getKey());
			memMap.remove(sharedId);
			memMap.merge(baseId, entry.getValue(), Math::max);
			memUserMap.computeIfAbsent(baseId, k -> new HashMap<>()).merge(entry.getKey(), entry.getValue(), Math::max);
		}
	}
	
	private DynamicObjectCollection querCollectionByParams(String entityName, Object[] ids) {
		// users.name is aliased to username, which is the name buildAllDictionary reads for
		// single-user records.
		String selectFields = "usertype,users,users.number,users.name as username,membername,member,iscustomprop,range,permission";
		QFilter filter = new QFilter("id", "in", ids);
		return QueryServiceHelper.query(entityName, selectFields, new QFilter[] { filter });
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		switch (key) {
		// Re-applies visibility whenever the user switches the view.
		case "viewcombo":
			setEntityVisibleByCombo();
			break;
		}
	}

	private void setEntityVisibleByCombo() {
		String value = String.valueOf(getModel().getValue("viewcombo"));
		// "1" shows the user-first grid. Any other value, including a null shown as "null", shows
		// the member-first grid.
		if ("1".equals(value)) {
			getView().setVisible(false, new String[] { "memberentry" });
			getView().setVisible(true, new String[] { "userentry" });
		} else {
			getView().setVisible(false, new String[] { "userentry" });
			getView().setVisible(true, new String[] { "memberentry" });
		}
	}

}
