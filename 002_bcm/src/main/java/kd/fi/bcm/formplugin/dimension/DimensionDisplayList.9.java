package kd.fi.bcm.formplugin.dimension;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
		HyperLinkClickListener,
		TreeNodeQueryListener, SelectRowsEventListener {

	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	/**
	 * Close callback id used when the add-dimension form returns.
	 */
	protected static String dimenRefreshKey = "research";
	/**
	 * Page cache key holding the selected dimension id.
	 */
	protected static String dimensionCacheKey = "select";
	/**
	 * Page cache key holding the member entity form number, such as bcm_icmembertree or
	 * bcm_entitymembertree.
	 */
	protected static String memberformCacheKey = "memberformCache";

	public enum EnumTime {

		A,
		B,
		C,
		D,
		E
	};

	private DynamicObject getSelectMember() {
		TreeEntryGrid treeEntry = getControl("treeentryentity");
		// With no grid selection this stays 0, so the first row is returned whenever the grid has
		// rows.
		int selectIndex = 0;
		int[] selectIndexs = treeEntry.getSelectRows();
		if (selectIndexs != null && selectIndexs.length > 0) {
			// With several rows selected, only the last selected index is used.
			selectIndex = selectIndexs[selectIndexs.length - 1];
		}
		if (selectIndex < 0) {
			return null;
		}
		DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
		if (null != dyc && !dyc.isEmpty() && dyc.size() > selectIndex) {
			DynamicObject selectDynamicObject = dyc.get(selectIndex);
			return selectDynamicObject;
		}
		return null;
	}
	private List<Long> getSelectMembers() {
		IDataModel model = getModel();
		// Intercompany members are listed in the bill list, so their ids come from its selected
		// primary keys. All other dimensions read the id of each selected tree grid row.
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				return new ArrayList<>(10);
			}
			return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		}
		TreeEntryGrid control = getControl("treeentryentity");
		int[] selectRows = control.getSelectRows();
		// An empty list comes back when nothing is selected or the grid holds no rows.
		if (selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
			return new ArrayList<>(10);
		}
		return Arrays.stream(selectRows)
				.mapToLong(index -> (long) model.getEntryRowEntity("treeentryentity", index).getLong("id"))
				.boxed()
				.collect(Collectors.toList());
	}
	/**
	 * Looks up the members by number in the current model. It drops from OLAP only those whose
	 * model report type is not "9" and whose parent is not ICOEntity. If none qualify, it returns
	 * before deleting any database rows, even for members that matched.
	 */
	private void deleteAdditionalMember(String dimNum, String entityMember, Set<String> memNums) {
		String modelId = this.<String> getPageCache().get("KEY_MODEL_ID");
		String modelNum = this.<String> getPageCache().get("modelNum");
		String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

		Set<String> ids = new HashSet<>(16);
		Set<Long> memberIds = new HashSet<>(16);
		QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
		qf.add("number", "in", memNums);
		DynamicObjectCollection members = QueryServiceHelper.query(entityNumber,
				"id, number, member.id,model.reporttype, aggoprt, parent.number", qf.toArray());
		Set<String> exitsNumber = Sets.newHashSet();
		for (DynamicObject member : members) {
			ids.add(member.getString("id"));
			memberIds.add(member.getLong("member.id"));
			if (!member.getString("model.reporttype").equals("9")
					&& !"ICOEntity".equals(member.getString("parent.number"))) {
				exitsNumber.add(member.getString("number"));
			}
		}

		if (exitsNumber.isEmpty()) {
			return;
		}

		// OLAP members are dropped before the member rows are deleted, while the rows still exist.
		OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);

		BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityNumber), ids.toArray());
		BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityMember), memberIds.toArray());
	}

	/**
	 * Deletes task status rows of the current model for the given entity ids.
	 */
	private void deleteTaskStatus(Set<String> orgids) {
		String modelId = this.<String> getPageCache().get("KEY_MODEL_ID");
		 QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
		 QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
		 DeleteServiceHelper.delete("bcm_taskstatus",new QFilter[]{ qf4Model,qf4Org });
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_dimension";
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		String appNum = ModelUtil.queryApp(getView()).getAppnum();
		if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult()))
		{
			String entityId = getPageCache().get(memberformCacheKey);
			String dimensionID = getPageCache().get(dimensionCacheKey);
			Set<String> deleteTreeMember = new HashSet<>(16);
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityId, dimensionID,getPageCache().get("KEY_MODEL_ID"));
			Set<String> setchild = new HashSet<>(16);
			// The page cache holds the selected node ids as a JSON list. Each one is expanded into
			// its child copies across the whole tree map.
			List<Long> nodeIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper
					.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>())));
			Set<String> setParent = new HashSet<>(16);
			// All database changes for the shared-node delete run in one transaction. Any
			// Throwable marks it for rollback and is rethrown as a KDBizException carrying only
			// the original message.
			try(TXHandle tx = TX.required("bcm_delete_comfirm_share")){
				try {
					String modelNum = this.<String> getPageCache().get("modelNum");
					String dimNum = this.<String> getPageCache().get("dimensionNum");
					Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
					List<String> opDescriotions = new ArrayList<>(10);
					// For each node, its whole subtree is queued for deletion, its parent id is
					// kept for the leaf update, and its aggregation factor is grouped under the
					// parent number.
					for (String s : setchild) {
						deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
						DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityId,
								"id,number,name,parent.id,parent.number,aggoprt");
						opDescriotions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
								current.getString("number"), current.getString("name")));
						setParent.add(current.getString("parent.id"));
						String parentNumber = current.getString("parent.number");
						// Derived OLAP members are dropped only for the entity member tree, and
						// never in the BGBD application.
						if ("bcm_entitymembertree".equals(entityId) && !appNum.equals(ApplicationTypeEnum.BGBD.appnum)){
							// The cached value compared here is the same entry that is parsed
							// above as a JSON list of node ids, so it is compared as a whole
							// string, not element by element.
							if (s.equals(getPageCache().get("currentSelectMember"))) {//联查节点与当前节点相等则删除
								OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, OlapPresetHelper.getDeriveNum(current, parentNumber));
							}
						}
						int aggOprt = current.getInt("aggoprt");
						multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
					}

					// Each description is wrapped in the success template and written as one batch
					// before the rows are actually deleted.
					if (opDescriotions.size() > 0) {
						opDescriotions = opDescriotions.stream()
								.map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(getView(),
								ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriotions,
								getModelId());
					}
					// 删除的成员类型联查带出科目部分删除
					deleteAccountpart(deleteTreeMember.toArray());

					// 新增维度变更操作日志
					addDimensionChangeLog(deleteTreeMember);

					DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(),deleteTreeMember.toArray());

					// Parents are updated only after their children are deleted, so a parent left
					// with no children can be marked as a leaf. A null parent id is skipped.
					for (String s : setParent) {
						if (s != null) {
							UpdateParentIsLeafByParent(Long.parseLong(s), entityId);
						}
					}
					// Aggregation factors are dropped last, one group per parent number.
					OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
				}catch (Throwable e){
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}

			// Runs only after the transaction closes. It clears search results, rebuilds the
			// dimension tree and reloads members.
			DeleteSearchCache();
			TreeView tree = (TreeView) getView().getControl("treeviewap");
			tree.deleteAllNodes();
			searchDimension(DimensionDisplayList.EnumTime.E,null);
			refreshMembers();
		} else if ("dimensionDeleteCallBack".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
		} else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			// Long.parseLong below throws if any of these cache entries is missing.
			String cutMemberId = this.<String> getPageCache().get("cutmember");
			String selectedPasteId = this.<String> getPageCache().get("selectedpasteId");
			String cutMemberParentId = this.<String> getPageCache().get("cutMemberParentId");
			String memberFormKey = this.<String> getPageCache().get(memberformCacheKey);

			// 增加成员粘贴操作日志
			SaveDimMemberHelper.savePasteMemberOperateLog(memberFormKey, Long.parseLong(cutMemberId),
					Long.parseLong(selectedPasteId), getUserId());
			writePasteOpLog(Long.parseLong(cutMemberId), Long.parseLong(selectedPasteId), memberFormKey);//生成日志
			// The logs above are written before the paste itself is applied.
			pasteUpdate();
			// The cut state is cleared so a later paste cannot reuse the same member.
			getPageCache().put("cutmember", null);
			getPageCache().put("cutMemberParentId", null);
			getPageCache().put("allcutmember", null);
			DeleteSearchCache();
			refreshMembers();
			String nodeID = this.<String> getPageCache().get(dimensionCacheKey);
			TreeView tree = (TreeView) getView().getControl("treeviewap");
			tree.treeNodeClick("root", nodeID);
			String entityId = this.<String> getPageCache().get(memberformCacheKey);
			long modelId = Long.parseLong(this.<String> getPageCache().get("KEY_MODEL_ID"));
			long dimensionId = Long.parseLong(this.<String> getPageCache().get(dimensionCacheKey));
			// After the move, the shared node structure is resynced, and the old parent's shared
			// copies get their leaf flag updated.
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionId);
			updateShareIsLeaf(modelId,entityId,LongUtil.toLong(cutMemberParentId));
		}else if ("barsycnbymember".equals(callBackId)) {
			if(MessageBoxResult.Cancel.equals(mbce.getResult())){
				return;
			}

			// Only Yes starts the sync. Any result other than Cancel or Yes does nothing. This
			// branch repairs only the selected parents, and the leaf variant below passes true to
			// repair all.
			if(MessageBoxResult.Yes.equals(mbce.getResult())){
				repairMemberAggFactor(false);
			}
		}
		else if ("barsycnbymemberleaf".equals(callBackId)) {
			if(MessageBoxResult.Cancel.equals(mbce.getResult())){
				return;
			}

			if(MessageBoxResult.Yes.equals(mbce.getResult())){
				repairMemberAggFactor(true);
			}
		}
		else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			// When the model fails this check, a tip says custom dimensions in one system may not
			// exceed 6. Otherwise the add form opens modally and reports back through
			// dimenRefreshKey.
			if (DimensionUtil.isViable(this.<String> getPageCache().get("KEY_MODEL_ID"))) {

				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setCustomParam("KEY_MODEL_ID", this.<String> getPageCache().get("KEY_MODEL_ID"));
				showParameter.setFormId("bcm_dimension");
				CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.ADDNEW);
				showParameter.setCaption(
						ResManager.loadKDString("自定义维度-新增", "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
				this.getView().showForm(showParameter);

			} else {
				getView().showTipNotification(ResManager.loadKDString("同体系内的自定义维度数不能大于6个!",
						"DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
			}

		}
		else if ("delete_checksuperiors".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())){
			List<Long> selectMembers = getSelectMembers();
			String dimensionID = this.<String> getPageCache().get(dimensionCacheKey);
			afterchecksuperiors(true,dimensionID,selectMembers);
		}
	}

	private String getDimensionName() {
		String dimensionID = this.<String> getPageCache().get(dimensionCacheKey);
		String selectFields = "name";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		// An empty name is returned unless exactly one dimension row matches. writePasteOpLog then
		// skips logging.
		if (dcs != null && dcs.size() == 1) {
			return dcs.get(0).getString("name");
		} else {
			return StringUtils.getEmpty();
		}
	}

	protected void writePasteOpLog(Long sourMemberId, Long targetMemberId, String entityId) {
		String dimensionName = getDimensionName();
		if (StringUtils.isNotEmpty(dimensionName)) {
			DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(sourMemberId, entityId);
			DynamicObject targetDataEntity = BusinessDataServiceHelper.loadSingle(targetMemberId, entityId);
			String opName = String.format("%s", OpItemEnum.PASTE.getName());
			String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s到%4$s %5$s下级,%6$s%7$s",
					"DimensionDisplayList_189",
					"fi-bcm-formplugin", new Object[0]),
					sourceDataEntity.getString("number"),
					sourceDataEntity.getString("name"),
					OpItemEnum.PASTE.getName(),
					targetDataEntity.getString("number"),
					targetDataEntity.getString("name"),
					OpItemEnum.PASTE.getName(),
					ResultStatusEnum.SUCCESS.getName());
			writeLog(opName, logs);
		}
	}

	private void repairMemberAggFactor(boolean isAll) {
		DynamicObject dim = this.getSelectDimensionDynamicObject();
		String dimmun = null;
		if (dim != null) {
			dimmun = dim.getString("number");
		}
		List<Long> parentids = new ArrayList<Long>(10);
		StringBuilder sb = new StringBuilder();
		// The intercompany dimension takes every selected bill list row and joins their names with
		// spaces. Other dimensions use the single grid selection, so the list can be empty.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			selectedRows.forEach(s -> {
				parentids.add(Long.parseLong(s.getPrimaryKeyValue().toString()));
				sb.append(s.getName());
				sb.append(' ');
			});
		} else {
			DynamicObject member = getSelectMember();
			if (member != null) {
				parentids.add(member.getLong("id"));
				sb.append(member.getString("name"));
			}
		}
		try {
			this.getView().showLoading(
					new LocaleString(ResManager.loadKDString("同步中。。。", "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
			String modelNumber = (((DynamicObject) getModel().getValue("model")).getString("number"));
			DynamicComputingServiceHelper.repairModelByParents(modelNumber, dimmun, isAll, parentids);
			sb.append(ResManager.loadKDString("同步成功。","DimensionDisplayList_103","fi-bcm-formplugin",new Object[0]));
			getView().showSuccessNotification(sb.toString());
			String log = ResManager.loadKDString("同步动态计算成功", "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
			OperationLogUtil.writeOperationLog(this.getView(), getOperationSynchronousDynamicComputing(), log, getModelId());
		} finally {
			// The loading mask is hidden even when the repair call throws.
			this.getView().hideLoading();
		}
	}

}
