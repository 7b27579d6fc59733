package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * Form plugin that lists dimension members and handles their deletion, permission cleanup,
 * and model selection.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener,
		ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
	// 维度表识。用于缓存用户选择的维度
	protected static String dimensionCacheKey = "select";

	// 成员表单缓存键
	protected static String memberformCacheKey = "memberformCache";
	private static String userselectsign = "userselectsign";
	private static final String[] number = new String[]{"Entity", "Account","Currency", "Scenario"};

	public enum EnumTime {
		A,
		B,
		C,
		D,
		E
	}

	// 删除
	private void deleteMember(String appNum) {
		// The page cache holds the selected tree-node ids as a JSON list of strings. They are used
		// both as ids of entityNumber rows and, further down, as the entity keys of the relation
		// tables.
		List<String> ls = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("alldimmember"), List.class);
		List<String> ls2 = new ArrayList<>();
		Set<String> setnumber = new HashSet<>(16);
		// 需要从特殊实体中删除的number
		Set<String> accountNumber = new HashSet<>(16);
		String modelNum = getPageCache().get("modelNum");
		String dimNum = getPageCache().get("dimensionNum");
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");

		// Everything up to the tree refresh runs in one transaction. Any Throwable marks it for
		// rollback and is rethrown as KDBizException carrying only the message, so the UI refresh
		// after this block runs only on success.
		try (TXHandle tx = TX.required()) {
			try {
				// 获取成员
				String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

				// 用于在成员树上删除对应节点
				Set<String> nums = Sets.newHashSet();
				// 用于删除聚合属性
				Multimap<String, Pair<String, Integer>> mmap = ArrayListMultimap.create();

				String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,aggoprt";
				DynamicObjectCollection docs = QueryServiceHelper.query(entityNumber, selectFields,
						new QFilter[]{new QFilter("id", QCP.in, LongUtil.toLongList(ls))});
				// 以成员ID为键
				Map<String, DynamicObject> memmap = new HashMap<>(16);
				// Rows are keyed by id string. An id in ls with no matching row is skipped without
				// error.
				docs.forEach(d1 -> memmap.put(d1.getString("id"), d1));
				List<String> opDescriotions = new ArrayList<>(10);

				// 遍历ls集合中存放的待删除成员id集合
				for (String id : ls) {
					// 从查询的docs中获取待删除的成员
					DynamicObject obj = memmap.get(id);
					// Shared-storage nodes are left out here. Their base member is not physically
					// deleted and their number is not dropped from OLAP in this loop.
					if (obj != null && !StorageTypeEnum.SHARE.index.equals(obj.getString("storagetype"))) {
						ls2.add(obj.getString("member"));
						String number = obj.getString("number");
						String name = obj.getString("name");
						String parentNumber = obj.getString("parent.number");
						int aggOprt = obj.getInt("aggoprt");

						// 存放删除的成员编码
						setnumber.add(number);
						opDescriotions.add(number+"  "+name);

						// For the BGBD application nums stays empty, so no OLAP members are
						// dropped at line 151.
						if (!appNum.equals(ApplicationTypeEnum.BGBD.appnum)) {
							nums.add(number);
							mmap.put(parentNumber, Pair.onePair(number, aggOprt));
							if ("bcm_entitymembertree".equals(entityNumber)) {
								String derive = OlapPresetHelper.getDeriveNum(obj, parentNumber);
								nums.add(derive);
							}
						}
						// An account number like "UserdefinedRateX" also schedules
						// "BOYUserdefinedRateX" for removal in deleteAccountYA. A bare
						// "UserdefinedRate" adds nothing. replace strips every occurrence, not
						// just a prefix.
						if ("bcm_accountmembertree".equals(entityNumber) && number.contains("UserdefinedRate") && number.replace("UserdefinedRate", "").length() > 0) {
							accountNumber.add("BOY" + "UserdefinedRate" + number.replace("UserdefinedRate", ""));
						}
					}
				}

				if (opDescriotions.size() > 0) {
					opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]),desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
				}

				if (nums.size() > 0) {
					// The caller must put a Boolean under isDeleteForce in the thread cache. It
					// selects the forced OLAP drop, and the same flag is read again at line 232.
					if ((Boolean) ThreadCache.get("isDeleteForce"))
						OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, nums);
					else
						OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, nums);
				}

				// 物理删除成员数据
				String member = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

				// Derives the base member entity from the tree entity by cutting the last four
				// characters. For example "bcm_entitymembertree" becomes "bcm_entitymember", and
				// "bcm_icmembertree" becomes "bcm_icmember", which is then mapped to
				// "bcm_intercompanymember".
				member = member.substring(0, member.length() - 4);
				if (!member.endsWith("member"))
					member += "member";
				if ("bcm_icmember".equals(member)) {
					member = "bcm_intercompanymember";
				}
				// Deletes base member records by the "member" ids gathered above. Tree nodes are
				// deleted separately at line 217.
				BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), ls2.toArray());
				//删除传递关系表实体维成员
				if ("bcm_entitymembertree".equals(getPageCache().get("entity"))) {
					QFilter filter = new QFilter("entity", QCP.in, LongUtil.toLongList(ls));
					BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
					BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
				}
				// 修改父节点状态
				Set<String> lstreeparent = new HashSet<>();
				// 需要删除的基础数据成员节点
				Set<String> deleteTreeMember = new HashSet<>(16);
				// 获取所有的成员树节点
				List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityNumber, dimensionID, modelId);

				// 查询出对应的成员树上的节点
				DynamicObjectCollection docs2;
				// 用户自定义维度成员上删除时需要删除当前模型下的成员
				if ("bcm_userdefinedmembertree".equals(entityNumber)) {
					// Matches are limited to this dimension as well as the current model.
					QFBuilder userDefinedQf = new QFBuilder();
					userDefinedQf.add("model", QCP.in, Long.valueOf(getModelId()));
					userDefinedQf.add("dimension.number", QCP.equals, dimNum);
					userDefinedQf.add("number", QCP.in, setnumber);
					docs2 = QueryServiceHelper.query(entityNumber, "id,parent,number",
							userDefinedQf.toArray());
				} else
					docs2 = QueryServiceHelper.query(entityNumber, "id,parent,number",
							new QFilter[]{new QFilter("number", QCP.in, setnumber), new QFilter("model", QCP.in, Long.valueOf(getModelId()))});
				
				Multimap<String, DynamicObject> memberAsKey = HashMultimap.create();
				docs2.forEach(d1 -> memberAsKey.put(d1.getString("number"), d1));
				// One number can match several tree nodes. Each node's whole subtree, itself
				// included, is marked for deletion, and its parent is kept for the isleaf update.
				for (String ssg : setnumber) {
					Collection<DynamicObject> dcs1 = memberAsKey.get(ssg);
					if (dcs1==null||dcs1.size() == 0)
						continue;
					// 遍历需要删除的成员树节点
					for (DynamicObject obj : dcs1) {
						String treeid = obj.getString("id");
						String treeparent = obj.getString("parent");
						lstreeparent.add(treeparent);
						// 查询子节点 包含自己
						Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, treelist, new HashSet<>());
						deleteTreeMember.addAll(setchild);
					}
				}
				deleteAccountpart(deleteTreeMember.toArray());
				deleteAccountYA(accountNumber, modelNum, dimNum);

				addDimensionChangeLog(deleteTreeMember);
				// 删除成员树上对应的节点数据
				Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache(entityNumber, "parent,storagetype", new QFilter[]{new QFilter("id", QCP.in, LongUtil.toLongList(deleteTreeMember))});
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityNumber).getDataEntityType(), deleteTreeMember.toArray());
				// Among the originally selected nodes, a shared node whose parent is not shared
				// has its derived OLAP member dropped as well.
				if ("bcm_entitymembertree".equals(entityNumber)) {
					Set<String> dropOlapMember = new HashSet<>(16);
					for (Map<String, String> map : treelist) {
						for (String s : deleteTreeMember) {
							if (map.get("id").equals(s) && ls.contains(s)) {
								String storagetype = id2Dys.get(Long.valueOf(s)).getString("storagetype");
								if (storagetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
									DynamicObject d = id2Dys.get(id2Dys.get(Long.valueOf(s)).get("parent.id"));
									if (d != null && !d.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex()))
										dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
								}
							}
						}
					}
					if ((Boolean) ThreadCache.get("isDeleteForce"))
						OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, dropOlapMember);
					else
						OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, dropOlapMember);
				}
				// 修改全部父级的isleaf
				for (String ss : lstreeparent) {
					UpdateParentIsLeafByParent(Long.parseLong(ss), entityNumber);
				}

				if ("bcm_entitymembertree".equals(entityNumber)) {
					// 删除实体同时删除内部交易实体、利润中心实体、任务状态表的数据
					this.deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", setnumber);
					//移除该组织的任务信息记录
					this.deleteTaskStatus(deleteTreeMember);
					//判断利润中心是否开启
					if(DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(modelId)))
						this.deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymembertree", setnumber);
				} else if ("bcm_currencymembertree".equals(entityNumber)) {
					// 删除货币同时删除工序表中的数据
					this.deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember", setnumber);
				} else if ("bcm_scenemembertree".equals(entityNumber)) {
				}

				//删除用户权限表的数据
				deleteMemberPerm(deleteTreeMember, dimensionID, modelId);
				// The dimension's number is needed to remove default values that point at any
				// deleted node.
				QFilter qcf = new QFilter("id", QCP.equals, Long.parseLong(dimensionID));
				DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", new QFilter[]{qcf});
				Long modelID = Long.parseLong(modelId);
				QueryDimensionServiceHelper.delectDimensionDefaultValue(deleteTreeMember,dim.getString("number"),modelID);
			} catch (Throwable error) {
				tx.markRollback();
				throw new KDBizException(error.getMessage());
			}
		}
		// Runs only after a successful commit. It clears the search cache, empties the tree,
		// notifies the user and reloads members.
		this.DeleteSearchCache();
		TreeView tree = getView().getControl("treeviewap");
		tree.deleteAllNodes();
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
		// 删除数据成员信息，清缓存。
		this.searchDimension(EnumTime.E, null);
		this.refreshMembers();

	}

	// 记录成员删除日志
	protected void addDimensionChangeLog(Set<String> deleteTreeMember){
		String menberentityid = (String) getPageCache().get(memberformCacheKey);
		SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember,getUserId());
	}

	// 删除用户权限表的数据
	protected void deleteMemberPerm(Set<String> deleteTreeMember, String dimensionID, String modelId){
		// Removes permission rows for every deleted node, descendants included, within this
		// dimension and model.
		QFilter qff1 = new QFilter("member", QCP.in, LongUtil.toLongList(deleteTreeMember))
				.and("dimension", QCP.equals, LongUtil.toLong(dimensionID))
				.and("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter[] filters1 = new QFilter[] {qff1};
		DeleteServiceHelper.delete("bcm_memberperm", filters1);
	}

	/**
	 * Does nothing for an empty set. Otherwise it removes the matching account tree rows, their
	 * base members and aggregation factors, then drops the numbers from OLAP without the force
	 * option.
	 */
	private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
		if (accountNumber.size() > 0) {
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree", "id, member, parent.number, aggoprt, number",
					new QFilter("number", QCP.in, accountNumber).and(QFilter.of("model.number = ?", modelNum)).toArray());
			Set<Long> ids = new HashSet<>(16);
			Set<Long> memberids = new HashSet<>(16);
			Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
			if (query.size() > 0)
				query.forEach(v -> {
					ids.add(v.getLong("id"));
					memberids.add(v.getLong("member"));
					multimap.put(v.getString("parent.number"), Pair.onePair(v.getString("number"), v.getInt("aggoprt")));
				});

			DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", QCP.in, ids).toArray());
			DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", QCP.in, memberids).toArray());
			OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
			OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, accountNumber);
		}
	}

	/**
	 * 数据加载完成后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 系统类型判断
		ApplicationTypeEnum application = ModelUtil.queryApp(getView());
		// 报表系统 隐藏按钮
		if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			getView().setVisible(false, "baritemegimp");
		}

		String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// When showIC is "true", the model always comes from the user's saved selection, and any
		// KEY_MODEL_ID parameter is ignored.
		String showIC = (String) getView().getFormShowParameter().getCustomParam("showIC");
		boolean isShowIC = "true".equals(showIC);
		if(isShowIC){
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		}
		// A missing model or "0" falls back to the user's last selection and records the
		// application under userselectsign. A passed model is saved as the user's new selection.
		if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
			getPageCache().put(userselectsign, application.toString());
			// 获取用户打开的模型
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		} else {
			// 记住数据
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		}

		// 报表系统的模型，可能是普通模型也可能是报表模型
		if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			// 这个模型不是报表模型，打开一个可用的报表模型
			if (!isRptModel(modelId)) {
				// The report application needs a model of type RPT or PUB. If the chosen one is
				// not, any permitted report model is opened instead.
				modelId = getOneRptModel();
				if (modelId == null) {
					// 没有满足条件的模型，提示
					getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
					return;
				}
			}
		}

		// "0" is treated the same as no model.
		if (null == modelId || modelId.equals("0")) {
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}

		// CM应用显示enumtype
		if (ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(getView()).toString())) {
			getView().setVisible(true, "enumtype");
		}
		getView().setVisible(false, "baritembatchupdate");//批量修改不展示
		// deleteMember reads the model id back from this key.
		getPageCache().put("KEY_MODEL_ID", modelId);
		searchDimension(getTimer(), null);
		getModel().setValue("model", modelId);
		//是否展示统一客户主的按钮
		settingButtonIsVisibleByConfigParam();
	}

	private void settingButtonIsVisibleByConfigParam() {
		if(!ConfigServiceHelper.isHwApp()){
			getView().setVisible(false, "syncmember","baritemmember");
		}
	}

	/**
	 * True only when the model exists and its reporttype is RPT or PUB.
	 */
	private boolean isRptModel(String modelid) {
		QFilter idqf = new QFilter("id", QCP.equals, LongUtil.toLong(modelid));
		QFilter typeqf = new QFilter("reporttype", QCP.in, new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
		return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf, typeqf});
	}

	/**
	 * 获取一个当前用户有权查看的报表模型，同时考虑管理员权限
	 *
	 * @return 模型id，没有则返回null
	 */
	private String getOneRptModel() {
		// Builds the set of visible models as the union of function permission, model permission
		// entries for the user or their groups, and data permission objects.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		Set<Long> set;
		// 界面权限过滤条件
		QFilter permfilter = new QFilter("user.id", QCP.equals, userId);
		QFilter permfilter2 = new QFilter("entryentity.entitytype", QCP.equals, getView().getEntityId());
		set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{permfilter, permfilter2});

		// 获取到用户所在的用户组
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// 增加用户主体
		groupIds.add(userId);
		// 数据权限过滤
		QFilter adminfilter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
		Set<Long> adminmodelIds = new HashSet<>(10);
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[]{adminfilter});
		query.forEach(p -> adminmodelIds.add(p.getLong("model")));
		set.addAll(adminmodelIds);
		HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId, AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), getView().getEntityId(), "47150e89000000ac");
		// Only an explicit id list is merged. Full data permission adds no ids here.
		if (!perResult.hasAllDimObjPerm()) {
			set.addAll(perResult.getHasPermDimObjs());
		}

		QFilter qfilter = new QFilter("reporttype", QCP.in, new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
		QFilter haspermfilter = new QFilter("id", QCP.in, set);
		// No sort order is given, so any one permitted report model may be returned.
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{qfilter, haspermfilter});
		if (model != null) {
			return model.getString("id");
		}
		return null;
	}


}
