/*
 * Drives a multidimensional data query form. Choosing a model loads that model's dimensions from
 * bcm_dimension in dseq order and stores them under "dimensions" through autoInCache;
 * getAllDimensions reads that key back from queryDataTabMangerCache. One multi-select member
 * picker is built per dimension, keyed "mutil" plus the lower-cased dimension number, and
 * onGetControl attaches member filters to those pickers. Query and refresh turn the picked members
 * into a parameter map and open a result tab through the tab manager, and export writes that tab's
 * rows to an xlsx file for download. Before binding, the form either hides the SQL tab or asks for
 * a login check in a modal form.
 */
package kd.fi.bcm.formplugin.dataquery;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.page.model.MultiBaseEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 多维查询插件
 * 
 */
public class OlapQueryDataPlugin extends MainQueryPlugin implements  AfterF7SelectListener {

    /**
     * Dimension numbers whose pickers are marked must-input in createMutiF7; the match is
     * case-sensitive against the number as stored in bcm_dimension.
     */
    private static final List<String> MUSTINPUT = Arrays.asList("Entity", "Account", "Scenario", "Year", "Period");
    private static final String NAME= "name";
    private static final String NUMBER= "shownumber";
    /**
     * Custom parameter key on the model list picker that carries the result of
     * MemberPermHelper.isManager.
     */
    private static final String ISMANAGER= "ISMANAGER";
    /**
     * Custom parameter key read from this form's show parameter to get the form id used for
     * permission lookups.
     */
    private static final String PARENTFORMID= "parentFormId";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap");
        addClickListeners("excute");
    }

    /**
     * Supplies the dynamic picker controls created by createMutiF7. Only keys starting with
     * "mutil" that the current page can find are handled. Every picker is limited to the current
     * model and to members whose storage type is not SHARE, with extra limits for user-defined
     * dimensions and for Entity.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
    	if (e.getKey().startsWith("mutil")) {
			Element controller = getPage(getView()).findElementBySign(e.getKey());
			if (controller != null) {
				MulBasedataEdit del = (MulBasedataEdit) controller.getControl(getView());
				QFilter modelFilter = new QFilter("model", "=", getModelId());
				// The key suffix is always lower case because createMutiF7 lower-cases it; for
				// example "mutilentity" gives "entity", which the next step maps back to "Entity".
				String dimNumber = e.getKey().substring("mutil".length());
				//特殊大小写场景：动态取dimension number
				dimNumber = queryRealDimNumByNum(dimNumber);
				// Pickers whose member entity is bcm_userdefinedmembertree are also limited to the
				// one dimension number, so they do not list members of other dimensions stored in
				// the same entity.
				if (StringUtil.equals(DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), "bcm_userdefinedmembertree")) {
					modelFilter.and("dimension.number", "=",dimNumber);
				}
				if ("Entity".equalsIgnoreCase(dimNumber)) {
					// For Entity, members numbered Entity or RateEntity are left out of the
					// choices.
					modelFilter.and("number", "not in", Arrays.asList("Entity", "RateEntity"));
				}
				modelFilter.and("storagetype","!=", StorageTypeEnum.SHARE.index);
				del.setQFilter(modelFilter);
				e.setControl(del);
			}
    	}
    }
    
    /**
     * Only the model picker is changed. The picker starts from the filters already set on the
     * model control, or from an empty list. It adds an id filter for the models returned by
     * MemberPermHelper for this user, and passes the manager flag as a custom parameter.
     */
    @Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    	BasedataEdit modelF7 = (BasedataEdit) beforeF7SelectEvent.getSource();
		String key = modelF7.getKey();
		if("model".equals(key)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = ((BasedataEdit) this.getControl(getModelSign())).getQFilters();
			if (qFilterList == null) {
				qFilterList = new ArrayList<>(10);
			}
			String billFormId = "";
			// The form id stays empty when the form was opened without a parentFormId parameter.
			if (this.getView() != null && this.getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)) {
				billFormId = (String) (this.getView().getFormShowParameter().getCustomParam(PARENTFORMID));
			}
			ApplicationTypeEnum sign = ModelUtil.queryApp(this.getView());
			showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(sign, billFormId));
			Set<Long> ids = MemberPermHelper.getLimitedModelListByUser(billFormId,sign);
			qFilterList.add(new QFilter("id","in",ids));
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
		}
		
	}

    /**
     * Copies the object chosen in the F7 picker from the source control's model into this view's
     * model under the same field key and refreshes that field. Nothing happens when the input
     * value is null.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
    	 if(evt.getInputValue()!=null) {
    		    BasedataEdit source = (BasedataEdit)evt.getSource();
    		    String f7Name = source.getFieldKey();
    			DynamicObject org = source.getModel().getDataEntity().getDynamicObject(f7Name);
    			this.getView().getModel().setValue(f7Name, org);
    			this.getView().updateView(f7Name);
        }
		
	}
    /**
     * Gives the function combo a single item, getFactors. It collapses the condition panel and
     * hides its two options. It also collapses the result panel advconap1, which stays collapsed
     * until a query runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        final ComboEdit edit = (ComboEdit) getControl("function");
        if (edit != null) {
            List<ComboItem> items = new ArrayList<>();
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("查询因子","OlapQueryDataPlugin_0","fi-bcm-formplugin",new Object[0])), "getFactors"));
            edit.setComboItems(items);
        }

        foldConditonAdv(false);
        AdvContainer containerResult = (AdvContainer) this.getControl("advconap1");
        containerResult.setCollapse(true);
    }

    /**
     * For the excute button, it needs a model to be chosen. It passes the model number and the
     * function and param field values to OlapServiceHelper.excuteCustomFunction and shows the
     * returned text in the info text area through setMsg.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("excute".equals(key)) {
            if (getModel().getValue("model") == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择体系。","OlapQueryDataPlugin_1","fi-bcm-formplugin", new Object[0]));
                return;
            }
            String param = getModel().getValue("param").toString();
            String function = getModel().getValue("function").toString();
            String re = OlapServiceHelper.excuteCustomFunction(getModelNumber(), function, param);
            setMsg(re);
        }
    }

    /**
     * Only model changes are handled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final String fieldKey = e.getProperty().getName();
        
        switch (fieldKey) {
            case "model":
                Object newValue = e.getChangeSet()[0].getNewValue();
                // Clearing the model is undone by writing back the old value, so a model is always
                // present once one has been chosen.
                if (newValue == null) {
                    setValue("model", e.getChangeSet()[0].getOldValue());
                    getView().showTipNotification(
                            ResManager.loadKDString("体系值不能为空！","OlapQueryDataPlugin_2","fi-bcm-formplugin", new Object[0]));
                    break;
                }
                // Dimensions are read in dseq order, and that order becomes the order of the
                // pickers and of dimensionKey in queries.
                QFilter qFilter = new QFilter("model", "=", getModelId());
                DynamicObjectCollection cols = QueryServiceHelper.query("bcm_dimension", "number,name",
                        new QFilter[] {qFilter}, "dseq asc");

                List<Pair<String, String>> dimensions = new ArrayList<>(10);
                cols.forEach(p -> dimensions.add(Pair.onePair(p.getString("number"), p.getString("name"))));

                // The cached list is what getAllDimensions, resetOlapPage, queryRealDimNumByNum
                // and the query handler read later.
                autoInCache("dimensions", dimensions);

                // For a model with dimensions Entity and Account, this builds pickers keyed
                // "mutilentity" and "mutilaccount".
                createMutiF7("flex_scrcondition", dimensions);

                foldConditonAdv(true);
                // Clears any member selections left from the previous model.
                resetOlapPage();
                break;

            default:
                break;
        }
    }

    /**
     * 创建多维数据集成员选择器
     * @param areaidentity
     * @param dimensions
     */
    private void createMutiF7(String areaidentity, List<Pair<String, String>> dimensions) {
        // Each pair holds the dimension number (p1) and name (p2). The name becomes the label, the
        // lower-cased number gives the key, and DimensionServiceHelper gives the member entity.
        // All elements go into one area, which replaces the whole page. updatePage then renders
        // the new pickers into the view.
        Area area = new Area(areaidentity);
        dimensions.stream().forEach(p -> {
        	MultiBaseEditElement element = new MultiBaseEditElement(p.p2, 
                    "mutil" + p.p1.toLowerCase(Locale.ENGLISH),
                    DimensionServiceHelper.getDimMembEntityNumByDimNum(p.p1));
        	Style style = element.getStyle();
        	Margin margin = new Margin();
        	margin.setTop("1px");
        	margin.setBottom("10px");
        	style.setMargin(margin);
            if (MUSTINPUT.contains(p.p1)) {
            	element.setMustInput(true);
            }
            area.addElement(element);
        });
        Page page = new Page();
        page.addArea(area);
        setPage(getView(), page);
        page.updatePage(getView());
    }

    /**
     * Query and refresh share one path. It throws when no model is chosen. It then builds
     * parameters from every cached dimension, resets the previous OLAP run, opens a new result
     * tab, caches the tab manager state for export, and expands the result panel.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "btn_query": // 执行查询按钮和工具栏执行查询按钮逻辑相同
            case "btn_refresh": { // 刷新逻辑
                if (getValue("model") == null)
                    throw new KDBizException(
                            ResManager.loadKDString("请选择体系。","OlapQueryDataPlugin_1","fi-bcm-formplugin", new Object[0]));
                //tab显示
                List<Pair<String, String>> dimensions = getAllDimensions();

                // Each key is "number=name", for example "Account=Account name", and its value is
                // the list from getDimensionNums for that dimension's picker. A dimension with
                // nothing picked maps to an empty list.
                Map<String, Object> paramValues = dimensions.stream()
                        .collect(Collectors.toMap(dimension -> String.format("%s=%s", dimension.p1, dimension.p2),
                                dimension -> getDimensionNums("mutil" + dimension.p1.toLowerCase(Locale.ENGLISH))));

                paramValues.put("model", getModelNumber());
                paramValues.put("excludeDynaData", this.getModel().getValue("excludedynadata"));
                paramValues.put("includeCalType", this.getModel().getValue("includecaltype"));
                paramValues.put("hidesql", "true");
                List<String> dimensionKey = new ArrayList<>(10);
                dimensions.forEach(p -> dimensionKey.add(p.p1));
                paramValues.put("dimensionKey", dimensionKey);
                // The tab key is the hash code of a random UUID written as a string, so every run
                // opens under a fresh key.
                getQueryDataTabManger().resetOlapExcute(getView());
                getQueryDataTabManger().addOlapQueryDataTabInfo(String.valueOf(UUID.randomUUID().hashCode()),
                                ResManager.loadKDString("多维查询结果","OlapQueryDataPlugin_3","fi-bcm-formplugin", new Object[0]), paramValues)
                        .showTabView(getView());

                // Export later finds the result tab through the cached manager, so this has to run
                // after the tab is added.
                cacheQueryDataTabManger();
                AdvContainer container = (AdvContainer)this.getControl("advconap1");
                container.setCollapse(false);
                break;
            }

            case "btn_reset": // 重置按钮
                // 重置所有面板
                resetOlapPage();
                break;

            // Export needs a prior query. It fails when the manager has no tabs or when the result
            // page has no cached "colNames". The columns are deserialized and the "entryentity"
            // rows are passed to handleExportData. The loading mask is removed in finally, so it
            // also closes when an error is thrown.
            case "btn_export": {// 导出
                getView().showLoading(new LocaleString(ResManager.loadKDString("导出中","ReportMultiExportPlugin_7","fi-bcm-formplugin", new Object[0])));
                try{
                    if(getQueryDataTabManger().getQueryDataTabs() == null){
                        throw new KDBizException(ResManager.loadKDString("请先执行查询","OlapQueryDataPlugin_5","fi-bcm-formplugin", new Object[0]));
                    }
                    String resultPageId = getQueryDataTabManger().getQueryDataTabs().getTabKey();
                    IFormView resultView = getView().getMainView().getView(resultPageId);
                    IDataModel resultModel = resultView.getModel();
                    String colNameCache = resultView.getPageCache().get("colNames");
                    if(StringUtil.isEmptyString(colNameCache)){
                        throw new KDBizException(ResManager.loadKDString("请先执行查询","OlapQueryDataPlugin_5","fi-bcm-formplugin", new Object[0]));
                    }

                    List<String> colName = (List<String>) ObjectSerialUtil.deSerializedBytes(colNameCache);
                    DynamicObjectCollection exportData = resultModel.getEntryEntity("entryentity");
                    String url = handleExportData(exportData, colName);
                    // A download is sent to the client only when a non-empty file URL comes back.
                    if (StringUtils.isNotEmpty(url)) {
                        this.getClientViewProxy().addAction("download", url);
                    }
                }finally {
                    getView().hideLoading();
                }
                break;
            }
        }
    }

    /**
     * 展开或折叠查询条件面板，并设置相关选项是否显示
     */
    private void foldConditonAdv(boolean flag) {
        AdvContainer containerCondition = (AdvContainer) this.getControl("advconap");
        // 展开下面的Adv
        if (flag) {
            containerCondition.setCollapse(false);
            this.getView().setVisible(true, "excludedynadata", "includecaltype");
        } else {
            containerCondition.setCollapse(true);
            this.getView().setVisible(false, "excludedynadata", "includecaltype");
        }
    }

    /**
     * Returns the member numbers picked in the picker with the given key. Rows without a base data
     * object are skipped. Entity members also add combined parent and child numbers. For member
     * E01 under E00 with children C1 and C2, the list gets "E01", "E00_E01", "E01_C1" and
     * "E01_C2". The list is empty when nothing is picked.
     */
    private List<Object> getDimensionNums(String key) {
        List<Object> dimMemberNumbers = new ArrayList<>(10);
        if (!ObjectUtils.isEmpty(getValue(key))) {
            DynamicObjectCollection dimMembers = (DynamicObjectCollection) getValue(key);

            for (DynamicObject dynamicObject : dimMembers) {
                DynamicObject member = dynamicObject.getDynamicObject("fbasedataid");
                if (ObjectUtils.isEmpty(member)) {
                    continue;
                }
                String membNum = member.getString("number");
                dimMemberNumbers.add(membNum);

                String dimenNum = member.getDynamicObject("dimension").getString("number");
                if (PresetConstant.ENTITY_DIM.equals(dimenNum)) {
                    DynamicObject parent = member.getDynamicObject("parent");
                    String parentNum = parent != null ? parent.getString("number") : null;
                    // 排除没有父节点或父节点为RateEntity的成员
                    if (parentNum != null && !"RateEntity".equals(parentNum)) {
                        dimMemberNumbers.add(parentNum + "_" + membNum);
                    }

                    // For non-leaf entities, each direct child from MemberReader is added as
                    // "member_child".
                    if (!member.getBoolean("isleaf")) {
                            MemberReader.findEntityMemberById(getModelNumber(),member.getLong("id")).getChildren()
                            .forEach(c -> dimMemberNumbers.add(membNum + "_" + c.getNumber()));
                    }
                }
            }
        }
        return dimMemberNumbers;
    }

    /**
     * Shows the text in the infomationtextarea field.
     */
    @Override
    void setMsg(String msg) {
        setValue("infomationtextarea", msg);
    }

    /**
     * 重置面板
     */
    @Override
    public void resetOlapPage() {
        super.resetOlapPage();

        getModel().beginInit();
        getAllDimensions().stream().forEach(dimension -> setValue("mutil" + dimension.p1.toLowerCase(Locale.ENGLISH), null));
        getModel().endInit();

        getView().updateView("flex_scrcondition");
    }

    /**
     * Returns the dimension list cached when the model was chosen, or an empty list before any
     * model is chosen.
     */
    private List<Pair<String, String>> getAllDimensions() {
        List<Pair<String, String>> dimensions = new ArrayList<>(10);
        String dimensionCache = queryDataTabMangerCache.get("dimensions");
        if(kd.fi.bcm.fel.common.StringUtils.isNotEmpty(dimensionCache)){
            dimensions = (List<Pair<String, String>>) ObjectSerialUtil.deSerializedBytes(dimensionCache);
        }
        return dimensions;
    }


    /**
     * isHideSql decides between hiding the SQL tab and asking for a login check first.
     */
    @Override
    public void beforeBindData(EventObject e) {
        if(isHideSql()){
            hideSqlTabAndOlapItem();
        }else{
            showLoginView();
        }
    }

    /**
     * Sets combofield to "0" and hides the olapmethod field. It also hides the tab navigation and
     * activates tabpageap1, so only that page can be reached.
     */
    private void hideSqlTabAndOlapItem(){
        getModel().setValue("combofield","0");
        getView().setVisible(false, "olapmethod");
        getView().updateControlMetadata("tabap", new HashMap<String,Object>(16){{
            put("hideNav", true);
        }});
        Tab tab = getControl("tabap");
        tab.activeTab("tabpageap1");
    }

    /**
     * The callback id is not checked, so the result depends only on the returned map. When the
     * status is "ok", combofield is set to "0". A missing map or any other status closes this
     * form.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Map<String,String> map = (Map<String, String>) closedCallBackEvent.getReturnData();
        if(map != null && "ok".equals(map.get("status"))){
            getModel().setValue("combofield","0");
        }else{
            this.getView().close();
        }
    }

    /**
     * Opens bcm_query_checklogin as a modal form. Its result comes back through closedCallBack.
     */
    public void showLoginView(){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_query_checklogin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "status"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Throws when there are no rows. It writes header row 0 from the column names, then one row
     * per record, reading each column name as a property of the record. Two columns and three
     * records give sheet rows 0 to 3. The workbook is written by ImportAndExportUtil and the
     * result is returned as the download URL. An IOException is wrapped in a KDException.
     */
    public String handleExportData(final DynamicObjectCollection toExportData, final List<String> headerList) {
        // data
        if(toExportData == null || toExportData.size() == 0){
            throw new KDBizException(ResManager.loadKDString("没有可导出的数据","OlapQueryDataPlugin_4","fi-bcm-formplugin", new Object[0]));
        }
        try (XSSFWorkbook workBook = new XSSFWorkbook()) {
            XSSFCellStyle style = workBook.createCellStyle();
            style.setAlignment(HorizontalAlignment.LEFT);
            style.setVerticalAlignment(VerticalAlignment.CENTER);
            // Header cells are centered and get thin borders on all four sides. Body cells only
            // use the left-aligned style.
            CellStyle headerStyle = workBook.createCellStyle();
            headerStyle.setAlignment(HorizontalAlignment.CENTER);
            headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
            // 添加表格线
            headerStyle.setBorderTop(BorderStyle.THIN);
            headerStyle.setBorderRight(BorderStyle.THIN);
            headerStyle.setBorderBottom(BorderStyle.THIN);
            headerStyle.setBorderLeft(BorderStyle.THIN);
            // 背景色
            headerStyle.setFillForegroundColor((short) 0);
            headerStyle.setBottomBorderColor((short) 0);
            headerStyle.setLocked(true);
            XSSFSheet xssfSheet = workBook.createSheet();
            int rowNum =0;

                XSSFRow headerRow1 = xssfSheet.createRow(rowNum);
                // create title row
                for (int i = 0; i < headerList.size(); i++) {
                    XSSFCell cell = headerRow1.createCell(i, CellType.STRING);
                    cell.setCellValue(headerList.get(i));
                    cell.setCellStyle(headerStyle);
                }

                rowNum++;
                // create data body rows
                for (DynamicObject rowData : toExportData) {
                    List<Object> row = Lists.newArrayListWithExpectedSize(headerList.size());
                    for (int i = 0; i < headerList.size(); i++) {
                        row.add(rowData.get(headerList.get(i)));
                    }
                    XSSFRow xssfRow = xssfSheet.createRow(rowNum);
                    for (int j = 0; j < row.size(); j++) {
                        XSSFCell cell = xssfRow.createCell(j);
                        cell.setCellValue((String) row.get(j));
                        cell.setCellStyle(style);
                    }
                    rowNum++;
                }

            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("查询结果","SqlQueryResultPlugin_5","fi-bcm-formplugin",new Object[0]));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * Matches the lower-cased number against the cached dimensions while ignoring case, and
     * returns the first match's stored spelling. For example "account" gives "Account". If nothing
     * matches, including when no dimensions are cached, the input is returned unchanged.
     */
    private String queryRealDimNumByNum(String dimNumber) {

        List<Pair<String, String>> allDimensions = getAllDimensions();
        List<Pair<String, String>> number = allDimensions.stream().filter(x -> x.p1.equalsIgnoreCase(dimNumber)).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(number)){
            return number.get(0).p1;
        }
        return dimNumber;
    }
}
