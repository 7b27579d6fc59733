package kd.fi.bcm.formplugin.adjust.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.convert.query.RateModel;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.cslscheme.RptAdjustEntryCopyHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.DimMember;

// This file is one part of a larger class. It covers filling exchange rates into the offset
// adjustment sheet, resolving the list of convert currencies, and adjusting F7 select filters.
// Members used here and declared elsewhere in the class:
//   private String splitDimNumByF7key(String f7key)
//   private Map getAccAndChange(Map<Integer, String> row2Rate, Sheet effectiveSheet, Map<String, Integer> indexmap)
//   private Map<String, String[]> getScope(Sheet effectiveSheet, List<String> dimensionNumList, Map<String, Integer> indexmap, Integer rowIndex)
//   private Map<String, Pair<Long, String>> getYearAndScenAndPeriod()
//   private boolean isMultipleCurrency()
//   protected List<DimMember> getMultipleCurrency(boolean isIncludeDefaultCurrency)
public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	/**
	 * 按传入行列集合维护汇率，无集合维护所有
	 * @param row2Rate 行号 -》 汇率编码
	 * @param effectiveSheet 页面 sheet 
	 * @param fillColIndexSet 要填写汇率的单元列表  "rowindex_colindex"
	 */
	private void rateSethandle(Map<Integer, String> row2Rate, Sheet effectiveSheet, Set<String> fillColIndexSet) {
		List<String> dimensionNumList = DimensionServiceHelper.getDimensionNumListByModel(this.getModelId());
		IPageCache pageCache = getPageCache();
		String srcCurrencyNum = getSrcCurrencyNum(pageCache);
		String cvtCurrNum = getCvtCurrencyNum();
		Long sourceCurrencyId = getAdjustModel().getCvtBeforeCurrencyId();
		long modelId = this.getModelId();
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		boolean notExistRate = false;
		boolean existPartRate = false;
		// Only whether the key is present matters, not its value.
		boolean isFromModifyRate = pageCache.get("modifyrate") == null ? false : true;
		Map<String, RateModel> orgRateModel = new HashMap<>(16);
		try {
			Map<String, Integer> indexmap = this.createOrGetIndexMap();
			boolean isEntryExchangeRate = RptAdjustEntryCopyHelper.isEntryExchangeRate(getModelId());
			RateModel rateModel = null;
			BigDecimal rateAnnexed = null ;
			Map acctTypeAndChangeWay = null;
			Map<Integer, List<DynamicObject>> seqUserDefGroupNotFilter = null;
			Map<String, Pair<Long, String>> yearAndScenAndPeriod = getYearAndScenAndPeriod();
			// The account and change-way maps are built only for entry-row rates outside a manual
			// rate change. Otherwise both stay null.
			if(!isFromModifyRate && isEntryExchangeRate ) {
				//取分录行汇率时，从分录中取科目和变动方式
				acctTypeAndChangeWay = getAccAndChange(row2Rate, effectiveSheet, indexmap);
				seqUserDefGroupNotFilter = RptAdjustEntryCopyHelper.getSeqGroupNotFilter(modelId, yearAndScenAndPeriod);
			}
			
			
			// The page's target currency is always first. Each other currency writes to its own
			// column keyed "rate_<number>".
			List<String> cvtCurrencyNumbers = getCvtCurrencyNumberList(cvtCurrNum);
			for(Map.Entry<Integer, String> entry : row2Rate.entrySet()) {

				for(String cvtCurrencyNumber : cvtCurrencyNumbers){
					Integer rowIndex = entry.getKey();
					String rateNumber = entry.getValue();
					String realCvtCurrencyNumber = resloveRowCurrency(rowIndex, cvtCurrencyNumber).p2;
					int orgCol = indexmap.get("Entity");
					int col = indexmap.get("rate");
					if( !cvtCurrNum.equals(cvtCurrencyNumber)){
						col = indexmap.get(getCvtColumnKey("rate", cvtCurrencyNumber));
					}

					// 不填写未勾选的行
					if(fillColIndexSet != null && !fillColIndexSet.contains(rowIndex + "_" + col))continue;

					boolean isMultiply = true;
					BigDecimal rateValue = BigDecimal.ZERO;
					realCvtCurrencyNumber = resloveRowCurrency(rowIndex, realCvtCurrencyNumber).p2;
					// A currency converted into itself needs no query. The rate is 1 and
					// isMultiply stays true.
					if(isMultipleCurrency() && srcCurrencyNum.equals(realCvtCurrencyNumber)){
						rateValue = BigDecimal.ONE;
					}else {
						Cell orgCell = effectiveSheet.getCell(rowIndex, orgCol);
						// A row without an entity member is skipped and its rate cell is not
						// cleared.
						if(orgCell == null || orgCell.getUserObject("membid") == null)continue;
						String orgId = String.valueOf(orgCell.getUserObject("membid"));
						// Rate models are cached per row entity id and convert currency for this
						// call, so each pair is queried at most once. A failed query is not
						// cached, so the next row with the same pair queries again.
						String orgRateModelKey = orgId + "_" + cvtCurrencyNumber;
						if(orgRateModel.containsKey(orgRateModelKey)) {
							rateModel = orgRateModel.get(orgRateModelKey);
						}else {
							//当取值取分录行汇率，则汇率种类取分录设置的汇率种类，否则取合并实体汇率
							if ( !isEntryExchangeRate  || isFromModifyRate ) {
								// Unless the rate comes from the entry row and this is not a
								// manual rate change, the merge node's rate is used instead of the
								// row entity's.
								orgId = Long.toString(getAdjustModel().getMergeId());
							}

							try {
								// 获取对应汇率值
								rateModel = ExchangeQueryService.queryExchange(modelId, getAdjustModel().getScenarioId(),
										getAdjustModel().getYearId(), getAdjustModel().getPeriodId(),Long.parseLong(orgId), srcCurrencyNum,
										realCvtCurrencyNumber);
							} catch (Exception e1) {
								notExistRate = true;
								setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap,cvtCurrencyNumber, rowIndex, col);
								continue;
							}
							orgRateModel.put(orgRateModelKey, rateModel);
						}

						isMultiply = rateModel.isMultiply();
						rateValue = rateModel.getRateByNumber(rateNumber);
						if(!isFromModifyRate && isEntryExchangeRate ) {

							int accCol = indexmap.get("Account");
							int changeCol = indexmap.get("ChangeType");
							Cell accCell = effectiveSheet.getCell(rowIndex, accCol);
							Cell changeCell = effectiveSheet.getCell(rowIndex, changeCol);
							String orgNumber = null;
							// With no entity number on the cell, the merge node is used, and orgId
							// is switched to the merge id for the traceable-rate lookup below.
							if(orgCell.getUserObject("membnumber") == null) {
								orgId = Long.toString(getAdjustModel().getMergeId());
								QFilter filter = new QFilter("id", "=", orgId);
								DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number", new QFilter[] {filter});
								orgNumber = member.getString("number");
							}else {
								orgNumber = String.valueOf(orgCell.getUserObject("membnumber"));
							}


							// A row without account or change type members is skipped, so its rate
							// cell keeps whatever value it had.
							if(accCell == null || changeCell == null || accCell.getUserObject("membnumber") == null || changeCell.getUserObject("membnumber") == null) {
								continue;
							}

							String accNumber = String.valueOf(accCell.getUserObject("membnumber"));
							String changeTypeNumber = String.valueOf(changeCell.getUserObject("membnumber"));
							//  获取成员维度范围
							Map<String, String[]> scopeMap = getScope(effectiveSheet, dimensionNumList, indexmap, rowIndex);

							//  获取可追溯汇率
							String rateAnnexedNumber = RptAdjustEntryCopyHelper.getConvertRateNumber4UserDef(modelId, yearAndScenAndPeriod, scopeMap,
									orgId, orgNumber, seqUserDefGroupNotFilter, sourceCurrencyId, srcCurrencyNum, Long.parseLong(getCvtCurrencyId(realCvtCurrencyNumber)), realCvtCurrencyNumber);

							// "hasCvtNumber" keeps the rate picked by rateNumber. An empty result
							// falls back to the rate by account and change type. Any other value
							// is a rate number read from the same model. A null rate keeps the
							// earlier value.
							if(!"hasCvtNumber".equals(rateAnnexedNumber) ) {
								if(StringUtils.isEmpty(rateAnnexedNumber) ) {
									try {
										//  获取科目变动方式汇率
										rateAnnexed = RptAdjustEntryCopyHelper.getAdaptiveRate(rateModel, acctTypeAndChangeWay, accNumber, changeTypeNumber);
									} catch (Exception e) {
										notExistRate = true;
										setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap,cvtCurrencyNumber, rowIndex, col);
										continue;
									}
								}else {
									rateAnnexed = rateModel.getRateByNumber(rateAnnexedNumber);
								}
								if(rateAnnexed != null) {
									rateValue = new BigDecimal( rateAnnexed.toString() );
								}
							}
						}
					}

					// Zero means no rate was found, including the initial value when nothing
					// assigned one. The cell is cleared instead of written.
					if(BigDecimal.ZERO.compareTo(rateValue) == 0){
						notExistRate = true;
						setNullRate(effectiveSheet, cvtCurrNum, cellValues, indexmap, cvtCurrencyNumber, rowIndex, col);
						continue;
					}

					// 获取页面对应乘除方式的汇率
					BigDecimal rate = isMultiply ? rateValue : BigDecimal.ONE.divide(rateValue, 16, RoundingMode.HALF_UP);
					this.getAdjustSheetHandler().setCellValue(rowIndex, col , rate);
					// A null currency means the default rate column rather than a per-currency
					// column.
					AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, rate, cvtCurrNum.equals(cvtCurrencyNumber) ?null:cvtCurrencyNumber);
				}

				
			}
			
		} catch (Exception e) {
			notExistRate = true;
		}
		// Pending cell updates go to the client in one batch before amounts are recalculated, and
		// the tip is shown after that.
		this.mergeInvokeUpdateValueCommands( cellValues);
		this.calMoney();
		//刷新后再提示
		if (notExistRate) {
			String msg = ResManager.loadKDString("无相关汇率，请先在汇率管理中维护，或者直接输入汇率。","RptAdjustOffsetPlugin_39","fi-bcm-formplugin",new Object[] {});
			String partRateTip = ResManager.loadKDString("部分分录行的科目","RptAdjustOffsetPlugin_40","fi-bcm-formplugin",new Object[] {});
			if(existPartRate)
				msg = partRateTip + msg;
			this.getView().showTipNotification(msg);
		}
		
	}


	/**
	 * Acts only when the cell already holds a value, so an empty rate cell stays untouched. The
	 * shared cellValues list is sent to the client here and is not cleared, so its entries are
	 * sent again by the final batch update.
	 */
	private void setNullRate( Sheet effectiveSheet, String cvtCurrNum, List<Map<String, Object>> cellValues,
			Map<String, Integer> indexmap, String cvtCurrencyNumber , Integer rowIndex, int col ) {
		Cell cell = effectiveSheet.getCell(rowIndex, col);
		if(cell.getValue() != null){
			AdjustModelUtil.setBigDecimalValue(cell, null);
			cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowIndex,col,null));
			AdjustOffsetHelper.updateByRate(getAdjustModel(), indexmap, effectiveSheet, rowIndex, cellValues, null, cvtCurrNum.equals(cvtCurrencyNumber) ?null:cvtCurrencyNumber);
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),"adjustreport", cellValues);
			cacheSpreadModel();
		}

	}


	private List<String> getCvtCurrencyNumberList(String cvtCurrencyNum) {
		// With multiple currencies, the list holds the target currency first, followed by the
		// other members, with the target never listed twice. Otherwise it holds only the target.
		List<String> cvtCurrencyNumbers = new ArrayList<>(10);
		if(isMultipleCurrency()){
			cvtCurrencyNumbers.add(cvtCurrencyNum);
			List<DimMember> multipleCurrency = getMultipleCurrency(false);
			for (DimMember dimMember : multipleCurrency) {
				String cvtCurrNum = dimMember.getNumber();
				if( !cvtCurrencyNum.equals(cvtCurrNum) )cvtCurrencyNumbers.add(cvtCurrNum);
			}

		}else {
			cvtCurrencyNumbers.add(cvtCurrencyNum);
		}
		return cvtCurrencyNumbers;
	}


	private String getCvtColumnKey(String key, String cvtCurrencyNumber) {

		return key + "_" + cvtCurrencyNumber;
	}


	/**
	 * 获取最终货币
	 */
	private String getCvtCurrencyNum() {
		Map<String, Integer> indexMap = this.createOrGetIndexMap();
		// With currency as a sheet column, every row converts into "EC". Otherwise the header
		// currency's number is used.
		Integer currIndex = indexMap.get(DimTypesEnum.CURRENCY.getNumber());
		String cvtCurrencyNum;
		if( currIndex == null ) {
			DynamicObject curr = (DynamicObject) this.getModel().getValue("bcm_currencymembertree_currency");
			cvtCurrencyNum = curr.getString("number");
		}else {
			cvtCurrencyNum = "EC";
		}
		return cvtCurrencyNum;
	}

	private String getCvtCurrencyId(String number) {
		// The id is cached under the single key "EC_id" whatever number is passed, so after the
		// first lookup every call on this page returns that same id.
		String cvtCurrencyId = getPageCache().get("EC_id");
		if (cvtCurrencyId == null) {
			QFilter idFilter = new QFilter("number", "=", number);
			QFilter modelFilter = new QFilter("model", "=", getModelId());
			DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id",
					new QFilter[] { idFilter, modelFilter });
			cvtCurrencyId = currency.getString("id");
			getPageCache().put("EC_id", cvtCurrencyId);
		}
		return cvtCurrencyId;
	}

	private String getSrcCurrencyNum(IPageCache pageCache) {
		return MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById( getAdjustModel().getModelId() )
				, getAdjustModel().getCvtBeforeCurrencyId()).getNumber();
	}

	/**
	 *  弹出F7选择框表头组织过滤共享成员
	 * @param event
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String key = event.getProperty().getName();
		if(key.startsWith("bcm_")) {
			// Header dimensions are locked once the sheet has content, so the selector is
			// cancelled.
			if(!ifComCanChange()){
				this.getView().showTipNotification(ResManager.loadKDString("表格有内容，不允许修改通用维度。","RptAdjustOffsetPlugin_41","fi-bcm-formplugin",new Object[] {}));
				event.setCancel(true);
				return;
			}
		}

		FormShowParameter formShowParameter = event.getFormShowParameter();
		if (key.endsWith("process")) {
			// 过程成员
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			formShowParameter.setCloseCallBack(closeCallBack);
			formShowParameter.setCaption(String.format(ResManager.loadKDString("过程成员-%s","RptAdjustOffsetPlugin_42","fi-bcm-formplugin",new Object[] {}),AdjustTypeEnum.getAdjustTypeByVal((String) getFormCustomParam("opentype")).getName()));

		} else if (key.equals("entity")) {
			for (CommDimensionEntry dimEntry : this.getAdjustModel().getCommDimensionEntries()) {
				if (DimTypesEnum.ENTITY.getNumber().equals(dimEntry.getDimension().getNumber()) && dimEntry.getMember() != null) {
					throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。","RptAdjustOffsetPlugin_43","fi-bcm-formplugin",new Object[] {}));
				}
			}
			if(!ifComCanChange()){
				throw new KDBizException(ResManager.loadKDString("已存在分录或已选择组织，不可切换合并节点。","RptAdjustOffsetPlugin_43","fi-bcm-formplugin",new Object[] {}));
			}
		} else if (key.endsWith("entity") || key.equals("org") ) {
			// 组织成员
			CloseCallBack closeCallBack = new CloseCallBack(this, key);
			FormShowParameter showParameter = formShowParameter;
			showParameter.setCloseCallBack(closeCallBack);
			showParameter.setCaption(ResManager.loadKDString("组织成员-","RptAdjustOffsetPlugin_44","fi-bcm-formplugin",new Object[] {}));
			showParameter.setCustomParam("modelId", this.getModelId());
			DynamicObject cslScheme = (DynamicObject) this.getModel().getValue("cslscheme");
			if( cslScheme != null )showParameter.setCustomParam("cslscheme" ,cslScheme.getLong("id"));
			// These parameters tell the organization selector it is choosing an adjustment entity
			// within this model and scheme.
			showParameter.setCustomParam("isAdjustOrg","1");
			showParameter.setCustomParam("needDistinctNumber", "true");
		} else if (key.endsWith("period")) {
			// The scenario-period setting is checked before the period filter is built from the
			// chosen scenario.
			DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("bcm_scenemembertree_scenario");
			DimensionServiceHelper.checkSPConfig(true,scenarioDy,this.getModelId(),this.getModel(),"bcm_periodmembertree_period");
			DimensionServiceHelper.buildPeriodFilter(this.getModelId(), scenarioDy.getLong("id"), formShowParameter);
		} else if(!"permclass".equals(key)){
			formShowParameter.setCaption(ResManager.loadKDString("成员选择","RptAdjustOffsetPlugin_4","fi-bcm-formplugin",new Object[] {}));
			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}
			event.getCustomQFilters().add(new QFilter("storagetype","!=", StorageTypeEnum.SHARE.index));
		}

		if(key.startsWith("bcm_rulemembertree")){
			// Shared members are excluded both on the edit control and in the list filter.
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7)this.getControl(key);
			bdEdit.getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));

			if(formShowParameter instanceof ListShowParameter){
				((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));
			}
		}

		if(key.startsWith("bcm_userdefinedmembertree")){
			// The dimension number is taken from the F7 key, so members are limited to that
			// dimension of this model.
			String number = splitDimNumByF7key(key);
			BasedataEditSingleMemberF7 bdEdit = (BasedataEditSingleMemberF7)event.getSource();
			bdEdit.getQFilters().add(new QFilter("model","=",getAdjustModel().getModelId()));
			bdEdit.getQFilters().add(new QFilter("dimension.number","=", number));
			bdEdit.getQFilters().add(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));
		}


		//按权限过滤模板目录
		if(key.equalsIgnoreCase("templatecatalog")){
			PermClassCache.cachePermission(this.getPageCache(), "bcm_templatecatalog", String.valueOf(getModelId()));
			QFilter model = new QFilter("model", "=", this.getModelId());
			QFilter catalogFilter = new QFilter("catalogtype", "=", "3").or("parent.id", "=", 0L);

			//判断若是管理员则不加权限过滤
			boolean isAdmin = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(this.getModelId()));
			QFilter finalFilters = model.and(catalogFilter);
			if(!isAdmin){
				Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache("bcm_templatecatalog", "id, parent.id", finalFilters.toArray(), "level");
				Set<Long> ids = PermClassCache.getPermissionIds(this.getPageCache(), maps.values());
				// With no permitted ids, the filter matches nothing.
				if(CollectionUtils.isEmpty(ids)){
					finalFilters.and("1","=",0);
				}else{
					finalFilters.and("id" , "in" ,ids);
				}
			}
			event.setCustomQFilters(Collections.singletonList(finalFilters));
		}

		if("permclass".equalsIgnoreCase(key)){
			// The model comes from the form's own custom parameter, not from the adjustment model.
			QFilter modelFilter = new QFilter("model", "=", getView().getFormShowParameter().getCustomParam("model"));
			if(formShowParameter instanceof ListShowParameter){
				((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(modelFilter);
			}
		}

		if("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)){
			// This key starts with "bcm_", so the shared-member filter above applies as well. Only
			// leaf members with datasource "3" in this model are added here.
			QFilter auditFilter = new QFilter("model","=",this.getAdjustModel().getModelId());
			auditFilter.and("isleaf","=","1");
			auditFilter.and("datasource","=","3");
			auditFilter.and(new QFilter("storagetype","!=",StorageTypeEnum.SHARE.index));

			if (event.getCustomQFilters() == null) {
				event.setCustomQFilters(new ArrayList<QFilter>());
			}

			event.getCustomQFilters().add(auditFilter);
		}
	}
}
