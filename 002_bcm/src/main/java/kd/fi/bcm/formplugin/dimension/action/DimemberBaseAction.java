/*
 * Checks whether add, cut, paste and import operations on a dimension member tree may go ahead,
 * and returns a localized error message or an empty string when the operation is allowed. Each
 * instance carries the member tree entity (entityid), the model id and the toolbar action id from
 * its constructor, and the checks query that entity for the target member. They branch on storage
 * type (3 is a shared member), the preset flag, level and long number. In checkAddEnable,
 * checkCutOperation and checkPasteOperation, a member whose long number contains "!IFRS!" skips
 * the checks. checkAddEnable hands a per-dimension rule to the action built by DimensionFactory
 * through the overridable checkEnable, and checkPasteOperation detects circular sharing by walking
 * shared members with getShareMemberId and queryAllChildNodeList2.
 */
package kd.fi.bcm.formplugin.dimension.action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;

public class DimemberBaseAction {

	protected String id;
	protected String dimensionName;
	protected String dimensionNumber;
	protected String actionId;
	protected String entityid;
	protected String memberName;
	protected String modelid;
	protected String AppId;
	/**
	 * Preset account-tree members listed here cannot be cut, while other preset members of
	 * bcm_accountmembertree can; for every other tree, checkCutOperation refuses all preset
	 * members.
	 */
	protected Set<String> noCutAccountMember = new HashSet<>(Arrays.asList("Account", "RPTItem", "ExchangeRate", "BOYRate", "BOYAverageRate", "BOYUserdefinedRate", "ClosingRate", "AverageRate", "UserdefinedRate"));
	protected String modelNum;//模型编码
	
	protected Long schemeId = 0L;//组织整合方案id
	/**
	 * 变动类型维度中可以新增下级成员和共享成员的系统预置成员编码
	 */
	private static String[] canaddsubStr = {"FYIncrease", "FYDecrease", "CPIncrease", "CPDecrease", "BBOY", "ChangeType", "FYChanges", "CPChanges"};

	/**
	 * 变动类型维度中可以新增平级成员的系统预置成员编码
	 */
	private static String[] canaddlevelStr = {"BBOY", "BOP", "BFLY", "BBOY01", "BBOY02", "BBOY03", "BBOY04", "EndingBalance", "YTD", "CurrentPeriod"};

	public DimemberBaseAction() {

	}

	public DimemberBaseAction(String id, String dimensionNumber, String entityName, String actionId) {
		this.id = id;
		this.dimensionNumber = dimensionNumber;
		this.entityid = entityName;
		this.actionId = actionId;
	}

	/**
	 * Leaves actionId and dimensionNumber null, so checkOpen on such an instance passes through to
	 * "".
	 */
	public DimemberBaseAction(String entityid, String memberName, String modelid) {
		this.entityid = entityid;
		this.memberName = memberName;
		this.modelid = modelid;
	}

	/**
	 * Only this constructor fills modelNum, by loading the bcm_model record; the leaf data check
	 * in checkAddEnable passes modelNum on, so it is null when another constructor was used or
	 * modelid is empty.
	 */
	public DimemberBaseAction(String id, String dimensionNumber, String entityName, String actionId, String modelid) {
		this.id = id;
		this.dimensionNumber = dimensionNumber;
		this.entityid = entityName;
		this.actionId = actionId;
		this.modelid = modelid;
		if (!StringUtils.isEmpty(modelid)) {
			this.modelNum = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelid), "bcm_model", "number").getString("number");

		}
	}

	public String getAppId() {
		return AppId;
	}

	public void setAppId(String appId) {
		this.AppId = appId;
	}

	/**
	 * Looks up the clicked member by id; if exactly one row is found, a sub add under a shared
	 * member is refused. A same-level add next to a root member is refused, and in
	 * eb_datetypemembertree so is one next to Actual or Budget; all other cases return "".
	 */
	public String checkOpen(String memberId) {
		String selectFields = "storagetype,parent,level,number";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.entityid, selectFields,
				filters, "");
		if (dcs != null && dcs.size() == 1) {
			int storagetype = dcs.get(0).getInt("storagetype");
			long parent = dcs.get(0).getLong("parent");
			int level = dcs.get(0).getInt("level");
			if ("baritemaddsub".equals(actionId)) {
				if (storagetype == 3) {//共享成员不能作为父节点
					return ResManager.loadKDString("不可创建共享成员的下级成员。", "DimemberBaseAction_0",
							"fi-bcm-formplugin");
				}
			} else if ("baritemaddlevel".equals(actionId)) {
				// A root member is one at level 1 with no parent (parent id 0).
				if (level == 1 && parent == 0) {
					return ResManager.loadKDString("不可创建与根成员平级的成员。", "DimemberBaseAction_1",
							"fi-bcm-formplugin");
				}
				if ("eb_datetypemembertree".equals(this.entityid) && (dcs.get(0).getString("number").equals("Actual") || dcs.get(0).getString("number").equals("Budget"))) {
					return ResManager.loadKDString("不可创建平级成员。", "DimemberBaseAction_2",
							"fi-bcm-formplugin");
				}
			}
		}
		return "";
	}
	
	/**
	 * The base version always returns "", which checkAddEnable treats as no period restriction.
	 * Dimension actions may return "3" to block any add, or a code starting with
	 * "0" to block a same-level add, or "1" to block a sub add.
	 */
	public String checkEnable(String modelid,String selectedRowNumber){
		return "";
	}

	public String getId() {
		return this.id;
	}

	public String getDimensionName() {
		return this.dimensionName;
	}

	public String getActionId() {
		return this.actionId;
	}

	public String getEntityid() {
		return this.entityid;
	}
	
	public String getDimensionNumber() {		
		return this.dimensionNumber;
	}

	public String getMemberName() {
		return this.memberName;
	}

	public String getModelid() {
		return modelid;
	}
	
	public String getModelNum() {
		return modelNum;
	}
	// 禁止在有数据的明细成员下创建新的下级成员
	/**
	 * @param issysmember 是否系统预置成员 0非预置，1预置
	 * @param ispaste 是否是粘贴操作
	 * */
	public String checkAddEnable(String number, String modelid, String dimensionNumber, String entityId, String actionName, String issysmember, boolean ispaste) {
		String selectFields = "longnumber";
		QFilter filter1 = new QFilter("number", "=", number);
		QFilter filter2 = new QFilter("model.id", "=", Long.valueOf(modelid));
		QFilter[] filters = new QFilter[] { filter1, filter2 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(getClass().getName(), entityid, selectFields, filters,
				"");
		// When the number matches zero rows or more than one, the IFRS bypass is not applied and
		// the other rules still run.
		if (dcs != null && dcs.size() == 1) {
			String longnumber = dcs.get(0).getString("longnumber");
			if (longnumber.contains("!IFRS!")) { //判断是否为IFRS体系下的成员
				return "";
			}
		}
		// 变动类型维度系统预置成员的新增限制
		if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelid)) && DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber) && "1".equals(issysmember) ){
			if ("baritemaddsub".equals(actionName) || "baritemaddshare".equals(actionName) || ispaste){//新增下级、新增共享或粘贴
				if(!Arrays.asList(canaddsubStr).contains(number)){//不可以新增下级或新增共享的系统预置成员
					return ispaste ? ResManager.loadKDString("该成员不能进行粘贴操作。", "DimemberBaseAction_3", "fi-bcm-formplugin"): ResManager.loadKDString("该成员不可新增下级或新增共享。", "DimemberBaseAction_4", "fi-bcm-formplugin");
				}
			}else {//新增平级
				if (!Arrays.asList(canaddlevelStr).contains(number)){//不可新增平级的系统预置成员
					return ResManager.loadKDString("该成员不可新增平级。", "DimemberBaseAction_5", "fi-bcm-formplugin");
				}
			}
		}
		//通过工厂获取对应维度的动作类进行校验
		DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId,null);
		String enable = action.checkEnable(modelid,number);
		if("3".equals(enable)){
			return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作", "DimemberBaseAction_6",
					"fi-bcm-formplugin"): ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
							"fi-bcm-formplugin");
		}
		// Example: a code starting "0" refuses baritemaddlevel but lets baritemaddsub go on to the
		// data check. A code starting "1" refuses baritemaddsub, returns "" at once for
		// baritemaddlevel (so the data check is skipped), and lets other actions go on.
		if(enable.startsWith("0")){
			if("baritemaddlevel".equals(actionName)){
			    return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作", "DimemberBaseAction_6",
						"fi-bcm-formplugin"): ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
								"fi-bcm-formplugin");
			}
		}
		else if(enable.startsWith("1")){
			if("baritemaddsub".equals(actionName)){
				return ispaste?ResManager.loadKDString("该成员不能进行粘贴操作", "DimemberBaseAction_6",
						"fi-bcm-formplugin"): ResManager.loadKDString("期间维度只可在部分指定成员下创建新成员。", "DimemberBaseAction_7",
								"fi-bcm-formplugin");
			}
		    else if("baritemaddlevel".equals(actionName)){
		    	return "";
			}
		}
		
		// The data check below, for detail members only, uses this instance's modelNum and entityid,
		// not the modelid and entityId arguments.
		if (!"baritemaddlevel".equals(actionName) && QueryServiceHelper.exists(entityid, new QFilter[] { filter1, filter2, new QFilter("isleaf", "=", true) })){
			// 非平级操作需要判断
			if(QueryDimensionServiceHelper.isExitHasOlapData(number, dimensionNumber, modelNum, entityid)){
				return ResManager.loadKDString("不可创建已经存在数据的明细成员的下级成员!", "DimemberBaseAction_8",
						"fi-bcm-formplugin");
			}
		}
		return "";
	}

	/**
	 * Order of rules: IFRS bypass, shared member, preset member, the org-tree leaf rule, the
	 * period adjust rule, and then entity-wide bans for the IC, scene and my-company trees. The
	 * entity-wide bans also run when the member lookup finds no single row.
	 */
	public String checkCutOperation(Long memberId, Long schemeId) {
		String selectFields = "number,storagetype,issysmember,longnumber,parent.id,parent.storagetype";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		// isadjust is only selected for the period tree because it is only read in the period rule
		// below.
		if ("bcm_periodmembertree".equals(entityid))// 期间成员
			selectFields += ",isadjust";
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityid, selectFields, filters);
		if (dcs != null && dcs.size() == 1) {
			int storagetype = dcs.get(0).getInt("storagetype");
			String pstoragetype = dcs.get(0).getString("parent.storagetype");
			long issysmember = dcs.get(0).getInt("issysmember");
			long parentId = dcs.get(0).getLong("parent.id");
			String longnumber = dcs.get(0).getString("longnumber");
			String number = dcs.get(0).getString("number");
			if (longnumber.contains("!IFRS!")) { //判断是否为IFRS体系下的成员
				return "";
			}
			// 共享成员不可剪切
			if (storagetype == 3) {
				return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切共享成员。", "DimemberBaseAction_9",
						"fi-bcm-formplugin");
			}
			// 预置成员不可剪切
			if (issysmember == 1) {
				if("bcm_accountmembertree".equals(entityid)){ //若为科目成员，则判断其编码是否预置成员不可剪切
					if(noCutAccountMember.contains(number)){ //若果为预置成员无法剪切
						return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10",
								"fi-bcm-formplugin");
					}	
				}else{ //若为其他成员则直接判断不可剪切
					return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切预置成员。", "DimemberBaseAction_10",
							"fi-bcm-formplugin");
				}
			}

			//组织架构明细成员-非法定视图不允许把下面仅有的明细成员剪切
			if ("bcm_entitymembertree".equals(this.entityid) && StorageTypeEnum.STORAGE.index.equals(pstoragetype)) {
				DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "bcm_cslscheme");
				if (scheme != null && !scheme.getBoolean("islegalorgview")) {
					QFilter qModel = new QFilter("model", "=", LongUtil.toLong(modelid));
					QFilter qMembers = new QFilter("id", "!=", LongUtil.toLong(memberId));
					QFilter qParent = new QFilter("parent", "=", parentId);
					if (!QueryServiceHelper.exists(this.entityid, new QFilter[]{qModel, qParent, qMembers})) {
						return ResManager.loadKDString("成员剪切失败。失败原因如下：非法定视图不允许剪切成员后产生存储类型为存储的明细成员。", "DimemberBaseAction_22", "fi-bcm-formplugin");
					}
				}
			}

			//期间维度  调整期成员不允许剪切
			if ("bcm_periodmembertree".equals(this.entityid) && dcs.get(0).getBoolean("isadjust")) {
				return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切调整期成员。", "DimemberBaseAction_23",
						"fi-bcm-formplugin");
			}
		}
		//合并主体：ICEntity 的下级成员不可剪切
		if ("bcm_icmembertree".equals(this.entityid)) {
            selectFields = "id,dimension,name";
            filter = new QFilter("storagetype", "!=", "3");
            QFilter filter2 = new QFilter("number", "=", "ICEntity");
            QFilter filter3 = new QFilter("model.id", "=", ConvertUtil.convertStrToLong(this.modelid));
            filters = new QFilter[] {filter, filter2, filter3};
            dcs = QueryServiceHelper.query(this.getClass().getName(), this.entityid, selectFields,
												filters, "");
            if (dcs != null && dcs.size() == 1) {
                //所有子节点也不能剪切
                List<Long> ids = this.getpks("InternalCompany!ICTotal!ICEntity");
                if (ids.contains(memberId)) {
                    String name = dcs.get(0).getString("name");
                    return String.format(ResManager.loadKDString("不可剪切“ICEntity %s ”的下级成员。",
                            "DimemberBaseAction_11", "fi-bcm-formplugin",
                            new Object[0]), name);
                } else {
                    return "";
                }
            }
        } else if ("bcm_scenemembertree".equals(this.entityid)) {
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切情景成员。", "DimemberBaseAction_13",
					"fi-bcm-formplugin");
		} else if ("bcm_mycompanymembertree".equals(entityid)) {
			return ResManager.loadKDString("成员剪切失败。失败原因如下：不可剪切我方组织成员。", "DimemberBaseAction_14",
					"fi-bcm-formplugin");
		}
		return "";
	}

	/**
	 * @param memberId 成员id
	 * @param pks 待粘贴的成员id
	 * @return 返回错误信息或者空字符串
	 * */
	public String checkPasteOperation(Long memberId, String[] pks) {
		boolean isOrg = "bcm_entitymembertree".equals(entityid);
		String selectFields = "number,storagetype,parent,issysmember,level,longnumber" + (isOrg ? ", cslscheme" : "");
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(memberId));
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.entityid, selectFields,
				filters, "");
		if (dcs != null && dcs.size() == 1) {
			DynamicObject member = dcs.get(0);
			int storagetype = member.getInt("storagetype");
			long issysmember = member.getInt("issysmember");
			String parentid = member.getString("parent");
			long level = member.getInt("level");
			String longnumber = member.getString("longnumber");
			if (longnumber.contains("!IFRS!")) {//判断是否为IFRS体系下的成员
				return "";
			}
			// 非一级成员下粘贴的限制
			if (level != 1) {
				// Preset targets are refused unless their long number starts with Account!RPTItem
				// or InternalCompany!ICTotal!ICOEntity.
				if (issysmember == 1 && !longnumber.startsWith("Account!RPTItem") && !longnumber.startsWith("InternalCompany!ICTotal!ICOEntity")) {//预置成员
					return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到预置成员下。", "DimemberBaseAction_15",
							"fi-bcm-formplugin");
				} else if (storagetype == 3) {//共享成员
					return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将任何成员粘贴到共享成员下。",
							"DimemberBaseAction_16", "fi-bcm-formplugin");
				} else {
					boolean containStorageMember = false;//是否是选中的成员不可以添加共享成员
					boolean containSelectedid = false;
					boolean isparentToChrild = false;//不可粘贴到自己节点及其下级节点下
					String orgCslSchemeId = null;
					// Loads every pasted member once. For the org tree it keeps the first non-null
					// cslscheme id. containSelectedid is set when a non-shared pasted id equals
					// the target, containStorageMember when a shared pasted member has the
					// target's number and the target's storage type is "2", and isparentToChrild
					// when a pasted id is the target's parent. The loop stops early once both of
					// the first two flags are set.
					for (int i = 0; i < pks.length; i++) {
						DynamicObject dysubTree = BusinessDataServiceHelper.loadSingle(pks[i], this.entityid);
						if (isOrg && orgCslSchemeId == null) {
							DynamicObject cslscheme = dysubTree.getDynamicObject("cslscheme");
							if (cslscheme != null) {
								orgCslSchemeId = cslscheme.getString("id");
							}
						}
						if(pks[i].trim().equals(memberId.toString())&&dysubTree.getInt("storagetype") != 3){
							containSelectedid = true;
							if (containStorageMember){
								break;
							}
						}
						if (dysubTree.getInt("storagetype") == 3) {
							if (dysubTree.getString("number").equals(member.getString("number"))&&  "2".equals(member.getString("storagetype"))) {
								containStorageMember = true;
							}
							if (containSelectedid){//两个条件同时成立
								break;
							}
						}
						if (pks[i].equals(parentid)) {
							isparentToChrild = true;
						}
					}
					// containSelectedid already returns the first message here, so the second
					// message can only come from containStorageMember.
					if (isparentToChrild || containSelectedid) {//这两条件是或的关系
						return ResManager.loadKDString("不可粘贴到自身成员及其下级成员下。", "DimemberBaseAction_17",
								"fi-bcm-formplugin");
					}
					if (containStorageMember || containSelectedid) {//这两个条件是或的关系
						return ResManager.loadKDString("成员粘贴失败。失败原因如下：不可将包含共享成员的成员粘贴到其对应的基本成员下。",
								"DimemberBaseAction_18", "fi-bcm-formplugin");
					}

					if (isOrg) {
						// The target is refused if any org names it as ctrlorg, and also if its
						// cslscheme differs from the first scheme found among the pasted members;
						// when no pasted member has a scheme, the scheme test is skipped.
						DynamicObjectCollection dys = QueryServiceHelper.query(this.entityid, "id", new QFilter[]{new QFilter("ctrlorg", "=", LongUtil.toLong(memberId))});
						//存在被控股的组织不允许被粘贴
						if (dys != null && !dys.isEmpty()) {
							return ResManager.loadKDString("该组织被设置为控股组织，不能再被剪切粘贴。", "DimemberBaseAction_19", "fi-bcm-formplugin");
						}
						if (!member.getString("cslscheme").equals(orgCslSchemeId) && orgCslSchemeId != null) {
							return ResManager.loadKDString("不能跨组织视图进行粘贴。", "DimemberBaseAction_20", "fi-bcm-formplugin");
						}
					}
				}
			}
			// 判断是否存在相互共享或者是循环共享
			List<Long> list = getShareMemberId(memberId);
			//取待粘贴成员对应的基本成员id，判断是否存在相互共享
			DynamicObject[] dys = BusinessDataServiceHelper.load(ConvertUtil.convertArrayToLong(pks).toArray(), EntityMetadataCache.getDataEntityType(this.entityid));
			List<String> memberlist = new ArrayList<>(dys.length);
			for (DynamicObject dy : dys) {
				memberlist.add(dy.getString("member.id"));
			}
			boolean isCircleShare = false;
			for(String memberIdStr : memberlist){
				if(list.contains(LongUtil.toLong(memberIdStr))){
					isCircleShare = true;
					break;
				}
			}
			if(isCircleShare){
				return ResManager.loadKDString("存在相互共享或循环共享，粘贴不成功!", "DimemberBaseAction_21",
						"fi-bcm-formplugin");
			}
		}
		return "";
	}

	/**
	 * @param longnumber 成员的长编码,如合并主体的ICEntity
	 * @return 长编码以该值开头的所有成员id
	 */
	private List<Long> getpks(String longnumber) {
		List<Long> allchildlist = new ArrayList<>();
		QFilter filter1 = new QFilter("model.id", "=", ConvertUtil.convertStrToLong(this.modelid));
		QFilter filter2 = new QFilter("longnumber", "like", longnumber + '%');
		DynamicObject[] dys = BusinessDataServiceHelper.load(this.entityid, "id", new QFilter[]{filter1, filter2});
		if (dys != null && dys.length > 0) {
			for (DynamicObject dy : dys) {
				allchildlist.add(dy.getLong("id"));
			}
		}
		return allchildlist;
	}

	/**
	 * 获取该成员的所有共享下级成员id列表
	 * */
	private List<Long> getShareMemberId(Long nodeId){
		QFilter filter = new QFilter("storagetype", "=", StorageTypeEnum.SHARE.getOIndex());
		QFilter[] filters = new QFilter[] { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), this.entityid, "id,parent,member",
				filters, null);
		List<Map<String, String>> treeList = new ArrayList<Map<String, String>>();
		for (DynamicObject row : dcs) {
			Map<String, String> map = new HashMap<>();
			map.put("id", String.valueOf(row.get(0)));
			map.put("parent", String.valueOf(row.get(1)));
			map.put("member", String.valueOf(row.get(2)));
			treeList.add(map);
		}
		List<Long> allnodelist = new ArrayList<Long>();
		allnodelist.add(nodeId);
		return queryAllChildNodeList2(nodeId,treeList,allnodelist);
	}

	/**
	 * 获取所有的本成员的共享成员下级id列表
	 * */
	private List<Long> queryAllChildNodeList2(Long nodeid,List<Map<String,String>> treeList,List<Long> allnodelist) {
		for(Map<String,String> m : treeList){
			if (m.get("parent").equals(String.valueOf(nodeid))){
				allnodelist.add(LongUtil.toLong(m.get("member")));
				queryAllChildNodeList2(LongUtil.toLong(m.get("id")), treeList, allnodelist);
			}
		}
		return allnodelist;
	}

	//导入操作
	public String checkImpOperation(String memberId){
		return "";
	}
}
