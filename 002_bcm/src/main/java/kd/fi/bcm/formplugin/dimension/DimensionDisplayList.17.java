package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Form plugin for the dimension member list. The check*B4DelMemb methods return true when a member
 * is still referenced, except checkInvChangeB4DelMemb, which returns true when deletion may
 * proceed.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin
		implements BeforeF7SelectListener, ClickListener,
		HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {

	protected static String dimensionCacheKey = "select";
	protected static String memberformCacheKey = "memberformCache";

	/**
	 * 粘贴共享成员。
	 */
	private void pasteShare2() {
		// Cut and paste state comes from the page cache, so it must have been filled by an earlier
		// cut before paste runs.
		String entityId = (String) this.getPageCache().get(memberformCacheKey);
		String dimensionID = (String) this.getPageCache().get(dimensionCacheKey);
		String[] pk = ((String) this.getPageCache().get("allcutmember")).split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);
		DynamicObject cutDyTree = BusinessDataServiceHelper.loadSingle((String) this.getPageCache().get("cutmember"),
				entityId);
		String pasteId = (String) this.getPageCache().get("selectedpasteId");
		DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(pasteId, entityId);
		QFilter filter = new QFilter("member.id", "=", pasteDyTree.get("member.id"));
		QFilter filter2 = new QFilter("storagetype", "=", "3");
		QFilter filter3 = new QFilter("share", "=", 1);
		QFilter[] filters = { filter, filter2, filter3 };
		DynamicObject[] dys = BusinessDataServiceHelper.load(entityId,
				getCutSelectProties(), filters);

		filter = new QFilter("member.id", "=", cutDyTree.get("member.id"));
		filters = new QFilter[] { filter, filter2, filter3 };
		DynamicObject[] dcs2 = BusinessDataServiceHelper.load(entityId,
				getCutSelectProties(), filters);
		List<DynamicObject>  treelist = QueryTreenodeHelper.getAllnodeFormLoad(entityId,dimensionID,getModelId());
		Map<Long, Set<DynamicObject>> cutIdToShareMember = null;
		if (dcs2 != null) {
			cutIdToShareMember = new HashMap<>(dcs2.length);
			for (DynamicObject obj : dcs2) {		
				Set<DynamicObject> ls =	QueryTreenodeHelper.queryChildNodeSet(obj.getString("id"),treelist);	
				//查询当前共享成员的所有子节点集合
				cutIdToShareMember.put(obj.getLong("id"), ls);
			}
		}

		// This branch runs when the paste target's member already has share rows (storage type 3).
		if (cutIdToShareMember != null && dys != null && dys.length != 0) {
			// 对含有共享成员的结构进行粘贴逻辑（共享成员对应的成员放到共享成员的下面）
			DynamicObject shareDys[] = new DynamicObject[dys.length];// 含有共享成员的所有共享实体
			List<DynamicObject> dyls = new ArrayList<>(dys.length);
			for (int i = 0; i < dys.length; i++) {
				DynamicObject obj = dys[i];

				// The cut member has its own share rows, so these are re-parented under the paste
				// row together with their descendants.
				if (dcs2.length != 0) {
					// 粘贴目标节点的存储实体,有共享

					Set<DynamicObject> sets = cutIdToShareMember.get(obj.getLong("id"));
					for (DynamicObject dy : dcs2) {

						obj.set("isleaf", 0);
						shareDys[i] = obj;
						dy.set("parent", obj.getLong("id"));
						dy.set("longnumber", obj.getString("longnumber") + '!' + dy.getString("number"));
						// The old level must be read before the next line overwrites it, because
						// the descendant loop below measures level gaps from it.
						int level = dy.getInt("level");
						dy.set("level", obj.getInt("level") + 1);
						// Appends after the current last child of the new parent.
						dy.set("dseq", getMaxDSeq(obj.getLong("id")) + 1);

						obj.set("isleaf", 0);
						setSystemField(dy);
						setSystemField(obj);
						dyls.add(dy);

						// The descendants are moved only when the cut-id list parsed to no ids.
						if (pks.length == 0) {
							for (DynamicObject dyObj : sets) {
								// Rewrites each descendant's longnumber by keeping only the part
								// after this node's own number. For example, a paste row "A!B", a
								// moved row numbered "C" and a descendant "X!C!D" give "A!B!C!D".
								// The split needs "!C!" inside the old longnumber, or strs[1] is
								// out of range.
								String flag = '!' + dy.getString("number") + '!';
								String[] strs = dyObj.getString("longnumber").split(flag);
								dyObj.set("longnumber", obj.getString("longnumber") + flag + strs[1]);
								// Keeps the level gap between the descendant and the moved row.
								// For example, a moved row at old level 3 with a descendant at
								// level 5 gives a gap of 2, so a new row level of 4 puts the
								// descendant at 6. The gap is taken as an absolute value, so it
								// never goes negative.
								int levelshort = dyObj.getInt("level") > level ? dyObj.getInt("level") - level
										: level - dyObj.getInt("level");
								dyObj.set("level", dy.getInt("level") + levelshort);

								dyls.add(dyObj);
							}
						}
					}
				} else {
					// 粘贴目标节点的存储实体,没共享过

					Map<String, Long> numId = new HashMap<>();

					DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(
							(String) this.getPageCache().get("cutmember"), entityId);
					DynamicObject sharedyTree = (DynamicObject) OrmUtils.clone(dyTree, dyTree.getDataEntityType(), true,
							true);

					sharedyTree.set("id", DBServiceHelper.genGlobalLongId());
					numId.put(sharedyTree.getString("number"), sharedyTree.getLong("id"));
					DynamicObject pasteShareDyTree = obj;

					int oldlevel = pasteShareDyTree.getInt("level");
					int newlevel = pasteShareDyTree.getInt("level") + 1;
					sharedyTree.set("parent", pasteShareDyTree.getLong("id"));
					sharedyTree.set("share", 1);
					sharedyTree.set("storagetype", 3);

					sharedyTree.set("level", newlevel);
					int dseq = getMaxDSeq(pasteShareDyTree.getLong("id"));// 最大序号

					sharedyTree.set("dseq", dseq + 1);
					sharedyTree.set("longnumber", pasteShareDyTree.getString("longnumber") + '!'
							+ sharedyTree.getString("number"));

					// The array is sized by the number of cut ids and slot 0 holds the new share
					// copy, so at least one cut id must have been parsed.
					DynamicObject[] treeDataEntities = new DynamicObject[pks.length];
					treeDataEntities[0] = sharedyTree;

					assemTreeDataEntities(pks, pasteShareDyTree,
							newlevel, oldlevel, treeDataEntities, true, numId);
	
					SaveServiceHelper.save(treeDataEntities);

					Object[] objs = BusinessDataServiceHelper.load(numId.values().toArray(),
							treeDataEntities[0].getDataEntityType());

					((DynamicObject) objs[0]).set("parent", pasteShareDyTree.getLong("id"));
					for (int j = 1; j < treeDataEntities.length; j++) {

						((DynamicObject) objs[j]).set("parent", numId.get(treeDataEntities[j].getString("parent.number")));
					}
					SaveServiceHelper.save((DynamicObject[]) (DynamicObject[]) objs);

					// The paste target now has a child, so it is no longer a leaf.
					updateIsLeaf(pasteShareDyTree, 0);
				}
			}
			List<Long> dylss = new ArrayList<>(dyls.size());
			for (DynamicObject dy : dyls) {
				dylss.add(dy.getLong("id"));
			}

			// Updates the leaf flag of the cut node's old parent before the moved rows are
			// written.
			afterDelShareUpdateIsleaf(cutDyTree, dylss);

			// dyls is filled only in the branch that also sets shareDys[i]. That branch's
			// condition does not depend on i, so every shareDys slot is set and shareDys[0] is
			// non-null here.
			if (!dyls.isEmpty()) {
				BusinessDataWriter.save(shareDys[0].getDataEntityType(), dyls.toArray());
			}
			// shareDys[0] stays null when the paste rows went through the no-share branch, because
			// those rows were already saved there.
			if (shareDys[0] != null) {
				BusinessDataWriter.save(shareDys[0].getDataEntityType(), shareDys);
			}

		} else {
			// 无共享成员的情况下
			// 先获取剪切目标节点父节点的信息
			DynamicObject cutParentDyTree = BusinessDataServiceHelper.loadSingle(cutDyTree.getLong("parent.id"),
					entityId);

			// The cut node's share rows are deleted only when the paste target is not itself a
			// share row.
			if (pasteDyTree.getInt("share") != 1) { // 非共享状态下才允许删除剪切的目标节点
				// 先查询粘贴的成员是否有共享的节点(id,parent,parent.member)
				List<Long> dyls = new ArrayList<>();
				List<Long> memberls = new ArrayList<>();
				if (pks.length != 0) {
					DynamicObject[] cutDyTrees = BusinessDataServiceHelper.load(pks, cutDyTree.getDynamicObjectType());
					for (DynamicObject cutDy : cutDyTrees) {
						memberls.add(cutDy.getLong("member.id"));
					}
					filter = new QFilter("member.id", QCP.in, memberls);
					filter2 = new QFilter("storagetype", "=", "3");
					filter3 = new QFilter("share", "=", 1);
					filters = new QFilter[] { filter, filter2, filter3 };
					DynamicObjectCollection dcs = QueryServiceHelper.query(entityId, "id,parent,parent.member", filters);
					if (dcs != null && !dcs.isEmpty()) {
						for (DynamicObject dy : dcs) {
							// Only share rows of the cut members whose parent is the same member
							// as the cut node's old parent are removed. An empty cut list leaves
							// dyls empty, and nothing is deleted.
							if (dy.getLong("parent.member") == cutParentDyTree.getLong("member.id")) {
								dyls.add(dy.getLong("id"));
							}
						}
					}
				}
				// 更新父节点的isleaf后删除这些共享节点
				afterDelShareUpdateIsleaf(cutDyTree, dyls);
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId),dyls.toArray());

			}

		}
	}

	/**
	 * 设置修改时间和修改人。
	 */
	private void setSystemField(DynamicObject dy) {
		// Stamps the current user and time on each row written by the paste.
		RequestContext tx = RequestContext.get();
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", tx.getUserId());
	}

	private String getCutSelectProties() {
		return "number,isleaf,parent,longnumber,level,dseq,id,modifytime,modifier";
	}

	/**
	 * 说明:检查成员是否被对账模板引用
	 * @param memberIds      成员id
	 * @param dimensionId    维度id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checktmBeforeDelMemb(Set<String> memberIds, String dimensionId, String dimensonNum, String modelId) {
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		List<String> list = new ArrayList<>(16);
		list.add("Account");
		list.add("ChangeType");
		list.add("AuditTrail");
		list.add("Entity");
		list.add("DataSort");
		// Custom dimensions are matched on the template's detail and elimination scopes, filtered
		// by dimension id.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {

				if (userDefines.get(i).equals(dimensonNum)) {
					QFilter uQfilter = new QFilter(
							String.format("entryentity.%s.memberid", "detailscope"),
							QCP.in,
						    ConvertUtil.convertListToLong(memberIds).toArray());
					uQfilter = uQfilter.and(new QFilter(
							String.format("entryentity.%s.dimension", "detailscope"),
							QCP.equals, LongUtil.toLong(dimensionId)));

					QFilter elimQfilter = new QFilter(
							String.format("entryentity.%s.elimmemberid", "elimdetailscope"),
							QCP.in, ConvertUtil.convertListToLong(memberIds).toArray());
					elimQfilter = elimQfilter.and(new QFilter(
							String.format("entryentity.%s.elimdimension", "elimdetailscope"),
							QCP.equals, LongUtil.toLong(dimensionId)));
					qUserDimsion = uQfilter.or(elimQfilter);

					break;
				}
			}
		} else if (!list.contains(dimensonNum)) {
			return false;
		} else {
			qDimension = new QFilter("entryentity." + dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
					ConvertUtil.convertListToLong(memberIds).toArray());
		}
		// Reached when a custom dimension number is not among the model's user dimensions.
		if (qDimension == null && qUserDimsion == null) {
			throw new KDBizException(ResManager.loadKDString("\u5bf9\u8d26\u6a21\u677f\u7684\u5f15\u7528\u6821\u9a8c-\u6ca1\u5339\u914d\u4e0a\u8be5\u7ef4\u5ea6\uff01",
					"DimensionDisplayList_154", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dy = null;
		// ChangeType and Entity are in the list but match none of the inner branches, so they
		// return false.
		if (list.contains(dimensonNum)) {
			if ("DataSort".equals(dimensonNum)) {
				QFilter qFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
				qFilter.and(qDimension);
				return QueryServiceHelper.exists("bcm_checktmpl", new QFilter[] { qFilter });
			} else if ("Account".equals(dimensonNum)) {
				String str = "select fentryid from t_bcm_checktmpl_act where fBasedataId in(%s)";// 查询模板
				String querySql = String.format(str, kd.bos.dataentity.utils.StringUtils.join(
						ConvertUtil.convertListToLong(memberIds).toArray(), ","));
				DataSet result = DB.queryDataSet("DimensionDisplayList", DBRoute.of("bcm"), querySql);
				if (result.hasNext()) {
					return true;
				}
			} else if ("AuditTrail".equals(dimensonNum)) {
				String params = kd.bos.dataentity.utils.StringUtils.join(ConvertUtil.convertListToLong(memberIds).toArray(), ",");
				String str = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(" + params + ")";// 查询明细数据
				DataSet result = DB.queryDataSet("DimensionDisplayList",  DBRoute.of("bcm"), str);
				if (result.hasNext()) {
					return true;
				}
			}
		} else {
			// Custom dimensions only. qDimension is null here.
			dy = QueryServiceHelper.queryOne("bcm_checktmpl", "entryentity.id",
					new QFilter[] { qModel, qDimension, qUserDimsion });
			if (dy != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 说明:检查成员是否被任务参数引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkTaskBeforeDelMemb(Set<String> memberIds, String dimensonNum,
										  String modelId) {
		// 年、期间、币种、场景
		List<String> dimensions = Arrays.asList("Year", "Period", "Currency", "Scenario");
		// Only these four dimensions are checked. The filter field is the dimension number itself.
		if (!dimensions.contains(dimensonNum)) {
			return false;
		}
		QFilter qModel = new QFilter("taskcatalog.model",QCP.equals,LongUtil.toLong(modelId));
		QFilter qDimension = new QFilter(dimensonNum, QCP.in, ConvertUtil.convertListToLong(memberIds).toArray());
		if (QueryServiceHelper.queryOne("bcm_taskparam", "id", new QFilter[] { qModel,qDimension })!= null) {
			return true;
		}
		return false;
	}
	/**
	 * 说明:检查折算公式设置的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkCvtSettingBeforeDelMemb(Set<String> memberIds, String dimensonNum,
										  String modelId) {
		// Only the audit trail dimension is checked, against both the convert field and the
		// difference field.
		List<String> dimensions = Collections.singletonList("AuditTrail");
		if (!dimensions.contains(dimensonNum)) {
			return false;
		}
		QFilter qModel = new QFilter("model", QCP.equals, ConvertUtil.convertStrToLong(modelId));
		QFilter qDimension = new QFilter("convertaudittrial", QCP.in, ConvertUtil.convertListToLong(memberIds).toArray()).or(new QFilter("cvtdiffaudittrial", QCP.in, ConvertUtil.convertListToLong(memberIds).toArray()));

		if (QueryServiceHelper.queryOne("bcm_basecvtformula", "id", new QFilter[]{qModel, qDimension}) != null) {
			return true;
		}
		return false;
	}
	/**
	 * 说明:检查联动映射的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkLinkmappingB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		// The i-th user dimension (1-based) maps to entryentity.userdefined<i>. For example, the
		// third maps to userdefined3.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensonNum)) {
					qUserDimsion = new QFilter("entryentity." + "userdefined" + (i + 1), QCP.in,
							ConvertUtil.convertListToLong(memberIds).toArray());
					break;
				}
			}
		} else {
			List<String> dimensions = Arrays.asList("Account", "ChangeType", "InterCompany");
			if (!dimensions.contains(dimensonNum)) {
				// 科目、变动类型、内部交易对象
				return false;
			}
			qDimension = new QFilter("entryentity." + dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
					ConvertUtil.convertListToLong(memberIds).toArray());
		}
		// An unmatched custom dimension number raises an error instead of returning false.
		if (qDimension == null && qUserDimsion == null) {
			throw new KDBizException(ResManager.loadKDString("\u8054\u52a8\u6620\u5c04\u7684\u5f15\u7528\u6821\u9a8c-\u6ca1\u5339\u914d\u4e0a\u8be5\u7ef4\u5ea6\uff01",
					"DimensionDisplayList_155", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_linkagemapping", "id",
				new QFilter[] { qModel, qDimension, qUserDimsion });
		if (dy == null) {
			return false;
		}

		return true;
	}

	/**
	 * 说明:检查调整数据的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkRptadjustB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		// The i-th user dimension (1-based) maps to field dim<i>. An unmatched number falls
		// through and returns false.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensonNum)) {
					qUserDimsion = new QFilter("dim" + (i + 1), QCP.in,
							ConvertUtil.convertListToLong(memberIds).toArray());
					break;
				}
			}
		} else {
			List<String> dimensions = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
					DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.ENTITY.getNumber(),
					DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
					DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
					DimTypesEnum.INTERCOMPANY.getNumber());
			if (dimensions.contains(dimensonNum)) {
				qDimension = new QFilter(dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
						ConvertUtil.convertListToLong(memberIds).toArray());
			}
		}
		if (qDimension == null && qUserDimsion == null) {
			return false;
		}
		// No model filter is applied, so a match in any model counts.
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjustdata", "id",
				new QFilter[] { qDimension, qUserDimsion });
		if (dy == null) {
			return false;
		}
		return true;
	}

	/**
	 * 说明: 检查成员在多维库中是否存在数据
	 */

	public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
		// The model comes from the form's "model" field, and its number identifies the OLAP cube.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
		String modelNum = dynamicObject.getString("number");
		boolean hasData = OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
		return hasData;
	}

	/**
	 * 说明:检查投资变动或者股权比例变动的单据
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkInvChangeB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		// The sense is inverted: true means no investment record uses the members.
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qFilter = null;
		// Custom dimensions are never checked and always pass.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) {
			return true;
		} else {
			if (DimTypesEnum.ENTITY.getNumber().equals(dimensonNum)) {
				// Entity members are matched as investee companies, and InterCompany members are
				// matched as shareholders, in both bills.
				qFilter = new QFilter("investeecompany", QCP.in, LongUtil.toLongList(memberIds));
				boolean exists = QueryServiceHelper.exists("bcm_invchangeentry",
						new QFilter[] { qModel, qFilter });

				boolean exists1 = QueryServiceHelper.exists("bcm_invsharerela",
						new QFilter[] { qModel, qFilter });
				if (!exists && !exists1) {
					return true;
				} else {
					return false;
				}
			} else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensonNum)) {
				qFilter = new QFilter("shareholder", QCP.in, LongUtil.toLongList(memberIds));
				boolean exists = QueryServiceHelper.exists("bcm_invchangeentry",
						new QFilter[] { qModel, qFilter });

				boolean exists1 = QueryServiceHelper.exists("bcm_invsharerela",
						new QFilter[] { qModel, qFilter });
				if (!exists && !exists1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 说明:检查折算方案的引用
	 */
	public boolean checkConvertB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		// Maps the dimension number to the convert scheme's field name. Other dimensions are not
		// checked.
		switch (dimensonNum) {
		case "Currency":
			dimensonNum = "defaultcy";
			break;
		case "Scenario":
			dimensonNum = "scene";
			break;
		case "Period":
			dimensonNum = "period";
			break;
		case "Year":
			dimensonNum = "year";
			break;
		default:
			return false;
		}
		QFilter qModel = new QFilter("model", QCP.equals, modelId);
		QFilter qDimension = new QFilter(dimensonNum, QCP.in,
				ConvertUtil.convertListToLong(memberIds).toArray());
		if (QueryServiceHelper.queryOne("bcm_convertscheme", "id",
				new QFilter[] { qModel, qDimension }) != null) {
			return true;
		}
		return false;
	}

}
