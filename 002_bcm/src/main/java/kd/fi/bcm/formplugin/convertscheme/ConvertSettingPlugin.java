/*
 * Drives the currency translation settings form of a model: a base setting (the model's scenario-0
 * record), a grid of special exchange-rate plans and a grid of user-defined translation formulas.
 * Choosing a model runs initData, which sets picker filters, places custom dimensions in spare
 * columns and loads all three parts. Dialogs return through closedCallBack, which writes display
 * text to a field and the selection as JSON or encoded formula to its _hidden twin, and saving
 * parses that twin back. actionSave rewrites the model's records in one transaction and updates
 * formula marks in linked templates. The page cache holds the shared state.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.serviceHelper.ChkFormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.CvtFactorEnum4Edit;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.YearScopeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.HolderTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 折算设置
 */
public class ConvertSettingPlugin extends AbstractBaseFormPlugin {

    /**
     * Field keys shared by the form, its entry grids and the stored records; the _hidden twin of
     * PLAN_EXPIRED_DATE, FORMULA_EXPIRED_DATE and CONVERT_FORMULA holds the machine form (JSON or
     * encoded formula) while the field itself holds the display text.
     */
    public static final String IS_AUTO_CONVERT = "isautoconvert";
    public static final String AUTO_PATH = "auto_path";
    public static final String MODEL = "model";
    public static final String CONVERT_FORMULA = "convertformula";
	public static final String PLAN_EXPIRED_DATE = "planexpireddate";
	public static final String FORMULA_EXPIRED_DATE = "formulaexpireddate";
	public static final String INSERT_ENTRY = "insertentry";
	public static final String INSERT_ENTRY1 = "insertentry1";
	public static final String COPYROW0 = "copyentryrow0";
	public static final String COPYROW1 = "copyentryrow1";
	/**
	 * Row flag set to 1 by the formula dialog callback; saveSpecialConvertFormula rewrites the
	 * linked template cells only for rows where it equals 1, so a formula that was not edited
	 * leaves its template untouched.
	 */
	public static final String IS_TEMPLET_UPDATE = "istempletupdate";
	
	/**
	 * Localized label used as the prefix of the save log messages written by actionSave.
	 */
	private String getStandard() {
		return ResManager.loadKDString("折算设置", "ConvertSettingPlugin_3", "fi-bcm-formplugin",
                new Object[0]);
	    
	}
	/**
	 * 用户自定义折算方案追溯
	 */
	public static final List<String> USERDEFCVTFORMULA_COLUM = Collections
			.unmodifiableList(Arrays.asList("id", "executionorder", "description", "scenario", "template", "cvtformulaechoed", "status",
											"entryentity", 
											"entryentity.membbound", "entryentity.membernum", "entryentity.propertyvalue", "entryentity.dimensionnum",
											"effective","effective.effectiveyear","effective.effectiveperiod", "effective.applytype", "effective.yearscope"));
	/**
	 * 特殊汇率方案追溯
	 */
	public static final List<String> SPECIALRATE_COLUM = Collections
			.unmodifiableList(Arrays.asList("id", "executionorder", "description", "scenario",
											"exchangerate", "isautoconvert", 
											"status",  
			                                "entryentity", 
			                                "entryentity.membbound", "entryentity.memberid", "entryentity.dimension", "entryentity.propertyid",
			                                "effective","effective.effectiveyear","effective.effectiveperiod", "effective.applytype", "effective.yearscope"));
    /**
     * 规则定制
     */
    public static final String PANEL1 = "tabpageap";
    /**
     * 特殊折算
     */
    public static final String PANEL2 = "tabpageap1";
    /**
     * 公式定制
     */
    public static final String PANEL3 = "tabpageap2";
    
    /**
     * Seven grid column slots for custom dimensions, assigned in dimension-sequence order by
     * refreshUserDefineDim; the page cache maps each slot key to the control key
     * membermodel_number_dseq of the dimension placed there, and slots with no dimension stay
     * hidden.
     */
    private static final String[] dimcol = {"listcolumnap1"
    										, "listcolumnap2"
    										, "listcolumnap3"
    										, "listcolumnap4"
    										, "listcolumnap5"
    										, "listcolumnap6"
    										, "listcolumnap7"};
    //多成员维度
	private static final String[] MULTIPLE_MEMBER_AP = {"entitymember_10"//变动类型
														, "entitymember_1"//组织
														, "entitymember_2"//科目
														, "entitymember_9"//审计维度
														, "entitymember_1_1"//折算前组织
														, "entity_company_12"};//内部公司组织
	/**
	 * Formula-entry member columns bound to fixed system dimensions; unlike MULTIPLE_MEMBER_AP it
	 * leaves out entitymember_1_1, which only the special-rate entry uses, so collectDimData and
	 * synSaveFormula scan formula columns only.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP = {"entitymember_10"//变动类型
																, "entitymember_1"//组织
																, "entitymember_2"//科目
																, "entitymember_9"//审计维度
																, "entity_company_12"};//内部公司组织
	/**
	 * Member columns for three more system dimensions that refreshUserDefineDim shows only when
	 * the model defines dimension sequence 11, 13 or 17 with a member model other than the
	 * user-defined tree; the number suffix of each key equals that sequence.
	 */
	private static final String[] FORMULA_MULTIPLE_MEMBER_AP_IF = {"entitymember_11"//本方组织
        																, "entitymember_13"//多准则
        																, "entitymember_17"};//数据分类
	/**
	 * Member-tree entity per member column, used by loadSpecialeffective to load stored members by
	 * number; custom-dimension slots are absent from the map and fall back to
	 * bcm_userdefinedmembertree.
	 */
	private static final HashMap<String, String> MULTIPLE_MEMBER_AP_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 7944831356162140298L;{
			put("entitymember_1"//组织
					, SysDimensionEnum.Entity.getMemberTreemodel());
			put("entitymember_1_1"//折算前组织
					, SysDimensionEnum.Entity.getMemberTreemodel());
			put("entitymember_2"//科目
					, SysDimensionEnum.Account.getMemberTreemodel());
			put("entitymember_9"//审计维度
					, SysDimensionEnum.AuditTrail.getMemberTreemodel());
			put("entitymember_10"//变动类型
					, SysDimensionEnum.ChangeType.getMemberTreemodel());
			put("entity_company_12"//内部公司组织
					, SysDimensionEnum.InternalCompany.getMemberTreemodel());
			put("entitymember_11"//本方组织
					, SysDimensionEnum.MyCompany.getMemberTreemodel());
			put("entitymember_13"//多准则
					, SysDimensionEnum.MultiGAAP.getMemberTreemodel());
			put("entitymember_17"//数据分类
					, SysDimensionEnum.DataSort.getMemberTreemodel());
		}
	};
	/**
	 * Dimension number per member column: collectDimData stores it as dimensionnum, and
	 * loadSpecialeffective and synSaveFormula read the map backwards to find which column a stored
	 * dimension belongs to. entitymember_1_1 is absent because the special-rate entry stores a
	 * dimension id instead.
	 */
	private static final HashMap<String, String> MULTIPLE_MEMBER_NUMBER_MAP = new HashMap<String, String>() {
		private static final long serialVersionUID = 7944831356162140298L;{
			put("entitymember_1"//组织
					, DimEntityNumEnum.ENTITY.getNumber());
			put("entitymember_2"//科目
					, DimEntityNumEnum.ACCOUNT.getNumber());
			put("entitymember_10"//变动类型
					, DimEntityNumEnum.CHANGETYPE.getNumber());
			put("entitymember_9"//审计维度
					, DimEntityNumEnum.AUDITTRIAL.getNumber());
			put("entity_company_12"//内部公司组织
					, DimEntityNumEnum.INTERCOMPANY.getNumber());
			put("entitymember_11"//本方组织
					, DimEntityNumEnum.MYCOMPANY.getNumber());
			put("entitymember_13"//多准则
					, DimEntityNumEnum.MULTIGAAP.getNumber());
			put("entitymember_17"//数据分类
					, DimEntityNumEnum.DATASORT.getNumber());
		}
	};
	/**
	 * 计划
	 */
	public static final String PLAN_ENTRY = "planentry";
	/**
	 * 转换公式
	 */
	public static final String CONVERT_FORMULA_ENTRY = "convertformulaentry";
	/**
	 * 锁定缓存里面的key
	 */
	private static final String PAGECACHE_LOCKED = "pageCache_locked";
	/**
	 * 锁定界面上的控件
	 */
	private static final String[] LOCKED_KEY = {"advconbaritemap"
												,"btn_add"
												, "advconbaritemap2"
												, "advconbaritemap3"
												, "btn_by11"
												, "btn_add1"
												, "btn_del1"
												, "btn_import11"};
    public static final String BAR_SAVE = "bar_save";
    public static final String BAR_ENABLE = "bar_enable";
    public static final String BAR_DISABLE = "bar_disable";
    /**
     * 刷新
     */
    public static final String BAR_LOAD = "refresh";
    /**
     * Operation keys of the add, delete and copy buttons; the delete keys double as confirm
     * callback ids, so confirmCallBack can tell which entry a confirmed deletion targets.
     */
    public static final String BAR_ADD_ENTRY_PLAN = "newentry";
    public static final String BAR_ADD_ENTRY = "newentry2";
    public static final String BAR_DEL_ENTRY = "deleteentry";
    public static final String BAR_DEL_ENTRY2 = "deleteentry2";
    /**
     * Hidden row fields carrying the stored record id; a blank value marks a row not yet saved,
     * which refresh, setStatus and the delete path rely on. CONVERTFORMULA_ID is also the page
     * cache key of the loaded template links and the user-object key on template cells.
     */
    public static final String SPECIALRATE_ID = "specialrateid";
    public static final String CONVERTFORMULA_ID = "convertformulaid";
    
	/**
	 * 加锁
	 */
	private void mutexControl() {
		// Runs only when no lock key is cached for this page and a model is chosen; the result of
		// requestMutex decides whether save and every control in LOCKED_KEY is enabled, so a
		// refused lock leaves the page read-only.
		if (!StringUtils.isNotBlank(getPageCache().get(PAGECACHE_LOCKED)) && 0 != getModelId()) {
			boolean success = requestMutex();
			if (!success) {
				getView().setEnable(Boolean.FALSE, new String[] { BAR_SAVE });
				getView().setEnable(Boolean.FALSE, LOCKED_KEY);
			} else {
				getView().setEnable(Boolean.TRUE, new String[] { BAR_SAVE });
				getView().setEnable(Boolean.TRUE, LOCKED_KEY);
			}
		}
	}


	/**
	 * 加锁
	 */
	private boolean requestMutex() {
		return true;
	}

	/**
	 * 释放锁
	 */
	private void releaseLock() {
		// The lock is released only when the lock service reports it as held by the current user,
		// so another user's lock is not dropped; the cache key is removed in every case so the
		// next mutexControl call asks again.
		if (StringUtils.isNotBlank(getPageCache().get(PAGECACHE_LOCKED))) {
			String lockedKey = getPageCache().get(PAGECACHE_LOCKED);
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockedKey, "bcm_convert_setting", "edit");
        	if (lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
        		// 释放锁
        		MutexServiceHelper.release(lockedKey, "bcm_convert_setting", "edit");
        	}
		}
		// 删除缓存
		getPageCache().remove(PAGECACHE_LOCKED);
	}
    
    /**
     * Releasing here ties the lock lifetime to the page, so a page closed without switching models
     * still frees it.
     */
    @Override
    public void pageRelease(EventObject e) {
    	super.pageRelease(e);
    	// 界面关闭的时候释放锁
    	releaseLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        String entryId = "";
        Object newValue;
        // Only the first change in the set is read; every case below acts on a single field value.
        newValue = e.getChangeSet()[0].getNewValue();
        switch (key) {
            case IS_AUTO_CONVERT:
                Boolean value = (Boolean) newValue;
                // The auto path text only mirrors the flag: off shows a fixed notice, on shows the
                // default EC to PC path.
                if (!value) {
                    //未设置自动折算
                    getModel().setValue(AUTO_PATH, ResManager.loadKDString("未设置自动折算", "ConvertSettingPlugin_7",
                            "fi-bcm-formplugin", new Object[0]));
                } else {
                    //默认币EC->母币PC
                    getModel().setValue(AUTO_PATH, ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8",
                            "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case MODEL:
            	// Clearing the model is not allowed: the old value is written back and the reload
            	// below is skipped, so the page keeps showing data of a valid model.
            	if (null == newValue) {
            		getModel().setValue(MODEL, e.getChangeSet()[0].getOldValue());
            		return;
            	}
            	// Cached custom dimensions and the default rate plan belong to the old model, so
            	// they are dropped before initData reloads; releaseLock runs before the reload and
            	// mutexControl after it, so the lock follows the new model.
            	getPageCache().remove("userDefineDim");
            	getPageCache().remove("default_exchangerate");
            	//切换体系解锁
            	releaseLock();
            	//init 数据
            	initData();
            	//切换体系加锁
            	mutexControl();
                break;
            // Falls through on purpose: the plan case only presets the entry key, and the shared
            // branch picks the formula entry when none is set.
            case PLAN_EXPIRED_DATE:
                entryId = PLAN_ENTRY;
            case FORMULA_EXPIRED_DATE:
            	// When the effective period text is cleared, its hidden JSON on the current row is
            	// cleared too, otherwise saving would still rebuild the old periods from it.
            	if (null == newValue || "".equals(newValue.toString())) {
            		if (StringUtils.isBlank(entryId)) {
                        entryId = CONVERT_FORMULA_ENTRY;
                    }
            		int index = getModel().getEntryCurrentRowIndex(entryId);
            		getModel().setValue(key + "_hidden", "", index);
            	}
            	break;
            case "radio_convertaudittrial":
            	// Value 1 means translation targets a chosen audit-trail member, so the member
            	// field is editable; any other value disables and empties it, and the audit-trail
            	// column of the formula grid is then shown or hidden to match the mode.
            	if (newValue.toString().equals("1")) {
            		getView().setEnable(Boolean.valueOf(true), new String[] { "convertaudittrial" });
            	} else {
            		getView().setEnable(Boolean.valueOf(false), new String[] { "convertaudittrial" });
            		getModel().setValue("convertaudittrial", null);
            	}
            	setAuditTrailColVisible();
            default:
                break;
        }
        // Member, custom-dimension and formula columns keep their selection in a _hidden twin;
        // clearing the visible text on the current row of its own entry clears that twin as well,
        // and drops the page cache entry whose key is the value cached under this column key.
        List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
        entryIds.addAll(new ArrayList<>(Arrays.asList(MULTIPLE_MEMBER_AP)));
        entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
        entryIds.add("convertformula");
        if (entryIds.contains(key) && (null == newValue || "".equals(newValue))) {
        	String entryKey = e.getProperty().getParent().getName();
        	int pIndex = getModel().getEntryCurrentRowIndex(entryKey);
        	getModel().setValue(key + "_hidden", "", pIndex);
        	//清除掉最后一个缓存
        	String ctrlKey = getPageCache().get(key);
        	if (StringUtils.isNotBlank(ctrlKey)) {
        		getPageCache().remove(ctrlKey);
        	}
        } 
    }

    private void initData() {
        // Only the plan entry is cleared here; loadSpecialeffective clears the formula entry
        // itself, and loadSpecialRate writes rows from index zero, so it needs this entry empty.
        getModel().deleteEntryData(PLAN_ENTRY);
        long modelId = getModelId();
        QFilter filterModel = new QFilter("model", "=", modelId);
        // The rate plan picker lists only leaf members flagged as exchange rate in the current
        // model; the other pickers are limited to the model, and both audit-trail pickers to its
        // leaf members.
        QFilter filterRate = new QFilter("isexchangerate", "=", Boolean.TRUE).and("isleaf", "=", Boolean.valueOf(true));
        BasedataEdit source = (BasedataEdit) getControl("exchagerate");
        BasedataEdit plan = (BasedataEdit) getControl("plan");
        BasedataEdit template = (BasedataEdit) getControl("template");
        BasedataEdit convertaudittrial = (BasedataEdit) getControl("convertaudittrial");
        BasedataEdit cvtdiffaudittrial = (BasedataEdit) this.getControl("cvtdiffaudittrial");
        source.setQFilter(filterModel.and(filterRate));
        //特殊汇率方案
        plan.setQFilter(filterModel);
        template.setQFilter(new QFilter("model", "=", modelId));
        convertaudittrial.setQFilter((new QFilter("model", "=", modelId)).and("isleaf", "=", Boolean.valueOf(true)));
        cvtdiffaudittrial.setQFilter((new QFilter("model", "=", modelId)).and("isleaf", "=", Boolean.valueOf(true)));
        //刷新自定义维度
        refreshUserDefineDim();
        //加载折算周期 汇率方案 转换公式
    	loadData("");
    	//刷新转换公式分录
    	getView().updateView(CONVERT_FORMULA_ENTRY);
    }

	/**
	 * 删除行成功后刷新
	 * 
	 * @param list
	 * @param callBackId
	 */
	private void initDataDelete(List<DynamicObject> list, String callBackId) {
		// Reloads only the entry that lost rows, loadData("1") for special rates and loadData("2")
		// for formulas, so the other entry keeps its edits. The list holds rows that had no stored
		// id; they are appended after the reload so unsaved work survives the deletion.
		if (BAR_DEL_ENTRY.equals(callBackId)) {
			getModel().deleteEntryData(PLAN_ENTRY);
		} else {
			getModel().deleteEntryData(CONVERT_FORMULA_ENTRY);
		}
        long modelId = getModelId();
        QFilter filterModel = new QFilter("model", "=", modelId);
        QFilter filterRate = new QFilter("isexchangerate", "=", Boolean.TRUE);
        BasedataEdit source = (BasedataEdit) getControl("exchagerate");
        BasedataEdit plan = (BasedataEdit) getControl("plan");
        BasedataEdit template = (BasedataEdit) getControl("template");
        BasedataEdit convertaudittrial = (BasedataEdit) getControl("convertaudittrial");
        BasedataEdit cvtdiffaudittrial = (BasedataEdit) this.getControl("cvtdiffaudittrial");
        source.setQFilter(filterModel.and(filterRate));
        //特殊汇率方案
        plan.setQFilter(filterModel);
        template.setQFilter(new QFilter("model", "=", modelId));
        convertaudittrial.setQFilter((new QFilter("model", "=", modelId)).and("isleaf", "=", Boolean.valueOf(true)));
        cvtdiffaudittrial.setQFilter((new QFilter("model", "=", modelId)).and("isleaf", "=", Boolean.valueOf(true)));
        //删除行成功后的初始化
        refreshUserDefineDim();
        //加载折算周期 汇率方案 转换公式
        if (BAR_DEL_ENTRY.equals(callBackId)) {
			loadData("1");
		} else {
			loadData("2");
		}
        //重新加载后的分录数据
        DynamicObjectCollection dyc;
        // The callback id decides the entry: BAR_DEL_ENTRY2 reads the formula rows and anything
        // else the plan rows, matching the reload choice above.
        if (BAR_DEL_ENTRY2.equals(callBackId)) {
			dyc = getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		} else {
			dyc = getModel().getEntryEntity(PLAN_ENTRY);
		}
        //加载删除前剩余的没有保存的数据
        if(list !=null && list.size()>0) {
        	dyc.addAll(list);
        }
        // updateEntryCache pushes the merged collection back into the model before the grid is
        // redrawn.
        getModel().updateEntryCache(dyc);
        if (BAR_DEL_ENTRY.equals(callBackId)) {
        	getView().updateView(PLAN_ENTRY);
		} else {
			getView().updateView(CONVERT_FORMULA_ENTRY);
		}
    }
    
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
        	case BAR_LOAD:
        		// A dirty page asks first; the answer arrives in confirmCallBack under
        		// refresh_confirm, which saves on Yes and refreshes after either answer.
        		if (getModel().getDataChanged()) {
                    this.getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？",
                                                                       "ConvertSettingPlugin_29",
                                                                       "fi-bcm-formplugin", new Object[0]),
                                               MessageBoxOptions.YesNo,
                                               (new ConfirmCallBackListener("refresh_confirm", this)));
                    break;
                }
        		refresh();
        		break;
            case BAR_SAVE:
                actionSave(); 
            	break;
            case BAR_ENABLE:
                // setStatus works on the selected rows of the active tab and writes the status
                // straight to the table, outside the save path.
                setStatus("1"); // 状态：1启用;0禁用   
                break;
            case BAR_DISABLE:
                setStatus("0"); // 状态：1启用;0禁用
                break;
            case "bar_settype":
            	// On the rule tab the enable button is hidden, since setStatus accepts only the
            	// special-rate and formula tabs; the other two tabs show it again.
            	Tab tab = getControl("tabap");
                tab.activeTab(PANEL1);
            	getView().setVisible(false, BAR_ENABLE);
                break;
            case "bar_specialrate":
            	Tab tab2 = getControl("tabap");
                tab2.activeTab(PANEL2);
                getView().setVisible(true, BAR_ENABLE);
                break;
            case "bar_specialformula":
            	Tab tab3 = getControl("tabap");
                tab3.activeTab(PANEL3);
                getView().setVisible(true, BAR_ENABLE);
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The rate plan picker is opened with its own caption; other F7 fields keep their default
        // caption.
        if ("exchagerate".equals(beforeF7SelectEvent.getProperty().getName())) {
            beforeF7SelectEvent.getFormShowParameter().setCaption(ResManager
                    .loadKDString("汇率方案", "ConvertSettingPlugin_10", "fi-bcm-formplugin",
                            new Object[0]));
        }
    }

    private void actionSave() {
    	// Model, rate plan, audit-trail member when mode 1 is chosen, and translation-difference
    	// member are checked in that order; the first missing one is reported and nothing is
    	// saved.
    	if (getModel().getValue(ConvertSettingPlugin.MODEL) == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getModel().getValue("exchagerate") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择汇率方案。", "ConvertSettingPlugin_10",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getModel().getValue("radio_convertaudittrial").toString().equals("1") && getModel().getValue("convertaudittrial") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择按指定审计线索执行折算的成员。", "ConvertSettingPlugin_11",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (getModel().getValue("cvtdiffaudittrial") == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择折算差成员。", "ConvertSettingPlugin_12",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The three saves share one transaction: the base setting is saved first, and if either
        // entry fails validation the whole transaction, base setting included, is marked for
        // rollback. On success initData reloads from storage so new rows pick up their stored ids,
        // and the dirty flag is cleared so leaving the page does not prompt again.
        try (TXHandle tx = TX.required()) {
            try {
            	//标准折算先保存
            	saveStandard();
                boolean saveRate = saveSpecialRate();
                boolean saveFormula = saveSpecialConvertFormula();
                if (saveRate && saveFormula) {
                	writeOperationLog(OpItemEnum.SAVE.getName(), getStandard() + ResultStatusEnum.SUCCESS.getName());
                	getView().showSuccessNotification(OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName());
                    initData();
                    getModel().setDataChanged(false); //避免点击保存后，再提示
    				getModel().updateCache();
                } else {
                    tx.markRollback();
                }
            } catch (Throwable t) {
            	// Any failure is logged as a failed save, rolled back and rethrown, so the caller
            	// still sees the error.
            	writeOperationLog(OpItemEnum.SAVE.getName(), getStandard() + ResultStatusEnum.FAIL.getName());
                log.error("--doExecute--:\n" + ThrowableHelper.toString(t));
                tx.markRollback();
                throw t;
            }
        }
    }
    
    /**
     * 刷新
     */
    private void refresh() {
    	// 存储有修改或者新增的数据
    	List<DynamicObject> plan = new ArrayList<>(10);
    	// Rows of both entries are captured before initData wipes and reloads them.
    	List<DynamicObject> formula = new ArrayList<>(10);
    	DynamicObjectCollection plans = getModel().getEntryEntity(PLAN_ENTRY);
    	for (DynamicObject p : plans) {
    		// All rows are kept. After the reload, those whose id is not among the reloaded ids
    		// are appended again.
    		plan.add(p);
    	} 
    	DynamicObjectCollection formulas = getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
    	for (DynamicObject f : formulas) {
    		formula.add(f);
    	}
		//刷新前初始化
        initData();
        //加载特殊汇率分录
        DynamicObjectCollection planList = getModel().getEntryEntity(PLAN_ENTRY);
        // Example: kept rows with ids A, B and blank against reloaded ids {A, B} append only the
        // blank row, so unsaved new rows survive while saved rows show their stored values.
        if (!plan.isEmpty()) {
        	Set<String> savedPlanIds = planList.stream().map(s -> s.getString(SPECIALRATE_ID)).collect(Collectors.toSet());
        	List<DynamicObject> unsavedPlan = plan.stream().filter(s -> !savedPlanIds.contains(s.getString(SPECIALRATE_ID))).collect(Collectors.toList());
        	planList.addAll(unsavedPlan);
        }
        //加载转换公式分录
        DynamicObjectCollection formulaList = getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
        if (!formula.isEmpty()) {
        	Set<String> savedFormulaIds = formulaList.stream().map(s -> s.getString(CONVERTFORMULA_ID)).collect(Collectors.toSet());
        	List<DynamicObject> unsavedFormula = formula.stream().filter(s -> !savedFormulaIds.contains(s.getString(CONVERTFORMULA_ID))).collect(Collectors.toList());
        	formulaList.addAll(unsavedFormula);
        }
        // Both merged collections are pushed back before the grids are redrawn, and the dirty flag
        // is cleared because the merge itself is not a user edit.
        getModel().updateEntryCache(planList);
        getModel().updateEntryCache(formulaList);
        getView().updateView(CONVERT_FORMULA_ENTRY);
        getView().updateView(PLAN_ENTRY);
        getModel().setDataChanged(false);
    }

    /**
     * 设置状态
     * 
     * @param status // 状态：1启用;0禁用
     */
    private void setStatus(String status) {
        // The active tab picks the entry, its id field and the table; only the formula tab sets an
        // operation name, so only status changes of formulas are written to the operation log.
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String entry;
        String entryId;
        String tableName;
        String op = null;
        if (currentTab.equals(PANEL2)) {
        	entry = PLAN_ENTRY;
        	entryId = SPECIALRATE_ID;
        	tableName = "t_bcm_specialrate";
        } else if (currentTab.equals(PANEL3)) {
        	entry = CONVERT_FORMULA_ENTRY;
        	entryId = CONVERTFORMULA_ID;
        	tableName = "t_bcm_userdefcvtformula";
        	op = OpItemEnum.SPECIALFORMULA.getName();
		} else {
            getView().showTipNotification(ResManager.loadKDString("请切换折算设置再试", "ConvertSettingPlugin_30",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
        int[] rowIndexes = entryGrid.getSelectRows();
        if (rowIndexes.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ConvertSettingPlugin_31",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>();
        // Rows without a stored id are skipped, as they have no record to update.
        for (int index : rowIndexes) {
            Object id = getModel().getValue(entryId, index);
            if (null != id && StringUtils.isNotBlank(id.toString())) {
            	ids.add(Long.parseLong(id.toString().trim()));
            }
        }
        if (!ids.isEmpty()) {
        	List<Object> params = new ArrayList<>(ids.size() + 1);
        	params.add(status);
        	params.addAll(ids);
        	// One placeholder per id keeps the statement parameterized. Example: status 1 with ids
        	// 11 and 12 gives update ... set fstatus=? where fid in (?,?) with parameters 1, 11,
        	// 12.
        	DB.execute(new DBRoute("bcm"), "update " + tableName + " set fstatus=? where fid in ("
        			+ String.join(",", Collections.nCopies(ids.size(), "?")) + ")", params.toArray());
        	String opName = status.equals("1") ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
        	getView().showSuccessNotification(opName + ResultStatusEnum.SUCCESS.getName());
        	if (StringUtils.isNotEmpty(op)) {
        		String opDetail = String.format("%s-%s", op, opName);
        		// 日志
        		StringBuilder logs = new StringBuilder();
        		// The log lists one-based row numbers. Example: selected rows 0 and 2 give the
        		// order label followed by 1,3, then the operation, action and success text.
        		logs.append(OpItemEnum.ORDERNUMBER.getName());
        		for (int i = 0; i < rowIndexes.length; i++) {
        			logs.append(rowIndexes[i] + 1);
        			if (i != rowIndexes.length - 1) {
        				logs.append(",");
        			}
        		}
        		logs.append(" ");
        		logs.append(op).append(opName).append(ResultStatusEnum.SUCCESS.getName());
        		writeLog(opDetail ,logs.toString());
        	}
        	// refresh reloads the stored status while keeping unsaved rows.
        	refresh();
        } else {
        	// Reached when every selected row is still unsaved.
        	getView().showTipNotification(ResManager.loadKDString("请先保存或选择已经保存的数据执行此操作。", "ConvertSettingPlugin_35",
                    "fi-bcm-formplugin", new Object[0]));
        }
    }

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		// The grid's own delete is cancelled and replaced by a confirm dialog whose callback id is
		// the operate key; confirmCallBack then removes the rows and the stored records.
		if (e.getSource() instanceof DeleteEntry) {
			DeleteEntry delete = (DeleteEntry) e.getSource();
			String operateKey = delete.getOperateKey();
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operateKey, this);
			this.getView().showConfirm(ResManager.loadKDString("确认要删除选中的记录吗？", "ConvertSettingPlugin_14",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
	        case BAR_ADD_ENTRY_PLAN:
	        case INSERT_ENTRY:
		    	// New or inserted plan rows start with the model's default rate plan.
		    	int pIndex = getModel().getEntryCurrentRowIndex(PLAN_ENTRY);
		    	setDefaultPlan(pIndex);
		    	break;
		    case BAR_ADD_ENTRY:
		    	resetOrder("add");
		    	break;
		    case INSERT_ENTRY1:
		    	resetOrder("insert");
		    	break;
		    case COPYROW0:
		    	// A copied row is taken to be the last row and gets a fresh global id; otherwise
		    	// the copy would carry the source row's id and refresh and delete would treat it
		    	// as that stored record.
		    	getModel().setValue(SPECIALRATE_ID, GlobalIdUtil.genGlobalLongId(), getModel().getEntryRowCount(PLAN_ENTRY) - 1);
		    	break;
		    case COPYROW1:
		    	getModel().setValue(CONVERTFORMULA_ID, GlobalIdUtil.genGlobalLongId(), getModel().getEntryRowCount(CONVERT_FORMULA_ENTRY) - 1);
		    	break;
			default:
				break;
		}
		
    }

	/**
     * 转换公式重置执行顺序
     *
     * @param action add:新增一行，insert:插入一行
     */
    private void resetOrder(String action) {
        String entityName = CONVERT_FORMULA_ENTRY;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityName);
        // With one row there is nothing to order. Add gives the current row the highest order plus
        // one: existing orders 2 and 5 with the new row's 0 give 6.
        if (entryEntity.size() > 1) {
            if (Objects.equals("add", action)) {
                int max = 0;
                for (DynamicObject entry : entryEntity) {
                    int order = entry.getInt("executionorder1");
                    if (order > max) {
                        max = order;
                    }
                }
                int fIndex = getModel().getEntryCurrentRowIndex(entityName);
                getModel().setValue("executionorder1", max + 1, fIndex);

            } else if (Objects.equals("insert", action)) {
                // An inserted row takes the order of the row now below it, so the two rows share
                // that order value.
                int fIndex = getModel().getEntryCurrentRowIndex(entityName);
                DynamicObject insertedRow = getModel().getEntryRowEntity(entityName, fIndex + 1);
                getModel().setValue("executionorder1", insertedRow.getLong("executionorder1"), fIndex);
            }
        }
    }
    
    private void setDefaultPlan(int index) {
    	// The default plan id is cached per page after the first lookup and cleared when the model
    	// changes. When no member numbered RatePreset exists the row is left without a plan and
    	// nothing is cached, so the lookup repeats on the next row.
    	String exchangerate = getPageCache().get("default_exchangerate");
    	if (StringUtils.isBlank(exchangerate)) {
    		QFilter filter1 = new QFilter("model", "=", getModelId());
            QFilter filter2 = new QFilter("isexchangerate", "=", Boolean.valueOf(true));
            DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_entitymembertree", 
            		"id,name,number", new QFilter[] { filter1, filter2 });
            for (DynamicObject dd : dcs) {
            	//预设方案
            	if ("RatePreset".equals(dd.getString("number"))) {
            		getModel().setValue("plan", dd.get("id"), index);
            		getPageCache().put("default_exchangerate", dd.getString("id"));
            		return;
            	}
			}
    	} else {
    		getModel().setValue("plan", exchangerate, index);
    	}
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Expiry date fields fall through so the plan key sets the plan entry and the formula key
        // uses the formula entry. Custom-dimension slots (listcolumnap) and fixed member columns
        // (entity) are then routed by key prefix.
        String key = ((Control) evt.getSource()).getKey();
        String entryId = "";
        switch (key) {
            case CONVERT_FORMULA:
                openCvtFormula();
                break;
            case PLAN_EXPIRED_DATE:
                entryId = PLAN_ENTRY;
            case FORMULA_EXPIRED_DATE:
            	if (StringUtils.isBlank(entryId)) {
                    entryId = CONVERT_FORMULA_ENTRY;
                }
            	openExpiredDateF7(entryId, key);
            	break;
            default:
                break;
        }
        if (key.startsWith("listcolumnap")) {
            openCustomDimF7(key);
        }
        if (key.startsWith("entity")) {
            openDimF7(key);
        }

    }

    private void openDimF7(String key) {
    	if (0 == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        //体系id
        String modelId = String.valueOf(getModelId());
        // The number after the last underscore is the dimension sequence: entitymember_10 gives
        // 10, entitymember_1_1 gives 1 and entity_company_12 gives 12.
        int paramvalue = Integer.parseInt(key.substring(key.lastIndexOf('_') + 1));
        
        Map<String, Object> params = new HashMap<>();
        params.put("dimension", paramvalue + "");
        params.put("sign", key);
        params.put("KEY_MODEL_ID", modelId);
        String entryName;
        //特殊汇率关注折算前主体
        if (key.indexOf("1_1") > 0) {
        	entryName = PLAN_ENTRY;
		} else {
			entryName = CONVERT_FORMULA_ENTRY;
		}
        //当前行已选成员
    	int index = getModel().getEntryCurrentRowIndex(entryName);
    	// The current selection is passed under the column key so the dialog can preselect it.
    	Object data = getModel().getValue(key + "_hidden", index);
    	//如果已经选择了成员则带出
    	if (null != data && !"".equals(data)) {
    		params.put(key, data);
        }
        // The view's page cache gets the model and a blank year and period, and any entry under
        // this key is removed before the dialog opens.
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("yearNum", "");
        pageCache.put("periodId", "0");
        pageCache.put("KEY_MODEL_ID", modelId);
        pageCache.remove(key);
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_mulmemberf7_tem_ic");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParams(params);
        formParameter.setCaption(String.format(
        		ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
        		QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
        // The column key is the callback action id, which closedCallBack uses both as the field to
        // fill and to pick the entry.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formParameter);
    }

    private void openCustomDimF7(String key) {
    	if (0 == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
    	 //体系id
    	String modelId = String.valueOf(getModelId());
    	// The slot key maps to the control key cached by refreshUserDefineDim, such as M_UD1_20,
    	// whose last segment 20 is the dimension sequence; the slot must have been assigned before
    	// it can be clicked.
    	String ctrlKey = getPageCache().get(key);
    	int paramvalue = Integer.parseInt(ctrlKey.substring(ctrlKey.lastIndexOf('_') + 1));
        Map<String, Object> params = new HashMap<>(4);
        params.put("dimension", paramvalue + "");
        params.put("sign", ctrlKey);
        //当前行已选成员
        int index = getModel().getEntryCurrentRowIndex(CONVERT_FORMULA_ENTRY);
        Object data = getModel().getValue(key + "_hidden", index);
        //如果已经选择了成员则带出
        if (null != data && !"".equals(data)) {
            params.put(ctrlKey, data);
        }
        params.put("KEY_MODEL_ID", modelId);
        IPageCache pageCache = this.getView().getService(IPageCache.class);
        pageCache.put("yearNum", "");
        pageCache.put("periodId", "0");
        pageCache.put("KEY_MODEL_ID", modelId);
        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("bcm_mulmemberf7_tem_ic");
        formParameter.getOpenStyle().setShowType(ShowType.Modal);
        formParameter.setCustomParams(params);
        formParameter.setCaption(String.format(
        		ResManager.loadKDString("%s - 成员选择", "ConvertSettingPlugin_27", "fi-bcm-formplugin", new Object[0]),
        		QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
        // The callback id is the slot key, not the control key, so closedCallBack writes straight
        // into the slot column.
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        formParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formParameter);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both scenario pickers accept leaf members only; key2dim ties scenario2 to the scenario
        // dimension and is stored serialized under f7Key2Dim before initSingleMemberF7 runs.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        this.asMapF7toType(Collections.singletonList("scenario"), SingleF7TypeEnum.LEAF, map);
        this.asMapF7toType(Collections.singletonList("scenario2"), SingleF7TypeEnum.LEAF, map);
        Map<String, String> key2dim = new HashMap<>();
        key2dim.put("scenario2", "scenario");
        getPageCache().put("f7Key2Dim", toByteSerialized(key2dim));
        initSingleMemberF7(map);
        // The listener feeds beforeF7Select, which sets the rate plan caption.
        BasedataEdit source = (BasedataEdit) getControl("exchagerate");
        source.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // RPT应用隐藏折算差设置
   		if (ApplicationTypeEnum.RPT.appnum.equals(getBizAppId())) {
   			getView().setVisible(false, new String[] { "flexpanelap18", "cvtdiffaudittrial" });
   		}
        // The auto path starts as the default path text; loadStandard later sets the auto flag
        // from storage, and propertyChanged may replace the text.
        getModel().setValue(AUTO_PATH, ResManager.loadKDString("默认币EC->母币PC", "ConvertSettingPlugin_8",
                "fi-bcm-formplugin", new Object[0]));
    	String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(),MODEL);
    	//先隐藏自定义维度列
    	for (String field : dimcol) {
    		getView().setVisible(Boolean.FALSE, new String[] { field });
    	}
    	if (StringUtils.isBlank(modelId) || "0".equals(modelId)) {
    		return;
    	} else {
    		getModel().setValue(MODEL,modelId);
    		//初始化加锁
        	mutexControl();
        	// The lock is requested before the first load; the dirty flag is cleared afterwards
        	// because loading writes many fields.
        	initData();
        	getView().setVisible(false, BAR_ENABLE);
        	getModel().setDataChanged(false);
        	getModel().updateCache();
    	}
    }

    
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // A dirty page cancels the close and asks; confirmCallBack under save_confirm closes the
        // view itself afterwards.
        if (this.getModel().getDataChanged()) {
        	getView().showConfirm(ResManager.loadKDString("数据发生了变化，是否进行保存？",
											"ConvertSettingPlugin_29", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_confirm", this));
			e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items go to itemClick; formula, expiry date and every member column go to click,
        // which opens the matching dialog.
        addItemClickListeners("toolbarap", "advcontoolbarap2", "rate_tool");
        addClickListeners(CONVERT_FORMULA, PLAN_EXPIRED_DATE, FORMULA_EXPIRED_DATE);
        addClickListeners(dimcol);
		addClickListeners(MULTIPLE_MEMBER_AP);
		addClickListeners(FORMULA_MULTIPLE_MEMBER_AP_IF);
    }


    private void openCvtFormula() {
    	if (0 == getModelId()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The dialog gets the model id and the row's stored encoded formula; it returns a
        // serialized pair under the CvtFormula callback, whose first part becomes the hidden
        // encoded formula and second the display text.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_convertformula_edit");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
    	int index = getModel().getEntryCurrentRowIndex(CONVERT_FORMULA_ENTRY);
    	Object formula = getModel().getValue("convertformula_hidden", index);
    	//如果已经设置了公式则带出
        if (null != formula && StringUtils.isNotBlank(String.valueOf(formula))) {
        	formShowParameter.setCustomParam("formula", formula);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "CvtFormula");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }
    
    private void openExpiredDateF7(String entryId, String key) {
    	long modelIdl = getModelId();
    	if (0 == modelIdl) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ConvertSettingPlugin_9",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_expire_date_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("有效期间", "ConvertSettingPlugin_28",
                "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelIdl);
        // The entry key is sent along so the ExpiredDate callback can tell which entry the result
        // belongs to; the current hidden JSON is passed as effective for preselection.
        formShowParameter.setCustomParam("entryId", entryId);
    	int index = getModel().getEntryCurrentRowIndex(entryId);
    	Object data = getModel().getValue(key + "_hidden", index);
    	//如果已经设置了有效期间则带出
        if (!StringUtils.isEmpty(String.valueOf(data))) {
        	formShowParameter.setCustomParam("effective", data);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, "ExpiredDate");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    @SuppressWarnings("unchecked")
	@Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object result = closedCallBackEvent.getReturnData();
        // A dialog closed without returning data changes nothing.
        if (null == result) {
            return;
        } 
        String key = closedCallBackEvent.getActionId();
        switch (key) {
            // 转换公式
            case "CvtFormula":
            	// The pair's first part is the encoded formula kept in the hidden field and the
            	// second the display text; IS_TEMPLET_UPDATE marks the row so saving rewrites its
            	// template cells.
            	Pair<String, String> formula = (Pair<String, String>) deSerializedBytes(String.valueOf(result));
            	int entryIndex = getModel().getEntryCurrentRowIndex(CONVERT_FORMULA_ENTRY);
            	getModel().setValue("convertformula", formula.p2, entryIndex);
            	getModel().setValue(CONVERT_FORMULA + "_hidden", formula.p1, entryIndex);
            	getModel().setValue(IS_TEMPLET_UPDATE, 1, entryIndex);
                break;
            case "ExpiredDate":
            	// The result is a JSON object with entryId, display text and effective JSON in the
            	// same key form that showEffective writes.
            	String data = (String) deSerializedBytes(String.valueOf(result));
            	JSONObject obj = JSON.parseObject(data);
            	String entryId = obj.getString("entryId");
            	int index = getModel().getEntryCurrentRowIndex(entryId);
            	if (PLAN_ENTRY.equals(entryId)) {
					getModel().setValue(PLAN_EXPIRED_DATE, obj.get("text"), index);
					getModel().setValue(PLAN_EXPIRED_DATE + "_hidden", obj.getString("effective"), index);
				} else {
					getModel().setValue(FORMULA_EXPIRED_DATE, obj.get("text"), index);
					getModel().setValue(FORMULA_EXPIRED_DATE + "_hidden", obj.getString("effective"), index);
				}
            default:
                break;
        }
        // Member dialogs return a collection whose rows hold number, name, id, scope and parent id
        // at positions 2 to 6; each becomes a map in the hidden JSON, and the names joined by
        // buildPageViewShowName become the display text.
        if (key.startsWith("entity")
				|| key.startsWith("listcolumnap")) {
			DynamicObjectCollection doc = (DynamicObjectCollection) result;
			String actionId = closedCallBackEvent.getActionId();
			StringBuilder showName = new StringBuilder();
			String entryName;
			//特殊汇率关注折算前主体
			if (actionId.indexOf("1_1") > 0) {
	        	entryName = PLAN_ENTRY;
			} else {
				entryName = CONVERT_FORMULA_ENTRY;
			}
			int index = getModel().getEntryCurrentRowIndex(entryName);
			if (!doc.isEmpty()) {
				List<Map<String, String>> list = new ArrayList<>(doc.size());
				for (DynamicObject dy : doc) {
					Map<String, String> map = new HashMap<>();
					map.put("id", dy.get(4).toString());
					map.put("scope", dy.get(5).toString());
					map.put("number", dy.get(2).toString());
					map.put("name", dy.get(3).toString());
					map.put("pid", dy.get(6).toString());
					buildPageViewShowName(showName, dy.get(3).toString(), dy.getInt(5));
					list.add(map);
				}
				// The trailing comma left by buildPageViewShowName is cut. Example: A with range
				// VALUE_10 and B with another range build "A,B的<range name>," and display
				// "A,B的<range name>".
				getModel().setValue(actionId, showName.substring(0, showName.length() - 1), index);
				getModel().setValue(actionId + "_hidden", JSON.toJSONString(list), index);
			} else {
				// An empty selection clears both fields and the cache entry under the column key.
				getModel().setValue(actionId, "", index);
				getModel().setValue(actionId + "_hidden", "", index);
				getPageCache().remove(actionId);
			}
		}
    }

	/**
	 * 特殊汇率-构造显示的成员
	 * 
	 * @param showName
	 * @param name
	 * @param val
	 */
	private void buildPageViewShowName(StringBuilder showName, String name, int val) {
		// VALUE_10 shows the bare name; every other range appends the localized connector and the
		// range name. Each piece ends with a comma that callers strip.
		if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
			showName.append(name).append(',');
		} else {
			showName
					.append(name).append(
							ResManager.loadKDString("的", "ConvertSettingPlugin_16", "fi-bcm-formplugin", new Object[0]))
					.append(RangeEnum.getRangeByVal(val).getName())
					.append(',');
		}
	}
    
    /**
     * 刷新自定义维度
     */
    private void refreshUserDefineDim(){
        // The three optional system columns are hidden first and shown again only for dimensions
        // the model has under sequence 11, 13 or 17 whose member model is not the user-defined
        // tree; the control key is rebuilt as entitymember_ plus the sequence.
        for (String ifField : FORMULA_MULTIPLE_MEMBER_AP_IF) {
    		getView().setVisible(Boolean.FALSE, new String[] { ifField });
        }
        DynamicObjectCollection ifDims = QueryServiceHelper.query("bcm_dimension",
                "id,name,fieldmapped,membermodel,number,dseq",
                new QFBuilder().add("model", "=", getModelId())
                		.add("dseq", "in", new Integer[] {11, 13, 17}).toArray(), "dseq");
        for (DynamicObject dimension : ifDims) {
            if (!"bcm_userdefinedmembertree".equals(dimension.getString("membermodel"))) {
                String key = "entitymember_" + dimension.getString("dseq");
                getView().setVisible(Boolean.TRUE, new String[] { key });
            }
        }
        JSONArray dims;
        // The custom dimension list is cached as JSON per page; propertyChanged drops it on a
        // model change so getUserDefineDim queries afresh.
        if (getPageCache().get("userDefineDim") != null) {
            dims = SerializationUtils.fromJsonString(getPageCache().get("userDefineDim"), JSONArray.class);
        } else {
            dims = getUserDefineDim();
        }
        getView().setVisible(Boolean.FALSE, dimcol );
        // Dimensions fill the slots in sequence order: the i-th custom dimension takes dimcol[i],
        // gets its name as caption and its control key cached under the slot. Example: member
        // model M, number UD1 and sequence 20 give M_UD1_20.
        for (int i = 0; i < dims.size(); i++) {
            JSONObject dim = dims.getJSONObject(i);
            String ctrlKey = dim.getString("membermodel") + '_' + dim.getString("number") + '_' 
            		+ dim.getIntValue("dseq");
            getPageCache().put(dimcol[i], ctrlKey);
            TextEdit edit = (TextEdit)getView().getControl(dimcol[i]);
            edit.setCaption(new LocaleString((String)dim.get("name")));
            getView().setVisible(Boolean.TRUE, new String[] {dimcol[i] });
        }
    }

    /**
     * Used when a model has no base setting yet: picks the member numbered RatePreset as rate plan
     * and caches it as default, sets the audit-trail mode to 1 and presets both audit-trail
     * members; loadData then saves these defaults.
     */
    public void selectDefaultRate() {
        QFilter filter1 = new QFilter("model", "=", getModelId());
        QFilter filter2 = new QFilter("isexchangerate", "=", Boolean.valueOf(true));
        DynamicObject[] dcs = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,name,number", new QFilter[] { filter1, filter2 });
        for (DynamicObject dd : dcs) {
        	if ("RatePreset".equals(dd.getString("number"))) {
        		getModel().setValue("exchagerate", dd.get("id"));
        		getPageCache().put("default_exchangerate", dd.getString("id"));
        		break;
        	}
		}
        getModel().setValue("radio_convertaudittrial", "1");
        setDefaultConvertAudittrial();
        setDefaultCvtDiffAudittrial();
    }
    
    /**预设[折算差]审计线索**/
    private void setDefaultCvtDiffAudittrial() {
        // Presets the translation-difference member to the model's audit-trail member numbered
        // TraDif, skipping shared storage copies; nothing is set when it is absent.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("number", "=", "TraDif");
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObject traDif = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", qf.toArray());
        if (traDif != null) {
        	 getModel().setValue("cvtdiffaudittrial", traDif.get("id"));
        }
    }
    
    /**预设[折算目标]审计线索**/
    private void setDefaultConvertAudittrial() {
        // Same lookup for the member numbered EntityInput, used as the translation target member.
        QFBuilder qf = new QFBuilder("model", "=", getModelId());
        qf.add("number", "=", "EntityInput");
        qf.add("storagetype", "!=", StorageTypeEnum.SHARE.index);
        DynamicObject entityinput = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id", qf.toArray());
        if (entityinput != null) {
        	getModel().setValue("convertaudittrial", entityinput.get("id"));
        }
    }
    
    /**
     * Non-system dimensions of the model, sorted by sequence, become JSON objects cached under
     * userDefineDim before being returned, so refreshUserDefineDim reuses them until the model
     * changes.
     */
    private JSONArray getUserDefineDim() {
        Long modelId = getModelId();
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                                                                "id,name,fieldmapped,membermodel,number,dseq",
                                                                new QFBuilder()
                                                                    .add("model",
                                                                         "=",modelId)
                                                                    .add("issysdimension",
                                                                        "=","0")
                                                                    .toArray(),
                                                                "dseq");
        JSONArray dimlist = new JSONArray();
        for (DynamicObject dim : dims) {
            JSONObject dimmap = new JSONObject();
            dimmap.put("field", dim.getString("fieldmapped"));
            dimmap.put("id", dim.getString("id"));
            dimmap.put("name", dim.getString("name"));
            dimmap.put("membermodel", dim.getString("membermodel"));
            dimmap.put("number", dim.getString("number"));
            dimmap.put("dseq", dim.getInt("dseq"));
            dimlist.add(dimmap);
        }
        getPageCache().put("userDefineDim",SerializationUtils.toJsonString(dimlist));
        return dimlist;
    }

    /**
     * 加载折算数据
     */
    private boolean loadData(String formula) {
    	// The base setting is the model's record with scenario 0. When none exists the defaults
    	// are chosen and saved at once, so later loads find a record.
    	DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula",
    			"id,model,convertaudittrial", new QFBuilder("model", "=", getModelId())
    			.add("scenario", "=", 0).toArray());
    	if (null != standard) {
    		Object id = standard.get("id");
    		loadStandard(id);
    	} else {
            selectDefaultRate();
            saveStandard();
    	}
        // Column visibility is recomputed from the loaded mode and model before rows load. The
        // argument then picks what to reload: "1" special rates only, "2" formulas only, anything
        // else both; the method returns true in every case.
        setAuditTrailColVisible();
        setChangeTypeColVisible();
        //刷新指定的数据
        if ("1".equals(formula)) {
        	loadSpecialRate();	
		} else if ("2".equals(formula)) {
			loadSpecialeffective();					
		} else {
			loadSpecialRate();
			loadSpecialeffective();			
		}
    	return true;
    }
    
    private void loadStandard(Object id) {
        // Radio values, rate plan and auto flag are copied from the stored record. Mode 1 enables
        // the target member field and falls back to the EntityInput default when none is stored;
        // any other mode disables it. A missing difference member falls back to TraDif.
        DynamicObject baseCvtFormula = BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_basecvtformula",
                "id, balance, profitloss, rights , exchangerate,isautoconvert, convertmodel, convertaudittrial, cvtdiffaudittrial");
        getModel().setValue("balance_radio", baseCvtFormula.getInt("balance"));
        getModel().setValue("profitloss_radio", baseCvtFormula.getInt("profitloss"));
        getModel().setValue("rights_radio", baseCvtFormula.getInt("rights"));
        if (baseCvtFormula.get("exchangerate") != null) {
            getModel().setValue("exchagerate", baseCvtFormula.get("exchangerate"));
        }
        getModel().setValue("radio_convertaudittrial", baseCvtFormula.getString("convertmodel"));
        //预设数据 原折算目标
        if (baseCvtFormula.getString("convertmodel").equals("1")) {
        	getView().setEnable(Boolean.valueOf(true), new String[] { "convertaudittrial" });
        	if (baseCvtFormula.get("convertaudittrial") != null) {
                getModel().setValue("convertaudittrial", baseCvtFormula.get("convertaudittrial"));
        	} else {
        		setDefaultConvertAudittrial();
        	}
		} else {
			getView().setEnable(Boolean.valueOf(false), new String[] { "convertaudittrial" });
		}
        if (baseCvtFormula.get("cvtdiffaudittrial") != null) {
            getModel().setValue("cvtdiffaudittrial", baseCvtFormula.get("cvtdiffaudittrial"));
        } else {
        	setDefaultCvtDiffAudittrial();
        }
		getModel().setValue(ConvertSettingPlugin.IS_AUTO_CONVERT, baseCvtFormula.get(ConvertSettingPlugin.IS_AUTO_CONVERT));
    }
   
    /**
     * 加载特殊汇率
     */
    private void loadSpecialRate() {
    	// Each stored special rate fills one row, counted from row zero of the entry that initData
    	// or initDataDelete has just emptied.
    	DynamicObject[] specialrates = BusinessDataServiceHelper.load("bcm_specialrate",
    			(StringUtils.join(SPECIALRATE_COLUM, ",")),
              	new QFBuilder().add("model", "=", getModelId()).toArray());
    	if (ArrayUtils.isNotEmpty(specialrates)) {
    		getModel().batchCreateNewEntryRow(PLAN_ENTRY, specialrates.length);
    		int index = 0;
    		for (DynamicObject entry : specialrates) {
    			//存放当前纪录Id
    			getModel().setValue(SPECIALRATE_ID, entry.get("id"), index);
    			getModel().setValue("plan", entry.get("exchangerate"), index);
    			getModel().setValue("scenario", entry.get("scenario"), index);
    			getModel().setValue("executionorder", entry.get("executionorder"), index);
    			getModel().setValue("description", entry.get("description"), index);
    			getModel().setValue("isautoconvert1", entry.get("isautoconvert"), index);
    			getModel().setValue("status", entry.get("status"), index);
    			DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
    			if (null != entryentitys && !entryentitys.isEmpty()) {
    				// Entity members are sorted by member id and loaded in one query; property ids
    				// are collected for a second query of property values.
    				entryentitys.sort(Comparator.comparing(e -> e.getString("memberid")));
    				List<String> mids = entryentitys.stream().map(e -> e.getString("memberid")).collect(Collectors.toList());
    				Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), 
    						"name, number", new QFBuilder("id", "in", LongUtil.toLongList(mids)).toArray());
    				List<Long> pids = entryentitys.stream().map(e -> {
    					DynamicObject prop = e.getDynamicObject("propertyid");
						if (prop != null) {
							return prop.getString("id");
						}
    					return "";
    				}).filter(StringUtils::isNotBlank).map(Long::valueOf).collect(Collectors.toList());
    				Map<Object, DynamicObject> props = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", 
    						"id,name, number,propertyid", new QFBuilder("model", "=", getModelId())
    						.and("propertyid", "in", pids).toArray());
    				StringBuilder showName = new StringBuilder();
					ArrayList<HashMap<String, String>> list = new ArrayList<>(entryentitys.size());
    				for (DynamicObject entity : entryentitys) {
    					HashMap<String, String> map = new HashMap<>();
    					long memberId = entity.getLong("memberid");
    					// 根据属性id回显
    					if (entity.get("propertyid") != null) {
							if (props.get(memberId) == null) {
								continue;
							}
	        				map.put("pid", entity.getDynamicObject("propertyid").getString("id"));
						}
    					// 可能是属性，可能是成员
    					map.put("id", String.valueOf(memberId));
    					map.put("scope", entity.getString("membbound"));
    					// Number and name come from the entity member when one matches, otherwise
    					// from the property value, otherwise empty.
    					map.put("number", Optional.ofNullable(members.get(memberId))
    							.map(member -> member.getString("number"))
    							.orElseGet(() -> Optional.ofNullable(props.get(memberId))
														.map(member -> member.getString("number"))
														.orElse("")));
						map.put("name", Optional.ofNullable(members.get(memberId))
    							.map(member -> member.getString("name"))
    							.orElseGet(() -> Optional.ofNullable(props.get(memberId))
														.map(member -> member.getString("name"))
														.orElse("")));
						buildPageViewShowName(showName, map.get("name"), entity.getInt("membbound"));
						list.add(map);
					}
	                // The display text drops its last comma; the hidden JSON holds maps of the
	                // same shape that closedCallBack writes, so saveSpecialRate reads loaded and
	                // edited rows alike.
	                getModel().setValue
	                ("entitymember_1_1", 
	                		showName.length() > 0? showName.substring(0, showName.lastIndexOf(",")): ""
	                		, index);
	                getModel().setValue("entitymember_1_1" + "_hidden", JSON.toJSONString(list), index);
    			}
    			DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
    			if (null != effectives) {
    				// Effective periods go through showEffective into the plan expiry fields of
    				// this row.
    				showEffective(PLAN_EXPIRED_DATE, effectives, index);					
				}
    			index++;
    		}
    	}
	}

	/**
	 * 显示有效期间
	 * 
	 * @param entryId
	 * @param effectives
	 * @param index
	 */
	private void showEffective(String entryId, DynamicObjectCollection effectives, int index) {
		// Effective rows are grouped by seq and visited in string order of seq. Each group becomes
		// one hidden-map key seq@yearId@applytype@yearscope, with null when no year, mapped to its
		// non-zero period ids; collectEffective parses the same key when saving.
		if (effectives.isEmpty()) {
			return;
		}
		Map<String, List<DynamicObject>> eMap = effectives.stream()
				.collect(Collectors.groupingBy(o -> groupBySeq(o)));
		TreeMap<String, List<DynamicObject>> treeMap = new TreeMap<>(eMap);
		Map<String, Set<Long>> effectivedata = new TreeMap<>();
		StringBuilder str = new StringBuilder();
		for (Map.Entry<String, List<DynamicObject>> effectiveEntry : treeMap.entrySet()) {
			List<DynamicObject> es = effectiveEntry.getValue();
			//先按照期间排序
			es.sort(Comparator.comparing(e -> e.getDynamicObject("effectiveperiod").getString("name")));
			Set<Long> periodIds = new HashSet<>();
			//有可能只选择了年，没有选择期间
			periodIds = es.stream()
		                  .filter(ef -> null != ef.getDynamicObject("effectiveperiod") 
		                		  && 0 != ef.getDynamicObject("effectiveperiod").getLong("id"))
		                  .map(e -> e.getDynamicObject("effectiveperiod").getLong("id"))
		                  .collect(Collectors.toSet());
			// The first row of a group supplies year, apply type and year scope; collectEffective
			// writes the same values on every row of one key.
			DynamicObject effective = es.get(0);
			effectivedata.put(effectiveEntry.getKey()
							+ "@" + Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
							.map(year -> year.getString("id"))
							.orElse("null")
							+ "@" + effective.getString("applytype")
							+ "@" + effective.getString("yearscope"), periodIds);
			//设置为适用或者不适用
			str.append("1".equals(effective.getString("applytype")) 
					? ResManager.loadKDString("适用", "ConvertSettingPlugin_17", "fi-bcm-formplugin", new Object[0])
					: ResManager.loadKDString("不适用", "ConvertSettingPlugin_18", "fi-bcm-formplugin", new Object[0]));
			//设置年
			str.append(Optional.ofNullable(effective.getDynamicObject("effectiveyear"))
					.map(year -> year.getString("name"))
					.orElse(""));
			//设置其他类型
			str.append(YearScopeEnum.getEnumByType(effective.getString("yearscope")).getName());
			if (!periodIds.isEmpty()) {
				//设置期间
				for (DynamicObject esp: es) {
					DynamicObject effectiveperiod = esp.getDynamicObject("effectiveperiod");
					str.append(effectiveperiod.getString("name"));
				}
			} else {
				//所有期间
				str.append(ResManager.loadKDString("所有期间", "ConvertSettingPlugin_19", "fi-bcm-formplugin", new Object[0]));
			}
			str.append(';');
		}
		// Display text goes to the field and the key-to-periods map, as JSON, to its hidden twin.
		getModel().setValue(entryId, str.toString(), index);
		getModel().setValue(entryId + "_hidden", JSON.toJSONString(effectivedata), index);
	}
    
    /**
     * Grouping keys for showEffective (seq) and loadSpecialeffective (dimension number).
     */
    private String groupBySeq(DynamicObject o) {
        return o.getString("seq");
    }
    
    private String groupByDimnum(DynamicObject o) {
        return o.getString("dimensionnum");
    }
    
    /**
     * 加载转换公式
     */
    private void loadSpecialeffective() {
        // Clears and rebuilds the formula entry from stored formulas; index starts at the row
        // count after clearing, which is zero.
        getModel().deleteEntryData(CONVERT_FORMULA_ENTRY);
        QFilter[] filter = new QFBuilder().add("model", "=", getModelId()).toArray();
        DynamicObject[] formulas = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
        		(StringUtils.join(USERDEFCVTFORMULA_COLUM, ",")),
        		filter);
        if (!ArrayUtils.isEmpty(formulas)) {
            int index = getModel().getEntryRowCount(CONVERT_FORMULA_ENTRY);
            getModel().batchCreateNewEntryRow(CONVERT_FORMULA_ENTRY, formulas.length);
            // Formulas linked to a template are collected as formula id and template id pairs and
            // cached as JSON under CONVERTFORMULA_ID; saveSpecialConvertFormula compares that list
            // with the rows at save time to find linked formulas that were removed.
            List<ConvertFormula> allIds = new ArrayList<>();
            for (DynamicObject entry : formulas) {
                getModel().setValue("executionorder1", entry.get("executionorder"), index);
                getModel().setValue("description1", Optional.ofNullable(entry.get("description")).orElse(""), index);
                getModel().setValue("scenario2", entry.get("scenario"), index);
                getModel().setValue(CONVERTFORMULA_ID, entry.getLong("id"), index);
                getModel().setValue("status1", entry.get("status"), index);
                //模板
                if (null != entry.get("template") 
                		&& 0 != entry.getDynamicObject("template").getLong("id")) {
					getModel().setValue("template", entry.get("template"), index);
					allIds.add(new ConvertFormula(entry.getLong("id"), entry.getDynamicObject("template").getLong("id")));
				}
                // cvtformulaechoed holds the encoded formula; transFormula turns it into display
                // text while the encoded form stays in the hidden field for editing and saving.
                String cvtformulaechoed = entry.getString("cvtformulaechoed");
                if (StringUtils.isNotBlank(cvtformulaechoed)) {
                    getModel().setValue("convertformula", transFormula(cvtformulaechoed), index);
                    getModel().setValue(CONVERT_FORMULA + "_hidden", cvtformulaechoed, index);
                }
            	DynamicObjectCollection entryentitys = entry.getDynamicObjectCollection("entryentity");
        		if (null != entryentitys && !entryentitys.isEmpty()) {
        			// Stored member rows are grouped by dimension number, and the model's
        			// dimensions for those numbers are fetched in one call.
        			Map<String, List<DynamicObject>> map = entryentitys.stream()
        					.collect(Collectors.groupingBy(o -> groupByDimnum(o)));
        			DynamicObject[] dims = QueryDimensionServiceHelper
        					.getMoreMsgByNumber(getModelId(), new ArrayList<>(map.keySet()));
        			for (DynamicObject dimension : dims) {
        				if (null != dimension) {
        					String entityId = "";
        					String dimNumer = dimension.getString("number");
        					//判断多成员控件是哪个维度的控件
        					for (Map.Entry<String, String> m : MULTIPLE_MEMBER_NUMBER_MAP.entrySet()) {
        						if (m.getValue().equals(dimNumer)) {
        							entityId = m.getKey();
        							break;
        						}
        					}
        					if (StringUtils.isBlank(entityId)) {
        						for (String dimcolKey : dimcol) {
        							String ctrlKey = getPageCache().get(dimcolKey);
        							if (StringUtils.isNotBlank(ctrlKey)) {
        								String[] c = ctrlKey.split("_");
                            			String temp = c[c.length - 2];
        								if (temp.equals(dimNumer)) {
        									entityId = dimcolKey;
                							break;
        								}
        							}
        						}
        					}
        					if (StringUtils.isNotBlank(entityId)) {
        						List<DynamicObject> dimList = map.get(dimNumer);
        						ArrayList<HashMap<String, String>> list = new ArrayList<>(dimList.size());
        						StringBuilder showName = new StringBuilder();
        						List<String> membernums = dimList.stream().map(dd -> dd.getString("membernum")).collect(Collectors.toList());
        						// Members are loaded from the column's tree, or the user-defined
        						// tree for custom slots, filtered by dimension, model and the
        						// stored numbers.
        						Map<Object, DynamicObject> members = BusinessDataServiceHelper
            							.loadFromCache(Optional.ofNullable(MULTIPLE_MEMBER_AP_MAP.get(entityId))
            							.orElse("bcm_userdefinedmembertree"),
                        				"id,name, number",
                        				new QFBuilder("dimension", "=", dimension.getLong("id"))
                        				.and("model", "=", getModelId())
                        				.and("number", "in", membernums)
                        				.toArray());
        						for (DynamicObject dimMember : dimList) {
        							HashMap<String, String> dm = new HashMap<>();
        							DynamicObject member;
        							// 根据属性id回显
        		        			if (dimMember.get("propertyvalue") != null) {
        		        				member = dimMember.getDynamicObject("propertyvalue");
        		        				dm.put("id", member.getString("id"));
        		        				dm.put("pid", member.getString("id"));
        							} else {
        								member = getDimMemberFromCacheMap(members, dimMember.getString("membernum"));
        								if (member == null) {
											continue;
        								}
										dm.put("id", member.getString("id"));
                					}
        		        			dm.put("scope", dimMember.getString("membbound"));
        		        			dm.put("number", dimMember.getString("membernum"));
        		        			dm.put("name", member.getString("name"));
        		        			buildPageViewShowName(showName, dm.get("name"), dimMember.getInt("membbound"));
        		        			list.add(dm);
        						}
        	                	getModel().setValue(entityId, 
        	                			showName.length() > 0 ? showName.substring(0, showName.length() - 1) : ""
        	                			, index);
        	                	getModel().setValue(entityId + "_hidden", JSON.toJSONString(list), index);
        					}
        				}
        			}
        		}
        		DynamicObjectCollection effectives = entry.getDynamicObjectCollection("effective");
        		if (null != effectives) {
        			showEffective(FORMULA_EXPIRED_DATE, effectives, index);						
				}
        		index++;
            }
        	// The cached links are what saveSpecialConvertFormula later diffs against.
        	getPageCache().put(CONVERTFORMULA_ID, JSON.toJSONString(allIds));
        }
    }
    
	private void setAuditTrailColVisible() {
		// The audit-trail member column of the formula grid shows only in mode 2 and when
		// isExistAuditTrailDimension passes for the model.
		EntryGrid entryGrid = this.getView().getControl(CONVERT_FORMULA_ENTRY);
		boolean isShowAuditTrailColumn = "2".equals(getModel().getValue("radio_convertaudittrial"))
				&& isExistAuditTrailDimension(getModelId());
		entryGrid.setColumnProperty("entitymember_9", "visible", isShowAuditTrailColumn);
	}
	
	private void setChangeTypeColVisible() {
		// The change-type column follows isExistChangeTypeDimension for the model.
		EntryGrid entryGrid = this.getView().getControl(CONVERT_FORMULA_ENTRY);
		Boolean isShowCTColumn = isExistChangeTypeDimension(getModelId());
		entryGrid.setColumnProperty("entitymember_10", "visible", isShowCTColumn);
	}
	
	/**
	 * 从缓存map中找到对应的维度
	 * 
	 * @param members
	 * @param dimNumer
	 * @return
	 */
	private DynamicObject getDimMemberFromCacheMap(Map<Object, DynamicObject> members, String dimNumer) {
		// Linear scan by member number; the first match wins and null means no member has that
		// number.
		for (Map.Entry<Object, DynamicObject> entry : members.entrySet()) {
			if (dimNumer.equals(entry.getValue().getString("number"))) {
				return entry.getValue();
			}
		}
		return null;
	}
	
	/**
	 * 保存基础折算设置
	 */
	private void saveStandard() {
		// Without a model nothing is written. The model's scenario-0 record is deleted, then
		// looked up again; a new object is created when none is found, otherwise the stored one is
		// loaded. Every field, creator and creation time included, is then set from the form and
		// the current user and time before saving.
		DynamicObject baseCvtFormula = null;
		long modelId = getModelId();
		if (modelId != 0) {
	    	DeleteServiceHelper.delete("bcm_basecvtformula",
					new QFBuilder().add("model", "=", modelId)
					.add("scenario", "=", 0).toArray());
			DynamicObject standard = QueryServiceHelper.queryOne("bcm_basecvtformula",
	    			"id,model", new QFBuilder().add("model", "=", modelId)
	    			.add("scenario", "=", 0).toArray());
			if (null == standard) {
				 baseCvtFormula = BusinessDataServiceHelper.newDynamicObject("bcm_basecvtformula");
			} else {
				baseCvtFormula = BusinessDataServiceHelper.loadSingle(standard.get("id"), "bcm_basecvtformula");
			}
		}
		if (baseCvtFormula != null) {
			String userId = RequestContext.get().getUserId();
			Date time = TimeServiceHelper.now();
			baseCvtFormula.set("model", getModel().getValue(MODEL));
			baseCvtFormula.set("creator", userId);
			baseCvtFormula.set("createtime", time);
			baseCvtFormula.set("modifier", userId);
			baseCvtFormula.set("modifytime", time);
			baseCvtFormula.set("balance", getModel().getValue("balance_radio"));
			baseCvtFormula.set("profitloss", getModel().getValue("profitloss_radio"));
			baseCvtFormula.set("rights", getModel().getValue("rights_radio"));
			baseCvtFormula.set("exchangerate", getModel().getValue("exchagerate"));
			baseCvtFormula.set("isautoconvert", getModel().getValue(ConvertSettingPlugin.IS_AUTO_CONVERT));
			baseCvtFormula.set("convertmodel", getModel().getValue("radio_convertaudittrial"));
			baseCvtFormula.set("convertaudittrial", getModel().getValue("convertaudittrial"));
			baseCvtFormula.set("cvtdiffaudittrial", getModel().getValue("cvtdiffaudittrial"));
			SaveServiceHelper.save(new DynamicObject[]{baseCvtFormula});
			}
	}
	
	/**
	 * 保存特殊折算设置
	 */
	private boolean saveSpecialRate() {
		// Validation runs before anything is deleted, so a failing check leaves stored rates
		// intact and returns false to actionSave, which rolls back. Then all of the model's
		// special rates are deleted and every row is written as a new record.
		DynamicObjectCollection specialRates = this.getModel().getEntryEntity(PLAN_ENTRY);
		if (!checkSpecialRate(specialRates)) {
			return false;
		}
		DynamicObject[] array = new DynamicObject[specialRates.size()];
		//删除该模型下的数据重新保存
        DeleteServiceHelper.delete("bcm_specialrate", new QFilter("model", "=", getModelId()).toArray());
		int index = 0;
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		for (DynamicObject specialrate : specialRates) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_specialrate");
			object.set("exchangerate", specialrate.get("plan"));
            object.set("scenario", specialrate.get("scenario"));
            object.set("executionorder", specialrate.get("executionorder"));
            object.set("description", specialrate.get("description"));
            object.set("isautoconvert", specialrate.get("isautoconvert1"));
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			object.set("model", getModelId());
			object.set("status", specialrate.get("status"));
			if (StringUtils.isNotBlank(PLAN_EXPIRED_DATE)) {
				String effectiveData = specialrate.getString(PLAN_EXPIRED_DATE + "_hidden");
				collectEffective(effectiveData, object);
			} 
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			DynamicObjectType type = dimCollection.getDynamicObjectType();
        	// Special-rate members are stored against the model's Entity system dimension, looked
        	// up by number; each hidden map becomes one entry row with member id, scope and, for
        	// property values, the property id.
        	String filtervalue = specialrate.getString("entitymember_1_1_hidden");
    		if (StringUtils.isNotEmpty(filtervalue)) {
    			@SuppressWarnings("unchecked")
    			List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
    					.fromJsonString(filtervalue, List.class);
    			DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id", 
    					new QFBuilder().add("model", "=", getModelId())
    					.add("issysdimension", "=", "1")
    					.add("number", "=", DimTypesEnum.ENTITY.getNumber()).toArray());
    			for (Map<String, String> map : membColl) {
    				DynamicObject dimObject = new DynamicObject(type);
    				dimObject.set("memberid", map.get("id"));
    				dimObject.set("membbound", map.get("scope"));
    				dimObject.set("dimension", dim.get("id"));
    				if (StringUtils.isNotBlank(map.get("pid"))) {
    					dimObject.set("propertyid", map.get("pid"));
					}
    				dimCollection.add(dimObject);
    			}
    		}
			array[index] = object;
			index++;
		}
        SaveServiceHelper.save(array);
        return true;
	}
	
	/**
	 * 校验
	 * @param specialRates
	 * @return
	 */
	private boolean checkSpecialRate(DynamicObjectCollection specialRates) {
		// Each row needs an order of at least 1, a rate plan, and at least one of scenario,
		// effective period or entity member; a period or member counts only when both its text and
		// hidden JSON are filled. The first failing row shows a message and ends the check.
		for (DynamicObject specialRate : specialRates) {
			int order = specialRate.getInt("executionorder");
			//执行顺序
			if (order < 1) {
				 getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的执行顺序不能为空且必须大于0。",
						 "ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				 return false;
			}
			boolean entryFlag = null == specialRate.getDynamicObject("scenario")
					&& (StringUtils.isBlank(specialRate.getString(PLAN_EXPIRED_DATE + "_hidden")) 
					|| StringUtils.isBlank(specialRate.getString(PLAN_EXPIRED_DATE)))
					&& (StringUtils.isBlank(specialRate.getString("entitymember_1_1_hidden"))
			      		|| StringUtils.isBlank(specialRate.getString("entitymember_1_1")));
			if (entryFlag) {
				getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的成员维度不能全为空。", 
										"ConvertSettingPlugin_21", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
			Object plan = specialRate.get("plan");
			if (null == plan) {
				getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置的汇率方案不能为空。",
						"ConvertSettingPlugin_22", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}
	
	/**
	 * 校验
	 * @param convertFormulas
	 * @return
	 */
	private boolean checkSpecialConvertFormula(DynamicObjectCollection convertFormulas) {
		// Every member column except entitymember_1_1 is checked. A row fails when its order is
		// below 1, or when scenario, effective period and every member column are all empty.
		List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<>(Arrays.asList(MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		entryIds = entryIds.stream().filter(entryId -> !("entitymember_1_1".equals(entryId))).collect(Collectors.toList());
		for (DynamicObject convertFormula : convertFormulas) {
			int order = convertFormula.getInt("executionorder1");
			//执行顺序
			if (order < 1) {
				 getView().showTipNotification(ResManager.loadKDString("设置有误，高级折算配置或者特殊折算公式的执行顺序不能为空且必须大于0。",
						 "ConvertSettingPlugin_20", "fi-bcm-formplugin", new Object[0]));
				 return false;
			}
			boolean entryFlag2 = null == convertFormula.getDynamicObject("scenario2") 
					&& (StringUtils.isBlank(convertFormula.getString(FORMULA_EXPIRED_DATE + "_hidden"))
					|| StringUtils.isBlank(convertFormula.getString(FORMULA_EXPIRED_DATE)));
			for (String entryKey : entryIds) {
				// The flag stays true only while each column checked so far is empty, so one
				// filled column clears it.
				entryFlag2 = entryFlag2 && checkHiddenValue(entryKey, convertFormula); 
			}
			if (entryFlag2) {
				getView().showTipNotification(ResManager.loadKDString("设置有误，特殊折算公式的成员维度不能全为空", 
						"ConvertSettingPlugin_23", "fi-bcm-formplugin", new Object[0]));
				return false;
			}
		}
		return true;
	}

	/**
	 * A column counts as empty when either its display text or its hidden JSON is blank.
	 */
	private boolean checkHiddenValue(String entryKey, DynamicObject convertFormula) {
		String filtervalue = convertFormula.getString(entryKey + "_hidden");
		String showvalue = convertFormula.getString(entryKey);
		return StringUtils.isBlank(filtervalue) || StringUtils.isBlank(showvalue);
	}
	
	
    /**
     * Rebuilds effective rows on the record from the hidden JSON written by showEffective or the
     * period dialog. Years named in the keys are loaded in one query; the literal null means no
     * year.
     */
    private void collectEffective(String effectiveData, DynamicObject rootObject) {
		if (StringUtils.isBlank(effectiveData)) {
			return;
		}
    	DynamicObjectCollection effectiveCollection = rootObject.getDynamicObjectCollection("effective");
		Map<String, Set<Long>> effective = JSON.parseObject(effectiveData, new TypeReference<Map<String, Set<Long>>>() {});
		if (effective == null || effective.size() == 0) {
			return;
		}
		Map<String, Set<Long>> effectiveMap = new TreeMap<>();
		effective.forEach((key, value) -> {
				Set<Long> set = new HashSet<>(value);
				effectiveMap.put(key, set);
			});
		Set<String> yearIds = new HashSet<>();
		effectiveMap.keySet().forEach(k -> yearIds.add(k.split("@")[1]));
		Map<Object, DynamicObject> years = new HashMap<>();
		yearIds.remove("null");
		if (yearIds.size() > 0) {
			years = BusinessDataServiceHelper.loadFromCache("bcm_fymembertree", "name, number",
															new QFBuilder("id", "in", LongUtil.toLongList(yearIds)).toArray());
		}
		Collection<DynamicObject> periodDys = new HashSet<>();
		DynamicObjectType entryType = effectiveCollection.getDynamicObjectType();
		//设置为有效期间
		for (Map.Entry<String, Set<Long>> entry: effectiveMap.entrySet()) {
			//拆分map的key
			String[] split = entry.getKey().split("@");
			Set<Long> periodIds = entry.getValue();
			// A key with periods adds one row per period, loaded in number order; a key without
			// periods adds one row with no period, meaning all periods. Example: 2@null@0@S mapped
			// to [] adds one row with seq 2, no year, apply type 0 and scope S.
			if (periodIds.size() > 0) {
				periodDys = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
    					"id, name, number",
    					new QFBuilder("id", "in", periodIds).toArray(), "number").values();
				for (DynamicObject p: periodDys) {
					DynamicObject dynamicObject = new DynamicObject(entryType);
					dynamicObject.set("seq", split[0]);
					dynamicObject.set("effectiveyear", split[1].equals("null")? null:years.get(Long.valueOf(split[1])));
					dynamicObject.set("applytype", split[2]);
					dynamicObject.set("yearscope", split[3]);
					dynamicObject.set("effectiveperiod", p.getLong("id"));
					effectiveCollection.add(dynamicObject);
				}
				periodDys.clear();
			} else {
				//所有期间
				DynamicObject dynamicObject = new DynamicObject(entryType);
				dynamicObject.set("seq", split[0]);
				dynamicObject.set("effectiveyear", split[1].equals("null")? null:years.get(Long.valueOf(split[1])));
				dynamicObject.set("applytype", split[2]);
				dynamicObject.set("yearscope", split[3]);
				effectiveCollection.add(dynamicObject);
			}
		}
    }
	
	
    /**
     * Validation runs first; on failure nothing is touched and actionSave rolls back.
     */
    private boolean saveSpecialConvertFormula() {
		DynamicObjectCollection convertFormulas = this.getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
		if (!checkSpecialConvertFormula(convertFormulas)) {
			return false;
		}
		List<Long> existIds = new ArrayList<>();
		List<Long> existFormulaIds = new ArrayList<>();
		//收集当前分录中关联了模板的公式
		for (DynamicObject formula : convertFormulas) {
			long id =formula.getLong(CONVERTFORMULA_ID);
			if (null != formula.getDynamicObject("template")) {
				existFormulaIds.add(id);
				existIds.add(id);
			}
		}
    	List<ConvertFormula> allIds = JSON.parseObject(getPageCache().get(CONVERTFORMULA_ID),
				new TypeReference<List<ConvertFormula>>() {});
        //缓存中有、当前分录中已没有的模板公式，同步清理模板
        if (null != allIds && !allIds.isEmpty()) {
        	// Ids cached at load minus those still linked now are linked formulas removed since
        	// then. Example: cached {7, 8} and current {7} leave {8}, whose template cells are
        	// cleared. This runs before the delete below because synDeleteFormula loads the stored
        	// formulas by id.
        	Collection<Long> deleteIds = CollectionUtils.subtract(allIds.stream().map(ConvertFormula::getId).collect(Collectors.toList()) 
        			, existFormulaIds);
        	if (!deleteIds.isEmpty()) {
        		synDeleteFormula(deleteIds);
        	}
		}
        //批量保存
		List<DynamicObject> array = new ArrayList<>(convertFormulas.size() - existIds.size());
		List<DynamicObject> uarray = new ArrayList<>(existIds.size());
		String userId = RequestContext.get().getUserId();
		Date time = TimeServiceHelper.now();
		List<DynamicObject> templetList = new ArrayList<>();
		for (DynamicObject formula : convertFormulas) {
			long id =formula.getLong(CONVERTFORMULA_ID);
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_userdefcvtformula");
            object.set("scenario", formula.get("scenario2"));
            object.set("executionorder", formula.get("executionorder1"));
            object.set("description", formula.get("description1"));
            object.set("model", getModelId());
            object.set("status", formula.get("status1"));
            if (StringUtils.isNotBlank(FORMULA_EXPIRED_DATE)) {
				String effectiveData = formula.getString(FORMULA_EXPIRED_DATE + "_hidden");
				collectEffective(effectiveData, object);
			} 
			DynamicObjectCollection dimCollection = object.getDynamicObjectCollection("entryentity");
			collectDimData(dimCollection, formula);
			object.set("creator", userId);
			object.set("createtime", time);
			object.set("modifier", userId);
			object.set("modifytime", time);
			//公式回显
			object.set("cvtformulaechoed", formula.getString(CONVERT_FORMULA + "_hidden"));
			// The encoded formula is stored twice: unchanged for reloading and editing, and
			// through formatFormula with factors in code form.
			object.set("convertformula", formatFormula(formula.getString(CONVERT_FORMULA + "_hidden")));
			//模板
			if (null != formula.get("template")) {
				object.set("id", id);
				object.set("template", formula.get("template"));
				if (StringUtils.isNotBlank(formula.getString(CONVERT_FORMULA))
						&& formula.getInt(IS_TEMPLET_UPDATE) == 1) {
					templetList.add(synSaveFormula(formula));
				}
				uarray.add(object);
			} else {
				array.add(object);
			}
		}
		if (!templetList.isEmpty()) {
			// All changed templates are written in one update, using the entity type of the first.
			BusinessDataWriter.update(templetList.get(0).getDataEntityType(), templetList.toArray());
		}
		//先删后增
		DeleteServiceHelper.delete("bcm_userdefcvtformula", new QFBuilder().add("model", "=", getModelId()).toArray());
		if (!array.isEmpty()) {
			SaveServiceHelper.save(array.toArray(new DynamicObject[0]));
		}
		if (!uarray.isEmpty()) {
			SaveServiceHelper.save(uarray.toArray(new DynamicObject[0]));
		}
		return true;
	}

	/**
	 * Loads the removed formulas and their templates, then clears the scenario-specific formula
	 * marks from matching cells of each template's first sheet. A cell matches by its stored
	 * formula id, or, when it has none, when every dim:member pair in its cross_nums occurs among
	 * the formula's member rows.
	 */
	private void synDeleteFormula(Collection<Long> deleteIds) {
		DynamicObject[] deletedData = BusinessDataServiceHelper.load("bcm_userdefcvtformula",
				StringUtils.join(USERDEFCVTFORMULA_COLUM, ","),
				new QFBuilder().add("id", "in", deleteIds).toArray());
		//批量查询模板
		Map<Object, DynamicObject> deletedMap = BusinessDataServiceHelper
				.loadFromCache(Stream.of(deletedData).map(d -> d.getDynamicObject("template").getLong("id")).toArray(),
								"bcm_templateentity");
		List<DynamicObject> deletedArray = new ArrayList<>(deletedMap.size());
		IDataEntityType type = null;
		for (DynamicObject deleted : deletedData) {
			DynamicObject template = deletedMap.get(deleted.getDynamicObject("template").getLong("id"));
			//根据对应模板名称添加不同的标识来区别情景
			String sceneNumber = deleted.getDynamicObject("scenario").getString("number");
			if (null != deletedMap.get(deleted.getDynamicObject("template").getLong("id"))) {
				TemplateModel tm = new TemplateModel();
				tm.loadDynaObj2Model(template);
				SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getData());
				Sheet sheet = sm.getBook().getSheet(0);
				sm.getAreaManager().forEach(area -> {
					// Each area range such as B2:D9 is split into start and end cells and every
					// cell between them is visited.
					String[] areaRange = area.getKey().getAreaRange().split(":");
					Point startXY = ExcelUtils.pos2Point(areaRange[0]);
					Point endXY = ExcelUtils.pos2Point(areaRange[1]);
					sheet.iteratorRangeCells(startXY.y, endXY.y, startXY.x, endXY.x, cell -> {
						if ((boolean)cell.getUserObject(sceneNumber + "_" + "defined_formula", false)) {
							if (null != cell.getUserObject("convertformulaid")) {
								if (null != deleted.get("id")) {
									long id = Long.parseLong(String.valueOf((Object) cell.getUserObject("convertformulaid")));
									if (id == deleted.getLong("id")) {
										cell.setUserObject(sceneNumber + "_" + "no_formula", false);
										cell.setUserObject(sceneNumber + "_" + "defined_formula", false);
										cell.removeUserObject(sceneNumber + "_" + "formula_name");
										cell.removeUserObject(sceneNumber + "_" + "formula_number");
									}
								}
							} else {
								if (cell.getUserObject("cross_nums") == null) {
									return;
								}
								String cross_nums = String.valueOf((Object) cell.getUserObject("cross_nums"));
								// Example: cross_nums D1:M1#D2:M2 has two pairs; if the formula
								// has member rows D1/M1 and D2/M2, countSame reaches 2 and the
								// marks are cleared.
								String[] cross = cross_nums.split("#");
								int countSame = 0;
								DynamicObjectCollection dimCollection = 
										deleted.getDynamicObjectCollection("entryentity");
								if (null != dimCollection) {
									for (String cData : cross) {
										String[] temp = cData.split(":");
										String dimNumKey = temp[0];
										String memNumKey = temp[1];
										for (DynamicObject dimMember : dimCollection) {
											if (dimNumKey.equals(dimMember.getString("dimensionnum")) 
													&& memNumKey.equals(dimMember.getString("membernum"))) {
												countSame++;
												break;
											}
										}
									}
									if (countSame == cross.length) {
										cell.setUserObject(sceneNumber + "_" + "no_formula", false);
										cell.setUserObject(sceneNumber + "_" + "defined_formula", false);
										cell.removeUserObject(sceneNumber + "_" + "formula_name");
										cell.removeUserObject(sceneNumber + "_" + "formula_number");
									}
								}
							}
						}
					});
				});
				// The edited spread is serialized back into the template, and all templates are
				// written in one batch at the end.
				tm.setData(JsonSerializerUtil.toJson(sm));
				DynamicObject t = tm.genDynamicObject();
				if (type == null) {
					type = t.getDataEntityType();
				}
				deletedArray.add(t);
			}
		} 
		if (null != type) {
			BusinessDataWriter.update(type, deletedArray.toArray());
		}
	}
	
	/**
	 * Writes the row's display and encoded formula into matching cells of its template's first
	 * sheet, keyed by scenario number. The template is returned unsaved; saveSpecialConvertFormula
	 * writes all of them together.
	 */
	private DynamicObject synSaveFormula(DynamicObject formula) {
		//根据对应模板名称添加不同的标识来区别情景
		String sceneNumber = formula.getDynamicObject("scenario2").getString("number");
		DynamicObject template = BusinessDataServiceHelper.loadSingle(formula.getDynamicObject("template").getLong("id"), "bcm_templateentity");
		TemplateModel tm = new TemplateModel();
		tm.loadDynaObj2Model(template);
		SpreadManager sm = JsonSerializerUtil.toSpreadManager(tm.getData());
		Sheet sheet = sm.getBook().getSheet(0);
		sm.getAreaManager().forEach(area -> {
			String[] areaRange = area.getKey().getAreaRange().split(":");
			Point startXY = ExcelUtils.pos2Point(areaRange[0]);
			Point endXY = ExcelUtils.pos2Point(areaRange[1]);
			sheet.iteratorRangeCells(startXY.y, endXY.y, startXY.x, endXY.x, cell -> {
				if ((boolean)cell.getUserObject(sceneNumber + "_" + "defined_formula", false)) {
					// Cells already linked by formula id are updated only when the id equals this
					// row's id.
					if (null != cell.getUserObject(CONVERTFORMULA_ID)) {
						if (null != formula.get(CONVERTFORMULA_ID)) {
							long id = Long.parseLong(String.valueOf((Object) cell.getUserObject(CONVERTFORMULA_ID)));
							if (id == formula.getLong(CONVERTFORMULA_ID)) {
								cell.setUserObject(sceneNumber + "_" + "formula_name", formula.getString("convertformula"));
								cell.setUserObject(sceneNumber + "_" + "formula_number", formula.getString("convertformula_hidden"));
							}
						}
					} else {
						if (cell.getUserObject("cross_nums") == null) {
							return;
						}
						String cross_nums = String.valueOf((Object) cell.getUserObject("cross_nums"));
						String[] cross = cross_nums.split("#");
						int countSame = 0;
						// Otherwise a cell matches when each dim:member pair of its cross_nums is
						// found in the row's member selections; a column's dimension number comes
						// from the fixed map or the slot's cached control key.
						List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
						entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP)));
						entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
						for (String cData : cross) {
							String[] temp = cData.split(":");
							String dimNumKey = temp[0];
							String memNumKey = temp[1];
							boolean breakFlag = false;
							//循环判断有没有相等的
							for (String entryKey : entryIds) {
								if (breakFlag) {
									break;
								}
								String filtervalue = formula.getString(entryKey + "_hidden");
								if (StringUtils.isNotEmpty(filtervalue)) {
									String dimNum = Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(entryKey))
											.orElseGet(() -> {
												String ctrlKey = getPageCache().get(entryKey);
												if (StringUtils.isNotBlank(ctrlKey)) {
													String[] c = ctrlKey.split("_");
						                			return c[c.length - 2];
												}
												return "";
											});
									//判断维度是不是对应的
									if (dimNum.equals(dimNumKey)) {
										@SuppressWarnings("unchecked")
										List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
														.fromJsonString(filtervalue, List.class);
										//循环判断有没有相等的
										for (Map<String, String> map : membColl) {
											if (map.get("number").equals(memNumKey)) {
												// breakFlag stops the column scan once a pair
												// matches, so each pair counts at most once.
												breakFlag = true;
												countSame++;
												break;
											}
										}
									}
								}
							}
						}
						// A matched cell is also stamped with the formula id, so later saves and
						// deletes find it by id.
						if (countSame == cross.length) {
							cell.setUserObject(sceneNumber + "_" + "formula_name", formula.getString("convertformula"));
							cell.setUserObject(sceneNumber + "_" + "formula_number", formula.getString("convertformula_hidden"));
							cell.setUserObject(CONVERTFORMULA_ID, formula.getLong(CONVERTFORMULA_ID));
						}
					}
				}
			});
		});
		tm.setData(JsonSerializerUtil.toJson(sm));
		return tm.genDynamicObject();
	}

	/**
	 * 收集维度数据
	 * 
	 * @param collection
	 * @param formula
	 */
	private void collectDimData(DynamicObjectCollection collection, DynamicObject formula) {
		// Turns each filled member column of a formula row into entry rows, one per selected
		// member, with member id, scope, number and the dimension number from the fixed map or the
		// slot's cached control key. Columns with blank display text are skipped even when hidden
		// JSON remains.
		DynamicObjectType type = collection.getDynamicObjectType();
		List<String> entryIds = new ArrayList<>(Arrays.asList(dimcol));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP)));
		entryIds.addAll(new ArrayList<>(Arrays.asList(FORMULA_MULTIPLE_MEMBER_AP_IF)));
		for (String entryKey : entryIds) {
			if (StringUtils.isBlank(formula.getString(entryKey))) {
				continue;
			}
			String filtervalue = formula.getString(entryKey + "_hidden");
			if (StringUtils.isNotEmpty(filtervalue)) {
				@SuppressWarnings("unchecked")
				List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils
						.fromJsonString(filtervalue, List.class);
				for (Map<String, String> map : membColl) {
					DynamicObject dimObject = new DynamicObject(type);
					if (StringUtils.isNotBlank(map.get("pid"))) {
						dimObject.set("propertyvalue", map.get("id"));
						// 属性值编码可能带有前缀，取冒号后的部分
						String[] split = map.get("number").split(":");
						dimObject.set("membernum", split.length > 1 ? split[1] : split[0]);
					} else {
						dimObject.set("membernum", map.get("number"));
					}
					dimObject.set("memberid", map.get("id"));
					dimObject.set("membbound", map.get("scope"));
					dimObject.set("dimensionnum", Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(entryKey))
							.orElseGet(() -> {
								String ctrlKey = getPageCache().get(entryKey);
								if (StringUtils.isNotBlank(ctrlKey)) {
									String[] c = ctrlKey.split("_");
				        			return c[c.length - 2];
								}
								return "";
							}));
					collection.add(dimObject);
				}
			}
		}
	}
	
	/**
	 * 转换公式语言
	 * @param formula 
	 * @return
	 */
    private String formatFormula(String formula) {
        // Parses the encoded formula into an expression string and a factor list. Non-uppercase
        // characters are copied; at uppercase positions where checkFactorComplete reports true the
        // next factor is written through transToEnglish, and other uppercase characters are
        // dropped. A parse error is logged and the text built so far is returned.
        if (StringUtils.isBlank(formula)) {
        	return "";
        }
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder result = new StringBuilder();
		try {
		    Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
		    int flag = 0;
		    for (int i = 0; i < pair.p1.length(); i++) {
		        if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
		            if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
		                result.append(transToEnglish(pair.p2.get(flag)));
		                flag += 1;
		            }
		        } else {
		            result.append(pair.p1.charAt(i));
		        }
		    }
		} catch (Exception e1) {
		    log.error("error", e1);
		}
		return result.toString();
    }
    
    /**
	 * 英文翻译
	 * 
	 * @param f
	 * @return
	 */
	private String transToEnglish(IFormula f) {
		// For CVT factors the first parameter has the form type@number and the part after @ is
		// returned, e.g. cvtfactor@X gives X; other factors use their own text.
		if (f.getName().equals("CVT")) {
			// 折算因子
			String[] number = f.getParamList().get(0).toString().split("@");
			return number[1];
		} else {
			return f.toString();
		}
	}

	/**
	 * 转换公式解析
	 * @param formula
	 * @return
	 */
    private String transFormula(String formula) {
        // Same walk as formatFormula, but factors become display names. Rate names come from the
        // model's accounts under parent ExchangeRate, keyed by number; any error becomes a
        // business exception, so loading the entry stops with a message.
        ExpressParser parser = new ExpressParser();
        EncoderService coder = new EncoderService();
        StringBuilder chinese = new StringBuilder();
        try {
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("parent.number", "=", "ExchangeRate");
            Map<String, String> exchangeInfo = new HashMap<>();
            DynamicObjectCollection cols = QueryServiceHelper.query("bcm_accountmembertree","name,number", new QFilter[]{qFilter},"dseq");
            for (DynamicObject dot : cols) {
            	String name = dot.getString("name");
            	String number = dot.getString("number");
            	exchangeInfo.put(number, name);
            }
            Pair<String, List<IFormula>> pair = parser.parse(formula, coder);
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A' && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        chinese.append(transToChinese(pair.p2.get(flag), exchangeInfo));
                        flag += 1;
                    }
                } else {
                    chinese.append(pair.p1.charAt(i));
                }
            }
        } catch (Exception e1) {
            throw new KDBizException(
                            ResManager.loadKDString("特殊折算公式加载出现异常", "ConvertSettingPlugin_24",
                                                           "fi-bcm-formplugin", new Object[0]));
        }
        return chinese.toString();
    }

    
    /**
     * 中文翻译
     * @param f
     * @param exchangeInfo
     * @return
     */
    private String transToChinese(IFormula f, Map<String, String> exchangeInfo) {
        StringBuilder chinaName = new StringBuilder();
        if (f.getName().equals("CVT")) {
        	//折算因子
            String[] number = f.getParamList().get(0).toString().split("@");
            // The part before @ selects the kind: cvtfactor uses its enum name, exchange and
            // preexchange the rate name, rights a fixed label. A rate number starting with pre is
            // looked up without that prefix and wrapped in the previous-period text, e.g. preR1
            // shows 上期 plus the name of R1.
            switch (number[0]) {
                case "cvtfactor":
                    chinaName.append(CvtFactorEnum4Edit.getCvtFactorEnum4EditByNumber(number[1]).getName());
                    break;
                case "exchange":
                case "preexchange":
                	chinaName.append(number[1].startsWith("pre") ? String.format(ResManager.loadKDString("上期%s", "ConvertSettingPlugin_25",
                                                                                                          "fi-bcm-formplugin", new Object[0]), exchangeInfo.get(number[1].replaceFirst("pre", "")))
                                                                                                          : exchangeInfo.get(number[1]));
                    break;
                case "rights":
                	chinaName.append(ResManager.loadKDString("等效持股比例", "ConvertSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
                    break;
                default:
                    break;
            }
        } else if (f.getName().equals(FormulaEnum.Inv.name())) {
            // Inv factors show account and change type names for parameters 1 and 2 joined by |;
            // Esp shows the holder type of parameter 1; V is translated by the check-formula
            // helper; any other factor adds nothing.
            String aNumber = f.getParamList().get(1).toString();
            String ctNumber = f.getParamList().get(2).toString();
            DynamicObject a = DimensionServiceHelper.queryMemberNameByNumber("bcm_accountmembertree", getModelId(), aNumber);
            DynamicObject ct = DimensionServiceHelper.queryMemberNameByNumber("bcm_changetypemembertree", getModelId(), ctNumber);
            chinaName.append(a.getString("name"));
            chinaName.append('|').append(ct.getString("name"));
        } else if (f.getName().equals(FormulaEnum.Esp.name())) {
            String numberType = f.getParamList().get(1).toString();
            chinaName.append(HolderTypeEnum.getNameByNumber(numberType));
        } else if (f.getName().equals("V")) {
            String  oldValue = f.toString();
            chinaName.append(ChkFormulaServiceHelper.translateChkformla(oldValue,getModelId(),1,"account;changetype"));
        }
        return chinaName.toString();

    }
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
        if (messageBoxClosedEvent.getCallBackId().equals("save_confirm")) {
        	// Yes saves first, and the page stays open when saving fails. Otherwise the dirty
        	// flag is cleared, so closing does not prompt again.
        	if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				checkPerm(BAR_SAVE);
				actionSave();
				if (getModel().getDataChanged()) {
					return;
				}
			}
			getModel().setDataChanged(false);
        	getModel().updateCache();
			getView().close();
		} else if (messageBoxClosedEvent.getCallBackId().equals("refresh_confirm")) {
			// refresh runs after either answer; with No, edits to saved rows are replaced by
			// stored values while new rows are appended back.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				checkPerm(BAR_SAVE);
				actionSave();
			}
			refresh();
			getModel().setDataChanged(false);
			getModel().updateCache();
		} else {
			// Any other callback id is a delete confirmed from beforeDoOperation; the id says
			// which entry it targets.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				String callBackId = messageBoxClosedEvent.getCallBackId();
				List<Long> ids = new ArrayList<>();
				String entry = "";
				String entryId = "";
				String entity = "";
				switch (callBackId) {
					case ConvertSettingPlugin.BAR_DEL_ENTRY:
						entry = PLAN_ENTRY;
						entryId = SPECIALRATE_ID;
						entity = "bcm_specialrate";
						break;
					case ConvertSettingPlugin.BAR_DEL_ENTRY2:
						entry = CONVERT_FORMULA_ENTRY;
						entryId = CONVERTFORMULA_ID;
						entity = "bcm_userdefcvtformula";
						break;
					default:
						break;
				}
				if (StringUtils.isNotBlank(entry) && StringUtils.isNotBlank(entryId)) {
					EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entry);
					int[] rowIndexes = entryGrid.getSelectRows();
					// Stored ids of the selected rows are gathered for the database delete;
					// unsaved rows have none.
					for (int index : rowIndexes) {
						Object id = getModel().getValue(entryId, index);
						if (null != id && !("".equals(id))) {
							ids.add(LongUtil.toLong(id));
						}
					}
					List<DynamicObject>  DynamicObjectList = new ArrayList<>(10);
					DynamicObjectCollection formulas = null;
					if (BAR_DEL_ENTRY.equals(callBackId)) {
						formulas = getModel().getEntryEntity(PLAN_ENTRY);
					} else {
						formulas = getModel().getEntryEntity(CONVERT_FORMULA_ENTRY);
					}
					int size = formulas.size();
					int cout = 0;
			    	// Selected rows are removed from the in-memory entry, each later index shifted
			    	// by the rows already removed. Example: selected 1, 3 and 5 remove index 1,
			    	// then 2, then 3, which are the original rows 1, 3 and 5; this relies on
			    	// ascending selection order.
			    	for (int index : rowIndexes) {
			    		if (formulas.size() != size) {
			    			formulas.remove(index - 1 - cout);
			    			cout++;
						} else {
							formulas.remove(index);
						}
					}
			    	// Remaining rows without an id are unsaved and are handed to initDataDelete,
			    	// which reloads the entry from storage and appends them.
			    	if (!BAR_DEL_ENTRY.equals(callBackId)) {
						for (DynamicObject dynamicObject : formulas) {
							String id = dynamicObject.getString(CONVERTFORMULA_ID);
			    			if (null != id && !("".equals(id))) {
								continue;
							}
			    			DynamicObjectList.add(dynamicObject);
						}
					} else {
						for (DynamicObject dynamicObject : formulas) {
							String id = dynamicObject.getString(SPECIALRATE_ID);
			    			if (null != id && !("".equals(id))) {
								continue;
							}
			    			DynamicObjectList.add(dynamicObject);
						}
					}
					if (!ids.isEmpty()) {
						DeleteServiceHelper.delete(entity, new QFilter[] { new QFilter("id", "in", ids) });
					}
					initDataDelete(DynamicObjectList, callBackId);
				} 
			}
			// The dirty flag is cleared after any answer to a delete confirm.
			getModel().setDataChanged(false);
			getModel().updateCache();
		}
	}
	
}
