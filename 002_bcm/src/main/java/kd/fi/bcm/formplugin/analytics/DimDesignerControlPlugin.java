/*
 * Builds a dimension-layout panel for an analytics solution: it reads the solution the parent view
 * serialized into its page cache and turns it into a Page with three areas (page, row, column) of
 * dimension fields. The user can drag fields between areas and pick members, and on OK the layout
 * is written back into the solution and sent to the parent. Page-area fields are single-value
 * base-data editors bound to the model. Row and column fields are text editors whose sign ends in
 * "mul"; their chosen members live in the page cache under the sign (a JSON list of
 * id/number/name/scope maps) and under sign+"Cache" (an "id;scope,id;scope" string). Messages to
 * the parent go out through sendMsg with a CommandParam, and dealMsg answers the parent's
 * "setModified" and "refresh" operations.
 */
package kd.fi.bcm.formplugin.analytics;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.BaseEditElement;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.PageBasicInfo;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.business.page.model.util.DragUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;
import kd.fi.bcm.formplugin.util.DimensionUtil;

/**
 * @description:维度面板
 */
public class DimDesignerControlPlugin extends AbstractBaseFormPlugin implements DynamicPage, SubPage {
    /**
     * Model id from the form's "model" custom parameter; it is assigned only in
     * afterCreateNewData, and buildUpdatePage and setUpdateDimValue read this field directly while
     * the other methods call getModelId().
     */
    private Long modelId;

    /**
     * Page-cache key under which the parent view keeps the serialized solution that
     * getCurrentAnalyticsSolution reads.
     */
    private static final String SOLUTION_SERIAL = "solution_serial";
    private static final String model = "model";
    /**
     * Signs of the three areas; buildUpdatePage creates areas with these signs, and
     * checkSaveContent, buildSaveDim and the drag code find them again by the same strings.
     */
    private static final String pagePanel = "pagepanel";
    private static final String rowPanel = "rowpanel";
    private static final String colPanel = "colpanel";

    /**
     * Names of the solution's entry collections holding the page, row and column dimension rows;
     * each area sign above pairs with one of these.
     */
    private static final String pageDim = "pagedim";
    private static final String rowDim = "rowdim";
    private static final String colDim = "coldim";

    /**
     * The model id is stored in the field and in the cache under KEY_MODEL_ID before buildAllData,
     * because buildUpdatePage passes the field to SearchHelper.dealNewDim and setUpdateDimValue
     * queries with it; the F7 member trees are registered only after the page exists.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        getPageCache().put("bcm_analyticssolutiondata", "true");

        // The cast expects a Long; a missing parameter leaves modelId null and stores the text
        // "null" under KEY_MODEL_ID.
        modelId = (Long) this.getView().getFormShowParameter().getCustomParam(model);
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        // 初始化数据
        buildAllData();

        //填充f7的列表成员树
        registerTreeF7();
    }

    /**
     * Only btn_ok is registered here; the multi-value text fields get this plugin as click
     * listener in onGetControl, so click() also receives their keys.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    /**
     * A scenario change clears both period fields in the model, in their page elements and in the
     * view, then stores the page back so the cleared element values are kept; a change to any
     * other field whose name ends in "mul" drops that field's JSON member list from the page
     * cache.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String controlKey = e.getProperty().getName();
        if ("scenario".equals(controlKey)) {
            DynamicPage dynamicPage = (DynamicPage) this;
            Page page = dynamicPage.getPage(getPlugin().getView());
            if (page != null) {
                Element ele = page.findElementBySign("period");
                Element elemMul = page.findElementBySign("periodmul");
                if (ele != null) {
                    this.getModel().setValue("period", null);
                    ele.setValue(getPageCache(), null);
                    getView().updateView("period");
                }
                if (elemMul != null) {
                    this.getModel().getDataEntity().set("periodmul",null);
                    elemMul.setValue(getPageCache(),null);
                    this.getView().updateView("periodmul");
                }
                setPage(this.getView(), page);
            }
        }else if(controlKey.toLowerCase(Locale.ENGLISH).endsWith("mul")){
            getPageCache().remove(controlKey);
        }

    }

    /**
     * Maps each key of the model's dimension map to the ROOT F7 type and passes the map to the
     * inherited initSingleMemberF7; when DimensionUtil returns null no F7 is registered.
     */
    private void registerTreeF7(){
        Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
        Map<String, String> dimIgnoreCaseMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
        if (dimIgnoreCaseMap != null) {
            asMapF7toType(Lists.newArrayList(dimIgnoreCaseMap.keySet()), SingleF7TypeEnum.ROOT, map);
            initSingleMemberF7(map);
        }
    }

    /**
     * For btn_ok an apply-query entry is logged on the parent, then the user is asked whether to
     * save when the data is flagged modified and parameter CM008 is on, otherwise the panel
     * refreshes at once; any other key is treated as a multi-value field and opens the member
     * picker for its stored dimension number.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((kd.bos.form.control.Control) evt.getSource()).getKey();
        if ("btn_ok".equals(key)) {
            boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
            if (getView().getParentView() != null){
                OperationLogUtil.writeOperationLog(this.getView().getParentView(), OpItemEnum.APPLY.getName() + OpItemEnum.QUERY.getName(),
                        OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), this.getModelId());
            }

            // 判断缓存标识符, 确认是否提示保存
            if (isModified() && canSaveData) {
                getView().showConfirm(ResManager.loadKDString("数据已经发生变化,是否进行保存？",
                                "DimDesignerControlPlugin_0", "fi-bcm-formplugin",
                                new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("btn_ok_cf", this));
            } else {
                doRefresh();
            }
        } else {
            // The cast to TextEditElement matches the keys that reach this branch: onGetControl
            // attaches click listeners only to elements whose sign ends in "mul", and those are
            // built as TextEditElements.
            if (this.getPage(this.getView()) != null) {
                Element element = this.getPage(this.getView()).findElementBySign(key);
                if (element != null) {
                    showMulTiF7(key,((TextEditElement)element).getNumber());
                }
            }
        }
    }

    /**
     * Stops when checkSaveContent has shown a tip; otherwise writes the current layout into the
     * solution deserialized from the parent's cache and sends it serialized to the data form with
     * the "dimdesigner" operation.
     */
    private void doRefresh() {
        if (checkSaveContent()) {
            return;
        }
        DynamicObject solution = updateSolution();
        // 通知页面刷新
        CommandParam commandParam=new CommandParam("bcm_analyticsdimdesign","bcm_analyticssolutiondata","dimdesigner", toByteSerialized(solution));
        sendMsg(getView(), commandParam);
    }

    /**
     * 检查保存内容是否为空
     * @return
     */
    private boolean checkSaveContent() {
        // Returns true, after showing a tip, when the refresh must stop: the row and the column
        // areas must each hold at least one element and no element with an empty value, tested
        // with getValue(null).
        boolean isExitNullRowMember = this.getPage(this.getView())
                .findAreaBySign(rowPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty(t.getValue(null)));
        // For example, a row area with two dimensions where the second has no member stops here
        // with the row tip, whatever the columns hold.
        if (this.getPage(this.getView()).findAreaBySign(rowPanel).getElementListList().size() < 1 || isExitNullRowMember) {
            this.getView().showTipNotification(ResManager.loadKDString("请给行维选择维度成员！",
                    "DimDesignerControlPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        boolean isExitNullColMember = this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList().stream().anyMatch(t -> StringUtils.isEmpty(t.getValue(null)));
        if (this.getPage(this.getView()).findAreaBySign(colPanel).getElementListList().size() < 1 || isExitNullColMember ) {
            this.getView().showTipNotification(ResManager.loadKDString("请给列维选择维度成员！",
                    "DimDesignerControlPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        // Page elements are read through the page cache and tested only for null, so an empty page
        // area passes and an empty string is accepted here although it fails the row and column
        // tests.
        boolean isExitNullPageMember = this.getPage(this.getView()).findAreaBySign(pagePanel).getElementListList().stream().anyMatch(t -> Objects.isNull(t.getValue(getPageCache())));
        if (isExitNullPageMember) {
            this.getView().showTipNotification(ResManager.loadKDString("请给页面维选择维度成员！",
                    "DimDesignerControlPlugin_3", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 管理页面显示保存数据
     *
     * @return
     */
    private DynamicObject updateSolution() {
        // Starts from the parent's cached solution, stamps the current user and server time,
        // resets the model from the form parameter, and rebuilds the three entry collections in
        // the order the elements now show on the page.
        DynamicObject solution = getCurrentAnalyticsSolution();
        Date now = TimeServiceHelper.now();
        solution.set("updateuserid", getUserId());
        solution.set("updatetime", now);
        solution.set(model,
                this.getView().getFormShowParameter().getCustomParam(model));
        // 保存设计的单页维
        buildSaveDim(solution, pageDim, pagePanel, "dimid",
                "menberid", "orderindex");
        // 保存设计的行维
        buildSaveDim(solution, rowDim, rowPanel, "rowdimid", "rowmenberid",
                "roworderindex");
        // 保存设计的列维
        buildSaveDim(solution, colDim, colPanel, "columndimid", "columnmenberid",
                "colorderindex");

        return solution;
    }

    /**
     * Clears the target collection and adds one row per area element in display order, numbering
     * from 1; for example row elements [account, entity] become two rows with roworderindex 1 and
     * 2. The dimension is looked up by number ignoring case, taking the stored number of a
     * TextEditElement and the sign of any other element.
     */
    private void buildSaveDim(DynamicObject solution, String dimPanel, String areaPanel, String dimIdName,
                                     String memberIdName, String orderIndexName) {
        DynamicObjectCollection dimCol = solution.getDynamicObjectCollection(dimPanel);
        dimCol.clear();
        int orderIndex = 1;
        for (Element element : this.getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            DynamicObject dimMember = dimCol.addNew();
            String dimNumber;
            if(element instanceof  TextEditElement) {
                dimNumber = ((TextEditElement)element).getNumber();
            }else{
                dimNumber=element.getSign();
            }
            DynamicObject dim = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(this.getModelId(), dimNumber);
            dimMember.set(dimIdName, dim);
            dimMember.set(orderIndexName, orderIndex);
            orderIndex++;
            // Page members come from the id of the bound model value; row and column members come
            // from the sign+"Cache" string such as "101;10,102;20", the same format
            // setValueByMembers and closedCallBack write.
            if (pagePanel.equals(areaPanel)) {
                DynamicObject member = (DynamicObject) this.getValue(element.getSign());
                // A page field without a value leaves the member empty on its row.
                if(member != null) {
                    dimMember.set(memberIdName, member.getLong("id"));
                }
            } else {
                dimMember.set(memberIdName, this.getPageCache().get(element.getSign()+"Cache"));
            }
        }
    }

    private void buildAllData() {
        buildUpdatePage();
    }

    /**
     * An empty SOLUTION_SERIAL value in the parent's cache is rejected with KDBizException, so
     * this panel depends on the parent having filled that key before it opens or refreshes.
     */
    private DynamicObject getCurrentAnalyticsSolution() {
        //获取父页面缓存的方案数据
        String solutionSerial = getView().getParentView().getPageCache().get(SOLUTION_SERIAL);
        if (StringUtils.isEmpty(solutionSerial)) {
            throw new KDBizException(ResManager.loadKDString("无法获取父页面缓存方案数据",
                    "DimDesignerControlPlugin_4", "fi-bcm-formplugin", new Object[0]));
        }
        return (DynamicObject) deSerializedBytes(solutionSerial);
    }

    /**
     * Sorts each collection by its order field, lets SearchHelper.dealNewDim adjust the three
     * lists for the model, and builds one area per list in page, row, column order.
     */
    private void buildUpdatePage() {
        DynamicObject solution = getCurrentAnalyticsSolution();
        DynamicObjectCollection pageDimList = solution.getDynamicObjectCollection(pageDim);
        DynamicObjectCollection rowDimList = solution.getDynamicObjectCollection(rowDim);
        DynamicObjectCollection colDimList = solution.getDynamicObjectCollection(colDim);

        pageDimList.sort(SearchHelper.getCompareMethod("orderindex_id"));
        rowDimList.sort(SearchHelper.getCompareMethod("roworderindex_id"));
        colDimList.sort(SearchHelper.getCompareMethod("colorderindex_id"));

        SearchHelper.dealNewDim(pageDimList, rowDimList, colDimList, this.modelId);

        Page page = new Page();
        this.buildUpdateAreaPanel(pageDimList, page, pagePanel, "dimid",
                "menberid");
        this.buildUpdateAreaPanel(rowDimList, page, rowPanel, "rowdimid",
                "rowmenberid");
        this.buildUpdateAreaPanel(colDimList, page, colPanel, "columndimid",
                "columnmenberid");
        // The page is stored and rendered before values are filled, because setUpdateDimValue
        // finds its elements through getPage and sets values on controls that must already exist
        // in the view.
        this.setPage(this.getView(), page);
        page.updatePage(this.getView());
        DragUtil.allDrag(this.getView(), page);
        this.setValue("solutionnumber",solution.getString("solutionnumber"));
        this.setValue("solutionname",solution.getString("solutionname"));
        this.setUpdateDimValue(pagePanel);
        this.setUpdateDimValue(rowPanel);
        this.setUpdateDimValue(colPanel);
    }

    /**
     * Fills each element from its "memList" user object: a page element gets one member from the
     * first entry, a row or column element gets the whole list through setMultiIncludeValue.
     */
    private void setUpdateDimValue(String areaPanel) {
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(modelId);
        Map<String, Long> numberAndDimIDMap = QueryDimensionServiceHelper.getNumberAndDimIDMap(modelId);
        for (Element element : this.getPage(this.getView()).findAreaBySign(areaPanel).getElementListList()) {
            String[] memList = (String[]) element.getUserObject("memList");
            // An empty member string splits into a single empty entry, so this test leaves fields
            // without saved members blank.
            if (memList[0].length() > 0) {
                // 页面显示--单值
                if (pagePanel.equals(areaPanel)) {
                    // The entity member is loaded from the entity member tree and its number
                    // rewritten as parent number, underscore, own number; for example parent "G01"
                    // and member "C01" show as "G01_C01".
                    if ("entity".equalsIgnoreCase(element.getSign())) {
                        DynamicObject org = BusinessDataServiceHelper.loadSingle(Long.valueOf(memList[0]), "bcm_entitymembertree");
                        DynamicObject parent = org.getDynamicObject("parent");
                        if (parent != null) {
                            String code = parent.getString("number") + "_" + org.getString("number");
                            org.set("number", code);
                        }
                        this.setValue(element.getSign(), org);
                    }else {
                        // The lookup goes sign to dimension id to pair; when p1 is true the pair's
                        // p2 replaces the saved id, and a missing entry falls back to the saved
                        // id.
                        Pair<Boolean, String> pair = dimHideDefaultMap.get(numberAndDimIDMap.get(element.getSign()));
                        if (pair != null && pair.p1) {
                            this.setValue(element.getSign(), pair.p2);
                        }else{
                            this.setValue(element.getSign(), Long.valueOf(memList[0]));
                        }
                    }
                    // 行列维--多值
                } else {
                    setMultiIncludeValue(memList,element.getSign());
                }
            }
        }
    }

    /**
     * Strips the three-character "mul" suffix to get the dimension number, ORs one model-and-id
     * filter per entry and queries that dimension's member entity once. Entries look like
     * "id;scope", and a bare id gets scope "10"; for example ["101;20", "102"] gives scopes {101:
     * 20, 102: 10} in that order.
     */
    private void setMultiIncludeValue(String[] memList, String dimNum) {
        String dim = dimNum.substring(0, dimNum.length() - 3);
        QFilter qFilter=null;
        Map<String,String> scopeMap=new LinkedHashMap<>(memList.length);
        for(String mem:memList) {
            String[] memberParts = mem.split(";");
            QFilter memberFilter = new QFilter("model", "=", this.getModelId());
            memberFilter.and("id", "=", ConvertUtil.convertStrToLong(memberParts[0]));
            if (qFilter == null) {
                qFilter=memberFilter;
            }else {
                qFilter.or(memberFilter);
            }
            String scope="10";
            if(memberParts.length>1) {
                scope=memberParts[1];
            }
            // A repeated id keeps its first position in the LinkedHashMap but takes the later
            // scope.
            scopeMap.put(memberParts[0],scope);
        }
        // Both callers pass at least one entry, so qFilter is set by the time this query runs.
        DynamicObjectCollection col= QueryServiceHelper.query(DimEntityNumEnum.getEntieyNumByNumber(dim), "id,number,name,isleaf,longnumber,level", new QFilter[]{qFilter});
        setValueByMembers(col,dimNum,scopeMap);
    }

    /**
     * Walks the scopes in saved order, skips ids the query did not return, and builds the display
     * text, the JSON map list and the "id;scope" string together so the three stay aligned.
     */
    private void setValueByMembers(DynamicObjectCollection col,String sign,Map<String,String> scopeMap){
        StringBuilder sb=new StringBuilder();
        List<Map<String,String>> list=new ArrayList<>(16);
        StringBuilder idSb=new StringBuilder();
        Map<String,DynamicObject> memberMap=new HashMap<>(16);
        for(DynamicObject member:col){
            memberMap.put(member.getString("id"),member);
        }

        for(Map.Entry<String,String> entry:scopeMap.entrySet()){
            DynamicObject m= memberMap.get(entry.getKey());
            if(m != null) {
                Map<String, String> map = new HashMap<>(16);
                map.put("id", m.getString("id"));
                map.put("number", m.getString("number"));
                map.put("name", m.getString("name"));
                String scope = scopeMap.get(m.getString("id"));
                map.put("scope", scope);
                // Scope 10 shows as "number name; " and any other scope as number, name, the
                // localized linking word and the range name followed by a comma; the scope text
                // must parse as an integer.
                if (RangeEnum.getRangeByVal(Integer.parseInt(scope)) == RangeEnum.VALUE_10) {
                    sb.append(m.getString("number")).append(' ');
                    sb.append(m.getString("name")).append(';').append(' ');
                } else {
                    sb.append(m.getString("number")).append(' ').append(m.getString("name")).append(' ').append(ResManager.loadKDString("的", "DimDesignerControlPlugin_5", "fi-bcm-formplugin", new Object[0])).
                            append(RangeEnum.getRangeByVal(Integer.parseInt(scope)).getName()).append(',');
                }
                list.add(map);
                idSb.append(m.getString("id")).append(';').append(scope).append(',');
            }
        }
        // The last character is cut from both strings: member 101 "C1" "Cash" at scope 10 gives
        // text "C1 Cash;" and cache "101;10". When no member matched, the field and both cache
        // entries keep their earlier contents.
        if(sb.length()>0&&idSb.length()>0) {
            this.setValue(sign, sb.substring(0, sb.length() - 1));
            this.getPageCache().put(sign, SerializationUtils.toJsonString(list));
            this.getPageCache().put(sign + "Cache", idSb.substring(0, idSb.length() - 1));
        }
    }

    // 创建界面
    private void buildUpdateAreaPanel(DynamicObjectCollection pageDimList, Page page, String areaPanel, String dimIdName,
                                             String memIdName) {
        // Rows without a dimension are skipped. Page rows become single BaseEditElements signed
        // with the lower-case dimension number and showing number and name; row and column rows
        // become TextEditElements signed with that number plus "mul", keeping the original number
        // for buildSaveDim and showMulTiF7.
        Area area = new Area(areaPanel);
        Style style = SearchHelper.getStyle();
        // 获取当前模型维度默认值设置
        Map<Long, Pair<Boolean, String>> dimHideDefaultMap = QueryDimensionServiceHelper.getDimensionHideDefaultItem(this.getModelId());
        for (DynamicObject obj : pageDimList) {
            DynamicObject dim = obj.getDynamicObject(dimIdName);
            if (dim == null) {
                continue;
            }
            String number = dim.getString("number");
            Element f7;
            //单值
            if (pagePanel.equals(areaPanel)) {
                f7=new BaseEditElement(dim.getString("shortnumber"), number.toLowerCase(Locale.ENGLISH),
                        DimEntityNumEnum.getEntieyNumByNumber(number));
                ((BaseEditElement)f7).setDisplayProp("number,name");
            } else {
                //多值
                f7=new TextEditElement(dim.getString("shortnumber"), number.toLowerCase(Locale.ENGLISH) + "mul",
                        DimEntityNumEnum.getEntieyNumByNumber(number));
                ((TextEditElement)f7).setNumber(number);
            }
            String mem = obj.getString(memIdName);
            // For example "101;10,102;20" splits into two entries, each still carrying its scope;
            // setUpdateDimValue and setMultiIncludeValue read this array later.
            String[] memList =  mem.split(",");
            //第一个是默认成员:多值有值或者单值有id
            f7.addUserObject("memList", memList);
            // The dimension id travels with the element and is copied onto the replacement element
            // when getDropElement converts it.
            f7.addUserObject("id", dim.getLong("id"));
             f7.setLabelWidth(new LocaleString("30px"));
             f7.setHeight(new LocaleString("28px"));
             f7.setStyle(style);
             f7.setWidth(new LocaleString("260px"));
             f7.setFontSize(12);
            f7.setFieldTextAlign("left");
            // Only page dimensions are hidden in the view when their hidden-default pair has p1
            // true; the key used is the element's sign.
            Pair<Boolean, String> pair = dimHideDefaultMap.get(dim.getLong("id"));
            if (pagePanel.equals(areaPanel) && pair != null && pair.p1) {
                this.getView().setVisible(false, number.toLowerCase(Locale.ENGLISH));
            }
            area.addElement(f7);
        }
        page.addArea(area);
    }

    /**
     * Each page element whose sign ends in "mul" is served by a TextEdit bound to this model and
     * view with this plugin as click listener, which is how those fields reach click(); the period
     * F7 then gets the permission filter.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);

        if (this.getPage(this.getView()) != null) {
            Element element = this.getPage(this.getView()).findElementBySign(e.getKey());
            if (element != null) {
                String sign = element.getSign();
                // 多值前端样式，添加点击事件
                if (sign.toLowerCase(Locale.ENGLISH).endsWith("mul")) {
                    TextEdit edit = new TextEdit();
                    edit.setKey(e.getKey());
                    edit.setModel(this.getModel());
                    edit.setView(this.getView());
                    edit.addClickListener(this);
                    e.setControl(edit);
                }
            }
        }
        // 期间维的成员权限过滤
        handleMemberAuthorityFilter(e, "period");
    }

    /**
     * Acts only when the control for one of the given keys is a BasedataEditSingleMemberF7. Each
     * fuzzy-search row is kept only when its first column, read as a long id, is among the member
     * ids the user may read and write; the dimension comes from the key through SysDimensionEnum,
     * and the permission set is fetched each time a search runs.
     */
    private void handleMemberAuthorityFilter(OnGetControlArgs e, String... f7Keys) {
        Control control = e.getControl();
        if (control instanceof BasedataEditSingleMemberF7 && Arrays.asList(f7Keys).contains(e.getKey())) {
            ((BasedataEditSingleMemberF7) control).addBasedataFuzzySearchListener(event -> {
                List<Object> queryData = event.getQueryData();
                long fModelId = getModelId();
                SysDimensionEnum entityEnum = SysDimensionEnum.getEnumByLowerCaseNumber(e.getKey());
                Set<Long> permission =
                        MemberPermHelper.getReadAndWritePermissionIds(entityEnum.getMemberTreemodel(),
                                DimensionUtil.getIdByNum("bcm_dimension", fModelId, entityEnum.getNumber()), fModelId);

                queryData = queryData.stream()
                                     .filter(data -> permission.contains(ConvertUtil.convertObjToLong(((List<?>) data).get(0))))
                                     .collect(Collectors.toList());
                event.setQueryData(queryData);
            });
        }
    }

    @Override
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7) {
        // Each single-member F7 set up by the base class also gets this fixed custom data,
        // including a "from" marker naming this plugin.
        super.initBasedataEditSingleMemberF7(f7Key, f7);
        Map<String, Object> customParam = new HashMap<>(16);
        customParam.put("queryExchangeRate", "false");
        customParam.put("showCurrencyPC", "true");
        customParam.put("from", "DimDesignerControlPlugin");
        f7.setCustomData(customParam);
    }

	/**
	 * Opens the multi-member picker modally for the given dimension number, passing its sequence
	 * from DimensionMsgCache, the field sign and the model id; the field key is the close
	 * callback's action id, which closedCallBack uses to know which field to fill.
	 */
	private void showMulTiF7(String key,String number) {
        FormShowParameter para = new FormShowParameter();
        DimensionMsgCache dmc=new DimensionMsgCache(this.getModelId());
        para.setFormId("bcm_mulmemberf7base_tem");
        para.getOpenStyle().setShowType(ShowType.Modal);

        // The model id is stored again under KEY_MODEL_ID before the picker opens.
        this.getPageCache().put("KEY_MODEL_ID", String.valueOf(this.getModelId()));
        Map<String, Object> params = new HashMap<>(16);
        params.put("dimension",String.valueOf(dmc.getSeq(number)));
        params.put("sign", key);
        params.put("isUpDownBtn", true);
        params.put("isExchangeRate", "1");
        params.put("isfromDimDesigner", "true");
        params.put("f7modelId",this.getModelId());
        para.setCustomParams(params);
        para.setCustomParam("isincludeorg", ResManager.loadKDString("合并录入,个别报表,合并报表",
                "DimDesignerControlPlugin_6", "fi-bcm-formplugin", new Object[0]));
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择",
                "DimDesignerControlPlugin_13", "fi-bcm-formplugin", new Object[0]), dmc.getName(number)));
        CloseCallBack closeCallBack = new CloseCallBack(this, key);
        para.setCloseCallBack(closeCallBack);
        this.getView().showForm(para);
    }

    /**
     * A null return leaves the field and both cache entries untouched. Each returned row is read
     * by column position: 2 number, 3 name, 4 id, 5 range and 6 the parent id stored as "pid".
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        super.closedCallBack(cb);
        //获取actionId
        String key = cb.getActionId();
        //获取返回值
        if (cb.getReturnData() != null) {
            DynamicObjectCollection doc = (DynamicObjectCollection) cb.getReturnData();
            // -------------------对返回值的处理-------------------//
            StringBuilder scopeText = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(doc.size());
            Object[] ids = new Object[doc.size()];
            StringBuilder idStr = new StringBuilder();
            for (int i = 0; i < doc.size(); i++) {
                DynamicObject obj = doc.get(i);
                String id = obj.getString(4);
                int range = obj.getInt(5);
                String number = obj.getString(2);
                String name = obj.getString(3);
                String mid = obj.getString(6);
                ids[i] = id;
                Map<String, String> map = new HashMap<>(8);
                map.put("id", id);
                map.put("scope", String.valueOf(range));
                map.put("number", number);
                map.put("name", name);
                map.put("pid", mid);
                RangeEnum rangeByVal = RangeEnum.getRangeByVal(range);
                // 静态列表(10000);动态列表(20000)
                if (rangeByVal == RangeEnum.VALUE_10000) {
                    scopeText.append(name);
                    scopeText.append("_");
                    scopeText.append(ResManager.loadKDString("静态列表,", "DimDesignerControlPlugin_12",
                            "fi-bcm-formplugin", new Object[0]));
                } else if (rangeByVal == RangeEnum.VALUE_20000) {
                    scopeText.append(name);
                    scopeText.append("_");
                    scopeText.append(ResManager.loadKDString("动态列表,", "DimDesignerControlPlugin_11",
                            "fi-bcm-formplugin", new Object[0]));
                } else {
                    if (rangeByVal == RangeEnum.VALUE_10) {
                        scopeText.append(number).append(' ');
                        scopeText.append(name).append(';').append(' ');
                    } else {
                        scopeText.append(number).append(' ').append(name).
                                append(ResManager.loadKDString("的", "DimConfigControlPlugin_6", "fi-bcm-formplugin",
                                        new Object[0])).append(rangeByVal.getName()).append(';').append(' ');
                    }
                }
                list.add(map);
                idStr.append(id).append(';').append(range).append(',');
            }
            // The last character is trimmed, so "C1 Cash; " shows as "C1 Cash;"; an empty
            // selection sets the field to a single space and clears the id string.
            if (scopeText.length() > 0 && !"null".equals(scopeText.toString()) && !"".equals(scopeText.toString())) {
                this.getModel().setValue(key, scopeText.substring(0, scopeText.length() - 1));
            } else {
                this.getModel().setValue(key, " ");
            }
            // The JSON list is stored even when empty, so an empty selection replaces any earlier
            // one; the id string uses the same "id;range" format that buildSaveDim reads.
            this.getPageCache().put(key, SerializationUtils.toJsonString(list));
            if (scopeText.length() > 0 && !"null".equals(scopeText.toString()) && !"".equals(scopeText.toString())) {
                this.getPageCache().put(key + "Cache", idStr.substring(0, idStr.length() - 1));
            }else{
                this.getPageCache().put(key + "Cache","");
            }
        }
    }

    /**
     * Gives this view its own clone of the original entity type; a clone failure is rethrown
     * unchecked.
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
     * Handles the "drop" event: rebuildPage moves the element, and on success the page is
     * restyled, rendered, stored and made draggable again. Any exception here is only logged, so a
     * failed drop leaves the panel unchanged on screen.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String name = e.getEventName();
        try {
            if ("drop".equals(name)) {
                String eventArgs = e.getEventArgs();
                Page page = getPage(this.getView());
                boolean rebuildPageState = rebuildPage(page, eventArgs);
                if (rebuildPageState) {
                    setStyle(page, SearchHelper.getStyle());
                    page.updatePage(this.getView());
                    this.setPage(this.getView(), page);
                    DragUtil.allDrag(this.getView(), page);
                }
                // A value noted by getDropElement is then carried to the new field: "SingleToMul"
                // loads it as a one-member list, for example sign "entity" fills "entitymul";
                // "MulToSingle" sets it on the sign without "mul"; "SingleToSingle" needs nothing.
                String exchange = this.getPageCache().get("EXCHANGE");
                if (exchange != null) {
                    String[] msg = DragUtil.translateMessage(eventArgs);
                    String sign = msg[1];
                    String memberId = this.getPageCache().get("EXCHANGE_VALUE");
                    if (memberId != null) {
                        if (exchange.equals("SingleToMul")) {
                            String[] memList = new String[]{memberId};
                            this.setMultiIncludeValue(memList, sign + "mul");
                        } else if (!exchange.equals("SingleToSingle")) {
                            String newSign = sign.substring(0, sign.length() - 3);
                            this.setValue(newSign, memberId);
                        }

                    }

                    // Both exchange keys are removed so the next drop starts without a stale
                    // value.
                    this.getPageCache().remove("EXCHANGE");
                    this.getPageCache().remove("EXCHANGE_VALUE");

                    // Only after a multi-to-single move is the view refreshed, on the sign without
                    // its "mul" suffix.
                    if(exchange.equals("MulToSingle")){
                        this.getView().updateView(sign.substring(0,sign.length()-3));
                    }

                }
            }
        } catch (Exception ex) {
            log.error("维度f7拖拽异常，不能移动，至少保留一个维度。", ex);
        }
    }

    /**
     * The drop message gives the target sign first and the source sign second. A target area means
     * append at its end; a target element means insert at that element's index in its area, before
     * it.
     */
    private boolean rebuildPage(Page page, String command) {
        String[] msg = DragUtil.translateMessage(command);
        PageBasicInfo target = page.seaechSign(msg[0]);

        Element source = (Element) page.seaechSign(msg[1]);
        String dropSign = source.getSign();
        Area sourceArea = source.getArea();
        boolean targetIsArea = true;
        Area targetArea;
        if (target instanceof Area) {
            targetArea = (Area) target;
        } else {
            targetArea = ((Element) target).getArea();
            targetIsArea = false;
        }
        String sourceAreaSign = sourceArea.getSign();
        String targetAreaSign = targetArea.getSign();
        boolean canDrop = this.checkScenarioCanDrop(dropSign,sourceAreaSign,targetAreaSign);
        if(canDrop){
            // The converted element is built before removal; removing the sign from the target
            // area as well covers a drop inside one area, where source and target are the same.
            Element dropElement = this.getDropElement(targetArea, source);
            targetArea.removeElememt(dropSign);
            sourceArea.removeElememt(dropSign);
            // For example, dragging the only row dimension to the columns stops here with a tip.
            if (sourceArea.getElementListList().size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("不能移动，至少保留一个维度",
                        "DimDesignerControlPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
            if (targetIsArea) {
                targetArea.addElement(dropElement);
            } else {
                int i = targetArea.getElementListList().indexOf(target);
                dropElement.setArea(targetArea);
                targetArea.getElementListList().add(i, dropElement);
            }
            return true;
        }else {
            return false;
        }
    }

    /**
     * 情景维度不能移动到行列维上
     */
    private boolean checkScenarioCanDrop(String sign, String sourcePanel, String targetPanel) {
        // Only moving the "scenario" sign from the page area to rows or columns is refused; every
        // other combination, including moves between rows and columns, returns true.
        if (pagePanel.equals(sourcePanel) &&
                (rowPanel.equals(targetPanel) || colPanel.equals(targetPanel)) && "scenario".equals(sign)) {
            this.getView().showTipNotification(ResManager.loadKDString("情景维度不能移动至行列维上。",
                    "DimDesignerControlPlugin_10", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Builds the element that will sit in the target area and notes in the cache how its value
     * changes kind.
     */
    private Element getDropElement(PageBasicInfo target, Element source) {
        String number = source.getSign();
        // When the source has a value, its first member id goes to EXCHANGE_VALUE: for a "mul"
        // field the id of the first map in the cached JSON list, otherwise the id of the bound
        // base-data object.
        if (this.getValue(number) != null) {
            String memberId = null;
            if (number.endsWith("mul")) {
                List<?> list = SerializationUtils.fromJsonStringToList(this.getPageCache().get(number), Map.class);
                if (list != null &&list.size() > 0) {
                    Map<String, String> map = (Map<String, String>) list.get(0);
                    memberId = map.get("id");
                }
            } else {
                DynamicObject value = (DynamicObject) this.getValue(number);
                if(value != null) {
                    memberId = value.getString("id");
                }
            }
            this.getPageCache().put("EXCHANGE_VALUE", memberId);
        }
        Style style = SearchHelper.getStyle();
        // Into the page area, a multi element becomes a new single BaseEditElement with the same
        // look and dimension id ("MulToSingle"), while a single element is reused unchanged
        // ("SingleToSingle").
        if (target.getSign().equals(pagePanel)) {
            //多值到单值
            if (source instanceof TextEditElement) {
                // Cutting three characters turns "entitymul" into "entity".
                number = number.substring(0, number.length() - 3);
                BaseEditElement f7 = new BaseEditElement(source.getName(), number.toLowerCase(Locale.ENGLISH),
                        DimEntityNumEnum.getEntieyNumByNumber(number));
                f7.addUserObject("id", source.getUserObject("id"));
                f7.setWidth(new LocaleString("260px"));
                f7.setHeight(new LocaleString("28px"));
                f7.setLabelWidth(new LocaleString("30px"));
                f7.setStyle(style);
                f7.setFontSize(12);
                f7.setFieldTextAlign("left");
                f7.setDisplayProp("number,name");
                this.getPageCache().put("EXCHANGE", "MulToSingle");
                return f7;
            }
            //单值到单值
            this.getPageCache().put("EXCHANGE", "SingleToSingle");
            return source;
        } else {
            // Into rows or columns a new TextEditElement is always built; "SingleToMul" is noted
            // only for a single source, so a multi element moved between rows and columns records
            // no exchange.
            if (number.endsWith("mul")) {
                number = number.substring(0, number.length() - 3);
            }
            //单值到多值
            if (source instanceof  BaseEditElement) {
                this.getPageCache().put("EXCHANGE", "SingleToMul");
            }
            TextEditElement orgEle = new TextEditElement(source.getName(), number.toLowerCase(Locale.ENGLISH) + "mul",
                    DimEntityNumEnum.getEntieyNumByNumber(number));
            orgEle.setNumber(number);
            orgEle.setWidth(new LocaleString("260px"));
            orgEle.setHeight(new LocaleString("28px"));
            orgEle.setLabelWidth(new LocaleString("30px"));
            orgEle.addUserObject("id", source.getUserObject("id"));
            orgEle.setStyle(style);
            orgEle.setFontSize(12);
            orgEle.setFieldTextAlign("left");

            // The source value is copied through the page cache so the new element starts with it.
            orgEle.setValue(getPageCache(), source.getValue(getPageCache()));
            return orgEle;

        }
    }

    /**
     * Applies one style to each element in each area after a drop.
     */
    private void setStyle(Page page, Style style) {
        page.getAreaList().forEach(a -> a.getElementListList().forEach(e -> e.setStyle(style)));
    }

    /**
     * "setModified" stores its first parameter, which must be a Boolean, as the is_modify flag;
     * "refresh" runs doRefresh; other operations are ignored.
     */
    @Override
    public void dealMsg(CommandParam com) {
        if ("setModified".equals(com.getOperation())) {
            List<Object> param = com.getParam();
            cacheTrueOrFalseFlag("is_modify", (boolean) param.get(0));
        } else if ("refresh".equals(com.getOperation())) {
            doRefresh();
        }
    }

    /**
     * Keeps the local and parent flags in step by caching the value first and then sending the
     * same value to the data form.
     */
    private void setModified(boolean isModified) {
        // 设置是否编辑标识
        cacheTrueOrFalseFlag("is_modify", isModified);
        // 通知父页面，保存设计原始数据是否编辑过
        CommandParam commandParam=new CommandParam("bcm_analyticsdimdesign","bcm_analyticssolutiondata","setModified",isModified);
        sendMsg(this.getView(), commandParam);
    }

    /**
     * True only when parameter CM008 is on and the cached is_modify flag is true, so with CM008
     * off the OK button never asks to save.
     */
    private boolean isModified() {
        boolean canSaveData = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM008");
        return canSaveData && isTrueFlagInCache("is_modify");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // For "btn_ok_cf", Yes checks the save permission and asks the data form to save and
        // refresh, while any other answer refreshes directly; in both cases the modified flag is
        // then reset here and on the parent.
        switch (callBackId) {
            case "btn_ok_cf":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    this.checkPerm("btn_savedata", "bcm_analyticssolutiondata");
                    CommandParam commandParam=new CommandParam("bcm_analyticsdimdesign","bcm_analyticssolutiondata","savedataAndRefresh");
                    sendMsg(this.getView(), commandParam);
                } else {
                    doRefresh();
                }
                setModified(false);
                break;
            default:
                break;
        }

    }

}
