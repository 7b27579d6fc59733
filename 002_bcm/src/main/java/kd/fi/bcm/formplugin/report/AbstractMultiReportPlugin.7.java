package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.AppUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
* 多报表界面插件基类.<br>
* 区分：新增页签、激活页签，单独判定；
*
* <br>{@link kd.fi.bcm.formplugin.report.postman.AbstractReportPostman} 抽象的传递跨报表加载所用信息的邮递员.
*/
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements IIncreaseReportTab,IActiveReportTab,BeforeF7SelectListener{
	private ReportCacheService cacheService;
    private ReportTabModel currTabModel;
    private static String[] entityNums = new String[]{"bcm_entitymembertree", "bcm_scenemembertree", "bcm_fymembertree", "bcm_currencymembertree", "bcm_periodmembertree"};
    private String filterDimensinInfo = null;
    private long modelId = 0L;

	/**
	 * 进入多报表设计器 或 多报表的 <b>入口</b>.
	 *
	 * @param p 传值邮递员
	 */
	protected void initReportTabInfoByPostman(AbstractReportPostman p) {
		// Drop tabs from any earlier load so that re-entering rebuilds the tab set from this
		// postman only.
		this.getReportTabInfoManager().releaseAll();

		Map<Object, DynamicObject> names = collectSortNameByIds(p);
		int index = 0;
		for (Pair<Object, Object> e : p.getPairs()) {

			ReportTabInfo tabInfo = new ReportTabInfo(p.getTabKey(e),
					names.get(p.querySortPrimaryPK(e)).getString("name"),
					e.p2,
					p.getTemplatePK(e),
					this.getLoadReportModelType());
			// 非按实体排序时：存储 实体成员下拉 实体成员的内容 到reporttabinfo中
			if (!p.isSortByEntity()) {
				tabInfo.putFilter("bcm_entitymembertree",
						convertDyna2Map(names.get(p.querySortPrimaryPK(e))));
			}

			// The report list ids line up with the pairs by position and may be shorter; tabs
			// beyond its length get none.
			if (p.getReportListId().size() > index) {
				tabInfo.setReportListId((Long) p.getReportListId().get(index));
			}
			index ++;
			this.getReportTabInfoManager().addReportTabInfo(tabInfo);
		}
		cacherReportTabManager();
	}
	@Override
	protected IDimMember initEntityMember(IDimension dim) {
		Map<String, Object> entityMap = this.getReportTabInfoManager()
				.getCurrSelectReportTabInfo().getFilterVal("bcm_entitymembertree");
		// Null is returned when the selected tab stored no entity filter, which is the case when
		// tabs are sorted by entity.
		if (entityMap != null) {
			IDimMember member = new DimMember((String) entityMap.get("name"), (String) entityMap.get("number"),
					(String) entityMap.get("name"), dim);
			return member;
		}

		return null;
	}

	/**
	 * Ids are de-duplicated before a single load. With no pairs, nothing is queried and the map is
	 * empty.
	 */
	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman p) {
		Map<Object, DynamicObject> nameMap = new HashMap(16);
		Set<Object> ids = new HashSet();
		p.getPairs().forEach((e) -> ids.add(p.querySortPrimaryPK(e)));
		if (!ids.isEmpty()) {
			String tmplSelector = "id,name,number";
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			// Entity rows also load leaf and parent fields, while template rows need only id, name
			// and number.
			DynamicObject[] templates = BusinessDataServiceHelper.load(p.getFormEntityNumber(),
					"bcm_entitymembertree".equals(p.getFormEntityNumber()) ? entitySelector : tmplSelector,
					new QFilter[]{new QFilter("id", "in", ids)});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}

		return nameMap;
	}
	protected void cacherReportTabManager() {
		this.cacheService.cacheReportTabInfoManager(this.getReportTabInfoManager());
	}

	protected ReportTabInfo getReportTabInfo(String tabKey) {
		return this.getReportTabInfoManager().searchTab(tabKey);
	}

	private void initCurrentTabModel(String tabKey) {
		ReportTabInfo tab = this.getReportTabInfoManager().searchTab(tabKey);
		this.currTabModel = this.cacheService.getReportTabModel(tab);
		this.currTabModel.reInitSpreadModel();
	}

	protected void lockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), "report", cells);
	}

	protected void unlockCell(List<Map<String, Object>> cells) {
		SpreadClientInvoker.invokeUnLockCellMethod(this.getClientViewProxy(), "report", cells);
	}

	protected ReportTabModel getCurrentTabModel() {
		// The tab model is loaded lazily from the cache service; the page cache is attached on
		// every access.
		if (this.currTabModel == null) {
			this.currTabModel = this.cacheService.getReportTabModel(this.getCurrentReportTabInfo());
		}
		currTabModel.setPageCache(this.getPageCache());
		return this.currTabModel;
	}

	public ReportTabInfo getCurrentReportTabInfo() {
		return this.getReportTabInfoManager().getCurrSelectReportTabInfo();
	}

	protected void cacheCurrentTabModel() {
		// Nothing is stored if no tab model was loaded during this request.
		if (this.currTabModel == null) {
			return;
		}
		if (getCurrentReportTabInfo() != null && getSpreadModel() != null) {
			this.getCurrentTabModel().setSpreadModel(getSpreadModel());
			this.getCurrentTabModel().setTemplateModel(getTemplateModel());
			this.cacheService.cacheReportTabModel(this.getCurrentTabModel());
		}

	}
	/**
	 * 核心方法，进行tab页签的切换；
	 * <br /> 1）缓存当前tab的模型，模板及报表，2) 初始化目标tab的各个信息
	 */
	protected void switchTab(String targTabKey) {
		// Drop the thread-cached filter dimension numbers so the target tab computes its own
		// instead of reusing the previous tab's.
		ThreadCache.remove("getSpreadModelAllFilterDimNumbers");
		// Store the outgoing tab first: cacheCurrentTabModel reads the currently selected tab, so
		// it must run before the selection changes.
		cacheCurrentTabModel();
		this.getReportTabInfoManager().setSelectReportTabInfo(targTabKey);
		initCurrentTabModel(targTabKey);
		// Clear the template and spread fields so nothing from the previous tab lingers after its
		// tab model has been cached.
		resetModel2Null();
		// Persist the manager so the new selection survives into later requests.
		cacherReportTabManager();

	}

	private void resetModel2Null() {
		this.template = null;
		this.spread = null;
	}
	private void setFirstReportTab2Selected() {
		Object templateId = null;
		// The task-list template id is used only on the first call for this page; later calls pass
		// null to the template lookup.
		if (!isTrueFlagInCache("hasHandle_taskList_appoint_templateId")) {
			templateId = getFormCustomParam("taskList_appoint_templateId");
			cacheTrueOrFalseFlag("hasHandle_taskList_appoint_templateId", true);
		}

		ReportTabInfo tab = this.getReportTabInfoManager().searchTabByTemplateId(templateId);
		this.getReportTabInfoManager().setSelectReportTabInfo(tab.getTabKey());
		cacherReportTabManager();

		Tab reporttab = this.getControl("reporttab");
		reporttab.activeTab(tab.getTabKey());
	}
	/**
	 * Order matters: common dimensions go to the page cache, tabs are built, one is selected, and
	 * then the tab control metadata is pushed.
	 */
	protected void initReportTabEnv(AbstractReportPostman p) {
		this.resetModel2Null();
		this.collectCommonDimensionInfo(p);
		this.initReportTabInfoByPostman(p);
		this.setFirstReportTab2Selected();
		this.contructReportTab();
		this.cacheIsRptTabVisible(true);
	}

	private void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList();
        Iterator js = this.getReportTabInfoManager().iterator();
        while (js.hasNext()) {
            ReportTabInfo tab = (ReportTabInfo) js.next();
            TabPageAp page = new TabPageAp();
            page.setKey(tab.getTabKey());
            page.setName(new LocaleString(tab.getTabName()));
            keys.add(page.getKey());
            tabap.getItems().add(page);
        }

        Map<String, Object> features = tabap.createControl();
        // Only a zh_CN busy tip is supplied.
        Map<String, Object> busyTips = new HashMap(1);
        busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0]));
        features.put("busyTip", busyTips);
        this.getView().updateControlMetadata("reporttab", features);
        Map<String, Object> closeMap = new HashMap(2);
        closeMap.put("closable", true);
        // Every tab page is made closable by the user.
        keys.forEach((key) -> {
            this.getView().updateControlMetadata(key, closeMap);
        });
	}
	/**
	 * 关闭单个或多个页签的动作发生时触发.
	 * @see kd.bos.form.events.CustomEventArgs
	 *
	 * @param e 页签相关对象.
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		String name = e.getEventName();
		String key = e.getEventArgs();
		if ("closeTab".equals(name)) {
			// Closing the only tab closes the view only on the multi-report process form;
			// otherwise it is ignored.
			if (this.getReportTabInfoManager().getTabCount() == 1) {

				if ("bcm_multireportprocess".equals(getView().getEntityId()))
					this.getView().close();
			} else {
				String selectKey = this.getPageCache().get("tabkey_selected");
				// 关闭的不是当前选中的页签
				if (!key.equals(selectKey)) {
					closeTab(key);
				} else if (needAutoSave() && isHasPerm()) { // 是否有报表保存权限
					showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16", "fi-bcm-formplugin", new Object[0]), String.format("beforeChangeMember_confirmSave_closeTab,%s", key));

				} else {
					closeTab(key);
				}
			}
		}
		if ("closeTabs".equals(name)) {
			JSONArray keyArray = JSONArray.parseArray(key);
			// The payload is a JSON array of objects with an "id". Closing as many tabs as exist
			// closes the whole view.
			if (keyArray.size() == this.getReportTabInfoManager().getTabCount()) {
				this.getView().close();
			} else {

				for (Object o : keyArray) {
					JSONObject jsonObject = (JSONObject) o;
					String closeKey = jsonObject.getString("id");
					closeTab(closeKey);
				}
			}
		}
	}

	/**
	 * 关闭指定页签：释放其缓存；若另有页签需要激活且不是当前选中的页签，则先激活它，再通知前端关闭该页签.
	 *
	 * @param key 要关闭的页签key.
	 */
	private void closeTab(String key) {
		// Null or empty keys are ignored.
		if (key != null && !key.isEmpty()) {
			ReportTabManager reportTabManager = this.getReportTabInfoManager();
			reportTabManager.releaseByKey(key);

			cacheService.release(key);

			// The manager is re-cached right after the release, before the neighbour tab is
			// chosen.
			cacheService.cacheReportTabInfoManager(reportTabManager);
			String lastTabKey = reportTabManager.getLastTabKey(key);
			// A neighbour is activated only when it differs from the recorded selection.
			if (lastTabKey != null
					&& !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))) {
				this.getPageCache().put("tabkey_selected", lastTabKey);
				Tab tab = this.getControl("reporttab");
				tab.activeTab(lastTabKey);
			}

			// The client is told to close the tab only after server-side state has been updated.
			this.getView().executeClientCommand("closeTab", new Object[]{key});
		}
	}
	@Override
	public String getCommonFilterDimensionInfo() {
		// Read lazily from the page cache entry written by collectCommonDimensionInfo;
		// clearCommonDimensionInfo resets both.
		if (filterDimensinInfo == null) {
			filterDimensinInfo = this.getPageCache().get("FilterDimensinInfo");
		}
		return filterDimensinInfo;
	}


	@Override
	public String getModelNumber() {
		return QueryDimensionServiceHelper.getModelNumber(this.getTemplateModel().getModelId());
	}
	@Override
	protected long getTemplateId() {
		return this.getTemplateModel().getId();
	}

    @Override
    public long getModelId() {
        // A non-zero model id from the base class wins; after that the page cache is used, and
        // finally the current template model.
        modelId = super.getModelId();
        if (modelId != 0L) {
            return modelId;
        } else {
            if (this.modelId != 0L) {
                return this.modelId;
            }
            String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
            // A missing value or "0" both count as not cached.
            if (!StringUtils.isNotEmpty(modelIdStr) || "0".equals(modelIdStr)) {
                ReportTabInfo currentReportTabInfo = getCurrentReportTabInfo();
                // With no selected tab there is no template to read, so the base class value is
                // returned.
                if (currentReportTabInfo == null)
                    return modelId;
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                this.modelId = this.getTemplateModel().getModelId();
            } else {
                this.modelId = Long.parseLong(modelIdStr);
            }

            return this.modelId;
        }
    }

    protected void clearCommonDimensionInfo() {
		this.getPageCache().remove("FilterDimensinInfo");
		this.filterDimensinInfo = null;
	}
	protected void collectCommonDimensionInfo(AbstractReportPostman p) {

		// When sorting by entity, the entity comes from the postman. Otherwise it comes from the
		// first pair's p1, or is null when there are no pairs.
		DynamicObject dyEntity = p.isSortByEntity() ? this.queryDynamic("bcm_entitymembertree", p.getEntityPK(null)) : ((p.getPairs() != null && p.getPairs().size() > 0) ? this.queryDynamic("bcm_entitymembertree", p.getPairs().get(0).p1) : null);
		DynamicObject dyScenario = this.queryDynamic("bcm_scenemembertree", p.getScenarioPK());
		DynamicObject dyYear = this.queryDynamic("bcm_fymembertree", p.getYearPK());
		// Currency is resolved from the base currency and model through ReportServiceHelper, not
		// by id like the other members.
		DynamicObject dyCurrency = this.fixBaseCurrency2MembCurrency(p.getCurrencyPK(), p.getModelPK());
		DynamicObject dyPeriod = this.queryDynamic("bcm_periodmembertree", p.getPeriodPK());



		JSONObject dimInfoMap = new JSONObject();
		int index = 0;
        // The array order must match entityNums (entity, scenario, year, currency, period). A null
        // member still advances index, so a missing scenario does not shift year under the
        // scenario key.
        for (DynamicObject dimObj : new DynamicObject[]{dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod}) {
            if (dimObj == null) {
                ++index;
            } else {
                Map<String, Object> dimItem = new HashMap(4);
                dimItem.put("name", dimObj.getString("name"));
                dimItem.put("number", dimObj.getString("number"));
                dimItem.put("id", dimObj.getLong("id"));
                dimInfoMap.put(entityNums[index++], dimItem);
            }
        }
		// The version dimension is collected only when the form runs under the EB app.
		if (AppUtil.isEb(this.getView().getFormShowParameter().getAppId())) {
			DynamicObject dyVersion = this.queryDynamic("bcm_eb_versionmembertree", p.getVersionPK());
			if (dyVersion != null) {
                Map<String, Object> dimItem = new HashMap(4);
                dimItem.put("name", dyVersion.getString("name"));
                dimItem.put("number", dyVersion.getString("number"));
                dimItem.put("id", dyVersion.getLong("id"));
                dimInfoMap.put("bcm_eb_versionmembertree", dimItem);
            }
		}
		// The JSON is keyed by member tree form, for example
		// {"bcm_fymembertree":{"name":…,"number":…,"id":…}}. Dimensions that were not found are
		// absent.
		this.getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
	}
	private DynamicObject queryDynamic(String entityNum, Object pk) {
        // The key is converted with LongUtil.toLong; when no row matches, the caller treats the
        // dimension as absent.
        return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[]{new QFilter("id", "=", LongUtil.toLong(pk))});
    }

	protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
		return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
	}
	protected void showTipsUpdateTemplate() {
	}

	protected void dealSpreadManagerForWp() {
	}

	protected void loadReport() {
		try {
            // The loading indicator is always hidden in finally. A KDBizException is logged and
            // rethrown as a new one with the same message.
            this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
            this.initPageViewPanel();
            this.clearOutdatedProps();
            this.bindCtrlMapping();
            this.initPage();
            Map<String, Object> spreadStyle = this.reloadReportSchema();
            if (isWorkPaperTemplate()) {
                dealSpreadManagerForWp();
            }
            if (this.isReportStyleShow()) {
                this.initBtnState();
                if (!this.noEntity()) {
                    if (!this.isView() || this.isCsl()) {
                        this.execBizRuleWhenOpen();
                    }
                    this.intWeaveInfo();
                    this.autoCalculate();
                    this.refreshReport();
                    if (this.getReportUnitInfo() != 0) {
                        this.changeDataUnitDisplay();
                    }
                    // Without a style map, the work-paper post-load step runs and values are
                    // pushed plainly. With one, the style callback runs and values are pushed
                    // along with the style.
                    if (spreadStyle == null) {
                        this.afterLoadReport4WorkPaper();
                        this.updateClientSpreadValues();
                    }
                    this.setSaveBtnEnabe();
                    this.callBackControlSpreadStyle(spreadStyle);
                    if (spreadStyle != null) {
                        this.updateClientSpreadValues(spreadStyle);
                    }
                } else {
                    // Without an entity, the effective sheet is locked instead of being calculated
                    // and refreshed.
                    SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), "report", Collections.singletonList(this.getEffectiveSheet().getSheetName()));
                }
            }
            this.afterLoadReport();
            SpreadClientInvoker.invokeSetSheetNameMethod(this.getClientViewProxy(), "report", this.getTemplateModel().getName());
        } catch (KDBizException ex) {
            log.info(ex.getMessage());
            throw new KDBizException(ex.getMessage());
        } finally {
            this.getView().hideLoading();
        }
	}

	private boolean isBase64Model() {
		String spreadStr = this.getCurrentTabModel().getSpreadJson();
		return spreadStr.startsWith("base64");
	}
	protected void setSpreadCommonStyle() {

		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), "report", MapInitHelper.ofMap("isHide", false));

		if (this.getTemplateModel().isSaveByDim()) {
			SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(this.getClientViewProxy(), "report");
		}

		SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), "report");
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		// 设置剪贴板选项
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);
		invoker.addContextMenuItem("clearCellFormula", ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
		if (this.getTemplateModel().isSaveByDim()) {
			// The report calculation menu requires the operation permission and is hidden in view
			// mode.
			if (checkOperationPermission("bcm_mergecontrol", "4730fc9f000025ae") && !this.isView()) {
				invoker.addContextMenuItem("execcalculate", ResManager.loadKDString("报表计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}

			if (ConfigServiceHelper.isHwApp() && checkOperationPermission("bcm_mergecontrol", "13X5UC=DY6XF") && !this.isRPT()) {
				invoker.addContextMenuItem("onekeymerge", ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}

			invoker.addContextMenuItem("fetchCellInfo", ResManager.loadKDString("维度信息", "AbstractMultiReportPlugin_23", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			invoker.addContextMenuItem("linkData", ResManager.loadKDString("联查", "AbstractMultiReportPlugin_24", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			// Linking to extended data is not offered under the RPT app.
			if (!ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId())) {
				invoker.addContextMenuItem("linkExtData", ResManager.loadKDString("联查拓展数据", "AbstractMultiReportPlugin_223", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}
			// 单元格历史数据跟踪菜单
			invoker.addContextMenuItem("cellHistoryDataTrace", ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			// 未屏蔽分析功能时，添加各组织/各年/各期数分析菜单
			if (!BlackListUtils.hasFeatureInCm("CMAna")) {
				invoker.addContextMenuItem("analyticsCurrentYearByPeriod", ResManager.loadKDString("本组织本年各期数", "AbstractMultiReportPlugin_26", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsCurrentPeriodByYear", ResManager.loadKDString("本组织各年本期数", "AbstractMultiReportPlugin_27", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsCurrentOrgByYearPeriod", ResManager.loadKDString("本组织各年各期数", "AbstractMultiReportPlugin_220", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsOrgCurrentYearByPeriod", ResManager.loadKDString("各组织本年各期数", "AbstractMultiReportPlugin_28", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsOrgCurrentPeriodByYear", ResManager.loadKDString("各组织各年本期数", "AbstractMultiReportPlugin_29", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
				invoker.addContextMenuItem("analyticsByOrgYearPeriod", ResManager.loadKDString("各组织各年各期数", "AbstractMultiReportPlugin_221", "fi-bcm-formplugin", new Object[0]), new String[]{"viewport"});
			}
		}
		this.hideContextMenuItem();
	}


}
