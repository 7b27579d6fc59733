/*
 * Backs a settings dialog for a multi-dimension extension data area. It is opened with an
 * extension model id ("extenddatamodel"), a sheet range ("area") and, for an area that already
 * exists, a serialized PositionInfo ("ps"). initData loads the model's dimension and extension
 * fields into a number-keyed map and builds two drag panels, one for the optional fields and one
 * for the selected column fields. It then fills a float-member grid for the selected dimensions
 * and a sort grid for the selected fields. All later handlers share state through the page cache:
 * the number map, the sign-to-number map, the ordered selected-field list, the cached
 * PositionInfo, and one member-scope JSON entry per floating dimension number. Drop events reorder
 * or move fields and keep both grids in step. The confirm button validates the grids, writes an
 * ExtendInfo into the PositionInfo, returns it to the parent and closes the dialog.
 */
package kd.fi.bcm.formplugin.template.extdatamodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.BulidPageUtil;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.MulMemberF7Util;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.SortInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/**
 * 扩展模型编辑 - 多维度拓展字段高级设置
 */
public class ExtendDataAreaRankSettingPlugin extends AbstractTemplateBasePlugin implements DynamicPage {


    private static final String FLOATMEMTEXT = "floatmemtext";//浮动成员文本
    private static final String UNFLOATMEM = "unfloatmem";//固定成员显示文本
    private static final String MEMSHOWTYPE = "memshowtype";//成员显示方式
    private static final String SHOWDIM = "showdim";//维度
    private static final String DIM = "dim";
    private static final String DIMNUMBER = "dimnumber";
    private static final String ISFLOAT = "isfloat";//是否浮动
    private static final String COLUMNFIELD = "columnfield";// 列字段列表
    private static final String DIMNUMBERORDER = "dimnumber_order";
    private static final String SORTORDER = "sortorder";//成员排序
    private static final String OPTIONALCOLSPANEL = "optionalcolspanel";
    private static final String COLFIELDPANEL = "colfieldpanel";
    private static final String FLOATMEMENTRYENTITY = "floatmementryentity";//多维度设置分录
    private static final String ORDER_ENTRYENTITY = "order_entryentity";//排序设置分录
    private static final String SELECT_FIELDS = "select_fields";//选中的字段顺序
    private static final String ISCHECKUNIQUE = "ischeckunique";//禁止重复数据
    private static final String ISREPAUTOAGG = "isrepautoagg";//转报表自动聚合
    private static final String SHOWORGCOL = "showorgcol";//是否显示数据来源组织字段
    /**
     * Page-cache key for the LinkedHashMap from field number to its DimFieldEntry or
     * ExtFieldEntry, stored as serialized bytes. Nearly every lookup in this class goes through
     * it, so initData must fill it before any panel or grid is built.
     */
    private static final String CODEMAPPINGMEMBER = "codemappingmember";//维度和扩展字段，key -: number ,value -:dimension/extenfield
    /**
     * Page-cache key for the map from a panel element's sign (the field number in lower case) to
     * the field number. Drop events deliver signs, and this map turns them back into numbers.
     */
    private static final String CODEMAPPINGCONTROL = "codemappingcontrol";//key -:拖拽组件sign ，value -:number

    /**
     * 获取【维度、扩展字段】与 number 的映射（number:该字段包括维度和扩展字段number）
     * @return
     */
    private Map<String, DynaEntityObject> getNumberMap() {

        // Each call deserializes a fresh copy, so changes to the returned map are lost unless they
        // are written back with updateNumberCache.
        if (this.getPageCache().get(CODEMAPPINGMEMBER) != null) {
            return ObjectSerialUtil.<Map<String, DynaEntityObject>>deSerializedBytes(this.getPageCache().get(CODEMAPPINGMEMBER));
        }
        // Before initData has cached anything, callers get an empty map, and every lookup then
        // yields null.
        return new LinkedHashMap<>(16);
    }

    /**
     * 获取【维度、扩展字段】与 组件 的映射（values : number , key : sign)
     */
    private Map<String, String> getControlSignMap() {

        // As with getNumberMap, the result is a detached copy. addItems edits it and writes it
        // back itself.
        if (this.getPageCache().get(CODEMAPPINGCONTROL) != null) {
            return ObjectSerialUtil.<Map<String, String>>deSerializedBytes(this.getPageCache().get(CODEMAPPINGCONTROL));
        }
        // An empty map here means no panel elements have been registered yet.
        return new HashMap<>(16);
    }

    /**
     * 更新字段内容到缓存
     * @param type （CODEMAPPINGMEMBER, CODEMAPPINGCONTROL）
     * @param obj（维度字段、拓展字段对象）
     */
    private void updateNumberCache(final String type, Object obj) {
        // Replaces the whole cached entry under the given key. Nothing is merged.
        this.getPageCache().put(type, ObjectSerialUtil.toByteSerialized(obj));
    }

    @Override
    public void initialize() {
        super.initialize();
        // Only the fixed-member base-data field is hooked, so its lookup can be redirected to the
        // member picker in beforeF7Select.
        BasedataEdit unfloatmem = this.getControl(UNFLOATMEM);
        unfloatmem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        BasedataEdit bs = (BasedataEdit) event.getSource();
        // The same F7 event arrives for a button click and for typing lookups, so the platform's
        // operation method name decides which branch runs.
        String methodName = PlatUtil.getOpMethod();
        if ("click".equalsIgnoreCase(methodName)) {
            // On a click the standard base-data list is cancelled and replaced by a single-member
            // picker that only allows leaf members.
            event.setCancel(true);
            showSingleF7(bs.getKey(), SingleF7TypeEnum.LEAF);
        } else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
            EntryGrid eg = this.getControl(FLOATMEMENTRYENTITY);
            // The dimension comes from the first selected row of the float-member grid, so a row
            // must be selected when the lookup fires.
            DynamicObject obj = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg.getSelectRows()[0]);
            QFilter filter = null;
            // The row's dimension number, together with the model filter, identifies one
            // bcm_dimension record. Its id then limits the member list.
            QFilter numberFilter = new QFilter("number", "=", obj.get(DIMNUMBER));
            DynamicObject dimObj = BusinessDataServiceHelper
                    .loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{getQFilterByModelID(), numberFilter});
            if (filter == null) {
                // The typed lookup and the "show more" list only offer members whose dimension id
                // matches the row's dimension.
                filter = new QFilter("dimension", "=", dimObj.get("id"));
            }

            // The lookup list is opened through a ListShowParameter, so the filter is applied
            // directly to that list.
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<QFilter>(10);
            qFilters.add(filter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }

    // 弹出单选F7
    private void showSingleF7(String key, SingleF7TypeEnum typeEnum) {

        EntryGrid eg = this.getControl(FLOATMEMENTRYENTITY);
        // Reads the dimension of the selected float-member row. The dimension is scoped to the
        // current template model by model id.
        DynamicObject obj = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg.getSelectRows()[0]);
        QFilter numberFilter = new QFilter("number", "=", obj.get(DIMNUMBER));
        DynamicObject dimObj = BusinessDataServiceHelper
                .loadSingle("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{new QFilter("model", "=", Long.valueOf(this.getTemplateModel().getModelId())),
                        numberFilter});
        // The picker is bound to this view and model for the given field key, and callbacks are
        // routed to this class. closedCallBack's UNFLOATMEM branch then writes the returned member
        // id into the selected row.
        BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), this.getTemplateModel().getModelId(), dimObj.getLong("id"),
                key, null, true, typeEnum);
        f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
        f7.setCallBackClassName(this.getClass().getName());
        f7.setStatus(OperationStatus.EDIT);
        f7.click();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the confirm button, the floating-member text field and the fixed-member field.
        // Clicks on these reach click().
        this.addClickListeners("btn-confirm", FLOATMEMTEXT, UNFLOATMEM, "flexpanelap2");
        // The toolbar items "add" and "delete" are handled in itemClick and act on the sort grid.
        this.addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "flexpanelap2");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The dimension entity and dimension number columns only carry keys for each float-member
        // row and are never shown to the user.
        this.getView().setVisible(false, new String[]{DIM, DIMNUMBER});
        // Without both the model id and the area range there is nothing to load, and the dialog
        // stays empty.
        if (this.getFormCustomParam("extenddatamodel") == null || this.getFormCustomParam("area") == null) {
            return;
        }
        this.initData();
        setBtnEnable();
    }

    private void setBtnEnable() {
        // The only effect is to hide the auto-aggregate checkbox. Its stored value is still
        // restored and saved.
        this.getView().setVisible(false, new String[]{ISREPAUTOAGG});
    }

    // 取区域位置信息，优先从页面缓存读取，没有时按传入区域新建并写入缓存
    private PositionInfo getPositionInfo() {

        // Read before the cache check because a freshly built range depends on whether the
        // data-source organization column is shown.
        boolean isShowOrgCol = (Boolean) this.getModel().getValue(SHOWORGCOL);

        // Once cached, the same PositionInfo is returned on every call. Later changes to the field
        // count or org-column flag only reach it through adjustAreaRange.
        if (this.getPageCache().get("ps") != null) {
            return (PositionInfo) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("ps"));
        }
        PositionInfo positionInfo;
        if (this.getFormCustomParam("ps") == null) {
            // New area: the range is built from the passed range's start cell. Example: start cell
            // at x=1, y=2 with 3 selected fields and no org column gives a start at (1, 3) and an
            // end at (3, 12). With the org column the end column becomes 4.
            String area = (String) this.getFormCustomParam("area");
            final String startPosition = area.split(":")[0];
            final Point point = ExcelUtils.pos2Point(startPosition);
            final String xy2Pos = ExcelUtils.xy2Pos(point.x, point.y + 1);
            // One column per selected field. Without the org column the start column is the first
            // field, hence the minus one.
            int endCol = isShowOrgCol ? point.x + getSelectFields().size() : point.x + getSelectFields().size() - 1;
            String endPosition = ExcelUtils.xy2Pos(endCol, point.y + 10);
            positionInfo = new PositionInfo(xy2Pos, xy2Pos + ":" + endPosition);
        } else {
            // An existing area arrives as a serialized PositionInfo and is restored as is,
            // including any ExtendInfo saved earlier.
            positionInfo = deSerializedBytes((String) this.getFormCustomParam("ps"));
        }
        // Stored as Base64 so that adjustAreaRange and saveDataToParent later work on the same
        // position state.
        this.getPageCache().put("ps", SerializationUtils
                .serializeToBase64(positionInfo));
        return positionInfo;
    }

    //获取父页面的扩展模型编辑对象
    private ExtendsModel getExtendsModel() {
        if (this.getFormCustomParam("extenddatamodel") == null) {
            return null;
        }
        Long extId = (Long) this.getFormCustomParam("extenddatamodel");
        // Loads the extension model fresh by id on every call. Its dimension and extension field
        // lists drive the whole dialog.
        return new ExtendsModel().getExtendsModel(extId);
    }

    private void initData() {
        if (this.getFormCustomParam("extenddatamodel") == null) {
            return;
        }
        final ExtendsModel extendsModel = this.getExtendsModel();
        if (extendsModel != null) {
            // Only for a brand-new area (no "ps") does every model field start out selected:
            // dimension fields first, then extension fields, in model order.
            boolean isNotExitData = this.getFormCustomParam("ps") == null;
            List<String> selectFields = this.getSelectFields();
            final List<DimFieldEntry> dimFieldEntryList = extendsModel.getDimFieldEntry();
            // Insertion order is kept so the optional panel later lists dimension fields before
            // extension fields.
            Map<String, DynaEntityObject> map = new LinkedHashMap<>(16);
            if (!(dimFieldEntryList == null || dimFieldEntryList.isEmpty())) {
                dimFieldEntryList.forEach(dimFieldEntry -> {
                    map.put(dimFieldEntry.getDimension().getNumber(), dimFieldEntry);
                    if (isNotExitData) {
                        selectFields.add(dimFieldEntry.getDimension().getNumber());
                    }
                });
            }
            List<ExtFieldEntry> extFieldEntrys = extendsModel.getExtFieldEntry();
            if (!(extFieldEntrys == null || extFieldEntrys.isEmpty())) {
                extFieldEntrys.forEach(extFieldEntry -> {
                    map.put(extFieldEntry.getExtField().getNumber(), extFieldEntry);
                    if (isNotExitData) {
                        selectFields.add(extFieldEntry.getExtField().getNumber());
                    }
                });
            }
            // The number map is only cached when the model has at least one field. Otherwise later
            // lookups find an empty map.
            if (!map.isEmpty()) {
                updateNumberCache(CODEMAPPINGMEMBER, map);
            }
            Page page = this.getPage(this.getView());
            page = page == null ? new Page() : page;
            Area optionalcolsArea = new Area(OPTIONALCOLSPANEL);
            Area colArea = new Area(COLFIELDPANEL);
            // Without saved extension settings the selection is laid out from scratch. The cache
            // must be updated before setDropDownList, which reads the selected fields back from
            // it.
            if (this.getPositionInfo().getExtendInfo() == null) {
                addItems(colArea, selectFields);
                updateSelectFields(selectFields);
                setDropDownList();
                // Proposes a float-member row for each selected field. addEntryRow accepts only
                // dimension fields here, so extension fields add no row.
                selectFields.forEach(colNumber -> {
                    this.adjustFloatmemEntry(true, colNumber);
                });
            } else {
                // Saved settings exist, so flags, columns, float dimensions and sort rows are
                // restored from the ExtendInfo.
                initDataForPos(optionalcolsArea, colArea);
            }
            // Both panels are added to the page before it is rendered, so drag and drop covers
            // them together.
            page.addArea(optionalcolsArea);
            page.addArea(colArea);
            this.commomAction(page);
            // Each element's display name is written into the model field named by its sign.
            setAreaValue(optionalcolsArea);
            setAreaValue(colArea);
        }
    }

    private void initDataForPos(Area optionalcolsArea, Area colArea) {
        final ExtendInfo extendInfo = this.getPositionInfo().getExtendInfo();

        // Restores the four check options exactly as they were last saved.
        this.getModel().setValue(ISCHECKUNIQUE, extendInfo.isCheckUnique());
        this.getModel().setValue(ISREPAUTOAGG, extendInfo.isRepAutoAgg());
        this.getModel().setValue(SHOWORGCOL, extendInfo.isShowDataSourceOrg());
        this.getModel().setValue("isnumshowsum", extendInfo.isNumShowSum());

        //显示字段
        final List<String> cols = extendInfo.getCols();
        // The saved column order becomes the cached selection before the sort combo is rebuilt
        // from it. The optional panel then gets the fields not in cols, and the column panel gets
        // cols in saved order.
        updateSelectFields(cols);
        setDropDownList();
        //可选字段
        addItems(optionalcolsArea, cols);
        //已选字段
        addItems(colArea, cols);
        //浮动维度
        final List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        if (!(floatdims == null || floatdims.isEmpty())) {
            // Rows are created in one batch and then filled by index, so row i always matches
            // float dimension i.
            this.getView().getModel().batchCreateNewEntryRow(FLOATMEMENTRYENTITY, floatdims.size());
            for (int i = 0; i < floatdims.size(); i++) {
                FloatDimInfo floatDimInfo = floatdims.get(i);
                boolean isNoFloat = floatDimInfo.isFixMember();
                // A floating dimension keeps a member scope. Its display text goes into the row,
                // and its JSON list is cached under the dimension number, where saveFloatDims
                // reads it back.
                if (!isNoFloat) {
                    List<DynaMembScopeInfo> dynaMembScopes = floatDimInfo.getDynaMembScopes();
                    MultiF7Results multiF7Results = MulMemberF7Util.buildParam(dynaMembScopes);
                    if (multiF7Results == null) {
                        // When no scope result can be built, the row keeps only its blank defaults
                        // and no scope is cached for it.
                        continue;
                    }
                    this.getModel().setValue(FLOATMEMTEXT, multiF7Results.getShowText(), i);
                    this.getPageCache().put(floatDimInfo.getDimension().getNumber(), SerializationUtils.toJsonString(multiF7Results.toList()));
                }
                this.getModel().setValue(SHOWDIM, floatDimInfo.getDimension().getName(), i);
                this.getModel().setValue(DIM, floatDimInfo.getDimension().getUqCode(), i);
                this.getModel().setValue(DIMNUMBER, floatDimInfo.getDimension().getNumber(), i);
                this.getModel().setValue(ISFLOAT, isNoFloat, i);
                // Only a fixed-member row gets a member id. Floating rows get an empty value.
                this.getModel().setValue(UNFLOATMEM, isNoFloat ? floatDimInfo.getMember().getId() : "", i);
                this.getModel().setValue(MEMSHOWTYPE, floatDimInfo.getFloatMemDisplayPattern().getIndex(), i);
            }
        }
        //排序
        final List<SortInfo> sortInfos = extendInfo.getSortInfos();
        if (!(sortInfos == null || sortInfos.isEmpty())) {
            // One sort row per saved sort field, in saved order. The visible combo and the hidden
            // number column both get the field number.
            this.getView().getModel().batchCreateNewEntryRow(ORDER_ENTRYENTITY, sortInfos.size());
            for (int i = 0; i < sortInfos.size(); i++) {
                SortInfo sortInfo = sortInfos.get(i);
                final String number = sortInfo.getSortField();
                this.getModel().setValue(COLUMNFIELD, number, i);
                this.getModel().setValue(DIMNUMBERORDER, number, i);
                this.getModel().setValue(SORTORDER, sortInfo.getSortType().getIndex(), i);
            }
        }
    }

    private void setAreaValue(Area area) {
        // The element's sign doubles as a model field key, and the field's name is written into
        // it.
        area.getElementListList().forEach(element -> this.getModel().setValue(element.getSign(), element.getName()));
    }

    /**
     * 取已有选中的字段
     */
    private List<String> getSelectFields() {

        // No selection has been cached yet, so an empty, mutable list is returned.
        if (this.getPageCache().get(SELECT_FIELDS) == null) {
            return new ArrayList<>(16);
        }
        // The JSON is parsed into a new list on each call. Callers add to or remove from it and
        // must pass it to updateSelectFields to persist the change.
        List<String> selectFields = SerializationUtils
                .fromJsonString(Optional.ofNullable(this.getPageCache().get(SELECT_FIELDS)).orElse("[]"), List.class);
        return selectFields;
    }

    /**
     * 更新选中的字段排列顺序
     */
    private void updateSelectFields(final List<String> list) {
        // Overwrites the cached order completely. getSelectFields, setDropDownList,
        // getCanSortFiels and the area range all read it back.
        this.getPageCache().put(SELECT_FIELDS, SerializationUtils.toJsonString(list));
    }

    /**
     * Called after a drop moved a field between the two panels. isAdd is true when the field went
     * into the column panel and false when it went back to the optional panel.
     */
    private void dealFloatEntry(String[] message, boolean isAdd) {

        final ExtendsModel extendsModel = this.getExtendsModel();
        if (extendsModel != null) {
            final List<DimFieldEntry> dimFieldEntry = extendsModel.getDimFieldEntry();
            // A model without dimension fields has no float or sort rows to keep in step.
            if (dimFieldEntry == null) {
                return;
            }

            final String source = message[1];
            // message[1] is the dragged element's sign, which the sign map turns back into a field
            // number.
            final String number = getControlSignMap().get(source);

            //更新排序下拉框
            this.setDropDownList();
            // 目标区域：列字段panel ，源区域：可选气泡panel, isAdd = true
            // 目标区域：列字段panel ，源区域：列字段panel, 不需要存在分录里面
            // 目标区域：可选气泡panel ，源区域：列字段panel, isAdd = false
            this.adjustFloatmemEntry(isAdd, number);

            //sortOrder 字段可选项调整
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORDER_ENTRYENTITY);
            // 当前分录存在，则对 dimnumber_order 进行字段检查
            if (!entryEntity.isEmpty()) {
                // 排序字段可选
                List<String> canSortFiels = this.getCanSortFiels();

                // Each sort row whose field is still sortable gets its number written back. Rows
                // with any other field are left untouched, and the grid is then refreshed.
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dynamicObject = entryEntity.get(i);
                    String dimNumber = dynamicObject.getString(DIMNUMBERORDER);
                    if (canSortFiels.contains(dimNumber)) {
                        this.getModel().setValue(DIMNUMBERORDER, dimNumber, i);
                    }
                }
                this.getView().updateView(ORDER_ENTRYENTITY);
            }

            // 删除动作时同步移除排序分录，增加动作不调整排序分录
            if (!isAdd) {
                // Dragging a field out of the column panel also drops its sort row. Dragging one
                // in adds no sort row.
                adjustSortEntry(isAdd, number);
            }
        }
    }

    /**
     * 调整浮动成员分录
     *
     * @param isAdd            新增还是删除动作
     * @param number           字段编码
     */
    private void adjustFloatmemEntry(boolean isAdd, String number) {

        // The float-member grid holds at most the dimension fields currently selected.
        final DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(FLOATMEMENTRYENTITY);

        if (!isAdd) {
            // Removes only the first row for that number, together with its cached member-scope
            // JSON, and stops there.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject object = entryEntity.get(i);
                if (object.getString(DIMNUMBER).equals(number)) {
                    this.getModel().deleteEntryRow(FLOATMEMENTRYENTITY, i);
                    this.getPageCache().remove(number);
                    return;
                }
            }
        } else {
            // A new row object of the grid's type is filled by addEntryRow. It is appended only
            // when that field qualifies, which here means a dimension field.
            DynamicObject rowObj = new DynamicObject(entryEntity.getDynamicObjectType());
            if (this.addEntryRow(number, rowObj, true)) {
                // The start index is the current row count, so the new row always goes last.
                updateEntry(FLOATMEMENTRYENTITY, entryEntity.size(), rowObj);
            }
        }
    }

    private void updateEntry(final String entryName, final int start, final DynamicObject rowObj) {
        // The row is created inside an init bracket on the model, and the grid is refreshed
        // afterwards so the row becomes visible.
        this.getView().getModel().beginInit();
        this.getView().getModel().createNewEntryRow(entryName, start, rowObj);
        this.getView().getModel().endInit();
        this.getView().updateView(entryName);
    }

    /**
     * isFloatEntry selects which grid's columns are filled. Returns false when nothing was filled:
     * the number is unknown, an extension field is passed for the float grid, or an extension
     * field's mapped name contains "numext".
     */
    private boolean addEntryRow(final String number, final DynamicObject rowObj, boolean isFloatEntry) {

        DynaEntityObject dynaEntityObject = this.getNumberMap().get(number);
        if (dynaEntityObject instanceof DimFieldEntry) {
            DimFieldEntry dfe = (DimFieldEntry) dynaEntityObject;
            if (isFloatEntry) {
                // New float rows default to floating (not a fixed member), with empty member text
                // and name-and-number display.
                rowObj.set(SHOWDIM, dfe.getDimension().getName());
                rowObj.set(DIM, dfe.getDimension().getMemberEntityNumber());
                rowObj.set(DIMNUMBER, dfe.getDimension().getNumber());
                rowObj.set(ISFLOAT, false);
                String value = "";
                rowObj.set(FLOATMEMTEXT, value);
                rowObj.set(UNFLOATMEM, "");
                rowObj.set(MEMSHOWTYPE, PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER.getIndex());
            } else {
                // A dimension field's sort row defaults to ascending on that field.
                rowObj.set(COLUMNFIELD, dfe.getDimension().getNumber());
                rowObj.set(DIMNUMBERORDER, dfe.getDimension().getNumber());
                rowObj.set(SORTORDER, SortInfo.SortType.ASC.getIndex());
            }
            return true;
        } else if (dynaEntityObject instanceof ExtFieldEntry && !isFloatEntry) {
            ExtFieldEntry efe = (ExtFieldEntry) dynaEntityObject;
            // An extension field whose mapped name contains "numext" is never offered for sorting.
            // getCanSortFiels applies the same rule.
            if (efe.getExtField().getMapped().contains("numext")) {
                return false;
            }
            rowObj.set(COLUMNFIELD, efe.getExtField().getNumber());
            rowObj.set(DIMNUMBERORDER, efe.getExtField().getNumber());
            rowObj.set(SORTORDER, SortInfo.SortType.ASC.getIndex());
            return true;
        }

        return false;
    }

    private void setDropDownList() {
        // Combo options are the sortable selected fields in their selected order. Each option's
        // caption is the field name and its value is the field number.
        List<String> selectFields = this.getCanSortFiels();
        ComboEdit comboEdit = this.getControl(COLUMNFIELD);
        final List<ComboItem> items = new ArrayList<>(10);
        List<String[]> keysAndValues = new ArrayList<>(selectFields.size());

        Map<String, DynaEntityObject> map = this.getNumberMap();

        for (int i = 0; i < selectFields.size(); i++) {
            String number = selectFields.get(i);
            DynaEntityObject dynaEntityObject = map.get(number);
            // A number without an entry in the number map still gets an option, with an empty
            // caption.
            String name = "";
            if (dynaEntityObject instanceof DimFieldEntry) {
                name = ((DimFieldEntry) dynaEntityObject).getDimension().getName();
            } else if (dynaEntityObject instanceof ExtFieldEntry) {
                name = ((ExtFieldEntry) dynaEntityObject).getExtField().getName();
            }
            keysAndValues.add(new String[]{name, number});
        }
        // The DynamicEnum built over items is applied to each [name, number] pair and fills items,
        // which then replace the combo's options.
        keysAndValues.forEach(new DynamicEnum(items));
        comboEdit.setComboItems(items);
    }

    private List<String> getCanSortFiels() {
        // Works on a fresh copy of the cached selection, so removing entries here does not change
        // the cache.
        List<String> selectFields = this.getSelectFields();

        if (selectFields.isEmpty()) {
            return new ArrayList<>(16);
        }
        final Map<String, DynaEntityObject> map = getNumberMap();
        Iterator<String> iterator = selectFields.iterator();

        // Example: selection [Entity, amount, qty] where qty is an extension field mapped to a
        // name containing "numext" gives [Entity, amount]. Numbers not found in the number map are
        // kept.
        while (iterator.hasNext()) {
            String number = iterator.next();
            if (map.containsKey(number)) {
                final DynaEntityObject dynaEntityObject = map.get(number);
                if (dynaEntityObject instanceof ExtFieldEntry && ((ExtFieldEntry) dynaEntityObject).getExtField().getMapped().contains("numext")) {
                    iterator.remove();
                }
            }
        }
        return selectFields;
    }

    /**
     * 处理排序字段的新增和删除
     * @param isAdd
     * @param number
     */
    private void adjustSortEntry(boolean isAdd, String number) {
        // Only ever called here with isAdd false. Removal deletes the first sort row with that
        // number and refreshes the grid. With isAdd true a row is added only when the grid is
        // still empty.
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ORDER_ENTRYENTITY);
        boolean isEmpty = entryEntity.isEmpty();
        final DynamicObject rowObj = new DynamicObject(entryEntity.getDynamicObjectType());

        if (!isAdd) {
            // Nothing to remove from an empty sort grid.
            if (isEmpty) {
                return;
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject object = entryEntity.get(i);
                if (object.getString(DIMNUMBERORDER).equals(number)) {
                    this.getModel().deleteEntryRow(ORDER_ENTRYENTITY, i);
                    this.getView().updateView(ORDER_ENTRYENTITY);
                    return;
                }
            }
        } else {
            // With existing rows the add branch does nothing, so at most this single first row can
            // come from it.
            if (isEmpty) {
                addEntryRow(number, rowObj, false);
                updateEntry(ORDER_ENTRYENTITY, entryEntity.size(), rowObj);
            }
        }

    }

    //给对应面板区域添加可选字段
    private void addItems(Area area, List<String> cols) {
        // Builds one panel's elements. The column panel shows exactly cols, in that order. Other
        // panels are built from the number map.
        final String areaSign = area.getSign();
        if (COLFIELDPANEL.equals(areaSign) && cols == null) {
            return;
        }
        Map<String, String> controlSignMap = getControlSignMap();
        if (COLFIELDPANEL.equals(areaSign) && cols != null) {
            // Each element's sign is the number in lower case. The sign map keeps the first number
            // seen for a sign, so numbers differing only in case share one entry.
            cols.forEach(colNumber -> {
                String s = colNumber.toLowerCase();
                area.addElement(fillValueElememt(colNumber, s));
                if (!controlSignMap.containsKey(s)) {
                    controlSignMap.put(s, colNumber);
                }
            });
            // The column panel returns here, so the number-map pass below never runs for it.
            updateNumberCache(CODEMAPPINGCONTROL, controlSignMap);
            return;
        }
        Map<String, DynaEntityObject> map = this.getNumberMap();
        // Example: number map {Entity, Account, amount} with cols [Account] puts Entity and amount
        // in the optional panel. An area with any other sign would get only Account.
        map.entrySet().forEach(entry -> {
            String sign = entry.getKey().toLowerCase();
            final DynaEntityObject value = entry.getValue();

            boolean isBreak;
            // For the optional panel a null cols includes every field. For any other panel a null
            // cols includes none.
            if (OPTIONALCOLSPANEL.equals(areaSign)) {
                isBreak = cols != null && cols.contains(entry.getKey());
            } else {
                isBreak = cols == null || !cols.contains(entry.getKey());
            }

            if (!isBreak) {
                area.addElement(fillValueElememt(entry.getKey(), sign));
                if (!controlSignMap.containsKey(sign)) {
                    controlSignMap.put(sign, entry.getKey());
                }
            }
        });
        // The sign map is written back only when it holds at least one entry.
        if (!controlSignMap.isEmpty()) {
            updateNumberCache(CODEMAPPINGCONTROL, controlSignMap);
        }
    }

    /**
     * Builds a read-only, centered, label-less text element that shows the field's name. An
     * unknown number yields an empty name.
     */
    private TextEditElement fillValueElememt(String number, String sign) {
        final DynaEntityObject value = this.getNumberMap().get(number);
        String name = "";
        if (value instanceof DimFieldEntry) {
            name = ((DimFieldEntry) value).getDimension().getName();
        } else if (value instanceof ExtFieldEntry) {
            name = ((ExtFieldEntry) value).getExtField().getName();
        }
        TextEditElement textEditElement = new TextEditElement(name, sign, null);

        // Width is 80px up to 6 characters, then 16px per character. For example, an 8-character
        // name gives 128px.
        String widthStr = "80px";
        if (name.length() > 6) {
            widthStr = name.length() * 16 + "px";
        }
        textEditElement.setWidth(new LocaleString(widthStr));
        textEditElement.setShowTitle(false);
        textEditElement.setShowLabel(false);
        textEditElement.setEditStyle(0);
        textEditElement.setTextAlign("center");
        textEditElement.setFieldTextAlign("center");
        // Locking in new, edit and view status keeps the element display-only in every mode, so it
        // can only be dragged.
        textEditElement.setLock("new,edit,view");
        return textEditElement;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        // Each case reacts to one edited column. Every case except SORTORDER acts on the first
        // selected row of its grid.
        String key = changedArgs.getProperty().getName();
        switch(key) {
            case FLOATMEMTEXT:
                EntryGrid eg = this.getControl(FLOATMEMENTRYENTITY);
                DynamicObject obj = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg.getSelectRows()[0]);
                // Clearing the floating-member text also discards that dimension's cached scope,
                // so saveFloatDims no longer finds it.
                if (changedArgs.getChangeSet()[0].getNewValue() == null || changedArgs
                        .getChangeSet()[0].getNewValue().equals("")) {
                    this.getPageCache().remove(obj.getString(DIMNUMBER));
                }
                break;
            case COLUMNFIELD:
                // 排序字段变更联动
                String number = (String) changedArgs.getChangeSet()[0].getNewValue();
                EntryGrid eg1 = this.getControl(ORDER_ENTRYENTITY);
                this.getModel().setValue(DIMNUMBERORDER, number, eg1.getSelectRows()[0]);
                this.getModel().setValue(SORTORDER, SortInfo.SortType.ASC.getIndex(), eg1.getSelectRows()[0]);
                this.getView().updateView(ORDER_ENTRYENTITY);
                break;
            case SORTORDER:
                Object newValue1 = changedArgs.getChangeSet()[0].getNewValue();
                // An emptied sort type is ignored.
                if (StringUtils.isEmpty(newValue1.toString())) {
                    return;
                }
                // Member-order sorting is only meaningful for dimension fields. For an extension
                // field only a tip is shown and the value stays; checkEntry rejects it when
                // confirming.
                if (SortInfo.SortType.MEMB.getIndex() == Integer.parseInt((String) newValue1)) {
                    EntryGrid eg2 = this.getControl(ORDER_ENTRYENTITY);
                    if (eg2.getSelectRows().length == 0) {
                        return;
                    }
                    DynamicObject orderRow = this.getModel().getEntryRowEntity(ORDER_ENTRYENTITY, eg2.getSelectRows()[0]);
                    if (getNumberMap().get(orderRow.getString(DIMNUMBERORDER)) instanceof ExtFieldEntry) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅多维字段允许选择成员顺序排序方式。", "ExtendDataAreaRankSettingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    }

                }
                break;
            case ISFLOAT:
                EntryGrid eg3 = this.getControl(FLOATMEMENTRYENTITY);
                DynamicObject floatMemRow = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg3.getSelectRows()[0]);
                // true means a fixed member is used. Such a dimension also loses its sort row.
                if ((boolean)changedArgs.getChangeSet()[0].getNewValue()) { // 不浮动

                    String number1 = floatMemRow.getString(DIMNUMBER);
                    this.adjustSortEntry(false, number1);
                    this.getView().updateView(ORDER_ENTRYENTITY);
                } else {
                    // Switching back to floating clears both the cached scope and the text, so a
                    // new member range has to be chosen.
                    this.getPageCache().remove(floatMemRow.getString(DIMNUMBER));
                    this.getModel().setValue(FLOATMEMTEXT, "", eg3.getSelectRows()[0]);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both toolbar items act on the sort grid.
        final DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity(ORDER_ENTRYENTITY);
        switch(itemKey) {
            case "add":
                List<String> selectFields = this.getCanSortFiels();
                // A row is added only while there are fewer sort rows than sortable fields.
                // Example: 3 sortable fields and 2 rows allow one more row.
                if (!selectFields.isEmpty() && selectFields.size() > entryEntity.size()) {
                    final DynamicObject rowObj = new DynamicObject(entryEntity.getDynamicObjectType());
                    // The new row always starts on the first sortable field, which may repeat an
                    // existing row. The user changes it in the combo, and checkEntry rejects
                    // duplicates.
                    this.addEntryRow(selectFields.get(0), rowObj, false);
                    this.updateEntry(ORDER_ENTRYENTITY, entryEntity.size(), rowObj);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有可新增的列字段，请选择字段后操作。", "ExtendDataAreaRankSettingPlugin_1", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                break;
            case "delete":
                EntryGrid entry = this.getControl(ORDER_ENTRYENTITY);
                int[] selectRows = entry.getSelectRows();
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一行数据后操作。", "ExtendDataAreaRankSettingPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    break;
                }
                if (selectRows.length >= 1) {
                    // All selected sort rows are deleted in one call.
                    this.getModel().deleteEntryRows(ORDER_ENTRYENTITY, selectRows);
                }
                break;
            default:
                break;
        }

    }


    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch(key) {
            case FLOATMEMTEXT:
                EntryGrid eg = this.getControl(FLOATMEMENTRYENTITY);
                // The member picker targets the dimension of the first selected float-member row.
                DynamicObject obj = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg.getSelectRows()[0]);
                DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumber(this.getTemplateModel().getModelId(), obj.getString(DIMNUMBER));
                FormShowParameter para = new FormShowParameter();
                // The intercompany dimension opens its own multi-member form. All other dimensions
                // share the base form.
                if (dim.getString("number").equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                    para.setFormId("bcm_mulmemberf7_tem_ic");
                } else {
                    para.setFormId("bcm_mulmemberf7base_tem");
                }
                para.getOpenStyle().setShowType(ShowType.Modal);
                // The template model id is put into the page cache as a string.
                this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getTemplateModel().getModelId()));
                Map<String, Object> params = new HashMap<>(16);
                // The picker receives the dimension's sequence number as a string, the dimension
                // number as its sign, and RangeEnum.VALUE_90 as the member range.
                params.put("dimension",  dim.getInt("dseq") +"");
                params.put("sign", obj.getString(DIMNUMBER));
                params.put("memrangdecombo", RangeEnum.VALUE_90.getValue());
                para.setCustomParams(params);
                para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "TemplateFloatSettingPlugin_16", "fi-bcm-formplugin", new Object[0]),
                        dim.getString("name")));
                // The selection comes back through closedCallBack under the FLOATMEMTEXT action
                // id.
                CloseCallBack closeCallBack = new CloseCallBack(this, FLOATMEMTEXT);
                para.setCloseCallBack(closeCallBack);
                this.getView().showForm(para);
                break;
            case "btn-confirm":
                // checkEntry throws a KDBizException on the first rule broken, which skips both
                // saving and closing.
                this.checkEntry();
                this.saveDataToParent();
                this.getView().close();
                break;
            default:
                break;
        }


    }

    /**
     * 初步保存核对内容
     */
    private void checkEntry() {
        // Validation rules, checked in this order: at least one selected field, at least one
        // selected extension field, complete member settings in every float row, unique sort
        // fields, and no member-order sorting on extension fields.
        List<String> selectFields = this.getSelectFields();
        if (selectFields.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择列字段后再操作。", "ExtendDataAreaRankSettingPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        // 检查拓展字段至少有一个被选中
        Map<String, DynaEntityObject> map = this.getNumberMap();
        if (!selectFields.stream().anyMatch(field -> map.get(field) instanceof ExtFieldEntry)) {
            throw new KDBizException(ResManager.loadKDString("拓展字段至少选择一个。", "ExtendDataAreaRankSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }

        final DynamicObjectCollection floatEntrys = this.getModel().getEntryEntity(FLOATMEMENTRYENTITY);
        if (!floatEntrys.isEmpty()) {
            floatEntrys.forEach(dyo -> {
                // A row marked as fixed member needs a fixed member.
                if (dyo.getBoolean(ISFLOAT) && (dyo.get(UNFLOATMEM) == null || dyo.get(UNFLOATMEM) == "")) {
                    throw new KDBizException(ResManager.loadKDString("浮动维度设置出现问题，勾选固定成员时，请补充好固定成员。",
                            "ExtendDataAreaRankSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
                }
                // A floating row needs its member-range text.
                if (!dyo.getBoolean(ISFLOAT) && (dyo.get(FLOATMEMTEXT) == null || dyo.get(FLOATMEMTEXT) == "")) {
                    throw new KDBizException(ResManager.loadKDString("浮动维度设置出现问题，不勾选固定成员时，请填写好浮动成员范围。",
                            "ExtendDataAreaRankSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
            });
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ORDER_ENTRYENTITY);
        if (!entryEntity.isEmpty()) {
            List<String> sortNumberList = new ArrayList<>(entryEntity.size());
            entryEntity.forEach(dynamicObject -> {
                String number = dynamicObject.getString(DIMNUMBERORDER);
                // The second row naming a field already seen stops the check, and the message
                // shows that field's name (empty if the field is unknown).
                if (sortNumberList.contains(number)) {
                    String name = "";
                    if (map.get(number) instanceof ExtFieldEntry) {
                        name = ((ExtFieldEntry) map.get(number)).getExtField().getName();
                    } else if (map.get(number) instanceof DimFieldEntry) {
                        name = ((DimFieldEntry) map.get(number)).getDimension().getName();
                    }
                    throw new KDBizException(String.format(ResManager.loadKDString("排序设置出现问题，排序字段%s重复，不能保存。",
                            "ExtendDataAreaRankSettingPlugin_2", "fi-bcm-formplugin", new Object[0]), name));
                }
                sortNumberList.add(number);
                // 判断拓展字段是否选取顺序排序，有则报错
                if (map.get(number) instanceof ExtFieldEntry && dynamicObject.getInt(SORTORDER) == SortInfo.SortType.MEMB.getIndex()){
                    throw new KDBizException(ResManager.loadKDString("排序设置出现问题，仅多维字段允许选择成员顺序排序方式。",
                            "ExtendDataAreaRankSettingPlugin_6", "fi-bcm-formplugin", new Object[0]));
                }
            });
        }
    }

    /**
     * 动态调整扩展列占位，预留9位进行调整
     */
    private void adjustAreaRange(boolean isShowOrgCol) {
        // Runs just before saving. Example: start cell at x=1, y=3 with 4 selected fields and the
        // org column shown gives an end at (5, 12), so the range spans 10 rows.
        PositionInfo positionInfo = this.getPositionInfo();
        final String startPosition = positionInfo.getStartPosition();
        final Point point = ExcelUtils.pos2Point(startPosition);
        int endCol = isShowOrgCol ? point.x + getSelectFields().size() : point.x + getSelectFields().size() -1;
        String endPosition = ExcelUtils.xy2Pos(endCol , point.y + 9);
        // The range before this call is kept with setOriginalAreaRange before the new one is set.
        positionInfo.setOriginalAreaRange(positionInfo.getAreaRange());
        positionInfo.setAreaRange(startPosition + ":" + endPosition);
        // Writes the changed PositionInfo back so getPositionInfo returns the new range.
        this.getPageCache().put("ps", SerializationUtils.serializeToBase64(positionInfo));
    }

    /**
     * 更新信息到父页面
     */
    private void saveDataToParent() {

        // Must run first: getPositionInfo then returns the PositionInfo with the range sized for
        // the current selection.
        this.adjustAreaRange((Boolean) this.getModel().getValue(SHOWORGCOL));
        PositionInfo positionInfo = this.getPositionInfo();

        // 保存页面扩展字段的数据
        final ExtendsModel extendsModel = this.getExtendsModel();
        // Without position info or a loadable model nothing is sent back, though the dialog still
        // closes afterwards.
        if (positionInfo == null || extendsModel == null) {
            return;
        }
        ExtendInfo extendInfo = positionInfo.getExtendInfo();
        if (extendInfo == null) {
            // A first save creates the ExtendInfo from the model's number and group number and
            // attaches it to the position.
            extendInfo = new ExtendInfo(extendsModel.getNumber(), extendsModel.getExtendsGroupNumber());
            positionInfo.setExtendInfos(extendInfo);

        }

        // Columns are saved in the cached selected order, which is the order of the column panel.
        extendInfo.setCols(this.getSelectFields());
        extendInfo.setShowDataSourceOrg((Boolean) this.getModel().getValue(SHOWORGCOL));
        extendInfo.setCheckUnique((Boolean) this.getModel().getValue(ISCHECKUNIQUE));
        extendInfo.setRepAutoAgg((Boolean) this.getModel().getValue(ISREPAUTOAGG));
        extendInfo.setNumShowSum((Boolean) this.getModel().getValue("isnumshowsum"));

        final List<FloatDimInfo> floatdims = extendInfo.getFloatdims();
        // The ExtendInfo's own lists are cleared and refilled in place, then set back on it.
        this.saveFloatDims(floatdims);
        extendInfo.setFloatdims(floatdims);


        final List<SortInfo> sortInfos = extendInfo.getSortInfos();
        this.saveSortOrder(sortInfos);
        extendInfo.setSortInfos(sortInfos);

        // The whole PositionInfo goes back to the parent page.
        this.getView().returnDataToParent(positionInfo);
    }

    private void saveSortOrder(final List<SortInfo> sortInfos) {

        DynamicObjectCollection sortEntryEntity = this.getModel().getEntryEntity(ORDER_ENTRYENTITY);
        // An empty sort grid leaves an empty sort list.
        if (sortEntryEntity.isEmpty()) {
            sortInfos.clear();
            return;
        }
        sortInfos.clear();
        // Sort rows are saved in grid order, and each row's type index is mapped back to its enum.
        sortEntryEntity.forEach(dyo -> {
            String number = dyo.getString(DIMNUMBERORDER);
            String sortOrder = dyo.getString(SORTORDER);
            SortInfo sortInfo = new SortInfo(number, getSortTypeByIndex(sortOrder));
            sortInfos.add(sortInfo);
        });
    }

    /**
     * Finds the sort type whose index equals the parsed string. An empty string or an index with
     * no match falls back to ascending; a non-numeric string throws NumberFormatException from
     * parseInt.
     */
    public SortInfo.SortType getSortTypeByIndex(final String sortIndex) {
        if (StringUtils.isNotEmpty(sortIndex)) {
            for (SortInfo.SortType value : SortInfo.SortType.values()) {
                if (value.getIndex() == Integer.parseInt(sortIndex)) {
                    return value;
                }
            }
        }
        return SortInfo.SortType.ASC;
    }

    private void saveFloatDims(final List<FloatDimInfo> floatdims) {
        // Rebuilds every float dimension from the grid rows, in grid order.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(FLOATMEMENTRYENTITY);
        if (entryEntity.isEmpty()) {
            floatdims.clear();
            return;
        }
        floatdims.clear();

        entryEntity.forEach(dynamicObject -> {
            String number = dynamicObject.getString(DIMNUMBER);
            String name = dynamicObject.getString(SHOWDIM);
            String dimentity = dynamicObject.getString(DIM);
            Dimension dimension = new Dimension(name, number, dimentity);
            String showType = dynamicObject.getString(MEMSHOWTYPE);

            PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAME;
            // Display type "1" is name, "2" is name and number, "3" is number. Any other value
            // leaves name.
            switch(showType) {
                case "1":
                    floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAME;
                    break;
                case "2":
                    floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
                    break;
                case "3":
                    floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NUMBER;
                    break;
                default:
                    break;
            }

            FloatDimInfo floatDimInfo = new FloatDimInfo(dimension, floatMemDisplayPattern);
            // Floating rows rebuild their member scopes from the JSON cached under the dimension
            // number, as written by closedCallBack or initDataForPos.
            if (!dynamicObject.getBoolean(ISFLOAT)) {
                List<Map<String, String>> list = SerializationUtils.fromJsonString(this.getPageCache().get(number), List.class);
                final List<DynaMembScopeInfo> ds = new ArrayList<>(list.size());
                for (Map<String, String> map : list) {
                    DimMember member = new DimMember(map.get("name"), map.get("number"), null, dimension);
                    // Each cached entry must carry a numeric id and scope. Entries with a
                    // non-empty pid use the three-argument scope constructor with true.
                    member.setId(Long.parseLong(map.get("id")));
                    String scope = map.get("scope");
                    DynaMembScopeInfo ms;
                    if (StringUtils.isEmpty(map.get("pid"))) {
                        ms = new DynaMembScopeInfo(member, Integer.parseInt(scope));
                    } else {
                        ms = new DynaMembScopeInfo(member, Integer.parseInt(scope), true);
                    }
                    ds.add(ms);
                }
                floatDimInfo.setDynaMembScopes(ds);
                floatDimInfo.setMember(null);
            } else {
                // Fixed-member rows read the selected base-data member and save no scopes.
                DynamicObject object = dynamicObject.getDynamicObject(UNFLOATMEM);
                DimMember dimMember = new DimMember(object.getString("name"), object.getString("number"), null, dimension);
                dimMember.setId(object.getLong("id"));
                floatDimInfo.setMember(dimMember);
                floatDimInfo.setDynaMembScopes(new ArrayList<>(0));
            }
            floatdims.add(floatDimInfo);
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch(actionId) {
            case FLOATMEMTEXT:
                // A null result means the picker was closed without a choice, and the row stays
                // unchanged.
                if (closedCallBackEvent.getReturnData() == null) {
                    return;
                }
                DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                EntryGrid eg = this.getControl(FLOATMEMENTRYENTITY);
                // The returned rows become the display text and a JSON list. The list is cached
                // under the row's dimension number, where saveFloatDims reads it back.
                MultiF7Results mps = MultiF7Results.buildParam(doc);
                this.getModel().setValue(FLOATMEMTEXT, mps.getShowText(), eg.getSelectRows()[0]);
                DynamicObject selobj = this.getModel().getEntryRowEntity(FLOATMEMENTRYENTITY, eg.getSelectRows()[0]);
                this.getPageCache().put(selobj.getString(DIMNUMBER), SerializationUtils.toJsonString(mps.toList()));
                break;
            case UNFLOATMEM:
                if (closedCallBackEvent.getReturnData() != null) {
                    DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
                    EntryGrid eg1 = this.getControl(FLOATMEMENTRYENTITY);
                    // Only the returned member's id is stored in the selected float-member row.
                    this.getModel().setValue(UNFLOATMEM, result.get("id"), eg1.getSelectRows()[0]);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void customEvent(CustomEventArgs customArgs) {
        super.customEvent(customArgs);
        String name = customArgs.getEventName();
        if ("drop".equals(name)) {
            String eventArgs = customArgs.getEventArgs();
            // Only "drop" events are handled here.
            String[] message = DragUtil.translateMessage(eventArgs);
            Page page = this.getPage(this.getView());
            // message[0] 为拖放的目标位置，message[1] 为被拖拽的组件

            String targetControlSign = getControlSign(message[0]);
            String oldControlSign = getControlSign(message[1]);
            // 不做处理
            if (OPTIONALCOLSPANEL.equals(targetControlSign) && OPTIONALCOLSPANEL.equals(oldControlSign)) {
                return;
            }

            // The page model is rebuilt from the drop, then stored and rendered again before the
            // selection is read back.
            BulidPageUtil.rebuildPage(page, eventArgs);
            this.commomAction(page);
            List<String> selectFields = this.getSelectFields();

            Map<String, String> controlSignMap = this.getControlSignMap();
            // Reordering inside the column panel rebuilds the selection from the panel's new
            // element order. No grid changes.
            if (COLFIELDPANEL.equals(targetControlSign) && COLFIELDPANEL.equals(oldControlSign)) {
                Area areaBySign = page.findAreaBySign(COLFIELDPANEL);
                selectFields.clear();
                areaBySign.getElementListList().forEach(element -> {
                    selectFields.add(controlSignMap.get(element.getSign()));
                });
                updateSelectFields(selectFields);
                return;
            }

            String number = controlSignMap.get(message[1]);
            //拖入列字段区域时，插入到目标字段之前，目标不是已选字段则追加到末尾
            if (COLFIELDPANEL.equals(targetControlSign)) {
                // Example: selection [A, B, C] and X dropped on B gives [A, X, B, C]. Dropped on
                // the panel itself, the target is no selected field, so X is appended.
                String number1 = controlSignMap.get(message[0]);
                if (selectFields.contains(number1)) {
                    selectFields.add(selectFields.indexOf(number1), number);
                } else {
                    selectFields.add(number);
                }
            }
            //拖回可选气泡区域时，移除该字段
            if (OPTIONALCOLSPANEL.equals(targetControlSign) &&
                    selectFields.contains(number)) {
                // Dragging back into the optional panel drops the field from the selection.
                selectFields.remove(number);
            }

            updateSelectFields(selectFields);
            // The cache must hold the new selection before dealFloatEntry rebuilds the sort combo
            // from it.
            dealFloatEntry(message, COLFIELDPANEL.equals(targetControlSign));

        }
    }

    /**
     * Maps a sign to the sign of the panel that contains it, or returns the sign unchanged when it
     * names no panel or element.
     */
    private String getControlSign(String message) {
        Page page = this.getPage(this.getView());
        List<Area> areaList = page.getAreaList();
        if (areaList.isEmpty()) {
            return message;
        }
        for (Area area : areaList) {
            if (area.getSign().equals(message)) {
                return area.getSign();
            }
            for (Element element : area.getElementListList()) {
                if (element.getSign().equals(message)) {
                    return area.getSign();
                }
            }
        }
        return message;
    }

    private void commomAction(Page page) {
        // Stores the page on the view, renders it, and makes every element draggable. Each change
        // to the page is followed by this call.
        setPage(this.getView(), page);
        page.updatePage(this.getView());
        DragUtil.allDrag(this.getView(), page);
    }
}
