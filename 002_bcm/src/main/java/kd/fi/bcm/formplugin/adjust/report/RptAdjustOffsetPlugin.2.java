package kd.fi.bcm.formplugin.adjust.report;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustCheckTarLinkRepeatOperation;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Form plugin for the offset adjustment report. It opens dimension member F7s for spread cells and
 * handles the toolbar buttons.
 */
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage{
	
	@Override
	public void spreadF7Click(int row, int col) {
		Cell header = getHeader(col);
		// A column with no dimension header has nothing to select. A row that cannot be edited
		// also returns before any F7 opens.
		if(header == null || CollectionUtils.isEmpty(header.getDimensions())) {
			return;
		}
		// Only the header's first dimension decides which member F7 opens.
		String number = ((IDimension) header.getDimensions().get(0)).getNumber();
		if(!checkIfSpreadCanBeInput(row)) {
			return;
		}
		if (DimTypesEnum.PROCESS.getNumber().equals(number)) {
			BasedataEdit bs = (BasedataEdit)(getControl(number));
			bs.addBeforeF7SelectListener(this);
			setPrcessDefaultFilter(bs, row);
			// This replaces any filter set earlier and keeps the process F7 inside the
			// adjustment's model.
			bs.setQFilter(new QFilter("model", "=", getAdjustModel().getModelId()));
			bs.click();
		} else if (DimTypesEnum.ACCOUNT.getNumber().equals(number)) {
			QFilter numberFilter = new QFilter("number","=",DimTypesEnum.ACCOUNT.getNumber());
			numberFilter.and("model", "=", getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel",
						new QFilter[] { numberFilter});
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),this.getModel(),getModelId(),
						dimObj.getLong("id"), "cellF7", null, true,SingleF7TypeEnum.LEAF);
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			Map<String, Object> customData = new HashMap<>(16);
			customData.put("yearId",getAdjustModel().getYearId());
			customData.put("periodId",getAdjustModel().getPeriodId());
			f7.setCustomData(customData);
			// Shared-storage members are excluded, and only leaf members can be selected.
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			// The select handler is run by hand with a row-bound event before the F7 opens, so
			// row-dependent filters are set before the selection shows.
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		} else if (DimTypesEnum.ENTITY.getNumber().equals(number)) {
			String entitysign = (String) getHeader(col).getUserObject("entitysign");

			int scope = parseOrgScope();
			// A merge-node column or scope 1 opens a non-leaf F7; everything else opens a common
			// one.
			SingleF7TypeEnum f7TypeEnum = !entitysign.equals("bcm_mergenode") && 1 != scope  ? SingleF7TypeEnum.COMMON : SingleF7TypeEnum.NOLEAF;
			QFilter numberFilter = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());
			numberFilter.and("model", "=", getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel,fieldmapped", new QFilter[] { numberFilter });
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util
					.createBasedataEditSingleMemberF7(getView(), getModel(), getModelId(),
							dimObj.getLong("id"), "org", null, true, f7TypeEnum);
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(
					ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setDisplayAllFyOrPeriodMemb(true);
			f7.addBeforeF7SelectListener(this);
			Map<String, Object> customParam = new HashMap<>(16);
			// The member tree expects the year number, so it is looked up from the adjustment's
			// year id.
			DynamicObject year = QueryServiceHelper.queryOne("bcm_fymembertree", "number",
					new QFilter("id", "=", getAdjustModel().getYearId()).toArray());
			customParam.put("periodId", getAdjustModel().getPeriodId());
			customParam.put("yearNum", year.getString("number"));
			customParam.put("enableScheme", false);
			customParam.put("cslscheme",UserSelectUtil.getF7SelectId(getView(),"cslscheme"));
			f7.setCustomData(customParam);
			f7.setCustomFilter(this.getOrgFilter(parseOrgScope(), row, entitysign));
			f7.click();
		} else if (DimTypesEnum.AUDITTRIAL.getNumber().equals(number)) {
			QFilter numberFilter = new QFilter("number","=",number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel,fieldmapped", 
					new QFilter[] {new QFilter("model", "=", getModelId()),numberFilter});
			
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),this.getModel(),getModelId(),
					dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
	        f7.setCallBackClassName(this.getClass().getName());
	        // The row-dependent filters are applied here, before the custom filter and data are
	        // set.
	        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			beforeSingleMemberF7Select(evt);
			QFilter qf = new QFilter("model","=",getAdjustModel().getModelId());
			qf.and("isleaf","=","1");
			qf.and("datasource","=","3");
			QFilter[] filters = {qf};
			List<Object> idList = QueryServiceHelper.queryPrimaryKeys("bcm_audittrialmembertree", filters, null, -1);
			Map<String, Object> customParam = new HashMap<>(16);
			// The "filter" entry is added only when matching ids exist. With no matches, the F7
			// gets no id restriction.
			if(!idList.isEmpty()) {
				customParam.put("filter", idList.stream().map(p->(Long) p).collect(Collectors.toList()));
			}
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			f7.setCustomData(customParam);
			f7.click();
		}else {
			QFilter numberFilter = new QFilter("number","=",number);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension","id,number,name,dseq,membermodel,fieldmapped", 
					new QFilter[] {new QFilter("model", "=", getModelId()),numberFilter});
			
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(),this.getModel(),getModelId(),
					dimObj.getLong("id"), "cellF7", null, true, SingleF7TypeEnum.LEAF);
			f7.setF7title(ResManager.loadKDString("成员选择", "RptAdjustOffsetPlugin_4", "fi-bcm-formplugin", new Object[0]));
			f7.setCallBackClassName(this.getClass().getName());
			f7.setCustomFilter(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index));
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7,row,dimObj);
			this.beforeSingleMemberF7Select(evt);
			f7.click();
		}
	}
	
	/**
	 * Builds the member filter for the entity F7. Members are always limited to the adjustment's
	 * model. The subtree root is taken from the form's entity, unless one of the branches below
	 * replaces it. The "!%" pattern matches descendants only. For example, root "A!B" matches
	 * "A!B!C" but not "A!BC", and the "=" alternative adds the root itself.
	 */
	protected QFilter getOrgFilter(int orgScopeType,int row,String entitysign) {
		String value = (String) this.getFormCustomParam("opentype");
		QFilter orgQFb = new QFilter("model","=",getAdjustModel().getModelId());
		// Any non-null "opentype" parameter hides exchange-rate members.
		if(value!=null) {
			orgQFb.and("isexchangerate","=","0");
		}
		String plongnumber = ((DynamicObject)getModel().getValue("entity")).getString("longnumber");
		// A merge-node column forces scope 1, so the selection is limited to non-leaf members
		// under the form entity.
		if(entitysign.equals("bcm_mergenode")) {
			orgScopeType = 1;
		} else {
			indexMap = createOrGetIndexMap();
			// For a related process, the root becomes the merge node chosen in the same row, if
			// that row has one that resolves. Otherwise the form entity stays the root. For any
			// other process, the root is cleared, and the default consolidation org is used below.
			if(OrgRelaProcessMembPool.isRelaProcess(this.getAdjustModel().getProcess())) {
				Integer mergeIndex = indexMap.get("bcm_mergenode");
				if(mergeIndex != null) {
					IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(
							MemberReader.findModelNumberById(getAdjustModel().getModelId()), (Long)getEffectiveSheet().getCell(row,mergeIndex).getUserObject("membid"));
					if(!IDNumberTreeNode.NotFoundTreeNode.equals(mergeTree)) {
						plongnumber = mergeTree.getLongNumber();
					}
				}
			} else {
				plongnumber = null;
			}
		}
		if(plongnumber == null) {
			DynamicObject org = getDefaultCslOrg();
			plongnumber = org.getString("longnumber");
			orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%").or("longnumber","=",plongnumber));
		} else if (orgScopeType == 2) {
			orgQFb.and("longnumber","!=",plongnumber);
			if(this.getAdjustModel().isMergeinspread()) {
				orgQFb.and("parent.longnumber","=",plongnumber);
			} else {
				orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%"));
			}
		} else {
			orgQFb.and(new QFilter("longnumber", "like" , plongnumber+"!%").or("longnumber","=",plongnumber));
		}
		if (orgScopeType == 1)
			orgQFb.and("isleaf","=","0");
		
		return orgQFb;
	}
	
	/**
	 * Walks up the tree until it reaches a node whose parent is 0. Each parent id is appended here
	 * and again as the id of the next call, so every ancestor appears twice in the list.
	 */
	void getALLParent(List<Long> idList,DynamicObject data) {
		Long id = data.getLong("id");
		Long parentId = data.getLong("parent");
		idList.add(id);
		if(parentId !=0) {
			idList.add(parentId);
			QFilter qf = new QFilter("id","=",parentId);
			QFilter[] filters = {qf};
			DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent", filters);
			getALLParent(idList,parentData);
		}
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if ("btn_addentry".equalsIgnoreCase(key)) {
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_template", "getEntry");
			sendMsg(getView(), com);
			this.refreshSheetStyle(this, getAdjustModel(), getSpreadModel(), "adjustreport",null);
		} else if ("btn_inputmode".equalsIgnoreCase(key)) {
			String inputMode = getModel().getValue("inputmode").toString();
			Map<String, Object> captionInfo2 = new HashMap<>(16);
			// The button caption names the mode the next click switches to. Any value other than
			// "summoney" switches to "summoney".
			if ("summoney".equals(inputMode)) {
				setInputMode(false);
				getModel().setValue("inputmode", "debit");
				captionInfo2.put("text",new LocaleString(ResManager.loadKDString("金额式", "RptAdjustOffsetPlugin_5", "fi-bcm-formplugin", new Object[0])));
			} else {
				setInputMode(true);
				getModel().setValue("inputmode", "summoney");
				captionInfo2.put("text", new LocaleString(ResManager.loadKDString("借贷式", "RptAdjustOffsetPlugin_6", "fi-bcm-formplugin", new Object[0])));
			}
			getView().updateControlMetadata("btn_inputmode", captionInfo2);
			this.setColumnVisble();
		} else if ("btn_back".equals(key) || "btn_audit".equals(key) || "btn_ratify".equals(key)) {
			resetMoney();
			this.setVisible();
		} else if ("btn_cancel_submit".equals(key)) {
			resetMoney();
			setVisible();
			this.setEnable();
			this.setReportPanel(false);
		} else if ("btn_cancel_ratify".equals(key)) {
			this.setReportPanel(true);
		} else if ("btn_sharesetting".equals(key)) {
			this.openShareSettingPage();
		} else if ("btn_shareentrysearch".equals(key)) {
			this.openShareSearchPage();
		} else if ("btn_saveastmp".equals(key)) {
			// Saving as a template stops when the spread cannot be edited. The result comes back
			// through the "saveAsTmp" close callback.
			if(!checkIfSpreadCanBeInput(1)) {
				return;
			}
			BaseShowParameter bs = new BaseShowParameter();
			bs.setFormId("bcm_adjusttemplate");
			bs.setCustomParam("KEY_MODEL_ID", getModelId());
			bs.setCustomParam("bussnesstype", getModel().getValue("bussnesstype"));
			bs.setCustomParam("balancetype", getModel().getValue("balancetype"));
			bs.setCustomParam("journaltype", getModel().getValue("journaltype"));
			bs.setCustomParam("cslscheme", getView().getFormShowParameter().getCustomParam("cslscheme"));
			bs.getOpenStyle().setShowType(ShowType.Modal);
			bs.setCloseCallBack(new CloseCallBack(this,"saveAsTmp"));
			this.getView().showForm(bs);
		} else if ("btn_adddiffentry".equals(key)) {
			// Unsaved changes are confirmed first. The confirm key must match the name the
			// callback handler checks for.
			if (isModifyStatus()) {
				this.getView().showConfirm(ResManager.loadKDString("分录发生了变化，是否进行保存？", "RptAdjustOffsetPlugin_7", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.YesNo,new ConfirmCallBackListener("save_comfirm_adddiffentry", this));
			} else {
				adddiffentry();
			}
		} else if ("btn_showmorecurrency".equals(key)) {
			// Columns are shown only when the cached flag is "0". A missing flag counts as shown,
			// so the first click hides the columns and stores "0".
			String showValue = getPageCache().get("showMoreCurrencyValue");
			boolean isShow = "0".equals(showValue) ? true : false;
			Map<String, Object> captionInfo = new HashMap<>(16);
			if (isShow) {
				getPageCache().put("showMoreCurrencyValue", "1");
				captionInfo.put("text", new LocaleString(ResManager.loadKDString("隐藏其他币别", "RptAdjustOffsetPlugin_8", "fi-bcm-formplugin", new Object[0])));
				this.setMultiCurrencyColumnVisble(true);
			} else {
				getPageCache().put("showMoreCurrencyValue", "0");
				captionInfo.put("text",new LocaleString(ResManager.loadKDString("显示其他币别", "RptAdjustOffsetPlugin_9", "fi-bcm-formplugin", new Object[0])));
				this.setMultiCurrencyColumnVisble(false);
			}
			getView().updateControlMetadata("btn_showmorecurrency", captionInfo);
		} else if ("btn_layout".equals(key)) {
			openDimSettingPage();
		} else if ("dcsort".equals(key)) {
			showSortDc(true);
		} else if("cdsort".equals(key)) {
			showSortDc(false);
		} else if("btn_set_style".equals(key)) {
			showSetStyle();
		} else if("btn_refresh_style".equals(key)) {
			// Unsaved edits are dropped only after the user confirms through the
			// "refreshSpreadData" callback.
			if(!isModifyStatus()) {
				refreshBaseData();
				refreshSpreadData();
			} else {
				this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
						MessageBoxOptions.OKCancel,new ConfirmCallBackListener("refreshSpreadData", this));
			}
		}else if ("btn_viewcheckrecord".equals(key)) {
			QFilter qf = new QFilter("id", "=", getAdjustModel().getId());
			DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust",
					"checkrecord", new QFilter[] { qf });
			// A checkrecord value of 0 means no reconciliation report is linked. A missing
			// adjustment row and a missing report show the same tip.
			if (adjust == null || adjust.getLong("checkrecord") == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			QFilter qfCheck = new QFilter("id", "=", adjust.getLong("checkrecord"));
			DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord", "id,entity.cslscheme",
					new QFilter[] { qfCheck });
			if (null == checkRecord) {
				this.getView().showTipNotification(ResManager.loadKDString("当前分录不存在对账报告。", "RptAdjustOffsetPlugin_11", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_checkmainpage");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			showParameter.setCustomParam("modelId", getAdjustModel().getModelId());
			showParameter.setCustomParam("scenarioId", getAdjustModel().getScenarioId());
			showParameter.setCustomParam("yearId", getAdjustModel().getYearId());
			showParameter.setCustomParam("periodId", getAdjustModel().getPeriodId());
			showParameter.setCustomParam("checkImpName", getAdjustModel().getName());
			showParameter.setCustomParam("cslscheme", checkRecord.getLong("entity.cslscheme"));
			DynamicObject entity = (DynamicObject) getModel().getValue("entity");
			if(entity != null) {
				showParameter.setCustomParam("myorg", entity);
			}
			this.getView().showForm(showParameter);
		} else if ("btn_checkTarLinkRepeat".equals(key)) {
			// The finally block always clears the loading mask, even when the check throws.
			try {
				this.getView().showLoading(
						ResManager.getLocaleString("正在校验中，请稍后...", "RptAdjustOffsetPlugin_12", "fi-bcm-formplugin"));
				AdjustCheckTarLinkRepeatOperation tarLinkCheckService = new AdjustCheckTarLinkRepeatOperation(
						getAdjustModel().getModelId(), getAdjustModel().getScenarioId(), getAdjustModel().getYearId(),
						getAdjustModel().getPeriodId(), Collections.singletonList(getAdjustModel().getId()));
				tarLinkCheckService.excute();
				OperationResult result = tarLinkCheckService.getOperationResult();
				ShowOperationMsgUtil.showOperationResultMulti(result, "", this.getView(), null);
			} finally {
				this.getView().hideLoading();
			}
		} else if ("btn_recollectdata".equals(key)) {
			// The finally block keeps the mask from staying on if recollecting fails.
			try {
				this.getView().showLoading(
						ResManager.getLocaleString("正在计算中，请稍后...", "RptAdjustOffsetPlugin_13", "fi-bcm-formplugin"));
				recollectdata();
			} finally {
				this.getView().hideLoading();
			}
		} else if ("btn_attachment".equals(key)) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("bcm_adjustattchemt");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("pkId", getAdjustModel().getId());
			this.getView().showForm(showParameter);
		}
	}
}
