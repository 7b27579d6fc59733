package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
	/**
	 * Page cache key holding the selected dimension id.
	 */
	protected static String dimensionCacheKey = "select";
	/**
	 * Page cache key holding the member tree entity name. Every member query in this class uses it
	 * as the entity.
	 */
	protected static String memberformCacheKey = "memberformCache";
	/**
	 * Member tree entities whose preset members cannot be moved up or down.
	 */
	private static final String[] dims = { "bcm_fymembertree", "bcm_periodmembertree", "bcm_processmembertree",
			"bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_changetypemembertree", "bcm_icmembertree" };

	/**
	* 成员向下移动
	*/
	private void moveDownMember(String id) {
		// The empty object only supplies the entity type name for the member tree. The record
		// itself is reloaded by id on the next line.
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = this.getDSeq(Long.parseLong(id));
		int maxseq = getMaxDSeq(Long.parseLong(queryParentId(id, getPageCache().get(memberformCacheKey))));
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		// getMaxDSeq returns 0 for a parent with no children, and getDSeq returns 1 when the
		// member is not found. So this guard only fires on a real match. The empty query below
		// covers the remaining last-row case.
		if (seq == maxseq) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The next sibling is the row under the same parent with the smallest dseq above the
		// current one. Ordering by dseq with a limit of 1 handles gaps in the sequence, for
		// example 2, 5, 9.
		QFilter qf1 = new QFilter("dseq", ">", Integer.valueOf(dyTree.getInt("dseq")));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = { filter, qf1 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq", 1);
		if ((dcs == null) || (dcs.size() <= 0)) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
				EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		// Swap the dseq values of the selected member and its next sibling, so each takes the
		// other's slot. For example, selected dseq 3 and next sibling dseq 5 become 5 and 3. Both
		// rows are saved in one call, so the pair never ends up holding the same dseq.
		int selectseq = dyTree.getInt("dseq");
		int movedseq = dyTree2.getInt("dseq");
		dyTree2.set("dseq", selectseq);
		dyTree.set("dseq", movedseq);
		SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
		SaveDimMemberHelper.saveSingleMemberOperateLog(getPageCache().get(memberformCacheKey), Long.parseLong(id), getUserId(), DimMemberOperateTypeEnum.DOWN);
		// Share copies are not adjusted for the process, currency and entity member trees.
		if (!getPageCache().get(memberformCacheKey).equals("bcm_processmembertree") && !getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree") && !getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree")) {
			// Runs after the swap, so moveShare copies the new dseq values onto the share rows.
			moveShare(dyTree, dyTree2);
		}
	}

	/**
	 * Mirrors a moved pair onto share copies. For each parent, find its share rows (share = 1,
	 * storagetype '3'). Under each one, the share row of the moved member gets that member's
	 * current dseq. Both sides are collected and saved together.
	 */
	private void moveShare(DynamicObject dyTree, DynamicObject dyTree2) {
		List<DynamicObject> list = new ArrayList<>(10);
		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		QFilter filter = new QFilter("member.id", QCP.equals, dobj.getLong("member.id"));
		QFilter filter2 = new QFilter("share", QCP.equals, 1);
		QFilter filter3 = new QFilter("storagetype", QCP.equals, '3');
		QFilter[] filters = new QFilter[] { filter, filter2, filter3 };
		DynamicObjectCollection dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if ((dsc != null) && (!dsc.isEmpty())) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[] { filter, filter2, filter3 };
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree.get("dseq"));
				list.add(shareDyTree);
			}
		}

		dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree2.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		filter = new QFilter("member.id", QCP.equals, dobj.getLong("member.id"));
		filter2 = new QFilter("share", QCP.equals, 1);
		filter3 = new QFilter("storagetype", QCP.equals, '3');
		filters = new QFilter[] { filter, filter2, filter3 };
		dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if ((dsc != null) && (!dsc.isEmpty())) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree2.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[] { filter, filter2, filter3 };
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree2.get("dseq"));
				list.add(shareDyTree);
			}
		}
		// Copied into an array for the save call. An empty list results in a save of zero rows.
		DynamicObject[] treeDataEntities = new DynamicObject[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			treeDataEntities[i] = list.get(i);
		}
		SaveServiceHelper.save(treeDataEntities);
	}

	/**
	* 取成员的dseq，查不到时返回1
	*/
	protected int getDSeq(long id) {
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");
		// Returns 1 when the id matches no row or more than one row.
		if ((dcs != null) && (dcs.size() == 1)) {
			return dcs.get(0).getInt("dseq");
		}
		return 1;
	}

	/**
	* 获取选中行，同父节点的dseq最大值
	*/
	public int getMaxDSeq(long id) {
		QFilter fdimenId = new QFilter("parent", "=", id);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq desc");
		// Returns 0 when the parent has no children or the query returns null.
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 0;
			} else {
				return dcs.get(0).getInt("dseq");
			}
		}
		return 0;
	}

	private void resetUIStatusOnEntryClick(RowClickEvent evt) {
		IPageCache pg = getPageCache();
		// These are enabled first, and refreshButtonOnCurrentRow may disable them again for
		// non-stored nodes.
		getView().setEnable(true, new String[] { "baritemaddsub" });
		getView().setEnable(true, new String[] { "baritemaddlevel" });
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String selectFields = "name,memberform,membermodel,model.id";
		QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionID));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				"bcm_dimension", selectFields, filters, "");
		// The cache is filled only when exactly one dimension matches the cached id. Otherwise
		// add-sub and add-level stay enabled from the lines above.
		if ((dcs != null) && (dcs.size() == 1)) {
			String memberform = dcs.get(0).getString("memberform");
			String entityId = dcs.get(0).getString("membermodel");
			pg.put("entity", entityId);
			pg.put("memberform", memberform);
			DynamicObject selectDynamicObject = getModel().getEntryRowEntity("treeentryentity",
					evt.getRow());
			String selectMemberId = selectDynamicObject.getString("memberid");
			pg.put("membertreeid", selectMemberId);
			refreshButtonOnCurrentRow();
		}
	}

	private void refreshButtonOnCurrentRow() {
		DimNodeType nodeType = getCurrentRowNodeType();
		// No selected member, or a stored node, gets every edit button. Share nodes allow full
		// editing only when the type is SHARE_E.
		if (getSelectMember() == null || nodeType == DimNodeType.STORE) {
			editEnable(true);
			return;
		}
		// editEnable(false) switches off add-share as well, so it is turned back on only after
		// that call. Moving this line above editEnable would leave it disabled.
		editEnable(nodeType == DimNodeType.SHARE_E);
		getView().setEnable(false, "baritemcut");
		getView().setEnable(false, "baritempaste");
		getView().setEnable(true, "baritemaddshare");
		getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
	}

	private DimNodeType getCurrentRowNodeType() {
		IDataModel model = getModel();
		DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
		// With no current row, the row is treated as SHARE_V, which disables most edit buttons.
		if (entryRowEntity == null) {
			return DimNodeType.SHARE_V;
		}
		return DimNodeType.getType(entryRowEntity.getString("nodetype"));
	}

	protected void editEnable(boolean enable) {
		getView().setEnable(enable,
				new String[] { "baritemdel", "baritemcut", "baritempaste", "baritemaddsub", "baritemaddlevel",
						"baritemaddshare", "baritemdowm", "baritemup", "barsycnbymember" });
	}
	protected void saveModelNumCache(long modelId) {
		QFilter filter = new QFilter("id", QCP.equals, modelId);
		QFilter[] filters = { filter };
		DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "number", filters);
		// Caches the model number under "modelNum".
		String modelNum = modelObj.getString("number");
		getPageCache().put("modelNum", modelNum);
	}

	/**
	* 根据父亲节点ID 修正父亲的isLeaf的属性
	*
	* @param parentId 父亲节点
	*/
	private void UpdateParentIsLeafByParent(long parentId, String entityName) {
		QFilter filter = new QFilter("parent", QCP.equals, parentId);
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
		// Only acts when the parent has no children left. If the parent cannot be loaded, the
		// method returns without changing anything.
		if ((dcs == null) || (dcs.size() <= 0)) {
			DynamicObject dynamicObject = null;
			try {
				dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
			} catch (Exception e) {
				return;
			}
			dynamicObject.set("isleaf", 1);
			// A dynamic member that has lost all its children becomes stored, both in the member
			// table and in the OLAP member. The two are changed before the save.
			if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))) {
				dynamicObject.set("storagetype", StorageTypeEnum.STORAGE.index);
				OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"),
						dynamicObject.getString("dimension.number"), dynamicObject.getString("number"),
						MemberStorageTypes.Stored);
			}
			SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] { dynamicObject });
		}
	}

	/**
	* 根据formid和标识 获取树形表展示的属性
	*/
	private List<String> getProperties(String menberentityid, String appId) {
		DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
		List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
		// The enum name is lowercased and compared ignoring case with the DataType number. Only
		// that dimension also shows the cycle column.
		if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH)))
		{
			properties.add("cycle");
		}
		properties.add("memberid");
		properties.add("longnumber");
		properties.add("nodetype");
		properties.add("creator");
		properties.add("createtime");
		return properties;
	}

	/**
	 * Same as getProperties, plus isleaf, which the tree display uses.
	 */
	private List<String> getPropertiesAndLeaf(String menberentityid) {
		String appId = getView().getFormShowParameter().getAppId();
		List<String> list = getProperties(menberentityid, appId);
		list.add("isleaf");
		return list;
	}

	protected String getSelectMemberFields(String menberentityid) {
		String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime," +
				"isleaf,level,copyfrom,longnumber,createtime,creator.name as creator " +
				",description " +
				",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1" +
				",dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2" +
				",dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3" +
				",dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4" +
				",dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5" +
				",dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6" +
				",dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7" +
				",dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8" +
				",dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9" +
				",dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
		if ("bcm_entitymembertree".equals(menberentityid))
		{
			selectMemberFields += ",currency.name as currency,ctrlorg.name as ctrlorg," +
					"isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
		}
		if ("bcm_accountmembertree".equals(menberentityid))
		{
			selectMemberFields += ",accounttype,drcrdirect,datatype";
		}
		if ("bcm_periodmembertree".equals(menberentityid))
		{
			selectMemberFields += ",effdate,expdate";
		}
		if ("bcm_scenemembertree".equals(menberentityid))
		{
			selectMemberFields += ",enablehisrec,dchangetype";
		}
		if ("bcm_eb_versionmembertree".equals(menberentityid))
		{
			selectMemberFields += ",vtype";
		}
		// This replaces the whole field list rather than appending to it, so it must stay after
		// the other branches.
		if ("eb_datetypemembertree".equals(menberentityid))
		{
			selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier," +
					"modifyTime,isleaf,level,description,versiontype,dimensionrang," +
					"daterangefield_startdate1,daterangefield_enddate1";
		}
		return selectMemberFields;
	}
	/**
	 * Returns an empty string when the move is allowed. Otherwise it returns the message that
	 * blocks it. Preset members (issysmember = 1) can only be blocked in the dimensions listed in
	 * dims.
	 */
	private String checkMove(String entityId) {
		String selDimension = getPageCache().get(memberformCacheKey);
		if (isContainDimension(selDimension)) {
			String entityName = getPageCache().get(memberformCacheKey);
			QFilter filter1 = new QFilter("id", QCP.equals, LongUtil.toLong(entityId));
			DynamicObject dy = QueryServiceHelper.queryOne(entityName, "issysmember", new QFilter[] { filter1 });
			if ((dy != null) && (dy.getInt("issysmember") == 1)) {
				// %s takes a dimension phrase from getDimensionNameBySelect, which falls back to a
				// generic word.
				return String.format(ResManager.loadKDString("%s预置成员不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", new Object[0]),
						getDimensionNameBySelect(selDimension));
			}
		}
		return "";
	}

	private boolean isContainDimension(String selDimension) {
		return Arrays.asList(dims).contains(selDimension);
	}

	private String getDimensionNameBySelect(String selDimension) {
		if (selDimension.equals("bcm_fymembertree")) {
			return ResManager.loadKDString("财年的", "DimensionDisplayList_141", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_periodmembertree")) {
			return ResManager.loadKDString("期间的", "DimensionDisplayList_142", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_processmembertree")) {
			return ResManager.loadKDString("过程的", "DimensionDisplayList_143", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_currencymembertree")) {
			return ResManager.loadKDString("币别的", "DimensionDisplayList_144", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_audittrialmembertree")) {
			return ResManager.loadKDString("审计线索的", "DimensionDisplayList_145", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_changetypemembertree")) {
			return ResManager.loadKDString("变动类型的", "DimensionDisplayList_146", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_icmembertree")) {
			return ResManager.loadKDString("往来组织的", "DimensionDisplayList_147", "fi-bcm-formplugin", new Object[0]);
		}
		return ResManager.loadKDString("该", "DimensionDisplayList_148", "fi-bcm-formplugin", new Object[0]);
	}
}
