/*
 * Serves a query page for audit log records: the user picks a model, a time range, an optional
 * user and transaction type, and members per dimension, and the matching records from
 * AuditLogESHelper.search fill a read-only entry grid. One text field per dimension of the chosen
 * model is built at runtime by createBatchDimensionComponents. Their keys are joined with ";" into
 * the page cache under "f7MapFields", and each key also maps there to its dimension number and
 * member model. The same keys become text properties in getEntityType, open a member picker in
 * click, and get their picked members stored as JSON in the page cache in closedCallBack. validate
 * and loadEntityData read that JSON back and expand it into member numbers.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.AuditLogESHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Page;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.auditlog.AuditLogBill;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class BcmAuditLogListPlugin extends AbstractBaseFormPlugin {

    /**
     * Marks the runtime dimension fields: their keys begin with the member model name, and the
     * member models used here all start with "bcm_". onGetControl, click and propertyChanged use
     * the prefix to tell these fields apart from the fixed ones.
     */
    private static final String F7KEYPREFIX = "bcm_";
    private static final String START_DATETIME = "startdatetime";
    private static final String END_DATETIME = "enddatetime";
    private static final String USER = "user";
    private static final String TRANSACTION_TYPE = "transactiontype";
    private static final String MODEL = "model";
    private static final String SEL_MEMBER_AP = "selmemberap";
    private static final String KEY_ICMEMBERTREE_INTERNALCOMPANY = "bcm_icmembertree_internalcompany";
    /**
     * Page cache key whose value is the ";"-joined keys of the dimension fields now on the page;
     * several methods below use the same literal "f7MapFields".
     */
    private static final String F7MAPFIELDSCACHEKEY = "f7MapFields";
    private static final String BCM_AUDIT_LOG = "bcm_audit_log";
    private static final String TOOLBARAP = "toolbarap";
    private static final String BARITEMSHOWLOG ="baritemshowlog";
    private static final String BARITEMREFRESH ="baritemrefresh";
    private static final String BARITEMRESET ="baritemreset";
    private static final String BARITEMDOWNLOAD ="baritemdownload";

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Spare grid columns for custom dimensions, given out in dimension order by
     * createBatchDimensionComponents and hidden again by hideRow.
     */
    private static final List<String> hide_list = Arrays.asList("c1","c2","c3","c4","c5","c6");
    /**
     * Only page 1 is ever fetched, with up to 10,000 records; the title label shows when the total
     * is larger than that.
     */
    private static final int DEFAULT_PAGE = 1;
    private static final int DEFAULT_PAGESIZE = 10_000;



    /**
     * Page cache prefixes; followed by a field key, they give that field's dimension number (as
     * used in the loadEntityData switch) and its member model entity (as passed to MembRangeItem).
     */
    private static final String CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP = "controlKeyToDimensionNumberMap:";
    private static final String CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP = "controlKeyToEntityNumberMap:";

    private static final String MEMBERMODEL = "membermodel";
    private static final String DATASORT = "datasort";
    private static final String ID = "id";
    private static final String NUMBER = "number";
    private static final String NAME = "name";

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmAuditLogListPlugin.class);


    /**
     * Toolbar item clicks reach itemClick through this listener.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(TOOLBARAP);
    }

    /**
     * setDefaultValue must run before createBatchDimensionComponents, because that method builds
     * nothing while no model is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置默认开始时间和体系
        setDefaultValue();
        //设置分录不可编辑
        getView().setEnable(Boolean.FALSE,ENTRYENTITY);
        // The data-sort column stays hidden until a dimension named "datasort" or a returned
        // record with a data-sort value shows it.
        getView().setVisible(Boolean.FALSE, DATASORT);
        //先隐藏自定义维度列
        hideRow();
        createBatchDimensionComponents();
        baritemshowlogVisiable();
    }

    /**
     * Shows the show-log button only when checkPermission returns a non-zero value for the current
     * user, model, app and form; a 0 hides it.
     */
    private void baritemshowlogVisiable() {
        int num = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
            AppMetadataCache.getAppInfo(this.getBizAppId()).getId(), getView().getEntityId(), "47150e89000000ac");
        if(0 ==num) {
            this.getView().setVisible(Boolean.FALSE, BARITEMSHOWLOG);
        }
        else {
            this.getView().setVisible(Boolean.TRUE, BARITEMSHOWLOG);
        }
    }

    /**
     * Rebuilds the dimension fields and their cache entries on each data bind as well; with no
     * model selected, that call returns at once.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        createBatchDimensionComponents();
    }

    /**
     * The start time is midnight of today in the server's default zone; for example, opening the
     * page at 15:30 sets a start of 00:00 the same day. The model comes from the user's saved
     * selection for the CM application.
     */
    private void setDefaultValue() {
        LocalDate now = LocalDate.now();
        ZonedDateTime zonedDateTime = now.atStartOfDay().atZone(ZoneId.systemDefault());
        Date startTime = Date.from(zonedDateTime.toInstant());
        getModel().setValue(START_DATETIME,startTime);
        UserSelectModel user = UserSelectServiceHelper.getUserSelect(Long.toString(getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ApplicationTypeEnum.CM);
        getModel().setValue(MODEL,user.getModel());

    }

    @Override
    public void itemClick(final ItemClickEvent evt) {
        super.itemClick(evt);
        final String itemKey = evt.getItemKey();
        // Only show-log and refresh are validated; on the first failed rule a tip is shown and no
        // query runs.
        if (BARITEMSHOWLOG.equals(itemKey) || BARITEMREFRESH.equals(itemKey)) {
            Optional<String> validateMsg = this.validate();
            if (validateMsg.isPresent()) {
                getView().showTipNotification(validateMsg.get());
                return;
            }
        }

        switch (itemKey) {
            case BARITEMSHOWLOG:
            case BARITEMREFRESH:
                try {
                    // loadEntityData clears the grid before anything else, so a failure anywhere
                    // after that leaves an empty grid behind the error message.
                    loadEntityData();
                } catch (Exception exception) {
                    getView().showErrorNotification(exception.getMessage());
                    logger.error(exception);
                    return;
                }
                break;
            case BARITEMRESET:
                // Reset blanks every field of the bcm_audit_log entity type, including the runtime
                // dimension text fields, and drops their cached member picks. It then restores the
                // default start time and model and refreshes the whole view.
                MainEntityType dataEntityType = getModel().getDataEntityType();
                Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
                EntityType bcmAuditLogFields = allEntities.get(BCM_AUDIT_LOG);
                Map<String, IDataEntityProperty> fieldsMap = bcmAuditLogFields.getFields();
                fieldsMap.forEach((key,v) -> {
                    getModel().setValue(key,"");
                    if (key.startsWith("bcm_")) {
                        getPageCache().remove(key);
                    }
                });
                setDefaultValue();
                getView().updateView();
                break;
            case BARITEMDOWNLOAD:
                break;
            default:break;
        }
    }

    /**
     * Returns the message of the first rule that fails, in this order: model chosen, start time
     * given, start not after now, start not after end (only when an end is set), then the currency
     * rule. Empty means the query may run.
     */
    private Optional<String> validate() {
        IDataModel model = getModel();
        DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);
        if(Objects.isNull(modelValue)){
            return Optional.of(ResManager.loadKDString("请选择体系。", "BcmAuditLogListPlugin_0", "fi-bcm-formplugin", new Object[0]));
        }
        Date startTime = (Date) model.getValue(START_DATETIME);
        if (Objects.isNull(startTime)) {
            return Optional.of(ResManager.loadKDString("请指定开始时间。", "BcmAuditLogListPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        Date curDate = new Date();
        if (startTime.getTime() > curDate.getTime()) {
            return Optional.of(ResManager.loadKDString("开始时间不能大于当前时间。", "BcmAuditLogListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        Date endTime = (Date) model.getValue(END_DATETIME);
        if (Objects.nonNull(endTime) && startTime.getTime() > endTime.getTime()) {
            return Optional.of(ResManager.loadKDString("开始时间不能大于结束时间。", "BcmAuditLogListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

        final Set<String> selectedCurrencies = extractSpecificDimSelectedNumbers("Currency");
        // Counts are of expanded member numbers, not of picked items. For example, one picked
        // entity whose range expands to three members fails the single-organization check, and a
        // Currency pick with a special currency but no Process pick fails the first check.
        if (!selectedCurrencies.isEmpty() && CollectionUtils.containsAny(selectedCurrencies, AuditLogESHelper.getSpecialCurrency())) {
            final Set<String> selectedOrgs = extractSpecificDimSelectedNumbers("Entity");
            final Set<String> selectedProcess = extractSpecificDimSelectedNumbers("Process");
            if (selectedOrgs.isEmpty() || selectedProcess.isEmpty()) {
                return Optional.of(ResManager.loadKDString("指定“币别”维度为默认币或本币或折算币的同时需要指定一个“组织”维度以及至少一个“过程”维度。", "BcmAuditLogListPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            if (selectedOrgs.size() > 1) {
                return Optional.of(ResManager.loadKDString("指定“币别”维度为默认币或本币或折算币时只允许指定一个“组织”维度。", "BcmAuditLogListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            }
        }
        return Optional.empty();
    }

    /**
     * Scans the fields listed in "f7MapFields" for the first one whose cached dimension number
     * equals the argument, and returns its picks expanded to member numbers. It returns an empty
     * set when no field matches or nothing is picked.
     */
    private Set<String> extractSpecificDimSelectedNumbers(String specificDimNum) {
        if(StringUtils.isEmpty(specificDimNum)) {
            throw new IllegalArgumentException("param 'specificDimNum' is empty");
        }
        // 缓存中保存了维度控件标识,找到指定维度的控件后解析出所选成员编码
        final String cachedSelectedDims = getPageCache().get("f7MapFields");
        final List<String> dimensionCtrlList = StringUtils.isEmpty(cachedSelectedDims)
                        ? Collections.emptyList()
                        : Arrays.asList(cachedSelectedDims.split(";"));
        String dimComponentKey;
        for (String key : dimensionCtrlList) {
            dimComponentKey = key;
            String dimenNumber = getPageCache()
                            .get(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + dimComponentKey);
            if (specificDimNum.equals(dimenNumber)) {
                String selectedItemStr = getPageCache().get(dimComponentKey);
                return fetchMemberNumbersByRange(dimComponentKey, selectedItemStr);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Builds the query from the model id, the start time and the end time (now when empty), adds
     * the user and transaction type only when set, then adds each dimension field's expanded
     * members. The records found fill the grid.
     */
    private void loadEntityData() {
        // 清空原有数据
        clearEntity();
        IDataModel model = getModel();
        DynamicObject modelValue = (DynamicObject)model.getValue(MODEL);

        Date startTime = (Date) model.getValue(START_DATETIME);
        Date endTime = Objects.isNull(model.getValue(END_DATETIME)) ? new Date() : (Date) model.getValue(END_DATETIME);
        final String cachedSelectedDims = getPageCache().get("f7MapFields");
        final List<String> dimensionCtrlList = StringUtils.isEmpty(cachedSelectedDims)
                                                            ? Collections.emptyList()
                                                            : Arrays.asList(cachedSelectedDims.split(";"));
        // 最后把数据类维度(组织,科目,日期,...通用维度)维度组装值到dims
        AuditLogESHelper.AuditLogQueryParam.Builder builder = new AuditLogESHelper.AuditLogQueryParam.Builder(modelValue.getLong("id"), startTime, endTime);

        if (Objects.nonNull(model.getValue(USER))) {
            builder.setUserId(((DynamicObject) model.getValue(USER)).getLong(ID));
        }
        if (Objects.nonNull(model.getValue(TRANSACTION_TYPE))) {
            builder.setTransactionTag(model.getValue(TRANSACTION_TYPE).toString());
        }

        // Every listed field is passed on, even with nothing picked; in that case
        // fetchMemberNumbersByRange gives an empty set.
        dimensionCtrlList.forEach(dimComponentKey -> {
            String selectedItemStr = getPageCache().get(dimComponentKey);
            Set<String> memberNumbers = fetchMemberNumbersByRange(dimComponentKey, selectedItemStr);
            String dimenNumber = getPageCache().get(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + dimComponentKey);
            // The dimension number comes from the cache entry written with the field key in
            // addF7Items. Any number not in this list is passed as a custom dimension under its
            // own number.
            switch (dimenNumber) {
                case "Entity":
                    builder.setEntityDims(memberNumbers);
                    break;
                case "Account":
                    builder.setAccountDims(memberNumbers);
                    break;
                case "Year":
                    builder.setYearDims(memberNumbers);
                    break;
                case "Period":
                    builder.setPeriodDims(memberNumbers);
                    break;
                case "Scenario":
                    builder.setScenarioDims(memberNumbers);
                    break;
                case "Process":
                    builder.setProcessDims(memberNumbers);
                    break;
                case "Currency":
                    builder.setCurrencyDims(memberNumbers);
                    break;
                case "AuditTrail":
                    builder.setAuditTrailDims(memberNumbers);
                    break;
                case "ChangeType":
                    builder.setChangeTypeDims(memberNumbers);
                    break;
                case "InternalCompany":
                    builder.setInternalCompanyDims(memberNumbers);
                    break;
                case "DataSort":
                    builder.setDataSortDims(memberNumbers);
                    break;
                case "MultiGAAP":
                    builder.setMultiGAAPDims(memberNumbers);
                    break;
                case "MyCompany":
                    builder.setMyCompanyDims(memberNumbers);
                    break;
                default:
                    builder.addCustomDims(dimenNumber, memberNumbers);
            }
        });

        Page<AuditLogBill> pageBill = AuditLogESHelper.search(modelValue.getLong("id"),builder.build(), DEFAULT_PAGE, DEFAULT_PAGESIZE);

        Label title = this.getControl("listtips");
        // For example, a total of 12,500 against a size of 10,000 shows both counts; otherwise
        // only the total is shown.
        if(pageBill.getTotal() >pageBill.getSize()){
            title.setText(String.format(ResManager.loadKDString("共%1$s条, 列出%2$s条", "BcmAuditLogListPlugin_5", "fi-bcm-formplugin", new Object[0]), pageBill.getTotal(),pageBill.getSize()));
        }
        else{
            title.setText(String.format(ResManager.loadKDString("共%s条", "BcmAuditLogListPlugin_6", "fi-bcm-formplugin", new Object[0]), pageBill.getTotal()));
        }

        model.deleteEntryData(ENTRYENTITY);
        model.getDataEntity(true);
        if (!pageBill.getRecords().isEmpty()) {
            // Rows are created in one batch between beginInit and endInit; values are then set
            // directly on the row objects, and updateView at the end pushes them to the grid.
            model.beginInit();
            model.batchCreateNewEntryRow(ENTRYENTITY, pageBill.getRecords().size());
            model.endInit();
            DynamicObjectCollection entryRows = model.getEntryEntity(ENTRYENTITY);
            // A column is shown if at least one row has a value. The per-row setVisible(false)
            // calls inside the loop are overridden by the three calls after it.
            boolean hasDataSort = false, hasMultiGAAP = false, hasMyCompany = false;
            for(int i = 0; i < entryRows.size(); ++i) {
                DynamicObject entity = entryRows.get(i);;
                AuditLogBill x = pageBill.getRecords().get(i);
                entity.set("eventid", x.getEventId());
                entity.set("opuser", x.getUserDy());
                entity.set("ipfield",x.getIp());
                entity.set("transaction",x.getTransactionType());
                entity.set("optime",x.getOperateTime());
                // Amounts go through parseAmount, so a zero amount shows as blank.
                entity.set("amount",parseAmount(x.getNewValue()));
                entity.set("entity", x.getEntityDy());
                entity.set("account", x.getAccountDy());
                entity.set("scenario", x.getScenarioDy());
                entity.set("year", x.getYearDy());
                entity.set("period", x.getPeriodDy());
                entity.set("process", x.getProcessDy());
                entity.set("currency", x.getCurrencyDy());
                entity.set("audittrail", x.getAuditTrailDy());
                entity.set("changetype", x.getChangeTypeDy());
                entity.set("internalcompany", x.getInternalCompanyDy());
                //有值则设置数据类,否则隐藏该列
                if(!(x.getDataSortDy()==null) && !(x.getDataSortDy().getLong(ID)==0)) {
                    entity.set("datasort", x.getDataSortDy());
                    hasDataSort = true;
                } else {
                    getView().setVisible(Boolean.FALSE, "datasort");
                }
                if(!(x.getMultiGAAPDy()==null) && !(x.getMultiGAAPDy().getLong(ID)==0)) {
                    entity.set("multigaap", x.getMultiGAAPDy());
                    hasMultiGAAP = true;
                } else {
                    getView().setVisible(Boolean.FALSE, "multigaap");
                }
                if(!(x.getMyCompanyDy()==null) && !(x.getMyCompanyDy().getLong(ID)==0)){
                    entity.set("mycompany",x.getMyCompanyDy());
                    hasMyCompany = true;
                } else {
                    getView().setVisible(Boolean.FALSE, "mycompany");
                }
                // The c1 to c6 columns are filled only with non-zero ids; their visibility and
                // headers were set earlier by createBatchDimensionComponents.
                if(!(x.getC1Dy()==null) && !(x.getC1Dy().getLong(ID)==0)){
                    entity.set("c1",x.getC1Dy());
                }
                if(!(x.getC2Dy()==null) && !(x.getC2Dy().getLong(ID)==0)){
                    entity.set("c2",x.getC2Dy());
                }
                if(!(x.getC3Dy()==null) && !(x.getC3Dy().getLong(ID)==0)){
                    entity.set("c3",x.getC3Dy());
                }
                if(!(x.getC4Dy()==null) && !(x.getC4Dy().getLong(ID)==0)){
                    entity.set("c4",x.getC4Dy());
                }
                if(!(x.getC5Dy()==null) && !(x.getC5Dy().getLong(ID)==0)){
                    entity.set("c5",x.getC5Dy());
                }
                if(!(x.getC6Dy()==null) && !(x.getC6Dy().getLong(ID)==0)){
                    entity.set("c6",x.getC6Dy());
                }
            }
            getView().setVisible(hasDataSort, "datasort");
            getView().setVisible(hasMultiGAAP, "multigaap");
            getView().setVisible(hasMyCompany, "mycompany");
            getView().updateView(ENTRYENTITY);
        }
    }
    /**
     * Parses the JSON list written by closedCallBack; each item holds id, scope, number, name and
     * pid. Each item becomes a MembRangeItem for the field's member model, with the range taken
     * from scope and the current model id, and every matched member number is collected. The sets
     * are merged, so members hit by overlapping picks appear once. A blank string gives an empty
     * set.
     */
    private Set<String> fetchMemberNumbersByRange(String dimComponentKey, String rangeItemsSerialStr) {
        if (StringUtils.isEmpty(rangeItemsSerialStr)) {
            return Collections.emptySet();
        }
        List<Map<String,Object>> memberSelectItems =SerializationUtils.fromJsonStringToList(rangeItemsSerialStr, Map.class);
        long modelId = ((DynamicObject)getModel().getValue(MODEL)).getLong(ID);
        String dimEntity = getPageCache().get(CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP + dimComponentKey);
        return memberSelectItems.stream().flatMap(item -> {
            Set<String> numbers = new HashSet<>(8);
            RangeEnum range = RangeEnum.getRangeByVal(Integer.parseInt(item.get("scope").toString()));
            new MembRangeItem(dimEntity, Long.valueOf(item.get("id").toString()), item.get(NUMBER).toString(),
                    range, false, Long.valueOf(modelId)).matchItems(e -> numbers.add(e.number));
            return numbers.stream();
        }).collect(Collectors.toSet());
    }

    /**
     * Works on a clone of the original entity type, so the dynamic text properties can be added to
     * it; a failed clone is rethrown as KDException.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {

        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            throw new KDException(exp, new ErrorCode("CheckItemParamSetFormPlugin", exp.getMessage()), new Object[0]);
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);

    }

    /**
     * Adds one text property per key in "f7MapFields", so the model can hold each dimension
     * field's display text; with no cached keys it adds nothing.
     */
    private void registDynamicProps(MainEntityType newMainType) {
        String f7MapFields = getPageCache().get(F7MAPFIELDSCACHEKEY);
        if (StringUtils.isEmpty(f7MapFields)) {
            return;
        }
        String[] fields = f7MapFields.split(";");
        for (String key : fields) {
            TextProp fieldprop = new TextProp();
            fieldprop.setName(key);
            fieldprop.setDbIgnore(false);
            newMainType.registerSimpleProperty(fieldprop);
        }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        String ctrlKey = e.getKey();
        if (ctrlKey.startsWith(F7KEYPREFIX) ) {
            TextEdit edit = new TextEdit();
            edit.setKey(ctrlKey);
            edit.setModel(getModel());
            edit.setView(getView());
            edit.setDraggable(true);
            edit.setDroppable(true);
            edit.addClickListener(this);
            e.setControl(edit);
        }
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // Field keys end in "_" plus the dimension's dseq; for example
        // "bcm_userdefinedmembertree_ud1_7" gives 7, since lastIndexOf(95) finds the last
        // underscore. That dseq goes to the picker as "dimension", and the full key goes as "sign"
        // and as the close callback action id.
        if (key.startsWith(F7KEYPREFIX)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            // Keys containing "bcm_icmembertree" open a different picker form; the
            // internal-company one also gets a fixed 1380 by 730 window.
            if (!key.contains("bcm_icmembertree")) {
                formShowParameter.setFormId("bcm_multiplememberf7__inh");
            } else {
                formShowParameter.setFormId("bcm_mulmemberf7_tem_ic");
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> params = new HashMap<String, Object>(16);
            int paramValue = Integer.parseInt(key.substring(key.lastIndexOf(95) + 1));
            params.put("dimension", paramValue + "");
            params.put("sign", key);


            formShowParameter.setCustomParams(params);

            if (key.contains("bcm_icmembertree_internalcompany")) {
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("730");
                inlineStyleCss.setWidth("1380");
                formShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            }
            IPageCache pageCache = getView().getService(IPageCache.class);
            String modelId = pageCache.get("KEY_MODEL_ID");
            formShowParameter.setShowClose(false);
            // The caption is the name of the dimension with this dseq in the model cached by
            // onGetControl, followed by " - 成员选择".
            formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "BcmAuditLogListPlugin_7", "fi-bcm-formplugin", new Object[0]), QueryDimensionServiceHelper.getDimByDseq(paramValue, modelId).getString(NAME)));

            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
        }

    }

    /**
     * 输入 modelNum =选择的体系时  输出 MAP<shortnumber ,number>
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        // Cached globally per model number, so the bcm_dimension query runs only when the cache
        // entry is missing. If two dimensions share a short number, the last row read wins.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-number-short-" + modelNum, () -> {
            Map<String, String> cacheMap = new HashMap<>(16);
            DynamicObjectCollection data = QueryServiceHelper.query("bcm_dimension", "number,shortnumber", new QFilter("model.number", "=", modelNum).toArray());
            for (DynamicObject datum : data) {
                cacheMap.put(datum.getString("shortnumber"), datum.getString(NUMBER));
            }
            return Collections.unmodifiableMap(cacheMap);
        });
    }

    @Override
    public boolean isExistChangeTypeDimension() {
        DynamicObject model = (DynamicObject) getValue(MODEL);
        // True when a dimension of the model has the change-type preset number.
        return getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(model.getLong("id"))).containsValue(PresetConstant.CHANGETYPE_DIM);
    }

    @Override
    public boolean isExistAuditTrailDimension() {
        DynamicObject model = (DynamicObject) getValue(MODEL);
        // True when a dimension of the model has the audit-trail preset number.
        return getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(model.getLong("id"))).containsValue(PresetConstant.AUDITTRIAL_DIM);
    }

    /** Shows the log entry's columns of that member model only when the model has the dimension. */
    private static void hideATAndCT(kd.bos.form.IFormView view, String memberModel, boolean isExist) {
        kd.bos.entity.property.EntryProp entry = (kd.bos.entity.property.EntryProp) view.getModel().getDataEntityType().getProperties().get(ENTRYENTITY);
        // setVisible takes isExist in both directions, so columns hidden for one model show again
        // after switching to a model that has the dimension.
        for (IDataEntityProperty prop : entry.getItemType().getProperties()) {
            if (prop instanceof kd.bos.entity.property.BasedataProp && memberModel.equals(((kd.bos.entity.property.BasedataProp) prop).getBaseEntityId())) {
                view.setVisible(isExist, prop.getName());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cbe) {
        super.closedCallBack(cbe);
        String actionId = cbe.getActionId();
        String s = this.getPageCache().get(F7MAPFIELDSCACHEKEY);
        List<String> strList = Arrays.asList(s.split(";"));
        if (strList.contains(actionId)) {
            Object returnData = cbe.getReturnData();
            // An empty pick clears both the text and the cached selection, so that dimension stops
            // filtering.
            if (ObjectUtils.isEmpty(returnData)) {
                this.getModel().setValue(actionId, null);
                this.getPageCache().remove(actionId);
            } else {
                DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
                int size = collection.size();
                StringBuilder sb = new StringBuilder();
                List<Map<String, String>> list = new ArrayList<>(size);

                // Returned rows are read by column position: 4 is id, 5 is scope, 2 is number, 3
                // is name and 6 is pid. A change in the picker's row layout would change what gets
                // cached.
                for (DynamicObject dynamicObject : collection) {
                    Map<String, String> map = new HashMap<>(16);
                    map.put(ID, dynamicObject.get(4).toString());
                    map.put("scope", dynamicObject.get(5).toString());
                    map.put(NUMBER, dynamicObject.get(2).toString());
                    map.put(NAME, dynamicObject.get(3).toString());
                    map.put("pid", dynamicObject.get(6).toString());
                    buildPageViewShowName(sb, dynamicObject.get(3).toString(), dynamicObject.getInt(5));
                    list.add(map);
                }
                // Each name ends with a comma, and the collection is not empty here, so cutting
                // the last character removes only the trailing comma; for example "A,B," becomes
                // "A,B".
                this.getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String controlName = e.getProperty().getName();
        // A new model means a new set of dimensions, so the fields, their cache and the custom
        // columns are rebuilt. The audit-trail and change-type columns follow the new model, but
        // only when a model with a non-zero id is set.
        if (MODEL.equals(controlName)) {
            // 体系切了,维度随便变
            this.createBatchDimensionComponents();
            DynamicObject model = (DynamicObject) this.getValue(MODEL);
            if (Objects.nonNull(model) && 0L != model.getLong(ID)) {
                hideATAndCT(this.getView(), "bcm_audittrialmembertree", this.isExistAuditTrailDimension());
                hideATAndCT(this.getView(), "bcm_changetypemembertree", this.isExistChangeTypeDimension());
            }
        } else if (controlName.startsWith(F7KEYPREFIX)) {
            String dimComponentKey = controlName;
            // 维度文本被清空时,移除缓存中的成员选择
            String selectedItemStr = this.getPageCache().get(dimComponentKey);
            String dimTextNewValue = (String) this.getModel().getValue(dimComponentKey);
            // When the user clears a field's text, its cached member pick is removed too, so
            // queries no longer filter by that dimension.
            if (StringUtils.isEmpty(dimTextNewValue) && StringUtils.isNotEmpty(selectedItemStr)) {
                this.getPageCache().remove(dimComponentKey);
            }
        }

    }

    /**
     * Does nothing without a model. Otherwise it saves the model as the user's last selection, and
     * loads the model's dimensions in dseq order. It then puts one text field per dimension into a
     * new panel that replaces the member panel's metadata, and caches the keys of these fields.
     * Last, it lays out the custom columns and registers the keys as text properties on the
     * current entity type.
     */
    private void createBatchDimensionComponents() {

        DynamicObject value = (DynamicObject) getModel().getValue(MODEL);
        if(value == null) return ;
        savetUserSelectWhenOtherChange(new UserSelectModel());
        String modelId = value.getString(ID);

        String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
        QFilter fmodelId = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
        QFilter[] filters = {fmodelId};
        String orderBys = "dseq";
        DynamicObjectCollection bcm_dimension = QueryServiceHelper.query("bcm_dimension", selectFields, filters, orderBys);

        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
        fieldsetpanelap.setKey(SEL_MEMBER_AP);
        fieldsetpanelap.setGrow(0);
        fieldsetpanelap.setName(new LocaleString(ResManager.loadKDString("通用维度", "BcmAuditLogListPlugin_8", "fi-bcm-formplugin", new Object[0])));

        this.addF7Items((ContainerAp) fieldsetpanelap, bcm_dimension);
        this.getView().updateControlMetadata(SEL_MEMBER_AP, fieldsetpanelap.createControl());

        StringBuilder sb = new StringBuilder();
        // Every item was made by addF7Items, and only keys with the prefix are collected.
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith(F7KEYPREFIX)) {
                if (sb.length() > 0) {
                    sb.append(";");
                }

                sb.append(ap.getKey());
            }
        }
        //先隐藏自定义维度列,再按体系的维度显示
        this.hideRow();
        int index = 0;
        // Custom and data-sort dimensions are handled here. A dimension numbered "datasort" (any
        // case) shows the datasort column and takes no slot. Each other one takes the next of c1
        // to c6 in dseq order, and the column header is set to the dimension name; for example,
        // custom dimensions at dseq 8 and 9 get c1 and c2.
        for(DynamicObject obj : bcm_dimension) {
            String membermodel = obj.getString(MEMBERMODEL);
            if (membermodel.equals("bcm_userdefinedmembertree") || membermodel.equals("bcm_datasortmembertree")){
                String name = obj.getString(NAME);
                String number = obj.getString(NUMBER);
                if(DATASORT.equalsIgnoreCase(number)){
                    this.getView().setVisible(Boolean.TRUE, number);
                }
                else {
                    EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                    String cnProp = hide_list.get(index);
                    this.getView().setVisible(Boolean.TRUE,cnProp);
                    this.getModel().getProperty(cnProp).getDisplayName().setLocaleValue(name);
                    entryGrid.setColumnProperty(cnProp, "header",
                            new LocaleString(name));
                    ++index;
                }
            }
        }

        this.getPageCache().put("f7MapFields", sb.toString());
        this.getView().updateView(SEL_MEMBER_AP);
        this.registDynamicProps(this.getModel().getDataEntityType());
    }

    private void clearEntity(){
        // Only deletes when rows exist.
        int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
        if(entryRowCount > 0) {
            getModel().deleteEntryData(ENTRYENTITY);
        }
    }

    private void hideRow(){
        // Hides all six custom-dimension columns; callers then show those the model uses.
        hide_list.forEach(rol-> getView().setVisible(Boolean.FALSE,rol));
    }

    /**
     * The field key is the member model, the lowercased number and the dseq, joined with "_". That
     * makes keys unique within the model and lets click read the dseq back. The dimension number
     * and member model are cached under the key, and a click listener is added for it.
     */
    private void addF7Items(ContainerAp<Container> pageViewPanel, DynamicObjectCollection bcm_dimension) {
        for (DynamicObject dynamicObject : bcm_dimension) {
            EntryFieldAp f7Field = new EntryFieldAp();
            f7Field.setName(new LocaleString(dynamicObject.getString(NAME)));

            String f7key = dynamicObject.getString(MEMBERMODEL) + '_' + dynamicObject.getString(NUMBER).toLowerCase(Locale.ENGLISH) + '_' + dynamicObject.getInt("dseq");
            this.getPageCache().put(CACHE_PREFIX_F7KEY_TO_DIMENSION_NUMBER_MAP + f7key, dynamicObject.getString(NUMBER));
            this.getPageCache().put(CACHE_PREFIX_F7KEY_TO_Entity_NUMBER_MAP + f7key, dynamicObject.getString(MEMBERMODEL));
            f7Field.setKey(f7key);
            f7Field.setLabelDirection("v");
            f7Field.setShowTitle(false);
            TextField basedata = new TextField();
            basedata.setId(f7key);
            basedata.setKey(f7key);
            basedata.setEditStyle(1);
            f7Field.setShowTitle(true);
            f7Field.setField(basedata);
            f7Field.setFieldTextAlign("center");
            f7Field.setAlignSelf("center");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(Integer.valueOf(12));
            Style style = new Style();
            Margin margin = new Margin();
            margin.setRight("10px");
            margin.setTop("20px");
            margin.setBottom("10px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            f7Field.setFireUpdEvt(true);
            pageViewPanel.getItems().add(f7Field);
            addClickListeners(f7key);
        }

    }

    /**
     * Without a model id on the view it saves nothing. Otherwise the model, the current user as
     * modifier, the app and onlyModel true are saved both through the service helper and through
     * UserSelectUtil.
     */
    protected void savetUserSelectWhenOtherChange(UserSelectModel userSelectModel) {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        if (null == modelId) {
            return;
        }

        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(modelId);
        userSelectModel.setModifier(RequestContext.get().getUserId());
        userSelectModel.setApplication(application);
        userSelectModel.setOnlyModel(true);
        UserSelectServiceHelper.saveUserSelect(userSelectModel);
        UserSelectUtil.savetUserSelect(userSelectModel);
    }


    /**
     * A member picked with range VALUE_10 shows only its name; any other range adds "的" and the
     * range name. Each entry ends with a comma, which closedCallBack trims off the last one.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "BcmAuditLogListPlugin_9", "fi-bcm-formplugin", new Object[0])).append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Blank or zero amounts become blank, and any other number is rounded half-up to two decimals.
     * For example, "1234.5" gives "1234.50", "0.005" gives "0.01", and "0.000" gives blank, since
     * compareTo ignores scale. A non-numeric string is logged and returned unchanged.
     */
    private String parseAmount(String amount) {
        if(StringUtils.isEmpty(amount)){
            return "";
        }
        try{
            BigDecimal bigDecimal = new BigDecimal(amount);
            int i = bigDecimal.compareTo(new BigDecimal("0"));
            if(i==0){
                return "";
            }
            return bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
        }
        catch (NumberFormatException e){
            logger.error(e);
            return amount;
        }

    }



}
