/*
 * Runs a form for laying out the page (general), row and column dimensions of a working-paper
 * template, and turns the result into area ranges and column definitions for the parent form. Its
 * state lives in the page cache: the row-dimension order, the index of the last row group, the
 * ordered column signs, one serialized column list per type, and each element's chosen members.
 * Each handler reads that state back, changes it and re-renders the dynamic Page. Elements are
 * built in afterCreateNewData, edited through member pickers and a column editor whose results
 * come back through closedCallBack, and rearranged by drag-and-drop in customEvent. On confirm,
 * actionConfirm checks the selections, computes one area per row group, fills row members and
 * columns into the TemplateModel and returns it with a SpreadManager.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.LabelElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntryExt;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimPropEntry;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.WorkPaperEnum;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.formplugin.util.WorkPaperUtil;
import kd.fi.bcm.formplugin.util.WpFormulaUtil;
import kd.fi.bcm.formplugin.workingpaper.model.Column;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

public class TemplatePageSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

    /**
     * Page-cache key for the serialized list of every dimension sign placed on the page.
     * initPageViewPanel adds to it across its three calls, and getDims reads it back for prefix
     * matching of control keys.
     */
    private static final String DIMS = "dims";
    /**
     * 固有常量定义
     */
    private static final String GENERAL = "general";
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String PANEL = "panel";

    /**
     * Cache key that customEvent removes each time it rewrites the row-dimension list during a
     * drop.
     */
    private static final String  ALL = "allPoint";
    /**
     * Cache key for a JSON map from "bcm_"-prefixed row dimension keys to display names, filled by
     * getRowEntry.
     */
    private static final String  ALL_NAME="map";
    /**
     * Cache key for a JSON map from "bcm_"-prefixed row dimension keys to dimension sequence
     * numbers; openMultiF7 also uses it as a field name inside point-entry maps.
     */
    private static final String  ALL_SEQ="seq";


    /**
     * Cache key for the JSON list of candidate row dimensions, which getRowEntry computes only
     * once per page.
     */
    private static final String ROWCACHE = "rowcache";

    /**
     * The value is the index of the last row group rather than a count, so 0 means one group;
     * every loop over groups runs from 0 to this value inclusive.
     */
    private static final String ROWNUM = "rownum";  //行标签组合数量

    /**
     * Cache key for the running column count; addCol uses it to number new col_defined_ signs, and
     * deleteColElement refuses to delete when it is 0.
     */
    private static final String COLNUM = "colnum";

    /**
     * Kept per type as COLADDNUM+type and recomputed in resetColValue as the current column count
     * minus the saved count.
     */
    private static final String COLADDNUM = "coladdnum"; //新增列数

    /**
     * Set by addColInTemplateToList to the template's column count, and reset to 0 whenever the
     * column panel is rebuilt.
     */
    private static final String COLSAVEDNUM = "colsavednum"; //原有列数

    /**
     * Every column element sign starts with this prefix, which is how click, propertyChanged and
     * customEvent tell column elements apart from dimension elements.
     */
    private static final String COLPREFIX= "col_";

    /**
     * Prefix for user-defined column signs; addCol, getPrefix and new-column handling in
     * closedCallBack build keys like col_defined_3 from it.
     */
    private static final String DEFINED= "defined_";

    /**
     * Prefix for preset column signs built from WorkPaperTypeEnum; closedCallBack never treats a
     * callback with this prefix as an added column.
     */
    private static final String PRE= "pre_";


    /**
     * Dimensions that belong to the column side. They are skipped when collecting candidate row
     * dimensions and when enabling drag on general elements.
     */
    private static final Set<String> colnumbers = Sets.newHashSet("entity","process","audittrail","currency");

    /**
     * Suffixed with the work-paper type, so each type keeps its own serialized list of
     * Column4Cache entries and switching types does not mix columns.
     */
    private static final String COL_CACHE_KEY= "col_cache_key";

    /**
     * 相关控件标识
     */


    private static final String TYPE = "type";

    /**
     * The type passed in when the form opened. Template columns are reused only while the current
     * type equals it; any other type starts from preset columns.
     */
    private static final String SAVEDTYPE = "savedtype";  //原有类型

    /**
     * Ordered list of (element sign, header) pairs. It is kept index-aligned with the cached
     * column list, so deletes, renames and drags change both together.
     */
    private static final String COLSIGNS = "colsigns";

    /**
     * Map from each point-entry sign to its (name, entity) pair, built on the first row group in
     * initPageViewPanel and used to rebuild row elements after drags.
     */
    private static final String ROWNAME = "rowname";


    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    private static final String NUMBER = "number";

    private static final String MODEL = "model";

    private static final String ROW_PANEL = "rowpanel";

    private static final String SCOPE = "scope";


    private static final String GENERAL_PANEL = "generalpanel";


    /**
     * Rebinds the control mapping of a Page already cached from an earlier request, so that
     * dynamic controls resolve again; on the very first load no Page exists yet.
     */
    @Override
    public void initialize() {
        super.initialize();
        if (getPage(getView()) != null) {
            getPage(getView()).bindCtrlMapping(getView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_confirm","btnaddf7","btndelf7","btnaddcol","btndelcol","btnresetcol");
    }


    /**
     * Builds the whole page once: the type is stored as the saved type, and the three areas are
     * built from the template in the order general, row, col. The col call depends on the
     * dimension list cached by the first two.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String type = (String) getView().getFormShowParameter().getCustomParam(TYPE);
        getPageCache().put(SAVEDTYPE,type);
        // 初始化Page页面
        Page page = getPage(getView());
        page = page == null ? new Page() : page;
        TemplateModel template = getTemplateModel();
        // 初始化此Page页面零部件
        page.addArea(initPageViewPanel(GENERAL, template, type));
        page.addArea(initPageViewPanel(ROW, template, type));
        page.addArea(initPageViewPanel(COL, template, type));

        //刷新element的样式
        resetElementStyle(page.getAreaList());
        //将page对象放入缓存，并在页面上显示
        setPage(getView(), page);
        // The page has to be rendered before setDefaultValue, because setDefaultValue writes
        // values into controls that the render creates.
        page.updatePage(getView());

        //默认值的初始化
        setDefaultValue(type);
        // setDraggable reads ROWNUM and COLSIGNS, which setDefaultValue and addElement2Col have
        // just cached, so it has to run last.
        setDraggable();
    }


    /**
     * Throws away all column customisation for the current type and rebuilds the preset columns
     * from WorkPaperTypeEnum. Passing null areas forces addElement2Col onto its preset branch,
     * which signs the columns col_pre_0, col_pre_1 and so on.
     */
    private void resetCol() {
        Page page = getPage(getView());
        Area colPanel = page.findAreaBySign("colpanel");
        colPanel.getElementListList().clear();
        IPageCache pageCache = getPageCache();
        String savedType = pageCache.get(SAVEDTYPE);
        String type = pageCache.get(TYPE);


        addElement2Col(null,type,savedType,colPanel,0);
        // With no template columns counted, later additions in resetColValue are all counted as
        // added columns.
        pageCache.put(COLSAVEDNUM,String.valueOf(0));

        // Member names for process, audit trail and currency, fetched once so every column's
        // display text can be built without further queries.
        Map<String, Map<String, Map<String, Object>>> dimInfo = getDimInfo();
        resetElementStyle(page.getAreaList());
        setPage(getView(),page,true);
        page.updatePage(getView());
        setDraggable();

        List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
        int colnum=0;
        List<Column4Cache> columnList= new ArrayList<>(enums.size());
        // Each column's index matches its col_pre_ sign, and useDefault true makes getPrefix
        // choose col_pre_ again on later rebuilds.
        for (WorkPaperTypeEnum typeEnum : enums) {
            Column4Cache column = new Column4Cache(typeEnum.getNumber(),typeEnum.getHeaderName(),
                    colnum,typeEnum.isDisplayChild(),"",typeEnum.getProcessNum(),typeEnum.getAuditTrailNum(),typeEnum.getCurrencyNum(),"",typeEnum.isLoanShow());
            column.setUseDefault(true);
            initDefaultValue4Col(type,"col_pre_"+colnum,column,dimInfo);
            colnum++;
            columnList.add(column);
        }
        // The column count and the cached list replace any previous state, so a later add
        // continues numbering after the preset columns.
        cachLastColIndex(colnum);
        pageCache.put(COL_CACHE_KEY + type, ObjectSerialUtil.toByteSerialized(columnList));
    }

    /**
     * Fixed buttons are handled by the switch; any other click comes from a dynamic element. Its
     * key is matched by prefix against cached dimension signs (opening the member picker) or
     * against col_ (opening the column editor).
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnaddf7":
                addF7();
                return;
            case "btndelf7":
                deleteF7();
                return;
            case "btnaddcol":
                addCol();
                return;
            case "btndelcol":
                deleteColElement();
                return;
            case "btnresetcol":
                resetCol();
                return;
            case "btn_confirm":
                // The type is read from the model, which can differ from the cached TYPE only if
                // the property-change event has not yet run.
                String type = (String) getModel().getValue(TYPE);
                String colCache = getPageCache().get(COL_CACHE_KEY + type);
                List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
                // Confirm needs at least one column because actionConfirm reads the first area and
                // sizes areas from the column count.
                if(cols4Cache==null || cols4Cache.isEmpty()){
                    getView().showTipNotification(ResManager.loadKDString("列维至少选择一个，请先新增列维，再点击确认。",
                            "TemplatePageSettingPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                actionConfirm();
                return;
        }

        List<String> dims = getDims();
        // Row elements carry a group suffix, such as account0, so prefix matching maps them back
        // to their dimension sign account.
        String dim = checkAndGetKey(dims, key);

        if (dim != null) {
            // Flag written before either dialog is opened.
            getPageCache().put("bcm_workingpaper","true");
            openMultiF7(key, dim);
        } else if (key.startsWith(COLPREFIX)){
            // 列维打开弹窗
            getPageCache().put("bcm_workingpaper","true");
            openColEdit(key,false);
        }
    }

    /**
     * Builds a column entry for one area whose dimension pairs are added in the fixed order
     * entity, process, audit trail (only when the model has that dimension) and currency.
     * actionConfirm reads them back with an iterator in the same order, so the order must not
     * change. The entity is always added without a member, and an empty number also yields a null
     * member.
     */
    private ColDimensionEntryExt setColumnInfo(AreaRangeEntry areaRangeEntry,String processNum,String auditTrailNum,String currenyNum) {
        Map<String, DynamicObject> colDyoMap = getColDyo();
        ColDimensionEntryExt colDimensionEntryExt = new ColDimensionEntryExt(areaRangeEntry);
        colDimensionEntryExt.addDimMember(getDimensionByNumber(DimTypesEnum.ENTITY.getNumber(), colDyoMap), null);
        Dimension proDimension = getDimensionByNumber(DimTypesEnum.PROCESS.getNumber(), colDyoMap);
        colDimensionEntryExt.addDimMember(proDimension,StringUtils.isEmpty(processNum)?null:
                getSimpleMemberByNumber(DimTypesEnum.PROCESS.getNumber(), processNum,"bcm_processmembertree", proDimension));
        if(isExistAuditTrailDimension()) {
            Dimension auditDimension = getDimensionByNumber(DimTypesEnum.AUDITTRIAL.getNumber(),colDyoMap);
            colDimensionEntryExt.addDimMember(auditDimension,StringUtils.isEmpty(auditTrailNum)?null:
                    getSimpleMemberByNumber(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailNum,"bcm_audittrialmembertree", auditDimension));
        }
        Dimension currDimension = getDimensionByNumber(DimTypesEnum.CURRENCY.getNumber(),colDyoMap);
        colDimensionEntryExt.addDimMember(currDimension,StringUtils.isEmpty(currenyNum)?null:
                getSimpleMemberByNumber(DimTypesEnum.CURRENCY.getNumber(),currenyNum, "bcm_currencymembertree", currDimension));
        return colDimensionEntryExt;
    }

    /**
     * Returns null when the model has no member with that number, which leaves the column
     * dimension without a member.
     */
    private Member getSimpleMemberByNumber(String dimNumber, String number,String entityNumber, Dimension dimension) {
        String modelNumber = getModelNumber();
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
        if(memberByNumber==null){
            return null;
        }
        Member member = TemplateDimSettingUtil.convertMemberTree2Member(memberByNumber, entityNumber);
        member.setDimension(dimension);
        return member;
    }

    @Override
    public String getModelNumber(){
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * Loads the four column dimensions of the model in one query and memoises the number-to-object
     * map in ThreadCache under a key that includes the model id. Repeated calls inside one
     * request, one per column in actionConfirm, therefore share a single query.
     */
    private Map<String, DynamicObject> getColDyo() {
        return (Map<String, DynamicObject>) ThreadCache.get("setColumnInfo" + getModelId(), () -> {
            List<String> colDimNumbers = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.CURRENCY.getNumber());
            QFilter qFilter = new QFilter(MODEL,"=",Long.valueOf(getModelId()));
            qFilter.and(NUMBER, "in", colDimNumbers);
            Map<String, DynamicObject> map = new HashMap<>(16);
            Arrays.stream(BusinessDataServiceHelper.load("bcm_dimension",
                    "id,number,name,membermodel,dseq", qFilter.toArray())).forEach(dynamicObject -> map.put(dynamicObject.getString(NUMBER), dynamicObject));
            return map;
        });

    }

    /**
     * Returns null when the model lacks that dimension, for example when the map has no
     * audit-trail entry.
     */
    private Dimension getDimensionByNumber(String number, Map<String, DynamicObject> map) {
            DynamicObject dynamicObject = map.get(number);
            if (dynamicObject != null) {
                return TemplateDimSettingUtil.convertDynaObj2Dimension(dynamicObject);
            }
            return null;
    }

    /**
     * Opens the multi-member picker for one element, keyed by the element sign so that
     * closedCallBack can route the result. The dimension is passed by sequence number, looked up
     * case-insensitively from the point entries; if no entry matches, sequence 0 is sent.
     */
    private void openMultiF7(String key, String dim) {
        FormShowParameter para = new FormShowParameter();
        Map<String,Object> params = new HashMap<>();
        int paramvalue = 0;
        List<Map<String,String>> list = getPointEntry();
        for (Map<String, String> map : list) {
            if(dim.equalsIgnoreCase(map.get(NUMBER))){
                paramvalue = Integer.parseInt(map.get(ALL_SEQ));
                break;
            }
        }
        // An element showing no text must not carry stale members, so both its value and its
        // cached member list are cleared before the picker opens.
        if(getValue(key)==null || StringUtils.isEmpty(getValue(key).toString())){
            //set清理值
            setValue(key,null);
            getPageCache().remove(key);
        }
        params.put("dimension",paramvalue+"");
        params.put("sign",key);
        params.put("isUpDownBtn",true);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        params.put("KEY_MODEL_ID",modelId);
        para.setCustomParams(params);
        // The internal-company dimension uses its own picker form; all other dimensions share the
        // base template picker.
        if("InternalCompany".equalsIgnoreCase(dim)){
            para.setFormId("bcm_mulmemberf7_tem_ic");
        }else{
            para.setFormId("bcm_mulmemberf7base_tem");
        }

        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择",
                "TemplatePageSettingPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]),
                QueryDimensionServiceHelper.getDimByDseq(paramvalue,modelId).getString("name")));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        getView().showForm(para);
    }

    /**
     * Appends a new row group. The index is one past the cached last group, and the group gets a
     * separator label plus one element per row dimension, signed with that index. Current values
     * are taken before the page is re-rendered and written back afterwards, because the render
     * recreates the controls. The new group has no entries in the value map, so its elements start
     * empty.
     */
    private void addF7() {
        int number = Integer.parseInt(getPageCache().get(ROWNUM))+1;
        Page page = getPage(getView());
        Area area = page.findAreaBySign(ROW_PANEL);
        Map<String,Object> valueMap = getValueMap(area.getElementListList(),getPageCache());
        LabelElement label = new LabelElement("label"+number,"———————————————————",new LocaleString("15px"));
        area.addElement(label);
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        for (Map<String, String> map : getPointEntry()) {
            // Only point entries whose sign is in the cached row list get an element, so the new
            // group follows the current row-dimension order.
            if(row.contains(map.get("sign"))){
                TextEditElement f7 = new TextEditElement(map.get("name"),map.get("sign")+number,map.get("entity"));
                area.addElement(f7);
            }
        }
        getPageCache().put(ROWNUM, String.valueOf(number));
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        IDataModel model = getModel();
        model.getDataEntity(true);
        setPage(getView(), page);
        page.updatePage(getView());
        setDraggable();
        // The restore covers groups 0 through the new index, writing every row dimension for each
        // group.
        for (int i = 0; i <= number; i++) {
            for (String dim : row) {
                setValue(dim+i,valueMap.get(dim+i));
            }
        }
        getView().updateView(ROW_PANEL);
    }
    

    /**
     * Removes the last row group, including its label and elements. Group 0 is never removed,
     * which keeps at least one row combination.
     */
    private void deleteF7() {
        int number = Integer.parseInt(getPageCache().get(ROWNUM));
        if(number==0){
            getView().showTipNotification(ResManager.loadKDString("至少存在一个行维组合。",
                    "TemplatePageSettingPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        Page page = getPage(getView());
        Area rowArea = page.findAreaBySign(ROW_PANEL);
        List<String> needDel = new ArrayList<>();
        for (Element element : rowArea.getElementListList()) {
            // Elements are matched by the group index at the end of their sign, for example label2
            // and account2 when the last index is 2.
            if(element.getSign().endsWith(number+"")){
                needDel.add(element.getSign());
            }
        }
        needDel.forEach((sign) -> {
            rowArea.removeElememt(sign);
        });
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        // Clearing both the cache entry and the value stops fillBack2TemplateModel and
        // calculateAreas from seeing members of the removed group.
        for (String dim : row) {
            getPageCache().remove(dim+number);
            setValue(dim+number, null);
        }
        getPageCache().put(ROWNUM, String.valueOf(number-1));
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * Opens the column editor in add mode with the next free col_defined_ sign; the column only
     * appears once the editor returns through closedCallBack.
     */
    private void addCol(){
        int colnum = getLastColIndex();
        String key = COLPREFIX + DEFINED + colnum;
        openColEdit(key,true);
    }

    /**
     * Deletes the last column only. Because COLSIGNS and the cached column list are index-aligned,
     * the same index is removed from both, the sign taken from the removed pair identifies the
     * element to drop, and the element's cached column is removed as well.
     */
    public void deleteColElement(){
        IPageCache pageCache = getPageCache();
        int colnum = getLastColIndex();
        String type = pageCache.get(TYPE);
        if(colnum<=0){
            getView().showTipNotification(ResManager.loadKDString("当前不存在可删除的列维成员。","TemplatePageSettingPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]));
            return;
        }
        List<Column4Cache> columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(pageCache.get(COL_CACHE_KEY + type));
        List<Pair<String, String>> colSigns = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COLSIGNS));
        //list出来后删除最后一个元素即可
        Pair<String, String> pair = colSigns.remove(columnList.size() - 1);
        pageCache.put(COLSIGNS,ObjectSerialUtil.toByteSerialized(colSigns));

        columnList.remove(columnList.size()-1);
        pageCache.put(COL_CACHE_KEY + type,ObjectSerialUtil.toByteSerialized(columnList));
        colnum--;

        String sign = pair.p1;
        Page page = getPage(getView());
        Area area = page.findAreaBySign("colpanel");
        area.removeElememt(sign);
        pageCache.remove(sign);
        // The added-columns counter is decremented only when it is above zero, so deleting a
        // template or preset column leaves it at 0.
        int colAddNum = pageCache.get(COLADDNUM+type)==null?0:Integer.parseInt(pageCache.get(COLADDNUM+type));
        if(colAddNum!=0){
            colAddNum--;
            pageCache.put(COLADDNUM+type, String.valueOf(colAddNum));
        }
        cachLastColIndex(colnum);
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(getView(), page);
        page.updatePage(getView());
        setDraggable();
    }

    /**
     * Opens the column editor as a modal. It passes the type, the full column list for that type
     * and, when editing, the serialized column cached under the element key; in add mode the
     * column is sent as an empty string. The element key is also the callback action id.
     */
    private void openColEdit(String key,boolean isAddCol) {
        FormShowParameter parameter = new FormShowParameter();
        String type = getPageCache().get(TYPE);
        parameter.setCustomParam(TYPE, type);
        parameter.setCustomParam("isAddCol", isAddCol);
        parameter.setCustomParam("column", isAddCol?"":getPageCache().get(key));
        parameter.setCustomParam("collist", getPageCache().get(COL_CACHE_KEY + type));
        parameter.setCustomParam("sign", key);
        String modelId = getPageCache().get("KEY_MODEL_ID");
        parameter.setCustomParam("KEY_MODEL_ID",modelId);

        parameter.setFormId("bcm_coldimension");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }

    /**
     * Returns the first cached dimension sign that the key starts with, or null. The order of dims
     * decides the result when one sign is a prefix of another.
     */
    private String checkAndGetKey(List<String> dims, String key) {
        for (String dim : dims) {
            if(key.startsWith(dim)){
                return dim;
            }
        }
        return null;
    }


    /**
     * Commits the layout. After validation it computes one area string per row group, rebuilds the
     * template's area entries from scratch and fills each one's row members. All columns are
     * attached to the first area only, and the column list is stored on sheet 0 for the parent.
     * The template, the spread and the type go back to the parent form, and the form closes.
     */
    private void actionConfirm() {
        if (fillBack2TemplateModel(this, getTemplateModel())) {
            TemplateModel template = getTemplateModel();
            SpreadManager spread = new SpreadManager(null, null);
            String type = (String) getModel().getValue(TYPE);
            String colCache = getPageCache().get(COL_CACHE_KEY + type);
            List<String> areas = calculateAreas(colCache);
            template.getAreaRangeEntries().clear();

            // handleAreaSettingEvent appends area i, and fillBack2RankMember then fills the last
            // area in the list, so the two calls must stay paired in this order.
            for (int i = 0; i < areas.size(); i++) {
                handleAreaSettingEvent(areas.get(i), areas.get(i).split(":")[0], template, spread);
                fillBack2RankMember(i, template);
            }

            List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
            AreaRangeEntry firstArea = template.getAreaRangeEntries().get(0);
            List<Column> columnList= new ArrayList<>(10);
            // Column indexes start at the first area's start column (index 0 of pos2XY is used as
            // the column) and increase by list position, not by the cached colIndex.
            int startColIdx = ExcelUtils.pos2XY(firstArea.getStartPosition())[0];
            int i = 0;
            //先转换number，再存入columnList，同时将旧number和新number的对应关系保存起来，最后更新存在公式的代码
            Map<String,String> changeNumberMap = new HashMap<>(16);
            for (Column4Cache col4Cache : cols4Cache) {
                String header = col4Cache.getHeaderName();
                WorkPaperTypeEnum typeEnum = WorkPaperTypeEnum.getEnumByName(header);
                String oldNumber = col4Cache.getNumber();
                // 自定义模板编码，colnumber拼接上分割符+Workpaper编码
                String number = oldNumber;
                // Columns whose header names a WorkPaperTypeEnum get a new number: for the
                // user-defined type it becomes old@enum, otherwise just the enum number. For
                // example, col_defined_2 under the user-defined type with enum number X becomes
                // col_defined_2@X.
                if (typeEnum != null && type.equals(WorkPaperEnum.USERDEFINED.getNumber())) {
                    number = oldNumber + "@" + typeEnum.getNumber();
                }else if (typeEnum != null) {
                    number = typeEnum.getNumber();
                }
                if(!number.equals(oldNumber)){
                    // Formulas refer to columns as ("number"), so the mapping is stored with the
                    // parentheses and quotes included; this keeps col_1 from matching inside
                    // col_12.
                    changeNumberMap.put("(\""+oldNumber+"\")","(\""+number+"\")");
                }
                String processNum = col4Cache.getProcess();
                String auditTrailNum = col4Cache.getAuditTrial();
                String currencyNum = col4Cache.getCurrency();
                String formula = col4Cache.getFormula();
                ColDimensionEntryExt colDimensionEntryExt = setColumnInfo(firstArea, processNum, auditTrailNum, currencyNum);
                colDimensionEntryExt.setHeader(header);
                colDimensionEntryExt.setIndex(startColIdx+i);
                colDimensionEntryExt.setDisplayChild(col4Cache.getDisplayChild());
                colDimensionEntryExt.setFormula(formula);
                firstArea.addColDimEntryExt(colDimensionEntryExt);

                final Column column = new Column(number, header, startColIdx+i, col4Cache.getDisplayChild(),formula,col4Cache.getLoanShow());
                column.setUseDefault(col4Cache.isUseDefault());
                // setColumnInfo added the pairs as entity, process, optional audit trail,
                // currency, so the iterator is consumed in exactly that order. The audit-trail
                // step is skipped under the same condition that skipped adding it.
                Iterator<Pair<Dimension, Member>> iterator = colDimensionEntryExt.getDimMembers().iterator();
                column.setOrg(iterator.next());
                column.setProcess(iterator.next());
                if(isExistAuditTrailDimension()) {
                    column.setAuditTrial(iterator.next());
                }
                column.setCurrency(iterator.next());
                columnList.add(column);
                i++;
            }
            // Formulas are rewritten only after every column has been numbered, so a formula can
            // refer to a column that appears later in the list.
            if(!changeNumberMap.isEmpty()){
                columnList.forEach(column -> {
                    if(column.hasFormula()){
                        String formula = column.getFormula();
                        for (Map.Entry<String, String> entry : changeNumberMap.entrySet()) {
                            if(formula.contains(entry.getKey())){
                                formula=formula.replace(entry.getKey(),entry.getValue());
                            }
                        }
                        column.setFormula(formula);
                    }
                });
            }
           spread.getBook().getSheet(0).putUserObject("column_list", SerializationUtils.serializeToBase64(columnList)) ;

            // View-point entries are cleared before the template is handed back.
            template.getViewPointDimensionEntries().clear();
            Tuple<TemplateModel, SpreadManager,String> result = Tuple.create(template, spread, (String) getModel().getValue("type"));
            returnDataToParent(result);
            this.getView().close();
        }
    }

    /**
     * Routes dialog results by action id. Column-editor results, for ids starting with
     * col_defined_ or col_pre_, either add a new column element or update an existing one.
     * Member-picker results, for ids matching a dimension sign, become the element's display text
     * and a cached JSON list of members.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        List<String> dims = getDims();
        if(actionId.startsWith(COLPREFIX+DEFINED)|| actionId.startsWith(COLPREFIX+PRE)){
            // step1 列维回调 actionId 获取
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData!=null){
                // element Sign and column Cache
                Pair<String, Column4Cache> pair = (Pair<String, Column4Cache>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                String elementSign = pair.p1;
                Column4Cache newCol = pair.p2;
                // A null pair member means the editor returned nothing usable, and nothing
                // changes.
                if(newCol==null || elementSign==null) {
                    return;
                }
                boolean isAdd = true;
                String type = (String) getModel().getValue(TYPE);
                List<Column4Cache> columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COL_CACHE_KEY + type));
                // A result is treated as new only when its number is not already in the cached
                // list and the action id is a col_defined_ key; editing a preset column always
                // counts as a modification.
                for (Column4Cache column : columnList) {
                    if(column.getNumber().equals(newCol.getNumber())){
                        isAdd=false;
                        break;
                    }
                }
                if (actionId.startsWith(COLPREFIX+PRE)){
                    // 预置列不会新增
                    isAdd=false;
                }
                Page page = getPage(getView());
                Area colArea = page.findAreaBySign("colpanel");
                if(isAdd){
                    // A new column element is signed with the column's own number, and that same
                    // number is appended to COLSIGNS so the sign list stays aligned with the
                    // column list.
                    TextEditElement f7 = new TextEditElement(newCol.getHeaderName(),newCol.getNumber(),null);
                    colArea.addElement(f7);
                    List<Pair<String, String>> colSigns = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COLSIGNS));
                    colSigns.add(Pair.onePair(newCol.getNumber(), newCol.getHeaderName()));
                    getPageCache().put(COLSIGNS,ObjectSerialUtil.toByteSerialized(colSigns));
                    int colnum = getLastColIndex();
                    colnum++;
                    cachLastColIndex(colnum);
                    refreshPage(page);
                    resetColValue(type, newCol, null, elementSign);
                    setDraggable();
                }else {
                    // In modify mode the element keeps its sign; only its label and the header in
                    // the matching COLSIGNS pair change, at the same index, so the order is kept.
                    TextEditElement f7 = (TextEditElement) page.findElementBySign(elementSign);
                    f7.setName(newCol.getHeaderName());
                    List<Pair<String, String>> colSigns = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COLSIGNS));
                    Integer index = null;
                    for (Pair<String, String> colSign : colSigns) {
                        if(colSign.p1.equalsIgnoreCase(elementSign)){
                            index=colSigns.indexOf(colSign);
                        }
                    }
                    if(index!=null){
                        colSigns.remove(index.intValue());
                        colSigns.add(index.intValue(),Pair.onePair(elementSign,newCol.getHeaderName()));
                        getPageCache().put(COLSIGNS,ObjectSerialUtil.toByteSerialized(colSigns));
                    }
                    refreshPage(page);
                    resetColValue(type, null, newCol, elementSign);
                }
            }
        }else if(checkAndGetKey(dims, actionId)!=null){
            // Each returned row is read by position: index 2 is the number, 3 the name, 4 the id
            // and 5 the scope. buildPageViewShowName adds a trailing comma per member, and the
            // last one is cut off below.
            DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if(doc!=null){
                StringBuilder sb = new StringBuilder();
                List<Map<String,String>> list = new ArrayList<>(10);
                for(DynamicObject dot:doc){
                    Map<String,String> map = new HashMap<>();
                    map.put("id",dot.get(4).toString());
                    map.put(SCOPE,dot.get(5).toString());
                    map.put(NUMBER,dot.get(2).toString());
                    map.put("name",dot.get(3).toString());
                    buildPageViewShowName(sb, dot.get(3).toString(), dot.getInt(5));
                    list.add(map);
                }
                //清空
                if(StringUtils.isEmpty(sb.toString())){
                    setValue(actionId, sb.toString());
                    getPageCache().remove(actionId);
                }else{
                    setValue(actionId, sb.substring(0, sb.length() - 1));
                    getPageCache().put(actionId, SerializationUtils.toJsonString(list));
                }
            }
        }
    }



    /**
     * Reacts to edits of three kinds of field: dimension elements (clear the cache when emptied; a
     * scenario change also clears the period element), column elements (restore their display text
     * when cleared by hand), and the type field (rebuild all columns).
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName().toLowerCase(Locale.ENGLISH);
        String newValue = (String) getModel().getValue(key);
        List<String> dims = getDims();
        String dim = checkAndGetKey(dims, key);
        if(dim != null) {
            // 维度值清空时移除缓存
            if(StringUtils.isEmpty(newValue)){
                getPageCache().remove(key);
            }
            // 场景变化时关联清理期间
            if (key.equalsIgnoreCase(DimEntityNumEnum.SCENARIO.getNumber())) {
                Page page  = getPage(this.getView());
                if (page != null) {
                    // The period element is cleared only if it is on the page, and its cache entry
                    // is overwritten with null so that confirm requires a new period choice.
                    String sign = DimTypesEnum.PERIOD.getNumber().toLowerCase(Locale.ENGLISH);
                    if (page.findElementBySign(sign) != null) {
                        getModel().setValue(sign, null);
                        getPageCache().put(sign, null);
                        getView().updateView(sign);
                    }
                }
            }
        }else if(key.startsWith(COLPREFIX)){
            // 列维被清空时，按缓存的列信息恢复显示值
            if("".equals(newValue)){
                Map<String, List<String>> dimNumAndFiels = new HashMap<>();
                dimNumAndFiels.put(DimTypesEnum.PROCESS.getNumber(), Arrays.asList("number", "name"));
                if(MemberReader.isExistAuditTrailDimension(getCurModelNumber())) {
                    dimNumAndFiels.put(DimTypesEnum.AUDITTRIAL.getNumber(), Arrays.asList("number", "name"));
                }
                dimNumAndFiels.put(DimTypesEnum.CURRENCY.getNumber(), Arrays.asList("number", "name"));
                Map<String, Map<String, Map<String, Object>>> dimInfo = QueryDimensionServiceHelper.getDimMemberInfoMap(template.getModelId(), dimNumAndFiels, false);

                Column4Cache column = (Column4Cache) ObjectSerialUtil.deSerializedBytes(getPageCache().get(key));
                String type = getPageCache().get(TYPE);
                String colValue = getColChineseValue(type, column, dimInfo);
                setValue(key, colValue);
                getView().updateView(key);
            }
        }else if(TYPE.equals(key)){
            typeChanged(newValue);
        }
    }

    /**
     * Rebuilds the column panel for a new type. Template columns come back only when the new type
     * equals the saved type; otherwise addElement2Col falls back to presets. The column cache for
     * the new type is nulled first so resetColValue rebuilds it, and TYPE is cached only
     * afterwards.
     */
    private void typeChanged(String newValue) {
        Page page = getPage(getView());
        Area colPanel = page.findAreaBySign("colpanel");
        colPanel.getElementListList().clear();
        List<AreaRangeEntry> areaEntry = getTemplateModel().getAreaRangeEntries();
        String savedType = getPageCache().get(SAVEDTYPE);
        addElement2Col(areaEntry,newValue,savedType,colPanel,0);
        getPageCache().put(COLSAVEDNUM,String.valueOf(0));

        resetElementStyle(page.getAreaList());
        setPage(getView(), page);
        page.updatePage(getView());
        getPageCache().put(COL_CACHE_KEY + newValue,null);
        resetColValue(newValue,null,null,null);
        getPageCache().put(TYPE,newValue);
    }

    /**
     * Appends one member's display text with a trailing comma: just the name for range VALUE_10,
     * otherwise the name, a connecting word and the range name. Callers strip the final comma.
     */
    private void buildPageViewShowName(StringBuilder sb, String name, int val) {

        if (RangeEnum.getRangeByVal(val) == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        }else{
            sb.append(name).append(ResManager.loadKDString("的", "TemplatePageSettingPlugin_6",
                    FI_BCM_FORMPLUGIN, new Object[0])).append(RangeEnum.getRangeByVal(val).getName())
                    .append(",");
        }


    }


    /**
     * Builds one panel area, signed item plus "panel". The general panel holds page dimensions and
     * then view-point dimensions not already present; the row panel holds one group of row
     * elements per template area (at least one); the column panel is delegated to addElement2Col.
     * Every dimension sign added is appended to the cached DIMS list.
     */
    private Area initPageViewPanel(String item, TemplateModel template, String type) {
        Area area = new Area(item + PANEL);
        area.setShowLabel(true);
        List<String> dims = getDims();
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();
        LocaleString width = new LocaleString("35%");
        //行列维初始化
        switch (item) {
        case GENERAL:
            List<PageDimensionEntry> dimensions = template.getPageDimensionEntries();
            for (PageDimensionEntry entry : dimensions) {
                Dimension dim = entry.getDimension();
                TextEditElement f7 = new TextEditElement(dim.getName(), dim.getNumber().toLowerCase(Locale.ENGLISH),
                        dim.getDataEntityNumber());
                f7.setLabelWidth(width);
                area.addElement(f7);
                // Signs are lowercased so that later prefix matching against control keys works
                // whatever the case of the dimension number.
                dims.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
            }

            //处理影响维的处理，contains过滤
            for (ViewPointDimensionEntry entry : template.getViewPointDimensionEntries()) {
                Dimension dim = entry.getDimension();
                if (!dims.contains(dim.getNumber().toLowerCase(Locale.ENGLISH))) {
                    TextEditElement f7 = new TextEditElement(dim.getName(), dim.getNumber().toLowerCase(Locale.ENGLISH),
                            dim.getDataEntityNumber());
                    f7.setLabelWidth(width);
                    area.addElement(f7);
                    dims.add(dim.getNumber().toLowerCase(Locale.ENGLISH));
                }
            }
            break;
        case ROW:
            // A template with no areas still gets one row group, group 0.
            int areasize = areas.isEmpty() ? 1 : areas.size();
            Map<String, Pair<String, String>> rowName = Maps.newHashMap();
            for (int i = 0; i < areasize; i++) {
                // A separator label goes before every group after the first, which is why deleteF7
                // removes label<n> along with the elements.
                if (i != 0) {
                    LabelElement label = new LabelElement("label" + i, "———————————————————",
                            new LocaleString("15px"));
                    area.addElement(label);
                }
                String suffix = i + "";
                for (Map<String, String> map : getPointEntry()) {
                    // rowName is filled from all point entries, not only row ones, so a general
                    // dimension dragged into the row panel later can still be rebuilt by name.
                    if (i == 0) {
                        rowName.put(map.get("sign"), Pair.onePair(map.get("name"), map.get("entity")));
                    }
                    if (ROW.equals(map.get(PANEL))) {
                        TextEditElement f7 = new TextEditElement(map.get("name"), map.get("sign") + suffix,
                                map.get("entity"));
                        f7.setLabelWidth(width);
                        area.addElement(f7);
                        dims.add(map.get(NUMBER).toLowerCase(Locale.ENGLISH));
                    }
                }
            }

            getPageCache().put(ROWNAME, ObjectSerialUtil.toByteSerialized(rowName));
            break;
        case COL:
            // Type and saved type are equal here, so template columns are used when the template
            // has areas.
            addElement2Col(areas,type,type,area,0);
            break;
        default:
            break;
        }

        getPageCache().put(DIMS, ObjectSerialUtil.toByteSerialized(dims));
        return area;
    }

    /**
     * @param colNum 列维初始化的那一列对应的index
     */
    private void addElement2Col(List<AreaRangeEntry> areas, String type, String savedType, Area colPanel, int colNum) {
        List<Pair<String, String>> signs = new ArrayList<>();
        if(areas!=null && areas.size()!=0 && type.equals(savedType)){
            String customParam = (String) getView().getFormShowParameter().getCustomParam("columns");
            List<ColDimensionEntryExt> cols = areas.get(0).getColDimEntriesExt();

            // A serialized Column list passed in by the caller takes precedence over the stored
            // template columns; each one is rebuilt through setColumnInfo so the dimension pairs
            // follow the usual order.
            if(customParam!=null){
                List<Column> columns = (List<Column>) ObjectSerialUtil.deSerializedBytes(customParam);
                AreaRangeEntry firstArea = areas.get(0);
                //以传入的数据列信息刷新区域的列维
                firstArea.getColDimEntriesExt().clear();
                for (Column col : columns) {
                    col.getOrg();
                    Pair<Dimension, Member> auditTrial = col.getAuditTrial();
                    Pair<Dimension, Member> process = col.getProcess();
                    Pair<Dimension, Member> currency = col.getCurrency();
                    String processNum = process.p2==null?null:process.p2.getNumber();
                    String auditTrailNum=null;
                    if(auditTrial!=null) {
                        auditTrailNum = auditTrial.p2 == null ? null : auditTrial.p2.getNumber();
                    }
                    String currenyNum = currency.p2==null?null:currency.p2.getNumber();
                    ColDimensionEntryExt colDimensionEntryExt = setColumnInfo(firstArea, processNum, auditTrailNum, currenyNum);
                    colDimensionEntryExt.setHeader(col.getHeaderName());
                    colDimensionEntryExt.setIndex(col.getColIndex());
                    colDimensionEntryExt.setDisplayChild(col.getDisplayChild());
                    colDimensionEntryExt.setFormula(col.getFormula());
                    colDimensionEntryExt.setLoanShow(col.getLoanShow()==null?false:col.getLoanShow().booleanValue());
                    colDimensionEntryExt.setNumber(col.getNumber());
                    colDimensionEntryExt.setUseDefault(col.isUseDefault());
                    firstArea.addColDimEntryExt(colDimensionEntryExt);
                }
            }
            // Signs follow the sorted order, so the nth column always gets index n no matter what
            // number it had been saved under.
            ColDimensionEntryExt.sortCols(cols);
            Map<String,String> numberChangeMap = new HashMap<>(16);
            for (ColDimensionEntryExt col : cols) {
                //这里已经排好序了
                String sign = getPrefix(type,col.isUseDefault())+colNum;
                TextEditElement f7 = new TextEditElement(col.getHeader(),sign,null);
                signs.add(Pair.onePair(sign,col.getHeader()));
                colPanel.addElement(f7);
                String oldNumber = col.getNumber();
                // User-defined columns whose saved number differs from their new positional sign
                // are renumbered. For example, after sorting, saved col_defined_3 in position 1
                // becomes col_defined_1, and formulas citing ("col_defined_3") are rewritten to
                // match.
                if(oldNumber.startsWith(COLPREFIX+DEFINED) && !sign.equals(oldNumber)){
                    numberChangeMap.put("(\""+oldNumber+"\")","(\""+sign+"\")");
                    col.setNumber(sign);
                }
                colNum++;
            }
            if(!numberChangeMap.isEmpty()){
                cols.forEach((entryExt)->{
                    if(StringUtils.isNotEmpty(entryExt.getFormula())){
                        String formula = replaceNumbers(entryExt.getFormula(), numberChangeMap);
                        entryExt.setFormula(formula);
                    }
                });
            }
        }else{
            List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
            for (WorkPaperTypeEnum typeEnum : enums) {
                String sign = "col_pre_"+colNum;
                TextEditElement f7 = new TextEditElement(typeEnum.getHeaderName(),sign,null);
                signs.add(Pair.onePair(sign,typeEnum.getHeaderName()));
                colPanel.addElement(f7);
                colNum++;
            }
        }
        getPageCache().put(COLSIGNS,ObjectSerialUtil.toByteSerialized(signs));
    }

    /**
     * Rewrites every key occurrence in one left-to-right pass, and replaced text is never scanned
     * again. With col_defined_2 to col_defined_1 and col_defined_1 to col_defined_0,
     * ("col_defined_2") ends as ("col_defined_1"); sequential String.replace calls could shift it
     * on to col_defined_0. Keys include the closing quote and parenthesis, so no key is a prefix
     * of another.
     */
    private String replaceNumbers(String formula, Map<String, String> changeMap) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        outer:
        while (i < formula.length()) {
            for (Map.Entry<String, String> entry : changeMap.entrySet()) {
                if (formula.startsWith(entry.getKey(), i)) {
                    sb.append(entry.getValue());
                    i += entry.getKey().length();
                    continue outer;
                }
            }
            sb.append(formula.charAt(i));
            i++;
        }
        return sb.toString();
    }

    /**
     * The user-defined type always uses col_defined_; other types use col_pre_ for preset
     * (useDefault) columns and col_defined_ for the rest.
     */
    private String getPrefix(String type,boolean isUseDefault) {
        String pre;
        if(type.equals(WorkPaperEnum.USERDEFINED.getNumber())){
            pre = COLPREFIX+DEFINED;
        }else {
            if (isUseDefault) {
                pre = COLPREFIX + PRE;
            } else {
                pre = COLPREFIX + DEFINED;
            }
        }
        return pre;
    }

    /**
     * Creates controls for dynamic elements on demand. Text-edit elements get a TextEdit bound to
     * this model and view; all except the process element also get this plugin as click listener,
     * so clicking them opens a picker. The model id is cached each time for the pickers to use.
     * Other element kinds build their own control.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        //动态获取控件
        super.onGetControl(e);
        String ctrlKey = e.getKey();
        if (getPage(getView()) != null) {
            Element c = getPage(getView()).findElementBySign(ctrlKey);
            if (c != null && TextEditElement.class.isAssignableFrom(c.getClass())) {
                 if(ctrlKey.equals(DimTypesEnum.PROCESS.getNumber())){
                     TextEdit edit = new TextEdit();
                     edit.setKey(ctrlKey);
                     edit.setModel(getModel());
                     edit.setView(getView());
                     e.setControl(edit);
                 }else {
                     TextEdit edit = new TextEdit();
                     edit.setKey(ctrlKey);
                     edit.setModel(getModel());
                     edit.setView(getView());
                     edit.addClickListener(this);
                     e.setControl(edit);
                     getPageCache().put("KEY_MODEL_ID",String.valueOf(getTemplateModel().getModelId()));
                 }
            } else if (c != null) {
                e.setControl(c.getControl(getView()));
            }
        }
    }

    /**
     * Delegates to WorkPaperTemplatePlugin for the point entries (sign, name, entity, number,
     * panel, seq) of the current template.
     */
    private List<Map<String, String>> getPointEntry() {
        return WorkPaperTemplatePlugin.getPointEntry(this,getTemplateModel());
    }

    /**
     * Fills initial member selections from the template: page dimensions, then view-point
     * dimensions not already among them, then each area's row dimensions under that area's group
     * suffix. After that it initialises the columns, stores the type in both model and cache, and
     * sets ROWNUM to the last group index.
     */
    private void setDefaultValue(String type) {
        TemplateModel template = getTemplateModel();
        List<PageDimensionEntry> dimensions = template.getPageDimensionEntries();
        List<String> dims = new ArrayList<>(dimensions.size());
        for (PageDimensionEntry entry : dimensions) {
            Dimension dim = entry.getDimension();
            dims.add(dim.getNumber());
            List<Member> members = entry.getMembers();
            // Page-dimension signs are lowercased to match the element signs created in
            // initPageViewPanel.
            initDefaultValue(dim.getNumber().toLowerCase(Locale.ENGLISH),
                    getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
        }

        // 不在页面维中的影响维度也初始化默认值
        for(ViewPointDimensionEntry entry:template.getViewPointDimensionEntries()){
            Dimension dim = entry.getDimension();
            if(!dims.contains(dim.getNumber())){
                List<Member> members = Lists.newArrayList(entry.getMember());
                initDefaultValue(dim.getNumber().toLowerCase(Locale.ENGLISH),
                        getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
            }
        }

        List<AreaRangeEntry> entries = template.getAreaRangeEntries();
        int num = entries.isEmpty() ? 0 : entries.size();
        for (int i = 0; i < num; i++) {
            String suffix = i + "";
            List<RowDimensionEntry> temp = entries.get(i).getRowDimEntries();
            for (RowDimensionEntry entry : temp) {
                Dimension dim = entry.getDimension();
                List<Member> members = entry.getMembers();
                initDefaultValue(dim.getNumber().toLowerCase(Locale.ENGLISH) + suffix,
                        getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim.getNumber())), members);
            }
        }

        resetColValue(type,null,null,null);

        setValue(TYPE, type);
        IPageCache pageCache = getPageCache();
        pageCache.put(TYPE, type);
        //初始化行维段的个数
        pageCache.put(ROWNUM, entries.isEmpty() ? "0" : String.valueOf(num - 1));
    }

    /**
     * Shows a stored member selection on one element and caches it as JSON (id, scope, number,
     * name per member), the same shape closedCallBack writes. Members are fetched in one batch by
     * number; each member must be found and the list must be non-empty, since the final comma is
     * trimmed with substring.
     */
    private void initDefaultValue(String sign, String entity, List<Member> members) {
        StringBuilder sb = new StringBuilder();
        List<Map<String, String>> li = new ArrayList<>(members.size());
        List<String> numbers = new ArrayList<>(members.size());
        //收集成员编码，用于批量查询
        for (int i = 0; i < members.size(); i++) {
            numbers.add(members.get(i).getNumber());
        }
        //批量查询
        Map<String, DynamicObject> dimMembers = QueryDimensionServiceHelper
                .getMemberMapByNumber(getTemplateModel().getModelId(), numbers, entity);
        for (int i = 0; i < members.size(); i++) {
            DynamicObject obj = dimMembers.get(members.get(i).getNumber());
            long id = obj.getLong("id");
            String name = obj.getString("name");
            buildPageViewShowName(sb, name, members.get(i).getScope());
            Map<String, String> m = new HashMap<>();
            m.put("id", String.valueOf(id));
            m.put(SCOPE, String.valueOf(members.get(i).getScope()));
            m.put(NUMBER, obj.getString(NUMBER));
            m.put("name", obj.getString("name"));
            li.add(m);
        }

        // The trimmed display text is wrapped in a one-element array before setValue.
        Object[] ids = {sb.substring(0, sb.length() - 1)};
        setValue(sign, ids);
        getPageCache().put(sign, SerializationUtils.toJsonString(li));
    }

    /**
     * Writes a column's display text to its element and caches the serialized column under the
     * element sign, which openColEdit later sends to the editor.
     */
    private void initDefaultValue4Col(String type,String sign, Column4Cache column,Map<String, Map<String, Map<String, Object>>> dimInfo) {
        String colValue = getColChineseValue(type,column,dimInfo);
        setValue(sign,colValue);
        getPageCache().put(sign,ObjectSerialUtil.toByteSerialized(column));
    }

    /**
     * Returns the text shown for a column. A column with a formula shows the formula translated by
     * WpFormulaUtil against the cached column list, or against a list built from the template's
     * first area when no cache exists yet. Otherwise it shows the comma-joined names of its
     * process, audit trail and currency members, skipping those not found in dimInfo.
     */
    private String getColChineseValue(String type,Column4Cache column,Map<String, Map<String, Map<String, Object>>> dimInfo) {
        StringBuilder sb = new StringBuilder();
        if(StringUtils.isNotEmpty(column.getFormula())){
            List<Column4Cache> columnList = new ArrayList<>();
            if(getPageCache().get(COL_CACHE_KEY + type)!=null){
                columnList = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COL_CACHE_KEY + type));
            }else{
                List<ColDimensionEntryExt> colDims = getTemplateModel().getAreaRangeEntries().get(0).getColDimEntriesExt();
                int i = 0;
                for (ColDimensionEntryExt colDim : colDims) {
                    Column4Cache column4Cache = new Column4Cache(colDim.getNumber(), colDim.getHeader(), i, colDim.getDisplayChild(), "", "", "", "", colDim.getFormula(),colDim.getLoanShow());
                    columnList.add(column4Cache);
                    i++;
                }
            }
            return WpFormulaUtil.transFormula2Chinese(column.getFormula(),columnList);
        }
        if(!StringUtils.isEmpty(column.getProcess())){
            sb.append(dimInfo.get(DimTypesEnum.PROCESS.getNumber()).get(column.getProcess()).get("name")).append(',');
        }
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
        if(existAuditTrailDimension && !StringUtils.isEmpty(column.getAuditTrial())){
            Map<String, Map<String, Object>> stringMapMap = dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber());
            if(stringMapMap!=null){
                Map<String, Object> map = dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber()).get(column.getAuditTrial());
                if(map!=null){
                    sb.append(dimInfo.get(DimTypesEnum.AUDITTRIAL.getNumber()).get(column.getAuditTrial()).get("name")).append(',');
                }
            }
        }
        if(!StringUtils.isEmpty(column.getCurrency())){
            Map<String, Map<String, Object>> stringMapMap = dimInfo.get(DimTypesEnum.CURRENCY.getNumber());
            if(stringMapMap!=null){
                Map<String, Object> map = dimInfo.get(DimTypesEnum.CURRENCY.getNumber()).get(column.getCurrency());
                if(map!=null){
                    sb.append(dimInfo.get(DimTypesEnum.CURRENCY.getNumber()).get(column.getCurrency()).get("name"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * Builds or updates the cached column list for a type. Without a cache it loads template
     * columns (only for the saved type) or falls back to presets. With a cache it appends newCol
     * as col_defined_<size>, swaps in modifyCol where numbers match, and records how many columns
     * were added beyond the saved count. The column count and the list are written back in both
     * cases.
     */
    private void resetColValue(String type,Column4Cache newCol,Column4Cache modifyCol,String elementSign) {
        Map<String, Map<String, Map<String, Object>>> dimInfo = getDimInfo();
        Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> dimMaps = getDimMap();
        IPageCache pageCache = getPageCache();
        List<Column4Cache> columnList=new ArrayList<>();
        int colnum=0;
        if(pageCache.get(COL_CACHE_KEY + type)==null) {
            if(type.equals(getPageCache().get(SAVEDTYPE))){
                //原有模板，将原有模板里面的序号获取出来，放进去即可
                addColInTemplateToList(type, dimMaps, columnList);
                for (Column4Cache column : columnList) {
                    //原有模板列序号设置
                    String prefix = getPrefix(type, column.isUseDefault());
                    initDefaultValue4Col(type,prefix+colnum,column,dimInfo);
                    colnum++;
                }
            }
            if(columnList.isEmpty()) {
                List<AreaRangeEntry> areas = template.getAreaRangeEntries();
                // Presets are used for a non-user-defined type when there are no areas, when the
                // first area has columns (so none of them could be loaded), or when the type is
                // not the saved one. A user-defined type with no template columns keeps an empty
                // list.
                if((areas.isEmpty() || !areas.get(0).getColDimEntriesExt().isEmpty() || !type.equals(getPageCache().get(SAVEDTYPE))) && !type.equals(WorkPaperEnum.USERDEFINED.getNumber())){
                    List<WorkPaperTypeEnum> enums = WorkPaperTypeEnum.getList(type);
                    for (WorkPaperTypeEnum typeEnum : enums) {
                        Column4Cache column = new Column4Cache(typeEnum.getNumber(), typeEnum.getHeaderName(),
                                colnum, typeEnum.isDisplayChild(), "", typeEnum.getProcessNum(), typeEnum.getAuditTrailNum(), typeEnum.getCurrencyNum(), "",typeEnum.isLoanShow());
                        column.setUseDefault(true);
                        initDefaultValue4Col(type, "col_pre_" + colnum, column, dimInfo);
                        colnum++;
                        columnList.add(column);
                    }
                }
            }
        }else{
            columnList= (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COL_CACHE_KEY + type));
            colnum = columnList.size();
            // COLSAVEDNUM must already be cached on this path; afterCreateNewData, resetCol and
            // typeChanged all set it before a column cache exists.
            int savedColnum = Integer.parseInt(pageCache.get(COLSAVEDNUM));
            if(newCol!=null){
                initDefaultValue4Col(type,"col_defined_"+colnum,newCol,dimInfo);
                colnum++;
                columnList.add(newCol);
            }
            List<Column4Cache> temp = new ArrayList<>();
            if(modifyCol!=null && elementSign!=null){
                // A cached entry is replaced if its number equals either the edited column's
                // number or the enum number derived from it, so renumbered columns still match.
                WorkPaperTypeEnum typeEnum = WorkPaperUtil.getWorkPaperTypeEnum(modifyCol);
                String modifyNumer = typeEnum != null ? typeEnum.getNumber() : modifyCol.getNumber();
                for (Column4Cache cache : columnList) {
                    if (Arrays.asList(modifyNumer, modifyCol.getNumber()).contains(cache.getNumber())) {
                        initDefaultValue4Col(type,elementSign, modifyCol, dimInfo);
                        temp.add(modifyCol);
                    }else {
                        temp.add(cache);
                    }
                }
                columnList = temp;
            }
            // For example, a template with 3 saved columns plus one added gives 4 - 3 = 1.
            pageCache.put(COLADDNUM+type, String.valueOf(colnum-savedColnum));
        }
        cachLastColIndex(colnum);
        pageCache.put(COL_CACHE_KEY + type,ObjectSerialUtil.toByteSerialized(columnList));
    }



    /**
     * Returns 0 when no count has been cached yet.
     */
    private int getLastColIndex(){
        int colIndex = 0;
        if(getPageCache().get(COLNUM)!=null){
            colIndex = Integer.parseInt(getPageCache().get(COLNUM));
        }
        return colIndex;
    }

    private void cachLastColIndex(int colIndex){
        getPageCache().remove(COLNUM);
        getPageCache().put(COLNUM, Integer.toString(colIndex));
    }

    /**
     * Marks the panels and elements that can take part in drag-and-drop: the general and row
     * panels accept drops, every row element in every group is draggable, general dimension
     * elements are draggable unless they are row or column-side dimensions, and every column
     * element is draggable. It expects ROW, ROWNUM and COLSIGNS in the cache.
     */
    private void setDraggable() {
        getControl(GENERAL_PANEL).setDroppable(true);
        getControl(ROW_PANEL).setDroppable(true);
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        int number = Integer.parseInt(getPageCache().get(ROWNUM));
        for (int i = 0; i <= number; i++) {
            String temp = i+"";
            for (String f7key : row) {
                getControl(f7key+temp).setDraggable(true);
                getControl(f7key+temp).setDroppable(true);
            }
        }
        List<String> dims = getDims();
        dims.forEach((e)->{
            if(!row.contains(e) && !colnumbers.contains(e)){
                getControl(e).setDraggable(true);
                getControl(e).setDroppable(true);
            }
        });

        List<Pair<String, String>> colSigns = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(COLSIGNS));
        for (Pair<String, String> sign : colSigns) {
            getControl(sign.p1).setDraggable(true);
            getControl(sign.p1).setDroppable(true);
        }
    }

    /**
     * Maps a drop sign to its panel sign. Panel signs map to themselves, element signs to their
     * area's sign, and an unknown sign is returned unchanged.
     */
    private String getPanelForSign(String sign){
        if(GENERAL_PANEL.equals(sign) || ROW_PANEL.equals(sign) || "colpanel".equals(sign)){
            return sign;
        }
        Element element = getPage(getView()).findElementBySign(sign);
        if(element!=null && element.getArea()!=null){
            return element.getArea().getSign();
        }else{
            return sign;
        }
    }

    /**
     * Handles "drop" events, whose arguments hold target and source signs. Column drags are
     * reordered separately, and non-column sources dropped on columns are ignored. Drags within
     * the row area only reorder the row dimensions. Otherwise a dimension moves between the
     * general and row panels, the row list is updated and the affected panel is rebuilt with its
     * values carried over.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        List<String> dims = getDims();
        String name = e.getEventName();
        if ("drop".equals(name)) {
            String[] msg = translateMessage(e.getEventArgs());
            String target = msg[0];
            String source = msg[1];
            // 列维拖动单独处理
            if(source.contains(COLPREFIX)){
                dragColElement(target,source);
                return;
            }else {
                if(target.startsWith(COLPREFIX)){
                    // 非列维元素拖到列维上不处理
                    return;
                }
            }
            if (checkIsRowpanel(msg)) {
                dragRowElement(target,source);
                return;
            }
            String targetPanel = getPanelForSign(target);
            String sourcepanel = getPanelForSign(source);
            // From here source is the bare dimension sign (account, not account0), which the
            // element-prefix matching and the per-group removal below depend on.
            source = checkAndGetKey(dims, msg[1]);
            List<String> row = new ArrayList<>((List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW)));
            //在通用维度内拖拽,不支持
            if(targetPanel.equals(sourcepanel)){
                getView().showTipNotification(ResManager.loadKDString("通用维不支持内部拖拽。", "TemplatePageSettingPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
                return;
            }
            //移动到通用维度，说明从行维度拖出来
            if(targetPanel.startsWith(GENERAL)){
                // Moving the only row dimension out would leave row groups with no dimension, so
                // it is refused.
                if(row.size()==1){
                    getView().showTipNotification(ResManager.loadKDString("行维至少保留一个维度。", "TemplatePageSettingPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
                    return;
                }
                row.remove(source);
            }
            getPageCache().put(ROW, ObjectSerialUtil.toByteSerialized(row));
            getPageCache().remove(ALL);
            Page page = getPage(getView());
            Area sourceArea = page.findAreaBySign(sourcepanel);
            List<Element> needMove = new ArrayList<>();
            for (Element element : sourceArea.getElementListList()) {
                // Elements are collected before removal; the first match supplies the name and
                // entity for the element created in the target panel.
                if(element.getSign().startsWith(source)){
                    needMove.add(element);
                }
            }
            int number = Integer.parseInt(getPageCache().get(ROWNUM));
            if(sourcepanel.equals(ROW_PANEL)){
                for (int i = 0; i <= number ; i++) {
                    String suffix = String.valueOf(i);
                    sourceArea.removeElememt(source+suffix);
                }
            }else{
                sourceArea.removeElememt(source);
            }

            Area targetarea = page.findAreaBySign(targetPanel);

            // Values of the target panel are captured before it is cleared, so rebuilt row
            // elements keep their members.
            Map<String,Object> valueMap = getValueMap(targetarea.getElementListList(),getPageCache());

            TextEditElement element = (TextEditElement) needMove.get(0);
            String addSign=null;
            List<String> newitems = new ArrayList<>();
            if (targetPanel.equals(GENERAL_PANEL)) {
                // The row element's sign minus its last character gives the general sign, for
                // example account0 becomes account; the moved dimension starts empty in the
                // general panel.
                TextEditElement f7 = new TextEditElement(element.getName(), element.getSign().substring(0, element.getSign().length() - 1), element.getEntity());
                targetarea.addElement(f7);
                addSign = f7.getSign();
                //清理原行维各组的值
                for (int i = number; i >= 0; i--) {
                    getPageCache().remove(source+i);
                    setValue(source+i,null);
                }
                getPageCache().remove(source);
            }else{
                // The dimension is inserted before the row dimension whose sign the target starts
                // with; a drop on the panel itself finds no index and appends it.
                int targetindex = -1;
                for (int i = 0; i < row.size(); i++) {
                    if(target.startsWith(row.get(i))){
                        targetindex=i;
                    }
                }
                if(targetindex>=0){
                    row.add(targetindex,source);
                }else{
                    row.add(source);
                }
                getPageCache().put(ROW, ObjectSerialUtil.toByteSerialized(row));
                getPageCache().remove(ALL);
                Map<String, Pair<String, String>> rowName = (Map<String, Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROWNAME));
                targetarea.getElementListList().clear();
                // The row panel is rebuilt for every group with the new order, reusing rowName for
                // labels and valueMap for each element's earlier members.
                for (int i = 0; i <= number; i++) {
                    if(i!=0){
                        LabelElement label = new LabelElement("label" + i, "———————————————————",
                                new LocaleString("15px"));
                        targetarea.addElement(label);
                        newitems.add("label"+i);
                    }
                    for (String rowNumber : row) {
                        TextEditElement ele = new TextEditElement(rowName.get(rowNumber).p1, rowNumber+i, rowName.get(rowNumber).p2);
                        ele.setValue(getPageCache(),valueMap.get(rowNumber+i));
                        targetarea.addElement(ele);
                        newitems.add(rowNumber+i);
                    }
                }
                // The general element's cached members are dropped; the new row elements start
                // with no members for that dimension.
                getPageCache().remove(element.getSign());
            }
            resetElementStyle(page.getAreaList());
            setPage(getView(), page, true);
            page.updatePage(getView());
            for (String s : newitems) {
                if(!s.startsWith("label")){
                    setValue(s,valueMap.get(s));
                    getView().updateView(s);
                }
            }
            setDraggable();
            if(StringUtils.isNotEmpty(addSign)) {
                getView().updateView(addSign);
            }
        }

    }

    //判断是否为行维范围内的拖拽
    private boolean checkIsRowpanel(String[] msg) {
        String source = msg[1];
        String target = msg[0];
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        if(row==null || row.isEmpty()){
            return false;
        }
        boolean sourceInRow = row.stream().anyMatch(item -> source.startsWith(item));
        boolean targetInRow = row.stream().anyMatch(item -> target.startsWith(item));
        //区分场景二：源和目标都在行维度
        if(sourceInRow && targetInRow){
            return true;
        }else if(sourceInRow && ROW_PANEL.equals(target)){
            //区分场景一：源在行维度，目标就是整个rowpanel
            return true;
        }else if(targetInRow && ROW_PANEL.equals(source)){
            //目标在行维度，源是整个rowpanel
            return true;
        }else{
            //通用维拖到行内
            return false;
        }
    }

    /**
     * Moves one column so that it lands just before the column it was dropped on. For example,
     * dragging a (index 0) onto c (index 2) in [a,b,c,d] removes a, inserts it at 1 and gives
     * [b,a,c,d]; dragging d onto b inserts at 1 and gives [a,d,b,c]. The sign list and the column
     * list are moved in step, and the panel is rebuilt from the signs.
     */
    private void dragColElement(String target,String source){

        if(!target.startsWith(COLPREFIX)){
            return;
        }
        IPageCache pageCache = getPageCache();
        String type = getModel().getValue(TYPE).toString();
        // Both lists are copied into mutable ArrayLists before removal and insertion.
        List<Pair<String, String>> colSigns = new ArrayList<>((List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(pageCache.get(COLSIGNS)));
        List<Column4Cache> columnList = new ArrayList<>((List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(pageCache.get(COL_CACHE_KEY + type)));
        int targetIndex = -1;
        int sourceIndex = -1;
        Pair<String,String> sourceTemp = null;
        for (int i = 0; i < colSigns.size(); i++) {
            if(colSigns.get(i).p1.equals(source)){
                sourceTemp=colSigns.get(i);
                sourceIndex = i;
            }
            if(colSigns.get(i).p1.equals(target)){
                targetIndex = i;
            }
        }


        Column4Cache columnTemp = columnList.get(sourceIndex);
        colSigns.remove(sourceTemp);
        columnList.remove(columnTemp);
        // When the source was before the target, removing it shifts the target down one place, so
        // the insert index is reduced by one.
        if(sourceIndex<targetIndex){
            colSigns.add(targetIndex-1,sourceTemp);
            columnList.add(targetIndex-1, columnTemp);
        }else{
            colSigns.add(targetIndex,sourceTemp);
            columnList.add(targetIndex,columnTemp);
        }
        // The colIndex of the entries now at both original indexes is updated; actionConfirm later
        // numbers columns by list position anyway.
        columnList.get(targetIndex).setColIndex(targetIndex);
        columnList.get(sourceIndex).setColIndex(sourceIndex);


        Page page = getPage(getView());
        Area colArea = page.findAreaBySign("colpanel");
        colArea.getElementListList().clear();
        for (Pair<String, String> sign : colSigns) {
            colArea.addElement(new TextEditElement(sign.p2,sign.p1,null));
        }

        pageCache.put(COLSIGNS,ObjectSerialUtil.toByteSerialized(colSigns));
        pageCache.put(COL_CACHE_KEY + type,ObjectSerialUtil.toByteSerialized(columnList));
        resetElementStyle(page.getAreaList());
        setPage(getView(), page);
        page.updatePage(getView());
        setDraggable();
    }

    /**
     * Reorders row dimensions, which applies to every group at once. The dragged dimension is
     * reinserted at the target dimension's original index, or appended when dropped on the panel.
     * For example, with [a,b,c], dragging c onto a gives [c,a,b], and dragging a onto c gives
     * [b,c,a].
     */
    private void dragRowElement(String target, String source) {
        // 行维顺序只能在同组内调整
        if(!ROW_PANEL.equals(target) && target.charAt(target.length()-1)!=source.charAt(source.length()-1)){
            getView().showTipNotification(ResManager.loadKDString("行维成员顺序只能在同组内拖拽修改。", "TemplatePageSettingPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
            return;
        }
        IPageCache pageCache = getPageCache();
        List<String> row = new ArrayList<>((List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW)));
        int targetIndex = -1;
        String sourceTemp = null;
        // The target index is taken from the list before the source is removed, which is why
        // dragging forward places the source after the target.
        for (int i = 0; i < row.size(); i++) {
            if(source.startsWith(row.get(i))){
                sourceTemp=row.get(i);
            }
            if(target.startsWith(row.get(i))){
                targetIndex = i;
            }
        }

        row.remove(sourceTemp);
        if(targetIndex>=0){
            row.add(targetIndex,sourceTemp);
        }else{
            row.add(sourceTemp);
        }

        Page page = getPage(getView());
        Area rowArea = page.findAreaBySign(ROW_PANEL);
        Map<String,Object> valueMap = getValueMap(rowArea.getElementListList(),pageCache);

        // The row panel is rebuilt from scratch with separators and the new order, and each
        // element gets back the value it had under the same sign.
        rowArea.getElementListList().clear();
        Map<String, Pair<String, String>> rowName = (Map<String, Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROWNAME));
        int number = Integer.parseInt(getPageCache().get(ROWNUM));
        for (int i = 0; i <= number ; i++) {
            if(i!=0){
                LabelElement label = new LabelElement("label" + i, "———————————————————",
                        new LocaleString("15px"));
                rowArea.addElement(label);
            }
            for (String rowNumber : row) {
                TextEditElement ele = new TextEditElement(rowName.get(rowNumber).p1, rowNumber+i, rowName.get(rowNumber).p2);
                ele.setValue(pageCache,valueMap.get(rowNumber+i));
                rowArea.addElement(ele);
            }
        }
        pageCache.put(ROW,ObjectSerialUtil.toByteSerialized(row));

        resetElementStyle(page.getAreaList());
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * Snapshots each element's current value by sign, so panels can be cleared and rebuilt without
     * losing selections.
     */
    private Map<String,Object> getValueMap(List<Element> elementListList,IPageCache cache){
        Map<String,Object> result = Maps.newHashMapWithExpectedSize(elementListList.size());
        for (Element element : elementListList) {
            result.put(element.getSign(), element.getValue(cache));
        }
        return result;
    }

    /**
     * Areas whose sign starts with "row" get the compact 1px style and all other areas get the
     * wider default style; call this again after elements are added or moved, since new elements
     * carry no style.
     */
    private void resetElementStyle(List<Area> areas) {
        for (Area area : areas) {
            if(area.getSign().startsWith(ROW)){
                for (Element element : area.getElementListList()) {
                    setRowDefaultStyle(element);
                }
            }else {
                for (Element element : area.getElementListList()) {
                    setDefaultStyle(element);
                }
            }
        }
    }

    private void setDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("10px");
        padding.setLeft("14px");
        padding.setTop("10px");
        margin.setBottom("10px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    private void setRowDefaultStyle(Element element) {
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("1px");
        padding.setLeft("1px");
        padding.setTop("1px");
        margin.setLeft("1px");
        margin.setRight("1px");
        margin.setTop("1px");
        margin.setBottom("1px");
        style.setMargin(margin);
        style.setPadding(padding);
        element.setStyle(style);
    }

    /**
     * Parses a two-string array payload by stripping the outer brackets, splitting on commas and
     * stripping each item's quotes, so ["a0","rowpanel"] becomes a0 and rowpanel. A sign
     * containing a comma would split wrongly.
     */
    private String[] translateMessage(String text) {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++) {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    /**
     * Fills members of group i into the row dimension entries of the area added last, matching
     * dimensions by number case-insensitively. Members come from the cached JSON under dim plus
     * suffix; ids not found in the dimension's own member tree are looked up in
     * bcm_definedpropertyvalue. The scope comes from the cache.
     */
    private void fillBack2RankMember(int i, TemplateModel template) {
        String suffix = i + "";
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        AreaRangeEntry area = template.getAreaRangeEntries().get(template.getAreaRangeEntries().size() - 1);
        for (MembSettingBaseDetail cd : area.getRowDimEntries()) {
            for (String dim : row) {
                if (dim.equalsIgnoreCase(cd.getDimension().getNumber())) {
                    List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                            .fromJsonString(getPageCache().get(dim + suffix), List.class);
                    for (Map<String, String> map : list) {
                        String entityNumber = getCurrectDimEntity(DimensionUtil.getDimMembEntityNumByDimNum(dim));
                        IDNumberTreeNode memberById = MemberReader.findMemberById(getModelId(), entityNumber, Long.valueOf(map.get("id")));
                        //兼容自定义情况
                        if(memberById==null){
                            entityNumber = "bcm_definedpropertyvalue";
                            memberById = MemberReader.findMemberById(getModelId(), entityNumber, Long.valueOf(map.get("id")));
                        }
                        Member member = TemplateDimSettingUtil.convertMemberTree2Member(memberById, entityNumber);
                        member.setScope(Integer.parseInt(map.get(SCOPE)));
                        cd.getMembers().add(member);
                    }
                }
            }
        }

    }

    /**
     * Checks that every general dimension has cached members and that every row dimension in every
     * group has both cached members and a shown value, and stops at the first gap with a tip. Only
     * then are the general selections written into the template.
     */
    private boolean fillBack2TemplateModel(AbstractTemplateBasePlugin pageview, TemplateModel template) {
        List<Map<String, String>> general = new ArrayList<>();

        List<Map<String, String>> allponit = getPointEntry();
        IPageCache pageCache = pageview.getPageCache();

        for (Map<String, String> map : allponit) {
            if (GENERAL.equals(map.get(PANEL))) {
                if (pageCache.get(map.get("sign")) == null) {
                    pageview.getView().showTipNotification(ResManager.loadKDString("请选择通用维度成员。",
                            "TemplatePageSettingPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
                    return false;
                }
                general.add(map);
            } else if (ROW.equals(map.get(PANEL))) {
                int number = Integer.parseInt(getPageCache().get(ROWNUM));
                for (int i = 0; i <= number; i++) {
                    String suffix = i + "";
                    if (pageview.getPageCache().get((map.get("sign") + suffix)) == null
                            || ObjectUtils.isEmpty(getValue(map.get("sign") + suffix))) {
                        pageview.getView().showTipNotification(ResManager.loadKDString("请选择行维成员。",
                                "TemplatePageSettingPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
                        return false;
                    }
                }
            }
        }

        TemplateDimSettingUtil.handlePageEntryFilltoTemplateModel(template, general, pageview);
        return true;
    }

    /**
     * Returns one "start:end" range per row group. Column width counts loan-show columns twice;
     * row height is the product of the expanded member counts of that group's row dimensions. For
     * example, 2 accounts by 3 periods gives 6 rows.
     */
    private List<String> calculateAreas(String colCache) {
        List<Column4Cache> cols4Cache = (List<Column4Cache>) ObjectSerialUtil.deSerializedBytes(colCache);
        int columnSize = cols4Cache.size();
        for (Column4Cache column4Cache : cols4Cache) {
            if(column4Cache.getLoanShow()){
                columnSize++;
            }
        }
        List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
        int number = Integer.parseInt(getPageCache().get(ROWNUM));
        List<String> result = new ArrayList<>(number);
        for (int i = 0; i <= number; i++) {
            int rowsize = 1;
            String suffix = i + "";
            for (String dim : row) {
                List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                        .fromJsonString(getPageCache().get(dim + suffix), List.class);
                rowsize = rowsize * getNewDimensionSize(list,dim);
            }

            result.add(
                    calculateArea(rowsize, result, row.size(),
                            columnSize));
        }
        return result;
    }

    /**
     * Counts the members a selection expands to through MembRangeItem.matchItems. For fiscal-year
     * and period dimensions, the members LastPeriod, CurrentPeriod, LastYear and CurrentYear are
     * not counted.
     */
    private int getNewDimensionSize(List<Map<String, String>> list,String dimNum) {
        List<String> specificPeOrFY = Arrays.asList("LastPeriod", "CurrentPeriod", "LastYear",
                "CurrentYear");
        AtomicInteger size = new AtomicInteger();
        String entityName = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);
        for (Map<String, String> map : list) {
            MembRangeItem item = new MembRangeItem(entityName, Long.valueOf(map.get("id")),
                String.valueOf(map.get(NUMBER)),
                    Integer.parseInt(map.get(SCOPE)),false, Long.valueOf(getModelId()));
            item.matchItems(c -> {
                if ("bcm_fymembertree".equals(entityName) || "bcm_periodmembertree".equals(entityName)) {
                    if (specificPeOrFY.contains(c.getNumber())) {
                        return;
                    }
                }
                size.getAndIncrement();
            });
        }

        return size.get();
    }

    /**
     * Places a group's area directly below the previous one, or below the start row/column from
     * the form parameters for the first group. Index 0 is used as the column and index 1 as the
     * row. With startcol 0, 2 row dimensions, 3 columns, startrow 2 and 6 rows, the area spans
     * columns 2 to 4 and rows 3 to 8; a next group of 4 rows spans rows 9 to 12.
     */
    private String calculateArea(int rowsize, List<String> areas, int rowDimSize,
            int colSize) {
        String before = areas.isEmpty() ? null : areas.get(areas.size() - 1);
        int[] rangeSxy, rangeExy;
        if (null != before) {
            rangeSxy = ExcelUtils.pos2XY(before.split(":")[0]);
            rangeExy = ExcelUtils.pos2XY(before.split(":")[1]);
        } else {
            int startrow = Integer.parseInt(getView().getFormShowParameter().getCustomParam("startrow") + "");
            int startcol = Integer.parseInt(getView().getFormShowParameter().getCustomParam("startcol") + "");
            rangeSxy = new int[] { startcol + rowDimSize, 0 };
            rangeExy = new int[] { startcol + rowDimSize + colSize - 1, startrow };
        }

        int sr = rangeSxy[0];
        // The area's start row is one past the previous end row, or one past startrow for the
        // first area.
        int sc = rangeExy[1] + 1;
        int er = rangeExy[0];
        int ec = rangeExy[1] + rowsize;
        return ExcelUtils.xy2Pos(sr, sc) + ":" + ExcelUtils.xy2Pos(er, ec);
    }

    /**
     * Appends a new area entry for one group, registers it as a split area in the spread, and
     * gives it one row dimension entry per row dimension, in the order of the cached row list,
     * using sequence numbers from getSeqMap.
     */
    private void handleAreaSettingEvent(String areainfo, String startpoint, TemplateModel template,
            SpreadManager spread) {
        AreaRangeEntry areaEntry = new AreaRangeEntry(getTemplateModel());
        areaEntry.setAreaRange(areainfo);
        areaEntry.setStartPosition(startpoint);
        template.getAreaRangeEntries().add(areaEntry);

        PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
        newps.setSplit(true);
        spread.getAreaManager().addArea(newps, null, null);
        areaEntry.getRowDimEntries().clear();
        areaEntry.getColDimEntriesExt().clear();
        // getRowEntry has to run before getSeqMap is read, because it is what fills the sequence
        // map on first use.
        List<String> rowEntry = sortRowEntry(getRowEntry());
        for (String row : rowEntry) {
            DynamicObject temp = getDimByDseq(Integer.parseInt(getSeqMap().get(row)), String.valueOf(template.getModelId()));
            Dimension dim = convertDynaObj2Dimension(temp);
            RowDimensionEntry rowDimEntry = new RowDimensionEntry(areaEntry);
            rowDimEntry.setDimension(dim);
            rowDimEntry.setSeq(Integer.parseInt(getSeqMap().get(row)));
            areaEntry.addRowDimEntry(rowDimEntry);
        }
    }

    /**
     * Fetches one dimension by model and sequence number, memoised per request in ThreadCache
     * under a key combining model id and sequence.
     */
    public DynamicObject getDimByDseq(int seq, String modelId) {
        return (DynamicObject) ThreadCache.get("TemplatePageSettingPlugin_getDimByDseq" + modelId + seq, () -> {
            String selectFields = "id,number,name,membermodel,shortnumber";
            QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertObjToLong(modelId));
            QFilter fmodelid2 = new QFilter("dseq", "=", seq);
            QFilter[] filters = new QFilter[] { fmodelid, fmodelid2 };
            return QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        });

    }

    /**
     * Reorders "bcm_"-prefixed row entries to follow the cached row list. If not every entry was
     * matched, the original order is returned unchanged.
     */
    private List<String> sortRowEntry(List<String> rowEntry) {

        if (getPageCache().get(ROW) != null) {
            List<String> row = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(ROW));
            List<String> result = Lists.newArrayList();
            for (String s : row) {
                for (String s1 : rowEntry) {
                    if (s1.equalsIgnoreCase("bcm_" + s)) {
                        result.add(s1);
                    }
                }
            }
            if (result.size() == rowEntry.size()) {
                return result;
            }
        }
        return rowEntry;
    }

    /**
     * 从cache中获取dimnum 和dseq的mapping
     */
    private Map<String, String> getSeqMap() {
        if (getPageCache().get(ALL_SEQ) == null) {
            Map<String, String> map = new HashMap<>();
            getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(map));
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_SEQ),
                Map.class);
        return map;
    }

    private Map<String, String> getNameMap() {
        if (getPageCache().get(ALL_NAME) == null) {
            Map<String, String> map = new HashMap<>();
            getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(getPageCache().get(ALL_NAME),
                Map.class);
        return map;
    }

    /**
     * 获取可选的行维度 主要是取dimension
     */
    private List<String> getRowEntry() {
        if (getPageCache().get(ROWCACHE) == null) {
            Map<String, String> map = getNameMap();
            Map<String, String> seq = getSeqMap();
            List<String> list = new ArrayList<>();
            List<DynamicObject> rank = getRankDim();
            for (DynamicObject dot : rank) {
                if (!colnumbers.contains(dot.getString(NUMBER).toLowerCase(Locale.ENGLISH))) {
                    list.add("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH));
                    map.put("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH), dot.getString("name"));
                    seq.put("bcm_" + dot.getString(NUMBER).toLowerCase(Locale.ENGLISH), QueryDimensionServiceHelper
                            .getMsgByNumber(getTemplateModel().getModelId(), dot.getString(NUMBER)).getString("dseq"));
                }
            }
            getPageCache().put(ROWCACHE, SerializationUtils.toJsonString(list));
            getPageCache().put(ALL_NAME, SerializationUtils.toJsonString(map));
            getPageCache().put(ALL_SEQ, SerializationUtils.toJsonString(seq));
        }
        return (List<String>) SerializationUtils.fromJsonString(getPageCache().get(ROWCACHE), List.class);
    }

    /**
     * Asks for the model's dimensions other than those already used by the template's page,
     * page-property and view-point entries, and drops internal company when the model's check for
     * it fails.
     */
    private List<DynamicObject> getRankDim() {
        List<String> numbers = new ArrayList<>(10);
        for (PageDimensionEntry pe : getTemplateModel().getPageDimensionEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (PageDimPropEntry pe : getTemplateModel().getPagePropEntries()) {
            numbers.add(pe.getDimension().getNumber());
        }
        for (ViewPointDimensionEntry ve : getTemplateModel().getViewPointDimensionEntries()) {
            numbers.add(ve.getDimension().getNumber());
        }

        List<DynamicObject> rank = QueryDimensionServiceHelper
                .getOthersDim(numbers, getTemplateModel().getModelId());
        //内部单位参照取决于参数中是否有内部单位参照，没有则去除
        for (DynamicObject obj : rank) {
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(obj.getString(NUMBER))
                    && !QueryDimensionServiceHelper.checkIcEnt(getTemplateModel().getModelId())) {
                // Removing inside a for-each is followed at once by break, so the iterator is not
                // used again after the list changes.
                rank.remove(obj);
                break;
            }
        }
        return rank;
    }

    /**
     * Returns a fresh list that callers may add to; it is empty before the first panel is built.
     */
    private List<String> getDims() {
        List<String> dims = new ArrayList<>();
        if (getPageCache().get(DIMS) != null) {
            dims = (List<String>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(DIMS));
        }
        return dims;
    }

    /**
     * Returns, per dimension number, a map from member number to that member's number and name;
     * the audit trail is included only when the model has that dimension.
     */
    private Map<String, Map<String, Map<String, Object>>> getDimInfo() {
        TemplateModel template = getTemplateModel();
        Map<String, List<String>> dimNumAndFiels = new HashMap<>();
        dimNumAndFiels.put(DimTypesEnum.PROCESS.getNumber(), Arrays.asList("number", "name"));
        if (MemberReader.isExistAuditTrailDimension(getModelId())) {
            dimNumAndFiels.put(DimTypesEnum.AUDITTRIAL.getNumber(), Arrays.asList("number", "name"));
        }
        dimNumAndFiels.put(DimTypesEnum.CURRENCY.getNumber(), Arrays.asList("number", "name"));
        return QueryDimensionServiceHelper.getDimMemberInfoMap(template.getModelId(), dimNumAndFiels, false);
    }

    /**
     * Builds id-to-number maps for process, audit trail and currency members of the model, because
     * template column members are identified by id while Column4Cache stores numbers.
     */
    private Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> getDimMap() {
        QFilter filter = new QFilter(MODEL,"=",Long.valueOf(getModelId()));
        DynamicObjectCollection processs = QueryServiceHelper.query("bcm_processmembertree", "id,number", new QFilter[]{filter});
        DynamicObjectCollection auditTrails = QueryServiceHelper.query("bcm_audittrialmembertree", "id,number", new QFilter[]{filter});
        DynamicObjectCollection currencys = QueryServiceHelper.query("bcm_currencymembertree", "id,number", new QFilter[]{filter});
        Map<Long,String> processMap = new HashMap<>();
        Map<Long,String> auditTrailMap = new HashMap<>();
        Map<Long,String> currencyMap= new HashMap<>();
        for (DynamicObject dot : processs) {
            processMap.put(dot.getLong("id"),dot.getString(NUMBER));
        }
        for (DynamicObject dot : auditTrails) {
            auditTrailMap.put(dot.getLong("id"),dot.getString(NUMBER));
        }
        for (DynamicObject dot : currencys) {
            currencyMap.put(dot.getLong("id"),dot.getString(NUMBER));
        }
        return  Tuple.create(processMap,auditTrailMap,currencyMap);
    }

    /**
     * Converts the template's first-area columns, in sorted order, into Column4Cache entries
     * holding member numbers, and caches COLSAVEDNUM as their count. Without areas, the count is
     * the number of preset columns for the type and no entries are added.
     */
    private void addColInTemplateToList(String type, Tuple<Map<Long, String>, Map<Long, String>, Map<Long, String>> dimMaps, List<Column4Cache> columnList) {
        IPageCache pageCache = getPageCache();
        List<AreaRangeEntry> areas = template.getAreaRangeEntries();

        int colnum = 0;
        boolean existAuditTrailDimension = MemberReader.isExistAuditTrailDimension(getModelId());
        if (!areas.isEmpty()){
            List<ColDimensionEntryExt> colDims = areas.get(0).getColDimEntriesExt();
            ColDimensionEntryExt.sortCols(colDims);
            for (ColDimensionEntryExt colDim : colDims) {
                String currency="";
                String auditTrail="";
                String process ="";
                // Dimension pairs without a member leave that field as an empty string.
                for (Pair<Dimension, Member> member : colDim.getDimMembers()) {
                    if(member.p2!=null){
                        if(member.p1.getNumber().equals(DimTypesEnum.PROCESS.getNumber())){
                            process = dimMaps.p1.get(member.p2.getId());
                        }
                        if(existAuditTrailDimension && member.p1.getNumber().equals(DimTypesEnum.AUDITTRIAL.getNumber())){
                            auditTrail = dimMaps.p2.get(member.p2.getId());
                        }
                        if(member.p1.getNumber().equals(DimTypesEnum.CURRENCY.getNumber())){
                            currency = dimMaps.p3.get(member.p2.getId());
                        }
                    }
                }
                String headerName = colDim.getHeader();
                String number = colDim.getNumber();
                Column4Cache column = new Column4Cache(number, headerName, colnum, colDim.getDisplayChild(),"", process, auditTrail, currency,colDim.getFormula(),colDim.getLoanShow());
                column.setUseDefault(colDim.isUseDefault());
                colnum++;
                columnList.add(column);
            }
        }else{
            colnum= WorkPaperTypeEnum.getList(type).size();
        }
        pageCache.put(COLSAVEDNUM, String.valueOf(colnum));
    }

    /**
     * Restyles, caches and re-renders the page after its elements change.
     */
    private void refreshPage(Page page) {
        List<Area> areas = page.getAreaList();
        resetElementStyle(areas);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * Members of these two dimensions are looked up in the user-defined member tree; every other
     * entity is used as given.
     */
    private String getCurrectDimEntity(String entity){
        if (entity.equals("bcm_eb_versionmembertree") || entity.equals("eb_datetypemembertree")) {
            return "bcm_userdefinedmembertree";
        } else {
            return entity;
        }
    }

}
