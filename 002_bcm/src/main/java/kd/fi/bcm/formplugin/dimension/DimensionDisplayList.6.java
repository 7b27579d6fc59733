package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin
    implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
	/**
	 * Page cache key whose value is the member entity name queried at line 69.
	 */
	protected static String memberformCacheKey = "memberformCache";
    private static final String[] number = new String[] { "Entity", "Account", "Currency", "Scenario" };

    /**
     * Runs the reference checks in a fixed order and stops at the first hit with a single tip.
     * Only if all pass does it open the delete confirmation dialog.
     */
    private void afterchecksuperiors(boolean olapCheck, String dimensionID, List<Long> selectMembers) {
        String selectFields = "name,membermodel,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[] { fdimenId };
        DynamicObjectCollection dcs =
            QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");
        String entityId = "";
        String entityNum = "";

        // entityId and entityNum stay empty unless exactly one dimension row matches. In that case
        // checkDelete and every entity-tree branch below are skipped.
        if (dcs != null && dcs.size() == 1) {
            entityId = ((DynamicObject) dcs.get(0)).getString("membermodel");
            entityNum = ((DynamicObject) dcs.get(0)).getString("number");
            String message = checkDelete(selectMembers, entityId);
            if (StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
        }
        Set<String> list = getALLIdsAndSharedIds(selectMembers);
        // The expanded id set is cached under "alldimmember" so later steps work on the same
        // members.
        getPageCache().put("alldimmember", SerializationUtils.toJsonString(list));
        List<String> memberNums = new ArrayList<>();
        ArrayList<DynamicObject> tipShowDys = new ArrayList<>(10);
        List<String> orgMembRelNums=new ArrayList<>();
        Map<Long, String> idNameMap = new HashMap<>(16);
        List<String> allMemberNums = new ArrayList<>();
        long[] idLongs = list.stream().mapToLong(LongUtil::toLong).toArray();
        String selectField = "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityId)) {
            selectField += ",isinnerorg";
        }
        DynamicObjectCollection dys =
            QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField, new QFilter[] { new QFilter("id", "in", idLongs) });
        List<String> internalCompanyMemberNums = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            // Derived numbers come from every row, shared ones included, while memberNums keeps
            // only non-shared numbers.
            orgMembRelNums.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            // This local hides the static field number for the rest of the loop.
            String number = dy.getString("number");
            if (!StorageTypeEnum.isShare(dy.getString("storagetype"))) {
                memberNums.add(number);
            }
            tipShowDys.add(dy);
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            allMemberNums.add(dy.getString("number"));
            // The && order keeps getBoolean("isinnerorg") to the entity tree, the only case where
            // that field is selected at line 67.
            if (!StorageTypeEnum.isShare(dy.getString("storagetype")) && "bcm_entitymembertree".equals(entityId) && dy.getBoolean("isinnerorg")) {
                internalCompanyMemberNums.add(number);
            }
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        boolean quoteFlag = getQuoteResult(idNameMap, allMemberNums, entityNum, true);
        // A non-entity tree stops on quoteFlag alone. The entity tree also checks intercompany
        // references on the non-shared numbers.
        if (quoteFlag && !"bcm_entitymembertree".equals(entityId)) {
        	openTipForm();
            return;
        }
        if ("bcm_entitymembertree".equals(entityId)) {
            boolean isicmquote = checkicmquote(memberNums, entityNum);
            if (quoteFlag || isicmquote) {
            	openTipForm();
                return;
            }
        }
        if (checkScenePeriod(list, entityId, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员已设置适用期间，删除失败。", "DimensionDisplayList_200", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        
        if (checkCvtSettingBeforeDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被折算设置引用，删除失败。", "DimensionDisplayList_62", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkTaskBeforeDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被任务配置引用，删除失败。", "DimensionDisplayList_63", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkLinkmappingB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被联动映射配置引用，删除失败。", "DimensionDisplayList_64", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checktmBeforeDelMemb(list, dimensionID, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被对账模板引用，删除失败。", "DimensionDisplayList_65", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkRptadjustB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被调整抵消分录引用，删除失败。", "DimensionDisplayList_66", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!checkInvChangeB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被股权关系权益变动引用，删除失败。", "DimensionDisplayList_67", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkInvQueryB4DelMemb(list, entityId, modelId)) {//股权数据库存储引用检查
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被合并所有权设置引用，删除失败。", "DimensionDisplayList_188", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!checkOrgReffedByCtlOrg(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被控股组织引用，删除失败", "DimensionDisplayList_68", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkExchangerateDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被汇率管理引用，删除失败。", "DimensionDisplayList_69", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (inveLimTemplateRef(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被权益抵销模板引用，删除失败。", "DimensionDisplayList_70", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (chkRateDiffRef(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被折算设置引用，删除失败。", "DimensionDisplayList_62", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // && binds tighter than ||, so this reads as olapCheck, non-empty memberNums and either
        // (entity tree with a hit on derived or InternalCompany numbers) or a hit on memberNums.
        // It is skipped when olapCheck is false or every selected row is shared.
        if (olapCheck && !memberNums.isEmpty()
            && ("bcm_entitymembertree".equals(entityId)
                    && (checkHasDataB4DelMemb(orgMembRelNums, entityNum) || checkHasDataB4DelMemb(internalCompanyMemberNums, "InternalCompany"))
                    || checkHasDataB4DelMemb(memberNums, entityNum))) {
            getView().showTipNotification(ResManager.loadKDString("当前成员或其下级成员已经存在报表数据(余额)，删除失败。", "DimensionDisplayList_185",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (!checkUserDefinedDelMemb(list, LongUtil.toLong(modelId))) {
            getView().showTipNotification(
                ResManager.loadKDString("该成员已经被设置为隐藏维度的默认值，不允许删除！", "DimensionDisplayList_173", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkReportDefaultPageSetting(entityId, list, LongUtil.toLong(modelId))) {
            getView().showTipNotification(
                ResManager.loadKDString("成员被报表默认页面维成员设置引用，删除失败。", "DimensionDisplayList_174", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Stored so later steps can read the same selection after the dialog closes.
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        
        DimNodeType nodeType = getCurrentRowNodeType();
		// A shared-entity node opens the dialog with action "delete_close_share" and returns, so
		// olapDataDelete at the end is never reached on this path.
		if(nodeType == DimNodeType.SHARE_E) {
			String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？", "DimensionDisplayList_196", "fi-bcm-formplugin",
	                new Object[0]);
			openDimDelTip(tipShowDys, title, "delete_close_share");
			return;
		}else if(nodeType == DimNodeType.SHARE_V) {
			getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		// Picks the dialog title: one wording when non-shared storage members are selected, the
		// reorganisation warning otherwise.
		boolean haveFlag = haveStorageMember(memberNums);
        
		if (haveFlag) {
        	String title = ResManager.loadKDString("将会删除以下维度成员及其生成的共享成员，是否继续删除？", "DimensionDisplayList_195",
        			"fi-bcm-formplugin",
	                new Object[0]);
        	openDimDelTip(tipShowDys, title, "delete_close");
        }	
        else {	
	        String title = ResManager.loadKDString("将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
	            "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
	        openDimDelTip(tipShowDys, title, "delete_close");
        }
    	
        // olapDataDelete runs straight after the dialog is shown, not from its close callback. The
        // share-entity path above returns before reaching this line.
        if (!olapCheck) {
            olapDataDelete();
        }
    }

    /**
     * Rows travel to the modal as the byte-serialized "msg" parameter. actionId is handed back in
     * the close callback to tell the delete paths apart.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    /**
     * 股权数据库存储引用检查
     */
    private boolean checkInvQueryB4DelMemb(Set<String> set, String entityId, String modelId) {

        if ("bcm_entitymembertree".equals(entityId)||"bcm_icmembertree".equals(entityId)) {
            Set<Long> idSet = set.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
            Set<Long> icids = idSet;
            QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
            QFilter statusQf = new QFilter("isdelete", "=", '0');
            if ("bcm_entitymembertree".equals(entityId)) {
                DynamicObjectCollection ids = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                        new QFilter[] { modelQf, new QFilter("id", "in", idSet) });
                Set<String> numbers = ids.stream().map(id -> id.getString("number")).collect(Collectors.toSet());
                DynamicObjectCollection ics = QueryServiceHelper.query("bcm_icmembertree", "id,number",
                        new QFilter[] { modelQf, new QFilter("number", "in", numbers) });
                icids = ics.stream().map(id -> id.getLong("id")).collect(Collectors.toSet());
            }
            QFilter shareQf = new QFilter("shareholder", "in", icids);
            QFilter inQf = new QFilter("investeecompany", "in", idSet);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(modelQf).add(statusQf).add(shareQf).or(inQf);
            if (QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray())) {
                return true;
            }
        }
        return false;
    }
    
    // 检查是否被折算设置引用
    private int chkConvertDiffRef(Map<Long, String> idNameMap, String entityNum) {
    	QFBuilder range = new QFBuilder();
		range.and("model", "=", Long.valueOf(getModelId()));
		if ("Year".equals(entityNum)) {
			range.and("effective.effectiveyear", "in", idNameMap.keySet());
		} else if ("Period".equals(entityNum)) {
			range.and("effective.effectiveperiod", "in", idNameMap.keySet());
		} else {
			range.and("entryentity.memberid", "in", idNameMap.keySet());
		}
		String fields = "number,name,entryentity.memberid";
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_convertdiffentity", fields,
				range.toArray());
		if (CollectionUtils.isEmpty(dyns)) {
			return 0;
		}
		List<Map<String,String>> convertDiffs = dyns.stream().map(dyn -> {
			Map<String,String> data = new HashMap<>(4);
			data.put("number", dyn.getString("number"));
			data.put("name", dyn.getString("name"));
			// In the Year and Period branches memberid need not be a key of idNameMap, so
			// dimensionName can be null.
			data.put("dimensionName", idNameMap.get(dyn.getLong("entryentity.memberid")));
			data.put("formular", "");
			return data;
		}).collect(Collectors.toList());
		Map<String,List<Map<String,String>>> result = new HashMap<>(2);
		result.put("convertDiff", convertDiffs);
        getPageCache().put("convertDiff", SerializationUtils.toJsonString(result));
		return convertDiffs.size();
	}
    
    // 检查是否被折算设置引用
    private boolean chkRateDiffRef(Set<String> list, String entityNum, String modelId) {
    	QFBuilder range = new QFBuilder();
		range.and("model", "=", LongUtil.toLong(modelId));
		Set<String> dimensionSet = new HashSet<>(Arrays.asList("Year", "Period", "Entity"));
		if (dimensionSet.contains(entityNum)) {
			switch (entityNum) {
				case "Year":
					range.add("effective.effectiveyear", "in", LongUtil.toLongList(list));
					break;
				case "Period":
					range.add("effective.effectiveperiod", "in", LongUtil.toLongList(list));
					break;
				// Because of the contains check above, only Entity reaches this branch.
				default:
					range.add("entryentity.memberid", "in", LongUtil.toLongList(list));
					break;
			}
			// 检查是否有引用
			if (QueryServiceHelper.exists("bcm_specialrate", range.toArray()))
				return true;
		}
		// The builder is rebuilt so the special-rate filter does not carry over. Entity matches
		// org.id in this table rather than entryentity.memberid.
		range = new QFBuilder();
		range.and("model", "=", LongUtil.toLong(modelId));
		if ("Entity".equals(entityNum)) {
			range.add("org.id", "in", LongUtil.toLongList(list));
		} else if ("Year".equals(entityNum)) {
			range.add("effective.effectiveyear", "in", LongUtil.toLongList(list));
		} else if ("Period".equals(entityNum)) {
			range.add("effective.effectiveperiod", "in", LongUtil.toLongList(list));
		} else {
			range.and("entryentity.memberid", "in", LongUtil.toLongList(list));
		}
		return QueryServiceHelper.exists("bcm_userdefcvtformula", range.toArray());
	}

}
