/*
 * Backs a settings form with several grids for the chosen model: a multi-currency grid whose rows
 * pick organisation, currency and business type; a single-row grid stored in bcm_entryexchange; a
 * rate conversion difference grid of multi-member columns; and two rate grids whose rows each
 * carry a serialized RateCvtSetScheme. Opening the form, changing the model and saving all run the
 * same reload: modelChange, setDimColView, then a refresh and a load for the RATEDIFF grid and
 * then for the RATESET grid. The page cache carries state between requests: dimension dseq maps,
 * column-to-dimension descriptors, the filtered SchemeContext, deleted ids and modify flags.
 * Member dialogs report back through closedCallBack, where the action id (the clicked key or a
 * prefixed dimension number) decides which grid and column receive the result.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.RateCvtSetScheme;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.MulTiF7FilterTempleUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;

/**
 * Instance fields here are filled by the instance initializer and by setDimColView, and they are
 * copied into the page cache where later requests read them back (onGetControl restores dimKeys
 * that way).
 */
public class EntryCvtCurrencySettingPlugin extends AbstractBaseListPlugin {
    /**
     * 缓存维度编码与dseq的映射
     */
    private static final String               CACHE_DIM                    = "cache_dim";
    /**
     * 分录Key
     */
    private static final String               ENTRY_ENTITY                 = "entryentity";
    /**
     * 删除数据Key
     */
    private static final String               DELETE_IDS_CACHE             = "deleteIdsCache";

    /**
     * Maps a grid column key to a dimension number. onGetControl uses it to find the dimension for
     * a single-member F7, and setCollection adds each custom dimN column mapped by the current
     * model.
     */
    private Map<String, String> dimKeys = Maps.newHashMap();
    /**
     * Starts with every custom column dim1 to dim6; setDimColView removes the columns the model
     * maps and hides whatever is left.
     */
    private List<String> dim_hideList = Lists.newArrayList();
    /**
     * Holds system dimension numbers whose columns stay hidden unless the model has that
     * dimension; setPreDimColVisible passes these numbers straight to setVisible as control keys.
     */
    private HashSet<String> dim_HidePreSet = Sets.newHashSet();
    /**
     * 扩展的维度，支持显示并设置接下来的列全部隐藏
     */
    private List<String> dim_showlist = Lists.newArrayList();

    {
        // The five fixed columns start mapped to their system dimension numbers. dim_showlist
        // starts empty: setDimColView refills it with these keys and registerF7 registers each of
        // them as a custom single-member F7.
        dimKeys.put(ACCOUNT, DimTypesEnum.ACCOUNT.getNumber());
        dimKeys.put(CHANGE_TYPE, DimTypesEnum.CHANGETYPE.getNumber());
        dimKeys.put(MY_COMPANY, DimTypesEnum.MYCOMPANY.getNumber());
        dimKeys.put(INTERNAL_COMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
        dimKeys.put(MULTIGAAP, DimTypesEnum.MULTIGAAP.getNumber());
        dim_hideList.add("dim1");
        dim_hideList.add("dim2");
        dim_hideList.add("dim3");
        dim_hideList.add("dim4");
        dim_hideList.add("dim5");
        dim_hideList.add("dim6");
        dim_HidePreSet.add(DimTypesEnum.MYCOMPANY.getNumber());
        dim_HidePreSet.add(DimTypesEnum.INTERCOMPANY.getNumber());
        dim_HidePreSet.add(DimTypesEnum.MULTIGAAP.getNumber());
    }

    /**
     * Pairs each visible text field with the field that holds its member JSON: entitytxt to
     * entity, currencytxt to currency, and businesstype to itself. click reads the JSON side, and
     * closedCallBack writes the display text to the key and the JSON to the value.
     */
    private static final BiMap<String, String> multiF7Keys       = HashBiMap.create();
    /**
     * Grid selector. RATESET means ratesettingentry, the scheme field and the sd_ control prefix;
     * RATEDIFF means ratediffentry, rate_scheme and rate_. The same int goes to new
     * RateCvtSetScheme and to the type filter on bcm_ratecvtset.
     */
    private static final int                   RATESET           = 0;
    private static final int                   RATEDIFF          = 1;
    /**
     * initMultiComb leaves these business types out of the combo when the model has no process
     * numbered EICA.
     */
    public static final List<String>           EICA_LIST         = Arrays.asList(BusinessTypeEnum.OFFSETEICA.getName(), BusinessTypeEnum.OFFSETEIT.getName(), BusinessTypeEnum.OFFSETECF.getName(), BusinessTypeEnum.OFFSETEOE.getName(), BusinessTypeEnum.OFFSETEOther.getName());
    private static final String               ENTITY_TXT                   = "entitytxt";
    private static final String               CURRENCY_TXT                 = "currencytxt";
    private static final String               ENTITY                       = "entity";
    private static final String               CURRENCY                     = "currency";
    private static final String               MID                          = "mid";
    private static final String               BTN_SAVE                     = "btn_save";
    private static final String               BTN_CANCEL                   = "btn_cancel";
    private static final String               ENTRY_ENTITY_1               = "entryentity1";
    private static final String               BCM_ENTRYEXCHANGE            = "bcm_entryexchange";
    /**
     * Field list read from bcm_entryexchange by buildCurrencyCvtEntryData and actionSave; it
     * matches the eleven columns of the single-row grid plus model.
     */
    private static final String               SELECT_STR                   = "model, account, changetype, mycompany, internalcompany, multigaap, dim1, dim2, dim3, dim4, dim5, dim6";
    private static final String               ACCOUNT                      = "account";
    private static final String               CHANGE_TYPE                  = "changetype";
    private static final String               MY_COMPANY                   = "mycompany";
    private static final String               INTERNAL_COMPANY             = "internalcompany";
    private static final String               MULTIGAAP                    = "multigaap";
    private static final String               AUDITTRAIL                   = "audittrail";
    private static final String               DIM_1                        = "dim1";
    private static final String               DIM_2                        = "dim2";
    private static final String               DIM_3                        = "dim3";
    private static final String               DIM_4                        = "dim4";
    private static final String               DIM_5                        = "dim5";
    private static final String               DIM_6                        = "dim6";
    private static final String               NUMBER                       = "number";

    /**
     * 科目列
     */
    private static final String               CTL_ACCOUNT                  = "cl_account";
    /**
     * 我的公司
     */
    private static final String               CL_MY_COMPANY                = "cl_mycompany";
    /**
     * 多账簿
     */
    private static final String               CL_MULTIGAAP                 = "cl_multigaap";
    /**
     * 内部公司
     */
    private static final String               CL_INTERNAL_COMPANY          = "cl_internalcompany";
    /**
     * 稽查轨迹
     */
    private static final String               CL_AUDITTRAIL                = "cl_audittrail";

    /**
     * 汇率配置下维值方案
     */
    private static final String               SCHEME                      = "scheme";
    /**
     * 汇率折算差配置下维值方案
     */
    private static final String               RATE_SCHEME                   = "rate_scheme";
    /**
     * 业务类型
     */
    private static final String               BUSINESS_TYPE                = "businesstype";
    /**
     * Field and cache key names shared by the grids and the stored entities. optype marks a
     * multi-currency row as edited, ischange marks a rate conversion difference row as edited, and
     * hasModify is the page-cache flag for the single-row grid.
     */
    private static final String               MODEL                        = "model";
    private static final String               TYPE                         = "type";
    private static final String               SCOPE                        = "scope";
    private static final String               OP_TYPE                      = "optype";
    private static final String               IS_CHANGE                    = "ischange";
    private static final String               _HIDDEN                      = "_hidden";
    private static final String               DIMENSION                    = "dimension";
    private static final String               HAS_MODIFY                   = "hasModify";
    private static final String               FI_BCM_FORMPLUGIN            = "fi-bcm-formplugin";
    private static final String               MEMBER_ID = "memberid";
    private static final String               DIMENSION_NUM = "dimensionnum";
    private static final String               MEMBER_NUM = "membernum";
    // 多币别设置分录中的多选字段
    private static Set<String> cvtFiledsSet = Sets.newHashSet();
    // 影响设置修改的多币别字段
    private static Set<String> currencyCvtFiledsSet = Sets.newHashSet();
    // 多选维成员列集
    private static final Set<String> multipleMemberSet = new HashSet<>(3);

    /**
     * Custom-dimension columns of the rate conversion difference grid. For each one a model shows,
     * refreshRateCvtDiffDimCol caches the string membermodel_number_seq under the column key. The
     * rest of the class splits that string on underscores, taking the second-last part as the
     * dimension number and the last part as the dseq.
     */
    private static final String[] USERDEFIND_MULTIPLE_MEMBER = new String[]{"listcolumnap1", "listcolumnap2",
            "listcolumnap3", "listcolumnap4", "listcolumnap5", "listcolumnap6"};
    //汇率折算差特殊单据体
    private static final String RATE_CVT_DIFF_ENTITY = "ratecvtdiffentity";
    //汇率折算差单据主键
    private static final String RATE_CVT_DIFF_ID = "ratecvtdiffid";
    /**
     * Every multi-member column of the rate conversion difference grid. A change to any of them
     * sets the row's ischange flag, and collectRateCvtDiffDimData saves only these columns.
     */
    public static final List<String> MULTILPLEMEMBERLIST = Collections.unmodifiableList(Arrays.asList(
            CTL_ACCOUNT, CL_MY_COMPANY, CL_INTERNAL_COMPANY, CL_MULTIGAAP, "listcolumnap1",
            "listcolumnap2", "listcolumnap3", "listcolumnap4", "listcolumnap5", "listcolumnap6"));

    /**
     * Rate-setting columns, named sd_ plus the dimension's fieldmapped; refreshRateSetDimCol shows
     * only those the cached SchemeContext contains.
     */
    public static final List<String> RATESETMEMBERLIST =
            Collections.unmodifiableList(Arrays.asList("sd_account",
                    "sd_changetype", "sd_mycompany", "sd_internalcompany", "sd_multigaap", "sd_dim1", "sd_dim2",
                    "sd_dim3", "sd_dim4", "sd_dim5", "sd_dim6"));

    /**
     * Same eleven columns as RATESETMEMBERLIST, but with the rate_ prefix used by the
     * ratediffentry grid.
     */
    public static final List<String> RATEDIFFMEMBERLIST =
            Collections.unmodifiableList(Arrays.asList("rate_account",
                    "rate_changetype", "rate_mycompany", "rate_internalcompany", "rate_multigaap", "rate_dim1", "rate_dim2",
                    "rate_dim3", "rate_dim4", "rate_dim5", "rate_dim6"));


    /**
     * Maps a system column to the dimension number written to dimensionnum on save.
     * loadRateCvtDiffData searches it by value to find the column for a stored dimension.
     */
    private static HashMap<String, String> MULTIPLE_MEMBER_NUMBER_MAP = new HashMap<String, String>(4);
    /**
     * Member entity to query per system column. Custom columns have no entry, so
     * loadRateCvtDiffData falls back to bcm_userdefinedmembertree for them.
     */
    private static HashMap<String, String> MULTIPLE_MEMBER_AP_MAP = new HashMap<String, String>(4);

    static {
        multiF7Keys.put(ENTITY_TXT, ENTITY);
        multiF7Keys.put(CURRENCY_TXT, CURRENCY);
        multiF7Keys.put(BUSINESS_TYPE, BUSINESS_TYPE);
        // cvtFiledsSet lists the multi-currency fields whose change sets optype on the row and
        // whose clearing also clears the paired JSON field.
        cvtFiledsSet.add(ENTITY_TXT);
        cvtFiledsSet.add(CURRENCY_TXT);
        cvtFiledsSet.add(BUSINESS_TYPE);
        // currencyCvtFiledsSet lists the single-row grid fields; a change to any of them sets
        // hasModify to true, which actionSave needs before it updates an existing record.
        currencyCvtFiledsSet.add(ACCOUNT);
        currencyCvtFiledsSet.add(CHANGE_TYPE);
        currencyCvtFiledsSet.add(MY_COMPANY);
        currencyCvtFiledsSet.add(INTERNAL_COMPANY);
        currencyCvtFiledsSet.add(MULTIGAAP);
        currencyCvtFiledsSet.add(DIM_1);
        currencyCvtFiledsSet.add(DIM_2);
        currencyCvtFiledsSet.add(DIM_3);
        currencyCvtFiledsSet.add(DIM_4);
        currencyCvtFiledsSet.add(DIM_5);
        currencyCvtFiledsSet.add(DIM_6);

        // These three system columns are hidden first in refreshRateCvtDiffDimCol and then shown
        // again only when the model's dimensions include them.
        multipleMemberSet.add(CL_MY_COMPANY);
        multipleMemberSet.add(CL_INTERNAL_COMPANY);
        multipleMemberSet.add(CL_MULTIGAAP);

        MULTIPLE_MEMBER_NUMBER_MAP.put(CTL_ACCOUNT, DimEntityNumEnum.ACCOUNT.getNumber());
        MULTIPLE_MEMBER_NUMBER_MAP.put(CL_MY_COMPANY, DimEntityNumEnum.MYCOMPANY.getNumber());
        MULTIPLE_MEMBER_NUMBER_MAP.put(CL_INTERNAL_COMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
        MULTIPLE_MEMBER_NUMBER_MAP.put(CL_MULTIGAAP, DimTypesEnum.MULTIGAAP.getNumber());
        MULTIPLE_MEMBER_AP_MAP.put(CTL_ACCOUNT, SysDimensionEnum.Account.getMemberTreemodel());
        MULTIPLE_MEMBER_AP_MAP.put(CL_MY_COMPANY, SysDimensionEnum.MyCompany.getMemberTreemodel());
        MULTIPLE_MEMBER_AP_MAP.put(CL_INTERNAL_COMPANY, SysDimensionEnum.InternalCompany.getMemberTreemodel());
        MULTIPLE_MEMBER_AP_MAP.put(CL_MULTIGAAP, SysDimensionEnum.MultiGAAP.getMemberTreemodel());
    }

    /**
     * A field on the single-row grid holding the model of the loaded bcm_entryexchange record.
     * actionSave treats null or 0 as no stored record, so it inserts; any other value leads to an
     * update.
     */
    private static final String               modelCol                     = "modelCol";

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Click listeners cover the three multi-select text fields and every sd_ and rate_ column;
     * item clicks come from the two toolbars that carry btn_save and btn_cancel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(multiF7Keys.keySet().toArray(new String[0]));
        addClickListeners(RATESETMEMBERLIST.toArray(new String[10]));
        addClickListeners(RATEDIFFMEMBERLIST.toArray(new String[10]));
        addItemClickListeners("toolbarap", "advcontoolbarap3");
    }


    /**
     * Same reload as after a save or model change, preceded by refreshBillByUserSelect with an
     * empty list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A model id of 0 skips this check, so changetype stays in dim_showlist when no model is
        // chosen.
        if((getModelId() != 0L) && !MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))){
            dim_showlist.remove(CHANGE_TYPE);
        }
        // 初始化时刷新维度成员列 缓存
        refreshBillByUserSelect(Lists.newArrayList(), Boolean.FALSE);
        // modelChange must come before the rate grid refresh and load, because buildRateDimension
        // inside it caches the SchemeContext that getSchemeContext reads.
        modelChange();
        setDimColView();
        refreshRateSetDimCol(RATEDIFF);
        loadRateSetData(RATEDIFF);
        refreshRateSetDimCol(RATESET);
        loadRateSetData(RATESET);
        // The three change-type controls (single-row grid, rate conversion difference grid, rate
        // setting grid) follow whether the model has a change type dimension.
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))){
            getView().setVisible(true, "changetype", "ratecvtdiff_changetype", "sd_changetype");
        } else {
            getView().setVisible(false, "changetype", "ratecvtdiff_changetype", "sd_changetype");
        }
        // Loading sets many values through setValue; clearing the changed flag stops those loads
        // from counting as user edits, which the cancel button checks before asking for
        // confirmation.
        getModel().setDataChanged(false);
    }


    /**
     * 刷新 汇率配置维值行 根据系统维度，并隐藏不存在的维
     */
    private void refreshRateSetDimCol(int type) {
        // Hides all eleven columns of the chosen rate grid, then shows prefix plus fieldmapped for
        // each dimension in the cached SchemeContext. For example, with RATEDIFF and a dimension
        // mapped to account, rate_account is shown. Custom dimension columns take the dimension's
        // name as caption; system ones keep their own caption.
        List<String> memberList = new ArrayList<>();
        String temp = null;
        if (RATEDIFF == type) {
            memberList.addAll(RATEDIFFMEMBERLIST);
            temp = "rate_";
        } else if (RATESET == type) {
            memberList.addAll(RATESETMEMBERLIST);
            temp = "sd_";
        }
        String preString = temp;

        memberList.stream().forEach(p -> getView().setVisible(Boolean.FALSE, p));

        getSchemeContext().getDimensions().stream().forEach(dim -> {
            String key = preString + dim.getFieldmapped();
            getView().setVisible(Boolean.TRUE, key);
            if (!dim.isIssys()) {
                TextEdit edit = (TextEdit) getView().getControl(key);
                edit.setCaption(new LocaleString(dim.getName()));
            }
        });
    }

    /**
     * Returns the scheme stored in the given row, or a new empty one for the current model and
     * type when the row has none. The new object is not written back here; setValueIntoRCS does
     * that when asked to refresh.
     */
    private RateCvtSetScheme getRateCvtSetScheme(int index, int type) {
        String entryName = RATESETTINGENTRY;
        String schemeName = SCHEME;
        if (RATEDIFF == type) {
            entryName = RATEDIFFENTRY;
            schemeName = RATE_SCHEME;
        }
        String schemeStr = getModel().getEntryRowEntity(entryName, index).getString(schemeName);
        RateCvtSetScheme rateCvtSetScheme = null;
        if (StringUtils.isNotEmpty(schemeStr)) {
            rateCvtSetScheme = (RateCvtSetScheme) deSerializedBytes(schemeStr);
        } else {
            rateCvtSetScheme = new RateCvtSetScheme(getModelId(), type);
        }
        return rateCvtSetScheme;
    }


    /**
     * @param dim
     * @param ds
     * @param index
     * @param refreshScheme 是否更新RateCvtSetScheme的值
     */
    public void setValueIntoRCS(Dimension dim, DimensionScope ds, int index, boolean refreshScheme, int type) {
        // Writes the scope's display string into the prefix plus fieldmapped column of the row
        // (null when ds is null). With refreshScheme it also reloads the row's scheme, puts ds
        // under dim, and stores the scheme serialized again. loadRateSetData passes false because
        // it stores the whole scheme itself after filling the columns.
        String preString = "sd_";
        String schemeName = SCHEME;
        if (RATEDIFF == type) {
            preString = "rate_";
            schemeName = RATE_SCHEME;
        }
        getModel().setValue(preString + dim.getFieldmapped(), ds != null ? ds.toString() : null, index);

        if (refreshScheme) {
            RateCvtSetScheme rateCvtSetScheme = getRateCvtSetScheme(index, type);
            rateCvtSetScheme.getSchemeDetails().put(dim, ds);
            getModel().setValue(schemeName, toByteSerialized(rateCvtSetScheme), index);
        }
    }

    /**
     * Builds one record from each row whose scheme field is not empty; rows without a scheme are
     * not saved.
     */
    private void saveRateSetDimCol(int type) {
        String entryName = RATESETTINGENTRY;
        String temp = SCHEME;
        if (RATEDIFF == type) {
            entryName = RATEDIFFENTRY;
            temp = RATE_SCHEME;
        }
        String schemeName = temp;
        List<DynamicObject> toSaveData = new ArrayList<>();
        DynamicObjectCollection dys = getModel().getEntryEntity(entryName);
        dys.stream().forEach(dy -> {
            String schemeStr = dy.getString(schemeName);
            if (StringUtils.isNotEmpty(schemeStr)) {
                RateCvtSetScheme rateCvtSetScheme = (RateCvtSetScheme) deSerializedBytes(schemeStr);
                toSaveData.add(rateCvtSetScheme.toDy());
            }
        });

        // Every bcm_ratecvtset record of this model and type is deleted before the save, so the
        // stored set ends up matching the grid; the type filter compares against the int turned
        // into a string.
        DeleteServiceHelper.delete("bcm_ratecvtset", new QFilter("model", "=", getModelId()).and("type", "=", Integer.toString(type)).toArray());
        SaveServiceHelper.save(toSaveData.toArray(new DynamicObject[0]));

    }


    /**
     * Routes dialog results by action id. Multi-select ids (entitytxt, currencytxt, businesstype)
     * fill the current multi-currency row. sd_ and rate_ ids update a rate grid scheme. Any other
     * id returning a collection fills the rate conversion difference column of the same name.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The multi-select result counts only when the returned map has okbtn set to the string
        // true; any other return leaves the row unchanged.
        if (multiF7Keys.containsKey(actionId)) {
            getPageCache().remove("openViewPlugin");
            Object returnData = evt.getReturnData();
            if (returnData instanceof HashMap) {
                HashMap<String, Object> dataMap = (HashMap) returnData;
                if ("true".equals(dataMap.get("okbtn"))) {
                    DynamicObjectCollection doc = (DynamicObjectCollection) dataMap.get("doc");
                    IDataModel model = getModel();
                    // An empty selection clears both the display text and the paired JSON field of
                    // the current row.
                    if (doc.isEmpty()) {
                        int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
                        model.setValue(actionId, "", rowIndex);
                        model.setValue(multiF7Keys.get(actionId), null, rowIndex);
                        return;
                    }
                    // Each returned row is read by position: 2 is number, 3 is name, 4 is id and 5
                    // is scope. The names go through buildPageViewShowName, and the last character
                    // of the built text is dropped before it is shown.
                    StringBuilder sb = new StringBuilder();
                    List<Map<String, String>> list = new ArrayList<>(doc.size());
                    for (int i = 0; i < doc.size(); i++) {
                        Map<String, String> map = new HashMap<>();
                        map.put("id", doc.get(i).get(4).toString());
                        map.put("scope", doc.get(i).get(5).toString());
                        map.put("number", doc.get(i).get(2).toString());
                        map.put("name", doc.get(i).get(3).toString());
                        CslSchemeUtils.buildPageViewShowName(sb, doc.get(i).get(3).toString(), doc.get(i).getInt(5));
                        list.add(map);
                    }
                    String showName = sb.substring(0, sb.length() - 1);
                    int rowIndex = model.getEntryCurrentRowIndex(ENTRY_ENTITY);
                    model.setValue(actionId, showName, rowIndex);
                    model.setValue(multiF7Keys.get(actionId), JSONArray.toJSONString(list), rowIndex);
                }
            }
        } else if (evt.getReturnData() instanceof DynamicObjectCollection) {
            DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
            // 汇率设置
            int index = 0;
            // The rate dialogs' callback id is the prefix plus the dimension number in lower case
            // (set in openMultipleF7), so stripping the prefix gives the number passed to
            // getDimensionByNumber.
            if (actionId.startsWith("sd_") || actionId.startsWith("rate_")) {
                String preString = "sd_";
                String entryName = RATESETTINGENTRY;
                int type = RATESET;
                if (actionId.startsWith("rate_")) {
                    entryName = RATEDIFFENTRY;
                    type = RATEDIFF;
                    preString = "rate_";
                }
                index = getModel().getEntryCurrentRowIndex(entryName);
                if (returnData != null) {
                    Dimension dimension = getSchemeContext().getDimensionByNumber(actionId.replaceFirst(preString, ""));
                    // The returned members become a DimensionScope that is shown in the column and
                    // stored in the row's scheme in one call.
                    DimensionScope ds = new DimensionScope(getModelId() + "", dimension, returnData);
                    setValueIntoRCS(dimension, ds, index, true, type);
                }

                return;
            }
            // 汇率折算差处理
            StringBuilder sb = new StringBuilder();
            // Rate conversion difference columns keep display text under the action id and member
            // JSON under the action id plus _hidden, using the same positional reading as above;
            // an empty result blanks both.
            index = getModel().getEntryCurrentRowIndex(RATE_CVT_DIFF_ENTITY);
            if (returnData != null && !returnData.isEmpty()) {
                List<Map<String, String>> list = new ArrayList<>(returnData.size());
                for (int i = 0; i < returnData.size(); i++) {
                    Map<String, String> map = new HashMap<>();
                    map.put("id", returnData.get(i).get(4).toString());
                    map.put("scope", returnData.get(i).get(5).toString());
                    map.put("number", returnData.get(i).get(2).toString());
                    map.put("name", returnData.get(i).get(3).toString());
                    CslSchemeUtils.buildPageViewShowName(sb, returnData.get(i).get(3).toString(), returnData.get(i).getInt(5));
                    list.add(map);
                }

                getModel().setValue(actionId, sb.substring(0, sb.length() - 1), index);
                getModel().setValue(actionId + HIDDEN, JSONArray.toJSONString(list), index);
            } else {
                getModel().setValue(actionId, "", index);
                getModel().setValue(actionId + HIDDEN, "", index);

            }

        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // The view closes only when the callback id is the unsaved-changes prompt and the answer
        // is Yes.
        if (CLOSE_SAVE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            getView().close();
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_SAVE.equals(itemKey)) {
            // The four grids are checked in order and the check stops at the first grid that
            // fails, so only that grid's message appears and nothing is saved.
            if (validateMustIput("entryentity")
                    && validateMustIput(ENTRY_ENTITY_1)
                    && validateMustIput(RATEDIFFENTRY)
                    && validateMustIput(RATESETTINGENTRY)) {
                // saveData writes the multi-currency grid, and buildEntryData then reloads it from
                // the store, which also clears the cached deleted ids. The single-row grid, the
                // rate conversion difference grid and both rate grids are saved after that, and
                // the full reload runs last.
                saveData();
                buildEntryData();
                actionSave();
                saveRateCvtDiff();
                saveRateSetDimCol(RATEDIFF);
                saveRateSetDimCol(RATESET);
                getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckUpChkDisplayPlugin_2", FI_BCM_FORMPLUGIN));
                modelChange();
                setDimColView();
                refreshRateSetDimCol(RATEDIFF);
                loadRateSetData(RATEDIFF);
                refreshRateSetDimCol(RATESET);
                loadRateSetData(RATESET);
                getModel().setDataChanged(false);
                writeLog(OpItemEnum.SAVE.getName(), (OpItemEnum.SAVE.getName() + ResultStatusEnum.SUCCESS.getName()));
            }
        } else if (BTN_CANCEL.equals(itemKey)) {
            // Unsaved changes are detected from the model's changed flag, which each reload resets
            // to false.
            if (getModel().getDataChanged()) {
                getView().showConfirm(ResManager.loadKDString("数据发生了改变，未保存的数据将会丢失，确定退出么？", "EntryCvtCurrencySettingPlugin_1", FI_BCM_FORMPLUGIN), MessageBoxOptions.YesNo, new ConfirmCallBackListener(CLOSE_SAVE_CONFIRM, this));
            } else {
                getView().close();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Before opening the dialog, the current row's member JSON (or null) is cached under the
        // text field key, and the dimension dseq is looked up from CACHE_DIM by the paired field
        // name.
        if (multiF7Keys.containsKey(key)) {
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            String f7Value = (String) getModel().getEntryRowEntity(ENTRY_ENTITY, entryCurrentRowIndex).get(multiF7Keys.get(key));
            if (StringUtils.isNotEmpty(f7Value)) {
                getPageCache().put(key, f7Value);
            } else {
                getPageCache().put(key, null);
            }
            String cacheDimStr = getPageCache().get(CACHE_DIM);
            Map<String, Integer> dimIdMap = (Map<String, Integer>) SerializationUtils.fromJsonString(cacheDimStr, Map.class);
            // initCache stores only the keys currency and entity, so the businesstype key, which
            // maps to businesstype, finds nothing here and no dialog opens.
            Integer dimension = dimIdMap.get(multiF7Keys.get(key));
            if (dimension == null) {
                return;
            }
            //清空pageCache中状态
            getPageCache().put("yearNum", "");
            getPageCache().put("periodId", "0");
            getPageCache().put(OPEN_VIEW_PLUGIN, EntryCvtCurrencySettingPlugin.class.getSimpleName());

            FormShowParameter multiF7FormShowParameter = CslSchemeUtils.genDimMultiF7FormShowParameter(getModelId(), dimension, key, new CloseCallBack(this, key));
            multiF7FormShowParameter.setCustomParam("cvtCurrencySet", "true");

            // A dseq of 1 is labelled as organisation; any other dseq is labelled as currency and
            // gets a filter that leaves out members numbered EC and DC.
            String name = dimension == 1 ? ResManager.loadKDString("组织", "EntryCvtCurrencySettingPlugin_8", FI_BCM_FORMPLUGIN) :
                    ResManager.loadKDString("币别", "EntryCvtCurrencySettingPlugin_9", FI_BCM_FORMPLUGIN);
            if (dimension != 1) {
                // 如果选中的是币别，排除EC和DC
                multiF7FormShowParameter.setCustomParam("customFilter", new QFilter("number", "not in", Arrays.asList("EC", "DC")).toSerializedString());
            }
            multiF7FormShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "EntryCvtCurrencySettingPlugin_10", FI_BCM_FORMPLUGIN), name));
            getView().showForm(multiF7FormShowParameter);
        } else if (key.startsWith("listcolumnap")) {
            openMultipleF7(key, "userdefind");
        } else if (key.startsWith("cl_")) {
            openMultipleF7(key, "sys");
        } else if (key.startsWith("sd_")) {
            openMultipleF7(key, null);
        } else if (key.startsWith("rate_")) {
            openMultipleF7(key, null);
        }

    }


    /**
     * 汇率折算差处理里多选f7选取
     *
     * @param key
     */
    private void openMultipleF7(String key, String type) {
        // For non-rate columns, the dimension's dseq comes either from dimName_DseqMap (system
        // columns, keyed by column) or from the last underscore part of the cached descriptor
        // (custom columns). For example, a descriptor ending in _7 gives dseq 7. Rate columns find
        // their Dimension in the cached SchemeContext instead and open the template filter dialog.
        int paramvalue = 0;
        boolean isRateSet = key.startsWith("sd_");
        boolean isRateDiff = key.startsWith("rate_");
        int index = 0;
        if (!isRateSet && !isRateDiff) {
            boolean isSys = "sys".equals(type);
            String ctrlKey = key;
            if (isSys) {
                // dimName_DseqMap is written by refreshRateCvtDiffDimCol; when it is absent from
                // the cache, no dialog opens.
                Map<String, Integer> dimName_DseqMap = (Map<String, Integer>) deSerializedBytes(getPageCache().get("dimName_DseqMap"));
                if (dimName_DseqMap == null) {
                    return;
                }
                paramvalue = dimName_DseqMap.get(key);
            } else {
                ctrlKey = getPageCache().get(key);
                paramvalue = Integer.parseInt(ctrlKey.substring(ctrlKey.lastIndexOf('_') + 1));
            }

            long modelIdl = getModelId();
            // A model id of 0 means no model is selected; the user gets a tip and no dialog opens.
            if (0L == modelIdl) {
                getView().showTipNotification(ResManager.loadKDString("请选择体系", "EntryCvtCurrencySettingPlugin_1", FI_BCM_FORMPLUGIN));
                return;
            }
            String modelId = String.valueOf(modelIdl);
            Map<String, Object> params = new HashMap<>();
            params.put("sign", ctrlKey);
            params.put(KEY_MODEL_ID, modelId);
            params.put("dimension", paramvalue + "");

            if (isRateSet || isRateDiff) {
                String temp = "sd_";
                String entryName = RATESETTINGENTRY;
                int rateType = RATESET;
                if (isRateDiff) {
                    temp = "rate_";
                    entryName = RATEDIFFENTRY;
                    rateType = RATEDIFF;
                }
                String preString = temp;
                Dimension dim = getSchemeContext().getDimensions().stream().filter(p -> (preString + p.getFieldmapped()).equalsIgnoreCase(key)).findFirst().get();
                index = getModel().getEntryCurrentRowIndex(entryName);
                DimensionScope dimensionScope = getRateCvtSetScheme(index, rateType).getSchemeDetails().get(dim);
                if (dimensionScope != null) {
                    getPageCache().put(ctrlKey, kd.bos.login.actions.SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
                }

            } else {
                // 汇率折算差处理
                index = getModel().getEntryCurrentRowIndex(RATE_CVT_DIFF_ENTITY);
                // The row's current member JSON is passed to the dialog under ctrlKey so it can
                // show the existing selection.
                Object data = getModel().getValue(key + HIDDEN, index);
                if (null != data && !"".equals(data)) {
                    params.put(ctrlKey, data);
                }
            }

            IPageCache pageCache = getView().getService(IPageCache.class);
            pageCache.put("yearNum", "");
            pageCache.put("periodId", "0");
            pageCache.put(KEY_MODEL_ID, modelId);
            pageCache.remove(ctrlKey);
            FormShowParameter para = new FormShowParameter();
            // The member dialog opens modally, and its caption names the dimension found by dseq.
            // The callback id is the clicked column key, so closedCallBack writes the result back
            // to the same column.
            para.setFormId("bcm_mulmemberf7_tem_ic");
            para.getOpenStyle().setShowType(ShowType.Modal);
            para.setCustomParams(params);
            para.setCaption(
                    String.format(ResManager.loadKDString("成员选择 - %s", "EntryCvtCurrencySettingPlugin_3", FI_BCM_FORMPLUGIN), QueryDimensionServiceHelper.getDimByDseq(paramvalue, modelId).getString("name")));
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            para.setCloseCallBack(closeCallBack);
            getView().showForm(para);
        } else {
            String temp = "sd_";
            String entryName = RATESETTINGENTRY;
            int rateType = RATESET;
            if (isRateDiff) {
                temp = "rate_";
                entryName = RATEDIFFENTRY;
                rateType = RATEDIFF;
            }
            String preString = temp;
            // The column whose prefix plus fieldmapped equals the key, ignoring case, identifies
            // the dimension.
            Dimension dimension = getSchemeContext().getDimensions().stream().filter(p -> (preString + p.getFieldmapped()).equalsIgnoreCase(key)).findFirst().get();
            String number = dimension.getNumber();
            FormShowParameter para = MulTiF7FilterTempleUtils.createMulTiF7ShowParameter(getPageCache(), getModelId(), number, null);
            index = getModel().getEntryCurrentRowIndex(entryName);
            // The row's current scope for this dimension is cached under the dimension number and
            // also passed as a custom parameter, with [] when the row has none.
            DimensionScope dimensionScope = getRateCvtSetScheme(index, rateType).getSchemeDetails().get(dimension);
            if (dimensionScope != null) {
                getPageCache().put(number, SerializationUtils.toJsonString(dimensionScope.getdimMembers()));
            }
            if (para != null) {
                para.setCustomParam("sign", number);
                para.setCustomParam(number, dimensionScope != null ? SerializationUtils.toJsonString(dimensionScope.getdimMembers()) : "[]");
                // The callback id is the prefix plus the lower-case dimension number, which
                // closedCallBack strips to look the dimension up again.
                CloseCallBack closeCallBack = new CloseCallBack(this,
                        preString + dimension.getNumber().toLowerCase(Locale.ENGLISH));
                para.setCloseCallBack(closeCallBack);
                getView().showForm(para);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles every field change: sets row-level edit flags, keeps hidden JSON in step when a
        // display field is cleared, and reloads everything when the model changes. The change-type
        // controls are shown or hidden again at the end of every call.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        int rowIndex;
        ChangeData[] changeSet = e.getChangeSet();
        // Editing a multi-currency multi-select marks the row with optype. Clearing it also clears
        // the paired JSON field; for businesstype the paired field is businesstype itself, so it
        // is set to null.
        if (cvtFiledsSet.contains(name)) {
            rowIndex = changeSet[0].getRowIndex();
            IDataModel model = getModel();
            DynamicObjectCollection entryEntityDC = model.getEntryEntity(ENTRY_ENTITY);
            if (rowIndex != -1 && CollectionUtils.isNotEmpty(entryEntityDC)) {
                if (!entryEntityDC.get(rowIndex).getBoolean(OP_TYPE)) {
                    model.setValue(OP_TYPE, true, rowIndex);
                }
            }
            if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
                model.setValue(multiF7Keys.get(name), null, rowIndex);
            }
        } else if (name.startsWith("sd_")) {
            // Clearing a rate column stores an empty DimensionScope for that dimension in the
            // row's scheme, so the serialized scheme no longer keeps the old members.
            rowIndex = changeSet[0].getRowIndex();
            if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
                Dimension dimension = getSchemeContext().getDimensions().stream().filter(p -> ("sd_" + p.getFieldmapped()).equalsIgnoreCase(name)).findFirst().get();
                DimensionScope ds = new DimensionScope(getModelId() + "", dimension, new DynamicObjectCollection());
                setValueIntoRCS(dimension, ds, rowIndex, true, RATESET);
            }
        } else if (name.startsWith("rate_")) {
            rowIndex = changeSet[0].getRowIndex();
            if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
                Dimension dimension = getSchemeContext().getDimensions().stream().filter(p -> ("rate_" + p.getFieldmapped()).equalsIgnoreCase(name)).findFirst().get();
                DimensionScope ds = new DimensionScope(getModelId() + "", dimension, new DynamicObjectCollection());
                setValueIntoRCS(dimension, ds, rowIndex, true, RATEDIFF);
            }
        }


        // A model change first records or reverts the selection in beforeModelChange and then runs
        // the full reload.
        if (MODEL.equals(name)) {
            beforeModelChange(changeSet);
            modelChange();
            setDimColView();
            refreshRateSetDimCol(RATEDIFF);
            loadRateSetData(RATEDIFF);
            refreshRateSetDimCol(RATESET);
            loadRateSetData(RATESET);
            getModel().setDataChanged(false);
        } else if (currencyCvtFiledsSet.contains(name)) {
            // 标记分录外币报表折算差已修改
            getPageCache().put(HAS_MODIFY, "true");
        } else if (MULTILPLEMEMBERLIST.contains(name) || "ratecvtdiff_changetype".equals(name)) {
            // Editing a rate conversion difference column sets ischange on the row; clearing one
            // also clears its _hidden JSON.
            rowIndex = changeSet[0].getRowIndex();
            IDataModel model = getModel();
            DynamicObjectCollection entryEntityDC = model.getEntryEntity(RATE_CVT_DIFF_ENTITY);
            if (rowIndex != -1 && CollectionUtils.isNotEmpty(entryEntityDC)) {
                if (!entryEntityDC.get(rowIndex).getBoolean(IS_CHANGE)) {
                    model.setValue(IS_CHANGE, true, rowIndex);
                }
            }
            if (null == changeSet[0].getNewValue() || "".equals(changeSet[0].getNewValue())) {
                model.setValue(name + HIDDEN, null, rowIndex);
            }
        }
        if(MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()))){
            getView().setVisible(true, "changetype", "ratecvtdiff_changetype", "sd_changetype");
        } else {
            getView().setVisible(false, "changetype", "ratecvtdiff_changetype", "sd_changetype");
        }



    }

    /**
     * 加载汇率配置
     * 根据体系获取配置的汇率方案
     */
    private void loadRateSetData(int type) {
        // Clears the chosen rate grid and creates one row per stored scheme. Each scheme's
        // dimension scopes fill the display columns without a per-dimension rewrite, and then the
        // whole scheme is stored serialized once per row. No stored schemes leaves the grid empty.
        String entity = RATESETTINGENTRY;
        String schemeValue = SCHEME;
        if (RATEDIFF == type) {
            entity = RATEDIFFENTRY;
            schemeValue = RATE_SCHEME;
        }

        getModel().deleteEntryData(entity);
        List<RateCvtSetScheme> rateCvtSetSchemes = AdjustConvertUtil.queryRateCvtSetSchemes(getModelId(), type);
        if (rateCvtSetSchemes == null || rateCvtSetSchemes.isEmpty()) {
            return;
        }
        getModel().batchCreateNewEntryRow(entity, rateCvtSetSchemes.size());
        for (int i = 0; i < rateCvtSetSchemes.size(); i++) {
            RateCvtSetScheme rateCvtSetScheme = rateCvtSetSchemes.get(i);
            int finalI = i;
            rateCvtSetScheme.getSchemeDetails().forEach((dim, dimscope) -> setValueIntoRCS(dim, dimscope, finalI, false, type));
            getModel().setValue(schemeValue, toByteSerialized(rateCvtSetScheme), i);
        }
    }

    /**
     * 加载汇率折算差配置数据
     */
    private void loadRateCvtDiffData() {
        // Rebuilds the rate conversion difference grid from bcm_ratecvtdiff, one row per record,
        // keeping the record id in ratecvtdiffid so beforeDeleteRow can tell saved rows from new
        // ones. It reads the custom-column descriptors cached by refreshRateCvtDiffDimCol, so
        // modelChange runs that first.
        IDataModel model = getModel();
        model.deleteEntryData(RATE_CVT_DIFF_ENTITY);

        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_ratecvtdiff", QFilter.of("model = ?", getModelId()).toArray(), null, -1);
        DynamicObject[] data = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_ratecvtdiff"));
        if (data == null || data.length == 0) {
            return;
        }
        model.batchCreateNewEntryRow(RATE_CVT_DIFF_ENTITY, data.length);
        int index = 0;
        for (DynamicObject entry : data) {
            model.setValue(RATE_CVT_DIFF_ID, entry.get("id"), index);
            model.setValue("ratecvtdiff_" + CHANGE_TYPE, entry.get(CHANGE_TYPE), index);
            DynamicObjectCollection entryCol = entry.getDynamicObjectCollection(ENTRY_ENTITY);
            // A record without dimension entries still gets a row, with only its id and change
            // type filled.
            if (entryCol.isEmpty()) {
                model.setValue(IS_CHANGE, false, index);
                index++;
                continue;
            }
            // Entries are grouped by dimension number, and the dimensions are loaded in one query
            // for all the numbers used by this record.
            Map<String, List<DynamicObject>> number_DimColMap = entryCol.stream().collect(Collectors.groupingBy(e -> groupByDimnum(e)));
            DynamicObject[] dims = QueryDimensionServiceHelper.getMoreMsgByNumber(getModelId(), number_DimColMap.keySet().stream().collect(Collectors.toList()));
            for (DynamicObject dimension : dims) {
                String colName = "";
                String dimNumer = dimension.getString(NUMBER);
                // A system dimension is matched to its column through the static map. Otherwise a
                // custom column matches when the second-last underscore part of its cached
                // descriptor equals the dimension number.
                for (Map.Entry<String, String> m : MULTIPLE_MEMBER_NUMBER_MAP.entrySet()) {
                    if (m.getValue().equals(dimNumer)) {
                        colName = m.getKey();
                        break;
                    }
                }
                if (StringUtils.isEmpty(colName)) {
                    for (String dimcolKey : USERDEFIND_MULTIPLE_MEMBER) {
                        String ctrlKey = getPageCache().get(dimcolKey);
                        if (StringUtils.isNotEmpty(ctrlKey)) {
                            String[] c = ctrlKey.split("_");
                            String temp = c[c.length - 2];
                            if (temp.equals(dimNumer)) {
                                colName = dimcolKey;
                                break;
                            }
                        }
                    }
                }
                if (StringUtils.isNotEmpty(colName)) {
                    List<DynamicObject> dimList = number_DimColMap.get(dimNumer);
                    ArrayList<HashMap<String, String>> list = new ArrayList<>(dimList.size());
                    StringBuilder sb = new StringBuilder();
                    List<String> memberNums = dimList.stream().map(dd -> dd.getString(MEMBER_NUM)).collect(Collectors.toList());
                    // Loads the members of this dimension and model whose numbers appear in the
                    // entries, from the column's member entity or from the custom member tree.
                    Map<Object, DynamicObject> members = BusinessDataServiceHelper.loadFromCache(
                            Optional.ofNullable(MULTIPLE_MEMBER_AP_MAP.get(colName)).orElse("bcm_userdefinedmembertree"),
                            "id, name, number",
                            new QFBuilder("dimension", "=", dimension.getLong("id"))
                                    .and("model", "=", getModelId())
                                    .and(NUMBER, "in", memberNums)
                                    .toArray());
                    if (!members.isEmpty()) {
                        for (DynamicObject dimMember : dimList) {
                            HashMap<String, String> dimMap = new HashMap<>();
                            // Entries whose number has no loaded member are skipped, so they drop
                            // out of both the display text and the JSON.
                            DynamicObject member = getDimMemberFromCacheMap(members, dimMember.getString(MEMBER_NUM));
                            if (member == null) {
                                continue;
                            }
                            long memberId = member.getLong("id");
                            dimMap.put("id", String.valueOf(memberId));
                            dimMap.put(SCOPE, dimMember.getString(SCOPE));
                            dimMap.put(NUMBER, dimMember.getString(MEMBER_NUM));
                            dimMap.put("name", member.getString("name"));
                            CslSchemeUtils.buildPageViewShowName(sb, dimMap.get("name"), dimMember.getInt(SCOPE));
                            list.add(dimMap);
                        }
                        getModel().setValue(colName, sb.substring(0, sb.length() - 1), index);
                        getModel().setValue(colName + HIDDEN, JSONArray.toJSONString(list), index);
                    }
                }
            }
            // The setValue calls above go through propertyChanged, which sets ischange; it is
            // reset here so freshly loaded rows count as unedited.
            model.setValue(IS_CHANGE, false, index);
            index++;
        }
        getView().updateView(RATE_CVT_DIFF_ENTITY);
    }

    /**
     * Scans the loaded members for the first whose number matches and returns null when none does.
     */
    private DynamicObject getDimMemberFromCacheMap(Map<Object, DynamicObject> members, String dimNumer) {
        for (Map.Entry<Object, DynamicObject> entry : members.entrySet()) {
            if (dimNumer.equals(entry.getValue().getString(NUMBER))) {
                return entry.getValue();
            }
        }
        return null;
    }


    /**
     * Grouping key for loadRateCvtDiffData: the stored dimension number of an entry.
     */
    private String groupByDimnum(DynamicObject entity) {
        return entity.getString(DIMENSION_NUM);
    }


    /**
     * 刷新汇率折算差的维度列：先全部隐藏，再显示体系中存在的维度
     */
    private void refreshRateCvtDiffDimCol() {
        // Hides the system and custom columns, then shows one column per dimension in the cached
        // SchemeContext. A system dimension uses cl_ plus fieldmapped and its dseq goes into
        // dimName_DseqMap. A custom dimension turns dimN into listcolumnapN (dim3 becomes
        // listcolumnap3), is captioned with its name, and has its descriptor cached under that
        // key.
        for (String colName : multipleMemberSet) {
            getView().setVisible(Boolean.FALSE, colName);
        }
        for (String colName : USERDEFIND_MULTIPLE_MEMBER) {
            getView().setVisible(Boolean.FALSE, colName);
        }
        // 系统维度列与dseq的映射；自定义维度列缓存为 成员模型_编码_dseq
        Map<String, Integer> dimName_DseqMap = new HashMap<String, Integer>(4);
        getSchemeContext().getDimensions().forEach(dim -> {
            String key;
            if (dim.isIssys()) {
                key = "cl_" + dim.getFieldmapped();
                dimName_DseqMap.put(key, dim.getSeq());
            } else {
                key = dim.getFieldmapped().replaceFirst("dim", "listcolumnap");
                getPageCache().put(key, dim.getMembermodel() + "_" + dim.getNumber() + "_" + dim.getSeq());
                TextEdit edit = (TextEdit) getView().getControl(key);
                edit.setCaption(new LocaleString(dim.getName()));
            }
            getView().setVisible(Boolean.TRUE, key);
        });
        // The dseq map is cached serialized for openMultipleF7 to read on a later request.
        getPageCache().put("dimName_DseqMap", toByteSerialized(dimName_DseqMap));

    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // Deleting from the single-row grid sets hasModify. Deleting from the multi-currency grid
        // adds the mid of every row in the grid to the deleted-id cache and sets optype on all of
        // them. Deleting a rate conversion difference row that came from the store sets
        // ratecvtdiffModify.
        String name = e.getEntryProp().getName();
        if (ENTRY_ENTITY_1.equals(name)) {
            getPageCache().put(HAS_MODIFY, "true");
        } else if (ENTRY_ENTITY.equals(name)) {
            Set<Long> deleteIds = getDeleteIdsCache();
            DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
            for (DynamicObject obj : entryEntityDC) {
                deleteIds.add(obj.getLong(MID));
                obj.set(OP_TYPE, true);
            }
            saveDeleteCache(deleteIds);
        } else if (RATE_CVT_DIFF_ENTITY.equals(name)) {
            int[] rowIndexs = e.getRowIndexs();
            for (int rowIndex : rowIndexs) {
                DynamicObject obj = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY).get(rowIndex);
                // A ratecvtdiffid of 0 marks a row added in the form; the flag is set as soon as
                // one deleted row has a stored id.
                if (obj.getLong(RATE_CVT_DIFF_ID) != 0L) {
                    getPageCache().put("ratecvtdiffModify", "true");
                    return;
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String name = e.getEntryProp().getName();
        // New multi-currency rows start with optype true, so they count as edited.
        if (ENTRY_ENTITY.equals(name)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity entity : rowDataEntities) {
                entity.getDataEntity().set(OP_TYPE,true);
            }
        }
    }

    /**
     * 注册控件事件
     */
    private void registerF7() {
        // Adds the rate conversion difference change-type column to the shown keys and registers
        // them all as custom single-member F7s through the base class helpers.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        dim_showlist.add("ratecvtdiff_changetype");
        // 自定义单选控件
        asMapF7toType(dim_showlist, SingleF7TypeEnum.CUSTOM, map);
        initSingleMemberF7(map);
    }

    private static final String RATESETTINGENTRY = "ratesettingentry";

    private static final String CLOSE_SAVE_CONFIRM = "close_save_confirm";
    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";
    private static final String RATEDIFFENTRY = "ratediffentry";
    private static final String OPEN_VIEW_PLUGIN = "openViewPlugin";
    /**
     * Suffix for the column that holds a display column's member JSON, for example
     * listcolumnap1_hidden.
     */
    private static final String HIDDEN = "_hidden";

    /**
     * 根据模型上配置的维度来显示列
     */
    private void setDimColView() {

        // Reads the model from the model F7's selected id and loads that model's dimension base
        // data.
        String modelid = UserSelectUtil.getF7SelectId(getView(), MODEL);

        DynamicObjectCollection dims = QueryDimensionServiceHelper.getDimensionBaseInfos(modelid);

        dim_showlist.clear();
        List<String> list = Lists.newArrayList();
        Map<String, String> dimName_Map = Maps.newHashMap();
        HashSet<String> dim_ShowPreSet = Sets.newHashSet();
        // Custom dimensions mapped to dim1 to dim6 are collected as columns to show, with their
        // names as captions and their numbers in dimKeys. System dimensions whose number is in
        // dim_HidePreSet are marked to be shown.
        for (DynamicObject dim : dims) {
            String number = dim.getString("number");
            if (!dim.getBoolean("issysdimension")) {
                String fieldmapped = dim.getString("fieldmapped");
                String name = dim.getString("name");
                switch (fieldmapped) {
                    case DIM_1:
                        setCollection(list, dimName_Map, DIM_1, name, number);
                        break;
                    case DIM_2:
                        setCollection(list, dimName_Map, DIM_2, name, number);
                        break;
                    case DIM_3:
                        setCollection(list, dimName_Map, DIM_3, name, number);
                        break;
                    case DIM_4:
                        setCollection(list, dimName_Map, DIM_4, name, number);
                        break;
                    case DIM_5:
                        setCollection(list, dimName_Map, DIM_5, name, number);
                        break;
                    case DIM_6:
                        setCollection(list, dimName_Map, DIM_6, name, number);
                        break;
                    default:
                        break;
                }
            } else {
                if (dim_HidePreSet.contains(number)) {
                    dim_ShowPreSet.add(number);
                }
            }
        }

        // dim_showlist and dimKeys are cached serialized so onGetControl can rebuild the
        // column-to-dimension mapping.
        dim_showlist.addAll(dimKeys.keySet());
        getPageCache().put("dim_showlist", toByteSerialized(dim_showlist));
        getPageCache().put("dimKeys", toByteSerialized(dimKeys));

        // Custom columns the model does not map stay hidden; for example, a model with only dim2
        // mapped hides dim1 and dim3 to dim6.
        dim_hideList.removeAll(list);

        if(CollectionUtils.isNotEmpty(dim_hideList)) {
            String[] str_arry = dim_hideList.toArray(new String[dim_hideList.size()]);
            getView().setVisible(Boolean.FALSE, str_arry);
        }

        // Preset system columns the model lacks are hidden and those it has are shown.
        dim_HidePreSet.removeAll(dim_ShowPreSet);
        setPreDimColVisible(false, dim_HidePreSet);
        setPreDimColVisible(true, dim_ShowPreSet);

        if(CollectionUtils.isNotEmpty(list)) {
            String[] str_arry = list.toArray(new String[list.size()]);
            getView().setVisible(Boolean.TRUE, str_arry);
            for (String dimColName : list) {
                String dimName = dimName_Map.get(dimColName);
                BasedataEdit control = (BasedataEdit) getView().getControl(dimColName);
                // A column whose control is not found keeps its caption unchanged.
                if(control != null) {
                    control.setCaption(new LocaleString(dimName));
                }
            }
        }
    }

    /**
     * Records one custom column as shown, with its caption, and maps the column to its dimension
     * number in dimKeys.
     */
    private void setCollection(List<String> list, Map<String, String> dimName_Map, String dim, String name, String number) {
        list.add(dim);
        dimName_Map.put(dim, name);
        dimKeys.put(dim, number);
    }

    /**
     * Shows or hides the controls named by the given dimension numbers; an empty set makes no
     * call.
     */
    private void setPreDimColVisible(boolean show, HashSet<String> set) {
        if(set.isEmpty()) {
            return;
        }
        String[] strArray = new String[set.size()];
        int i = 0;
        for (String number : set) {
            strArray[i] = number;
            i++;
        }
        getView().setVisible(show, strArray);
    }

    /**
     * An empty grid deletes every bcm_ratecvtdiff record of the model and clears the deletion
     * flag. Otherwise a new record is built from each row, with model, change type and dimension
     * entries. The grid's ratecvtdiffid is not copied, so each save replaces the stored records
     * with new ones.
     */
    private void saveRateCvtDiff() {
        DynamicObjectCollection rateCvtDiffCol = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY); // 汇率折算差单据体
        if (CollectionUtils.isEmpty(rateCvtDiffCol)) {
            DeleteServiceHelper.delete("bcm_ratecvtdiff", QFilter.of("model = ?", getModelId()).toArray());
            getPageCache().remove("ratecvtdiffModify");
            return;
        }

        List<DynamicObject> list = new ArrayList<>(rateCvtDiffCol.size());
        for (DynamicObject rateCvtObj : rateCvtDiffCol) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("bcm_ratecvtdiff");
            object.set(MODEL, getModelId());
            object.set(CHANGE_TYPE, rateCvtObj.get("ratecvtdiff_" + CHANGE_TYPE));
            DynamicObjectCollection dimCollection = object.getDynamicObjectCollection(ENTRY_ENTITY);
            collectRateCvtDiffDimData(dimCollection, rateCvtObj);
            list.add(object);
        }

        if (!list.isEmpty()) {
            // Delete and save run in one transaction, so a failed save leaves the old records in
            // place.
            PlatUtil.executeWithTX(txhandle -> {
                DeleteServiceHelper.delete("bcm_ratecvtdiff", QFilter.of("model = ?", getModelId()).toArray());
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                getPageCache().remove("ratecvtdiffModify");
            });
        }

    }

    /**
     * 收集用户自定义，系统维度的成员
     * @param dimCollection
     * @param rateCvtObj
     */
    private void collectRateCvtDiffDimData(DynamicObjectCollection dimCollection, DynamicObject rateCvtObj) {
        // Turns each filled multi-member column of a row into dimension entries. A column is
        // skipped when either its display text or its _hidden JSON is empty. Each parsed member
        // gives id, number and scope; the dimension number comes from the static map or from the
        // custom column's cached descriptor, and is an empty string when that descriptor is
        // absent.
        DynamicObjectType type = dimCollection.getDynamicObjectType();
        for (String colName : MULTILPLEMEMBERLIST) {
            if (StringUtils.isEmpty(rateCvtObj.getString(colName))) {
                continue;
            }
            String colValue = rateCvtObj.getString(colName + HIDDEN);
            if (StringUtils.isEmpty(colValue)) {
                continue;
            }
            List<Map<String, String>> membColl = (List<Map<String, String>>) SerializationUtils.fromJsonString(colValue, List.class);
            for (Map<String, String> map : membColl) {
                DynamicObject dimObject = new DynamicObject(type);
                dimObject.set(MEMBER_ID, map.get("id"));
                dimObject.set(MEMBER_NUM, map.get(NUMBER));
                dimObject.set(SCOPE, map.get(SCOPE));
                dimObject.set(DIMENSION_NUM, Optional.ofNullable(MULTIPLE_MEMBER_NUMBER_MAP.get(colName)).orElseGet(() ->{
                    String ctrlKey = getPageCache().get(colName);
                    String[] c;
                    if (!StringUtils.isEmpty(ctrlKey)) {
                        c = ctrlKey.split("_");
                        return c[c.length - 2];
                    } else {
                        return "";
                    }
                }));
                dimCollection.add(dimObject);
            }
        }
    }

    /**
     * 保存
     */
    private void saveData() {
        // Builds one record from every multi-currency row, passing isNew as true, so stored ids
        // are never reused.
        DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
        List<DynamicObject> waitSave = Lists.newLinkedList();

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency");
        for (int i = 0; i < entryEntityDC.size(); i++) {
            DynamicObject entry = entryEntityDC.get(i);
            DynamicObject add = createSettingDyn(entry, dataEntityType, true, i);
            if (add != null) {
                waitSave.add(add);
            }
        }

        // Deleting all the model's records and saving the new ones happens in one transaction; an
        // empty grid just deletes.
        PlatUtil.executeWithTX(txhandle -> {
            DeleteServiceHelper.delete("bcm_entrycvtcurrency", QFilter.of("model = ?", getModelId()).toArray());
            if (CollectionUtils.isNotEmpty(waitSave)) {
                SaveServiceHelper.save(waitSave.toArray(new DynamicObject[waitSave.size()]));
            }
        });
    }

    /**
     * True only when both the organisation and the currency JSON fields of the row are filled.
     */
    private boolean check(DynamicObject entry) {
        return StringUtils.isNotEmpty(entry.getString(ENTITY))
                && StringUtils.isNotEmpty(entry.getString(CURRENCY)) ;
    }

    /**
     * 创建实体
     *
     * @param entry
     * @param isNew
     * @return
     */
    private DynamicObject createSettingDyn(DynamicObject entry, MainEntityType dataEntityType, boolean isNew, int row) {

        // Fills a new bcm_entrycvtcurrency object property by property: id only when editing
        // (taken from mid), the current model, the row's business type, and the dimension entries.
        // Other properties keep their defaults.
        DynamicObject createInstance = dataEntityType.createInstance();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        for (IDataEntityProperty pro : properties) {
            String name = pro.getName();
            switch (name) {
                case "id": {
                    // 编辑的数据沿用原主键
                    if (!isNew) {
                        createInstance.set(name, entry.get(MID));
                    }
                    break;
                }
                case "model": {
                    createInstance.set(name, getModelId());
                    break;
                }
                case "businesstype": {
                    createInstance.set(name, entry.get(name));
                    break;
                }
                case "entryentity": {
                    DynamicObjectCollection dimCollection = createInstance.getDynamicObjectCollection(ENTRY_ENTITY);
                    // 收集维度信息
                    collectDimData(dimCollection, entry);
                    break;
                }
            }
        }
        return createInstance;
    }

    /**
     * 收集维度信息
     * @param collection
     * @param entry
     */
    private void collectDimData(DynamicObjectCollection collection, DynamicObject entry) {
        // Organisation members are added before currency members. Each call queries its dimension
        // only when the passed literal equals the matching DimTypesEnum number.
        DynamicObjectType type = collection.getDynamicObjectType();
        collectDimDataSave(collection, type, "Entity", entry.getString(ENTITY));
        collectDimDataSave(collection, type, "Currency", entry.getString(CURRENCY));
    }

    /**
     * 收集（组织、币别）维度信息
     *
     * @param collection
     * @param type
     * @param dimNumber
     * @param dimValue
     */
    private void collectDimDataSave(DynamicObjectCollection collection, DynamicObjectType type, String dimNumber, String dimValue) {
        // Empty JSON adds nothing. Otherwise the model's system dimension with that number is
        // queried, and each member map becomes an entry with member id, scope and that dimension's
        // id and number. If the dimension is not found, nothing is added.
        if (StringUtils.isEmpty(dimValue)) {
            return;
        }
        List<Map<String, String>> membList = (List<Map<String, String>>) SerializationUtils.fromJsonString(dimValue, List.class);
        DynamicObject dim = null;

        if (DimTypesEnum.ENTITY.getNumber().equals(dimNumber)) {
            dim = QueryServiceHelper.queryOne("bcm_dimension", "id, number",
                    new QFBuilder()
                            .add(MODEL, "=", getModelId())
                            .add("issysdimension", "=", "1")
                            .add(NUMBER, "=", DimTypesEnum.ENTITY.getNumber()).toArray()
            );
        } else if (DimTypesEnum.CURRENCY.getNumber().equals(dimNumber)) {
            dim = QueryServiceHelper.queryOne("bcm_dimension", "id, number",
                    new QFBuilder()
                            .add(MODEL, "=", getModelId())
                            .add("issysdimension", "=", "1")
                            .add(NUMBER, "=", DimTypesEnum.CURRENCY.getNumber()).toArray()
            );
        }
        if (dim == null) {
            return;
        }
        for (Map<String, String> map : membList) {
            DynamicObject dimObject = new DynamicObject(type);
            dimObject.set(MEMBER_ID, map.get("id"));
            dimObject.set(SCOPE, map.get(SCOPE));
            dimObject.set(DIMENSION, dim.get("id"));
            dimObject.set(DIMENSION_NUM, dim.get(NUMBER));
            collection.add(dimObject);
        }
    }

    /**
     * 判断当前数据是新增的还是编辑的
     *
     * @param entry
     * @return
     */
    private boolean isNew(DynamicObject entry) {
        // A mid of 0 means the row was never loaded from the store.
        return entry.getLong(MID) == 0L;
    }

    /**
     * 缓存已经删除数据的主键ID
     *
     * @param deleteIds
     */
    private void saveDeleteCache(Set<Long> deleteIds) {
        // Deleted ids are kept as JSON in the page cache so they survive across requests.
        getPageCache().put(DELETE_IDS_CACHE, SerializationUtils.toJsonString(deleteIds));
    }

    /**
     * Returns an empty set when nothing is cached or the cached text parses to null, so callers
     * can always add to the result.
     */
    private Set<Long> getDeleteIdsCache() {
        Set<Long> deleteIds = null;
        String deleteIdsStr = getPageCache().get(DELETE_IDS_CACHE);
        if (StringUtils.isNotEmpty(deleteIdsStr)) {
            deleteIds = (Set<Long>) SerializationUtils.fromJsonString(deleteIdsStr, Set.class);
        }
        if (deleteIds == null) {
            deleteIds = Sets.newHashSet();
        }
        return deleteIds;
    }

    /**
     * A new model is saved as the user's selection. Clearing the model with an old value present
     * puts the old value back and returns before KEY_MODEL_ID is cached.
     */
    private void beforeModelChange(ChangeData[] changeSet) {
        ChangeData changeData = changeSet[0];
        DynamicObject modelDyn = (DynamicObject) changeData.getNewValue();
        if (modelDyn != null) {
            UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelDyn.getString("id"));
        } else {
            if (changeData.getOldValue() != null) {
                getModel().setValue(MODEL, changeData.getOldValue());
                return;
            }
        }
        getPageCache().put(KEY_MODEL_ID, getModelId() + "");
    }

    /**
     * 体系变更后的处理
     */
    private void modelChange() {
        // The order matters: the business type combo, the dseq cache and the multi-currency grid
        // come first; the filtered SchemeContext must be cached before refreshRateCvtDiffDimCol
        // reads it; and that method caches the custom-column descriptors that loadRateCvtDiffData
        // needs.
        initMultiComb();
        initCache();
        buildEntryData();
        buildRateDimension();
        buildCurrencyCvtEntryData();
        refreshRateCvtDiffDimCol();
        loadRateCvtDiffData();
    }

    /**
     *  刷新 汇率方案 的维值列
     */
    private void buildRateDimension() {
        // Keeps every custom dimension and only five system ones (multi-GAAP, change type,
        // account, internal company, my company), then caches the context serialized for
        // getSchemeContext.
        SchemeContext schemeContext = new SchemeContext(getModelId());
        List<String> dims = Arrays.asList(DimTypesEnum.MULTIGAAP.getNumber(), DimTypesEnum.CHANGETYPE.getNumber(),
                DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.INTERCOMPANY.getNumber(), DimTypesEnum.MYCOMPANY.getNumber());
        schemeContext.removeIf(p -> p.isIssys() && !dims.contains(p.getNumber()));
        getPageCache().put("dimensionScheme", toByteSerialized(schemeContext));
    }

    /**
     * Without the cached scheme, a fresh unfiltered SchemeContext for the current model is
     * returned, so it may contain system dimensions that buildRateDimension would have removed.
     */
    private SchemeContext getSchemeContext() {
        String dimensionSchemeCache = getPageCache().get("dimensionScheme");
        if (StringUtils.isEmpty(dimensionSchemeCache)) {
            return new SchemeContext(getModelId());
        }
        return (SchemeContext) deSerializedBytes(dimensionSchemeCache);

    }

    /**
     * 从表里读取分录外币报表折算差的数据
     */
    private void buildCurrencyCvtEntryData() {
        // The single-row grid always gets exactly one row, filled from the model's
        // bcm_entryexchange record when one exists. modelCol gets the record's model, so
        // actionSave updates the record instead of inserting a new one.
        IDataModel model = this.getModel();
        model.deleteEntryData(ENTRY_ENTITY_1);
        model.createNewEntryRow(ENTRY_ENTITY_1);
        String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);

        QFilter fmodelId = new QFilter(MODEL, "=", modelId);
        QFilter[] filters = {fmodelId};

        DynamicObject dynamicObject = QueryServiceHelper.queryOne(BCM_ENTRYEXCHANGE, SELECT_STR, filters);
        if (dynamicObject != null){
            int i = 0;
            model.setValue(ACCOUNT, dynamicObject.get(ACCOUNT), i);
            model.setValue(CHANGE_TYPE, dynamicObject.get(CHANGE_TYPE), i);
            model.setValue(MY_COMPANY, dynamicObject.get(MY_COMPANY), i);
            model.setValue(INTERNAL_COMPANY, dynamicObject.get(INTERNAL_COMPANY), i);
            model.setValue(MULTIGAAP, dynamicObject.get(MULTIGAAP), i);
            model.setValue(DIM_1, dynamicObject.get(DIM_1), i);
            model.setValue(DIM_2, dynamicObject.get(DIM_2), i);
            model.setValue(DIM_3, dynamicObject.get(DIM_3), i);
            model.setValue(DIM_4, dynamicObject.get(DIM_4), i);
            model.setValue(DIM_5, dynamicObject.get(DIM_5), i);
            model.setValue(DIM_6, dynamicObject.get(DIM_6), i);
            model.setValue(modelCol, dynamicObject.get(MODEL), i);
        }
        // These setValue calls set hasModify through propertyChanged; resetting it to false means
        // only later user edits lead actionSave to update.
        getPageCache().put(HAS_MODIFY,"false");
    }

    /**
     * 构建第一个分录，多币别设置
     */
    private void buildEntryData() {
        // Rebuilds the multi-currency grid from the store and clears the deleted-id cache. Each
        // record fills mid and business type, and its member entries are split into organisation
        // and currency id-to-scope maps. Names are loaded for each map and loadMemb writes the
        // display text and JSON.
        IDataModel model = getModel();
        model.deleteEntryData(ENTRY_ENTITY);
        getPageCache().remove(DELETE_IDS_CACHE);
        DynamicObject[] data = getAllSettingData();
        int size = data == null ? 0 : data.length;
        if (size < 1) {
            return;
        }
        model.batchCreateNewEntryRow(ENTRY_ENTITY, size);
        int index = 0;
        for (DynamicObject entry : data) {
            model.setValue(MID, entry.get("id"), index);
            // A stored empty business type is shown as null.
            model.setValue(BUSINESS_TYPE, "".equals(entry.get(BUSINESS_TYPE)) ? null : entry.get(BUSINESS_TYPE), index);
            DynamicObjectCollection entryCol = entry.getDynamicObjectCollection(ENTRY_ENTITY);
            if (entryCol.isEmpty()) {
                model.setValue(OP_TYPE, false, index);
                index++;
                continue;
            }
            Map<Long, String> entity_idScopeMap = Maps.newHashMap();
            Map<Long, String> currency_idScopeMap = Maps.newHashMap();
            String dimNumber = null;
            // Entries are told apart by their stored dimension number; a repeated member id keeps
            // the scope of its last entry.
            for (DynamicObject membObj : entryCol) {
                dimNumber = membObj.getString(DIMENSION_NUM);
                if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber)) {
                    entity_idScopeMap.put(membObj.getLong(MEMBER_ID), membObj.getString(SCOPE));
                } else if (DimEntityNumEnum.CURRENCY.getNumber().equals(dimNumber)) {
                    currency_idScopeMap.put(membObj.getLong(MEMBER_ID), membObj.getString(SCOPE));
                }
            }
            Map<Object, DynamicObject> members_Entity = null;
            Map<Object, DynamicObject> members_Currency = null;
            if (!entity_idScopeMap.keySet().isEmpty()) {
                members_Entity = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.ENTITY.getEntityNum(), "name, number", new QFBuilder("id", "in", entity_idScopeMap.keySet()).toArray());
            }
            if (!currency_idScopeMap.keySet().isEmpty()) {
                members_Currency = BusinessDataServiceHelper.loadFromCache(DimEntityNumEnum.CURRENCY.getEntityNum(), "name, number", new QFBuilder("id", "in", currency_idScopeMap.keySet()).toArray());
            }
            loadMemb(entity_idScopeMap, members_Entity, model, index, ENTITY_TXT);
            loadMemb(currency_idScopeMap, members_Currency, model, index, CURRENCY_TXT);
            // The setValue calls for business type and the text fields set optype through
            // propertyChanged; it is reset so loaded rows count as unedited.
            model.setValue(OP_TYPE, false, index);
            index++;
        }
        getView().updateView(ENTRY_ENTITY);
    }

    /**
     *  加载维度成员的显示名称
     * @param idScopeMap
     * @param members
     * @param model
     * @param index
     */
    private void loadMemb(Map<Long, String> idScopeMap, Map<Object, DynamicObject> members, IDataModel model, int index, String dimTextName) {
        // Writes nothing unless there are member ids and loaded members. Each id gets its number
        // and name from the loaded map, the display text has its last character trimmed, and the
        // JSON goes to the field paired with dimTextName in multiF7Keys.
        if (!idScopeMap.isEmpty() && members != null && !members.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            ArrayList<HashMap<String, String>> list = new ArrayList<>(members.size());
            Iterator<Map.Entry<Long, String>> iterator = idScopeMap.entrySet().iterator();
            while (iterator.hasNext()){
                HashMap<String, String> map = new HashMap<>(1);
                Map.Entry<Long, String> next = iterator.next();
                long memberId = next.getKey();
                String scope = next.getValue();
                map.put("id", String.valueOf(memberId));
                map.put(SCOPE, scope);
                map.put(NUMBER, members.get(memberId).getString(NUMBER));
                map.put("name", members.get(memberId).getString("name"));
                CslSchemeUtils.buildPageViewShowName(sb, members.get(memberId).getString("name"), Integer.parseInt(scope));
                list.add(map);
            }
            String showName = sb.substring(0, sb.length() - 1);
            model.setValue(dimTextName, showName, index);
            model.setValue(multiF7Keys.get(dimTextName), JSONArray.toJSONString(list), index);
        }

    }

    /**
     * 原始加载 多币别设置的数据
     *
     * @return
     */
    private DynamicObject[] getAllSettingData() {
        // Loads all records of the model in two steps: first their primary keys, then the full
        // objects with entries.
        List<Object> queryPrimaryKeys = QueryServiceHelper.queryPrimaryKeys("bcm_entrycvtcurrency", QFilter.of("model = ?",
                getModelId()).toArray(), null, -1);
        DynamicObject[] data = BusinessDataServiceHelper.load(queryPrimaryKeys.toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_entrycvtcurrency"));
        return data;
    }

    /**
     * Caches the dseq of the model's Currency and Entity dimensions under their lower-case numbers
     * (currency, entity). These keys equal the multiF7Keys values that click looks up.
     */
    private void initCache() {
        DynamicObjectCollection collection = QueryServiceHelper.query("bcm_dimension", "id, number, dseq",
                QFilter.of("model = ?", getModelId()).and(new QFilter(NUMBER, "in",
                        Lists.newArrayList("Currency", "Entity"))).toArray()
        );
        Map<String, Integer> dimensionIdMapping = Maps.newHashMap();
        for (DynamicObject obj : collection) {
            dimensionIdMapping.put(obj.getString(NUMBER).toLowerCase(Locale.ENGLISH), obj.getInt("dseq"));
        }
        getPageCache().put(CACHE_DIM, SerializationUtils.toJsonString(dimensionIdMapping));
    }

    /**
     * 初始化多选下拉框
     */
    private void initMultiComb() {
        // Builds the business type options. With a config record numbered CM005, its entries are
        // used with their show names; without one, every BusinessTypeEnum constant after the first
        // is used with its text. In both cases EICA_LIST types are left out when no EICA process
        // exists, ADJUSTOFFSETLEVEL is left out when one does, and types whose process is not
        // related are dropped.
        MulComboEdit mulCombo = getControl(BUSINESS_TYPE);
        List<ComboItem> items = Lists.newArrayList();
        DynamicObject bizTypeConfig = BusinessDataServiceHelper.loadSingleFromCache("bcm_adjustbiztypeconfig", new QFBuilder("model", "=", getModelId()).and("number", "=", "CM005").toArray());
        // 校验当前体系下是否存在EICA流程
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and(NUMBER, "=", "EICA");
        DynamicObject obj = QueryServiceHelper.queryOne(DimEntityNumEnum.PROCESS.getEntityNum(), "id,number,name", new QFilter[]{qFilter});
        boolean noEICA = null == obj;
        if (bizTypeConfig != null) {
            // 标识配置是否存在合并至一级抵消
            Recorder<Boolean> hasADJUSTCROSSLEVEL = new Recorder<>(false);
            bizTypeConfig.getDynamicObjectCollection("entryentity").forEach(entry -> {
                if (noEICA) {
                    if (EICA_LIST.contains(entry.getString("businesstypevalue"))) {
                        return;
                    }
                } else {
                    // 存在EICA时排除一级抵消
                    if ("ADJUSTOFFSETLEVEL".equals(entry.getString("businesstypevalue"))) {
                        return;
                    }
                }
                BusinessTypeEnum busstypew = BusinessTypeEnum.searchByName(entry.getString("businesstypevalue"));
                //排除无流程业务类型
                if (OrgRelaProcessMembPool.isRelaProcess(busstypew.getProcessNumber())) {
                    items.add(new ComboItem(new LocaleString(entry.getString("showname")), busstypew.getIndex()));
                    // The combo is given the growing list again after each option is added, so it
                    // ends with every kept option.
                    mulCombo.setComboItems(items);
                    if (BusinessTypeEnum.ADJUSTCROSSLEVEL.getName().equals(entry.getString("businesstypevalue")))
                        hasADJUSTCROSSLEVEL.setRecord(true);
                }
            });
        } else {
            final BusinessTypeEnum[] values = BusinessTypeEnum.values();
            for (int i = 1; i < values.length; i++) {
                if (noEICA ? !EICA_LIST.contains(values[i].getName()) : !"ADJUSTOFFSETLEVEL".equals(values[i].getName())) {
                    //排除无流程业务类型
                    if (OrgRelaProcessMembPool.isRelaProcess(values[i].getProcessNumber())) {
                        items.add(new ComboItem(new LocaleString(values[i].getText()), values[i].getIndex()));
                        mulCombo.setComboItems(items);
                    }
                }
            }
        }

    }


    /**
     * 汇率折算差界面是否做了修改
     *
     * @return
     */
    private boolean RateCvtDiffDataModify() {
        // Reports a change when a saved row was deleted or any row has ischange set.
        if("true".equals(getPageCache().get("ratecvtdiffModify"))) {
            return true;
        }
        DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(RATE_CVT_DIFF_ENTITY);
        for (DynamicObject temp : entryEntityDC) {
            if (temp.getBoolean(IS_CHANGE)) {
                return true;
            }
        }
        return false;
    }


    /**
     * An empty multi-currency grid counts as modified; otherwise it is modified only if some row
     * has optype set.
     */
    private boolean hasModify() {
        DynamicObjectCollection entryEntityDC = getModel().getEntryEntity(ENTRY_ENTITY);
        if (entryEntityDC.isEmpty()) {
            return true;
        }
        for (DynamicObject temp : entryEntityDC) {
            if (temp.getBoolean(OP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 数据是否被修改过了
     *
     * @param entry
     * @return
     */
    private boolean hasModify(DynamicObject entry) {
        return entry.getBoolean(OP_TYPE);
    }

    /**
     * 校验必填字段
     * @param type
     * @return
     */
    private boolean validateMustIput(String type) {
        // An empty grid passes. Otherwise every row is checked against the first row's properties,
        // with rows counted from 1. A property's must-input flag is read by calling its public
        // isMustInput; properties without that method throw, the exception is swallowed, and they
        // are not checked. The first required value that is null or an empty string shows the
        // grid's message with that row number and returns false.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(type);
        if (entryEntity.isEmpty()) {
            return true;
        }

        DataEntityPropertyCollection properties = entryEntity.get(0).getDynamicObjectType().getProperties();
        int rowIndex = 0;
        for (DynamicObject dyn : entryEntity) {
            rowIndex++;
            for (IDataEntityProperty p : properties) {
                try {
                    Method mustInputMethod = ClassUtils.getPublicMethod(p.getClass(), "isMustInput");
                    boolean mustInput = (boolean) mustInputMethod.invoke(p);
                    Object value = p.getValue(dyn);
                    //详细校验信息
                    boolean isnull = value == null || (value instanceof String && StringUtils.isEmpty((String) value));

                    if (mustInput) {
                        if (isnull) {
                            // The rate conversion difference grid and ratediffentry use the same
                            // message text.
                            if (RATE_CVT_DIFF_ENTITY.equals(type) || RATEDIFFENTRY.equals(type)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("【汇率折算差处理】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
                            } else if (ENTRY_ENTITY_1.equals(type)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("【分录外币报表折算差】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
                            } else if (RATESETTINGENTRY.equals(type)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("【汇率配置表】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
                            } else if (ENTRY_ENTITY.equals(type)) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("【多币别设置】第%1$d行，请输入必录字段：%2$s。", "EntryCvtCurrencySettingPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]), rowIndex, p.getDisplayName().toString()));
                            }
                            return false;
                        }
                    }
                } catch (SecurityException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                }
            }
        }

        return true;
    }

    /**
     * 保存 分录外币报表折算差 数据
     */
    private void actionSave() {
        // Only the first row is saved. An empty grid deletes the model's bcm_entryexchange record.
        DynamicObjectCollection stepColls = getModel().getEntryEntity(ENTRY_ENTITY_1);
        if(CollectionUtils.isEmpty(stepColls)) {
            DeleteServiceHelper.delete(BCM_ENTRYEXCHANGE, QFilter.of("model = ?", getModelId()).toArray());
            return;
        }
        DynamicObject stepColl = stepColls.get(0);
        Long modelCol_id = stepColl.getLong(modelCol);
        String modelid = UserSelectUtil.getF7SelectId(getView(), MODEL);
        DynamicObject step;
        // A row without a stored record is inserted for the selected model. A stored record is
        // reloaded and updated only when hasModify is true; otherwise nothing is written.
        if (modelCol_id == null || modelCol_id == 0) {
            step = BusinessDataServiceHelper.newDynamicObject(BCM_ENTRYEXCHANGE);
            step.set(MODEL, modelid);
        } else {
            if (!getEntryEntityDataChange()) {
                return;
            }
            QFilter fmodelid = new QFilter(MODEL, "=", modelid);
            QFilter[] filters = {fmodelid};
            step = BusinessDataServiceHelper.loadSingle(BCM_ENTRYEXCHANGE, SELECT_STR, filters);
        }
        step.set(ACCOUNT, stepColl.get(ACCOUNT));
        step.set(CHANGE_TYPE, stepColl.get(CHANGE_TYPE));
        step.set(MY_COMPANY, stepColl.get(MY_COMPANY));
        step.set(INTERNAL_COMPANY, stepColl.get(INTERNAL_COMPANY));
        step.set(MULTIGAAP, stepColl.get(MULTIGAAP));
        step.set(DIM_1, stepColl.get(DIM_1));
        step.set(DIM_2, stepColl.get(DIM_2));
        step.set(DIM_3, stepColl.get(DIM_3));
        step.set(DIM_4, stepColl.get(DIM_4));
        step.set(DIM_5, stepColl.get(DIM_5));
        step.set(DIM_6, stepColl.get(DIM_6));
        DynamicObject[] dyObject = {step};
        if (modelCol_id == null || modelCol_id == 0) {
            SaveServiceHelper.save(dyObject);
        } else {
            SaveServiceHelper.update(dyObject);
        }
    }

    /**
     * True only when the page cache holds the string true under hasModify.
     */
    private boolean getEntryEntityDataChange(){
        String hasModify = this.getPageCache().get(HAS_MODIFY);
        return "true".equals(hasModify);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // dimKeys is restored from the copy cached by setDimColView, so custom dim columns mapped
        // on an earlier request are known here; the rate conversion difference change-type column
        // is always mapped to the change type dimension.
        Map<String, String> map = (Map<String, String>) deSerializedBytes(getPageCache().get("dimKeys"));
        if (map != null && map.size() > 0) {
            dimKeys.clear();
            dimKeys.putAll(map);
        }
        // 汇率折算差的变动类型
        dimKeys.put("ratecvtdiff_changetype", DimTypesEnum.CHANGETYPE.getNumber());
        String f7Key = e.getKey();
        String pagekey = dimKeys.get(f7Key);
        // Only keys registered through the base class's dim-key cache get a single-member F7. A
        // cached control is reused, and otherwise a new one is built for the dimension number in
        // pagekey.
        if (getDimKeysFromCache().containsKey(f7Key)){
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            //get control from cache
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), pagekey, f7Key,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");

                //支持共享 设置共享区域
                Map<String, Object> customData = f7.getCustomData();
                if (customData == null) {
                    customData = new HashMap<>();
                    f7.setCustomData(customData);
                }
                // Each new F7 includes shared members; account and change type F7s also set
                // isShowCslScheme to false.
                customData.put("isContainShare", Boolean.TRUE);
                if (DimTypesEnum.ACCOUNT.getNumber().equals(pagekey) || DimTypesEnum.CHANGETYPE.getNumber().equals(pagekey)) {
                    customData.put("isShowCslScheme","false");
                }
                e.setControl(f7);
                cacheControls.put(pagekey,f7);
            }
        }

    }
}
