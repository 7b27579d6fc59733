package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.mutexRequest.AppCacheMutexRequestService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.formplugin.report.cache.DataTypeAcctCacheInfo;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.ReportTabModel;
import kd.fi.bcm.formplugin.report.style.LockSheetLogic;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements IIncreaseReportTab,IActiveReportTab, BeforeF7SelectListener  {
	private static final String MEMENUM = "memenum";

	private static final String TASKTREE = "tasktree";

	private static final String R = "r";

	private static final String C = "c";

	private static final String V = "v";

	private static final String DELEXTS = "delExts";

	private ReportCacheService cacheService;

	private ReportTabManager manager;
	

	private ReportTabModel currTabModel;
	
	private Map<Long,Boolean> entityIsLeafMap;

	protected static final String REPORT_TAB = "reporttab";

	private boolean isMockCreateNewData=false;
	
	protected static final String ISVISIBLE_RPT_TAB = "ISVISIBLE_RPT_TAB";
	
	private static final String MATCHBASEINFOWITHROWCOL="matchbaseinfowithrowcol";
	
	private Map<String,DataTypeAcctCacheInfo> dimCacheInfo;

	private static final String CLOSESIGNCACHEKEY="is_confirmsave_closetab";

	private static final String CLOSECACHEKEY="confirmsave_tabkey";
	
	protected static final String tabkey_selected="tabkey_selected";
	
	private static final String CMDNAMEKEY="closeTab";
	
	private static final String CMDNAMEKEYS="closeTabs";
	
	private static final String IS_MODIFY="is_modify";
	
	private static final String STYLE_CONTEXT="style_context";
	
	private boolean inAllClean;
	
	private static final String NOTICE_ALLCLEAN="notice_allclean";

	protected static final String VARDIM="vardimension";
	
	protected static final String callback_change_confirm="change_confirm";
	protected static final String callback_change_confirm_refresh="change_confirm_refresh";

	private static final String MODEL="model";

	private static final String SHOW_MORE="show_more";

	private static final String SHOW_LESS="show_less";

	private static final String NUMBER="number";
	private static final String NAME="name";

	private static final String OPNAME="opName";

	private boolean unnum=false;

	private boolean overlimit=false;

	private boolean supportNewLink= ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SUPPORT_NEWLINK.getNumber());

	private Map<String, Map<String, Map<String, String>>> result = new HashMap<>(8);

	private List<Cell> needToClearCell = new ArrayList<Cell>();

	private Map<String, Set<String>> inScopeMember;

	private HashMap<String, DataTypeAcctCacheInfo> dataTypeMap = new HashMap<>(16);

	private int currencyScale = 2;
	private List<Object> isShowTip = new ArrayList<>();
	private List<Integer> updateenumindex;
	private static String[] entityNums={"bcm_entitymembertree","bcm_scenemembertree","bcm_fymembertree","bcm_currencymembertree","bcm_periodmembertree"};

	private static DimTypesEnum[]  CHECKDIMTYPS = new DimTypesEnum[]{DimTypesEnum.CHANGETYPE,DimTypesEnum.INTERCOMPANY,DimTypesEnum.DATASORT,DimTypesEnum.MYCOMPANY,DimTypesEnum.MULTIGAAP};

	// 本地互斥锁key的页面缓存标记，按页面和模板区分
	private static final String PAGECACHE_OLD_MUTEX_KEY = "pageCache_oldMutexKey";

	public static final String SHORTCUT_RELEASE_MUTEX = "shift+m";

	/**
	 * Key codes 16 and 77, Shift and M, matching SHORTCUT_RELEASE_MUTEX.
	 */
	public static final String SHORTCUT_RELEASE_MUTEX_EVENT_ARGS = "[16,77]";

	private boolean isTip = true;

	private List<String> dimensionsList = new ArrayList<>();

	private List<String> rowAndCellList = new ArrayList<>();

	public static final String MEMBER_GROUP_CELL = "getMemberGroupCells";
	private AppCacheMutexRequestService appCacheMutexRequestService;

	private boolean isSyncSaveUpdate = false;
	private static final String PERMRCKEYS = "rcPerms";

	private  String filterDimensinInfo = null;
	private long modelId = 0L;

	private boolean iscallStyle = false;

	protected boolean checkRep;
	private boolean isNewDisplayStyle = false;

	private boolean hascheck;
	private JSONObject defaultDimInfo;
	private boolean isForConvert = false;

	private String parentCurrency;

	private List<String> pathNodes;
	private boolean isCacheSpreadModel = false;

	/**
	 * 获取互斥锁的Key
	 *
	 * @return
	 */
	private String getMutexKey() {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");  //number获取不到维度的ID
		String org = map.get(DimTypesEnum.ENTITY).toString();
		String template = String.valueOf(getTemplateId());
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String currency = map.get(DimTypesEnum.CURRENCY).toString();
		// With EC the key uses the organisation's actual currency number, so EC and that explicit
		// currency map to the same lock.
		if ("EC".equals(currency)) { // EC 取组织实际币种
			Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
			DynamicObject memberTree = OrgCurrencyServiceHelper.getOrgModelAndCurrency(
					Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString()),
					year,
					Long.valueOf(ids.get(DimTypesEnum.PERIOD).toString()));
			currency = memberTree.getString("currency.number");
		}

		// Key is org,template,scenario,year,period,currency, e.g. "E01,42,S1,Y1,P1,USD". Each of
		// the five dimensions must be in the map, or toString() throws a NullPointerException.
		return String.format("%s,%s,%s,%s,%s,%s", org, template, scenario, year, period,
				currency);
	}

	protected AppCacheMutexRequestService getAppCacheMutexRequestService() {
		// Built once on first use; the cache key read at that moment is kept for the page's
		// lifetime.
		if (appCacheMutexRequestService == null) {
			appCacheMutexRequestService = new AppCacheMutexRequestService(getView(), getMutexCacheKey());
		}
		return appCacheMutexRequestService;
	}

	/**
	 * 互斥控制
	 */
	protected void mutexControl() {
		if (isView()) {  // 查看状态下不互斥
			return;
		}

		if (!isNeedMutexLock()) {
			return;
		}

		// Release the previous lock first, so switching org, period or template leaves no stale
		// lock behind.
		releaseOldMutexLock();

		String mutexKey = getMutexKey();
		boolean success = getAppCacheMutexRequestService().requestMutex(mutexKey);

		// Runs whether or not the lock was won, so subclasses can disable editing when another
		// user holds it.
		lockToolbar(success);

		// Stored even when the request failed, so the next call and pageRelease release this key.
		setLocalMutexKey(mutexKey);
	}

	/**
	 * 设置本地互斥锁key
	 */
	protected void setLocalMutexKey(String mutexKey) {
		// Keyed by page id plus template number in the main view's cache, so several report pages
		// under one main view keep separate old keys.
		getView().getMainView().getPageCache().put(
				getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY,
				mutexKey
		);
	}

	/**
	 * 获取本地互斥锁key
	 *
	 * @return
	 */
	protected String getLocalMutexKey() {
		return getView().getMainView().getPageCache().get(getView().getPageId() + getTemplateModel().getNumber() + PAGECACHE_OLD_MUTEX_KEY);
	}

	/**
	 * 是否需要互斥锁
	 *
	 * @return
	 */
	protected boolean isNeedMutexLock() {
		// 模板互斥关闭,不加锁
		if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
			return false;
		}

		// 互斥控制key判断
		if (StringUtils.isEmpty(this.getMutexCacheKey())) {
			return false;
		}

		// 无主视图
		return !ObjectUtils.isEmpty(getView().getMainView());
	}

	/**
	 * 释放上一次手动锁定
	 **/
	protected void releaseOldMutexLock() {
		if (!isNeedMutexLock()) {
			return;
		}
		getAppCacheMutexRequestService().releaseMutexLock(getLocalMutexKey(), true);
	}

	/**
	 * 强制解锁
	 */
	public void forceReleaseMutex() {
		if (!isNeedMutexLock()) {
			return;
		}

		Map<String, String> mutexCache = AppCacheServiceHelper.get(this.getMutexCacheKey(), Map.class);
		// Confirmation is shown only when the current key is in the shared lock map; otherwise
		// nothing happens. The answer comes back under callback id "forceReleaseMutex".
		if (mutexCache != null && mutexCache.containsKey(this.getMutexKey())) {
			this.getView().showConfirm(ResManager.loadKDString("请确认是否强制解锁", "AbstractMultiReportPlugin_0", "fi-bcm-formplugin", new Object[0]),
					"", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("forceReleaseMutex", this));
		}
	}

	/**
	 * 获取互斥锁的缓存Key
	 *
	 * @return
	 */
	protected String getMutexCacheKey() {
		return (String) this.getView().getFormShowParameter().getCustomParam("mutexisolation");
	}

	/**
	 * 锁定解锁Sheet
	 *
	 * @param islock
	 */
	private void lockSheet(boolean islock) {
		Sheet sheet = getEffectiveSheet();
		if (islock) {
			// Covers the whole sheet, from cell 0,0 to its maximum row and column counts.
			new SpreadEasyInvoker(getClientViewProxy(), "report").lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		} else {
			new SpreadEasyInvoker(getClientViewProxy(), "report").unlockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
		}
	}

	/**
	 * 子类Toolbar加锁，需要重写该方法
	 *
	 * @param success 是否成功抢到互斥锁
	 */
	protected void lockToolbar(boolean success) {
	}

	/**
	 * 关闭过程,释放互斥锁
	 * @param e
	 */
	@Override
	public void pageRelease(EventObject e) {
		super.pageRelease(e);
		// Closing the page must drop this page's lock so other users can edit the same report.
		releaseOldMutexLock();
	}
	
	public void initialize() {
		super.initialize();
		this.bindCtrlMapping();
		// The cache service wraps this page's own cache and is created after the control mapping
		// is bound.
		this.cacheService = new ReportCacheService(getPageCache());
	}
	
	protected boolean isCsl() {
		return false;
	}
	
	protected boolean isCSTE(){
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");//processtype
		if(type != null) {
			return "cste".equals(type.toString());
		}
		return false;
	}
	
	/**
	 * <p>
	 * 类型为cste，或类型为rpt且组织为叶子节点时返回true
	 * </p>
	 * @return
	 */
	protected boolean isNormal() {
		// A missing processtype, or any type other than cste or rpt, gives false.
		Object type = this.getView().getFormShowParameter().getCustomParam("processtype");//processtype
		if(type != null) {
			if("cste".equals(type.toString())){
				return true;
			}else if("rpt".equals(type.toString())) {
				return this.isLeafNodeOfEntity();
			}
		}
		return false;
	}
	
	protected OperationStatus getStatus() {
		return this.getView().getFormShowParameter().getStatus();
	}
	
	protected boolean isView() {
		// Only the exact string "true" counts; any other value or type, including null, means
		// editable.
		return "true".equals(getView().getFormShowParameter().getCustomParam("isonlyquery"));
	}
	
	protected boolean isCWPPortProcess() {
		// The filter lookup goes through ThreadCache under the fixed key "isCWPPortProcess"; the
		// form id check below sits outside it and runs on every call.
		boolean cwpComb = (boolean) ThreadCache.get("isCWPPortProcess", () -> {
			String process = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
			String audittrail = SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.AUDITTRIAL.getNumber());
			return LockSheetLogic.checkCWP(getModelId(), process, audittrail);
		});
		return cwpComb || "bcm_cwpportproces".equals(getView().getFormShowParameter().getFormId());
	}
	
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap","toolbarap1");
		this.addClickListeners("taskcomplete","taskcancelcomplete");
		// The more and less buttons are registered only in the new display style.
		if(isNewDisplayStyle()){
			this.addClickListeners(SHOW_MORE,SHOW_LESS);  //查询界面的更多按钮
		}
		Tab reporttab = this.getControl(REPORT_TAB);
		// The tab control may be absent on some forms, so the listener is added only when it
		// exists.
		if (reporttab != null)
			reporttab.addTabSelectListener(this::reportTabSelected);
		
		initSpreadListener();
	}

}
