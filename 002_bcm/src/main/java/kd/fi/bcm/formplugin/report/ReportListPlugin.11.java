package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.util.DimensionUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList{

	/**
	 * @Description	验证完成状态
	 */
	private void verifyCompleteStatus(OperationResult operationResult, DynamicObject template, String status,
			List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
			String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String message,
			CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag,
			List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName) {
		DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
		long modelId = getModelId();
		if(isDoCt){
			// In cycle-table mode this replaces the caller's isContinue, but only inside this
			// call, since Java passes it by value. A cycle table already COMPLETE or COMMIT stops
			// here.
			isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
				message = ReportServiceHelper.verifyCompeteStatus(template, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			}
		}
		if(isContinue){
			if (result == CheckResultenum.FAIL) {
				CheckErrorTemplateName.add(template.getString("template.name"));
				flag.set(true);
			} else {
				message = ReportServiceHelper.verifyCompeteStatus(template, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
				if (message != null) {
					dealOperationResult(operationResult, message);
				} else if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status().equals(status)) {
					wrongStatusCycleTableName.add(cycleTableName);
					successIds.add(reportid);
				} else {
					// UNWEAVE reports are neither success nor error. mergeOperationResult groups
					// them by entity so they are not counted as uneditable templates.
					if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
						NotSaveTemplate.add(template);
					} else {
						WrongStatusTemplateName.add(template.getString("template.name"));
						// The flag is overwritten, not OR-ed, so a later call can clear a true
						// left by an earlier template. It stays false only in cycle-table mode
						// with a COMPLETE or COMMIT report, and only then does the report count
						// toward successIdsForCt.
						flag.set((!ReportStatusEnum.COMPLETE.status().equals(status) && !ReportStatusEnum.COMMIT.status().equals(status) || !isDoCt));
						if (!flag.get()) {
							successIdsForCt.add(reportid);
						}
					}
				}
			}
		}
	}

	/**
	 * @Description	验证取消状态
	 */
	private void verifyCancelStatus(OperationResult operationResult, DynamicObject template, String status,
			List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt,
			String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, String message) {
		// In cycle-table mode only the table name is recorded on failure. No service check runs
		// and no id is added to successIds.
		if(isDoCt){
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
			}
		}else{
			DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			// yearDy and periodDy must be set on the model, or the id lookup fails.
			DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")), Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
			long modelId = getModelId();
			Map<String, Object> temp = ReportServiceHelper.getMap(template);
			// The same service call builds the rejection message when isContinue is false. When it
			// is true, a non-null return is a warning and null means the report passes.
			if (!isContinue) {
				message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			} else {
				String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}
	}

	/**
	 * @Description	验证打回状态
	 */
	private void verifyBackStatus(OperationResult operationResult, DynamicObject template, String status,
			String templatename, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus,
			boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, String message,
			Set<String> failCtList) {
		if(isDoCt){
			// Back is allowed only while the cycle table is COMMIT. A rejected table is recorded
			// both as wrong status and as failed.
			isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
			if(!isContinue){
				wrongStatusCycleTableName.add(cycleTableName);
				failCtList.add(cycleTableName);
			}
		}else{
			DynamicObject scenarioDy = (DynamicObject) getModel().getValue("scenario");
			DynamicObject yearDy = (DynamicObject) getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject) getModel().getValue("period");
			DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")), Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
			long modelId = getModelId();
			Map<String, Object> temp = ReportServiceHelper.getMap(template);
			if (!isContinue) {
				message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				dealOperationResult(operationResult, message);
			} else {
				
				long eneityId = template.getLong("entity.id");
				// The entity's parent id is needed for the permission check, which runs before the
				// back status is verified.
				DynamicObject dy = BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree");
				long pid = dy.getLong("parent.id");
				
				long dimensionId = queryDimensionId(modelId,DimTypesEnum.ENTITY.getNumber());
				MemberPermHelper.checkEntityMemberPerm(pid,eneityId, modelId,dimensionId);
				
				String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNumber(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}
	}

	/**
	 * @Description	验证上报状态
	 */
	private void verifySubmitStatus(OperationResult operationResult, DynamicObject template, String status, List<Object> successIds,
			Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt,
			Set<String> wrongStatusCycleTableName, String message) {
		DynamicObject scenarioDy = (DynamicObject)getModel().getValue("scenario");
		DynamicObject yearDy = (DynamicObject)getModel().getValue("year");
		DynamicObject periodDy = (DynamicObject)getModel().getValue("period");
		DynamicObject currencyDy = OrgCurrencyServiceHelper.getCurrencyDynById(Long.valueOf(template.getLong("entity.id")),
				Long.valueOf(yearDy.getLong("id")), Long.valueOf(periodDy.getLong("id")));
		Map<String, Object> temp = ReportServiceHelper.getMap(template);
		if(isContinue){
			// Only COMPLETE reports can be submitted. In cycle-table mode a COMMIT report still
			// counts toward successIdsForCt, even though the message is added.
			if(!ReportStatusEnum.COMPLETE.status().equals(status)){
				if(ReportStatusEnum.COMMIT.status().equals(status) && isDoCt){
					successIdsForCt.add(reportid);
				}
				dealOperationResult(operationResult, String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。", "ReportListPlugin_114", "fi-bcm-formplugin", new Object[0]), template.getString("template.name")));
			}else{
				String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, 
						currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
				if (warningInfo != null) {
					dealOperationResult(operationResult, warningInfo);
				} else {
					successIds.add(reportid);
				}
			}
		}else{
			// The service is called with isContinue false only to produce the rejection text.
			wrongStatusCycleTableName.add(cycleTableName);
			message = ReportServiceHelper.verifySubmitStatus(temp, status, getModelId(), getModelNumber(), scenarioDy, yearDy, periodDy, 
					currencyDy, getModel().getValue("cslscheme"), isContinue, cycleTableName);
			dealOperationResult(operationResult, message);
		}
	}

	/**
	 * @Description	合并操作结果
	 */
	private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap,
			Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult,
			OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap,
			List<DynamicObject> NotSaveTemplate, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult,
			Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
		// Merging applies only in cycle-table view with cycle-table status shown. Otherwise every
		// argument is left untouched.
		if(isCycleTablesView() && isShowCTStatus()){
			Map<Long, List<Long>> notSaveTemplateMap = new HashMap<>(16);
        	if(!NotSaveTemplate.isEmpty()) {
        		NotSaveTemplate.forEach(dynamicObject -> {
        			long entityId = dynamicObject.getLong("entity.id");
        			if(!notSaveTemplateMap.containsKey(entityId)) {
        				notSaveTemplateMap.put(entityId, new ArrayList<>(16));
        			}
        			List<Long> list = notSaveTemplateMap.get(entityId);
        			long templateId = dynamicObject.getLong("template.id");
        			list.add(templateId);
        		});
        	}
        	orgCtTemplateResult.entrySet().forEach(entry->{
        		Pair<Object, Object> key = entry.getKey();
        		if(pairMap.containsKey(key)) {
            		// The key's first element is the org id, so it must be a Long here.
            		Long orgId = (Long)key.p1;
            		List<Long> notSaveTemplates = new ArrayList<>(16);
            		if(notSaveTemplateMap.containsKey(orgId)) {
            			notSaveTemplates = notSaveTemplateMap.get(orgId);
            		}
            		Set<Long> templates = pairMap.get(key);
            		Pair<List<Long>, List<Long>> pair = entry.getValue();
            		List<Long> successIds = pair.p1;
            		List<Long> errorIds = pair.p2;
            		List<Long> finalErrorIds = errorIds;
            		StringBuffer errTemplateName = new StringBuffer();
            		List<Long> finalNotSaveTemplates = notSaveTemplates;
            		Pair<List<Long>, List<Long>> finalPair = pair;
            		Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
            		templates.forEach(id->{
            			// A template expected for this org and cycle table that is in none of the
            			// success, error or unsaved lists is reported as one the user cannot edit.
            			if(!successIds.contains(id) && !finalErrorIds.contains(id) && !finalNotSaveTemplates.contains(id)) {
            				String name = "";
            				if(temNameMap.containsKey(id)) {
            					name = temNameMap.get(id);
            				}
            				errTemplateName.append(name).append(",");
            				if(pair1!=null) {
            					pair1.p2.add(id);
            				}
            			}
            		});
            		orgCtCheckTemplateResult.put(key, pair1);
            		if(errTemplateName.length()!=0) {
            			String errCtName = "";
        				if(allCtNameMap.containsKey(key.p2)) {
        					errCtName = allCtNameMap.get(key.p2);
        				}
        				// A cycle table already flagged for wrong status gets no second message
        				// here. Once this error is added, its name is dropped from failCtList.
        				if(!wrongStatusCycleTableName.contains(errCtName)){
        					OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        					// errTemplateName keeps its trailing comma: names A and B give "A,B,".
        					operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%1$s套表下存在你不能编辑的报表[%2$s]，套表操作失败。", "ReportListPlugin_107", "fi-bcm-formplugin", new Object[0]), errCtName, errTemplateName));
        					operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        					operationResult.addErrorInfo(operateErrorInfo);
        					failCtList.remove(errCtName);
        				}
                    }
            		// errorIds and pair are rebuilt locally as every expected template not in
            		// successIds.
            		errorIds = templates.stream().filter(id->{
            			return !successIds.contains(id);
            		}).collect(Collectors.toList());
            		pair = Pair.onePair(successIds, errorIds);
            	}
        	});
		}
	}

	/**
	 * @Description	为套表视图预计算每个组织、套表下对应的模板
	 * @param orgrange		组织范围
	 * @param temNameMap	记录未通过表页维度校验的模板名称
	 * @return				Map<orgId+ctId,Set<tempId>>
	 */
	private Map<Pair<Long, Long>, Set<Long>> preDataForCtView(Set<Long> orgrange, Map<Long, String> temNameMap){
		Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
		if(isShowCTStatus() && isCycleTablesView()){
			// Only the rows currently selected in the list are considered.
			QFilter filter = new QFilter("id", "in", getSelectedPks());
			BillList billList = (BillList) this.getView().getControl("billlistap");
			Map<Long, List<Long>> orgCtMap = new HashMap<>(16);
			DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(),getSelector(),new QFilter[]{filter});
			if(!dynamicObjectCollection.isEmpty()) {
				Set<Long> ctSet=new HashSet<>(16);
				dynamicObjectCollection.forEach(dyo -> {
					long ctId = dyo.getLong("cycletable.id");
					ctSet.add(ctId);
					long entityId = dyo.getLong("entity.id");
					// Org keys use the base member id, so several selected rows for one base
					// entity share one list.
					entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
					if(!orgCtMap.containsKey(entityId)) {
						orgCtMap.put(entityId, new ArrayList<>(16));
					}
					List<Long> ctList = orgCtMap.get(entityId);
					ctList.add(ctId);
				});
				Set<Long> allTempIds = TemplateRangeService.getAllTemplateIdByModel(getModelId());
				Map<Long, Set<Long>> disMaps = TemplateRangeService.getTemplate2OrgMapOfDispense(getModelId(), allTempIds, orgrange);
				disMaps = delNoOrgMember(disMaps, orgrange);
				Set<Long> tempIds=disMaps.keySet();
				HashMap<String, Long> f7IdMap = getF7id(null);
				Set<Long> rTempIds=new HashSet<>(16);
				// When no F7 ids are found, rTempIds stays empty, and every (org, cycle table)
				// entry in the result gets an empty set.
				if(f7IdMap != null){
					// Template ids are swapped for their versioned ids for the chosen model, year
					// and period. The filter below compares the cycle table's template ids against
					// these.
					Map<Long, Long> source2Right = TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),f7IdMap.get("yearf7id"),f7IdMap.get("periodf7id"), tempIds);
					List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
					rTempIds= new HashSet<>(source2Right.values());
					List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, true);
					for (TemplateModel templateModel : templateModelList) {
						boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
						// Templates for which the page-dimension check returns true, and
						// query-only templates, are dropped. Only the kept ones get names in
						// temNameMap.
						if (flag || templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
							rTempIds.remove(templateModel.getId());
						}else{
							temNameMap.put(templateModel.getId(),templateModel.getName());
						}
					}
				}
				Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
				Set<Long> finalRTempIds = rTempIds;
				Map<Long, Set<Long>> finalDisMaps = disMaps;
				orgCtMap.entrySet().forEach(entry->{
					Long orgId = entry.getKey();
					List<Long> value = entry.getValue();
					cycleTablesDetail.entrySet().forEach(entry1->{
						Long ctId = entry1.getKey();
						if(value.contains(ctId)) {
							Set<Long> finaTemplates = new HashSet<>(16);
							Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            // 取分布在orgId下的模板id
							tempSet.forEach(id->{
								// A template is kept only if it is dispensed to this org.
								if (finalDisMaps.get(id)!=null && finalDisMaps.get(id).contains(orgId)){
                                    finaTemplates.add(id);
                                }
							});
							// Every selected cycle table of an org gets an entry, even when the
							// set is empty.
							map.put(Pair.onePair(orgId, ctId),finaTemplates);
						}
					});
				});
			}
		}
		return map;
	}
	
	private void actionCommitOrCallback(String actionId, Object[] PKS) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_rptdescription");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// Only the first selected key is used, so PKS must hold at least one element.
		Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        // data must hold numeric entity, fyear and period values. The resolved currency is stored
        // back as a string.
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject)getModel().getValue("currency"), Long.valueOf(data.get("entity")), Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        data.put("currency", currency.toString());
        // The dialog opens only after the status check passes. Its close callback carries actionId
        // so the caller can tell commit from back.
        if(checkReportStatus(actionId,data)){
        	formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            formShowParameter.setCloseCallBack(new CloseCallBack(this,actionId));
            getView().showForm(formShowParameter);
        }
	}
	
	private boolean checkReportStatus(String actionId, Map<String, String> data) {
		// Any actionId other than "commit_callback" is treated as back and requires COMMIT status.
		if("commit_callback".equals(actionId)){
			if(!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))){
				getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。",
						"ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}else{
			if(!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))){
				getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", 
						"ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
}
