/*
 * Backs the report-model create and edit form: it fills the start fiscal year combo, keeps the
 * period-granularity checkboxes consistent and, in edit mode, writes the changed model itself when
 * the edit button is clicked. In add-new mode the platform's save operation stores the model;
 * beforeDoOperation stamps the report type, and afterDoOperation runs post-save setup, writes the
 * operation log and closes the form. In edit mode, afterBindData caches the original start year
 * index and preset year in the page cache. propertyChanged and click compare against that cached
 * baseline to add earlier year members, a 13th period and newly enabled period subtrees, all in
 * one transaction. The startfyIsChange page-cache flag links propertyChanged to
 * updateBeginDateReference, which moves the effective dates of first change records and of
 * version-1 templates.
 */
package kd.fi.bcm.formplugin.model;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.interfaces.IInitSpecialTree;
import kd.fi.bcm.business.dimension.model.AbstractDimensionMemTree;
import kd.fi.bcm.business.dimension.predimensionhelper.DimensionXmlFactory;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ModelDataClearUtils;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FyEnum;
import kd.fi.bcm.common.enums.PeriodLangENEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.formplugin.invest.InvrelationSearchSetPlugin;
import kd.fi.bcm.formplugin.util.FormUtils;

/**
 * 描述:创建及编辑报表模型
 */
public class ModelEdit extends AbstractFormPlugin implements ClickListener, BCMBaseFunction, IOperationLog {
	/**
	 * Shared logger for a failed date parse while rebuilding effective dates and for any error
	 * that rolls back the edit transaction.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ModelEdit.class);
	/** 系统期间 * */
	private static final String SYSPERIOD = "sysperiod";

	/** 全局维度缓存 * */
	private static final String GLOABLEDIMCACHE = "gloabledimcache";

	/** 资源所属项目 * */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	/** 编号 * */
	private static final String NUMBER = "number";

	/** 模型 * */
	private static final String MODEL = "model";

	/** 起始财年 * */
	private static final String START_FY = "startfy";

	/** 预置财年 * */
	private static final String PRESENT_FY = "presetyear";

	/** 维度 * */
	private static final String DIMENSION = "dimension";

	/** 编辑按钮 * */
	private static final String BTN_EDIT = "btn_edit";

	/** 全局维度 * */
	private static final String GLOABLEDIMENSION = "gloabledimension";

	/** 明细到月 * */
	private static final String ISDETAILTOMONTH = "isdetailtomonth";

	/** 月报包含季 * */
	private static final String MINCLUDEQRT = "mincludeqrt";

	/** 月报包含年 * */
	private static final String MINCLUDEYEAR = "mincludeyear";

	/** 月报13期 * */
	private static final String MONTHINCLUDE13 = "monthinclude13";

	/** 明细到季 * */
	private static final String ISDETAILTOQRT = "isdetailtoqrt";

	/** 季报包含年 * */
	private static final String QRTINCLUDEYEAR = "qrtincludeyear";

	/** 明细到日 * */
	private static final String ISDETAILTODAY = "isdetailtoday";

	/** 计算季报包含月 * */
	private static final String QRTINCLUDEMOUTH = "qrtincludemouth";

	/** 起始月所属年度 * */
	private static final String BEGINYEAROFMONTH = "beginyearofmonth";

	/** 起始期间 * */
	private static final String BEGINPERIOD = "beginperiod";
	
	 /** 是否支持本公司维度 **/
    private static final String ISSPPTMYCOMPANY= "isspptmycompany";
    
    /** 明细到半年 **/
    private static final String ISDETAILTOHALFYEAR="isdetailtohalfyear";

	/**
	 * Localized failure status, appended to the log text by writeOperationLog.
	 */
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "ModelEdit_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "ModelEdit_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	/**
	 * Localized operation name used in both the success and the failure log entries of the add-new
	 * save.
	 */
	private String getOperationCreateNew() {
		return ResManager.loadKDString("新增保存", "ModelEdit_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// The show parameter is flagged as already holding the right to open, whatever the caller
		// set.
		FormShowParameter fs = (FormShowParameter) e.getSource();
		boolean ishas = true;
		fs.setHasRight(ishas);
	}

	@Override
	public void initialize() {
		super.initialize();
		ComboEdit edit = this.getView().getControl(START_FY);
		LocalDate today = LocalDate.now();
		int curYear = today.getYear();
		// 初始的系统期间 对应 1997年
		int firstYear = 1997;
		// Combo values are year indices in which 1 stands for 1997. In 2025, index = 2025 - 1997 +
		// 1 = 29, and the list starts 25 years back with title 2000 and value 4.
		int index = curYear - firstYear + 1;
		int startTitle = curYear - 25;
		int startValue = index - 25;

		// 非中文环境下年份不带“年”后缀
		boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
		List<String[]> keysAndValues = new ArrayList<String[]>(26);
		// Thirty-one entries run from 25 years before to 5 years after the current year. In 2025,
		// titles 2000..2030 map to values 4..34, so every value v stands for year 1996 + v.
		for (int i = 0; i < 31; i++) {
			String[] keysAndValue = new String[2];
			keysAndValue[0] = language ? String.valueOf(startTitle) : startTitle + "年";
			keysAndValue[1] = String.valueOf(startValue);
			keysAndValues.add(keysAndValue);
			startTitle++;
			startValue++;
		}
		FormUtils.customDynamicEnum(keysAndValues, edit);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The edit button saves changes in place and the global-dimension field opens the
		// selection dialog; both are handled in click.
		this.addClickListeners(BTN_EDIT, GLOABLEDIMENSION);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first entry of the change set is read; the checkbox cases compare its text with
		// "true".
		Object propValue = changeSet[0].getNewValue();
		switch (propName) {
		// Clearing month detail disables and resets the three month sub-options, so none stays
		// checked while its parent is off. Ticking it only re-enables them and leaves their values
		// as they are.
		case ISDETAILTOMONTH:
			if ("true".equals(propValue.toString())) {
				this.getView().setEnable(true, new String[] { MINCLUDEQRT });
				this.getView().setEnable(true, new String[] { MINCLUDEYEAR });
				this.getView().setEnable(true, new String[] { MONTHINCLUDE13 });
			} else {
				this.getView().setEnable(false, new String[] { MINCLUDEQRT });
				this.getView().setEnable(false, new String[] { MINCLUDEYEAR });
				this.getView().setEnable(false, new String[] { MONTHINCLUDE13 });
				this.getModel().setValue(MINCLUDEQRT, false);
				this.getModel().setValue(MINCLUDEYEAR, false);
				this.getModel().setValue(MONTHINCLUDE13, false);
			}
			break;
		// Quarter detail follows the same rule for its single sub-option, quarter-includes-year.
		case ISDETAILTOQRT:
			if ("true".equals(propValue.toString())) {
				this.getView().setEnable(true, new String[] { QRTINCLUDEYEAR });
			} else {
				this.getView().setEnable(false, new String[] { QRTINCLUDEYEAR });
				this.getModel().setValue(QRTINCLUDEYEAR, false);
			}
			break;
		// Day detail differs: ticking it also checks quarter-includes-month, and clearing it
		// unchecks and disables that option.
		case ISDETAILTODAY:
			if ("true".equals(propValue.toString())) {
				this.getView().setEnable(true, new String[] { QRTINCLUDEMOUTH });
				this.getModel().setValue(QRTINCLUDEMOUTH, true);
			} else {
				this.getView().setEnable(false, new String[] { QRTINCLUDEMOUTH });
				this.getModel().setValue(QRTINCLUDEMOUTH, false);
			}
			break;
		case BEGINYEAROFMONTH:
			List<String[]> months = new ArrayList<String[]>();
			// When the start month belongs to the previous year (FyEnum.PRE), January is dropped
			// and the combo offers months 2 to 12; otherwise it offers 1 to 12. The first offered
			// month is then selected, so switching to PRE moves the start period to 2.
			if (FyEnum.PRE.index.equals(this.getModel().getValue(BEGINYEAROFMONTH))) {
				for (int i = 2; i < 13; i++) {
					months.add(new String[] { PeriodLangENEnum.getMouthByIndex(i), i + "" });
				}
			} else {
				for (int i = 1; i < 13; i++) {
					months.add(new String[] { PeriodLangENEnum.getMouthByIndex(i), i + "" });
				}
			}
			ComboEdit monthcom = this.getView().getControl(BEGINPERIOD);
			FormUtils.customDynamicEnum(months, monthcom);
			this.getModel().setValue(BEGINPERIOD, months.get(0)[1]);
			break;
		case START_FY:
			// 起始财政年 改变时，当前年的改变（差值随着变化）
			if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
				String orify = this.getPageCache().get(START_FY);
				// 当前财年
				String oldpresetyear = this.getPageCache().get(PRESENT_FY);
				String fy = (String) this.getModel().getValue(START_FY);
				// Example: original index 29 and new index 27 give diff 2, so a cached preset year
				// of 3 becomes 5. Choosing 30 gives diff -1; that choice is refused and the
				// original index is written back to the data entity. A later year is refused
				// because insertYear only adds years in front of the existing ones.
				int diff = Integer.parseInt(orify) - Integer.parseInt(fy);
				if (diff < 0) {
					this.getView().showTipNotification(ResManager.loadKDString("不允许选择比原本大的财年。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
					this.getModel().getDataEntity().set(START_FY, orify);
				} else {
					int presetyear = Integer.parseInt(oldpresetyear) + diff;
					this.getModel().setValue(PRESENT_FY, presetyear);
				}
				// Signals updateBeginDateReference, which returns at once when this flag is absent
				// and removes it after a successful update.
				this.getPageCache().put("startfyIsChange", "true");
			}
			break;
		default:
			break;
		}

	}
	/**
     * 更新关联的引用了组织变更记录中的生效日期的字段
     *
     * @param modelID
     *            模型ID
     */
    private void updateBeginDateReference(Object modelID) {
        if (this.getPageCache().get("startfyIsChange") == null) {
            return;
        }
        // Turns the year index back into a calendar year and builds the first day of the start
        // month. Index 29 with start period 4 gives 2025-4-01, or 2024-4-01 when the start month
        // belongs to the previous year.
        int firstYear = Integer.parseInt((String) this.getModel().getValue(START_FY)) + 1997 - 1;
        int firstMonth = Integer.parseInt((String) this.getModel().getValue(BEGINPERIOD));
        String beginYearType = (String) this.getModel().getValue(BEGINYEAROFMONTH);
        if (FyEnum.PRE.index.equals(beginYearType)) {
            firstYear = firstYear - 1;
        }
        String dateStr = String.valueOf(firstYear).concat("-").concat(String.valueOf(firstMonth)).concat("-01");
        // The pattern yyyy-M-dd accepts the unpadded month built above. If parsing fails, the
        // error is only logged and parms[0] stays null.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M-dd");
        long userId = getUserId();
        Date nowDate = TimeServiceHelper.now();
        // Parameter order matches the placeholders of all three updates: date, modifier, modify
        // time, model id.
        Object[] parms = new Object[4];
        try {
            parms[0] = dateFormat.parse(dateStr);
        } catch (ParseException e) {
            log.error("error", e);
        }
        parms[1] = userId;
        parms[2] = nowDate;
        parms[3] = ConvertUtil.convertObjToLong(modelID);
        DBRoute route = new DBRoute("bcm");
        try {
            // For business, name and currency records, only the first record (fseq = 1) of each
            // organisation's history under this model gets the new start date. Any failure becomes
            // a localized business exception, which the caller's catch turns into a rollback of
            // the whole edit.
            DB.execute(route,
                    "update t_bcm_entitybizrecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
            DB.execute(route,
                    "update t_bcm_entitynamerecord set feffdate = ?,FMODIFIER = ?,FMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
            DB.execute(route,
                    "update t_bcm_currencyrecord set fcurrencyeffdate = ?,FCURRENCYMODIFIER = ?,FCURRENCYMODIFYTIME = ? where fseq = 1 and fid in ( SELECT fid from t_bcm_structofent WHERE fmodelid = ?)",
                    parms);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("修改失败：更新组织的变更记录的生效日期的引用失败！", "ModelEdit_3",
                    FI_BCM_FORMPLUGIN, new Object[0]));
        }

        // Version-1 report templates of the model receive the same effective date, modifier and
        // modify time, and are stored through the standard save service.
        try {
            Date newEffectiveDate = (Date) parms[0];
            QFilter qFilter = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelID));
            qFilter.and("versionnumber", "=", 1);
            DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_templateentity", "effectivedate,modifier,modifytime", new QFilter[] {qFilter});
            if (templates != null && templates.length > 0) {
                for (DynamicObject template : templates) {
                    template.set("effectivedate", newEffectiveDate);
                    template.set("modifier", userId);
                    template.set("modifytime", nowDate);
                }
                SaveServiceHelper.save(templates);
            }
        } catch (Exception e) {
            log.error("error", e);
            throw new KDBizException(ResManager.loadKDString("修改失败：更新报表模板生效日期失败！", "ModelEdit_8", FI_BCM_FORMPLUGIN, new Object[0]));
        }
        // The flag is cleared only after both updates succeed, so a failed attempt leaves it set
        // for the next save.
        this.getPageCache().remove("startfyIsChange");
    }

	private boolean getPreperiod(String preperiod) {

		// A null value yields false; any other value is parsed from its text, so only "true" (in
		// any letter case) counts as ticked.
		Object isdetailtomonth = this.getModel().getValue(preperiod);
		if (isdetailtomonth != null) {
			return Boolean.parseBoolean(isdetailtomonth.toString());
		}
		return false;
	}

	private boolean isEDIT() {
		// True only when the form was opened to edit an existing model.
		return OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus();

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// For EPM, the show number is locked on existing models but stays editable when adding
		// one.
		if (isEPM() && this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
			this.getView().setEnable(false, new String[] { "shownumber" });
		}
		// Sub-options are enabled to match their parent granularity as loaded, mirroring what
		// propertyChanged does on later changes.
		boolean isdetailtomonth = this.getPreperiod(ISDETAILTOMONTH);
		this.getView().setEnable(isdetailtomonth, new String[] { MINCLUDEQRT });
		this.getView().setEnable(isdetailtomonth, new String[] { MINCLUDEYEAR });
		this.getView().setEnable(isdetailtomonth, new String[] { MONTHINCLUDE13 });
		boolean isdetailtoqrt = this.getPreperiod(ISDETAILTOQRT);
		this.getView().setEnable(isdetailtoqrt, new String[] { QRTINCLUDEYEAR });
		boolean isdetailtoday = this.getPreperiod(ISDETAILTODAY);
		this.getView().setEnable(isdetailtoqrt, new String[] { QRTINCLUDEYEAR });
		this.getView().setEnable(isdetailtoday, new String[] { QRTINCLUDEMOUTH });
		ApplicationTypeEnum appNum = ModelUtil.queryApp(this.getView());
		this.hideItems(appNum);
		// 初始点击编辑后的属性
		initEdit();
		// 初始化全局维度
		initGloableValue();
		
		setIsSpptMyCompanyEnable();
		
		// Resets the dirty flag raised by the setValue calls above, so the freshly bound form
		// counts as unchanged.
		this.getModel().setDataChanged(false);
		
	}

	/**
	 * 处理报告币
	 */
	public void dealBGMDcurrency(ApplicationTypeEnum app) {
		// Only for the BGMD application is the project-support flag pre-ticked; other applications
		// keep the default.
		if (app == ApplicationTypeEnum.BGMD) {
			this.getModel().setValue("isspptproject", true);
			
		}
	}
	
   private void setIsSpptMyCompanyEnable() {
		
		
		// For an existing model, the checkbox shows whether a my-company dimension already exists
		// and is then locked, so it cannot be changed after creation.
		if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
			
			this.getModel().setValue(ISSPPTMYCOMPANY, DimensionServiceHelper.existsMyCompanyDim((Long)this.getModel().getValue("id")));
			this.getView().setEnable(false, new String[] { ISSPPTMYCOMPANY });
		}
		
        // Visibility depends on global parameter CM01 in both add and edit modes.
        this.getView().setVisible(ConfigServiceHelper.getGlobalBoolParam("CM01"), new String[] {ISSPPTMYCOMPANY});

	}
	
	private void initGloableValue() {
		if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
			boolean ismonth = (boolean) this.getModel().getValue(ISDETAILTOMONTH);
			boolean isqrt = (boolean) this.getModel().getValue(ISDETAILTOQRT);
			// Collapses the detail flags into the hidden system-period value: 2 when monthly, 1
			// when quarterly but not monthly, 0 otherwise. beforeDoOperation maps it back for
			// BGMD.
			int value = ismonth ? 2 : (isqrt ? 1 : 0);
			// 系统期间
			this.getModel().setValue(SYSPERIOD, value);
			Object modelid = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
			if(modelid !=null) {
				Long modelIdLong = Long.valueOf(modelid.toString());
				QFilter modelQfilter = new QFilter(MODEL, "=", modelIdLong);
				// 系统全局维度
				QFilter gloableQfilter = new QFilter("issysdimension", "=", "1");
				// 自定义维度
				QFilter userdefiedQfilter = new QFilter("issysdimension", "=", "0");
				QFilter modelidQfilter = new QFilter("id", "=", modelIdLong);
				
				// The model row must exist here; its isspptproject flag decides whether the
				// currency dimension is hidden as well.
				DynamicObject modelobj = QueryServiceHelper.queryOne("bcm_model", "isspptproject", new QFilter[] { modelidQfilter });
				//隐藏掉显示的全局维度：方案、流程、变动类型、审计调整、日期类型、往来
				Set<String> notseeItems = Sets.newHashSet(DimEntityNumEnum.SCENARIO.getNumber(),
						DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CHANGETYPE.getNumber(),
						DimEntityNumEnum.AUDITTRIAL.getNumber(), DimEntityNumEnum.DATETYPE.getNumber(),DimEntityNumEnum.INTERCOMPANY.getNumber());
				if (!modelobj.getBoolean("isspptproject")) {
					notseeItems.add(DimEntityNumEnum.CURRENCY.getNumber());
				}
				
				
				
				// System dimensions (issysdimension 1), minus the hidden ones, fill the global
				// list; custom dimensions (0) fill the user list.
				DynamicObjectCollection gloableObjs = QueryServiceHelper.query("bcm_dimension", "name, number",
						new QFilter[] { modelQfilter, gloableQfilter });
				DynamicObjectCollection userObjs = QueryServiceHelper.query("bcm_dimension", "name",
						new QFilter[] { modelQfilter, userdefiedQfilter });
				StringBuilder sbGlo = new StringBuilder();
				StringBuilder sbUser = new StringBuilder();
				
				gloableObjs.forEach(e -> {
					String number = e.getString("number");
					// Names are joined with a full-width comma and the trailing comma is cut
					// below. An empty result leaves the field untouched.
					if(!notseeItems.contains(number)) sbGlo.append(e.getString("name")).append('，'); 
				});
				userObjs.forEach(e -> sbUser.append(e.getString("name")).append('，'));
				if (sbGlo.length() > 0) {
					this.getModel().setValue(GLOABLEDIMENSION, sbGlo.substring(0, sbGlo.length() - 1));
				}
				if (sbUser.length() > 0) {
					this.getModel().setValue("userdimension", sbUser.substring(0, sbUser.length() - 1));
				}
			}
		} else {
			// A new model has no custom dimensions yet, so their field is hidden.
			this.getView().setVisible(false, new String[] { "userdimension" });
		}
	}

	/**
	 * 初始点击编辑后的属性
	 * 
	 */
	private void initEdit() {

		if (isEDIT()) {
			// Edit mode replaces the standard save with the edit button, whose click handler
			// writes the model directly.
			this.getView().setVisible(true, new String[] { BTN_EDIT });
			this.getView().setVisible(false, new String[] { "btn_save" });
			// 第13期，不可编辑
			if (this.getModel().getValue(MONTHINCLUDE13).toString().equals("true")) {
				this.getView().setEnable(false, new String[] { MONTHINCLUDE13 });
			}
			// 财政年
			String fy = (String) this.getModel().getValue(START_FY);
			// These cached originals are the baseline that propertyChanged and click compare
			// against. click moves the baseline after each accepted year change.
			this.getPageCache().put(START_FY, fy);
			// 当前财年
			String presetyear = this.getModel().getValue(PRESENT_FY).toString();
			this.getPageCache().put(PRESENT_FY, presetyear);
			// 数据源
			this.getView().setEnable(true, new String[] { "datasource" });
			// The panel tied to each granularity is locked once that granularity is on, so edit
			// mode can add a granularity but not remove one. updateSceneAndPeriodDimensionMembers
			// builds members only for newly added granularities.
			this.getView().setEnable(!this.getPreperiod(ISDETAILTODAY), new String[] { "flexpanelap11" });
			this.getView().setEnable(!this.getPreperiod(ISDETAILTOMONTH), new String[] { "flexpanelap61" });
			this.getView().setEnable(!this.getPreperiod(ISDETAILTOQRT), new String[] { "flexpanelap1" });
			this.getView().setEnable(!this.getPreperiod(ISDETAILTOHALFYEAR), new String[] { "flexpanelap3" });
			this.getView().setEnable(!this.getPreperiod(MONTHINCLUDE13), new String[] { "flexpanelap6" });
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		LocalDate today = LocalDate.now();
		int curYear = today.getYear();
		// 初始的系统期间 对应 1997年
		int firstYear = 1997;
		int index = curYear - firstYear + 1;
		// A new model starts at the current year's index, for example 29 in 2025, which matches
		// the combo value initialize offers for that year.
		this.getModel().setValue(START_FY, String.valueOf(index));
		// 数据源（olap）
		long datasource = OlapServiceHelper.selectDatasource(false);
		// A return of 0 means no OLAP data source is available; the field stays empty and the user
		// is warned.
		if (datasource == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("无可用的OLAP服务，请联系系统管理员配置后重试。", "ModelEdit_4", FI_BCM_FORMPLUGIN, new Object[0]));
		} else {
			this.getModel().setValue("datasource", datasource);
		}
		ApplicationTypeEnum appNum = ModelUtil.queryApp(this.getView());
		// 设置报告币
		this.dealBGMDcurrency(appNum);
		// 隐藏后台字段
		this.hideItems(appNum);

		// 计算季包含月
		this.getView().setEnable(this.getPreperiod(ISDETAILTODAY), new String[] { QRTINCLUDEMOUTH });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
		// Every operation first stamps the report type from the current application, so the saved
		// row records which application created it.
		switch (application) {
		case EB:
			this.getModel().setValue("reporttype", ApplicationTypeEnum.EB.index);
			break;
		case BGMD:
			this.getModel().setValue("reporttype", ApplicationTypeEnum.BGMD.index);
			// For BGMD, the hidden system-period choice becomes the detail flags: 2 sets month; 1
			// sets quarter and clears month; 0 sets half-year and clears month. Any other value
			// changes nothing.
			String sysperiod =(String) this.getModel().getValue(SYSPERIOD);
			switch (sysperiod) {
			case "2":
				this.getModel().setValue(ISDETAILTOMONTH, 1);
				break;
			case "1":
				this.getModel().setValue(ISDETAILTOQRT, 1);
				this.getModel().setValue(ISDETAILTOMONTH, 0);
				break;
			case "0":
				this.getModel().setValue(ISDETAILTOHALFYEAR, 1);
				this.getModel().setValue(ISDETAILTOMONTH, 0);
				break;
			}
			break;
		case RPT:
			this.getModel().setValue("reporttype", ApplicationTypeEnum.RPT.index);
			break;
		default:
			break;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String key = e.getOperateKey();

		/**
		 * 保存操作成功后，返回模型ID
		 *
		 */
		if ("save".equals(key)) {

			// Success requires both validation and the operation itself to pass. The first saved
			// primary key is the new model id, which is also returned to the parent page.
			boolean issuccess = e.getOperationResult().getValidateResult().isSuccess()
					&& e.getOperationResult().isSuccess();
			// 记录操作日志
			if (issuccess) {
				this.getView().returnDataToParent(e.getOperationResult().getSuccessPkIds().get(0));
				Long modelid = (Long) e.getOperationResult().getSuccessPkIds().get(0);
				// 保存反查配置
				InvrelationSearchSetPlugin.saveInverlationParam(modelid);
				// 升级配置
				ConfigServiceHelper.upgradeConfig(modelid);
				if (ConfigServiceHelper.getBoolParam(modelid, "CM006")) {
					DynamicObject model = BusinessDataServiceHelper.loadSingle(modelid, "bcm_model",
							"number");
					if(model !=null){
						OlapServiceHelper.setProcessShieldRule(model.getString("number"));
					}
					
				}
				// 获取创建的模型
				DynamicObject dy = QueryServiceHelper.queryOne("bcm_model", "name,shownumber",
						new QFilter[] { new QFilter("id", "=", modelid) });
				// The log text is built by writeOperationLog from show number, name and status,
				// and the form closes only after a successful save.
				writeOperationLog(getOperationCreateNew(), dy.getString("shownumber"), dy.getString("name"),
						getOperationStstusSuccess());
				this.getView().close();
			} else {
				List<IOperateInfo> errorInfos = e.getOperationResult().getAllErrorOrValidateInfo();
				StringBuilder message = new StringBuilder();
				String name = String.valueOf(this.getModel().getValue("name"));
				String shownumber = (String) this.getModel().getValue("shownumber");
				// On failure, the log uses the form values. A tip shows the operation message only
				// when no error or validation info was collected and the message mentions neither
				// "Olap" nor "olap".
				writeOperationLog(getOperationCreateNew(), shownumber, name, getOperationStstusFail());
				if (errorInfos.isEmpty() && e.getOperationResult().getMessage() != null
						&& !(e.getOperationResult().getMessage().contains("Olap")
								|| e.getOperationResult().getMessage().contains("olap"))) {
					message.append(e.getOperationResult().getMessage());
					this.getView().showTipNotification(message.toString());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		/** 选择的全局维度 **/
		if (GLOABLEDIMCACHE.equals(key)) {
			// A null return (dialog closed without a choice) counts as an empty selection, which
			// clears both the display text and the serialized cache.
			List<Map<String, String>> selectdimensions = closedCallBackEvent.getReturnData() == null ? new ArrayList<>()
					: (List<Map<String, String>>) closedCallBackEvent.getReturnData();
			StringBuilder sb = new StringBuilder();
			for (Map<String, String> selectdimension : selectdimensions) {
				sb.append(selectdimension.get("name")).append('，');
			}
			String msg = null;
			if (sb.length() > 0) {
				msg = sb.substring(0, sb.length() - 1);
			} else {
				msg = sb.toString();
			}
			if (StringUtils.isNotEmpty(msg)) {
				this.getModel().setValue(GLOABLEDIMENSION, msg);
			} else {
				this.getModel().setValue(GLOABLEDIMENSION, null);
			}
			if (!selectdimensions.isEmpty()) {
				// The full selection list is stored serialized in the cache field, which
				// gloableDimensionSelect reads back to preselect numbers.
				this.getModel().setValue(GLOABLEDIMCACHE, ObjectSerialUtil.toByteSerialized(selectdimensions));
			} else {
				this.getModel().setValue(GLOABLEDIMCACHE, null);
			}

		}
	}

	/**
	 * 管报和合并，对应的控制显隐藏属性
	 * 
	 * @param appNum
	 */
	private void hideItems(ApplicationTypeEnum appNum) {
		// System period and the global panel are hidden for every application and shown again only
		// for BGMD.
		String[] hideitems = { SYSPERIOD, "gloableflex" };
		this.getView().setVisible(false, hideitems);
		switch (appNum) {
		case EB:
			// EB hides the rule, sorting, my-company, start-period and day-detail fields. BGMD
			// also hides project support and the period tag. RPT keeps every field visible.
			this.getView().setVisible(false, new String[] { "isspptmultrule", "isspptdatasort", ISSPPTMYCOMPANY ,"beginperiod",
					"beginyearofmonth","isdetailtoday","qrtincludemouth"});
			break;
		case BGMD:
			this.getView().setVisible(true, hideitems);
			this.getView().setVisible(false,new String[] {"isspptmultrule","isspptproject","isspptdatasort", ISSPPTMYCOMPANY,"sysperiodtag","beginyearofmonth",
					"beginperiod","beginperiodtext","isdetailtoday","qrtincludemouth"});
			break;
		case RPT:
			break;
		default:
			break;
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		if (BTN_EDIT.equals(key)) {
			String shownumber = (String) getModel().getValue("shownumber");
			OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
			// Show number and name are required; a blank one aborts before any data is touched.
			if (StringUtils.isEmpty(shownumber) || StringUtils.isEmpty(name.toString())) {
				throw new KDBizException(
						ResManager.loadKDString("请填写编码", "ModelEdit_9", FI_BCM_FORMPLUGIN, new Object[0]));
			}
			
			// 起始财政年
			String orify = this.getPageCache().get(START_FY);
			String fy = this.getModel().getValue(START_FY).toString();
			Object modelId = ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
			// The stored model row is loaded fresh and updated field by field from the form, so
			// fields not copied below keep their stored values.
			DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
			// All writes below share one required transaction. Any Throwable marks it for rollback
			// and is rethrown with the Model_modifyError code, so the success notice and close are
			// reached only after everything succeeded.
			try (TXHandle tx = TX.required()) {
				try {
					// 当前月「13期」没有，需要新增且勾选了情况
					if (Boolean.parseBoolean(this.getModel().getValue(MONTHINCLUDE13).toString()) && !model.getBoolean(MONTHINCLUDE13)) {
						saveM13Period(model);
						model.set(MONTHINCLUDE13, 1);
					}
					// 财政年 有改变的时候
					if (!fy.equals(orify)) {
						insertYear(orify, fy, model);
						model.set(START_FY, fy);
						model.set(PRESENT_FY, this.getModel().getValue(PRESENT_FY));
						this.getPageCache().put(START_FY, fy);
						this.getPageCache().put(PRESENT_FY, this.getModel().getValue(PRESENT_FY).toString());
					}
					// 描述
					String description = this.getModel().getValue("description").toString();
					model.set("description", description);
					if (this.getModel().getValue("datasource") == null) {
						throw new KDBizException(
								ResManager.loadKDString("数据源不能为空!", "ModelEdit_5", FI_BCM_FORMPLUGIN, new Object[0]));
					}
					model.set("datasource", this.getModel().getValue("datasource"));
					// The cached data-source check for this model number is invalidated because
					// the data source may have changed.
					GlobalCacheServiceHelper.getCommonCache().invalidateByKey("checkOlapDataSourceIsEffect"+ model.getString(NUMBER));
					model.set("modifier", RequestContext.get().getUserId());
					model.set("modifytime", TimeServiceHelper.now());
					/*
					 * 不是管报才可以给shownumber赋值
					 */
					if (!isEPM()) {
						String oldshownumber = model.getString("shownumber");
						if (!shownumber.equals(oldshownumber)) {
							model.set("shownumber", shownumber);
						}
						updateSceneAndPeriodDimensionMembers(model);
					}
					model.set("name", name);
					// The model is saved before the effective dates are moved, all within the same
					// transaction.
					BusinessDataWriter.save(model.getDataEntityType(), new DynamicObject[] { model });
					// 更新生效日期
					updateBeginDateReference(modelId);
					/**
					 * 清除模型的目录缓存
					 */
					ModelDataClearUtils.reMoveCatalogCache(model.getString(NUMBER));
				} catch (Throwable e) {
					tx.markRollback();
					log.error("Model_modifyError"+e.getMessage(),e);
					throw new KDBizException(new ErrorCode("Model_modifyError", e.getMessage()), new Object[] {e});
				}
			}
			this.getModel().setDataChanged(false);
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "ModelEdit_6", FI_BCM_FORMPLUGIN, new Object[0]));
			this.getView().close();
		} else if (GLOABLEDIMENSION.equals(key)) {
			gloableDimensionSelect();
		}
	}
	
	/**
	 * 主要修改期间和场景成员布局 不允许管报 改时间粒度
	 */
	private void updateSceneAndPeriodDimensionMembers(DynamicObject model) {
		if (isEDIT()) {
			// 引用旧结构
			DynamicObject modelCopy = (DynamicObject) OrmUtils.clone(model, model.getDataEntityType(), false, false);

			// Each flag is true only when the stored model has the granularity off and the form
			// has it on. Example: stored month on and quarter off, form with both on, gives
			// oldisdetailtomonth false and oldisdetailtoqrt true, so only quarter members are
			// built.
			boolean oldisdetailtoday = !model.getBoolean(ISDETAILTODAY) && this.getPreperiod(ISDETAILTODAY);
			boolean oldisdetailtomonth = !model.getBoolean(ISDETAILTOMONTH) && this.getPreperiod(ISDETAILTOMONTH);

			boolean oldisdetailtoqrt = !model.getBoolean(ISDETAILTOQRT) && this.getPreperiod(ISDETAILTOQRT);
			
	        boolean oldisdetailtohalfyear = !model.getBoolean(ISDETAILTOHALFYEAR) && this.getPreperiod(ISDETAILTOHALFYEAR);

			modelCopy.set(ISDETAILTODAY, oldisdetailtoday);
			modelCopy.set(ISDETAILTOMONTH, oldisdetailtomonth);
			modelCopy.set(ISDETAILTOQRT, oldisdetailtoqrt);
			modelCopy.set(ISDETAILTOHALFYEAR, oldisdetailtohalfyear);

			// Sub-options are copied to both the template and the real model only for newly
			// enabled granularities; otherwise the stored values stay.
			if (oldisdetailtoday) {
				boolean qrtincludemouth = this.getPreperiod(QRTINCLUDEMOUTH);
				modelCopy.set(QRTINCLUDEMOUTH, qrtincludemouth);
				model.set(ISDETAILTODAY, true);
				model.set(QRTINCLUDEMOUTH, qrtincludemouth);
			}
			if (oldisdetailtomonth) {
				boolean mincludeqrt = this.getPreperiod(MINCLUDEQRT);
				boolean mincludeyear = this.getPreperiod(MINCLUDEYEAR);
				modelCopy.set(MINCLUDEQRT, mincludeqrt);
				modelCopy.set(MINCLUDEYEAR, mincludeyear);
				model.set(ISDETAILTOMONTH, true);
				model.set(MINCLUDEQRT, mincludeqrt);
				model.set(MINCLUDEYEAR, mincludeyear);
			}
			if (oldisdetailtoqrt) {
				boolean qrtincludeyear = this.getPreperiod(QRTINCLUDEYEAR);
				modelCopy.set(QRTINCLUDEYEAR, qrtincludeyear);
				model.set(ISDETAILTOQRT, true);
				model.set(QRTINCLUDEYEAR, qrtincludeyear);
			}
			if (oldisdetailtohalfyear) {
			    model.set(ISDETAILTOHALFYEAR, true);
			}
			// The period tree is initialized from the template, so initSpecialTrees produces
			// members only for newly enabled granularities. The real model is then set back before
			// saving.
			PreDimensionUtil.checkAndSetScenario(modelCopy);
			AbstractDimensionMemTree treemodel = DimensionXmlFactory.getXmlTreemodel(DimTypesEnum.PERIOD.getNumber());
			treemodel.setModel(modelCopy);

			QFilter modelFilter = new QFilter("model", "=", model.getPkValue());
			QFilter dimensionFilter = new QFilter("number", "=", DimTypesEnum.PERIOD.getNumber());
			// Looks up this model's period dimension and the root node whose long number equals
			// the dimension number; both must exist.
			DynamicObject dimensionId = QueryServiceHelper.queryOne("bcm_dimension", "id",
					new QFilter[] { modelFilter, dimensionFilter });
			DynamicObject dimension = BusinessDataServiceHelper
					.loadSingle(Long.valueOf(dimensionId.getLong("id")), "bcm_dimension");
			treemodel.setDimension(dimension);

			Long root = BusinessDataServiceHelper.loadSingleFromCache("bcm_periodmembertree",
					new QFilter[] { modelFilter, new QFilter("longnumber", "=", DimTypesEnum.PERIOD.getNumber()) })
					.getLong("id");
			// 设置长编码
			treemodel.setLongnumber(DimTypesEnum.PERIOD.getNumber());
			treemodel.setNumber(DimTypesEnum.PERIOD.getNumber());
			// 初始化特殊成员树
			((IInitSpecialTree) treemodel).initSpecialTrees();
			treemodel.setModel(model);

			// New subtrees are appended after the root's existing children. With 5 children and
			// two new subtrees, they get dseq 6 and 7, and each is saved to the database and to
			// OLAP.
			int max = BusinessDataServiceHelper.loadFromCache("bcm_periodmembertree",
					new QFilter[] { modelFilter, new QFilter("parent", "=", root) }).size();

			for (AbstractDimensionMemTree treeDimensionModel : treemodel.getChildren()) {
				max++;
				treeDimensionModel.setDseq(max);
				treeDimensionModel.setParent(root);
				treeDimensionModel.actionSaveTreeMemAndOlap(true, true);
			}

			// The special-period configuration is also preset from the template.
			PreDimensionUtil.presetSPConfig(modelCopy);

		}
	}

	/**
	 * 父页面为模型列表时，关闭前返回成功标识
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String page = ((BaseView) e.getSource()).getFormShowParameter().getParentFormId();
		// Closing reports success back only when the form was opened from either model list page;
		// other parents receive nothing.
		if ("bcm_modelview".equals(page) || "eb_modelview".equals(page)) {
			this.getView().returnDataToParent("success");
		}
	}

	/**
	 * 打开全局维度选择界面
	 */
	private void gloableDimensionSelect() {
		// A new model has no id yet, so 0 is passed to the selection dialog.
		Long modelid = 0L;
		if (OperationStatus.EDIT == this.getView().getFormShowParameter().getStatus()) {
			modelid = (Long) ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId();
		}
		FormShowParameter form = new FormShowParameter();
		Object gloabledimcacheValue = this.getModel().getValue("gloabledimcache");
		String gloabledimensioncache = gloabledimcacheValue == null ? null : gloabledimcacheValue.toString();
		// Previously chosen dimensions are passed as a serialized set of their numbers, so the
		// dialog can preselect them.
		if (StringUtils.isNotEmpty(gloabledimensioncache)) {
			@SuppressWarnings("unchecked")
			List<Map<String, String>> selectdimensions = (List<Map<String, String>>) ObjectSerialUtil
					.deSerializedBytes(gloabledimensioncache);
			Set<String> numbers = new HashSet<>();
			selectdimensions.forEach((dimension) -> numbers.add(dimension.get("number")));
			form.setCustomParam("lastselect", ObjectSerialUtil.toByteSerialized(numbers));
		}
		form.setFormId("eb_dimensionselect");
		form.getOpenStyle().setShowType(ShowType.Modal);
		form.setCustomParam(MODEL, modelid);
		// The action id routes the dialog result to the matching branch in closedCallBack.
		CloseCallBack close = new CloseCallBack(this, GLOABLEDIMCACHE);
		form.setCloseCallBack(close);
		this.getView().showForm(form);
	}

	/**
	 * 年份插入
	 * 
	 * @param orify
	 * @param fy
	 * @param model
	 */
	private void insertYear(String orify, String fy, DynamicObject model) {
		// 前端改变的fy
		int oldfy = 1997 + Integer.parseInt(orify) - 1;
		// Converts both indices to calendar years, and num is how many years are added in front.
		// Example: orify 29 and fy 27 give 2025 and 2023, so num is 2 and members FY2023 and
		// FY2024 are created.
		int newfy = 1997 + Integer.parseInt(fy) - 1;
		// 插入个数
		int num = oldfy - newfy;
		DynamicObject[] mem = new DynamicObject[num];
		DynamicObject[] memTree = new DynamicObject[num];

		QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
		QFilter qfdim = new QFilter("parent.number", "=", "AllYear");

		// These are the existing year members directly under AllYear, highest dseq first. olds[0]
		// is the template for dimension, level and parent, so at least one existing year is
		// required.
		DynamicObject[] olds = BusinessDataServiceHelper.load("bcm_fymembertree",
				"id,name,number,model,dimension,dseq,parent,parent.longnumber,level", new QFilter[] { qfdim, qfmodel },
				"dseq desc");

		boolean language = !Lang.get().equals(Lang.zh_CN) && !Lang.get().equals(Lang.zh_TW);
		for (int i = 0; i < num; i++) {
			String number = "FY" + (newfy + i);
			String name = language ? String.valueOf(newfy + i) : (newfy + i) + "年";
			// 取dseq最大的成员
			DynamicObject lastmemtree = olds[0];
			DynamicObject fymem = BusinessDataServiceHelper.newDynamicObject("bcm_fymember");
			fymem.set(NUMBER, number);
			fymem.set("id", GlobalIdUtil.genGlobalLongId());
			fymem.set("name", name);
			fymem.set(MODEL, model);
			fymem.set(DIMENSION, lastmemtree.get(DIMENSION));
			fymem.set("status", "C");
			fymem.set("enable", 1);
			fymem.set("modifier", RequestContext.get().getUserId());
			fymem.set("modifytime", TimeServiceHelper.now());
			fymem.set("creator", RequestContext.get().getUserId());
			fymem.set("createtime", TimeServiceHelper.now());
			DynamicObject fymemtree = BusinessDataServiceHelper.newDynamicObject("bcm_fymembertree");
			fymemtree.set(MODEL, model);
			fymemtree.set(DIMENSION, lastmemtree.get(DIMENSION));
			fymemtree.set("member", fymem);
			fymemtree.set("aggoprt", AggOprtEnum.ADD.sign);
			fymemtree.set("storagetype", StorageTypeEnum.UNSHARE.index);
			fymemtree.set("level", lastmemtree.get("level"));
			fymemtree.set("isleaf", true);
			fymemtree.set(NUMBER, number);
			fymemtree.set("name", name);
			fymemtree.set("issysmember", 1);
			// New years take dseq 1..num, use the same locale style for names as the combo titles,
			// and are marked as system leaf members.
			fymemtree.set("dseq", i + 1);
			fymemtree.set("parent", lastmemtree.get("parent"));
			// The long number is the parent's long number plus '!' and the member number.
			fymemtree.set("longnumber", lastmemtree.getString("parent.longnumber") + '!' + number);
			fymemtree.set("status", "C");
			fymemtree.set("enable", 1);
			fymemtree.set("modifier", RequestContext.get().getUserId());
			fymemtree.set("modifytime", TimeServiceHelper.now());
			fymemtree.set("creator", RequestContext.get().getUserId());
			fymemtree.set("createtime", TimeServiceHelper.now());
			mem[i] = fymem;
			memTree[i] = fymemtree;
		}

		// Members are written before the tree nodes that reference them.
		BusinessDataWriter.save(mem[0].getDataEntityType(), mem);
		BusinessDataWriter.save(memTree[0].getDataEntityType(), memTree);

		// 原有成员的dseq顺延
		for (DynamicObject obj : olds) {
			// Existing years shift by num so the new ones come first; with num 2, dseq 1 becomes
			// 3.
			obj.set("dseq", obj.getInt("dseq") + num);
		}
		BusinessDataWriter.save(olds[0].getDataEntityType(), olds);

		for (int i = 0; i < num; i++) {
			String number = "FY" + (newfy + i);
			// Each new year is also created in OLAP under AllYear in the year dimension.
			OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.YEAR.getNumber(), number, 1, "AllYear");
		}
	}

	/**
	 * 新增第13期期间成员
	 * 
	 * @param model
	 */
	private void saveM13Period(DynamicObject model) {
		QFilter qfmodel = new QFilter(MODEL, "=", model.get("id"));
		// The M_M12 member and tree node of this model serve as templates, so both must exist.
		QFilter qfdim = new QFilter(NUMBER, "=", "M_M12");
		DynamicObject m12Mem = BusinessDataServiceHelper.loadSingle("bcm_periodmember",
				"id,name,number,model,dimension", new QFilter[] { qfdim, qfmodel });
		DynamicObject permem = BusinessDataServiceHelper.newDynamicObject("bcm_periodmember");
		permem.set(NUMBER, "M_M13");
		permem.set("name", ResManager.loadKDString("13期", "ModelEdit_7", FI_BCM_FORMPLUGIN, new Object[0]));
		permem.set(MODEL, model);
		permem.set(DIMENSION, m12Mem.get(DIMENSION));
		permem.set("status", "C");
		permem.set("enable", 1);
		permem.set("modifier", RequestContext.get().getUserId());
		permem.set("modifytime", TimeServiceHelper.now());
		BusinessDataWriter.save(permem.getDynamicObjectType(), new Object[] { permem });

		DynamicObject m12MemTree = BusinessDataServiceHelper.loadSingle("bcm_periodmembertree",
				"id,name,number,model,dimension,dseq,parent,parent.number,parent.longnumber,level,expdate,effdate,expmonth,expday,effmonth,effday", new QFilter[] { qfdim, qfmodel });
		DynamicObject entityTree = BusinessDataServiceHelper.newDynamicObject("bcm_periodmembertree");
		entityTree.set(MODEL, model);
		entityTree.set(DIMENSION, m12MemTree.get(DIMENSION));
		entityTree.set("member", permem);
		// The new node uses skip aggregation and stored storage, is not a system member, and is
		// marked as an adjustment period related to M_M12.
		entityTree.set("aggoprt", AggOprtEnum.SKIP.sign);
		entityTree.set("storagetype", StorageTypeEnum.STORAGE.index);
		entityTree.set("level", m12MemTree.get("level"));
		entityTree.set("isleaf", true);
		entityTree.set(NUMBER, "M_M13");
		entityTree.set("name", ResManager.loadKDString("13期", "ModelEdit_7", FI_BCM_FORMPLUGIN, new Object[0]));
		entityTree.set("issysmember", 0);
		// Placed directly after M12, under the same parent.
		entityTree.set("dseq", m12MemTree.getInt("dseq") + 1);
		entityTree.set("parent", m12MemTree.get("parent"));
		entityTree.set("longnumber", m12MemTree.getString("parent.longnumber") + '!' + "M_M13");
		entityTree.set("status", "C");
		entityTree.set("enable", 1);
		entityTree.set("modifier", RequestContext.get().getUserId());
		entityTree.set("modifytime", TimeServiceHelper.now());
		// The expiry and effective date, month and day all copy M12's expiry values.
		entityTree.set("expdate", m12MemTree.getString("expdate"));
		entityTree.set("effdate", m12MemTree.getString("expdate"));
		entityTree.set("expmonth", m12MemTree.getString("expmonth"));
		entityTree.set("expday", m12MemTree.getString("expday"));
		entityTree.set("effmonth", m12MemTree.getString("expmonth"));
		entityTree.set("effday", m12MemTree.getString("expday"));
		entityTree.set("relatednumber", "M_M12");
		entityTree.set("isadjust", "1");
		BusinessDataWriter.save(entityTree.getDynamicObjectType(), new Object[] { entityTree });

		// 在Olap中创建成员
		OlapServiceHelper.createMember(model.getString(NUMBER), DimTypesEnum.PERIOD.getNumber(), "M_M13", 5,
				m12MemTree.getString("parent.number"));
	}
	/**
	 * 获取插件
	 */
	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}
	
	/**
	 * 获取实体编码
	 */
	@Override
	public String getBizEntityNumber() {
		// The entity number of the bound data model, used as the business object in log entries.
		return getModel().getDataEntityType().getName();
	}
	
	/**
	 * 获取应用Id
	 */
	@Override
	public String getBizAppId() {
		return getView().getFormShowParameter().getAppId();
	}
	
	/**
	 * 写日志
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		// Builds an application log entry through OperationLogUtil and submits it via the platform
		// log service.
		ILogService logService = ServiceFactory.getService(ILogService.class);
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
		logService.addLog(logInfo);
	}
	
	public void writeOperationLog(String opName, String objNumber, String objName, String result) {
		// The description is the number and name run together, then a comma, then the operation
		// name and status. For example, number M01 and name Group give M01Group followed by a
		// comma, the operation name and the status.
		writeLog(opName, objNumber + objName + "," + opName + result);

	}

}
