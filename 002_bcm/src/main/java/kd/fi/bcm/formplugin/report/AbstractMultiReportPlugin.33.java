package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.formula.express.FormulaAnalyze;
import kd.fi.bcm.business.formula.rptformula.RptFormulaContext;
import kd.fi.bcm.business.formula.rptformula.RptFormulaUtil;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.intergration.formula.LinkQueryShowForm;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	/**
	 * 是否缓存当前页签的cellsprea自动 true 代表缓存， false代表不缓存
	 */
	private boolean isCacheSpreadModel = false;

	/**
	 * 联查菜单事件
	 * 
	 * @param itemKey
	 */
	private void linkData(String itemKey) {
		ApplicationTypeEnum app = ModelUtil.queryApp(getView());
		// Linking only works in the RPT and CM applications. Any other application shows a tip and
		// stops here.
		boolean isValidataApp = ApplicationTypeEnum.RPT == app || ApplicationTypeEnum.CM == app;
		if (!isValidataApp) {
			this.getView().showTipNotification(String.format(ResManager.loadKDString("该功能在当前应用[%s]下暂不支持。", "AbstractMultiReportPlugin_182", "fi-bcm-formplugin", new Object[0]), app.getName()));
			return;
		}
		String express = null;
		if (this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()) != null) {
			express = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol()).getFormula();
		}

		// A cell with no formula, or one holding an "@" placeholder, gets a formula rebuilt from
		// the float row's members at the selected position.
		if (StringUtils.isEmpty(express) || (express != null && express.contains("@"))) {
			express = TemplateFloatUtil.fillMemberToFloatFormula(this.getSpreadModel(), this.getSelectorStartRow(), this.getSelectorStartCol(), this.getModelId(), this.getTemplateId());
		}

		if (StringUtils.isEmpty(express)) {
			this.getView().showTipNotification(ResManager.loadKDString("不存在联查公式", "AbstractMultiReportPlugin_183", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<FunctionExpr> lstFormula = FormulaAnalyze.analyticFun(express);
		Long orgId = this.getCurrentOrgInfo().p1;
		StringBuilder result = new StringBuilder();

		DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
		DynamicObject yearDy;
		// The year comes from the form field when the form has one. Otherwise it is read from the
		// common filter and loaded from cache. The period below follows the same rule.
		if (properties.containsKey("bcm_fymembertree"))
			yearDy = (DynamicObject) getModel().getValue("bcm_fymembertree");
		else {
			Long yearId = (Long) getCommondQFilter().get("bcm_fymembertree").getValue();
			yearDy = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree");
		}

		DynamicObject periodDy;
		if (properties.containsKey("bcm_periodmembertree"))
			periodDy = (DynamicObject) getModel().getValue("bcm_periodmembertree");
		else {
			Long periodId = (Long) getCommondQFilter().get("bcm_periodmembertree").getValue();
			periodDy = BusinessDataServiceHelper.loadSingleFromCache(periodId, "bcm_periodmembertree");
		}

		// Only ACCT and ACCTCF can be linked, and each needs at least six parameters. Blank
		// parameters, and a "0" year or period, are filled with defaults: 0 is org, 1 is book
		// type, 4 is year and 5 is period. Each rebuilt function is appended with a trailing "+",
		// e.g. "A+B+".
		lstFormula.forEach(item -> {
			if (!item.getFuncionName().equalsIgnoreCase("acct") && !item.getFuncionName().equalsIgnoreCase("acctcf")) {
				throw new KDBizException(ResManager.loadKDString("此公式暂不支持联查。", "AbstractMultiReportPlugin_185", "fi-bcm-formplugin", new Object[0]));
			}
			if (item.getParameters().size() < 6) {
				throw new KDBizException(ResManager.loadKDString("无效的取数公式。", "AbstractMultiReportPlugin_184", "fi-bcm-formplugin", new Object[0]));
			}
			if (item.getParameters().get(0).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(0, FormulaAnalyze.setOrgDefaultValue(orgId));
			}
			if (item.getParameters().get(1).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(1, FormulaAnalyze.setBookTypeDefaultValue());
			}
			if (item.getParameters().get(4).toString().equals("0") || item.getParameters().get(4).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(4, FormulaAnalyze.setFYOrPeriodDefaultValue(yearDy));
			}
			if (item.getParameters().get(5).toString().equals("0") || item.getParameters().get(5).toString().replaceAll("\"", "").length() == 0) {
				item.getParameters().set(5, FormulaAnalyze.setFYOrPeriodDefaultValue(periodDy));
			}
			result.append(String.format("%s+", item.toString()));
		});
		// This is checked after the loop because an empty list leaves the loop with nothing to do.
		if (lstFormula.size() < 1) {
			throw new KDBizException(ResManager.loadKDString("无效的公式。", "AbstractMultiReportPlugin_186", "fi-bcm-formplugin", new Object[0]));
		}
		// Several functions open the link list with the joined formulas and the last "+" dropped.
		// For example, "A+B+" becomes "A+B".
		if (lstFormula.size() > 1) {
			openForm(itemKey, result.substring(0, result.length() - 1));
			return;
		}

		// Parameter 2 holds the account or assist type numbers. For general and detail ledgers,
		// more than one number selects the multi-dimensional form.
		String formId = getFormId(itemKey, lstFormula.get(0).getParameters().get(2).toString());
		FunctionExpr expr = lstFormula.get(0);

		Formula formula = ResourcesLoaderUtil.getFormulaByNumber(expr.getFuncionName().toLowerCase(Locale.ENGLISH));
		// 公式参数个数少于定义时补空位
		int size = formula.getParam().size() - lstFormula.get(0).getParameters().size();
		if (size != 0) {
			for (int i = 0; i < size; i++) {
				lstFormula.get(0).getParameters().add("");
			}
		}

		Map<String, Object> param = FormulaAnalyze.generalledgerQueryParams(formula.getParam(), expr.getParameters());
		if ("linkcashflow".equals(itemKey)) {
			// Cash flow linking needs the joined text to start with "ACCTCF". The other link items
			// reject it.
			if (result.toString().startsWith("ACCTCF")) {
				// 联查现金流量表
				new LinkQueryShowForm(this.getView(), formId, param).getCashflowReportShowParameter(true);
			} else {
				throw new KDBizException(ResManager.loadKDString("不是acctcf公式，不支持联查现金流量表。", "AbstractMultiReportPlugin_187", "fi-bcm-formplugin", new Object[0]));
			}
		} else {
			if (result.toString().startsWith("ACCTCF")) {
				throw new KDBizException(ResManager.loadKDString("不是acct公式，不支持联查总账、明细账和凭证。", "AbstractMultiReportPlugin_188", "fi-bcm-formplugin", new Object[0]));
			}
			// Vouchers open with the short constructor. Ledger forms pass true and a null extra
			// argument.
			if (formId.equals("gl_voucher"))
				new LinkQueryShowForm(this.getView(), formId, param).showForm();
			else {
				new LinkQueryShowForm(this.getView(), formId, param, true, null).showForm();
			}

		}
	}

	private void openForm(String itemKey, String formulas) {

		FormShowParameter showParamByFormula = new FormShowParameter();
		showParamByFormula.setFormId("bcm_rptlinkquerylist");
		showParamByFormula.setCustomParam("itemKey", itemKey);
		showParamByFormula.setCustomParam("formulas", formulas);
		showParamByFormula.getOpenStyle().setShowType(ShowType.Floating);

		this.getView().showForm(showParamByFormula);
	}

	private String getFormId(String itemKey, String number) {
		switch (itemKey) {
		case "linkgl":
			// 联查总账
			if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
				return "gl_assisttotal";
			}
			return "gl_rpt_generalledger";
		case "linkdetailaccount":
			// 联查明细账：多个科目或核算类型时联查多维明细账
			if (FormulaAnalyze.getAccountOrAsstactTypeNumbers(number).length > 1) {
				return "gl_rpt_subsidiaryledger";
			}
			return "gl_rpt_subledger";
		case "linkvoucher":
			return "gl_voucher";
		case "linkcashflow":
			return "gl_rpt_cashflow";
		default:
			// An unknown item key gives an empty form id.
			return "";
		}
	}

	/**
	 * 清除formula
	 * 
	 * @param clientViewProxy
	 * @param spreadManager
	 * @param spreadKey
	 * @param prefixList
	 */
	private void clearFormula(IClientViewProxy clientViewProxy, SpreadManager spreadManager, String spreadKey, List<String> prefixList) {
		List<Map<String, Object>> formulas = new ArrayList<>();
		// Only the first sheet is scanned. Each formula is lower-cased before the prefix test, so
		// the prefixes must be lower case to match.
		Sheet sheet = spreadManager.getBook().getSheet(0);
		if (sheet != null) {
			sheet.iteratorCells(cell -> {
				if (StringUtils.isNotEmpty(cell.getFormula()) && prefixList.stream()
						.anyMatch(item -> cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith(item))) {
					Map<String, Object> formula = new HashMap<>(3);
					formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
					formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
					// A null formula clears that cell on the client. The call is still sent when
					// nothing matched.
					formula.put(SpreadProperties.SetFormulaMethod.F.k(), null);
					formulas.add(formula);
				}
			});
		}
		SpreadClientInvoker.invokeSetFormulaMethod(clientViewProxy, spreadKey, formulas);
	}

	/**
	 * 动态覆盖前端显示值
	 */
	protected void refreshClientRptValue() {
		// Report formulas are cleared on the client first, and then the server-computed values are
		// pushed into the cells.
		clearFormula(getClientViewProxy(), getSpreadModel(), "report", RptFormulaUtil.rptformulas);
		List<Map<String, Object>> cellValues = createClientValuesConfig(this.getEffectiveSheet());
		if (!cellValues.isEmpty()) {
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", cellValues);
		}
		changeDataUnitDisplay();
	}

	private List<Map<String, Object>> createClientValuesConfig(Sheet sheet) {
		List<Map<String, Object>> cellValues = new ArrayList<>();
		getCurrentReportCommonParam("name");
		getCurrentReportCommonParam("number");
		getCurrentReportCommonParam("id");
		// These cache entries are dropped before the cells are evaluated.
		this.getPageCache().remove("positionOfNewrptUnit");
		this.getPageCache().remove("CurrencyNewrptUnitInfo");

		sheet.iteratorCells(cell -> {
			if (cell.getFormula() != null && cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("rpt")) {
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
                RptFormulaContext fcontext = new RptFormulaContext(cell.getFormula(),
                    (Long) getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId(),(String) this.getView().getFormShowParameter().getCustomParam("groupId"));
				Object result = fcontext.getResult();
                // When an rpt formula yields null and refers to modifier.name, the current user's
                // name is shown instead.
                e.put("v", result == null && cell.getFormula().contains("modifier.name") ? RequestContext.get().getUserName() : result);

				cellValues.add(e);
				// The pushed value is not marked as a changed cell value.
				cell.setChangeVal(false);
			}
			if (cell.getFormula() != null && (cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("newrptinfo") || cell.getFormula().toLowerCase(Locale.ENGLISH).startsWith("get_dim_attr")) && cell.getValue() != null) {
				Map<String, Object> e = new HashMap<>(3);
				e.put("r", cell.getRow());
				e.put("c", cell.getCol());
				// A value of "0" from newrptinfo or get_dim_attr is sent as null, so the cell
				// shows blank.
				e.put("v", cell.getValue().toString().equals("0") ? null : cell.getValue());
				cellValues.add(e);
			}
		});
		return cellValues;
	}

	public boolean checkECSubmitStatus() {
        Map<String, Pair<Long, String>> pageViewMemberMap = getPageViewMember();
        // Without a process member in the page view there is no submit state to check.
        if (!pageViewMemberMap.containsKey(DimTypesEnum.PROCESS.getNumber())) {
            return false;
        }
        String commonFilterDimensionInfo = getCommonFilterDimensionInfo();
        JSONObject dims = new JSONObject();
        if (StringUtils.isNotEmpty(commonFilterDimensionInfo)) {
            dims = JSONObject.parseObject(commonFilterDimensionInfo);
        }
        Map<String, Pair<Long, String>> commonFilterMap = new HashMap<>(16);
        // Each filter entry must be a JSON object with id and number. It is keyed by the same name
        // used in the filter JSON.
        for (Map.Entry<String, Object> entry : dims.entrySet()) {
            JSONObject item = (JSONObject) entry.getValue();
            commonFilterMap.put(entry.getKey(), Pair.onePair(item.getLong("id"), item.getString("number")));
        }
        // 获取流程
        String processNum = pageViewMemberMap.get(DimTypesEnum.PROCESS.getNumber()).p2;
        // 获取编制
        getMmeberNumber(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long orgId = getMemberId(pageViewMemberMap, DimTypesEnum.ENTITY.getNumber(), commonFilterMap);
        long scenarioId = getMemberId(pageViewMemberMap, DimTypesEnum.SCENARIO.getNumber(), commonFilterMap);
        long yearId = getMemberId(pageViewMemberMap, DimTypesEnum.YEAR.getNumber(), commonFilterMap);
        long periodId = getMemberId(pageViewMemberMap, DimTypesEnum.PERIOD.getNumber(), commonFilterMap);
        // 检查EC取值情况
        String currencyNum = getMmeberNumber(pageViewMemberMap, DimTypesEnum.CURRENCY.getNumber(), commonFilterMap);
        // Any missing member (empty currency or zero id) means "not submitted".
        if (StringUtils.isEmpty(currencyNum) || yearId == 0 || periodId == 0 || orgId == 0 || scenarioId == 0) {
            return false;
        }
        // DC and EC are placeholders and are turned into the real currency number for this org and
        // process before comparing.
        if ("DC".equals(currencyNum) || "EC".equals(currencyNum)) {
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgId, processNum,
                    currencyNum, yearId, periodId);
            currencyNum = pair.p2;
        }

        DynamicObject orgCurrency = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        String orgCurrencyNum = orgCurrency.getString("number");
        // A currency equal to the org's own currency is judged by the entity flow. Otherwise only
        // a level-3-or-deeper org whose parent currency matches is judged, by the parent-currency
        // flow.
        if (currencyNum.equals(orgCurrencyNum)) {
            McStatus mcStatus = McStatus.getMcStatus(getModelId(), orgId, scenarioId, yearId, periodId);
            McStatus.Status flow = mcStatus.getFlow();
            return flow.isSubmit();
        } else {
            DynamicObject org = OrgCurrencyServiceHelper.getParentOrgModelAndCurrency(getCurrentOrgId(), yearId,
                    periodId);
            if (org.getInt("level") >= 3) {
                String parentCurrencyNum = org.getString("currency.number");
                if(parentCurrencyNum.equals(currencyNum)){
                    McStatus mcStatus = McStatus.getMcStatus(getModelId(), getCurrentOrgId(), scenarioId, yearId, periodId);
                    McStatus.Status flow = mcStatus.getPcFlow();
                    return flow.isSubmit();
                }
            }
        }
		return false;
		
	}


	/**
	 * The page view is searched first. Otherwise the filter is looked up under the dimension's
	 * member entity number, so the member must be in one of the two.
	 */
	private long getMemberId(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap) {
		long id = 0;
		if (pageViewMemberMap.containsKey(dimNum)) {
			id = pageViewMemberMap.get(dimNum).p1;
		} else {
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			id = commonFilterMap.get(dimNum).p1;
		}
		return id;
	}
	
	private String getMmeberNumber(Map<String, Pair<Long, String>> pageViewMemberMap,String dimNum,Map<String, Pair<Long, String>> commonFilterMap) {
		String number="";
		if (pageViewMemberMap.containsKey(dimNum)) {
			number = pageViewMemberMap.get(dimNum).p2;
		} else {
			dimNum = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
			number = commonFilterMap.get(dimNum).p2;
		}
		return number;
	}
	
	/**
	 * 缓存当前页签的spread模型
	 */
	@Override
	public void cacheSpreadModel() {
		this.cacheSpreadModel(this.getSpreadModel());
	}

	/**
	 * 缓存当前页签的spread模型
	 * 
	 * @param spread
	 */
	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		// This flag makes beforeDestroy cache the tab model. The model stored is always the
		// current spread model.
		isCacheSpreadModel = true;
		getCurrentTabModel().setSpreadModel(this.getSpreadModel());
	}

	@Override
	protected void beforeDestroy() {
		// The flag is reset so a later destroy does not cache again without a new request.
		if (isCacheSpreadModel)
			this.getCurrentTabModel().cache();
		isCacheSpreadModel = false;
	}

	protected boolean isVarDimension(String dimension) {
		// dimension must not be null. A missing cache entry just gives false.
		return dimension.equals(getPageCache().get("vardimension"));
	}
	/**
	 * 单时间序列
	 */
	public void analyticsCurrentYearByPeriod() {
		// The key names the dimensions the analytics page varies over.
		openAnalyticsPage("Period");
	}

	public void analyticsCurrentPeriodByYear() {
		openAnalyticsPage("Year");
	}

	public void analyticsOrgCurrentYearByPeriod() {
		openAnalyticsPage("ORG_PERIOD");
	}

	public void analyticsOrgCurrentPeriodByYear() {
		openAnalyticsPage("ORG_YEAR");
	}

	public void analyticsCurrentOrgByYearPeriod() {
		openAnalyticsPage("YEAR_PERIOD");
	}

	public void analyticsByOrgYearPeriod() {
		openAnalyticsPage("ORG_YEAR_PERIOD");
	}

	public void moreSolutions() {
		FormShowParameter showParameter = new FormShowParameter();
		// A null solution id opens the list without a preselected solution. The result comes back
		// through moreSolutionCallback.
		showParameter.setCustomParam("solutionId", null);
		showParameter.setCustomParam("model", getModelId());
		showParameter.setFormId("bcm_analyticssolutionlist");
		showParameter.setCloseCallBack(new CloseCallBack(this, "moreSolutionCallback"));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(showParameter);
	}
}
