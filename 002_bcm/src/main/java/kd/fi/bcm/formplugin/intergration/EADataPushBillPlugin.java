/*
 * Lets a user pick a model, builds one text field per dimension of that model, collects member
 * selections through a multi-member picker, and then either exports matching cube data through a
 * realtime background job or saves and reloads those selections as a named scheme. Selections live
 * in the page cache under the lowercase dimension number, each stored as a JSON list of maps with
 * the keys id, scope, number, name, pid and dimKey. initPageViewPanel caches the model's dimension
 * rows, and getDims reads them back, so createF7Page must run before any code that calls getDims.
 * For an export, dealWithSqlEnvironment turns the cached selections into SQLBuilder filters and
 * caches entity and process sets; dealWithExp adds the columns, and dispatch reads those sets and
 * hands everything to the job. For schemes, actionSave writes the scheme record inside a
 * transaction, and handelSchemeBack rebuilds the fields and refills the cache from the stored
 * entries.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Also serves as ClickListener for the generated text fields, because onGetControl attaches this
 * plugin to each TextEdit it builds.
 */
public class EADataPushBillPlugin extends AbstractBaseFormPlugin implements ClickListener,DynamicPage {
    private static final Log log = LogFactory.getLog(EADataPushBillPlugin.class);

    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String MODEL = "model";

    private static final String FIELD_NUMBER = "number";

    private static final String FIELD_SCOPE = "scope";

    private static final String FIELD_NAME = "name";

    /**
     * Amount column. dealWithExp appends it to the select list after the dimension columns have
     * been added to the SQLBuilder.
     */
    private static final String FIELD_FMONEY = "FMONEY";

    /**
     * Display order for system dimensions. sortDims keeps only the preset dimensions whose
     * lowercase number appears here, places them in this order, and then appends custom
     * dimensions.
     */
    private static final List<String> sortDims = Arrays.asList("entity", "account", "scenario", "year","period", "process", "changetype","audittrail", "internalcompany", "currency", "multigaap", "mycompany", "datasort");

    private static final String EXPR_TYPE = "exprtype";

    private static final String FILE_NAME = "filename";

    private static final String PAGE_PANEL = "pagepanel";

    private static final String action_save = "action_save";

    private static final String action_save_as = "action_save_as";

    private static final String action_scheme = "action_scheme";

    /**
     * Map key that tags each cached member entry with its dimension key; dealWithSqlEnvironment
     * skips entries whose tag differs from the dimension being processed.
     */
    private static final String DIM_KEY = "dimKey";

    private static final String SCHEME_NAME = "schemename";

    private static final String comDImEntry = "commembentry";

    /**
     * Page-cache key for the byte-serialized dimension rows of the current model, written by
     * initPageViewPanel and read by getDims and openMultiF7.
     */
    private static final String BCM_DIMENSION_DATA = "bcm_dimension_data";

    /**
     * Prefix of the page-cache key under which dealWithSqlEnvironment stores the resolved member
     * numbers of each dimension.
     */
    private static final String DIM_MEMBER_KEY = "dim_member_key_";

    /**
     * Page-cache key read by analysisCurrency; when it holds a JSON list, that list is merged into
     * the Currency filter.
     */
    private static final String DEFAULT_CURRENCY_ANALYS = "default_currency_analys";

    /**
     * Page-cache key holding a JSON map of the scheme currently loaded or saved; its presence
     * makes Save overwrite that scheme instead of opening the popup.
     */
    private static final String ALREADY_EXIST_SCHEME = "already_exist_scheme";

    /**
     * Field and cache key of the flag that decides whether dynamic data is included; dealWithExp
     * reads the cached string form.
     */
    private static final String IS_CONTAIN_DY_DATA = "iscontaindydata";

    private static final String IS_EXTRACT_DATA = "isextractdata";

    private String getOperationExportFile(){
        return ResManager.loadKDString("导出平面文件", "EADataPushBillPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
    }

    private String getOperationStatusSuccess(){
        return ResManager.loadKDString("导出成功", "EADataPushBillPlugin_2", "fi-bcm-formplugin",
                new Object[0]);
    }

    private String getOperationExportFileType(){
        return ResManager.loadKDString("平面文件", "EADataPushBillPlugin_15", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Set to true after a save or a scheme load; propertyChanged copies it into the page cache,
     * and beforeClosed reads that cached copy.
     */
    private boolean isCloseTipWindow = false;
    private static final String ISMANAGER = "ISMANAGER";
    private static final String PARENTFORMID = "parentFormId";
    /**
     * Numbers of the period, year, account and entity dimensions. Their fields are marked
     * must-input, and checkDimIsEmpty requires a cached selection for each of them.
     */
    private List<String> mustInputs= Lists.newArrayList(DimTypesEnum.PERIOD.getNumber(),DimTypesEnum.YEAR.getNumber(),
            DimTypesEnum.ACCOUNT.getNumber(),DimTypesEnum.ENTITY.getNumber());

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only fixed buttons are registered here; the dimension text fields receive this listener
        // when onGetControl creates them.
        this.addClickListeners("btn_confirm", "btnaddf7","btndelf7","btnaddcol","btndelcol","btnresetcol");
        this.addItemClickListeners("toolbarap", "btn_exp_scheme", "btn_save_as", "btn_save", "btn_scheme_rate", "btn_quit", "btn_exp_dim");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String name = beforeF7SelectEvent.getProperty().getName();
        // Limits the model picker to models the user may access, and also by report type: CM
        // accepts only CM models, and RPT accepts PUB or RPT models.
        if (MODEL.equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            String billFormId = "";
            // The parent form id from the custom params feeds the permission lookups; without it
            // an empty string is passed.
            if (getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
                billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
            }
            ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
            showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application, billFormId));
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId, application);
            QFilter qFilter = new QFilter("id", QCP.in, modelIds);
            List<QFilter> qFilters = new ArrayList<>(16);
            qFilters.add(qFilter);
            ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
            QFilter qf = null;
            if (ApplicationTypeEnum.CM == sign) {
                qf = new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.CM.getOIndex());
            } else if (ApplicationTypeEnum.RPT == sign) {
                qf = new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.PUB.getOIndex());
                qf = qf.or(new QFilter("model.ReportType", QCP.equals, ApplicationTypeEnum.RPT.getOIndex()));
            }
            qFilters.add(qf);
            beforeF7SelectEvent.setCustomQFilters(qFilters);
        }
    }

    @Override
    public void click(EventObject evt) {
        // A generated field's key is the lowercase dimension number, and checkAndGetKey maps it to
        // a dimension by prefix; keys that match no dimension open nothing.
        String key = ((Control) evt.getSource()).getKey();
        List<String> dims = getDims().get("dims");
        String dim = checkAndGetKey(dims, key);
        if(dim!=null) {
            openMultiF7(key,dim);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // First pass guards four actions: if any required dimension has no cached selection, a tip
        // is shown and the click ends. btn_exp_dim has no case in the second switch, so after this
        // check it does nothing further.
        switch (itemKey) {
            case "btn_exp_dim":
            case "btn_exp_scheme":
            case "btn_save":
            case "btn_save_as":
                if (checkDimIsEmpty()){
                    getView().showTipNotification(ResManager.loadKDString("请选择组织、科目、财年、期间。",
                            "EADataPushBillPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
        }
        switch (itemKey){
            case "btn_exp_scheme":
                // Filters are built first because dealWithSqlEnvironment caches the entity and
                // process sets that dispatch reads. The job runs asynchronously, so the log
                // records the dispatch, not the job result.
                SQLBuilder sql = dealWithSqlEnvironment();
                dealWithExp(sql);
                writeLog(getOperationExportFile(),getOperationStatusSuccess());
                break;
            case "btn_scheme_list":
                showSchemePage(action_scheme);
                break;
            case "btn_save":
                // When a scheme is loaded, Save rewrites it directly; otherwise the basic-info
                // popup opens for a new scheme.
                if(getPageCache().get(ALREADY_EXIST_SCHEME)!=null){
                   saveAlreadyExistScheme();
                }else {
                    showBasePage(action_save);
                }
                break;
            case "btn_save_as":
                // Save-as on a loaded scheme opens the popup prefilled with the scheme name;
                // closedCallBack then calls actionSave with isSave false and isNotAdd true.
                if(getPageCache().get(ALREADY_EXIST_SCHEME)!=null){
                    showBasePage(action_save_as);
                }else {
                    showBasePage(action_save);
                }
                break;
            case "btn_quit":
                getView().close();
                break;


            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // An empty dimension-key list means only the model is resolved here; createF7Page then
        // builds the fields for that model.
        refreshBillByUserSelect(new ArrayList<>(10), false);
        createF7Page();
        getView().setEnable(false, EXPR_TYPE, SCHEME_NAME, IS_EXTRACT_DATA);
        getModel().setValue(EXPR_TYPE, getOperationExportFileType());
        // The extract flag is written to the data entity and also through setValue. The
        // dynamic-data flag is set afterwards because the extract branch of propertyChanged can
        // reset it to false. Its cached string is the value dealWithExp reads.
        getModel().getDataEntity().set(IS_EXTRACT_DATA,true);
        getModel().setValue(IS_EXTRACT_DATA, true);
        getModel().setValue(IS_CONTAIN_DY_DATA, true);
        getPageCache().put(IS_CONTAIN_DY_DATA,String.valueOf(true));
        // Default file name is the localized pattern filled with today's date as eight digits,
        // year, month and day.
        getModel().setValue(FILE_NAME, String.format(ResManager.loadKDString("提取数据_%s", "EADataPushBillPlugin_16",
                        FI_BCM_FORMPLUGIN, new Object[0]), DateTimeFormatter.ofPattern("yyyyMMdd").format(LocalDateTime.now())));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Runs on every property change so beforeClosed always sees the latest isCloseTipWindow
        // value.
        getPageCache().put("isCloseTipWindow", String.valueOf(isCloseTipWindow));
        if (MODEL.equalsIgnoreCase(key)) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), MODEL);
            // A cleared model field falls back to the previously cached model id; re-selecting the
            // same model changes nothing.
            if (modelId == null) {
                getModel().setValue(MODEL,getPageCache().get("KEY_MODEL_ID"));
                return;
            }
            if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            getPageCache().put("KEY_MODEL_ID", modelId);
            // A different model persists the user's choice, removes every generated field and
            // rebuilds the fields for the new model's dimensions.
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
            Page page = getPage(getView());
            Area rowArea = page.findAreaBySign(PAGE_PANEL);
            List<String> needDel = new ArrayList<>(10);
            List<Element> elementList = rowArea.getElementListList();
            for (Element element : elementList) {
                needDel.add(element.getSign());
            }
            // Signs are collected before removal so the area's element list is not changed while
            // it is being iterated.
            needDel.forEach(sign->{
                rowArea.removeElememt(sign);
            });
            createF7Page();
        } else if(IS_CONTAIN_DY_DATA.equals(key)){
            boolean isContainDyData = getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA);
            getPageCache().put(IS_CONTAIN_DY_DATA,String.valueOf(isContainDyData));
        }else if(IS_EXTRACT_DATA.equals(key) && !"1".equals(getModel().getValue(EXPR_TYPE).toString())){
            boolean isExtractData = getModel().getDataEntity().getBoolean(IS_EXTRACT_DATA);
            getModel().setValue(IS_CONTAIN_DY_DATA,false);
            getView().setEnable(isExtractData,IS_CONTAIN_DY_DATA);
        }else if(getDims().get("dims").contains(key.toLowerCase(Locale.ENGLISH))){
            String newValue = (String) getModel().getValue(key.toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(newValue)){
                getPageCache().remove(key.toLowerCase(Locale.ENGLISH));
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        // Controls for generated elements are created on demand. Text elements become TextEdit
        // bound to this model and view, with this plugin as click listener so a click reaches
        // click() and opens the picker; other elements supply their own control.
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(ctrlKey);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                TextEdit edit = new TextEdit();
                edit.setKey(ctrlKey);
                edit.setModel(getModel());
                edit.setView(getView());
                edit.addClickListener(this);
                e.setControl(edit);
            } else if (c != null) {
                e.setControl(c.getControl(getView()));
            }
        }

    }

    private void createF7Page() {
        // Clears values held by the previous page, then builds, stores and renders a page for the
        // current model. Every new field's value and cached selection is blanked, and the loaded
        // scheme is forgotten. Because initPageViewPanel rewrites BCM_DIMENSION_DATA, getDims
        // reflects the new model only after this runs.
        Page oldPage = getPage(getView());
        if (oldPage != null) {
            oldPage.clearOldValue(this);
        }
        Page page = new Page();
        page.addArea(initPageViewPanel(PAGE_PANEL));
        resetElementStyle(page.getAreaList());
        setPage(this.getView(), page);
        page.updatePage(getView());
        List<Element> elementListList = page.getAreaList().get(0).getElementListList();
        elementListList.forEach(element -> {
            String sign = element.getSign();
            getPageCache().remove(sign);
            getModel().setValue(sign,null);
            getView().updateView(sign);
        });
        getModel().setValue(SCHEME_NAME,null);
        getPageCache().remove(ALREADY_EXIST_SCHEME);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // After a save or scheme load the cached value is "true", so the form is marked unchanged
        // and closes without an unsaved-changes prompt; any other value marks it changed.
        if(getPageCache().get("isCloseTipWindow")!=null){
            getModel().setDataChanged(!"true".equals(getPageCache().get("isCloseTipWindow")));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Fixed action ids come from the scheme popups and the background job. Any other id is a
        // dimension key that openMultiF7 passed as the picker callback.
        String actionId = closedCallBackEvent.getActionId();
        if (action_save.equals(actionId)) {
            handelBaseBack(closedCallBackEvent,true,false);
            return;
        } else if (action_save_as.equals(actionId)) {
            handelBaseBack(closedCallBackEvent,false,true);
            return;
        } else if (action_scheme.equals(actionId)) {
            handelSchemeBack(closedCallBackEvent);
            return;
        } else if(kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(),"taskcloseback")){
            taskCallBack(closedCallBackEvent.getReturnData());
            return;
        } else if(kd.bos.dataentity.utils.StringUtils.equals(closedCallBackEvent.getActionId(),"taskfileback")){
            // A job result with a download path triggers a browser download. Return data is JSON
            // whose taskinfo.data field is itself a JSON string carrying url, and the download
            // goes through attachment/download.do under the client context path.
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            taskCallBack(closedCallBackEvent.getReturnData());
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(String.valueOf(closedCallBackEvent.getReturnData()),JsonObject.class);
            JsonObject taskinfo = jsonObject.get("taskinfo").getAsJsonObject();
            JsonObject data = gson.fromJson(taskinfo.get("data").getAsString(),JsonObject.class);
            String url = data.get("url").getAsString();
            if(StringUtils.isNotEmpty(url)){
               getClientViewProxy().addAction("download", RequestContext.get().getClientFullContextPath() +
                       "attachment/download.do?path=" + url);
            }
            return;
        }

        // Ignores callbacks whose id matches no dimension prefix.
        List<String> dims = getDims().get("dims");
        if(checkAndGetKey(dims,actionId)==null){
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
        if (doc != null) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(10);
            // Picker rows are read by position: 2 number, 3 name, 4 id, 5 scope and 6 pid.
            for (DynamicObject dot : doc) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", dot.get(4).toString());
                map.put(FIELD_SCOPE, dot.get(5).toString());
                map.put(FIELD_NUMBER, dot.get(2).toString());
                map.put(FIELD_NAME, dot.get(3).toString());
                map.put("pid", dot.get(6).toString());
                // Each member adds its display text followed by a comma. For example, two members
                // give "A,B<connector><range>,", and the final comma is cut off below.
                buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                map.put(DIM_KEY, actionId);
                list.add(map);
            }
            // An empty picker result clears both the field and its cached selection; otherwise the
            // JSON list replaces the previous selection for that dimension.
            if (StringUtils.isEmpty(sb.toString())) {
                getModel().setValue(actionId, sb.toString());
                this.getPageCache().remove(actionId);
            } else {
                getModel().setValue(actionId, sb.substring(0, sb.length() - 1));
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }
    }

    private Area initPageViewPanel(String item) {
        Area area = new Area(item);
        area.setShowLabel(true);
        List<String> dims = new ArrayList<>(10);
        // Loads every dimension of the current model, sorts them, and creates one text element per
        // dimension keyed by the lowercase number and carrying the member model. mustInputs is
        // compared against the number as stored.
        QFilter qFilter = new QFilter("model",QCP.equals, getModelId());
        DynamicObjectCollection dyObject = QueryServiceHelper.query("bcm_dimension", "id,name,number,shortnumber,issysdimension,membermodel,dseq", qFilter.toArray());
        List<DynamicObject> dySortList =sortDims(dyObject);
        dySortList.forEach(dyList ->{
            TextEditElement f7 = new TextEditElement(dyList.getString("name"), dyList.getString("number").toLowerCase(Locale.ENGLISH), dyList.getString("membermodel"));
            f7.setWidth(new LocaleString("306px"));
            f7.setShowLabel(true);
            f7.setHeight(new LocaleString("34px"));
            f7.setFieldTextAlign("left");
            f7.setLabelWidth(new LocaleString("29.5%"));
            f7.setEditStyle(1);
            f7.setFontSize(12);
            if(mustInputs.contains(dyList.getString("number"))){
                f7.setMustInput(true);
            }
            area.addElement(f7);
            dims.add(dyList.getString("number").toLowerCase(Locale.ENGLISH));
        });
        // The unsorted rows are cached; every reader re-sorts them through sortDims.
        getPageCache().put(BCM_DIMENSION_DATA, ObjectSerialUtil.toByteSerialized(dyObject));
        log.info("维的标志dims："+dims);
        return area;
    }

    /**
     * 获取缓存数据
     * @return map
     */
    private Map<String,List<String>> getDims() {
        // Returns four lists built in one sorted pass, so index i names the same dimension in
        // each: lowercase numbers, numbers as stored, dimension ids and member models. The lists
        // are rebuilt on every call, so callers may change them; dealWithExp appends FMONEY to the
        // stored-case list.
        Map<String,List<String>> mapData = new HashMap<>(16);
        List<String> dims = new ArrayList<>(10);
        List<String> dimsUpperCase = new ArrayList<>(10);
        List<String> dimsIdList = new ArrayList<>(10);
        List<String> dimsMemberModelList = new ArrayList<>(10);
        String dimensionData = this.getPageCache().get(BCM_DIMENSION_DATA);
        DynamicObjectCollection dyObjectList = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(dimensionData);
        // 排序
        List<DynamicObject> dynamicObjects = sortDims(dyObjectList);
        dynamicObjects.forEach(dyObj -> {
            dimsIdList.add(dyObj.getString("id"));
            dims.add(dyObj.getString("number").toLowerCase(Locale.ENGLISH));
            dimsUpperCase.add(dyObj.getString("number"));
            dimsMemberModelList.add(dyObj.getString("membermodel"));
        });
        mapData.put("dims", dims);
        mapData.put("dimsUpperCase", dimsUpperCase);
        mapData.put("dimsIdList", dimsIdList);
        mapData.put("dimsMemberModelList", dimsMemberModelList);
        return mapData;
    }

    private void resetElementStyle(List<Area> areas) {
        for (Area area : areas) {
            List<Element> elementList = area.getElementListList();
            for (Element element : elementList) {
                this.setDefaultStyle(element);
            }
        }

    }

    private void setDefaultStyle(Element element) {
        // Gives every generated field the same fixed margin and padding; called once per element
        // from resetElementStyle.
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("4px");
        padding.setTop("14px");
        margin.setLeft("10px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    private void openMultiF7(String key,String dim) {
        FormShowParameter para = new FormShowParameter();
        Map<String, Object> params = new HashMap<>(16);
        String dseq ="";
        String name ="";
        // Finds the name and dseq of the clicked dimension in the cached rows; the dseq is passed
        // as the picker's dimension parameter.
        DynamicObjectCollection dyObject = (DynamicObjectCollection) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(BCM_DIMENSION_DATA));
        for (DynamicObject dy : dyObject){
            if(key.equals(dy.getString("number").toLowerCase(Locale.ENGLISH))) {
                name = dy.getString("name");
                dseq = dy.getString("dseq").toLowerCase(Locale.ENGLISH);
            }
        }
        params.put("dimension", dseq+"");
        params.put("sign", key);
        // Account gets up/down buttons, and InternalCompany uses its own picker form. The callback
        // id is the field key, so closedCallBack writes the result back to that field.
        if("Account".equalsIgnoreCase(dim)){
            params.put("isUpDownBtn", true);
        }
        params.put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        para.setCustomParams(params);
        if("InternalCompany".equalsIgnoreCase(dim)){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(String.format(ResManager.loadKDString("成员选择 - %s", "EADataPushBillPlugin_17", FI_BCM_FORMPLUGIN,
                new Object[0]),name));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    private String checkAndGetKey(List<String> dims, String key) {
        // Returns the first dimension that is a prefix of the key, in getDims order, or null if
        // none is.
        for(String dim : dims){
            if(key.startsWith(dim)){
                return dim;
            }
        }
        return null;
    }

    private void dealWithExp(SQLBuilder sql) {
        // Steps in order: merge default currencies into the Currency filter, use the model's
        // shownumber as the table name, add all dimension columns in sorted order, and set
        // exclude-dynamic from the cache. A missing cache value parses as false, which excludes
        // dynamic data.
        List<String> tableFieIdList = getDims().get("dimsUpperCase");
        log.info("dealWithExp生成动态sql:" + JSON.toJSONString(sql));
        analysisCurrency(sql);
        DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "shownumber", new QFilter[]{new QFilter("id","=",getModelId())});
        String fileName = modelObj.getString("shownumber");
        List<String> selectFieldList = tableFieIdList;
        if (CollectionUtils.isEmpty(selectFieldList)) {
            log.info("请选择页面查询条件！");
            this.getView().showTipNotification(ResManager.loadKDString("请选择页面查询条件！", "EADataPushBillPlugin_6",
                    FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        sql.addSelectField(selectFieldList.toArray(new String[0]));
        String isContainDyData = getPageCache().get(IS_CONTAIN_DY_DATA);
        sql.setExcludeDynaData(!Boolean.parseBoolean(isContainDyData));
        // selectFieldList and tableFieIdList are the same list object, so both job parameters
        // carry FMONEY as their last element.
        selectFieldList.add(FIELD_FMONEY);
        dispatch(tableFieIdList, sql, selectFieldList, fileName);
    }

    private SQLBuilder dealWithSqlEnvironment() {
        // Builds the IN filters from the cached selections, one dimension at a time in sorted
        // order, and keeps per-dimension results in the page cache for dispatch.
        Long modelId = getModelId();
        String modelNumber = QueryDimensionServiceHelper.getModelNumber(modelId);
        SQLBuilder sql = new SQLBuilder(modelNumber);
        Map<String, List<String>> mapData = getDims();
        List<String> dims = mapData.get("dims");
        List<String> tableFieIdList = mapData.get("dimsUpperCase");
        List<String> dimsMemberModelList = mapData.get("dimsMemberModelList");
        for (int i = 0; i < dims.size(); i++) {
            String tableFieId = tableFieIdList.get(i);
            String actionId = dims.get(i);
            String memberModel = dimsMemberModelList.get(i);
            List<Map<String, String>> filterList = new ArrayList<>(10);
            if (StringUtils.isNotEmpty(this.getPageCache().get(actionId))) {
                filterList = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(actionId), List.class);
            }
            List<String> filterValueList = new ArrayList<>(10);
            Set<String> entityIdNodeSet =new HashSet<>(16);
            Set<String> processNumNodeSet =new HashSet<>(16);
            for (Map<String, String> dataMap : filterList) {
                if(!actionId.equals(dataMap.get(DIM_KEY))){
                    continue;
                }
                String range = dataMap.get(FIELD_SCOPE);
                // Scope "10" is a single member, which contributes only its own number. Any other
                // scope is expanded through getMemberIdsByRange, from the member's id and number,
                // into related ids and numbers.
                if ("10".equals(range)) {//单一值
                    filterValueList.add(dataMap.get(FIELD_NUMBER));
                    // actionId is lowercase, so these case-insensitive checks pick out the entity
                    // and process dimensions. For example, one entity chosen with scope 10 yields
                    // the filter Entity in [its number] and the entity set {its id}.
                    if("Entity".equalsIgnoreCase(actionId)){
                        entityIdNodeSet.add(dataMap.get("id"));//单一值
                    }
                    if("Process".equalsIgnoreCase(actionId)){
                        processNumNodeSet.add(dataMap.get("number"));//单一值
                    }
                } else {
                    String member = MemberReader.findMemberById(modelId, memberModel, Long.valueOf(Long.parseLong(dataMap.get("id")))).getNumber();
                    Map<String, Set<String>> result = QueryMemberDetailsHelper.getMemberIdsByRange(memberModel, Long.parseLong(dataMap.get("id")), member, Integer.parseInt(range), String.valueOf(modelId), DetailTypeEnum.OTHERS);
                    if("Entity".equalsIgnoreCase(actionId)){
                        entityIdNodeSet.addAll(result.get("ids"));
                    }
                    if("Process".equalsIgnoreCase(actionId)){
                        processNumNodeSet.addAll(result.get("numbers"));
                    }
                    result.get("numbers").forEach(data -> {
                        filterValueList.add(data);
                    });
                }
            }
            // A dimension with no resolved members adds no filter, so it is not restricted.
            if (CollectionUtils.isNotEmpty(filterValueList)) {
                sql.addFilter(tableFieId, filterValueList.toArray(new String[0]));
            }
            if(CollectionUtils.isNotEmpty(entityIdNodeSet)){
                getPageCache().put("entityIdNodeSet",SerializationUtils.toJsonString(entityIdNodeSet));
            }
            if(CollectionUtils.isNotEmpty(processNumNodeSet)){
                getPageCache().put("processNumNodeList",SerializationUtils.toJsonString(processNumNodeSet));
            }else if("Process".equalsIgnoreCase(actionId)&&processNumNodeSet.isEmpty()) {
                List<String> processNumNodeList = queryDataByDime(sql,getModelId(),"Process", "bcm_processmembertree");
                getPageCache().put("processNumNodeList", SerializationUtils.toJsonString(processNumNodeList));
            }
            // The resolved numbers are stored even when empty, keyed as DIM_MEMBER_KEY plus the
            // dimension key.
            this.getPageCache().put(DIM_MEMBER_KEY + actionId, SerializationUtils.toJsonString(filterValueList));
        }
        return sql;
    }


    private void analysisCurrency(SQLBuilder sql) {
        // When a default currency list is cached, it is placed before the selected currencies and
        // the Currency pair is replaced at the same index. For example, cached [A] and selected
        // [B] give [A, B], and duplicates are kept.
        List<Pair<String, String[]>> filters = sql.getFilters();
        for (int i = 0; i < filters.size(); i++) {
            Pair pair = filters.get(i);
            if ("Currency".equalsIgnoreCase(pair.p1.toString())) {
                if (StringUtils.isNotEmpty(getPageCache().get(DEFAULT_CURRENCY_ANALYS))) {
                    List<String> currencyList = SerializationUtils.fromJsonString(getPageCache().get(DEFAULT_CURRENCY_ANALYS), List.class);
                    List<String> filterList = Arrays.asList((String[]) pair.p2);
                    currencyList.addAll(filterList);
                    sql.getFilters().remove(i);
                    sql.getFilters().add(i, new Pair<>("Currency", currencyList.toArray(new String[0])));
                }
            }
        }
    }

    private void dispatch(List<String> tableFieIdList,
                           SQLBuilder sql, List<String> selectFieldList,String fileName) {
        // Builds a realtime job run by EADataPushDownloadFile, under a random id and in the user's
        // language. Its parameters carry the SQLBuilder serialized with Gson, the column lists,
        // the table and model, currency maps and entity numbers.
        JobInfo jobInfo = new JobInfo();
        String appId = getModel().getDataEntityType().getAppId();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("EA生成数据推送任务", "EADataPushBillPlugin_8", FI_BCM_FORMPLUGIN,
                new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        Map<String, Object> params = new HashMap<>(16);
        String taskClassname = "kd.fi.bcm.formplugin.intergration.EADataPushDownloadFile";
        jobInfo.setTaskClassname(taskClassname);
        Gson gson = new Gson();
        String sqlStr = gson.toJson(sql);
        params.put("tableFieIdList", tableFieIdList);
        params.put("sql", sqlStr);
        params.put("selectFieldList", selectFieldList);
        params.put("table", fileName);
        params.put("modelId", getModelId());
        // Reads the entity ids that dealWithSqlEnvironment cached during this export; each string
        // is trimmed and parsed as a long.
        List<String> entityIdStrList = SerializationUtils.fromJsonString(this.getPageCache().get("entityIdNodeSet"), List.class);
        List<Long> entityIdList = entityIdStrList.stream().map(s-> Long.parseLong(s.trim())).collect(Collectors.toList());
        List<String> processNumNodeList = SerializationUtils.fromJsonString(this.getPageCache().get("processNumNodeList"), List.class);
        //下级组织、币种映射
        Map<String,Set<String>> DCCurrencyMap = getDCCurrency(getModelId(),entityIdList,processNumNodeList);
        Map<String, String> nodeCurrMap = addNodeCurrency(sql.getCubecatalog(), entityIdList);
        params.put("DCCurrencyMap",SerializationUtils.toJsonString(DCCurrencyMap));
        params.put("nodeCurrMap",SerializationUtils.toJsonString(nodeCurrMap));
        // Entity numbers come from the Entity filter when one exists; otherwise they are all
        // entity members of the model.
        List<String> orgEntityList = queryDataByDime(sql, getModelId(), "Entity", "bcm_entitymembertree");
        params.put("orgEntityList",SerializationUtils.toJsonString(orgEntityList));
        String actionId = "taskcloseback";
        // The file is written without a title row and with semicolons between fields.
        params.put("containTitle", "0");
        params.put("separator", ";");
        String filename = null != getModel().getValue(FILE_NAME) ? getModel().getValue(FILE_NAME).toString() : "";
        params.put(FILE_NAME, filename);
        int entityIndex = 0;
        // Position of the Entity column in the select list, compared case-sensitively; it stays 0
        // when no column matches exactly.
        for(int j=0;j<selectFieldList.size();j++){
            if("Entity".equals(selectFieldList.get(j))){
                entityIndex = j;
                break;
            }
        }
        params.put("entityIndex", entityIndex);
        params.put("clientViewProxy", getClientViewProxy());
        actionId = "taskfileback";
        jobInfo.setParams(params);
        jobInfo.setRunByLang(Lang.get());
        log.info("dispatch传输数据:" + jobInfo);
        // The job's completion returns through closedCallBack with id "taskfileback".
        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        JobForm.dispatch(jobInfo, getView(), closeCallBack);
    }


    private Map<String,Set<String>> getDCCurrency(long modelId, List<Long> entityIdList, List<String> processNumNodeList) {
        // For each entity id, each process number is passed to getTransOrgAndCurbyOrgId with "DC",
        // and the currency half of the pair is kept. An empty process list gives an empty set for
        // that entity.
        Map<String,Set<String>> DCDataMap =new HashMap<>();
        entityIdList.forEach(orgId->{
            IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(modelId, "bcm_entitymembertree", orgId);
            Set<String> DCSet=new HashSet<>(16);
            for(String bpNum:processNumNodeList){
                Pair<String, String> DCPair = TransMemberUtil.getTransOrgAndCurbyOrgId(numberTreeNode, modelId, bpNum, "DC");
                DCSet.add(DCPair.p2);
            }
            DCDataMap.put(numberTreeNode.getNumber(),DCSet);
        });
        return DCDataMap;
    }

    public Map<String, String> addNodeCurrency(String cubecatalog, List<Long> entityIdList){
        // Maps each entity number to that entity's own currency, read from the cube catalog; a
        // repeated number keeps the last value.
        Map<String, String> nodeCurrMap =new HashMap<>(16);
        for(Long orgId :entityIdList){
            IDNumberTreeNode node = MemberReader.findEntityMemberById(cubecatalog, orgId);
            nodeCurrMap.put(node.getNumber(), node.getCurrency());
        }
        log.info("addParentCurrency输出nodeCurrMap:"+nodeCurrMap.toString());
        return nodeCurrMap;
    }

    private void taskCallBack(Object returnData){
        // Shows a message only when the return data is a map whose taskinfo JSON is non-blank and
        // describes an ended task; the message is read from the task data's JSON.
        if(returnData == null){
            return;
        }
        if(returnData instanceof Map){
            Map<String, Object> result = (Map)returnData;
            if(result.containsKey("taskinfo")){
                String taskInfoStr = (String)result.get("taskinfo");
                if(kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)){
                    TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if(taskInfo.isTaskEnd()){
                        String data = taskInfo.getData();
                        JSONObject jsonData = JSON.parseObject(data);
                        getView().showMessage(jsonData.getString("message"));
                    }
                }
            }
        }
    }

    private void buildPageViewShowName(StringBuilder sb, String name, int val) {
        // Scope 10 shows the bare name; any other scope shows the name, a localized connector and
        // the range name. Every entry ends with a comma, which callers trim.
        if(RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10){
            sb.append(name).append(',');
        }else{
            sb.append(name).append(ResManager.loadKDString("的", "EADataPushPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]))
                    .append(RangeEnum.getRangeByVal(val).getName()).append(",");
        }
    }

    private void showBasePage(String action) {
        // Opens the scheme basic-info popup with apply scope "1" and the model id; save-as also
        // passes the current scheme name. The callback id is the action.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_ea_datapushschempop");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案基本信息", "AbstractRptAdjustQueryPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        IDataModel model = this.getModel();
        if(action_save_as.equals(action)){
            formShowParameter.setCustomParam(SCHEME_NAME,model.getValue(SCHEME_NAME));
        }
        formShowParameter.setCustomParam("applyscope", "1");
        formShowParameter.setCustomParam(MODEL, getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        getView().showForm(formShowParameter);
    }


    private void saveAlreadyExistScheme(){
        // Re-maps the cached scheme summary to the popup's key names and saves with isNotAdd true,
        // so the record with the same number is replaced and keeps its creator and create time. A
        // blank scheme name does nothing.
        Map<String, String> mapData = SerializationUtils.fromJsonString(getPageCache().get(ALREADY_EXIST_SCHEME), Map.class);
        Map<String,String> returnData = new HashMap<>(16);
        if (StringUtils.isEmpty(mapData.get("schemeName"))) {
            return;
        }
        returnData.put("name",mapData.get("schemeName"));
        returnData.put("number",mapData.get("schemeNumber"));
        returnData.put("applyscope",mapData.get("schemeApplyScope"));
        returnData.put("description",mapData.get("schemeDescription"));
        returnData.put("creator",mapData.get("schemeCreator"));
        actionSave(returnData,true,true);
    }

    private void showSchemePage(String action) {
        ListShowParameter formShowParameter = new ListShowParameter();
        // Passes the loaded scheme's id to the list form when a scheme is cached.
        String cacheValue = getPageCache().get(ALREADY_EXIST_SCHEME);
        if(StringUtils.isNotEmpty(cacheValue)){
            JSONObject object = JSONObject.parseObject(cacheValue);
            Long schemeId = (Long) object.get("schemeId");
            formShowParameter.setCustomParam("schemeId",schemeId);
        }
        formShowParameter.setFormId("bcm_ea_datapushschemlist");
        formShowParameter.setBillFormId("bcm_ea_datapushschemdata");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("方案列表", "AbstractRptAdjustQueryPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this, action));
        getView().showForm(formShowParameter);
    }

    private void handelBaseBack(ClosedCallBackEvent closedCallBackEvent,boolean isSave,boolean isNotAdd) {
        // Null return data means the popup closed without confirming, so nothing is saved.
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            actionSave(returnData, isSave, isNotAdd);
        }
    }

    private void handelSchemeBack(ClosedCallBackEvent closedCallBackEvent) {
        Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        // Marked before rebuilding so later property changes cache "true" and closing does not
        // prompt.
        isCloseTipWindow = true;
        Page page = getPage(getView());
        Area rowArea = page.findAreaBySign(PAGE_PANEL);
        // The old field signs are kept so initDefaultMemberFromModel can clear the fields the
        // scheme does not cover.
        List<String> needDel = new ArrayList<>(10);
        List<Element> elementList = rowArea.getElementListList();
        for (Element element : elementList) {
            needDel.add(element.getSign());
        }
        needDel.forEach(sign->{
            rowArea.removeElememt(sign);
        });
        createF7Page();
        // createF7Page clears SCHEME_NAME and ALREADY_EXIST_SCHEME, so the scheme's members, name,
        // cache entry and flags are applied only after it.
        String schemeNumber = returnData.get("schemeNumber");
        initDefaultMemberFromModel(schemeNumber,needDel);
        getModel().setValue(SCHEME_NAME, returnData.get("schemeName"));
        getPageCache().put(ALREADY_EXIST_SCHEME, SerializationUtils.toJsonString(returnData));
        getModel().setValue(EXPR_TYPE, getOperationExportFileType());
        getModel().setValue(IS_EXTRACT_DATA, Boolean.valueOf(returnData.get(IS_EXTRACT_DATA)));
        getModel().setValue(IS_CONTAIN_DY_DATA,Boolean.valueOf(returnData.get(IS_CONTAIN_DY_DATA)));
    }

    private void actionSave(Map<String, String> returnData, boolean isSave,boolean isNotAdd) {
        // Placeholder result; it is replaced by the saved object when the save returns one.
        DynamicObject afterSavePlan = BusinessDataServiceHelper.newDynamicObject("bcm_ea_datapushschemdata");
        String opName = isSave?ResManager.loadKDString("保存成功。", "AbstractRptAdjustQueryPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]):
                ResManager.loadKDString("另存为成功", "AbstractRptAdjustQueryPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
        // All writes share one transaction; any throwable marks it for rollback and is rethrown,
        // so a failed insert also undoes the delete.
        try (TXHandle tx = TX.required("bcm_ea_datapushschemdata")) {
            try {
                Object createTimeOld = null;
                // An overwrite keeps the old record's create time (the current time if no record
                // has this number) and deletes that record before inserting the new one.
                if(isNotAdd) {
                    QFilter filter =new QFilter("number", QCP.equals, returnData.get(FIELD_NUMBER));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle("bcm_ea_datapushschemdata","createtime", new QFilter[]{filter});
                    if(null!=plan){
                        createTimeOld = plan.get("createtime");
                    }else{
                        createTimeOld = TimeServiceHelper.now();
                    }
                    DeleteServiceHelper.delete("bcm_ea_datapushschemdata",new QFilter[]{filter});
                }
                DynamicObject newPlan = BusinessDataServiceHelper.newDynamicObject("bcm_ea_datapushschemdata");
                newPlan.set("name", returnData.get("name"));
                newPlan.set(FIELD_NUMBER, returnData.get(FIELD_NUMBER));
                newPlan.set("applyscope", returnData.get("applyscope"));
                newPlan.set("description", returnData.get("description"));
                newPlan.set(MODEL, getModelId());
                newPlan.set("modifier", RequestContext.get().getUserId());
                newPlan.set("modifytime", TimeServiceHelper.now());
                // Overwrites keep the creator passed in returnData; new schemes take the current
                // user.
                String creator = isNotAdd?returnData.get("creator"):RequestContext.get().getUserId();
                newPlan.set("creator", creator);
                Object createTime =  isNotAdd?createTimeOld:TimeServiceHelper.now();
                newPlan.set("createtime",createTime);
                newPlan.set("exprtype","1");
                // Both flags are stored as "1" or "0" strings.
                newPlan.set(IS_EXTRACT_DATA, this.getModel().getDataEntity().getBoolean(IS_EXTRACT_DATA)?"1":"0");
                newPlan.set(IS_CONTAIN_DY_DATA, this.getModel().getDataEntity().getBoolean(IS_CONTAIN_DY_DATA)?"1":"0");
                DynamicObjectCollection coll = newPlan.getDynamicObjectCollection(comDImEntry);
                Map<String,List<String>> mapData = getDims();
                List<String> dims = mapData.get("dims");
                List<String> dimsIdList = mapData.get("dimsIdList");
                // Adds one entry per cached member of each dimension, holding the dimension id,
                // its sorted index as seq, the member id, the range and the pid. A blank pid is
                // stored as 0.
                for (int i = 0; i < dims.size(); i++) {
                    String key = dims.get(i);
                    if (StringUtils.isEmpty(this.getPageCache().get(key))) {
                        continue;
                    }
                    List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache().get(key), List.class);
                    for (Map<String, String> map : list) {
                        String pid = (map.get("pid")==null)?null:map.get("pid").trim();
                        Long mid = Long.valueOf(map.get("id"));
                        int range = Integer.parseInt(map.get(FIELD_SCOPE));
                        DynamicObject entry = new DynamicObject(coll.getDynamicObjectType());
                        entry.set("comdimension", dimsIdList.get(i));
                        entry.set("seq", i);
                        entry.set("commembid", mid);
                        entry.set("range", range);
                        entry.set("pid", StringUtils.isEmpty(pid)?Long.valueOf(0L):pid);
                        coll.add(entry);
                    }
                }
                Object[] result = SaveServiceHelper.save(new DynamicObject[]{newPlan});
                // The saved scheme's summary is cached so the next Save overwrites this scheme.
                if(result!=null && result.length>0){
                    afterSavePlan = (DynamicObject)result[0];
                    Map<String,Object> returnPlan =new HashMap<>(16);
                    returnPlan.put("schemeId",afterSavePlan.getPkValue());
                    returnPlan.put("schemeName",afterSavePlan.getString("name"));
                    returnPlan.put("schemeNumber",afterSavePlan.getString("number"));
                    returnPlan.put("schemeModel",afterSavePlan.getString("model"));
                    returnPlan.put("schemeApplyScope",afterSavePlan.getString("applyscope"));
                    returnPlan.put("schemeDescription",afterSavePlan.getString("description"));
                    returnPlan.put("schemeCreator",afterSavePlan.getString("creator"));
                    returnPlan.put("tablename",afterSavePlan.getString("tablename"));
                    returnPlan.put("exprtype",afterSavePlan.getString("exprtype"));
                    returnPlan.put(IS_EXTRACT_DATA,afterSavePlan.getString(IS_EXTRACT_DATA));
                    returnPlan.put(IS_CONTAIN_DY_DATA,afterSavePlan.getString(IS_CONTAIN_DY_DATA));
                    returnPlan.put("iscontaintitle",afterSavePlan.getString("iscontaintitle"));
                    returnPlan.put("separator",afterSavePlan.getString("separator"));
                    getPageCache().put(ALREADY_EXIST_SCHEME,SerializationUtils.toJsonString(returnPlan));
                }
                getModel().setValue(SCHEME_NAME, returnData.get("name"));
                getView().showSuccessNotification(opName);
                // Cached at once because beforeClosed reads only the cached value.
                isCloseTipWindow = true;
                getPageCache().put("isCloseTipWindow", String.valueOf(isCloseTipWindow));
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }



    private void initDefaultMemberFromModel(String schemeNumber,List<String> needDel) {
        // buildDefaultF7Data has already written each scheme dimension's member list into the page
        // cache. An empty map, because there were no entries or a member was deleted, returns
        // before any field changes.
        Map<String, List<Map<String, String>>> f7data = buildDefaultF7Data(schemeNumber);
        if (f7data.size() < 1) {
            return;
        }
        for(String key : f7data.keySet()){
            if(this.getPageCache().get(key)!=null) {
                List<Map<String, String>> list = (List<Map<String, String>>)SerializationUtils.fromJsonString(this.getPageCache().get(key), List.class);
                StringBuilder sb = new StringBuilder();
                // Each entry is tagged with its dimension key, which dealWithSqlEnvironment
                // requires, and the display text is rebuilt; the list is never empty here, so
                // trimming the last comma is valid.
                for (Map<String, String> map : list) {
                    buildPageViewShowName(sb, map.get(FIELD_NAME), Integer.parseInt(map.get(FIELD_SCOPE)));
                    map.put(DIM_KEY, key);
                }
                this.getPageCache().put(key, SerializationUtils.toJsonString(list));
                this.getModel().setValue(key, sb.substring(0, sb.length() - 1));
                this.getView().updateView(key);
            }
        }
        // Fields from the previous page that the scheme does not mention are blanked along with
        // their cached selections.
        needDel.forEach(sign->{
            if(!f7data.containsKey(sign)){
                this.getPageCache().remove(sign);
                this.getModel().setValue(sign,null);
                this.getView().updateView(sign);
            }
        });
    }

    private Map<String, List<Map<String, String>>> buildDefaultF7Data(String schemeNumber) {
        Map<String, List<Map<String, String>>> f7datas =  new HashMap<>(16);
        List<String> f7keys = getDims().get("dims");
        // The scheme header fields and its member entries, with each entry's dimension number and
        // member model, are loaded in one query.
        String selectProperties = this.getHeadSelector() + "commembentry,commembentry.comdimension,commembentry.comdimension.membermodel,commembentry.comdimension.number,commembentry.commembid,commembentry.range,commembentry.pid,commembentry.commonfield";
        QFilter filter = new QFilter(FIELD_NUMBER,QCP.equals,schemeNumber);
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("bcm_ea_datapushschemdata", selectProperties,filter.toArray());
        DynamicObjectCollection dynamicObjectCollection = plan.getDynamicObjectCollection(comDImEntry);
        for(DynamicObject dd: dynamicObjectCollection){
            DynamicObject dimension = dd.getDynamicObject("comdimension");
            String dimNumber = dimension.getString(FIELD_NUMBER);
            String memberModel = dimension.getString("membermodel");
            // The dimension number is matched to a field key by substring.
            String key = sugarF7Key(dimNumber,f7keys);
            long pid = dd.getLong("pid");
            Long mid = dd.getLong("commembid");
            int range = dd.getInt("range");
            // A nonzero pid looks the member up in bcm_definedpropertyvalue instead of the
            // dimension's member entity. A missing member shows an error and returns an empty map,
            // so nothing is filled in.
            DynamicObject dynamicObject = queryMemberById(memberModel, mid,pid);
            if((dynamicObject == null)){
                String memberName = DimEntityNumEnum.getNameByEntieyNum(memberModel);
                memberName = String.format(ResManager.loadKDString("方案中的%s维度有成员已被删除，请重新设置方案！", "EADataPushBillPlugin_14,", FI_BCM_FORMPLUGIN, new Object[0]),memberName);
                String mes = ResManager.loadKDString(memberName, "EADataPushBillPlugin_10", FI_BCM_FORMPLUGIN,
                        new Object[0]);
                getView().showErrorNotification(mes);
                return new HashMap<>();
            }
            buildF7SaveData(key, queryMemberById(memberModel, mid,pid), f7datas, String.valueOf(range),pid);
            // After each entry, every list gathered so far is written to the page cache, so the
            // cache matches the map when the loop ends.
            Iterator<Map.Entry<String, List<Map<String, String>>>> iterator =f7datas.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String,List<Map<String,String>>> entry = iterator.next();
                String entryKey = entry.getKey();
                if (null != entryKey) {
                    getPageCache().put(entryKey, SerializationUtils.toJsonString(entry.getValue()));
                }
            }
        }
        return f7datas;
    }

    private String sugarF7Key( String dimNumber,List<String> f7keys){
        // Returns the first key that contains the lowercase dimension number, or null.
        String key = null;
        for(String f7key : f7keys){
            if(f7key.contains(dimNumber.toLowerCase(Locale.ENGLISH))){
                key = f7key;
                break;
            }
        }
        return key;
    }

    private String getHeadSelector() {
        // The trailing comma lets buildDefaultF7Data append the entry fields directly.
        return "name,number,applyscope,description,model,modifier,modifytime,creator,createtime,";
    }

    private void buildF7SaveData(String key, DynamicObject member, Map<String, List<Map<String, String>>> f7datas,String range,long pid){
        // Builds the same map shape the picker callback produces, without dimKey, which
        // initDefaultMemberFromModel adds; a pid of 0 becomes an empty string.
        Map<String, String> map = new HashMap<>(16);
        map.put("id", member.getString("id"));
        map.put(FIELD_SCOPE, range);
        map.put(FIELD_NUMBER, member.getString(FIELD_NUMBER));
        map.put(FIELD_NAME, member.getString(FIELD_NAME));
        map.put("pid", pid==0? "":String.valueOf(pid));
        List<Map<String, String>> datas = f7datas.get(key);
        if (datas == null) {
            datas = new ArrayList<>(10);
            datas.add(map);
            f7datas.put(key, datas);
        } else {
            datas.add(map);
        }
    }

    private DynamicObject queryMemberById(String entityName, Object id){
        // Returns only id, number and name of the member in the given entity.
        QFilter filter = new QFilter("id", QCP.equals, id);
        return QueryServiceHelper.queryOne(entityName, "id,number,name", new QFilter[]{filter});
    }

    private DynamicObject queryMemberById(String entityName, Object id,long pid){
        // pid 0 means an ordinary member; otherwise the id is looked up in
        // bcm_definedpropertyvalue and entityName is not used.
        if (pid == 0){
            return queryMemberById(entityName,id);
        }
        QFilter filter = new QFilter("id", QCP.equals, id);
        return QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,number,name", new QFilter[]{filter});
    }

    private boolean checkDimIsEmpty() {
        // Returns true if any required dimension lacks a cached selection. The field text is not
        // checked, which is why propertyChanged drops the cache when a field is emptied.
        boolean result=false;
        for(String dim:mustInputs){
            String value = this.getPageCache().get(dim.toLowerCase(Locale.ENGLISH));
            if(StringUtils.isEmpty(value)){
                result=true;
            }
        }
        return result;
    }

    protected void refreshBillByUserSelect(List<String> dimKeys, Boolean isOnlyLeaf) {
        // A guide-page handler may take over entirely. Otherwise, a missing modelIdCust leaves the
        // model untouched, 0 means using the user's remembered model, and any other value is set
        // as the model directly.
        if(GuidePageUtils.refreshBillByUserSelect4List(dimKeys, this.getView())) {
            return;
        }
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        IFormView view = this.getView();
        FormShowParameter showParam = view.getFormShowParameter();
        Object modelIdCust = showParam.getCustomParam("modelIdCust");
        if(modelIdCust == null) {
            return;
        }
        // equals(0) matches only an Integer zero.
        if (modelIdCust.equals(0)) {
            if(StringUtils.isEmpty(modelId)){
                this.getPageCache().put("KEY_MODEL_ID",null);
                this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_3",
                        FI_BCM_FORMPLUGIN, new Object[0]));
            }else {
                this.getModel().setValue(MODEL,modelId);
                this.getPageCache().put("KEY_MODEL_ID",modelId);
                // Caches model permissions, then loads the user's saved selection for the
                // requested dimension keys; afterCreateNewData passes none, so the member loop
                // does nothing there.
                SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId),this.getApplicationType());
                List<String> dimensions = new ArrayList<>(10);
                for(String key:dimKeys){
                    dimensions.add(UserSelectUtil.getDimensionByKey(key));
                    dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                    dimensions.add(key + ".isleaf");
                }
                String selectFileds = UserSelectUtil.buildOtherSelectFileds(dimensions);
                ApplicationTypeEnum application = ModelUtil.queryApp(getView());
                DynamicObject userSelect =UserSelectUtil.getUserSelectDynamicObject(selectFileds,application);
                if(userSelect==null || !modelId.equals(userSelect.getString(MODEL))){
                    return;
                }
                // Values are set between beginInit and endInit, so they are applied as
                // initialization rather than as user edits.
                this.getModel().beginInit();
                for(String key:dimKeys){
                    Long dimensionId = userSelect.getLong(key);
                    // Each remembered member is skipped when it is unset (0), no longer in the
                    // model, has no permission, or is not a leaf while only leaves are allowed.
                    if(dimensionId==0){
                        continue;
                    }
                    SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                    if(!QueryServiceHelper.exists(dim.getMemberTreefrom(),
                            QFilter.of("model = ? and id = ?", new Object[]{Long.valueOf(modelId), dimensionId}).toArray())){
                        continue;
                    }
                    Map<Long, Integer> permissionMap = SingleMemberF7Util.getAndCacheDimPrem(this.getPageCache(), key,
                            userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel"),
                            userSelect.getLong(UserSelectUtil.getDimensionByKey(key)),modelId);
                    if(PermEnum.NOPERM.getValue() == permissionMap.get(dimensionId).intValue()){
                        continue;
                    }
                    if(isOnlyLeaf&&!userSelect.getBoolean(key +".isleaf")){
                        continue;
                    }
                    this.getModel().setValue(key, dimensionId);
                }
                this.getModel().endInit();
            }
        }else{
            this.getModel().setValue(MODEL, ConvertUtil.convertObjToLong(modelIdCust));
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdCust));
        }
    }

    public List<String> queryDataByDime(SQLBuilder sql ,long modelId,String dime,String memberTree) {
        List<String> numberList =new ArrayList<>(16);
        // If the SQLBuilder has a filter for the dimension (name compared case-insensitively), the
        // values of the first such filter are used. Otherwise every member number of the model's
        // member tree is loaded. Duplicates are removed in both cases.
        List<Pair<String, String[]>> pairs = sql.getFilters().stream().filter(pair -> {
            return dime.equalsIgnoreCase(pair.p1);
        }).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(pairs)) {
            QFilter filter = new QFilter(MODEL, QCP.equals, Long.valueOf(modelId));
            DynamicObject[] list = BusinessDataServiceHelper.load(memberTree, FIELD_NUMBER, new QFilter[]{filter});
            for (DynamicObject entity : list) {
                numberList.add(entity.getString(FIELD_NUMBER));
            }
        }else{
            numberList = Arrays.asList(pairs.get(0).p2);
        }
        return numberList.stream().distinct().collect(Collectors.toList());
    }

    private List<DynamicObject> sortDims(DynamicObjectCollection dyObject) {
        // issysdimension splits preset from custom dimensions. Preset ones follow the sortDims
        // order, and custom ones are sorted by shortnumber ignoring case. For example, Account and
        // Entity with custom shortnumbers "b" and "A" give Entity, Account, A, b.
        List<DynamicObject> undifineDims= dyObject.stream().filter(x-> !(Boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> presetDims = dyObject.stream().filter(x->(Boolean) x.get("issysdimension")).collect(Collectors.toList());
        List<DynamicObject> sortedDims = new ArrayList<>(16);
        for (int i = 0; i < sortDims.size(); i++) {
            for(int j = 0; j < presetDims.size(); j++){
                String number = (String) presetDims.get(j).get("number");
                if (number.toLowerCase(Locale.ENGLISH).equals(sortDims.get(i))) {
                    sortedDims.add(presetDims.get(j));
                }
            }
        }
        // 自定义维度根据短码排序
        List<DynamicObject> sortedUndifineDims = undifineDims.stream().sorted((dim1, dim2) -> {
            return dim1.get("shortnumber").toString().compareToIgnoreCase(dim2.get("shortnumber").toString());
        }).collect(Collectors.toList());
        // 最后的排序
        sortedDims.addAll(sortedUndifineDims);
        return sortedDims;
    }

}
