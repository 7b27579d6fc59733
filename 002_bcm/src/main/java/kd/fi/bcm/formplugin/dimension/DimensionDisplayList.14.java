package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * List form plugin for dimension members. The page cache holds the working state: the selected
 * dimension id, the member entity name, the model id and the cut/paste selections.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

	/**
	 * Page-cache key for the selected dimension id. getSelectDimensionDynamicObject loads it as a
	 * bcm_dimension row.
	 */
	protected static String dimensionCacheKey = "select";

	/**
	 * Page-cache key for the member tree entity name, which is used as the entity id in every
	 * member query here.
	 */
	protected static String memberformCacheKey = "memberformCache";

	protected void switchExtendsModelBtnMode() {
		
		QFBuilder qb = new QFBuilder("model", "=", getModelId());

		// The extendsmodel button is shown only when the model has an extension dimension row.
		if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {

			getView().setVisible(false, "extendsmodel");
		} else {

			getView().setVisible(true, "extendsmodel");
		}
	}


	/**
	 * 获取当前树型成员下所有子成员 nodeId
	 */
	protected Set<String> getpks(List<Long> nodeIds) {
		String entityId = getPageCache().get(memberformCacheKey);
		String dimensionID = getPageCache().get(dimensionCacheKey);
		List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionID, getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<>();
		nodeIds.forEach(nodeId -> {
			// A node whose id is already collected sits inside a subtree taken earlier, so it is
			// skipped.
			if (!pks.contains(nodeId.toString())) {
				pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treelist, new HashSet<>()));
			}
		});
		return pks;
	}

	/**
	 * 获取当前树型成员下所有子成员,以及所有共享自他的共享成员及其子成员 nodeId
	 */
	private Set<String> getALLIdsAndSharedIds(List<Long> nodeIds) {
		String entityId = getPageCache().get(memberformCacheKey);
		String dimensionID = getPageCache().get(dimensionCacheKey);
		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityId, dimensionID, getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<>();
		Set<Long> shareMemberIds = new HashSet<>(16);
		nodeIds.forEach(nodeId -> {

			if (!pks.contains(nodeId.toString())) {
				pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treeList, new HashSet<>()));
			}
		});
		// Only one round of sharing is followed. Shares of nodes inside the shared subtrees are
		// not expanded further.
		pks.forEach(nodeId -> shareMemberIds.addAll(getShareIdsFromNodeId(Long.parseLong(nodeId), treeList)));
		List<Long> hashSetList = new ArrayList<>(shareMemberIds);

		pks.addAll(getpks(hashSetList));
		return pks;
	}

	/**
	 * 获取指定节点id对应的所有共享id的集合
	 */
	private Set<Long> getShareIdsFromNodeId(Long nodeId, List<Map<String, String>> treeList) {
		Set<Long> shareIds = new HashSet<>();
		for (Map<String, String> map : treeList) {
			// Rows without copyfrom are skipped. The match is by string equality on the id.
			if (map.get("copyfrom") != null && map.get("copyfrom").equals(nodeId.toString())) {
				shareIds.add(Long.parseLong(map.get("id")));
			}
		}
		return shareIds;
	}

	private void pasteUpdate() {

		String[] pk = getPageCache().get("allcutmember").split(",");

		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);

		DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get("cutmember"),
				getPageCache().get(memberformCacheKey));

		DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get("selectedpasteId"),
				getPageCache().get(memberformCacheKey));
		
		// This runs and saves before the transaction below is opened. A null result means no
		// dimension is selected, and then nothing is moved.
		DynamicObject oldParent = updateNoChildTree(dyTree.getString("parent.id"), pks);// 原父节点变成叶子节点
		
		if(oldParent==null) {
			
			return;
		}

		// The moved node goes one level below the paste target.
		int newlevel = Integer.parseInt(getPageCache().get("selectedpastelevel")) + 1;

		int oldlevel = dyTree.getInt("level");

		dyTree.set("parent", getPageCache().get("selectedpasteId"));
		dyTree.set("level", newlevel);

		int dseq = getMaxDSeq(Long.parseLong(getPageCache().get("selectedpasteId")));

		// The moved node's long number must be set before assemTreeDataEntities, because
		// getLongNum rebases descendants from treeDataEntities[0].
		dyTree.set("longnumber", pasteDyTree.getString("longnumber") + '!' + dyTree.getString("number"));
		// max dseq + 1 places the node after the target's existing children.
		dyTree.set("dseq", dseq + 1);// 粘贴后作为最后一行插入

		DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];
		treeDataEntities[0] = dyTree;

		assemTreeDataEntities(pks, dyTree, newlevel, oldlevel, treeDataEntities, false,null);

		pasteDyTree.set("isleaf", 0);
		treeDataEntities[pks.length] = pasteDyTree;

		// Slots that assemTreeDataEntities did not fill stay null and must not reach save.
		Predicate<DynamicObject> notNull = item -> item != null; // 令value不为null
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject treeDataEntity : treeDataEntities) {
			if (notNull.test(treeDataEntity)) {
				list.add(treeDataEntity);
			}
		}
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				String entityId = getPageCache().get(memberformCacheKey);
				String modelid = getPageCache().get("KEY_MODEL_ID");
				saveModelNumCache(Long.parseLong(modelid));

				String modelNum = getPageCache().get("modelNum");
				String dimNum = getPageCache().get("dimensionNum");

				/**
				 * 成员这里把表改了，对应结构也要跟着改变
				 */
				if ("bcm_entitymembertree".equals(entityId)){
					String newParentNum = pasteDyTree.getString("number");
					String oldParentNum = oldParent.getString("number");

					// For the entity tree, the OLAP derived member is dropped under the old parent
					// number and recreated under the new one.
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, oldParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, newParentNum));

				}
				/**
				 *  三类共享
				 */
				if (isHaveShare(getPageCache().get(memberformCacheKey))) {
					pasteShare2();// 将原树结构下面的带有分享成员的结构成分享状态在 粘贴到新的节点
				}
			
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				/**
				 * 父节点变更以后,汇总系数会失效,这里根据新父成员重新修复汇总系数
				 */
				afterPasteRepairAggFactors(pasteDyTree,oldParent,modelNum,dimNum);
				MyTaskStatusHelper.refreshTaskStatusRecord4Model(modelid);

				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				// Any failure rolls back the transaction and is rethrown to the caller.
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 *
	 * @param pasteDyTree 新复制到的父成员
	 * @param oldParent 旧父成员
	 * @param modelNum 模型编码
	 * @param dimNum 维度编码
	 */
	private void afterPasteRepairAggFactors(DynamicObject pasteDyTree, DynamicObject oldParent, String modelNum, String dimNum) {
		List<Long> parentids = new ArrayList<>();
		parentids.add(pasteDyTree.getLong("id"));
		DynamicComputingServiceHelper.repairModelByParents(modelNum,dimNum,true,parentids);
	}

	/**
	 * 币种、内部往来、过程维度的成员不处理共享
	 */
	private boolean isHaveShare(String entityName) {

		// Only these three member entities are excluded. Every other member tree handles shares.
		if (!"bcm_currencymembertree".equals(entityName) && !"bcm_icmembertree".equals(entityName)
				&& !"bcm_processmembertree".equals(entityName)) {

			return true;

		}

		return false;
	}

	/**
	 * 获取当前选择的维度
	 */
	private DynamicObject getSelectDimensionDynamicObject() {
		String dimensionId = getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;

		}

		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension");
	}

	/**
	 * 获取当前选择的维度-拓展维度
	 */
	private DynamicObject getSelectExtDimensionDynamicObject() {
		String dimensionId = getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;

		}

		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension_ext");
	}

	private DynamicObject updateNoChildTree(String parentId, Long[] pks) { // 更新原父节点变成叶子节点

		DynamicObject dimension = getSelectDimensionDynamicObject();
		if (dimension == null) {

			return null;
		}
		String entityName = dimension.getString("membermodel");
		
		// Children of the old parent, excluding the cut members. If none remain, the parent
		// becomes a leaf.
		DynamicObject[] collection = BusinessDataServiceHelper.load(entityName, "id",
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(UserSelectUtil.getF7SelectId(getView(), "model"))),
						new QFilter("parent", "=", LongUtil.toLong(parentId)),
						new QFilter("id","not in",Arrays.stream(pks).map(x->LongUtil.toLong(x)).collect(Collectors.toSet())) });
		
		DynamicObject parentTree = BusinessDataServiceHelper.loadSingle(parentId, entityName); 
		
		if (collection != null && collection.length > 0) {

			parentTree.set("isleaf", 0);
		} else {

			parentTree.set("isleaf", 1);
			// A parent left with no children cannot stay dynamic. It is switched to stored both in
			// the row and in the OLAP cube.
			if (StorageTypeEnum.DYNAMIC.index.equals(parentTree.getString("storagetype"))) {

				parentTree.set("storagetype", StorageTypeEnum.STORAGE.index);

				OlapServiceHelper.alterMemberStorageType(parentTree.getString("model.number"),
						parentTree.getString("dimension.number"), parentTree.getString("number"),
						MemberStorageTypes.Stored);
			}

		}

		SaveServiceHelper.save(new DynamicObject[] { parentTree });
		return parentTree;
	}

	private void updateShareIsLeaf(long modelId, String entityId, long parentId) {
		// A parent id of 0 means there is no parent, so there are no share copies to update.
		if (parentId == 0) {

			return;
		}
		DynamicObject[] shareNode = BusinessDataServiceHelper.load(entityId, "id,isleaf",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
						new QFilter("copyfrom", "=", parentId) });

		if (shareNode == null || shareNode.length == 0) {
			return;
		}
		for (DynamicObject node : shareNode) {
			// This does not depend on node, so every share copy of parentId gets the same isleaf
			// value.
			if (QueryServiceHelper.exists(entityId,
					new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId) })) {// 是否有子节点

				node.set("isleaf", 0);

			} else {

				node.set("isleaf", 1);
			}
		}

		SaveServiceHelper.save(shareNode);
	}

	/**
	 * 组成需要save的DynamicObject[]
	 */
	private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, int newlevel, int oldlevel,
			DynamicObject[] treeDataEntities, boolean share, Map<String, Long> numId) {// share-1时到了循环中 把比较的点作为基点 所以是利用pks的迭代的

		int cutlevel = dyTree.getInt("level");

		DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());

		nextDy: for (int i = 0; i < dys.length; i++) {

			if (!dys[i].getString("id").trim().equals(getPageCache().get("cutmember").trim())) {// 被移动节点已在上面赋值

				DynamicObject dysubTree = dys[i];

				if (share) {
					// Share copies get a fresh id, share = 1 and storage type 3. Their
					// number-to-id pairs are recorded in numId, so numId must be non-null whenever
					// share is true.
					DynamicObject dysubShareTree = (DynamicObject) OrmUtils.clone(dysubTree, dysubTree.getDataEntityType(), false, true);
					dysubShareTree.set("id", DBServiceHelper.genGlobalLongId());
					numId.put(dysubShareTree.getString("number"), dysubShareTree.getLong("id"));
					dysubShareTree.set("share", 1);
					dysubShareTree.set("storagetype", 3);// 粘贴成分享状态
					// The level offset is taken as an absolute distance from the cut node's
					// current level.
					int levelshort = dysubShareTree.getInt("level") > cutlevel ? dysubShareTree.getInt("level") - cutlevel
							: cutlevel - dysubShareTree.getInt("level");
					dysubShareTree.set("level", newlevel + levelshort);
					assemSysField(dysubShareTree);
					getLongNum(dysubShareTree, treeDataEntities[0]);

					// Each row goes into the first empty slot at or after index i. Slot 0 already
					// holds the moved node, which is skipped in this loop.
					for (int j = 0; j < pks.length; j++) {
						if (treeDataEntities[i + j] == null) {
							treeDataEntities[i + j] = dysubShareTree;
							continue nextDy;
						}
					}
					continue nextDy;

				}

				// The level is shifted by the same amount as the moved node. Example: the node
				// moves from level 3 to 5, so a child at level 4 becomes level 6.
				int levelshort = dysubTree.getInt("level") - oldlevel; // 老层级相差
				dysubTree.set("level", newlevel + levelshort);
				assemSysField(dysubTree);
				getLongNum(dysubTree, treeDataEntities[0]);

				for (int j = 0; j < pks.length; j++) {
					if (treeDataEntities[i + j] == null) {
						treeDataEntities[i + j] = dysubTree;
						break;
					}
				}
			}
		}
	}

	/**
	 * set system-information,modifier+modifytime
	 */
	protected void assemSysField(DynamicObject dyTree) {
		RequestContext tx = RequestContext.get();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", tx.getUserId());
		dyTree.set("modifier", user);
		dyTree.set("modifytime", TimeServiceHelper.now());
	}

	/**
	 * 删除分享后，对分享的父节点状态更新
	 */
	private void afterDelShareUpdateIsleaf(DynamicObject cutDyTree, List<Long> dyls) {

		QFilter filter = new QFilter("member.id", "=", cutDyTree.get("member.id"));
		QFilter filter2 = new QFilter("storagetype", "=", "3");// 分享

		QFilter[] filters = { filter, filter2 };
		DynamicObject[] dcs2 = BusinessDataServiceHelper.load(getPageCache().get(memberformCacheKey), "id,parent,isleaf",// 根据成员id获取该成员的所有分享节点
				filters);

		List<DynamicObject> list = new ArrayList<>();
		if (dcs2 != null && dcs2.length > 0) {
			for (int i = 0; i < dcs2.length; i++) {

				// The parent of a share node becomes a leaf only if no other share children exist
				// under it outside dyls.
				filter = new QFilter("parent.id", "=", dcs2[i].getLong("parent.id"));
				filter2 = new QFilter("storagetype", "=", "3");// 分享
				QFilter filter3 = new QFilter("id", "not in", dyls);
				filters = new QFilter[] { filter, filter2, filter3 };// 查询除了以前的树型和现在分享节点树型结构外是否有其他分享节点
				if (!QueryServiceHelper.exists(getPageCache().get(memberformCacheKey), filters)) {

					filter = new QFilter("id", "=", dcs2[i].getLong("parent.id"));

					DynamicObject dy = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey),
							"id,isleaf", new QFilter[] { filter });

					if (dy != null) {

						dy.set("isleaf", 1);
						list.add(dy);

					}

				}
			}
			if (!list.isEmpty()) {

				// All rows come from the same member entity, so the first row's type serves the
				// whole batch.
				SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());// 批量更新
			}

		}
	}

	// 更新isleaf
	private void updateIsLeaf(DynamicObject dy, int isleaf) {

		dy.set("isleaf", isleaf);
		DynamicObject[] dys = { dy };
		SaveServiceHelper.save(dys);
	}

	/**
	 * 移动节点修改长编码
	 */
	private void getLongNum(DynamicObject dy, DynamicObject pasteDy) {
		// Rebases a descendant's long number onto the moved node's new path. Example: the moved
		// node is now "P!Q!X" and a child is "R!S!X!Y". Then afterbasestr is "X", the old prefix
		// is "R!S", and the result is "P!Q!X!Y". The base long number must contain '!', because
		// substring(0, -1) throws.
		String longNumber = dy.getString("longnumber"); // 移动基点
		String pasteLongNumber = pasteDy.getString("longnumber");

		int index = pasteLongNumber.lastIndexOf('!');
		String afterbasestr = pasteLongNumber.substring(index + 1, pasteLongNumber.length());
		String pasteBaseLongNumber = pasteLongNumber.substring(0, index); // 基点截取长编码
		int index2 = longNumber.lastIndexOf("!" + afterbasestr + "!");
		if (index2 < 0) {
			index2 = longNumber.lastIndexOf("!" + afterbasestr);
		}
		String oldPrefix = longNumber.substring(0, index2);
		// String.replace swaps every occurrence of the old prefix, not only the leading one.
		pasteLongNumber = longNumber.replace(oldPrefix, pasteBaseLongNumber);
		dy.set("longnumber", pasteLongNumber);
	}

	// select parent by id 根据id查询父节点
	protected String queryParentId(String id, String entityId) {
		String parent = "";
		String selectFields = "parent";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields,
				filters, "");

		// Returns an empty string unless exactly one row matches.
		if (dcs == null || dcs.size() != 1) {
			return parent;
		}
		return dcs.get(0).getString("parent");
	}

	// 上移成员
	private void moveUpMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id,
				EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = getDSeq(Long.parseLong(id)); // 先取当前节点的顺序号
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {

			return;
		}
		// A dseq of 0 means the node is already first among its siblings.
		if (seq == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));

		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId)); // 被移动节点维度对象的顺序号，小于当前顺序号
		QFilter[] filters = { qf1, filter };

		// Descending by dseq with a limit of 1 returns the immediate previous sibling.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1); // 倒序的结果，取第一条就是当前顺序号往前一行

		if (dcs != null && dcs.size() > 0) {

			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
					EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			String selDimension = getPageCache().get(memberformCacheKey);
			// Preset members (issysmember = 1) of the listed dimensions keep their order.
			if (!(dyTree2 == null || dyTree2.getInt("issysmember") != 1 || !isContainDimension(selDimension))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不允许改变预置成员顺序", "DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			int selectseq = dyTree.getInt("dseq");
			int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;
			if (dyTree2 != null) {

				// The two siblings swap dseq values.
				dyTree2.set("dseq", selectseq);
			}

			dyTree.set("dseq", movedseq);

			SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
			SaveDimMemberHelper.saveSingleMemberOperateLog(selDimension, Long.parseLong(id), getUserId(),
					DimMemberOperateTypeEnum.UP);

			// Share order is not mirrored for the process, currency and entity trees.
			if (dyTree2 != null && !getPageCache().get(memberformCacheKey).equals("bcm_processmembertree")
					&& !getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree")
					&& !getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree")) {

				moveShare(dyTree, dyTree2);
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
		}
	}

}
