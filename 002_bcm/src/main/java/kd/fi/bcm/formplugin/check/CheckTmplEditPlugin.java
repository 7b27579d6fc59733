/*
 * Drives the edit form for a check template (entity bcm_checktmpl), where each entry row pairs a
 * check side with an elimination side over accounts, intercompany organisations, audit trail and
 * custom dimensions. On load it reads the model's dimensions into the page cache, fills combos and
 * F7 filters, shows only the dimension columns the model maps, and rebuilds each row's member
 * texts. Picker results go to two places: the page cache, as JSON under keys like "row<n><field>",
 * and the row's detailscope or elimdetailscope sub-entries. Row moves, copies and deletes shuffle
 * those cache keys to match. Saving runs validateCheckTmpl and then saves inside a transaction.
 * For the custom-rule difference mode, the formula control is first asked for its text, and the
 * save finishes in the "getText" custom event once the formula is parsed.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaPoolManager;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ExpressionServiceHelper;
import kd.fi.bcm.business.serviceHelper.FormulaServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.ElimTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.checkupchk.util.CheckedFormulaUtil;
import kd.fi.bcm.spread.formula.EncoderService;

import org.apache.commons.lang.RandomStringUtils;

// 校验模版编辑 表单插件
public class CheckTmplEditPlugin extends AbstractBaseFormPlugin {
    private static final String btn_save = "save";  //保存
    private static final String btn_copy = "copy";  //复制
    private static final String btn_addline = "newentry";  //新增分录
    private static final String ctl__moveup = "moveentryup"; //上移
    private static final String ctl_movedomn = "moveentrydown"; //下移
    private static final String ctl_deleteentry = "deleteentry"; //删除分录
    private static final String ctl_account = "account";  //科目
    private static final String ctl_accounttree = "accounttree";  //对账-科目
    private static final String ctl_changetype = "changetype";  //对账-变动类型
    private static final String ctl_datasort = "datasort";  //对账-数据分类
    private static final String ctl_multigaap = "multigaap";  //对账-准则
    private static final String ctl_elim_changetype = "elim_changetype";  //抵销-变动类型
    private static final String ctl_elim_datasort = "elim_datasort";  //抵销-数据分类
    private static final String ctl_elim_multigaap = "elim_multigaap";  //抵销-准则
    private static final String ctl_company = "company";  //对账-往来组织
    private static final String ctl_elim_company = "elimcompany";  //抵销-往来组织
    private static final String ctl_entryentity = "entryentity";  //分录
    private static final String ctl_elim_account = "elim_account";  //抵销科目
    private static final String ctl_elim_accounttree = "elimaccounttree";  //抵销科目
    private static final String ctl_dc = "dc";  //对账借贷
    private static final String ctL_elimdc = "elimdc";  //抵销借贷
    private static final String ctl_diffitem = "diffitem";  //差额项
    private static final String ctl_mycompany = "mycompany";   //本公司
    private static final String ctl_audittrail = "audittrail";   //对账-审计线索
    private static final String ctl_elim_audittrail = "elimaudittrail";   //抵销-审计线索
    private static final String pagecache_definedim = "define_dim";  //自定义维度信息
    private static final String pagecache_isspptdatasort = "isspptdatasort";  //是否支持数据分类
    private static final String pagecache_isspptmultrule = "isspptmultrule";  //是否支持准则维度
    private static final String pagecache_isspptmycompany = "isspptmycompany";  //是否支持本公司维度
    private static final String prmcalss = "permclass";  //权限类
    private static final String diffmode = "diffmode";  //差异处理方式
    private static final String diffmodeformula = "diffmodeformula";  //自定义公式
    private static final String FORMULA_SETTING_TXT = "formulasettingtext";  //公式编辑
    private static final String DIFFFORMULACV = "cvtdiffformulacv"; //差异公式常量
    private static final String elim_accounttree = "elim"; //抵销前缀
    private static final String handleformularesolve = "handleformularesolve"; //公式解析标记
	/**
	 * Localized operation names and status words, passed to writeOperationLog for save, save-new
	 * and copy entries.
	 */
	private static String getOperationSaveNew() {
		return ResManager.loadKDString("新增保存", "CheckTmplEditPlugin_0", "fi-bcm-formplugin", new Object[0]);
	}
	private static String getOperationSave() {
		return ResManager.loadKDString("保存", "CheckTmplEditPlugin_1", "fi-bcm-formplugin", new Object[0]);
	}
	private static String getOperationCopy() {
		return ResManager.loadKDString("复制", "CheckTmplEditPlugin_2", "fi-bcm-formplugin", new Object[0]);
	}
	private static String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "CheckTmplEditPlugin_3", "fi-bcm-formplugin", new Object[0]);
	}
	private static String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "CheckTmplEditPlugin_4", "fi-bcm-formplugin", new Object[0]);
	}

    /**
     * Check- and elimination-side field keys whose per-row page-cache entries are swapped by
     * setDimMulF7 when rows move or are deleted. This list is separate from
     * CheckConstant.PRESET_DIMFIELDS, which holds the custom-dimension field keys.
     */
    private static final List<String> PRESET_DIMFIELDS  = Collections.unmodifiableList(
            Arrays.asList(
                    ctl_accounttree, ctl_elim_accounttree, ctl_audittrail, ctl_elim_audittrail, ctl_company, ctl_elim_company
            )
    );

    /**
     * Data sort, accounting standard and own-company fields, which initialize registers as
     * single-member F7s limited to SingleF7TypeEnum.LEAF.
     */
    private final List<String> SINGLE_CTL_KEY = Arrays.asList(ctl_datasort, ctl_multigaap, ctl_mycompany);



    /**
     * initDim must run before initCheckConfig, because initCheckConfig returns early when the
     * define_dim cache entry is still absent. initF7Filters and initDim both do nothing when
     * getModelId yields 0.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        asMapF7toType(SINGLE_CTL_KEY, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
        initF7Filters();
        initDim();
        initCheckConfig();
        // When BlackListUtils reports the "CMLink" feature for the current environment, the
        // linkage field is hidden.
        if (BlackListUtils.hasFeatureInCm("CMLink")) {
            getView().setVisible(Boolean.FALSE, "islinkage");
        }

    }

    /**
     * Clicks on the preset dimension, company, audit trail and account-tree cells reach click(),
     * which opens the matching multi-member picker. The permission-class F7 is filtered by the
     * model id taken from the form's custom parameters.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap", "advcontoolbarap");
        addClickListeners(CheckConstant.PRESET_DIMFIELDS.toArray(new String[0]));
        addClickListeners(CheckConstant.PRESET_ELIM_DIMFIELDS.toArray(new String[0]));
        addClickListeners(ctl_company, ctl_elim_company);
        addClickListeners(ctl_audittrail, ctl_elim_audittrail);
        addClickListeners(ctl_accounttree, ctl_elim_accounttree);
        PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl(prmcalss),
                getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, so its row index is the one used by
        // every branch below.
        String key = e.getProperty().getName();
        if(StringUtils.isEmpty(key)) return;
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex  = changeData.getRowIndex();
        // For data sort, company and accounting standard, updateElimWhenPropertyChange copies the
        // check value into the elimination field. Change type is copied straight across, because
        // both fields hold the same kind of value.
        if (ctl_datasort.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_datasort, ctl_elim_datasort);
        } else if (ctl_company.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_company, ctl_elim_company);
        } else if (ctl_multigaap.equals(key)) {
            updateElimWhenPropertyChange(e, ctl_multigaap, ctl_elim_multigaap);
        } else if (ctl_changetype.equals(key)) {
            getModel().setValue(ctl_elim_changetype, getModel().getValue(ctl_changetype, rowIndex), rowIndex);
        } else if (diffmode.equalsIgnoreCase(key)) {
            getView().setVisible(Integer.parseInt((String) getModel().getValue(diffmode)) == 4, "flexpanelap2");
            getView().updateView("flexpanelap2");
        }

        //差异公式因子处理
        if (key.equals("check") || key.equals("diffmodetype") || key.equals("formulatmpl")) {
            String newValue = (String) getModel().getValue(key);
            if (StringUtils.isEmpty(newValue)) {
                return;
            }
            String name = "";
            // A "check" pick becomes a factor such as CVT("check@diff"), shown under its localized
            // label. Values outside the five listed ones get an empty label.
            if (key.equals("check")) {
                if ("diff".equals(newValue)) {
                    name = ResManager.loadKDString("对账差异", "CheckTmplEditPlugin_34", "fi-bcm-formplugin", new Object[0]);
                } else if ("myoc".equals(newValue)) {
                    name = ResManager.loadKDString("本方原币", "CheckTmplEditPlugin_35", "fi-bcm-formplugin", new Object[0]);
                } else if ("opoc".equals(newValue)) {
                    name = ResManager.loadKDString("对方原币", "CheckTmplEditPlugin_36", "fi-bcm-formplugin", new Object[0]);
                } else if ("diffitem1".equals(newValue)) {
                    name = ResManager.loadKDString("差额项一", "CheckTmplEditPlugin_25", "fi-bcm-formplugin", new Object[0]);
                } else if ("diffitem2".equals(newValue)) {
                    name = ResManager.loadKDString("差额项二", "CheckTmplEditPlugin_26", "fi-bcm-formplugin", new Object[0]);
                }
                addFactor(key, name, newValue);
                getModel().getDataEntity().set(key, null);

            } else if (key.equals("diffmodetype")) {
                // "acctp" opens the account picker in type "1" mode. closedCallBack then turns the
                // chosen accounts into the factor under the "acctp" action id.
                if ("acctp".equals(newValue)) {
                    showAccountMulTiF7(newValue, "1");
                } else if ("dc0".equals(newValue) || "dc1".equals(newValue)) {
                    name = "dc0".equals(newValue) ? ResManager.loadKDString("差异处理：以借方为准", "CheckTmplEditPlugin_28", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("差异处理：以贷方为准", "CheckTmplEditPlugin_29", "fi-bcm-formplugin", new Object[0]);
                    addFactor(newValue, name, newValue);
                } else {
                    // Any other value is read as a DiffModeEnum index. For example, "2" yields the
                    // factor CVT("diffmodetype@2") with the label built from that enum's name.
                    name = DiffModeEnum.getEnum(Integer.parseInt(newValue)).getName();
                    addFactor(key, String.format(ResManager.loadKDString("差异处理：%s", "CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[0]), name), newValue);
                }

                getModel().getDataEntity().set(key, null);

            } else if (key.equals("formulatmpl")) {
                CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
                // Template "1" loads default_formula_1 and any other value loads
                // default_formula_2. packFormula turns each CVT call into a labelled token before
                // the control displays it.
                custom.setData(packFormula("1".equals(newValue) ? default_formula_1 : default_formula_2));
                getModel().getDataEntity().set(key, null);
            }
        }
    }

    /**
     * Replaces the difference-mode combo items with a fixed list. Display order differs from value
     * order: 1, 2, 6, 7, 5, 3, 4. The value "4" is the custom rule that propertyChanged and
     * afterBindData tie to the formula panel.
     */
    private void updateDiffModeView() {
        ComboEdit comboEdit = (ComboEdit) getControl(diffmode);
        List<ComboItem> comboItems = new ArrayList<>(10);
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("取大", "CheckTmplEditPlugin_5", "fi-bcm-formplugin", new Object[0])), "1"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("取小", "CheckTmplEditPlugin_6", "fi-bcm-formplugin", new Object[0])), "2"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("绝对取大", "CheckTmplEditPlugin_38", "fi-bcm-formplugin", new Object[0])), "6"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("绝对取小", "CheckTmplEditPlugin_39", "fi-bcm-formplugin", new Object[0])), "7"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("取零", "CheckTmplEditPlugin_18", "fi-bcm-formplugin", new Object[0])), "5"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("手工确认", "CheckTmplEditPlugin_7", "fi-bcm-formplugin", new Object[0])), "3"));
        comboItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("自定义规则", "CheckTmplEditPlugin_33", "fi-bcm-formplugin", new Object[0])), "4"));
        comboEdit.setComboItems(comboItems);
        getView().updateView(diffmode);
    }


    /**
     * String values, which come from the text-typed company field, are copied only when the source
     * is the company field. Base-data values copy their name and lock the elimination cell for
     * that row. A cleared check value clears the elimination field, and that cell's lock is not
     * changed.
     */
    private void updateElimWhenPropertyChange(PropertyChangedArgs e, String ctlCheck, String ctlElim) {
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object value = getModel().getValue(ctlCheck, rowIndex);
        if(value instanceof String){
             if(ctl_company.equals(ctlCheck)&&value !=null){
                 String valueStr = value.toString();
                 getModel().setValue(ctlElim, valueStr, rowIndex);
             }
        } else {
            DynamicObject obj = (DynamicObject) value;
            if (obj != null) {
                String valueStr = obj.getString("name");
                getModel().setValue(ctlElim, valueStr, rowIndex);
                FieldEdit elimCtl = (FieldEdit) getView().getControl(ctlElim);
                elimCtl.setEnable(ctlElim, false, rowIndex);
            } else {
                getModel().setValue(ctlElim, null, rowIndex);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // "btn_formulasave" only asks the formula control for its text. "btn_confirm" runs the
        // full save path.
        if ("btn_formulasave".equals(evt.getItemKey())) {
            handelFormulasave();
        } else if("btn_confirm".equals(evt.getItemKey())){
            doSaveCheckTmpl();
        }
    }


    /**
     * beforeDoSave runs first in both branches. In custom-rule mode the isSaveItemClick flag is
     * set, and validation and saving happen later, when the formula control answers with the
     * "getText" event. Other modes validate and save at once.
     */
    private void  doSaveCheckTmpl(){
    	beforeDoSave();
        if (Integer.parseInt((String) getModel().getValue(diffmode)) == 4) {
            getPageCache().put("isSaveItemClick", "true");
            handelFormulasave();
        }else{
            if(validateCheckTmpl()){
	            doSaveCheckTmplData();
            }
        }
    }

    /**
     * The isNew custom parameter only has to be present to mark a new template. Its value is never
     * read.
     */
    private void doSaveCheckTmplData(){
    	Object isNew = getFormCustomParam("isNew");
    	DynamicObject dynamicObject =  getModel().getDataEntity(true);
    	// Modifier, sequence, the entity save and the permission-class save all run inside one
    	// required transaction. Any exception shows its message, marks the transaction for
    	// rollback and writes a failure log entry instead of a success one.
    	try(TXHandle tx = TX.required()){
    	    try {
    		    dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
                dynamicObject.set("modifytime", TimeServiceHelper.now());
                // A new template is numbered after the model's existing ones. With 4 templates
                // already stored in the model, it gets sequence 5.
                if(null != isNew)dynamicObject.set("sequence", getTmplCount(getModelId())+1);
                SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
	            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckTmplEditPlugin_37", "fi-bcm-formplugin", new Object[0]));

	            PermClassEntityHelper.savePermClassAndLog(getModel().getDataEntity(),getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
	            if(null != isNew)writeOperationLog(getOperationSaveNew(), dynamicObject.getString("number"), dynamicObject.getString("name"),getOperationStstusSuccess());
        	    else writeOperationLog(getOperationSave(), dynamicObject.getString("number"), dynamicObject.getString("name"), getOperationStstusSuccess());
    	    }catch (Exception e){
                getView().showErrorNotification(e.getMessage());
            	tx.markRollback();
            	if(null != isNew)writeOperationLog(getOperationSaveNew(), dynamicObject.getString("number"), dynamicObject.getString("name"),getOperationStstusFail());
            	else writeOperationLog(getOperationSave(), dynamicObject.getString("number"), dynamicObject.getString("name"), getOperationStstusFail());
    	    }
    	}
    }
	/**
	 * Counts the rows of bcm_checktmpl that belong to the model. The count comes back as the
	 * single column num.
	 */
	private Integer getTmplCount(long modelId) {
		DynamicObject count = QueryServiceHelper.queryOne("bcm_checktmpl", "count(*) as num",
				new QFilter[] { new QFilter("model", "=", modelId) });
		return count.getInt("num");
	}
    
    /**
     * checkPerm guards the confirm button. When the template is not flagged as single
     * debit/credit, every row's elimination debit/credit is overwritten with its check
     * debit/credit before saving.
     */
    private void beforeDoSave(){
    	checkPerm("btn_confirm");
        if (!isissingledc()) {
            DynamicObjectCollection dcs = getModel().getEntryEntity(ctl_entryentity);
            dcs.forEach(dc -> dc.set(ctL_elimdc, dc.get(ctl_dc)));
        }
    }

    /**
     * Checks rules in a fixed order and returns false at the first one that fails, after showing
     * its message: code and name format, uniqueness, custom formula, per-row required fields,
     * custom dimensions, difference-item rules, combination uniqueness, difference-item count and
     * direction, and finally CheckHelper.checkAssign. Row numbers in the messages are 1-based.
     */
    private boolean validateCheckTmpl(){
        DynamicObject dyObj = getModel().getDataEntity(true);
        String number = dyObj.get("number").toString();
        if(kd.bos.dataentity.utils.StringUtils.isEmpty(number)){
            getView().showErrorNotification(ResManager.loadKDString("“编码”不能为空。", "CheckTmplEditPlugin_66", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if(number.length() > 30){
            getView().showErrorNotification(ResManager.loadKDString("“编码”长度不能超过30个字符。", "CheckTmplEditPlugin_67", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if (isLetterDigit(number)==false){
            getView().showErrorNotification(ResManager.loadKDString("“编码”只能输入字母跟数字。", "CheckTmplEditPlugin_68", "fi-bcm-formplugin", new Object[0]));
            return false;
        };
        String name = dyObj.get("name").toString();
        if(StringUtils.isEmpty(name)){
            getView().showErrorNotification(ResManager.loadKDString("“名称”不能为空。", "CheckTmplEditPlugin_69", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // Whether the template already exists in the database decides the code-uniqueness query. A
        // new template must not share its code with any template in the model, while an edited one
        // excludes its own id. The name check always excludes the current id.
        long id = dyObj.getLong("id");

        long modelId = dyObj.getDynamicObject("model").getLong("id");
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("name", "=", name);
        QFilter filter3 = new QFilter("model", "=", modelId);
        QFilter filter4 = new QFilter("id", "!=", id);

        boolean isEdit = QueryServiceHelper.exists(getEntityKey(), id);

        if(false == isEdit){
            QFilter[] qFilters1 = {filter1, filter3};
            boolean numberFlag = QueryServiceHelper.exists(getEntityKey(), qFilters1);
            if(numberFlag) {
                getView().showErrorNotification(ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }else{
            QFilter[] qFiltersEdit = {filter1, filter3, filter4};
            DynamicObjectCollection collection =  QueryServiceHelper.query(getEntityKey(), "id", qFiltersEdit);
            if(collection.size() > 0){
                getView().showErrorNotification(ResManager.loadKDString("“编码”重复。", "CheckTmplEditPlugin_70", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }

        QFilter[] qFilters2 = {filter2, filter3, filter4};
        boolean nameFlag = QueryServiceHelper.exists(getEntityKey(), qFilters2);
        if(nameFlag) {
            getView().showErrorNotification(ResManager.loadKDString("“名称”重复。", "CheckTmplEditPlugin_71", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Custom-rule mode needs the parsed formula that customEvent stores in diffmodeformula.
        if(dyObj.getInt("diffmode") == 4 && kd.bos.dataentity.utils.StringUtils.isEmpty(dyObj.getString(diffmodeformula)))
        {
            getView().showErrorNotification(ResManager.loadKDString("“自定义公式”未填写。", "CheckTmplEditPlugin_72", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        boolean isEnableDatasort = false;
        boolean isEnableMultRule = false;


        DynamicObjectCollection col = (DynamicObjectCollection) dyObj.get("entryentity");
        if(col.size() == 0){
            getView().showErrorNotification(ResManager.loadKDString("请填充分录数据。", "CheckTmplEditPlugin_73", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // Change type and audit trail are required on a row only when the model actually has those
        // dimensions.
        boolean existAT = MemberReader.isExistAuditTrailDimension(modelId);
        boolean existCT = MemberReader.isExistChangeTypeDimension(modelId);

        // The account text counts as missing when it is empty or holds only commas. For example,
        // ",,".split(",") gives an array of length 0.
        for(int i = 0; i < col.size() ; i++){
            //科目
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("accounttree"))
                    || col.get(i).getString("accounttree").split(",").length == 0 ){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“科目”。", "CheckTmplEditPlugin_41", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            //对账 变动类型
            if(existCT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("changetype"))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“变动类型”。", "CheckTmplEditPlugin_42", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }

            //抵销-科目
            if(kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elimaccounttree"))
                    || col.get(i).getString("elimaccounttree").split(",").length == 0 ){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“科目”。", "CheckTmplEditPlugin_43", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            //抵销 变动类型
            if(existCT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elim_changetype"))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“变动类型”。", "CheckTmplEditPlugin_44", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }

            if(existAT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("audittrail"))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“审计线索”。", "CheckTmplEditPlugin_45", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            if(existAT && kd.bos.dataentity.utils.StringUtils.isEmpty(col.get(i).getString("elimaudittrail"))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“审计线索”。", "CheckTmplEditPlugin_46", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            if(col.get(i).get("elimcompany") == null || "".equals(col.get(i).get("elimcompany"))){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“往来组织”。", "CheckTmplEditPlugin_47", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
        }

        // Data sort and accounting standard are required per row only when the model's bcm_model
        // flags enable them.
        QFilter modelFilter = new QFilter("id", "=", modelId);
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "isspptdatasort, isspptmultrule", new QFilter[]{modelFilter});

        isEnableDatasort = model.getBoolean("isspptdatasort");
        isEnableMultRule = model.getBoolean("isspptmultrule");

        for(int i = 0; i < col.size() ; i++){
            if(isEnableDatasort && col.get(i).get("datasort") == null){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“数据分类”。", "CheckTmplEditPlugin_48", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            if(isEnableMultRule && col.get(i).get("multigaap") == null){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入“准则”。", "CheckTmplEditPlugin_49", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
        }

        // Every row needs check and elimination scope rows. The check scope must include at least
        // one row whose sign is "company".
        for(int i = 0; i < col.size(); i++){
            DynamicObjectCollection userDefines = col.get(i).getDynamicObjectCollection("detailscope");
            if(userDefines == null || userDefines.size() == 0){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“往来组织”。", "CheckTmplEditPlugin_50", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
            DynamicObjectCollection elimUserDefine = col.get(i).getDynamicObjectCollection("elimdetailscope");
            if(elimUserDefine == null || elimUserDefine.size() == 0){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入抵销“往来组织”。", "CheckTmplEditPlugin_51", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }

            boolean hasData = false;
            for(DynamicObject dy : userDefines){
                String sign = dy.getString("sign");
                if(ctl_company.equals(sign)){
                    hasData = true;
                    break;
                }
            }
            if(hasData == false){
                getView().showErrorNotification(String.format(ResManager.loadKDString("第 %s 行请录入对账“往来组织”。", "CheckTmplEditPlugin_52", "fi-bcm-formplugin", new Object[0]),(i + 1)));
                return false;
            }
        }


        //判断自定义维度是否填充
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter isSys =  new QFilter("issysdimension", "=", false);

        QFilter[] filters = {mFilter, isSys};
        // Non-system dimensions are read in dseq order, so the i-th one is checked under the sign
        // "dim"+i. dimNameCache maps "dim1" to its name and "dim1sNum" to its short number.
        DynamicObjectCollection allUserDefines = QueryServiceHelper.query("bcm_dimension", "id,name,shortnumber", filters, "dseq");
        int size = 0;
        HashMap<String,String> dimNameCache = new HashMap<>(16);
        if(allUserDefines != null && allUserDefines.size() > 0){
            size = allUserDefines.size();
            for(int i = 0; i < allUserDefines.size(); i++){
                DynamicObject dy = allUserDefines.get(i);
                String key = "dim" + (i + 1);

                dimNameCache.put(key, dy.getString("name"));
                dimNameCache.put(key + "sNum", dy.getString("shortnumber"));
            }
        }


        if(size > 0){
            for(int i = 0; i < col.size() ; i++){
                DynamicObjectCollection userDefines = col.get(i).getDynamicObjectCollection("detailscope");

                if(userDefines == null || userDefines.size() == 0){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。", "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[0]), i+1, dimNameCache.get("dim1")));
                    return false;
                }
                DynamicObjectCollection elimUserDefine = col.get(i).getDynamicObjectCollection("elimdetailscope");
                if(elimUserDefine == null || elimUserDefine.size() == 0){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。", "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[0]), i+1, dimNameCache.get("dim1")));
                    return false;
                }

                // Scope rows are grouped by sign. Elimination signs carry the "elim" prefix, so
                // the lookup for dim2 uses "dim2" on the check side and "elimdim2" on the
                // elimination side. A sign whose rows all have member id 0 maps to an empty list
                // and is reported as missing.
                HashMap<String, List<Pair<Long, Integer>>> mapCache = getStringListHashMap(size, userDefines,"");

                HashMap<String, List<Pair<Long, Integer>>> elimMapCache = getStringListHashMap(size, elimUserDefine,elim_accounttree);

                for(int j = 1; j <= size; j++){
                    String currentDimKey = "dim" + j;
                    String currentDimName = dimNameCache.get(currentDimKey);
                    List<Pair<Long, Integer>> ids =  mapCache.get(currentDimKey);
                    if(ids == null || ids.size() == 0){
                        getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行请录入对账“%2$s”。", "CheckTmplEditPlugin_53", "fi-bcm-formplugin", new Object[0]), i+1, currentDimName));
                        return false;
                    }
                    List<Pair<Long, Integer>>  elimIds = elimMapCache.get(elim_accounttree+currentDimKey);
                    if(elimIds == null || elimIds.size() == 0){
                        getView().showErrorNotification(String.format(ResManager.loadKDString("第 %1$s 行请录入抵销“%2$s”。", "CheckTmplEditPlugin_54", "fi-bcm-formplugin", new Object[0]), i+1, currentDimName));
                        return false;
                    }
                }
            }
        }


        // When the check configuration is only "0" (the account item from initCheckConfig), each
        // difference-item row may use at most one elimination member per dimension. Every
        // dimension other than intercompany and Account must use scope "10".
        if (dyObj.get("checkconfig") != null) {
            String checkconfig = dyObj.get("checkconfig").toString();
            if ("0".equals(checkconfig.replaceAll(",", ""))) {
                for (int i = 0; i < col.size(); i++) {
                    if (Boolean.parseBoolean(col.get(i).get("diffitem").toString())) {
                        DynamicObjectCollection elimUserDefines = col.get(i)
                                .getDynamicObjectCollection("elimdetailscope");
                        Map<String, Integer> dimmap = new HashMap<>(16);
                        for (DynamicObject dimmember : elimUserDefines) {
                            if (dimmember != null && dimmember.getDynamicObject("elimdimension") != null) {
                                String key = dimmember.getDynamicObject("elimdimension").getString("number");
                                String scope = dimmember.getString("elimscope");
                                String elimName = dimmember.getDynamicObject("elimdimension").get("name").toString();
                                if (!key.equals(DimTypesEnum.INTERCOMPANY.getNumber()) &&
                                        !"10".equals(scope) && !"Account".equals(key)) {
                                    getView().showErrorNotification(String.format(ResManager.loadKDString("对账配置只选“科目”时，第 %1$s 行为“差额项”，自定义维度 “%2$s” 成员只支持单选。", "CheckTmplEditPlugin_55", "fi-bcm-formplugin", new Object[0]), i + 1, elimName));
                                    return false;
                                } else if (!dimmap.containsKey(key)) {
                                    dimmap.put(key, 1);
                                } else if (dimmap.containsKey(key) && !key.equals(DimTypesEnum.INTERCOMPANY.getNumber()) &&
                                        !"Account".equals(key)) {
                                    getView().showErrorNotification(String.format(ResManager.loadKDString("对账配置只选“科目”时，第 %1$s 行为“差额项”，自定义维度 “%2$s” 成员只支持单选。", "CheckTmplEditPlugin_55", "fi-bcm-formplugin", new Object[0]), i + 1, elimName));
                                    return false;
                                }
                            } else return true;
                        }
                    }
                }
            }
        }


        // For each non-difference row that has an account and a change type, a key is built by
        // concatenating the change-type id, all check-scope member ids in order, and the data sort
        // and standard ids when those are enabled. For example, change type 11 with members 5 and
        // 7 gives "1157". isRepeat returns true only when every key is distinct.
        List<String> combIds = new ArrayList<>(10);
        if(col.size() != 0){
            for(DynamicObject obj : col){
                if(obj.get("account") != null
                        && obj.get("changetype") != null){

                    if(Boolean.parseBoolean(obj.get("diffitem").toString())) continue;
                    StringBuilder idComb = new StringBuilder();
                    idComb.append(((DynamicObject)obj.get("changetype")).getLong("id"));

                    idComb.append(getRowDimIds(obj));

                    if(isEnableDatasort){
                        if(obj.get("datasort") != null){
                            idComb.append(((DynamicObject)obj.get("datasort")).getLong("id"));
                        }
                    }
                    if(isEnableMultRule){
                        if(obj.get("multigaap") != null){
                            idComb.append(((DynamicObject)obj.get("multigaap")).getLong("id"));
                        }
                    }

                    combIds.add(idComb.toString());
                }
            }
        }


        boolean data = isRepeat(combIds);
        if(data == false){
            getView().showErrorNotification(ResManager.loadKDString("科目与变动类型（与自定义维度）组合数据重复。", "CheckTmplEditPlugin_57", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // At least one row must be an ordinary row, not a difference item.
        Long count = col.stream().filter(e -> e.getBoolean("diffitem")).count();
        if (count == col.size()) {
            getView().showErrorNotification(ResManager.loadKDString("至少存在一行为非“差额项”行。", "CheckTmplEditPlugin_58", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        // A difference-item row may hold a single elimination audit trail and a single elimination
        // account, meaning no comma in the text. Its first elimination account id is collected
        // into list. None of the elimination or check account ids may be a custom property value.
        // If none is, the first elimination account must be a leaf of the account tree.
        List<Long> list =new ArrayList<>(10);
        for (DynamicObject dynamicObject : col) {
            if (dynamicObject.getBoolean("diffitem")) {
                if (dynamicObject.getString("elimaudittrail").contains(",")) {
                    getView().showErrorNotification(ResManager.loadKDString("“差额项”抵销“审计线索”只能为一个明细。", "CheckTmplEditPlugin_59", "fi-bcm-formplugin", new Object[0]));
                    return false;
                } else if (dynamicObject.getString("elimaccounttree").contains(",")) {
                    getView().showErrorNotification(ResManager.loadKDString("“差额项”“科目”只能为一个明细。", "CheckTmplEditPlugin_60", "fi-bcm-formplugin", new Object[0]));
                    return false;
                } else {
                    List<Long> accountSte = getAccount(dynamicObject, false);
                    list.add(accountSte.get(0));
                    accountSte.addAll(getAccount(dynamicObject, true));
                    DynamicObjectCollection query = QueryServiceHelper.query("bcm_definedpropertyvalue", "id",
                            new QFilter("id", "in", accountSte).toArray());
                    if (query == null || query.size() == 0) {
                        IDNumberTreeNode acct = MemberReader.findMemberById(dyObj.getLong("model_id"), "bcm_accountmembertree", accountSte.get(0));
                        if (!acct.isLeaf()){
                            getView().showErrorNotification(ResManager.loadKDString("“差额项”抵销“科目”只能为一个明细。", "CheckTmplEditPlugin_62", "fi-bcm-formplugin", new Object[0]));
                            return false;
                        }
                    } else {
                        getView().showErrorNotification(ResManager.loadKDString("“差额项”“科目”不能是自定义属性。", "CheckTmplEditPlugin_61", "fi-bcm-formplugin", new Object[0]));
                        return false;
                    }
                }
            }
        }
        // Outside custom-rule mode, two difference items must be one debit and one credit: exactly
        // one of the two accounts may have drcrdirect equal to BORROW_PLUS_lOAN_MINUS. If both
        // match, or neither does, the two anyMatch results differ and the check fails.
        if (dyObj.getInt("diffmode") != 4) {
            if (list.size() == 2) {
                boolean asd = list.stream().anyMatch(p -> isDc(modelId, p));
                boolean sss = list.stream().anyMatch(p -> !isDc(modelId, p));
                if(!(asd == sss)){
                    getView().showErrorNotification(ResManager.loadKDString("“差额项”勾选2项时，必须是一借一贷。", "CheckTmplEditPlugin_63", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
            }
        }
        // There must be one or two difference items.
        if(list.size() == 0){
            getView().showErrorNotification(ResManager.loadKDString("至少选择一个“差额项”。", "CheckTmplEditPlugin_64", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        if(list.size() >2){
            getView().showErrorNotification(ResManager.loadKDString("“差额项”最多勾选2项。", "CheckTmplEditPlugin_65", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
		// checkAssign has the final say on the result. A tip is shown only when it fails with a
		// non-empty message.
		long scenId = dyObj.getDynamicObject("scenario").getLong("id");
		Pair<Boolean, String> checkAssignRes = CheckHelper.checkAssign(modelId, scenId,dyObj);
		if (!checkAssignRes.p1 && StringUtils.isNotEmpty(checkAssignRes.p2)) {
			getView().showTipNotification(checkAssignRes.p2);
		}
		return checkAssignRes.p1;
    }

    //获取校验模版实体名称
    public  String getEntityKey(){
        return "bcm_checktmpl";
    }


    /**
     * The pattern accepts ASCII letters, digits and underscore. The + means an empty string fails.
     */
    private static boolean isLetterDigit(String str){
        String regex="^[a-z0-9A-Z_]+$";
        return str.matches(regex);
    }


    /**
     * With accountBolean false it reads elimdetailscope rows whose elimsign is "elimaccounttree"
     * and returns their elimmemberid values. With true it reads detailscope rows signed
     * "accounttree" and returns their memberid values, in stored order.
     */
    private List<Long> getAccount(DynamicObject obj, boolean accountBolean) {
        String account = accountBolean ? "" : elim_accounttree;
        List<Long> dpropertyid =new ArrayList<>(10);
        DynamicObjectCollection dn = obj.getDynamicObjectCollection(account + "detailscope");
        dn.stream().filter(p -> (account + "accounttree").equals(p.getString(account + "sign"))).forEach(p -> dpropertyid.add(p.getLong(account + "memberid")));
        return dpropertyid;
    }

    /**
     * Looks up the account in the model's account member tree and compares its drcrdirect property
     * with the debit-plus/credit-minus index.
     */
    private static boolean isDc(Long modelId,Long accountId){
        return  DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getOIndex().equals(MemberReader.findMemberById(modelId, "bcm_accountmembertree", accountId).getProperty("drcrdirect"));
    }

    /**
     * Builds a map from sign to a list of (member id, scope) pairs. Member ids of 0 are skipped,
     * and the contains check stops the repeated passes of the inner loop from adding the same pair
     * twice. preKey selects the column names, "" for check rows or "elim" for elimination rows.
     */
    private HashMap<String, List<Pair<Long, Integer>>> getStringListHashMap(int size, DynamicObjectCollection userDefines, String preKey) {
        HashMap<String, List<Pair<Long, Integer>>> mapCache = new HashMap<>(16);
        for (DynamicObject userDefine : userDefines) {
            String sign = userDefine.getString(preKey + "sign");
            for (int index = 1; index <= size; index++) {
                List<Pair<Long, Integer>> list = mapCache.get(sign);
                if (list == null) {
                    list = new ArrayList<>(10);
                }
                long memberId = userDefine.getLong(preKey + "memberid");
                int scope = userDefine.getInt(preKey + "scope");
                if(memberId != 0 ) {
                    Pair<Long, Integer> p = Pair.onePair(memberId, scope);
                    if (!list.contains(p)) {
                        list.add(p);
                    }
                }
                mapCache.put(sign, list);
            }
        }
        return mapCache;
    }

    /**
     * Concatenates every non-null memberid of the row's check scope in stored order, without
     * separators.
     */
    private String getRowDimIds(DynamicObject dyObj) {
        StringBuilder rowDimIds = new StringBuilder();
        DynamicObjectCollection dynamicObjects = dyObj.getDynamicObjectCollection("detailscope");
        if (dynamicObjects != null && dynamicObjects.size() > 0) {
            for(DynamicObject detail : dynamicObjects){
         	   if(detail != null){
         		   Object memberId = detail.get("memberid");
         		   if(memberId != null){ 
         			   rowDimIds.append(memberId);
         		   }
         	   }
            }
        }
        return rowDimIds.toString();
    }

    /**
     * Returns true when the list has no duplicates: size equals the size of its HashSet.
     * ["a","b","a"] gives 3 against 2, so false. A null list also gives false.
     */
    private static boolean isRepeat(List<? extends Object> list) {
        if (null == list) {
            return false;
        }
        return list.size() == new HashSet<>(list).size();
    }


    //新增校验模版
    @Override
    public void afterCreateNewData(EventObject e) {
        // New data is only filled in when a model id is known. For ADDNEW the model, scenario,
        // catalog id (parsed from the "catalog" JSON parameter), creation time and default
        // elimination type are set, copy is disabled and the main panel is expanded. For EDIT with
        // a READONLY permission, confirm is disabled.
        super.afterCreateNewData(e);
        if(getModelId() == 0) return;
        OperationStatus status = getView().getFormShowParameter().getStatus();
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        if(OperationStatus.ADDNEW.equals(status)){
            getModel().setValue("model", map.get("KEY_MODEL_ID"));
            getModel().setValue("scenario",  map.get("KEY_SCENARIO_ID"));
            JSONObject obj = JSONObjectUtil.parseObjectOrder(map.get("catalog").toString());
            String catalogId = obj.getString("id");
            getModel().setValue("templatecatalog", catalogId);
            getModel().setValue("createtime", TimeServiceHelper.now());
            getModel().setValue("elimtype", ElimTypeEnum.EICA.getValue());
            getView().setEnable(Boolean.FALSE, "copy");
            Container container = getControl("flexpanelap1");
            container.setCollapse(false);
        }else if(OperationStatus.EDIT.equals(status)){
            // 编辑校验模板判断权限
            if (PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(map.get("checkTmplPerm"))){
				getView().showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。",
						"CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
                getView().setEnable(Boolean.FALSE, "btn_confirm");
            }
        }
        // The scope panel is hidden in every status. Clearing the dirty flag keeps these defaults
        // from counting as user edits.
        getView().setVisible(Boolean.FALSE, "flexpanelscope");
        getModel().setDataChanged(false);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeArg) {
        super.beforeDoOperation(beforeArg);
        // The source string's text before the first '@' names the operation class. Save runs
        // beforeDoSave, just as the confirm button does. Copy stores the template number and
        // permission-class id in the page cache for the copy branch of afterDoOperation.
        String key = beforeArg.getSource().toString();
        if(StringUtils.isEmpty(key)) return;
        String[] arg = key.split(String.valueOf('@'));
        if(arg.length > 0){
            if("kd.bos.entity.operate.Save".equals(arg[0])){
            	beforeDoSave();
            }
            if("kd.bos.form.operate.Copy".equals(arg[0])){
                checkPerm("btn_copy");
                String tmplNum = getModel().getValue("number").toString();
                this.getPageCache().put("copy_tmplnumber",tmplNum);
                if(null != getModel().getValue("permclass")){
                    String value =((DynamicObject)(getModel().getValue("permclass"))).getString("id");
                    this.getPageCache().put(prmcalss,value);
                }
                
            }
        }
    }

    /**
     * Only in custom-rule mode: it sets the handleformularesolve flag and sends the control a
     * get-text request. The control answers with the "getText" event, and the flag tells
     * customEvent to parse and store the formula.
     */
    private void handelFormulasave() {
        if (Integer.parseInt((String) getModel().getValue(diffmode)) == 4) {
            getPageCache().put(handleformularesolve, "true");
            CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
            custom.setData(CheckedFormulaUtil.packGetText());
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Number and name are read before the switch because each branch uses them for the
        // operation log.
        String number = getModel().getValue("number").toString();
        String name = getModel().getValue("name").toString();
        switch(e.getOperateKey()){
            case btn_save:
                // A save counts as successful only when both the validation result and the
                // operation result report success. On failure every error message is shown and a
                // failure log entry is written.
                boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess() && e.getOperationResult().isSuccess();
                Object isNew = getFormCustomParam("isNew");
                if(isSuccess == false){
                    List<IOperateInfo> error = e.getOperationResult().getAllErrorOrValidateInfo();
                    for (IOperateInfo iOperateInfo : error) {
                        getView().showErrorNotification(iOperateInfo.getMessage());
                    }
                    if(null != isNew)writeOperationLog(getOperationSaveNew(), number, name,getOperationStstusFail());
                	else writeOperationLog(getOperationSave(), number, name, getOperationStstusFail());
                    break;
                }
                PermClassEntityHelper.savePermClassAndLog(getModel().getDataEntity(),getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_CHECK_TEMPLATE);
                if(null != isNew)writeOperationLog(getOperationSaveNew(), number, name,getOperationStstusSuccess());
            	else  writeOperationLog(getOperationSave(), number, name, getOperationStstusSuccess());
                break;
            // Appends copies of all rows and then deletes index 0 once per original row, so only
            // the copies remain, at the same indexes the originals had. The cached permission
            // class is restored, times, modifier and the disabled flag are reset, and each row's
            // display text is rebuilt from the row-keyed page cache.
            case btn_copy:
                int[] rows = new int[getModel().getEntryEntity(ctl_entryentity).size()];
                DynamicObjectCollection entryColl = getModel().getEntryEntity(ctl_entryentity);

                for(int i = 0; i < entryColl.size(); i++){
                    rows[i] = i;
                }

                getModel().copyEntryRow(ctl_entryentity, rows, true);
                for(int j = 0; j < rows.length; j++){
                    getModel().deleteEntryRow(ctl_entryentity, 0);
                }
                getModel().setValue("permclass", this.getPageCache().get(prmcalss));
                refreshPageByDim();

                Date nowDate = TimeServiceHelper.now();
                getModel().setValue("createtime", nowDate);
                getModel().setValue("modifytime", nowDate);
                getModel().setValue("modifier", Long.valueOf(RequestContext.get().getUserId()));
                getModel().setValue("isenable", "0");

                StringBuilder tmpSb = new StringBuilder();
                for(int rowIndex = 0; rowIndex < rows.length; rowIndex++){
                    //往来组织
                    loadUserDefineShowText(ctl_company, rowIndex, tmpSb);
                    loadUserDefineShowText(ctl_elim_company, rowIndex, tmpSb);
                    //审计线索
                    if(isExistAuditTrailDimension()){
                        loadUserDefineShowText(ctl_audittrail, rowIndex, tmpSb);
                        loadUserDefineShowText(ctl_elim_audittrail, rowIndex, tmpSb);
                    }

                    loadUserDefineShowText(ctl_accounttree, rowIndex, tmpSb);
                    loadUserDefineShowText(ctl_elim_accounttree, rowIndex, tmpSb);
                }
                EntryGrid entryGrid = (EntryGrid) getView().getControl(ctl_entryentity);

                // Custom-dimension texts are rebuilt for the first N preset fields, N being the
                // number of custom dimensions in the define_dim cache, and their columns are made
                // visible.
                List<Map<String, String>> list= SerializationUtils.fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
                if(list != null && list.size() > 0){
                    for(int rowIndex = 0; rowIndex < rows.length; rowIndex++){
                        for(int dimIndex = 1; dimIndex <= list.size(); dimIndex++){
                            //自定义维度
                            String key = CheckConstant.PRESET_DIMFIELDS.get(dimIndex -1);
                            loadUserDefineShowText(key, rowIndex, tmpSb);
                            entryGrid.setColumnProperty(key, "visible", Boolean.TRUE);

                            String elimKey = CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex -1);
                            loadUserDefineShowText(elimKey, rowIndex,tmpSb);
                            entryGrid.setColumnProperty(elimKey, "visible", Boolean.TRUE);
                        }
                    }
                }
                writeOperationLog(getOperationCopy(), number, name, getOperationStstusSuccess());
                break;

            // The blank row the framework just added is replaced by a copy of the previous last
            // row. For example, with rows 0 to 2 after the add, row 2 is deleted and row 1 is
            // copied to become row 2. Account trees on both sides are cleared for the new row, and
            // every other picker cache entry is copied from row-1 to row.
            case btn_addline:
                DynamicObjectCollection dyObjColl = getModel().getEntryEntity(ctl_entryentity);
                if(dyObjColl.size() <= 1) return;
                getModel().deleteEntryRow(ctl_entryentity,dyObjColl.size() - 1);
                getModel().copyEntryRow(ctl_entryentity, new int[]{dyObjColl.size() - 1}, true);

                int row = dyObjColl.size() - 1;
                getModel().setValue("accounttree",null,row);
                getModel().setValue("elimaccounttree",null,row);
                getPageCache().remove(getMulF7Sign(row, "accounttree"));
                getPageCache().remove(getMulF7Sign(row, "elimaccounttree"));

                //往来组织
                String preCompanyKey = getMulF7Sign(row -1, ctl_company);
                String companyKey = getMulF7Sign(row, ctl_company);
                String companyCache = this.getPageCache ().get(preCompanyKey);
                if(companyCache != null){
                    getPageCache().put(companyKey, companyCache);
                }

                String preElimCompanyKey = getMulF7Sign(row -1, ctl_elim_company);
                String elimCompanyKey = getMulF7Sign(row, ctl_elim_company);
                String elimCompanyCache = this.getPageCache().get(preElimCompanyKey);
                if(elimCompanyCache != null){
                    getPageCache().put(elimCompanyKey, elimCompanyCache);
                }

                //对账-审计线索
                String preAudittrailKey = getMulF7Sign(row -1, ctl_audittrail);
                String audittrailKey = getMulF7Sign(row, ctl_audittrail);
                String audittrailCache = this.getPageCache().get(preAudittrailKey);
                if(audittrailCache != null){
                    getPageCache().put(audittrailKey, audittrailCache);
                }

                //抵销-审计线索
                String preElimAudittrailKey = getMulF7Sign(row -1, ctl_elim_audittrail);
                String elimAudittrailKey = getMulF7Sign(row, ctl_elim_audittrail);
                String elimAudittrailCache = this.getPageCache().get(preElimAudittrailKey);
                if(elimAudittrailCache != null){
                    getPageCache().put(elimAudittrailKey, elimAudittrailCache);
                }

                //自定义维度
                List<Map<String, String>> listDimInfo = SerializationUtils.fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
                if(listDimInfo != null && listDimInfo.size() > 0){
                    for(int dimIndex = 1; dimIndex <= listDimInfo.size(); dimIndex ++){
                        String preKey = getMulF7Sign(row -1,CheckConstant.PRESET_DIMFIELDS.get(dimIndex -1));
                        String key = getMulF7Sign(row, CheckConstant.PRESET_DIMFIELDS.get(dimIndex -1));
                        String cache = this.getPageCache().get(preKey);
                        if(cache != null){
                            getPageCache().put(key, cache);
                        }

                        String elimPreKey = getMulF7Sign(row -1,CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex -1));
                        String elimkey = getMulF7Sign(row, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex -1));
                        String elimCache = this.getPageCache().get(elimPreKey);
                        if(elimCache != null){
                            getPageCache().put(elimkey, elimCache);
                        }
                    }
                }
                break;
            // Selected rows are taken in ascending order. For each one, its row-keyed cache
            // entries for every preset and custom dimension field are swapped with those of the
            // row below.
            case ctl__moveup:
                int[] selectRows = ((EntryGrid) getControl(ctl_entryentity)).getSelectRows();
                Arrays.sort(selectRows);
                Arrays.stream(selectRows).forEach(moveup ->{
                    PRESET_DIMFIELDS.stream().forEach(dim -> setDimMulF7(moveup, moveup+1, dim));
                    listDimDomn(moveup, moveup+1);
                });
                break;
            // The same swap as move-up, but rows are taken in descending order and each one swaps
            // with the row above.
            case ctl_movedomn:
                int[] selectDomnRows = ((EntryGrid) getControl(ctl_entryentity)).getSelectRows();
                Arrays.sort(selectDomnRows);
                ArrayUtils.reverse(selectDomnRows);
                Arrays.stream(selectDomnRows).forEach(domn ->{
                    PRESET_DIMFIELDS.forEach(dim-> setDimMulF7(domn, domn-1,dim));
                    listDimDomn(domn, domn-1);

                });
                break;
            // Starting one past the first selected index, each step swaps the cache entries of row
            // i and row i+1, up to the last row, so the later rows' entries move up by one.
            case ctl_deleteentry:
                int[] deleteRows = ((EntryGrid) getControl(ctl_entryentity)).getSelectRows();
                int deleteRow= deleteRows.length>0 ? deleteRows[0] +1 : 0;
                DynamicObjectCollection dyColl = getModel().getEntryEntity(ctl_entryentity);
                if(dyColl.size() <= 0) return;
                for (int i = deleteRow; dyColl.size() > i ; i++) {
                    for (String account : PRESET_DIMFIELDS) {
                        setDimMulF7(i, i + 1, account);
                    }
                    listDimDomn(i, i+1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the row's cached picker JSON and writes the display text to the field. Scope VALUE_10
     * adds only the name; other scopes add the name and then the range name. For example, A with
     * scope 10 and B with another scope gives "A,B,<range name>". The trailing comma is cut off
     * and the shared builder is cleared for the next call.
     */
    private void loadUserDefineShowText(String key, int rowIndex, StringBuilder sb){
        List<Map<String, Object>> userDefines = SerializationUtils.fromJsonString(getPageCache().get(getMulF7Sign(rowIndex, key)), List.class);
        for(Map<String,Object> map: userDefines){
            Object name = (Object)map.get("name");
            Object scope = map.get("scope");
            if(name != null && scope != null){
                if(RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())) == RangeEnum.VALUE_10){
                    sb.append(name).append(',');
                }else {
                    sb.append(name).append(',').append(RangeEnum.getRangeByVal(Integer.parseInt(scope.toString())).getName()).append(',');
                }

            }
        }
        String showText = sb.substring(0,sb.length()-1);
        sb.setLength(0);
        getModel().setValue(key, showText, rowIndex);
    }

    //是否是单借单贷
    private boolean isissingledc(){
        return getModel().getDataEntity().getBoolean("issingledc");
    }
    //加载数据时，对其他字段进行赋值
    @Override
    public void afterBindData(EventObject e) {
        // Runs after data binding and only when a model id is known. It mirrors data sort and
        // standard names to the elimination side, sets column visibility, rebuilds picker caches
        // for edit or copy, reloads the permission class, lays out the difference-mode panels,
        // sets the confirm button's state and renders the stored formula.
        super.afterBindData(e);
        if(getModelId() == 0) return;
        DynamicObjectCollection col = getModel().getEntryEntity(ctl_entryentity);
        for(int row = 0; row < col.size(); row++){
            //自动赋值抵销-数据分类
            presetValueWhenLoadData(row, ctl_datasort, ctl_elim_datasort);
            //自动赋值抵销-准则
            presetValueWhenLoadData(row, ctl_multigaap, ctl_elim_multigaap);
        }

        // The custom-dimension list is read before refreshPageByDim and is used for the scope
        // rebuild below.
        List<Map<String, String>> list= SerializationUtils.fromJsonString(this.getPageCache().get(pagecache_definedim), List.class);
        refreshPageByDim();


        // A copy gets a new creation time and starts disabled.
        boolean iscopy = getFormCustomParam("iscopy")!=null && (boolean)getFormCustomParam("iscopy") ;
        if(iscopy){
            getModel().setValue("createtime", TimeServiceHelper.now());
            getModel().setValue("isenable", "0");
        }
        // Picker caches and display texts exist only in the page cache, so an edited or copied
        // template rebuilds them from the stored scope rows. A missing scenario is filled from the
        // form parameter.
        if(isEditStatus() || iscopy){
            //初始化分录中各维度的范围
            initUserDefinedScopeForMulF7(list.size());
            Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
            if(getModel().getValue("scenario") == null ||
                    "".equals(getModel().getValue("scenario").toString())){
                getModel().setValue("scenario",  map.get("KEY_SCENARIO_ID"));
            }
        }

        getView().setVisible(Boolean.FALSE, "flexpanelscope");
        updateDiffModeView();

        //按传入的页面ID加载权限类
        Long pageId = (Long)getFormCustomParam("pageId");
        // When a pageId parameter is passed, the entity id is set to it only while loadPermClass
        // runs and is then set back to null.
        getModel().getDataEntity().set("id", pageId==null ? getModel().getDataEntity().get("id") : pageId);
        PermClassEntityHelper.loadPermClass(getModel(),getModelId(),false); // 加载权限类型显示权限
        if(pageId != null){
            getModel().getDataEntity().set("id", null);
        }

        // 根据校验模版差异处理方式显示不同的布局
        getView().setVisible(Integer.parseInt((String) getModel().getValue(diffmode)) == 4, "flexpanelap2");

        if(4 == Integer.parseInt((String) getModel().getValue(diffmode))){
            Container container = getControl("advconap");
            container.setCollapse(false);
        } 
		// A READONLY permission disables confirm, except for a copy. In every other case confirm
		// is re-enabled.
		if (!iscopy
				&& PermClassEntityHelper.PermClassEnum.READONLY.getValue().equals(getFormCustomParam("checkTmplPerm"))) {
			getView()
					.showTipNotification(ResManager.loadKDString("当前模板为只读状态，修改后不可保存。",
							"CheckTmplEditPlugin_9", "fi-bcm-formplugin", new Object[0]));
			getView().setEnable(Boolean.FALSE, "btn_confirm");
		} else {
			getView().setEnable(Boolean.TRUE, "btn_confirm");
		}
        getModel().setDataChanged(false);

        // A stored formula is shown with its CVT factors turned into labelled tokens by
        // packFormula.
        String formula = (String) this.getModel().getValue(diffmodeformula);
        if(StringUtils.isNotEmpty(formula)){
            CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
            custom.setData(packFormula(formula));
        }
    }

    /**
     * 初始化MulF7 自定义维度的值
     * @param size 自定义维度数量
     */
    private void initUserDefinedScopeForMulF7(int size){
        // Collects every non-zero member id from both scope sides of all rows into one set. Each
        // member tree then resolves names for these ids: user-defined dimensions for the first
        // size preset fields, plus company, audit trail and account tree.
        DynamicObjectCollection doc = getModel().getEntryEntity(ctl_entryentity);

        Set<Long> ids = new HashSet<>(16);
        for(DynamicObject entry:doc){
            DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
            if(details != null){
                for(DynamicObject dy:details){
                    Long id = dy.getLong("memberid");
                    if(id != null && id != 0L) ids.add(id);
                }
            }

            DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
            if(elimdetails != null){
                for(DynamicObject dy:elimdetails){
                    Long id = dy.getLong("elimmemberid");
                    if(id != null && id != 0L) ids.add(id);
                }
            }
        }



        initUserDefinedScopeForMulF7(doc, ids, CheckConstant.PRESET_DIMFIELDS, size, "bcm_userdefinedmembertree");

        initUserDefinedScopeForMulF7(doc, ids, ctl_company,"bcm_icmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_audittrail, "bcm_audittrialmembertree");
        initUserDefinedScopeForMulF7(doc, ids, ctl_accounttree,"bcm_accountmembertree");

    }

    /**
     * Handles a group of signs, taking the first signSize entries of signs. For each row it
     * filters the check-scope rows per sign and the elimination-scope rows per "elim"-prefixed
     * sign, and caches their JSON and display text through cacheScopeString.
     */
    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids,
                                              List<String> signs, int signSize, String signEntity){

        Map<Long, Tuple<String, String, Boolean>> maps = fillIdToInfoMap(signEntity, ids);

        for(int i = 0; i < doc.size(); i++){
            //分录
            DynamicObject entry = doc.get(i);

            if(entry != null){
                //对账
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if(details != null){
                    for(int j = 0; j < signSize; j++){
                        String sign = signs.get(j);
                        DynamicObjectCollection result = getSignCollection(sign, details);
                        cacheScopeString(i, sign, result, false, maps);
                    }
                }

                //抵销
                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if(elimdetails != null){
                    for(int j = 0; j < signSize; j++){
                        String elimSign = elim_accounttree + signs.get(j);
                        DynamicObjectCollection result = getSignCollection(elimSign, elimdetails);
                        cacheScopeString(i, elimSign, result, true, maps);
                    }

                }
            }
        }
    }

    /**
     * Same as the list overload but for a single sign, such as "company", and its "elim"
     * counterpart.
     */
    private void initUserDefinedScopeForMulF7(DynamicObjectCollection doc, Set<Long> ids,
                                              String sign, String signEntity){
        Map<Long, Tuple<String, String, Boolean>>  maps = fillIdToInfoMap(signEntity, ids);

        for(int i = 0; i < doc.size(); i++){
            //分录
            DynamicObject entry = doc.get(i);
            if(entry != null){
                DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                if(details != null){
                    DynamicObjectCollection result = getSignCollection(sign,details);
                    cacheScopeString(i, sign, result, false, maps);
                }

                DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                if(elimdetails != null){
                    String elimSign  = elim_accounttree + sign;
                    DynamicObjectCollection result = getSignCollection(elimSign,elimdetails);
                    cacheScopeString(i, elimSign, result, true, maps);
                }
            }
        }
    }

    /**
     * Maps member id to (number, name, isProperty) for the ids found in the entity within this
     * model. Custom property values are loaded second, so a matching id is overwritten with the
     * labels "propertyNumber:number" and "propertyName:name" and the flag TRUE.
     */
    private Map<Long, Tuple<String, String, Boolean>> fillIdToInfoMap(String entity,Set<Long> ids){
        //获取所有id, name, number
        Map<Long, Tuple<String, String, Boolean>> maps = new HashMap<>(16);
        String selectFields = "id,name,number";
        QFilter f1 = new QFilter("model", "=", getModelId());
        QFilter f2 = new QFilter("id", "in", ids);
        QFilter[] filters = {f1, f2};
        BusinessDataServiceHelper.loadFromCache(entity, selectFields, filters)
                .forEach((k, po) -> maps.put(po.getLong("id"), Tuple.create(po.getString("number"), po.getString("name"), Boolean.FALSE)));
        BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", selectFields+",propertyid.number, propertyid.name", filters)
                .forEach((k, po) -> maps.put(po.getLong("id"), Tuple.create(po.getString("propertyid.number")+":"+po.getString("number"), po.getString("propertyid.name")+":"+po.getString("name"), Boolean.TRUE)));
        return maps;
    }

    /**
     * Rows are matched case-insensitively on elimsign when the sign starts with "elim", and on
     * sign otherwise.
     */
    private DynamicObjectCollection getSignCollection(String sign, DynamicObjectCollection collection){
        DynamicObjectCollection result = new DynamicObjectCollection();
        for(DynamicObject dy:collection){
            if(sign.startsWith(elim_accounttree)){
                if(dy.getString("elimsign").equalsIgnoreCase(sign)) result.add(dy);
            }else {
                if(dy.getString("sign").equalsIgnoreCase(sign)) result.add(dy);
            }
        }

        return result;
    }

    /**
     * Shared text buffer for cacheScopeString, emptied at the end of every call so one sign's text
     * never leaks into the next.
     */
    private StringBuilder scopeTextSb = new StringBuilder();

	/**
	 * If the absolute check difference is above 100, mode 2 is used; above 50, mode 1; above 10,
	 * mode 2; otherwise mode 5. Each mode is a diffmodetype factor.
	 */
	public final static String default_formula_1 = "if(abs(CVT(\"check@diff\"))>100,CVT(\"diffmodetype@2\"),if(abs(CVT(\"check@diff\"))>50,CVT(\"diffmodetype@1\"),if(abs(CVT(\"check@diff\"))>10,CVT(\"diffmodetype@2\"),CVT(\"diffmodetype@5\"))))";
	/**
	 * Chooses difference item one when own and opposite original currency agree and item two
	 * otherwise. It is joined by "&&" to a debit-side factor, which is the separator customEvent
	 * splits on.
	 */
	public final static String default_formula_2 = "if(CVT(\"check@myoc\")=CVT(\"check@opoc\"),CVT(\"check@diffitem1\"),CVT(\"check@diffitem2\"))&&(CVT(\"dc0@dc0\"))";

    /**
     * For each scope row whose member id resolves in maps, adds {id, number, name, scope} to the
     * list and its text to scopeTextSb. Unresolved ids are skipped. The field and the
     * "row<n><sign>" cache entry are written only when at least one member resolved.
     */
    private void cacheScopeString(int row, String sign, DynamicObjectCollection dynamicObjects, boolean isElim,
                                  Map<Long, Tuple<String, String, Boolean>> maps){
        List<Map<String, String>> list = new ArrayList<>(10);
        for(DynamicObject dy:dynamicObjects) {
            Map<String, String> map = new HashMap<>(16);
            if (isElim) {
                long id = dy.getLong("elimmemberid");
                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);
                    int scope = dy.getInt("elimscope");
                    map.put("scope", Integer.toString(scope));

                    if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            } else {
                long id = dy.getLong("memberid");
                Tuple<String, String, Boolean> tuple = maps.get(id);
                if (id > 0 && tuple != null) {
                    String number = tuple.p1;
                    String name = tuple.p2;
                    map.put("id", Long.toString(id));
                    map.put("number", number);
                    map.put("name", name);
                    int scope = dy.getInt("scope");
                    map.put("scope", Integer.toString(scope));
                    if (RangeEnum.getRangeByVal(scope) == RangeEnum.VALUE_10) {
                        scopeTextSb.append(name).append(',');
                    } else {
                        scopeTextSb.append(name).append(',').append(RangeEnum.getRangeByVal(scope).getName()).append(',');
                    }
                }
            }

            if(map.size() > 0) list.add(map);
        }

        if(list.size() > 0){
            String result = scopeTextSb.toString();
            getModel().setValue(sign, result.substring(0, result.length() - 1), row);
            String scope = SerializationUtils.toJsonString(list);
            getPageCache().put(getMulF7Sign(row, sign),scope);
        }

        scopeTextSb.setLength(0);
    }

    /**
     * Copies the check-side base-data name into the elimination text field. A null value leaves
     * the elimination field as it was.
     */
    private void presetValueWhenLoadData(int rowIndex, String ctlCheck, String ctlElim){
        DynamicObject obj = (DynamicObject) getModel().getValue(ctlCheck, rowIndex);
        if(obj != null){
            String name = obj.getString("name");
            getModel().setValue(ctlElim, name, rowIndex);
        }
    }


    /**
     * Supplies the form with a clone of the original entity type. A CloneNotSupportedException is
     * rethrown unchecked.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType(e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Limits both change-type pickers to leaf members of the current model.
     */
    private void initF7Filters(){
        long modelid = getModelId();
        if (modelid == 0) {
            return;
        }
        QFBuilder qf2 = new QFBuilder();
        qf2.add("model", "=", modelid);
        qf2.add("isleaf", "=", Boolean.TRUE);
        ((BasedataEdit)getControl(ctl_changetype)).setQFilters(qf2.toList());
        ((BasedataEdit)getControl(ctl_elim_changetype)).setQFilters(qf2.toList());
    }

    /**
     * Runs once per page, skipped when define_dim is already cached. Non-system dimensions are
     * stored in dseq order as {id, name, number, ctl_number}, where ctl_number is the mapped field
     * key. System dimensions only set the own-company, data-sort and standard support flags.
     */
    private void initDim(){
        if(getPageCache().get(pagecache_definedim) != null) return;
        long modelId = getModelId();
        if(modelId == 0 ) return;


        String selectFields = "id,name,number,issysdimension,fieldmapped";
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter[] qfilter = {filter};

        DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", selectFields,qfilter, "dseq");
        List<Map<String, String>> list = new ArrayList<>(10);
        boolean isSpptMyCompany = false;
        boolean isSpptDataSort = false;
        boolean isSpptMultRule = false;
        for(DynamicObject dim : userDefines){
            if(!dim.getBoolean("issysdimension")){
                Map<String, String> dimdMap = new HashMap<>(16);
                dimdMap.put("id", dim.getString("id"));
                dimdMap.put("name", dim.getString("name"));
                dimdMap.put("number",  dim.getString("number"));
                dimdMap.put("ctl_number",  dim.getString("fieldmapped"));
                list.add(dimdMap);
            }else {
                if(PresetConstant.MYCOMPANY_DIM.equals(dim.getString("number"))){
                    isSpptMyCompany = true;
                }else if(PresetConstant.DATASORT_DIM.equals(dim.getString("number"))){
                    isSpptDataSort = true;
                }else if(PresetConstant.RULE_DIM.equals(dim.getString("number"))){
                    isSpptMultRule = true;
                }
            }

        }

        getPageCache().put(pagecache_isspptmycompany, String.valueOf(isSpptMyCompany));
        getPageCache().put(pagecache_isspptdatasort, String.valueOf(isSpptDataSort));
        getPageCache().put(pagecache_isspptmultrule, String.valueOf(isSpptMultRule));
        getPageCache().put(pagecache_definedim, SerializationUtils.toJsonString(list));
    }

    /**
     * Shows or hides data sort, standard and own company from the cached flags. Preset dimension
     * columns without a mapped dimension are hidden on both sides, and mapped ones are shown with
     * the dimension name as header. It needs the define_dim cache entry to be present.
     */
    private void refreshPageByDim(){
        getView().setVisible("true".equals(getPageCache().get(pagecache_isspptdatasort)), ctl_datasort);
        getView().setVisible("true".equals(getPageCache().get(pagecache_isspptdatasort)), ctl_elim_datasort);
        getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmultrule)), ctl_multigaap);
        getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmultrule)), ctl_elim_multigaap);
        getView().setVisible("true".equals(getPageCache().get(pagecache_isspptmycompany)), ctl_mycompany);

        List<Map<String, String>> dims = SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);

        Set<String> debar = dims.stream().map(e-> e.get("ctl_number")).collect(Collectors.toSet());
        CheckConstant.PRESET_DIMFIELDS.forEach(e ->{
            if(!debar.contains(e)){
                getView().setVisible(Boolean.FALSE, e);
                getView().setVisible(Boolean.FALSE, elim_accounttree + e);
            }
        });
        for(Map<String, String> dim : dims){
            String number = dim.get("ctl_number");

            getView().setVisible(Boolean.TRUE, number);
            getView().setVisible(Boolean.TRUE, elim_accounttree + number);
            ((EntryGrid)getControl(ctl_entryentity)).setColumnProperty(number, "header", new LocaleString(dim.get("name")));
            ((EntryGrid)getControl(ctl_entryentity)).setColumnProperty( elim_accounttree + number, "header", new LocaleString(dim.get("name")));
        }
    }

    /**
     * The page cache is checked first (showMulTiF7 stores the id there), then the KEY_MODEL_ID
     * form parameter. With neither, a tip is shown and 0 is returned, which several callers treat
     * as "do nothing".
     */
    @Override
    public long getModelId(){
        //优先从页面缓存获取，否则从表单参数获取
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelId)){
            modelId = getFormCustomParam("KEY_MODEL_ID") == null ? "": getFormCustomParam("KEY_MODEL_ID").toString();
        }
        if(StringUtils.isEmpty(modelId)){
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return 0;
        }
        return Long.parseLong(modelId);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        // A custom-dimension cell matches its define_dim entry either by key or by key with the
        // first "elim" removed. For example, "elimdim2" matches ctl_number "dim2", and the picker
        // opens on that dimension's number.
        if(isUserDefinedColumn(key)){
            if(getPageCache().get(pagecache_definedim) == null) return;
            List<Map<String, String >> list =  SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
            if(list != null && list.size() != 0 ) {
                for(Map<String ,String> map : list){
                    String dim = map.get("ctl_number");
                    if(key.equals(dim) || key.replaceFirst(elim_accounttree, "").equals(dim)){
                        showMulTiF7(key, map.get("number"), ResManager.loadKDString("自定义维度",
                                "CheckTmplEditPlugin_10", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }

        }else {
            if(ctl_company.equals(key) || ctl_elim_company.equals(key)){
                showMulTiF7(key, "InternalCompany", ResManager.loadKDString("往来组织",
                        "CheckTmplEditPlugin_11", "fi-bcm-formplugin", new Object[0]));
            }else if(ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)){
                showMulTiF7(key, "AuditTrail", ResManager.loadKDString("审计线索",
                        "CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[0]));
            }
        }

        //科目添加  单独加载
        if (ctl_accounttree.equals(key) || ctl_elim_accounttree.equals(key)) {
            showAccountMulTiF7(key, "0");

        }

    }

    /**
     * Type "0" serves a grid cell: the selected row's cache key is passed as sign and the callback
     * id is "<accountDimId>,<key>". Any other type serves the formula factor, with no sign and
     * callback id "acctp". Grid mode reads the first selected row, so a row must be selected.
     */
    private void showAccountMulTiF7(String key, String type) {
        DynamicObject account = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), "Account");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_checktmpl_accountf7");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(account.getString("name"));
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        parameter.setCustomParam("dimensionId", account.getLong("id"));
        if ("0".equals(type)) {
            EntryGrid entryentity = (EntryGrid) getControl(ctl_entryentity);
            int selRowIndex = entryentity.getSelectRows()[0];
            parameter.setCustomParam("sign", getMulF7Sign(selRowIndex, key));
        }



        CloseCallBack closeCallBack = new CloseCallBack(this, "0".equals(type) ? account.getString("id") + ',' + key : "acctp");
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Intercompany dimensions use the _ic picker form. The dimension's dseq (as text), the row
     * cache key and the field key are passed. Audit trail gets its custom filter and a fixed list
     * of allowed scopes. The model id is cached so later getModelId calls find it without the form
     * parameter.
     */
    private void showMulTiF7(String key, String number, String title) {
        DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(getModelId(), number);

        if(dim == null) return;
        FormShowParameter para = new FormShowParameter();

        if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dim.getString("number"))){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else {
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getModelId()));

        EntryGrid entryentity = (EntryGrid) getControl(ctl_entryentity);
        int selRowIndex = entryentity.getSelectRows()[0];

        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension", dim.getInt("dseq") + "");
        params.put("sign", getMulF7Sign(selRowIndex, key));
        params.put("resourceKey", key);

        QFilter customFilter = getCustomFilter(key, number);
        if(customFilter != null){
            params.put("customFilter", customFilter.toSerializedString());
        }
        //审计线索
        if(ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)){
            params.put("showScopes", ObjectSerialUtil.toByteSerialized(new int[]{10, 90}));
        }
        para.setCustomParams(params);

        para.setCaption(dim.getString("name"));
        CloseCallBack closeCallBack = new CloseCallBack(this, dim.getString("id") + ',' + key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }


    /**
     * The check-side audit trail allows entry-adjustment members or any non-leaf member. The
     * elimination side allows only leaf members that are entry adjustments. Other keys get no
     * filter.
     */
    private QFilter getCustomFilter(String key, String number) {
        if(ctl_audittrail.equals(key)){
            return new QFilter("datasource", "=",DataSourceEnum.ENTRYADJUSTMENT.getOIndex())
                    .or("isleaf", "=", false);
        }else if(ctl_elim_audittrail.equals(key)){
            return new QFilter("datasource", "=",DataSourceEnum.ENTRYADJUSTMENT.getOIndex())
                    .and("isleaf", "=", true);
        }
        return null;
    }


    /**
     * Builds the page-cache key for one row's field. Row 2 of "company" gives "row2company".
     */
    private String getMulF7Sign(int row, String key) {
        return String.format("row%d%s", row, key);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if(closedCallBackEvent.getReturnData() == null) return;
        String actionId = closedCallBackEvent.getActionId();
        if (actionId != null && actionId.indexOf(',') > 0) {
            String dimId = actionId.split(",")[0];
            String key = actionId.split(",")[1];

            EntryGrid entryentity = (EntryGrid) getControl(ctl_entryentity);
            int selRowIndex = entryentity.getSelectRows()[0];

            DynamicObject dimObj = BusinessDataServiceHelper.loadSingle(dimId, "bcm_dimension");
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

			if (doc != null && doc.size() > 0) {


                // The first returned row's scope governs the audit-trail rules below.
                String scope = doc.get(0).get(5).toString();

                DynamicObjectCollection datas = null;
                //审计线索
                if(ctl_audittrail.equals(key) || ctl_elim_audittrail.equals(key)){
                    String number = doc.get(0).get(2).toString();
                    QFilter qf = new QFilter("longnumber", "like", "%!" + number + "!%");
                    qf.and("model", "=", getModelId());
                    datas = QueryServiceHelper.query("bcm_audittrialmembertree", "id", new QFilter[]{qf});
                    if(datas.isEmpty() && !"10".equals(scope)){
                        throw new KDBizException(ResManager.loadKDString("明细请选择仅自己。",
                                "CheckTmplEditPlugin_14", "fi-bcm-formplugin", new Object[0]));
                    }else if(ctl_elim_audittrail.equals(key) && "10".equals(scope) && !datas.isEmpty()){
                        throw new KDBizException(ResManager.loadKDString("仅自己，只能选择明细。",
                                "CheckTmplEditPlugin_15", "fi-bcm-formplugin", new Object[0]));
                    }
                }

                //校验抵销往来组织
                if(ctl_elim_company.equals(key)){
                    // checkEilmIC throws before anything is cached or written when the elimination
                    // organisations break its rules.
                    checkEilmIC(selRowIndex, doc);
                }

                StringBuilder sb  = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                Object[] ids = new Object[doc.size()];
                for(int i = 0; i < doc.size(); i++){
                    ids[i] = doc.get(i).get(4);
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", doc.get(i).get(4).toString());
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put("number", doc.get(i).get(2).toString());
                    map.put("name", doc.get(i).get(3).toString());
                    map.put("pid", doc.get(i).getString(6));
                    if(RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10){
                        sb.append(doc.get(i).get(3)).append(',');
                    }else {
                        sb.append(doc.get(i).get(3)).append(',').append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append(',');
                    }
                    list.add(map);
                }

                String scopeValue = SerializationUtils.toJsonString(list);

                //抵销-审计线索范围不为仅自己时，须与对账-审计线索一致
                if(ctl_elim_audittrail.equals(key) && !"10".equals(scope)){
                    String audittrailValue = getPageCache().get(getMulF7Sign(selRowIndex, ctl_audittrail));
                    if(!scopeValue.equals(audittrailValue)){
                        throw new KDBizException(ResManager.loadKDString("选择非明细时，必须与对账审计线索相同。",
                                "CheckTmplEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
                    }
                }

                this.getPageCache().put(getMulF7Sign(selRowIndex, key), scopeValue);

                String sbStr = "";
                if(sb.length() > 0){
                    sbStr = sb.substring(0,sb.length()-1);
                }
                getModel().setValue(key, sbStr, selRowIndex);

                DynamicObjectCollection entities = getModel().getEntryEntity(ctl_entryentity);
                DynamicObject entry = entities.get(selRowIndex);

                // A check-side pick (custom dimension, company, audit trail, account tree) fills
                // detailscope. Except for audit trail, it also copies the same members, text and
                // cache entry to the elimination side. An elimination pick only replaces
                // elimdetailscope.
                if(  key.startsWith("dim") || ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key)){
                    setDetailScope("detailscope", key, entry, dimObj,  doc);
                    //对账的审计线索没有抵销
                    if(!ctl_audittrail.equals(key)){
                        String elimKey = elim_accounttree + key;
                        setDetailScope("elimdetailscope", elimKey, entry, dimObj,  doc);
                        getModel().setValue(elimKey, sbStr, selRowIndex);// 抵销参数需要赋值
                        getPageCache().put(getMulF7Sign(selRowIndex, elimKey),scopeValue);
                    }

                } else if (key.startsWith("elim")) {
                    setDetailScope("elimdetailscope", key, entry, dimObj,  doc);
                }

            }
            // An empty return clears the field and its cache entry. For a check key it also drops
            // that sign's detailscope rows and clears the elimination text and cache. For an
            // elimination key it drops the matching elimdetailscope rows.
            if(doc != null && doc.size() == 0 && ( key.startsWith("dim") ||  key.startsWith("elimdim") ||
                    ctl_company.equals(key) || ctl_audittrail.equals(key) || ctl_accounttree.equals(key))){
                this.getPageCache().remove(getMulF7Sign(selRowIndex, key));
                getModel().setValue(key, null, selRowIndex);
                DynamicObject entry = getModel().getEntryRowEntity(ctl_entryentity, selRowIndex);
                if(!key.startsWith("elim")){
                    DynamicObjectCollection details = entry.getDynamicObjectCollection("detailscope");
                    clearSignData(key,details);
                    String elimKey = elim_accounttree + key;

                    getModel().setValue(elimKey, null, selRowIndex);// 抵销参数需要赋值
                    getPageCache().remove(getMulF7Sign(selRowIndex, elimKey));

                }else {
                    DynamicObjectCollection elimdetails = entry.getDynamicObjectCollection("elimdetailscope");
                    clearSignData(key,elimdetails);
                }
            }
        } else if("acctp".equals(actionId)) {

            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();

			if (doc != null && doc.size() > 0) {

                StringBuilder sb  = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(doc.size());
                for(int i = 0; i < doc.size(); i++){
                    Map<String, String> map = new HashMap<>(16);
                    map.put("id", doc.get(i).get(4).toString());
                    map.put("scope", doc.get(i).get(5).toString());
                    map.put("number", doc.get(i).get(2).toString());
                    map.put("name", doc.get(i).get(3).toString());
                    map.put("pid", doc.get(i).getString(6));
                    if(RangeEnum.getRangeByVal(doc.get(i).getInt(5)) == RangeEnum.VALUE_10){
                        sb.append(doc.get(i).get(3)).append('、');
                    }else {
                        sb.append(doc.get(i).get(3)).append(RangeEnum.getRangeByVal(doc.get(i).getInt(5)).getName()).append('、');
                    }
                    list.add(map);
                }
                StringBuilder value = new StringBuilder(16);
                list.forEach(e -> value.append(e.get("id")).append('!').append(e.get("number")).append('!').append(e.get("scope")).append('!').append(!StringUtils.isEmpty(e.get("pid"))).append("!!"));
                String sbStr = "";
                if(sb.length() > 0) {
                    sbStr = String.format(ResManager.loadKDString("差异处理：以%s为准", "CheckTmplEditPlugin_40", "fi-bcm-formplugin", new Object[0]), sb.substring(0, sb.length() - 1));
                }
                addFactor(actionId, sbStr, value.toString());



            }
        }
    }

    /**
     * No check is made when the row has no cached check company. If the elimination pick has the
     * same ids and the same scopes as the check side, it is accepted. Otherwise it must be one
     * scope-10 member not in noLeafNodeList, must not be a custom property, and, unless it is
     * "ICNone", must be a stored leaf in bcm_entitymembertree.
     */
    private void checkEilmIC(int selRowIndex, DynamicObjectCollection doc) {
        String checkIcCache = getPageCache().get(getMulF7Sign(selRowIndex, ctl_company));
        if(StringUtils.isEmpty(checkIcCache)) return;
        List<Map<String, String>> list = SerializationUtils.fromJsonString(checkIcCache, List.class);
        Map<String, String> id2ScopeMap = list.stream().collect(Collectors.toMap(map -> map.get("id"), map -> map.get("scope")));

        boolean isLike = false;
        if(id2ScopeMap.size() == doc.size()){
            isLike = true;
            for(DynamicObject dy : doc){
                if(false == dy.getString(5).equals(id2ScopeMap.get(dy.getString(4)))) {
                    isLike = false;
                    break;
                }
            }
        }
        if(isLike ==  false){
            String docNumber = doc.get(0).getString(2);
            int range = doc.get(0).getInt(5);
            if(doc.size() == 1 && RangeEnum.getRangeByVal(range) == RangeEnum.VALUE_10
                    && !CheckConstant.noLeafNodeList.contains(docNumber)){
                //这里就要对是否自定义公司属性进行校验
                boolean isElimICCustomProperty = doc.stream().anyMatch(dy -> !dy.getString(6).isEmpty());
                if(isElimICCustomProperty){
                    boolean isCheckICCustomProperty = list.stream().anyMatch(map -> !StringUtils.isEmpty(map.get("pid")));
                    if(isCheckICCustomProperty){
                        throw new KDBizException(ResManager.loadKDString("对账“往来组织”为自定义属性时，抵销“往来组织”的自定义属性需要和对账“往来组织”保持一致。",
                                "CheckTmplEditPlugin_23", "fi-bcm-formplugin", new Object[0]));
                    }else {
                        throw new KDBizException(ResManager.loadKDString("对账“往来组织”不为自定义属性时，抵销“往来组织”不能选择自定义属性。",
                                "CheckTmplEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
                    }
                }else if(!"ICNone".equals(docNumber)){
                    QFilter qf = new QFilter("number", "=", doc.get(0).getString(2));
                    qf.and("isleaf", "=", true);
                    qf.and("model", "=", getModelId());
                    qf.and("storagetype","=",StorageTypeEnum.STORAGE.getOIndex());
                    boolean isLeafNode = QueryServiceHelper.exists("bcm_entitymembertree", qf.toArray());
                    if(!isLeafNode) {
                        throw new KDBizException(ResManager.loadKDString("自定义抵销“往来组织”时，只能选择一个范围仅自己的明细成员。",
                                "CheckTmplEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }else{
                throw new KDBizException(ResManager.loadKDString("自定义抵销“往来组织”时，只能选择一个范围仅自己的明细成员。",
                        "CheckTmplEditPlugin_19", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Removes the sign's existing rows first, then appends one row per returned member.
     * Elimination collections use the elim-prefixed columns. seq is the collection size after each
     * add, so with 2 existing rows and 3 picks the new rows get seq 3, 4 and 5.
     */
    private void setDetailScope(String key, String sign, DynamicObject entry, DynamicObject dimObj, DynamicObjectCollection doc) {
        DynamicObjectCollection details = entry.getDynamicObjectCollection(key);
        if(details != null){
            //先删除本行本标记的数据
            clearSignData(sign,details);

            int size = details.size();
            for(int i = 0; i < doc.size(); i++){
                DynamicObject dynamicObject = details.addNew();
                if(key.startsWith("elim")){
                    dynamicObject.set("elimdimension", dimObj);
                    dynamicObject.set("elimmemberid", doc.get(i).get(4)); //ID
                    dynamicObject.set("elimscope", doc.get(i).get(5)); //范围
                    dynamicObject.set("elimsign", sign);
                }else {
                    dynamicObject.set("dimension", dimObj);//维度
                    dynamicObject.set("memberid", doc.get(i).get(4)); //ID
                    dynamicObject.set("seq", details.size()); //排放顺序
                    dynamicObject.set("scope", doc.get(i).get(5)); //范围
                    dynamicObject.set("sign", sign);
                }
                dynamicObject.set("seq", details.size()); //排放顺序
                details.set(size + i, dynamicObject);
            }
        }

    }

    /**
     * Removes matching rows in place. Decrementing i after each removal makes the loop re-examine
     * the row that shifted into that index.
     */
    private void clearSignData(String sign, DynamicObjectCollection details) {
        for(int i = 0; i < details.size(); i++){
            DynamicObject dy = details.get(i);
            if(sign.startsWith(elim_accounttree)){
                if(dy.getString("elimsign").equalsIgnoreCase(sign)){
                    details.remove(i);
                    i--;
                }
            }else {
                if(dy.getString("sign").equalsIgnoreCase(sign)){
                    details.remove(i);
                    i--;
                }
            }
        }
    }

    /**
     * Combo values are "0" for account, "7" for audit trail when that dimension exists, and the
     * 1-based position in the define_dim list for each field starting with "dim".
     * validateCheckTmpl treats "0" alone as account-only.
     */
    private void initCheckConfig() {
        if(getPageCache().get(pagecache_definedim) == null) return;
        List<Map<String, Object>> userDefinedDims = SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);

        ComboEdit checkConfig = (ComboEdit) getControl("checkconfig");
        List<ComboItem> items = new ArrayList<>(10);
        ComboItem accountItem = new ComboItem(new LocaleString(ResManager.loadKDString("科目",
                "CheckTmplEditPlugin_17", "fi-bcm-formplugin", new Object[0])), "0");
        items.add(accountItem);
        if (isExistAuditTrailDimension()) {
            ComboItem audittrailItem = new ComboItem(new LocaleString(ResManager.loadKDString("审计线索", "CheckTmplEditPlugin_12", "fi-bcm-formplugin", new Object[0])), "7");
            items.add(audittrailItem);
        }
        if(userDefinedDims != null){
            for(int i = 0; i < userDefinedDims.size(); i++){
                Map<String, Object> map = userDefinedDims.get(i);
                if(map.get("ctl_number") != null && map.get("ctl_number").toString().startsWith("dim")){
                    ComboItem userDefinedDimItem = new ComboItem(new LocaleString(map.get("name").toString()), "" + (i + 1));
                    items.add(userDefinedDimItem);
                }
            }
        }
        checkConfig.setComboItems(items);
    }

    /**
     * 查询科目借贷方向
     */
    private Map<Long, String> queryDc(Set<Long> ids) {
        Map<Long, String> dcMap = new HashMap<>(16);
        try (DataSet obj = QueryServiceHelper.queryDataSet("", "bcm_accountmembertree", "id, drcrdirect", new QFilter[]{new QFilter("id", "in", ids)}, null)) {
            obj.forEachRemaining(e -> dcMap.put(e.getLong("id"), e.getString("drcrdirect")));
        }
        return dcMap;
    }

    /**
     * 根据科目ID查询借贷方向ID
     *
     * @return map:key-科目ID, value-借贷方向ID
     */
    private Map<Long, String> getDc(Long id) {
        Set<Long> ids = new HashSet<>(16);
        ids.add(id);
        return queryDc(ids);
    }

    /**
     * True only for the preset custom-dimension keys on either side. A null key is false.
     */
    private boolean isUserDefinedColumn(String key) {
        return key != null && (CheckConstant.PRESET_DIMFIELDS.contains(key) || CheckConstant.PRESET_ELIM_DIMFIELDS.contains(key));
    }


    /* 功能  ： 自定义 上下移动 */
    private void setDimMulF7(int selectRows, int selectIndex, String dim) {
        // Swaps the row-keyed cache entries of one field between two rows. For example, with rows
        // 3 and 4 of "company", row3company receives row4company's value and the reverse. A
        // missing entry is carried across as null.
        String moveDownDim = getMulF7Sign(selectRows, dim);
        String moveDownCache = getPageCache().get(moveDownDim);
        String preaDim = getMulF7Sign(selectIndex, dim);

        String dimKey = getMulF7Sign(selectRows, dim);
        String dimCache = this.getPageCache().get(preaDim);
        this.getPageCache().put(dimKey, dimCache);
        String moveDownDimKey = getMulF7Sign(selectIndex, dim);
        this.getPageCache().put(moveDownDimKey, moveDownCache);

    }

    /**
     * Applies setDimMulF7 to the first N preset custom-dimension fields on both sides, N being the
     * number of cached custom dimensions.
     */
    private void listDimDomn(int selectRow, int selectDomnRow) {
        List<Map<String, Object>> listDimDomnInfos = SerializationUtils.fromJsonString(getPageCache().get(pagecache_definedim), List.class);
        if (listDimDomnInfos != null && listDimDomnInfos.size() > 0) {
            for (int dimIndex = 1; dimIndex <= listDimDomnInfos.size(); dimIndex++) {
                setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_DIMFIELDS.get(dimIndex - 1));
                setDimMulF7(selectRow, selectDomnRow, CheckConstant.PRESET_ELIM_DIMFIELDS.get(dimIndex - 1));
            }
        }
    }
    /**
     * The real expression, such as CVT("check@diff"), is kept in the page cache under a fresh
     * random sign. The control receives only the sign and the label as a non-editable token, and
     * customEvent later maps tokens back through the same cache.
     */
    private void addFactor(String key, String value, String number) {
        CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
        String sign = getComboSign(DIFFFORMULACV);
        number = "CVT(\"" + key + '@' + number + "\")";
        this.getPageCache().put(sign, number);
        custom.setData(CheckedFormulaUtil.packAddTextNoEdit(sign, value));
    }

    /**
     * Appends five random lowercase letters or digits to the type prefix, so each inserted factor
     * gets its own cache key.
     */
    private static String getComboSign(String type) {
        return type + RandomStringUtils.randomAlphanumeric(5).toLowerCase(Locale.ENGLISH);
    }


	/**
	 * 包装公式
	 */
    private Object packFormula(String formula) {
        // Wraps the rendered formula in an "updateText" command for the formula control.
        JSONObject data = new JSONObject();
        data.put("data", buildDatabyFormulaJudge(formula, getPageCache(), getModelId()));
        data.put("operate", "updateText");
        return data;
    }

    /**
     * Feeds the remaining text back through buildJudgeFormulaDisplay until it returns "",
     * collecting the display text in sb.
     */
    private String buildDatabyFormulaJudge(String formula, IPageCache pageCache, long modelid) {
        StringBuffer sb = new StringBuffer();
        String tempData = buildJudgeFormulaDisplay(formula, sb, pageCache, modelid);
        while (tempData.length() > 0) {
            tempData = buildJudgeFormulaDisplay(tempData, sb, pageCache, modelid);
        }

        return sb.toString();
    }

    /**
     * 生成展示公式
     */
    private String buildJudgeFormulaDisplay(String data, StringBuffer sb, IPageCache pageCache, long modelid) {
        // Text before the next "CVT(" is copied and the rest returned. Text with no CVT is copied
        // whole and "" returned. A CVT at position 0 is converted by analyFullFormula and the text
        // after its closing parenthesis is returned.
        int beginPosition = data.indexOf("CVT(");
        if (beginPosition > 0) {
            sb.append(data.substring(0, beginPosition));
            return data.substring(beginPosition);
        } else if (beginPosition == -1) {
            sb.append(data);
            return "";
        } else {
            try {
                // The first ')' closes the CVT call, because its quoted argument holds no
                // parentheses. If conversion fails, the rest of the formula is kept as plain text
                // and the walk ends.
                String item = data.substring(beginPosition, data.indexOf(')') + 1);
                sb.append(analyFullFormula(item, pageCache,modelid));
                return data.substring(data.indexOf(')') + 1);
            } catch (Exception e) {
                getView().showErrorNotification(e.getMessage());
                sb.append(data);
                return "";
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs eventArgs) {
        // "getText" is the control's reply with its current text. With handleformularesolve set,
        // the text is parsed and stored, and the save continues if it was requested. Without the
        // flag, the text is rebuilt and sent back for display.
        switch (eventArgs.getEventName()) {
            case "getText":
                String text = eventArgs.getEventArgs();
              CheckedFormulaUtil.FormulaBulider formulas = null;
              CheckedFormulaUtil.FormulaBulider formulas2 = null;
              if (this.getPageCache().get(handleformularesolve) != null) {
                    // Line breaks and Unicode control characters are stripped before parsing.
                    text = text.replaceAll("\n", "");
                    text = text.replaceAll("\\p{C}", "");
                    if (StringUtils.isEmpty(text)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请填写公式。", "CheckTmplEditPlugin_30", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    String text2 = "";
                    String formula2 = "";

                    if (StringUtils.isNotEmpty(text)) {
                        // "&&" separates the main expression from a second factor part. Only the
                        // first two pieces are kept, and a leading "=" is dropped from the first.
                        if (text.contains("&&")) {
                            String[] split = text.split("&&");
                            text = split[0];
                            text2 = split[1];
                        }

                        if (text.startsWith("=")) {
                            text = text.replaceFirst("=", "");
                        }

                        if (ChkCheckServiceHelper.isChinese(text)) {
                            throw new KDBizException(ResManager.loadKDString("公式中不能包含中文和中文字符。请检查公式。", "CheckTmplEditPlugin_31", "fi-bcm-formplugin", new Object[0]));
                        }

                        // Tokens are turned back into expressions through the page cache.
                        // resultList[0] holds the builder and resultList[1] the text passed to
                        // checkCanExcecuteDiff. A formula pool with no entries counts as a parse
                        // failure.
                        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text, this.getPageCache());
                        String exepr = CheckedFormulaUtil.getFormulaFromObjectResult(resultList);
                        FormulaPoolManager poolMng = ChkCheckServiceHelper.getPoolMng(exepr);
                        if (poolMng.iterator().hasNext()) {
                            formulas = (CheckedFormulaUtil.FormulaBulider) resultList[0];
                            CheckedFormulaUtil.checkCanExcecuteDiff((String)resultList[1], formulas.getCompsb().toString(), true);
                        } else {
                            throw new KDBizException(ResManager.loadKDString("公式解析失败，请检查公式。", "CheckTmplEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    if(StringUtils.isNotEmpty(text2)) {
                        Object[] resultList = CheckedFormulaUtil.changeVFuntionToNumber(text2, this.getPageCache());
                        formulas2 = (CheckedFormulaUtil.FormulaBulider)resultList[0];
                    }

                    // The rebuilt formula is stored in diffmodeformula and the resolve flag is
                    // removed. If the save button started this flow, validation and saving run now
                    // and the flag is cleared.
                    String result = getFormula(formulas, formulas2);

                    this.getModel().setValue(diffmodeformula, result);
                    getPageCache().remove(handleformularesolve);

                    if(getPageCache().get("isSaveItemClick") != null) {
                        if( validateCheckTmpl()){
                        	doSaveCheckTmplData();
                        }
                        getPageCache().remove("isSaveItemClick");
                    }
                    break;
                }

                // Outside resolve mode the text is rebuilt with FormulaServiceHelper and sent back
                // as an "updateText" command.
                CustomControl custom = (CustomControl) this.getView().getControl(FORMULA_SETTING_TXT);
                String newtext = FormulaServiceHelper.rebuildFormula(text, this.getPageCache());
                JSONObject data = new JSONObject();
                data.put("operate", "updateText");
                data.put("data", newtext);
                custom.setData(data);
                break;
            case "f(x)":
            default:
        }

    }


    /**
     * Joins left, comparison and right parts. A second builder is appended after "&&", for example
     * "<main>&&<factor>". A null main builder gives null.
     */
    private String getFormula(CheckedFormulaUtil.FormulaBulider formulas, CheckedFormulaUtil.FormulaBulider formulas2) {
        if(formulas == null) return null;
        String formula = formulas.getLeftsb().toString() + formulas.getCompsb().toString() + formulas.getRigntsb().toString();

        if(formulas2 != null) {
            formula += "&&" + formulas2.getLeftsb().toString()
                    + formulas2.getCompsb().toString()
                    + formulas2.getRigntsb().toString();
        }
        return  formula;
    }

    /**
     * The parser encodes the formula as a string in which factors occupy uppercase-letter
     * positions, with their IFormula objects listed in order. At each position that
     * checkFactorComplete accepts, the next IFormula is emitted as a {"sign","label "} token.
     * Every other character is copied unchanged. Signs and labels are stored in the page cache in
     * one put, and any failure is rethrown as KDBizException.
     */
    public static String analyFullFormula(String formula, IPageCache pageCache, long modelId) {
        ExpressParser parser = new ExpressParser();
        EncoderService encoder = new EncoderService();
        StringBuilder sb = new StringBuilder();
        Map<String, String> cache = Maps.newHashMap();
        try {
            Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
            int flag = 0;
            for (int i = 0; i < pair.p1.length(); i++) {
                if (pair.p1.charAt(i) >= 'A'
                        && pair.p1.charAt(i) <= 'Z') {
                    if (ExpressionServiceHelper.checkFactorComplete(i, pair.p1)) {
                        IFormula iFormula = pair.p2.get(flag);
                        sb.append("{\"");
                        StringBuffer chinaName = new StringBuffer();
                        String sign = "";
                        // Only CVT factors get a random sign and a label. The parameter text is
                        // split at '@' into a kind and a value, such as check and diff.
                        if ("CVT".equals(iFormula.getName())) {
                            sign = getComboSign(DIFFFORMULACV);
                            sb.append(sign);

                            String[] number = iFormula.getParamList().get(0).toString().split("@");
                            if (number[0].equals("check")) {
                                if ("diff".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("对账差异", "CheckTmplEditPlugin_34", "fi-bcm-formplugin", new Object[0]));
                                } else if ("myoc".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("本方原币", "CheckTmplEditPlugin_35", "fi-bcm-formplugin", new Object[0]));
                                } else if ("opoc".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("对方原币", "CheckTmplEditPlugin_36", "fi-bcm-formplugin", new Object[0]));
                                } else if ("diffitem1".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("差额项一", "CheckTmplEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
                                } else if ("diffitem2".equals(number[1])) {
                                    chinaName.append(ResManager.loadKDString("差额项二", "CheckTmplEditPlugin_26", "fi-bcm-formplugin", new Object[0]));
                                }
                            } else if (number[0].equals("diffmodetype")) {
                                chinaName.append(String.format(ResManager.loadKDString("差异处理：%s", "CheckTmplEditPlugin_27", "fi-bcm-formplugin", new Object[0]), DiffModeEnum.getEnum(Integer.parseInt(number[1])).getName()));
                            } else if (number[0].equals("acctp")) {
                                StringBuilder accountNameSb = new StringBuilder(16);
                                // Decodes the value format built in closedCallBack. For example,
                                // "101!1001!10!false!!" gives one account with id 101, scope 10
                                // and no property. A property value is labelled
                                // "propertyName:name" from bcm_definedpropertyvalue, and a member
                                // uses its tree name.
                                String[] accounts = number[1].split("!!");
                                for (String acct : accounts) {
                                    String[] acctSplit = acct.split("!");
                                    String accountName = "";
                                    if (Boolean.parseBoolean(acctSplit[3])) {
                                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bcm_definedpropertyvalue", "id,name, number,propertyid", new QFBuilder("model", "=", modelId).and("id", "=", Long.parseLong(acctSplit[0])).toArray());
                                        if (dynamicObject != null) {
                                            accountName = dynamicObject.get("propertyid.name") + ":" + dynamicObject.getString("name");
                                        }
                                    } else {
                                        IDNumberTreeNode memberById = MemberReader.findMemberById(modelId, "bcm_accountmembertree", Long.parseLong(acctSplit[0]));
                                        accountName = memberById.getName();
                                    }
                                    if (RangeEnum.getRangeByVal(Integer.parseInt(acctSplit[2])) == RangeEnum.VALUE_10) {
                                        accountNameSb.append(accountName).append('、');
                                    } else {
                                        accountNameSb.append(accountName).append(RangeEnum.getRangeByVal(Integer.parseInt(acctSplit[2])).getName()).append('、');
                                    }
                                }
                                if (accountNameSb.length() > 0) {
                                    String s = String.format(ResManager.loadKDString("差异处理：以%s为准", "CheckTmplEditPlugin_40", "fi-bcm-formplugin", new Object[0]), accountNameSb.substring(0, accountNameSb.length() - 1));
                                    chinaName.append(s);
                                }
                            } else if (number[0].equals("dc0")) {
                                chinaName.append(ResManager.loadKDString("差异处理：以借方为准", "CheckTmplEditPlugin_28", "fi-bcm-formplugin", new Object[0]));
                            } else if (number[0].equals("dc1")) {
                                chinaName.append(ResManager.loadKDString("差异处理：以贷方为准", "CheckTmplEditPlugin_29", "fi-bcm-formplugin", new Object[0]));
                            }
                        }
                        // The sign maps to the factor's expression text and sign+"name" to its
                        // label, so the token can be turned back into an expression later.
                        cache.put(sign, iFormula.toString());
                        cache.put(sign + "name", chinaName.toString());
                        sb.append("\",\"");
                        sb.append(chinaName);
                        sb.append(" \"}");
                        flag++;
                    }
                } else {
                    String oper = String.valueOf(pair.p1.charAt(i));
                    sb.append(oper);
                }
            }
            if (!cache.isEmpty()) {
                pageCache.put(cache);
            }
        } catch (Exception e1) {
            throw new KDBizException(ThrowableHelper.toString(e1));
        }
        return sb.toString();
    }

}
