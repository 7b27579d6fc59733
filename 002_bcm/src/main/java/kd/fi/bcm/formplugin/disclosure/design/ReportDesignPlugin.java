/*
 * Runs the report outline design page: the user picks a chapter, edits its Word document in the
 * WebOffice control, and places components into it as bookmarks, each with its own settings and
 * dataset. Working state lives in the page cache. CTL_MODULES holds the chapter's component list
 * as JSON, KEY_MODULE_SETTING maps each component id to its serialized ModuleProperty, IS_MODIFY
 * holds the modified flags and OPERATION holds a pending refresh or exit. Field edits and messages
 * from embedded sub-pages update the cached settings. Save writes components and chapter rows in
 * one transaction and then asks WebOffice to save; afterUpload finishes that work.
 */
package kd.fi.bcm.formplugin.disclosure.design;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.control.model.WebOfficeTrackingType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.fi.bcm.business.disclosure.ModulePropertyModelHelper;
import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.business.disclosure.enums.DatalabelEnum;
import kd.fi.bcm.business.disclosure.enums.ModuleEnum;
import kd.fi.bcm.business.disclosure.model.CommonProperty;
import kd.fi.bcm.business.disclosure.model.DatasetFilterItem;
import kd.fi.bcm.business.disclosure.model.ModuleProperty;
import kd.fi.bcm.business.disclosure.model.SpecialProperty;
import kd.fi.bcm.business.disclosure.template.DefaultDimensionEntry;
import kd.fi.bcm.business.disclosure.template.DiscTemplateModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.disclosure.dataconfig.DatasetServiceHelper;
import kd.fi.bcm.formplugin.disclosure.util.DesignChapterHelper;
import kd.fi.bcm.formplugin.disclosure.util.WebOfficeUtil;
import kd.fi.bcm.formplugin.disclosure.variable.VariableService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 大纲报告设计
 */
public class ReportDesignPlugin extends AbstractChapterPlugin implements UploadListener, BeforeF7SelectListener, WebOfficeDataListener, TabSelectListener, MainPage {

	//按钮容器父Tab
	private static final String CTL_MENU = "tabap4";
	//素材行Tab
	private static final String CTL_DESIGNMATERIAL = "designmaterial_panel";
	//大纲编辑行Tab
	private static final String CTL_CHAPTER = "chapter_panel";
	//全局变量tab树
	private static final String CTL_GLOBALEVARIABLE = "treeviewap";
	//章节变量tab树
	private static final String CTL_CHAPTER_VARIABLE = "treeviewap1";

	//新增/编辑/删除 章节变量
	private static final String BTN_ADDCHAPTERVAR = "btn_addchaptervar";
	private static final String BTN_EDITCHAPTERVAR = "btn_editchaptervar";
	private static final String BTN_DELCHAPTERVAR = "btn_delchaptervar";
	/**
	 * These four dataset buttons and the three variable buttons above are all in
	 * permControlButton, so click() runs checkPerm before any of them; delete also passes
	 * checkDataSetPerm.
	 */
	private static final String BTN_PREVIEWCHAPTERDATASET = "btn_previewchapterdataset";
	private static final String BTN_ADDCHAPTERDATASET = "btn_addchapterdataset";
	private static final String BTN_EDITCHAPTERDATASET = "btn_editchapterdataset";
	private static final String BTN_DELCHAPTERDATASET = "btn_delchapterdataset";

	//数据集Tab树
	private static final String CTL_GLOBALE_DATA_SET = "treeviewap3";
	//章节数据集Tab树
	private static final String CTL_CHAPTER_DATA_SET = "treeviewap31";

	/**
	 * Serves both as the repository tree control key and as the page-cache key under which
	 * initModuleRepository stores the flat JSON list of catalog and component maps that
	 * getSelectModuleRepository searches.
	 */
	private static final String CTL_REPOSITORY = "repository";
	/**
	 * Serves both as the component tree control key and as the page-cache key for the JSON array
	 * of component maps (id, number, name, type, key, copyfrom, properties) of the selected
	 * chapter; cleanDataCache and beforeClosed remove it.
	 */
	private static final String CTL_MODULES = "modules";

	/**
	 * closedCallBack matches this action id and refreshes the chapter variable tree only when the
	 * closed window returned data.
	 */
	private static final String CLOSEDCALLBACK_ADD_VARIABLE = "dm_disc_variable_close";
	// 新增/修改数据集窗口回调-刷新树列表
	private static final String CLOSEDCALLBACK_ADD_DATASET = "closedcallback_add_dataset";

	//删除章节变量回调
	private static final String CALLBACKID_DEL_CONFIRM = "callbackid_delVar_confirm";
	//删除章节数据集回调
	private static final String CALLBACKID_DELDATASET_CONFIRM = "callbackid_delDataSet_confirm";
	/**
	 * The edit button opens the dataset filter editor for the chart dataset; the view field shows
	 * the text that refreshDatasetFilterView builds from the cached filter items.
	 */
	private static final String CTL_DATASET_FILTER_EDIT = "dataset_filter_edit";
	private static final String CTL_DATASET_FILTER_VIEW = "dataset_filter_view";

	//图表-数据集Tab
	private static final String BASEDATA_DATASET = "dataset_basedata";
	/**
	 * Preview button for whatever dataset is chosen in BASEDATA_DATASET; DATASETPREVIEW2 does the
	 * same for BASEDATA_DATASET_SINGLE.
	 */
	private static final String DATASETPREVIEW = "datasetpreview";
	//单个数值-数据集Tab
	private static final String BASEDATA_DATASET_SINGLE = "dataset_basedata2";
	private static final String DATASETPREVIEW2 = "datasetpreview2";

	/**
	 * Page-cache key of a JSON object mapping component id strings to serialized ModuleProperty;
	 * initModuleTree seeds it from the database, cacheModuleSetting and both updateModuleSetting
	 * overloads rewrite it, getModuleSetting reads it.
	 */
	private static final String KEY_MODULE_SETTING = "KEY_MODULE_SETTING";
	/**
	 * openVariablePanel hides or shows PANEL_VARIABLE and embeds the fidm_dsvariable page into
	 * PANEL_VARIABLE_LIST.
	 */
	private static final String PANEL_VARIABLE = "panel_variable";
	private static final String PANEL_VARIABLE_LIST = "panel_variable_list";

	//是否修改
	private static final String IS_MODIFY = "is_modify";
	//是否修改-dataset_basedata
	private static final String MODIFY_DATASET = "dataset";
	//是否修改-数据集筛选
	private static final String MODIFY_DATASET_FILTER = "dataset_filter";
	//是否修改-组件
	private static final String MODIFY_MODULE = "dataset_module";
	//是否修改-modify_word
	private static final String MODIFY_WORD = "modify_word";

	/**
	 * Key of the WebOffice control; afterUpload also compares the upload callback key against it
	 * to decide whether to persist the chapter.
	 */
	private static final String CTL_WEBOFFICE_AP = "webofficeap";
	/**
	 * Toolbar whose item clicks arrive in beforeItemClick and itemClick.
	 */
	private static final String CTL_TOOLBAR_AP = "toolbarap";

	//单个数值基本信息
	private static final String CTL_MODULE_NUMBER = "m_number";
	/**
	 * Base-info fields of a single value component; the chart panel uses the same keys with "1"
	 * appended (m_number1, m_name1, m_type1), which getFormIdByType relies on by building
	 * CTL_MODULE_TYPE + 1.
	 */
	private static final String CTL_MODULE_NAME = "m_name";
	private static final String CTL_MODULE_TYPE = "m_type";

	/**
	 * Exactly one of the single, graph or section panels is shown at a time by openSinglePanel,
	 * openGraphPanel and openSectionPanel; openNullPanel hides all of them.
	 */
	private static final String CTL_SINGLE_PANEL = "single_panel";
	private static final String CTL_GRAPH_PANEL = "graph_panel";
	//展现设置
	private static final String CTL_SETTING_PANEL = "setting_panel";
	//数据预览
	private static final String CTL_DATA_PANEL = "data_panel";

	//样式
	private static final String CTL_SETTING_STYLE = "setting_style";
	//格式
	private static final String CTL_SETTING_FORMAT = "setting_format";
	//数据
	private static final String CTL_SETTING_DATA = "setting_data";
	//样式 格式 数据Tab
	private static final String CTL_SETTING_TAB = "tabap5";

	//单位（图表）
	private static final String CTL_UNIT_1 = "unit_1";
	//小数位数（图表）
	private static final String CTL_DECIMAL_1 = "decimal_1";
	//单位（单个数值）
	private static final String CTL_UNIT = "unit";
	//小数位数（单个数值）
	private static final String CTL_DECIMAL = "decimal";
	//是否使用千分位
	private static final String CTL_THOUSANDTH = "thousandth";
	//货币符号
	private static final String CTL_CURRENCYSIGN = "currencysign";
	//数字格式
	private static final String CTL_NUMBERTYPE = "numbertype";

	// 章节专属
	private static final String CTL_SECTION_PANEL = "section_panel";

	//变量
	private static final String BTN_VAR = "data";
	//折线图
	private static final String BTN_LINE = "line";
	//簇状条形图
	private static final String CLUSTERED_BAR = "clusteredbar";
	//堆积条形图
	private static final String STACKED_BAR = "stackedbar";
	//簇状柱形图
	private static final String CLUSTERED_COLUMNAR = "clusteredcolumnar";
	//堆积柱形图
	private static final String STACKED_COLUMNAR= "stackedcolumnar";
	//堆积柱折图
	private static final String LINE_STACKED_CLOUMNAR = "linestackedcloumnar";
	//簇状柱折图
	private static final String LINE_CLUSTERED_CLOUMNAR = "lineclusteredcolumnar";
	//列表
	private static final String BTN_TABLE = "table";
	//饼图
	private static final String BTN_PIE = "pie";
	//环形图
	private static final String BTN_DOUGHNUT = "doughnut";
	//面积图
	private static final String BTN_AREA = "area";
	/**
	 * Save-to-repository buttons: BTN_MSAVE reads the single value fields and m_catalog,
	 * BTN_MSAVE_1 reads the chart fields with suffix 1 and m_catalog1.
	 */
	private static final String BTN_MSAVE = "m_save";
	private static final String BTN_MSAVE_1 = "m_save1";

	//删除
	private static final String BTN_DELETE_MODULE = "btn_deletemodule";
	//目录
	private static final String BTN_TOC = "toc";
	//刷新
	private static final String BTN_REFRESH = "btn_refresh";
	//退出
	private static final String BTN_EXIT = "baritemap_exit";
	//选择章节时保存点击章节缓存
	private static final String BTN_CLICK_CHAPTER = "btn_click_chapter";
	//选择-已提交tab 待提交tab
	private static final String BTN_CLICK_CHAPTER_TAB = "btn_click_chapter_tab";

	/**
	 * saveModule picks PERMCLASS or PERMCLASS + suffix, so PERMCLASS1 must stay equal to PERMCLASS
	 * followed by "1".
	 */
	private static final String PERMCLASS = "m_permclass";
	private static final String PERMCLASS1 = "m_permclass1";

	/**
	 * Field name passed to the permission helpers to scope permission entries to the current
	 * model.
	 */
	private static final String FIDMMODEL = "fidmmodel";
	/**
	 * Page-cache key holding BTN_REFRESH or BTN_EXIT between beforeItemClick and the WebOffice
	 * reply in onGetDocChangeCheckResult; its presence selects the refresh or exit path over the
	 * chapter-switch path.
	 */
	private static final String OPERATION = "operation";

	//章节数据集是否有权限
	private static final String CHAPTERDATASETPERM = "chapterDataSetPerm";

	//点击前需要校验章节权限的按钮
	private Set<String> permControlButton = new HashSet<>(Arrays.asList(BTN_ADDCHAPTERVAR, BTN_EDITCHAPTERVAR, BTN_DELCHAPTERVAR,
			BTN_PREVIEWCHAPTERDATASET, BTN_ADDCHAPTERDATASET, BTN_EDITCHAPTERDATASET, BTN_DELCHAPTERDATASET));

	// 标识声明了切换报告树
	private boolean clickModule = false;

	/**
	 * 模块仓库
	 */
	private static final String ENTITY_NAME_MODULE = "fidm_modulerepository";

	/**
	 * 默认值设置
	 */

	private static final String DEFVALUE_CTL_UNIT = DataPatternEnum.YUAN.getType();
	/**
	 * Defaults used by openSingleFormatPanel when no setting is cached and by
	 * changeSingleFormatPanel when a number type hides fields; DEFVALUE_CTL_NUMBERTYPE also marks
	 * the type that shows the unit but not the currency sign.
	 */
	private static final Integer DEFVALUE_CTL_DECIMAL = 2;
	private static final Boolean DEFVALUE_CTL_THOUSANDTH = false;
	private static final String DEFVALUE_CTL_CURRENCYSIGN = "";
	private static final String DEFVALUE_CTL_NUMBERTYPE = "1";

	/**
	 * Page-cache keys remembering the page ids of the embedded property, dataset variable and
	 * section dimension sub-pages, so closeOldSubPage can look an old page up and close it.
	 */
	private static final String SUB_PAGEID_PROPERTY = "SUB_PAGEID_PROPERTY";
	private static final String SUB_PAGEID_DSVARIABLE = "SUB_PAGEID_DSVARIABLE";
	private static final String SUB_PAGEID_SECTION = "SUB_PAGEID_SECTION";

	/**
	 * Sets the form's app id first, then wires every listener the page uses; the dataset and
	 * catalog F7 fields may be absent from the layout, so each is null-checked before a listener
	 * is added.
	 */
	@Override
	public void registerListener(EventObject e) {
		resetAppId();
		super.registerListener(e);
		//按钮注册
		addItemClickListeners(CTL_TOOLBAR_AP);
		// Every key here must also appear in the switch in click(); component keys go through
		// moduleClick, the rest have their own cases.
		addClickListeners(BTN_ADDCHAPTERVAR, BTN_DELCHAPTERVAR, BTN_ADDCHAPTERDATASET, BTN_DELCHAPTERDATASET,
				BTN_EDITCHAPTERVAR, BTN_EDITCHAPTERDATASET, CLUSTERED_COLUMNAR, BTN_PIE, BTN_VAR, BTN_MSAVE, BTN_MSAVE_1,
				CTL_DATASET_FILTER_EDIT, BTN_DELETE_MODULE, CLUSTERED_BAR, STACKED_BAR, STACKED_COLUMNAR, BTN_LINE,
				BTN_DOUGHNUT, BTN_AREA, BTN_PREVIEWCHAPTERDATASET, DATASETPREVIEW, DATASETPREVIEW2, BTN_TOC,
				LINE_STACKED_CLOUMNAR, BTN_TABLE, LINE_CLUSTERED_CLOUMNAR);

		// Both chapter trees report to treeNodeClick; only a click in CTL_CHAPTER_DATA_SET reaches
		// the dataset permission lookup at the end of that method.
		TreeView treeView1 = this.getView().getControl(CTL_CHAPTER_VARIABLE);
		TreeView treeView2 = this.getView().getControl(CTL_CHAPTER_DATA_SET);

		treeView1.addTreeNodeClickListener(this);//树节点点击事件
		treeView2.addTreeNodeClickListener(this);//树节点点击事件

		// Upload replies go to afterUpload and document checks to onGetDocChangeCheckResult;
		// without these listeners save and the modified check never finish.
		WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
		if (webOffice != null) {
			webOffice.addUploadListener(this);
			webOffice.addDataListener(this);
		}

		//素材 大纲编辑Tab
		Tab tab = this.getControl(CTL_MENU);
		// Material/outline tab switches arrive in tabSelected, which reloads the repository tree
		// or blocks the outline tab when no chapter is chosen.
		tab.addTabSelectListener(this);

		//样式 格式 数据Tab
		Tab settingTab = this.getControl(CTL_SETTING_TAB);
		settingTab.addTabSelectListener(this);

		// Component tree clicks reload the settings panels through refreshByClickModule;
		// repository clicks copy a component into the chapter.
		TreeView modules = this.getControl(CTL_MODULES);
		TreeView repositories = this.getControl(CTL_REPOSITORY);
		modules.addTreeNodeClickListener(this);
		repositories.addTreeNodeClickListener(this);

		if (this.getControl(BASEDATA_DATASET) != null) {
			BasedataEdit datasetBasedata = this.getControl(BASEDATA_DATASET);
			datasetBasedata.addBeforeF7SelectListener(this);
		}
		if (this.getControl(BASEDATA_DATASET_SINGLE) != null) {
			BasedataEdit datasetBasedata = this.getControl(BASEDATA_DATASET_SINGLE);
			datasetBasedata.addBeforeF7SelectListener(this);
		}

		if (this.getControl("m_catalog") != null) {
			BasedataEdit datasetBasedata = this.getControl("m_catalog");
			datasetBasedata.addBeforeF7SelectListener(this);
		}
		if (this.getControl("m_catalog1") != null) {
			BasedataEdit datasetBasedata = this.getControl("m_catalog1");
			datasetBasedata.addBeforeF7SelectListener(this);
		}

	}

	/**
	 * Restricts both permission class F7 fields to entries of the current model through the
	 * FIDMMODEL field.
	 */
	private void setPermClassFilter() {
		BasedataEdit permClass = this.getControl(PERMCLASS);
		BasedataEdit perClass1 = this.getControl(PERMCLASS1);
		PermClassEntityHelper.setPermClassFilter(permClass, this.getDmModelId(), FIDMMODEL);
		PermClassEntityHelper.setPermClassFilter(perClass1, this.getDmModelId(), FIDMMODEL);
	}

	/**
	 * Builds the page for the selected chapter: the four variable and dataset trees, the document,
	 * then the component tree. A failure while loading the trees hides the editor, shows the
	 * message and skips the rest, so no document is opened.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		resetAppId();
		super.afterCreateNewData(e);
		try {
			initAllVarAndDataSetTreeView();//树形列表 全局变量 全局数据集 章节变量 章节数据集
			// The editor is made visible only when a chapter is selected; otherwise it keeps its
			// layout visibility.
			if (this.getSelectChapterId() != null) {
				this.getView().setVisible(true, CTL_WEBOFFICE_AP);
			}
		} catch (Exception ex) {
			this.getView().setVisible(false, CTL_WEBOFFICE_AP);
			this.getView().showErrorNotification(ex.getMessage());
			return;
		}

		// Opened after the trees so the chapter selection is already settled; openDoc shows a hint
		// document when the outline has no chapters.
		openDoc();//打开章节文档

		//设置默认打开Tab
		Tab tab = this.getControl(CTL_MENU);
		tab.activeTab(CTL_DESIGNMATERIAL);

		// Loads the chapter's component rows from the database and rebuilds both the component
		// tree and the CTL_MODULES and KEY_MODULE_SETTING cache entries from them.
		DynamicObjectCollection modules = getModuleByChapter();
		initModuleTree(modules);
		// Settings panels stay hidden until a component is clicked or added.
		this.getView().setVisible(false, CTL_SETTING_PANEL, CTL_DATA_PANEL, CTL_SECTION_PANEL);

		this.getView().setVisible(false, "btn_baseinfo");

		this.getView().setVisible(false, "linestackedcloumnar");
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String keyName = e.getProperty().getName();
		Long selectModuleId = this.getSelectModuleId();

		// Dispatches on the changed field; dataset fields update the cached dataset and dependent
		// sub-pages, format and layout fields rewrite the cached common property, and appeartitle
		// toggles the title field.
		switch (keyName) {
			// 图表 - 数据集发生变化
			case BASEDATA_DATASET:
			// Both dataset fields share this path; the new dataset id is written into the selected
			// component's cached settings, with 0 stored when the field is cleared.
			case BASEDATA_DATASET_SINGLE:
				//设置数据集后，在缓存作为主数据集
				Object oldValue = e.getChangeSet()[0].getOldValue();
				Object newVaule = e.getChangeSet()[0].getNewValue();
				Long moduleDatasetId = getModuleCommonPropertyByInit(selectModuleId, this.getModuleSetting(selectModuleId))
						.getCommonProperty().getDatasetId();

				// newVaule is the selected dataset row, so its id is the dataset id; a cleared
				// field gives null.
				Long datasetId = Objects.nonNull(newVaule) ? ((DynamicObject) newVaule).getLong("id") : null;
				cacheModuleDatasetId(selectModuleId, datasetId);
				// clickModule marks a value set by code while a component or repository item was
				// being loaded, so only user changes raise the dataset modified flag.
				if (!clickModule) {
					this.setModified(MODIFY_DATASET, Boolean.TRUE);
				}

				// When a previous dataset existed and the user changed it, the old filter no
				// longer fits: filter and its view are cleared, the filter flag is set and, for
				// charts, the layout properties are cleared too. A change made while clickModule
				// is set keeps the existing filter.
				boolean cleanProperty = false;
				if (Objects.nonNull(oldValue)) {
					if(clickModule){
						//复用的报告树，数据集筛选不删除
						cacheModuleDatasetFilter(selectModuleId, this.getModuleDatasetFilterEntry(this.getSelectModuleId()));
					}else{
						//原本数据集筛选也删除
						cacheModuleDatasetFilter(selectModuleId, null);
						refreshDatasetFilterView(null);
						this.setModified(MODIFY_DATASET_FILTER, Boolean.TRUE);
						cleanProperty = true;
					}
				}
				String type = null;
				// Only the chart field notifies the embedded property page; the single value field
				// has no property page.
				if (BASEDATA_DATASET.equals(keyName)) {
					if(cleanProperty) {
						cleanModuleSpecialProperty(selectModuleId);
					}
					// The message carries the property form id from m_type1, the dataset id,
					// whether the property page must drop its old layout, and tableSetDefault,
					// which is true when no table columns are cached for the component.
					CommandParam com = new CommandParam("fidm_reportdesign", getFormIdByType(), "dataset", getDMModelId(), selectModuleId, datasetId,cleanProperty,tableSetDefault(selectModuleId));
					sendMsg(this.getView(), com);
				} else if (BASEDATA_DATASET_SINGLE.equals(keyName)) {
				}

				// Reopens the variable sub-page so it is rebuilt for the new dataset;
				// openVariablePanel drops cached variable values that belong to another dataset.
				Map<String, String> selectModule = this.getSelectModule();
				type = Objects.nonNull(selectModule) ? selectModule.get("type") : null;
				openVariablePanel(ModuleEnum.getModuleByType(type), selectModule);
				break;
			case CTL_UNIT_1:
			case CTL_DECIMAL_1:
			case CTL_UNIT:
			case CTL_DECIMAL:
			case CTL_THOUSANDTH:
			case CTL_CURRENCYSIGN:
			case CTL_NUMBERTYPE:
			case "width":
			case "height":
			case "alignment":
			case "title":
			case "datalabel":
			case "appearaxis":
			case "alignment_section":
			case "columntype":
			case "widthrate":
				// Format and layout fields are ignored when no component is selected, since
				// settings are cached per component id.
				if (selectModuleId == null) {
					return;
				}
				//兼容以前没有属性字段的
				boolean updateAll = false;
				// With no cached setting, a full one is built from the database row or from
				// defaults and cached whole; otherwise only the common property is merged into the
				// cached string by updateModuleSetting.
				ModuleProperty moduleSetting = this.getModuleSetting(selectModuleId);
				if (moduleSetting == null) {
					updateAll = true;//更新所有属性模块
					moduleSetting = this.getModuleCommonPropertyByInit(selectModuleId, this.getModuleSetting(selectModuleId));
				}
				ModuleEnum moduleEnum = ModuleEnum.getModuleByType(this.getSelectModule().get("type"));
				CommonProperty commonProperty = moduleSetting.getCommonProperty();
				// Single values read unit, decimals, thousandth flag, currency sign and number
				// type; a number type change also updates field visibility, resetting hidden
				// values only for user changes.
				if (moduleEnum == ModuleEnum.VAR) {
					String numbertype = (String) this.getModel().getValue(CTL_NUMBERTYPE);
					if (Objects.equals(CTL_NUMBERTYPE, keyName)) {
						changeSingleFormatPanel(numbertype, !clickModule);
					}
					commonProperty.setDataPattern(this.getModel().getValue(CTL_UNIT).toString(), Integer.parseInt(this.getModel().getValue(CTL_DECIMAL).toString()), Boolean.parseBoolean(this.getModel().getValue(CTL_THOUSANDTH).toString()), this.getModel().getValue(CTL_CURRENCYSIGN).toString(), numbertype);
				}else if(moduleEnum == ModuleEnum.REPORT_SECTION) {
					if(this.getModel().getValue("alignment_section")!=null)
						commonProperty.setAlignment(this.getModel().getValue("alignment_section").toString());
					if(this.getModel().getValue("columntype")!=null)
						commonProperty.setColumntype(this.getModel().getValue("columntype").toString());
					if(this.getModel().getValue("widthrate")!=null&&((BigDecimal)this.getModel().getValue("widthrate")).intValue()!=0)
						commonProperty.setWidthrate((BigDecimal)this.getModel().getValue("widthrate"));
				} else {
					commonProperty.setDataPattern(this.getModel().getValue("unit_1").toString(), Integer.parseInt(this.getModel().getValue(CTL_DECIMAL_1).toString()),false,"");
					if(this.getModel().getValue("title")!=null)
						commonProperty.setTitle(this.getModel().getValue("title").toString());
					if(this.getModel().getValue("width")!=null)
						commonProperty.setWidth((Integer)this.getModel().getValue("width"));
					if(this.getModel().getValue("height")!=null)
						commonProperty.setHeight((Integer)this.getModel().getValue("height"));
					if(this.getModel().getValue("alignment")!=null)
						commonProperty.setAlignment(this.getModel().getValue("alignment").toString());
					if(this.getModel().getValue("datalabel")!=null)
						commonProperty.setDataLabel(this.getModel().getValue("datalabel").toString());
					commonProperty.setAppearAxis((Boolean) this.getModel().getValue("appearaxis"));
				}
				if (updateAll) {
					this.cacheModuleSetting(selectModuleId, moduleSetting);
				} else {
					this.updateModuleSetting(selectModuleId, commonProperty);
				}
				break;
			// Turning the title option on or off always clears the title text and enables the
			// field only while the option is on.
			case "appeartitle":
				this.getModel().setValue("title", "");
				if ((Boolean) e.getChangeSet()[0].getNewValue()) {
					this.getView().setEnable(true, "title");
				} else {
					this.getView().setEnable(false, "title");
				}
				break;
			default:
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();

		switch (itemKey) {
			// Save needs a selected chapter and chapter permission. Inside one transaction the
			// component rows are written first; the document save and template modifier update run
			// only when every component passed validation. Any exception rolls the transaction
			// back and is rethrown as KDBizException.
			case "btn_save":
				//保存章节文档
				if (!checkSelectChapter()) {
					return;
				}
				if(!checkPerm())
					return;
				boolean isSuccess = false;
				try(TXHandle tx = TX.required()){
					try {
						if (saveModules()) {
							isSuccess = true;//是否成功标识
						}
						if (isSuccess) {//仅保存报告树成功时保存文档
							// saveDoc only asks WebOffice to upload the document; the new url is
							// stored on the chapter later in afterUpload.
							saveDoc();
							updateTemplateModifier();
						}
					} catch (Exception e1) {
						tx.markRollback();
						throw new KDBizException(e1,new ErrorCode("", e1.getMessage()));
					}
				}
				// After a successful save the cached component list and modified flags are dropped
				// and the tree is rebuilt from the saved rows, so components get their stored
				// state.
				if (isSuccess) {//保存成功后刷新大纲树
					cleanDataCache();//清理构建报告缓存强制刷新
					initModuleTree(getModuleByChapter());//保存之后更新状态
					this.getView().setVisible(false, CTL_SETTING_PANEL, CTL_SETTING_PANEL, CTL_DATA_PANEL);
				}
				break;
			case "btn_baseinfo":
				modifyBaseInfo();
				break;
			// Preview needs a selected chapter whose document url is set; a chapter never saved
			// has no url, and the user is told to save first.
			case "btn_preview":
				if (!checkSelectChapter()) {
					return;
				}
				DynamicObject chapter = QueryServiceHelper.queryOne("fidm_chapter", "",
						new QFilter("id", "=", getSelectChapterId()).toArray());
				if (chapter != null && StringUtils.isEmpty(chapter.getString("url"))) {
					this.getView().showTipNotification(ResManager.loadKDString("章节内容为空，请先保存章节。", "ReportDesignPlugin_42", "fi-bcm-formplugin"));
					return;
				}
				// Opens the preview form modally with model, template and chapter ids; its close
				// is handled in closedCallBack under "fidm_report_preview".
				Map<String, Object> preview = buildOpenFormPageParams();
				openFormPage("fidm_report_preview", ResManager.loadKDString("预览", "ReportDesignPlugin_26", "fi-bcm-formplugin"), preview);
				break;
			default:
		}
	}

	/**
	 * 更新模板修改人和修改时间
	 */
	private void updateTemplateModifier() {
		//更新修改时间
		Object templateID = getFormCustomParam("templateID");
		// templateID comes from the form's custom parameters; the template is stamped with the
		// current user and the current time and saved on its own.
		DynamicObject template = BusinessDataServiceHelper.loadSingle(templateID, "fidm_template");
		template.set("modifier", Long.valueOf(getUserId()));
		template.set("modifytime", new Date());

		SaveServiceHelper.save(new DynamicObject[]{template});
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			// Refresh and exit do not act directly: the key is remembered under OPERATION and
			// WebOffice is asked whether the document changed. The reply in
			// onGetDocChangeCheckResult then refreshes, exits or asks for confirmation.
			case BTN_REFRESH:
			case BTN_EXIT:
				this.getPageCache().put(OPERATION, key);
				((WebOffice) this.getControl(CTL_WEBOFFICE_AP)).isDocChanged();
				break;
			default:
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		String key = evt.getProperty().getName();
		ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
		QFilter filter;
		switch (key) {
			// Dataset F7 lists global and chapter datasets for the model and selected chapter,
			// narrowed to the dataset types the selected component type accepts, plus the per-user
			// filter added by DatasetServiceHelper.
			case BASEDATA_DATASET:
			case BASEDATA_DATASET_SINGLE:
				filter = DatasetServiceHelper.getAllDataSetAndChapterDataSetQFilter(this.getDmModelId(), this.getSelectChapterId());
                Map<String, String> module = this.getSelectModule();
                // With no component selected getSelectModule returns an empty map, so no type
                // restriction is added.
                if (Objects.nonNull(module) && !module.isEmpty()) {
                    filter.and("type", "in",
                            Arrays.asList(ModuleEnum.getModuleByType(module.get("type")).getDatasetTypes()));
                }
                DatasetServiceHelper.addDataSetF7Filter(filter, getDMModelId(), getUserId());
				formShowParameter.getListFilterParameter().setFilter(filter);
				break;
			// Catalog F7 filters on the model and on catalog type "0" plus "2" when the business
			// app id is "far", otherwise "0" plus "1"; initModuleRepository applies the same rule
			// to the repository tree.
			case "m_catalog":
			case "m_catalog1":
				//增加过滤
				QFilter qFilter = new QFilter("model", "=", getDmModelId());
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(qFilter);
				if("far".equals(getBizAppId())){
					qFilter.and("catalogtype", "in", Arrays.asList("0","2"));
				}else{
					qFilter.and("catalogtype", "in", Arrays.asList("0","1"));
				}
				// The same filter goes to the list and the tree part of the F7 so both show only
				// matching catalogs.
				formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
				formShowParameter.getTreeFilterParameter().setQFilters(qFilters);
				break;
			default:
		}
	}

	/**
	 * Replaces the chapter's component rows. Each cached component gets a new repository record
	 * with a fresh id, and the chapter's entry rows are rebuilt to point at them. The old
	 * repository records are then deleted and the chapter saved. It returns false on the first
	 * component that fails validation, before anything is written, so the caller skips the
	 * document save.
	 */
	private boolean saveModules() {
		String modules = this.getPageCache().get(CTL_MODULES);
		DynamicObject chapter =
				BusinessDataServiceHelper.loadSingle(this.getSelectChapterId(), "fidm_chapter");

		DynamicObjectCollection useModules = chapter.getDynamicObjectCollection("entryentity");

		// Ids of the repository records the chapter used before this save; they are deleted at the
		// end, because every save writes new records.
		List<Long> oldIds = useModules.stream().map(v -> v.getLong("module.id")).collect(Collectors.toList());

		if (modules != null) {
			List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(modules, List.class);
			useModules.clear();

			int seq = 0;
			if (lists.size() > 0) {
				// One id is reserved per cached entry; seq advances only for entries with an id,
				// so ids are used in list order. For example, two components with ids get ids[0]
				// and ids[1].
				long[] ids = GlobalIdUtil.genGlobalLongIds(lists.size());

				List<DynamicObject> saveModules = new ArrayList<>(10);

				for (Map<String, String> list : lists) {
					if (StringUtils.isNotEmpty(list.get("id"))){
						ModuleProperty map = getModuleSetting(LongUtil.toLong(list.get("id")));

						String number = list.get("number");

						// Components whose number contains "toc" have no dataset or layout and
						// skip validation.
						if(!number.contains("toc") && !validateRequiredItems(map)) {
							return false;
						}

						// A fresh record with the pre-generated id is written instead of updating
						// the old one; scope is always "1" here and copyfrom keeps the repository
						// id a copied component came from.
						DynamicObject module = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME_MODULE);
						module.set("id", ids[seq]);
						module.set("number", list.get("number"));

						module.set("name", list.get("name"));
						module.set("type", list.get("type"));
						module.set("copyfrom", list.get("copyfrom"));
						module.set("scope", "1");
						module.set("properties", ModulePropertyModelHelper.toPropertiesStr(map));
						// datasetid comes from the cached common property, 0 when that property is
						// missing; with no cached setting at all the field is left unset.
						if (map != null) {
							CommonProperty commonProperty = map.getCommonProperty();
							module.set("datasetid", commonProperty == null ? 0L : commonProperty.getDatasetId());
						}
						saveModules.add(module);

						// The entry row links the chapter to the new repository id and keeps the
						// bookmark key, so the document bookmark and its component stay paired.
						DynamicObject dyn = new DynamicObject(useModules.getDynamicObjectType());
						dyn.set("module", ids[seq]);
						dyn.set("key", list.get("key"));
						String id = list.get("id");
						// The row id is the component id used in the tree and settings cache, not
						// the new repository id.
						dyn.set("id", id);

						useModules.add(dyn);
						seq++;
					}
				}
				SaveServiceHelper.save(saveModules.toArray(new DynamicObject[]{}));
			}
		} else {
			// No cached list means the chapter ends with no components, and all old records are
			// deleted below.
			useModules.clear();
		}
		if (!oldIds.isEmpty()) {
			DeleteServiceHelper.delete(ENTITY_NAME_MODULE, new QFilter("id", "in", oldIds).toArray());
		}
		SaveServiceHelper.save(new DynamicObject[]{chapter});
		return true;
	}

	/**
	 * Checks that a component is complete enough to save. Missing settings, missing dataset or
	 * missing layout type stop at once with one message. The pie, multi-series and combo checks
	 * only set result to false, so several messages can appear, and table checks stop at the first
	 * problem.
	 */
	private boolean validateRequiredItems(ModuleProperty map) {
		if (map == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据集不能为空。", "ReportDesignPlugin_31", "fi-bcm-formplugin"));
			return false;
		}
		//章节不需要校验
		if (map.getSpecialProperty() != null && Objects.equals(ModuleEnum.REPORT_SECTION.getType(),map.getSpecialProperty().getType())) {
			// Section components carry dimensions instead of a dataset and skip every further
			// check.
			return true;
		}
		boolean result = true;
		if (map.getCommonProperty() == null || map.getCommonProperty().getDatasetId() == 0L) {
			this.getView().showErrorNotification(ResManager.loadKDString("数据集不能为空。", "ReportDesignPlugin_31", "fi-bcm-formplugin"));
			return false;
		}
		if (map.getSpecialProperty() == null || map.getSpecialProperty().getType() == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("布局设置不能为空。", "ReportDesignPlugin_32", "fi-bcm-formplugin"));
			return false;
		}
		// Pie and doughnut need both a legend and a detail entry in the special property map.
		if (ModuleEnum.getModuleByType(map.getSpecialProperty().getType()) == ModuleEnum.PIE || ModuleEnum.getModuleByType(map.getSpecialProperty().getType())== ModuleEnum.DOUGHNUT) {
			Map<String, Object> specialMap = map.getSpecialProperty().getSpecialMap();
			if (specialMap == null || specialMap.get("legend") == null || specialMap.get("detail") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("组件必录项不能为空。", "ReportDesignPlugin_33", "fi-bcm-formplugin"));
				result = false;
			}
		}

		//组件是多系列 必录项未填
		if (ModuleEnum.getMultiSeriesType().contains(ModuleEnum.getModuleByType(map.getSpecialProperty().getType()))) {
			// Multi-series charts need x, y and legend; combo charts below need x, y and separate
			// column and line legends.
			Map<String, Object> specialMap = map.getSpecialProperty().getSpecialMap();
			if (specialMap == null || specialMap.get("x") == null || specialMap.get("y") == null || specialMap.get("legend") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("布局设置不能为空。", "ReportDesignPlugin_32", "fi-bcm-formplugin"));
				result = false;
			}
		}
		//组件是组合系列 必录项未填
		if (ModuleEnum.getComboSeriesType().contains(ModuleEnum.getModuleByType(map.getSpecialProperty().getType()))) {
			Map<String, Object> specialMap = map.getSpecialProperty().getSpecialMap();
			if (specialMap == null || specialMap.get("x") == null || specialMap.get("y") == null || specialMap.get("columnarlegend") == null || specialMap.get("linelegend") == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("组件必录项不能为空。", "ReportDesignPlugin_33", "fi-bcm-formplugin"));
				result = false;
			}
		}
		if (ModuleEnum.getModuleByType(map.getSpecialProperty().getType()) == ModuleEnum.TABLE) {
			List<Map<String, Object>> tableProperty = map.getSpecialProperty().getTableProperty();
			if(CollectionUtils.isEmpty(tableProperty)) {
				this.getView().showErrorNotification(ResManager.loadKDString("列表布局不能为空。", "ReportDesignPlugin_50", "fi-bcm-formplugin"));
				return false;
			}
			// A table needs at least one row, every row needs a column name, and exactly one
			// column must be in the dataset's money key set. For example, columns [name, amount]
			// with money key set {amount} give time = 1 and pass; [amount, total] with both as
			// money keys give time = 2 and fail.
			Set<String> moneyKeySet = ReportDatasetHelper.getMoneyKeySet(null,this.getDmModelId(), map.getCommonProperty().getDatasetId());
			int time = 0;
			boolean columnNull = false;
			int row = 0;
			// row counts visited rows, so the message names the first empty column's 1-based
			// position; an empty second row reports row 2.
			for (Map<String, Object> stringObjectMap : tableProperty) {
				row ++;
				String column = (String)stringObjectMap.get("column");
				if(StringUtils.isEmpty(column)) {
					columnNull = true;
					break;
				}
				if(moneyKeySet.contains(column))
					time++;
			}
			if(columnNull) {
				this.getView().showErrorNotification(String.format(ResManager.loadKDString("列表布局第 %s 行“列名”为空。", "ReportDesignPlugin_49", "fi-bcm-formplugin"),row));
				return false;
			}
			if(time == 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("列表布局必须要选择度量值列。", "ReportDesignPlugin_45", "fi-bcm-formplugin"));
				return false;
			}
			if(time > 1) {
				this.getView().showErrorNotification(ResManager.loadKDString("列表布局度量值列有且只能有一列。", "ReportDesignPlugin_46", "fi-bcm-formplugin"));
				return false;
			}
		}
		return result;
	}

	/**
	 * Adds a new component of the given type. It inserts its bookmark into the document, appends
	 * its map to the cached list, adds and focuses a tree node, switches to the outline tab, fills
	 * the base-info fields and marks the outline modified. The returned id is the key for its
	 * cached settings.
	 */
	private String addModule(String type, boolean isCopy) {
		String node = this.getPageCache().get(CTL_MODULES);
		TreeView tree = (TreeView) this.getControl(CTL_MODULES);
		Tab tab = (Tab) this.getControl(CTL_MENU);
		// The serial is one more than the number of cached components of the same type, padded to
		// two digits: none gives "01", three give "04", nine give "10".
		String index = "01";
		List<Map<String, String>> nodes = new ArrayList<>();
		if (StringUtils.isNotEmpty(node)) {
			int count = 1;
			List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(node, List.class);
			for (Map<String, String> list : lists) {
				if (type.equals(list.get("type"))) {
					count++;
				}
			}
			if (count < 10) {
				index = "0" + count;
			} else {
				index = String.valueOf(count);
			}
			nodes.addAll(lists);
		}
		// The bookmark key is stored in the component map as "key" so saveModules and deleteModule
		// can find the bookmark later.
		String key = insertLabel(type, index);
		Map<String, String> map = new HashMap<>(8);
		String id = String.valueOf(GlobalIdUtil.genGlobalLongId());
		map.put("id", id);
		map.put("number", ModuleEnum.getModuleByType(type).getNumber() + index);
		map.put("name", ModuleEnum.getModuleByType(type).getName() + index);
		map.put("parentid", "");
		map.put("text", ModuleEnum.getModuleByType(type).getNumber() + index + "_" + ModuleEnum.getModuleByType(type).getName() + index);
		map.put("type", type);
		map.put("key", key);
		map.put("new", "true");
		// When copying from the repository, copyfrom records the selected repository id;
		// datasetEnable later disables the dataset field for such components.
		if(isCopy) {
			Long moduleRepositoryId = this.getSelectModuleRepositoryId();
			map.put("copyfrom", Objects.nonNull(moduleRepositoryId) ? moduleRepositoryId.toString() : null);
		}
		TreeNode treeNode = new TreeNode("", id, ModuleEnum.getModuleByType(type).getName() + index, false);
		tree.addNode(treeNode);
		tree.focusNode(treeNode);
		// New components are edited on the outline tab, so it is made active right after the node
		// is focused.
		tab.activeTab(CTL_CHAPTER);
		nodes.add(map);
		// The whole list is rewritten because the cache holds a single JSON string.
		getPageCache().put(CTL_MODULES, JacksonUtils.toJson(nodes));
		//更新单个数值模块信息
		if (type.equals(ModuleEnum.VAR.getType())) {
			// Single values use the unsuffixed base-info fields; every other type uses the fields
			// ending in "1", matching the panels opened by moduleClick.
			this.getModel().setValue(CTL_MODULE_NUMBER, ModuleEnum.getModuleByType(type).getNumber() + index);
			this.getModel().setValue(CTL_MODULE_NAME, ModuleEnum.getModuleByType(type).getName() + index);
			this.getModel().setValue(CTL_MODULE_TYPE, type);
		} else {
			this.getModel().setValue("m_number1", ModuleEnum.getModuleByType(type).getNumber() + index);
			this.getModel().setValue("m_name1", ModuleEnum.getModuleByType(type).getName() + index);
			this.getModel().setValue("m_type1", type);
		}

		this.setModified(MODIFY_MODULE, Boolean.TRUE);
		return id;
	}


	/**
	 * Opens the template record in edit mode as a modal window; its close returns to
	 * closedCallBack under "fidm_template", which updates the shown template name.
	 */
	private void modifyBaseInfo() {
		BaseShowParameter param = new BaseShowParameter();
		param.getOpenStyle().setShowType(ShowType.Modal);
		param.setFormId("fidm_template");
		param.setCaption(ResManager.loadKDString("基本信息", "ReportDesignPlugin_27", "fi-bcm-formplugin"));
		Object templateID = this.getFormCustomParam("templateID");
		param.setPkId(templateID);
		param.setCustomParam("templateId", templateID);
		param.setAppId((String)this.getFormCustomParam("appId"));
		param.setStatus(OperationStatus.EDIT);//修改
		param.setCloseCallBack(new CloseCallBack(this, "fidm_template"));
		this.getView().showForm(param);
	}

	/**
	 * Uploads the document under the chapter's name; a blank name shows an error and nothing is
	 * uploaded.
	 */
	private void saveDoc() {

		Long chapterId = getSelectChapterId();

		//文件名称
		DynamicObject dyn = QueryServiceHelper.queryOne("fidm_chapter", "name",
				new QFilter("id", "=", chapterId).toArray());

		String fileName = dyn.getString("name");

		if (StringUtils.isBlank(fileName)) {
			this.getView().showErrorNotification(ResManager.loadKDString("文件名不能为空。", "ReportDesignPlugin_16", "fi-bcm-formplugin"));
		} else {
			WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
			String userName = RequestContext.get().getUserName();
			// Tracking is turned off for the current user before saving, so the upload does not
			// carry revision marks for this user's edits.
			webOffice.setTrackingMode(userName, WebOfficeTrackingType.NO_TRACE);
			webOffice.save(fileName);
		}
	}

	/**
	 * Called when WebOffice finishes uploading. The new file is stored through WebOfficeUtil
	 * alongside the previous url, and the chapter's url is replaced by the returned one.
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
		Long id = this.getSelectChapterId();

		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(id, "fidm_chapter");

		String docUrl = chapter.getString("url");


		Object[] urls = evt.getUrls();

		// An upload with no urls means no document arrived; the chapter is left untouched.
		if (null == urls || urls.length == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("请上传文档。", "ReportDesignPlugin_17", "fi-bcm-formplugin"));
			return;
		}

		//从webOffice返回的url
		Map<String, String> urlMap = WebOfficeUtil.handleFileUrl(urls, "docx");
		String filePath = urlMap.get("filePath");
		String fileName = urlMap.get("fileName");
		String url = urlMap.get("url");

		Map<String, Object> filePathDataMap = new HashMap<>(4);
		filePathDataMap.put("appId", "fidm");
		filePathDataMap.put("formId", this.getView().getFormShowParameter().getFormId());
		filePathDataMap.put("pkId", id);

		// The form id and chapter id are passed as the owner of the stored file, with app id
		// "fidm".
		Map<String, String> uploaDataMap = WebOfficeUtil.uploadTempFile(url, docUrl, filePath, fileName, filePathDataMap, "docx");
		url = uploaDataMap.get("url");
		chapter.set("url", url);

		// The chapter is saved only for uploads started by the save button, whose callback key is
		// the WebOffice control key.
		if (CTL_WEBOFFICE_AP.equals(evt.getCallbackKey())) {// 保存

			SaveServiceHelper.save(chapter.getDynamicObjectType(), new Object[]{chapter});
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "fi-bcm-formplugin"));
		}
	}


	/**
	 * Component buttons need a selected chapter, and chapter variable and dataset buttons need
	 * chapter permission; both checks run before the switch, so a failure stops the click.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();

		//组件需先选择章节
		if (ModuleEnum.containNumber(key)) {//组件
			if (!checkSelectChapter()) {
				return;
			}
		}

		if(permControlButton.contains(key)) {
			//有章节操作权限
			if(!checkPerm())
				return;
		}

		switch (key) {
			case BTN_ADDCHAPTERVAR://新增章节变量
				this.addOrUpdateChapterVar(null);
				break;
			case BTN_EDITCHAPTERVAR://编辑章节变量
				editChapterVariable();
				break;
			case BTN_DELCHAPTERVAR://删除章节变量
				delChapterVar();
				break;
			case BTN_PREVIEWCHAPTERDATASET://预览章节数据集
				previewChapterDataSet();
				break;
			case BTN_ADDCHAPTERDATASET://新增章节数据集
				addNewChapterDataSet();
				break;
			case BTN_EDITCHAPTERDATASET://编辑章节数据集
				editChapterDataSet();
				break;
			case BTN_DELCHAPTERDATASET://删除章节数据集
				// Dataset deletion also stops when treeNodeClick cached a read-only flag for the
				// focused dataset.
				if(!checkDataSetPerm())
					return;
				delChapterDataSet();
				break;
			case DATASETPREVIEW:
				previewChapterDataSetOnF7(BASEDATA_DATASET);
				break;
			case DATASETPREVIEW2:
				previewChapterDataSetOnF7(BASEDATA_DATASET_SINGLE);
				break;
			case BTN_TOC:
			case CLUSTERED_COLUMNAR:
			case BTN_PIE:
			case BTN_LINE:
			case BTN_DOUGHNUT:
			case BTN_AREA:
			case CLUSTERED_BAR:
			case STACKED_BAR:
			case STACKED_COLUMNAR:
			case LINE_STACKED_CLOUMNAR:
			case LINE_CLUSTERED_CLOUMNAR:
			case BTN_TABLE:
			case BTN_VAR:
				// Component button keys equal the component numbers, so the enum is found by
				// number.
				ModuleEnum moduleEnum = ModuleEnum.getModuleByNumber(key);
				moduleClick(moduleEnum);
				break;
			case BTN_MSAVE://单个数值保存
				// Save-to-repository validates base info and the cached dataset, builds an unsaved
				// repository record and hands its values to the repository form; that form's
				// successful close refreshes the repository tree.
				boolean result = validate(CTL_MODULE_NUMBER, CTL_MODULE_NAME, CTL_MODULE_TYPE, "m_catalog");
				if (result) {
					DynamicObject moduleDyn = saveModule(CTL_MODULE_NUMBER, CTL_MODULE_NAME, CTL_MODULE_TYPE, "m_catalog");
					openModuleInfo(moduleDyn);
				}
				break;
			case BTN_MSAVE_1://图表保存
				boolean result1 = validate("m_number1", "m_name1", "m_type1", "m_catalog1");
				if (result1) {
					DynamicObject moduleDyn = saveModule("m_number1", "m_name1", "m_type1", "m_catalog1");
					openModuleInfo(moduleDyn);
				}
				break;
			// Filters need a chart dataset and a multi-row one; the current filter is passed in
			// serialized form so the editor starts from it.
			case CTL_DATASET_FILTER_EDIT:
				Long datasetId = getDatasetIdByMulti();
				if (Objects.isNull(datasetId)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择“数据集”。", "ReportDesignPlugin_10", "fi-bcm-formplugin"));
					return;
				}
				if (!DatasetServiceHelper.isMultiRowDataset(datasetId)) {
					this.getView().showTipNotification(ResManager.loadKDString("选择的“数据集”必须是多行。", "ReportDesignPlugin_11", "fi-bcm-formplugin"));
					return;
				}
				ReportDatasetHelper.openEdit(this, this.getDmModelId(), datasetId, this.getModuleDatasetFilterSerial(this.getSelectModuleId()));
				break;
			// Deletion is confirmed first; confirmCallBack runs deleteModule when the user picks
			// Yes.
			case BTN_DELETE_MODULE:
				Map<String, String> module = this.getSelectModule();
				if (module == null || module.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择一个组件进行删除。", "ReportDesignPlugin_18", "fi-bcm-formplugin"));
					return;
				}else {
                    String msg = String.format(ResManager.loadKDString("您正在删除名称为“%s”的大纲，是否继续？", "AbstractChapterPlugin_1", "fi-bcm-formplugin"), module.get("name"));
					this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(BTN_DELETE_MODULE, this));
				}
				break;
			default:
		}
	}


	/**
	 * Adds a component and prepares its panels. Special types have no settings and all panels are
	 * hidden. Single values open the single panel before addModule fills its fields. Charts get
	 * default formats, the property sub-page, an empty dataset, an empty filter view and the
	 * variable sub-page.
	 */
	private void moduleClick(ModuleEnum moduleEnum) {

		if (ModuleEnum.getSpecialType().contains(moduleEnum)) {
			addModule(moduleEnum.getType(), false);
			this.openNullPanel();
		}else if (ModuleEnum.VAR == moduleEnum) {// 变量展开特殊处理
			this.openSinglePanel();
			addModule(moduleEnum.getType(), false);
			this.openSingleFormatPanel(null);
			this.refreshDatasetComboItem(null, moduleEnum.getType());
		} else {
			this.openGraphPanel();
			addModule(moduleEnum.getType(), false);
			this.openFormatPanel(moduleEnum, null);
			this.openPropertyPanel(moduleEnum);
			this.refreshDatasetComboItem(null, moduleEnum.getType());
			this.refreshDatasetFilterView(this.getModuleDatasetFilterEntry(this.getSelectModuleId()));
			this.openVariablePanel(moduleEnum, this.getSelectModule());
		}
	}

	/**
	 * 组装弹窗参数
	 *
	 * @return
	 */
	private Map<String, Object> buildOpenFormPageParams() {
		// Parameters read by the preview form: model id, template id and the selected chapter.
		Map<String, Object> params = new HashMap<>();
		params.put("modelId", this.getDmModelId());
		params.put("templateId", this.getFormCustomParam("templateID"));
		params.put("chapter", this.getSelectChapterId());
		return params;
	}

	/**
	 * The close callback id is the form id itself, so closedCallBack dispatches on the form that
	 * was opened.
	 */
	private void openFormPage(String formId, String caption, Map<String, Object> params) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId(formId);
		formShowParameter.setCustomParams(params);
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(caption);

		CloseCallBack closeCallBack = new CloseCallBack(this, formId);
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * Adapts the format panel to the chart type: tables, pies and doughnuts hide flexpanelap3621,
	 * tables also hide the data label field. The data label options depend on the type, and the
	 * value comes from the cached setting or falls back to the empty label.
	 */
	private void specialDisplayByModule(ModuleEnum moduleEnum) {
		if (moduleEnum == ModuleEnum.TABLE || moduleEnum == ModuleEnum.PIE || moduleEnum == ModuleEnum.DOUGHNUT) {
			this.getView().setVisible(Boolean.FALSE, "flexpanelap3621");
		} else {
			this.getView().setVisible(Boolean.TRUE, "flexpanelap3621");
		}
		if (moduleEnum == ModuleEnum.TABLE) {
			this.getView().setVisible(Boolean.FALSE, "datalabel");
		} else {
			this.getView().setVisible(Boolean.TRUE, "datalabel");
		}
		ComboEdit edit = this.getControl("datalabel");
		edit.setComboItems(getModuleDatalabelCombo(moduleEnum));
		ModuleProperty moduleSetting = this.getModuleSetting(this.getSelectModuleId());
		if(moduleSetting==null||moduleSetting.getCommonProperty().getDataLabel()==null)
			this.getModel().setValue("datalabel", DatalabelEnum.NULL.getNumber());
		else
			this.getModel().setValue("datalabel", moduleSetting.getCommonProperty().getDataLabel());
	}

	private List<ComboItem> getModuleDatalabelCombo(ModuleEnum moduleEnum) {
		List<ComboItem> items = null;
		// Each chart type allows a different set of data label positions; types not listed, tables
		// included, get only the single display option.
		switch (moduleEnum) {
		case PIE:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.CTR, DatalabelEnum.INEND, DatalabelEnum.OUTEND});
			break;
		case STACKED_COLUMNAR:
		case STACKED_BAR:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.CTR, DatalabelEnum.INEND, DatalabelEnum.INBASE});
			break;
		case CLUSTERED_COLUMNAR:
		case CLUSTERED_BAR:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.CTR, DatalabelEnum.INEND, DatalabelEnum.OUTEND, DatalabelEnum.INBASE});
			break;
		case LINE:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.CTR, DatalabelEnum.L, DatalabelEnum.R, DatalabelEnum.T, DatalabelEnum.B});
			break;
		case LINE_STACKED_COLUMNAR:
		case LINE_CLUSTERED_COLUMNAR:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.CTR, DatalabelEnum.INEND, DatalabelEnum.OUTEND, DatalabelEnum.INBASE});
			break;
		default:
			items = DatalabelEnum.getComboItem(new DatalabelEnum[]{DatalabelEnum.DISPLAY});
			break;
		}
		return items;
	}

	/**
	 * Embeds the type's property form into the style tab when the type has one. Cached settings
	 * are passed first, falling back to the properties stored on the tree map. The sub-page id is
	 * cached under SUB_PAGEID_PROPERTY.
	 */
	private void openPropertyPanel(ModuleEnum moduleEnum) {
		String formId = moduleEnum.getFormId();
		Map<String, String> selectModule = this.getSelectModule();
		if (StringUtils.isNotEmpty(formId)) {
			FormShowParameter formParameter = new FormShowParameter();
			formParameter.setFormId(formId);
			formParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formParameter.getOpenStyle().setTargetKey(CTL_SETTING_STYLE);
			Long moduleId = this.getSelectModuleId();
			if (moduleId != null && this.getModuleSetting(moduleId) != null) {
				formParameter.setCustomParam("properties", ModulePropertyModelHelper.toPropertiesStr(this.getModuleSetting(moduleId)));
			} else if (selectModule != null && StringUtils.isNotEmpty(selectModule.get("properties"))) {
				formParameter.setCustomParam("properties", selectModule.get("properties"));
			}
			formParameter.setCustomParam("model", this.getDmModelId());
			formParameter.setCustomParam("KEY_MODEL_ID", this.getDmModelId());
			formParameter.setCustomParam("dmmodelid", getDmModelId());
			if(Objects.nonNull(selectModule)){
				formParameter.setCustomParam("type", selectModule.get("type"));
			}
			// Reusing the page id from getPageIdAndCache keeps one embedded property page per form
			// id instead of a new one each click.
			String pageId = getPageIdAndCache(this.getPageCache(), formId);
			formParameter.setPageId(pageId);
			this.getPageCache().put(SUB_PAGEID_PROPERTY, pageId);
			this.getView().showForm(formParameter);
		}
	}

	/**
	 * Embeds the section dimension page with the dimensions stored in the component's common
	 * property, or an empty list for a new section, plus the source model id and type from the
	 * "model" field.
	 */
	private void openSectionDynamicPage(ModuleProperty moduleProperty) {
		List<Map<String, String>> dimList;
		if (Objects.nonNull(moduleProperty) && Objects.nonNull(moduleProperty.getCommonProperty())
				&& Objects.nonNull(moduleProperty.getCommonProperty().getReportDims())) {
			dimList = moduleProperty.getCommonProperty().getReportDims();
		} else {
			dimList = Collections.emptyList();
		}

		Long sourceModelId = ((DynamicObject) this.getValue("model")).getLong("model_id");
		String modelType = ((DynamicObject) this.getValue("model")).getString("modeltype");

		FormShowParameter formParameter = new FormShowParameter();
		formParameter.setFormId("fidm_sectiondim");
		formParameter.getOpenStyle().setShowType(ShowType.InContainer);
		formParameter.getOpenStyle().setTargetKey("dimvarpanel");
		String pageId = getPageIdAndCache(this.getPageCache(), "fidm_sectiondim");
		formParameter.setPageId(pageId);
		formParameter.setCustomParam("KEY_MODEL_ID", this.getDmModelId());
		formParameter.setCustomParam("dmmodelid", getDmModelId());
		formParameter.setCustomParam("sourceModelId", sourceModelId);
		formParameter.setCustomParam("modelType", modelType);
		formParameter.setCustomParam("dimList", JacksonUtils.toJson(dimList));

		this.getPageCache().put(SUB_PAGEID_SECTION, pageId);
		this.getView().showForm(formParameter);
	}

	private String getFormIdByType() {
		// CTL_MODULE_TYPE + 1 concatenates to "m_type1", so the form id always comes from the
		// chart type field.
		String type = this.getModel().getValue(CTL_MODULE_TYPE + 1).toString();
		return ModuleEnum.getModuleByType(type).getFormId();
	}

	//消息处理图表属性和数据集
	@Override
	public void dealMsg(CommandParam com) {
		//组件属性
		if ("sendProperty".equals(com.getOperation())) {
			// Handles messages from embedded sub-pages. For sendProperty an empty selection is
			// ignored, and the type falls back to m_type1 when the cached map has none. Non-table
			// components receive a property map as the first parameter; tables receive a list of
			// column maps.
			Map<String, String> selectModule = this.getSelectModule();
			if(selectModule.size()==0){
				return;
			}
			String type = selectModule.get("type")==null?this.getModel().getValue(CTL_MODULE_TYPE + 1).toString():selectModule.get("type");
			if(ModuleEnum.getModuleByType(selectModule.get("type")) != ModuleEnum.TABLE) {
				Map<String, Object> properties = (Map<String, Object>) com.getParam().get(0);
			    this.updateModuleSetting(this.getSelectModuleId(), ModulePropertyModelHelper.getSpecialProperty(type, properties));
			}else {
				List<Map<String, Object>> tableProperties = (List<Map<String, Object>>) com.getParam().get(0);
				// Tables first reset the special property to an empty map, then read it back and
				// attach the column list, so old chart keys do not survive.
				this.updateModuleSetting(this.getSelectModuleId(), ModulePropertyModelHelper.getSpecialProperty(type, Collections.emptyMap()));
				ModuleProperty property = getModuleSetting(getSelectModuleId());
				if (Objects.nonNull(property)) {
                    SpecialProperty specialProperty = property.getSpecialProperty();
                    specialProperty.setTableProperty(tableProperties);
                    updateModuleSetting(getSelectModuleId(), specialProperty);
                }
			}

		}
		//数据集参数
		if ("sendVariable".equals(com.getOperation())) {
			// Variable values from the dataset variable page are stored with the dataset id they
			// were chosen for; openVariablePanel discards them once the component's dataset no
			// longer matches.
			Map<String, Object> properties = (Map<String, Object>) com.getParam().get(0);
			Long moduleId = this.getSelectModuleId();
			if(moduleId == null){
				return;
			}
			ModuleProperty moduleProperty = getModuleCommonPropertyByInit(moduleId, this.getModuleSetting(moduleId));
			moduleProperty.getCommonProperty().setVarParams(properties);
			moduleProperty.getCommonProperty().setVarDatasetId(moduleProperty.getCommonProperty().getDatasetId());
			this.cacheModuleSetting(moduleId, moduleProperty);
		}
		//章节信息
		if ("sendSection".equals(com.getOperation())) {
			// Section dimension rows from the section page replace the component's report
			// dimensions in the cached setting.
			List<Map<String, String>> properties = (List<Map<String, String>>) com.getParam().get(0);
			Long moduleId = this.getSelectModuleId();
			if(moduleId == null){
				return;
			}
			ModuleProperty moduleProperty = getModuleCommonPropertyByInit(moduleId, this.getModuleSetting(moduleId));
			moduleProperty.getCommonProperty().setReportDims(properties);
			this.cacheModuleSetting(moduleId, moduleProperty);
		}
	}

	/**
	 * Returns the cached component count plus one, or 1 when nothing is cached.
	 */
	private int getModuleLength() {
		String root = this.getPageCache().get(CTL_MODULES);
		if (StringUtils.isEmpty(root)) {
			return 1;
		}
		List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(root, List.class);
		return lists.size() + 1;
	}

	private void openModuleInfo(DynamicObject module) {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("fidm_modulerepository");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "fidm_modulerepository"));
		formShowParameter.setCustomParam("KEY_MODEL_ID", this.getDmModelId());
		Map<String, Object> moduleInfo = new HashMap<>(8);
		// Copies every field of the unsaved record into a plain map, because the repository form
		// receives it as a custom parameter instead of loading it.
		for (IDataEntityProperty prop : module.getDataEntityType().getProperties()) {
			moduleInfo.put(prop.getName(), module.get(prop.getName()));
		}
		formShowParameter.setCustomParam("moduleInfo", moduleInfo);
		formShowParameter.setCaption(ResManager.loadKDString("组件基本信息", "ReportDesignPlugin_52", "fi-bcm-formplugin"));
		this.getPlugin().getView().showForm(formShowParameter);
	}

	private DynamicObject saveModule(String numberMark, String nameMark, String typeMark, String catalog) {
		DynamicObject module = BusinessDataServiceHelper.newDynamicObject("fidm_modulerepository");
		// Single values use the unsuffixed description and permission fields, every other type the
		// ones ending in "1".
		String suffix = "";
		if (!ModuleEnum.VAR.getType().equals(this.getValue(typeMark))) {
			suffix = "1";
		}
		// The record is built but not saved here; the repository form opened by openModuleInfo
		// receives its values.
		module.set("model", this.getDmModelId());
		module.set("number", this.getModel().getValue(numberMark));
		module.set("name", this.getModel().getValue(nameMark));
		module.set("type", this.getModel().getValue(typeMark));
		module.set("description", this.getModel().getValue("m_description" + suffix));
		module.set("template", this.getTemplateId());
		module.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		module.set("creator", Long.valueOf(RequestContext.get().getUserId()));
		// Scope "2" for the "far" business app and "1" otherwise, matching the scope filter
		// initModuleRepository uses.
		module.set("scope","far".equals(this.getBizAppId()) ? "2" : "1");
		module.set("status", "1");
		module.set("applytype", "1");
		module.set("comefrom", "1");

		if (this.getModel().getValue(PERMCLASS + suffix) != null) {
			module.set("permclass", ((DynamicObject) this.getModel().getValue(PERMCLASS + suffix)).getPkValue());
		}
		// Properties and dataset id come from the cached settings of the selected component, so
		// unsaved edits are included.
		module.set("properties", ModulePropertyModelHelper.toPropertiesStr(this.getModuleSetting(this.getSelectModuleId())));

		ModuleProperty moduleSetting = this.getModuleSetting(this.getSelectModuleId());
		if (moduleSetting != null) {
			CommonProperty commonProperty = moduleSetting.getCommonProperty();
			module.set("datasetid", commonProperty == null ? 0L : commonProperty.getDatasetId());
		}
		return module;
	}

	/**
	 * Runs every check before returning, so the user sees all problems at once; the dataset check
	 * reads the cached setting of the selected component.
	 */
	private boolean validate(String numberMark, String nameMark, String typeMark, String catalog) {
		boolean result = true;
		if (this.getView().getModel().getValue(numberMark) == null || this.getView().getModel().getValue(numberMark).toString().length() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "ReportDesignPlugin_19", "fi-bcm-formplugin"));
			result = false;
		}
		if (this.getView().getModel().getValue(nameMark) == null || StringUtils.isEmpty(this.getView().getModel().getValue(nameMark).toString())) {
			this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "ReportDesignPlugin_20", "fi-bcm-formplugin"));
			result = false;
		}
		if(this.getView().getModel().getValue(numberMark) != null && !isModuleNumberVilidate(this.getView().getModel().getValue(numberMark).toString())){
			this.getView().showTipNotification(ResManager.loadKDString("编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续。", "ReportDesignPlugin_51", "fi-bcm-formplugin"));
			result = false;
		}
		if (this.getView().getModel().getValue(typeMark) == null || this.getView().getModel().getValue(typeMark).toString().length() == 0) {
			this.getView().showErrorNotification(ResManager.loadKDString("未选择组件。", "ReportDesignPlugin_21", "fi-bcm-formplugin"));
			result = false;
		}
		ModuleProperty property = getModuleSetting(getSelectModuleId());
		if(Objects.isNull(property)
				|| Objects.isNull(property.getCommonProperty())
				|| property.getCommonProperty().getDatasetId() == 0){
			this.getView().showErrorNotification(ResManager.loadKDString("数据集不能为空。", "ReportDesignPlugin_31", "fi-bcm-formplugin"));
			result = false;
		}
		return result;
	}

	private boolean isModuleNumberVilidate(String number){
		// The pattern accepts one or more letters, digits, "-" and "."; the extra tests reject
		// "..", a leading "." and a leading "-". For example "A-1.2" passes, while ".A", "-A",
		// "A..B" and "a_b" fail.
		Pattern pNumber = Pattern.compile("^(?!_)[-a-zA-Z0-9.]+$");
		Matcher matcherNumber = pNumber.matcher(number);
		if (!matcherNumber.matches() || number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
	}

	/**
	 * 在文档中插入组件书签，书签key为："variable"+6位短uuid+"_"+组件编码+流水号
	 *
	 * @param type  组件类型
	 * @param index 流水号
	 * @return 书签key
	 */
	private String insertLabel(String type, String index) {
		// Builds a unique bookmark key from "variable", six characters of a short uuid, "_", the
		// type number and the serial, and places a mark showing the component name in double
		// braces; the key is returned even when no mark text was produced.
		WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
		ModuleEnum module = ModuleEnum.getModuleByType(type);
		String key = "variable" + Uuid8.generateShortUuid().substring(0, 6) + "_" + module.getNumber() + index;
		String name = getMarkValue(module.getName() + index);
		if (StringUtils.isNotEmpty(name)) {
			webOffice.addMarks(new WebOfficeMark(key, name));
		}
		return key;
	}

	/**
	 * Wraps a value as {{value}}; null gives an empty string, which makes insertLabel skip the
	 * mark.
	 */
	private String getMarkValue(Object value) {
		if(value != null) {
			return "{{" + value + "}}";
		}
		return "";
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		switch (key) {
			// Deletes the focused chapter variable and its permission class entries for this
			// model, then reloads the variable tree; with no focused node the id set is empty and
			// the delete filters match nothing.
			case CALLBACKID_DEL_CONFIRM:
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					Set<Long> ids = new HashSet<>(10);

					String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_VARIABLE);
					if (focusId != null) {
						ids.add(Long.parseLong(focusId));
					}

					QFilter filter = new QFilter("id", "in", ids);

					//删除指定数据
					int delete = BusinessDataWriter.delete("fidm_disc_variable", new QFilter[]{filter});
					// BusinessDataWriter.delete returns the number of deleted rows, so success is
					// reported only when at least one row went.
					if (delete != 0) {
						this.getView().showSuccessNotification(ResManager
								.loadKDString("删除成功。", "DatasetListPlugin_0", "fi-bcm-formplugin"));
					}

					//删除变量集权限
					QFilter permFilter = new QFilter("entityid", "in", ids);
					permFilter.and(new QFilter("fidmmodel", "=", getDmModelId()));
					DeleteServiceHelper.delete("bcm_permclass_entity", new QFilter[]{permFilter});

					refreshChapterVarTreeList();
				}
				break;
			// Deletes the focused chapter dataset through DatasetServiceHelper and reports the
			// result; the tree is reloaded either way.
			case CALLBACKID_DELDATASET_CONFIRM:
				if (MessageBoxResult.Yes.equals(evt.getResult())) {
					Set<Long> ids = new HashSet<>(10);

					String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_DATA_SET);
					ids.add(Long.parseLong(focusId));

					boolean res = DatasetServiceHelper.deleteDataSet(ids);

					if (res) {
						this.getView().showSuccessNotification(ResManager
								.loadKDString("删除成功。", "DatasetListPlugin_0", "fi-bcm-formplugin"));
					} else {
						this.getView().showSuccessNotification(ResManager
								.loadKDString("删除失败。", "DatasetListPlugin_11", "fi-bcm-formplugin"));
					}
					refreshChapterDataSetTreeList();
				}
				break;
			// A confirmed refresh discards unsaved work: trees are rebuilt for permission changes,
			// the chapter is reloaded and the repository tree refreshed.
			case BTN_REFRESH:
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					return;
				}
				refreshTreeByPermChange();
				refreshByClickChapter();
				refreshRepositoryTree();
				break;
			// A confirmed exit clears the cached component list and flags before closing.
			case BTN_EXIT:
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					return;
				}
				cleanDataCache();
				this.getView().close();
				break;
			// The clicked node was stored by onGetDocChangeCheckResult while the old one was
			// refocused; on Yes the stored node is focused again and the chapter reloaded, on any
			// other answer the old chapter stays.
			case BTN_CLICK_CHAPTER:
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					return;
				}
				focusTreeNode(this.getSelectNodeNewCache());
				displayChapterInfo();
				refreshByClickChapter();

				break;
			// Same as the chapter case for the status tabs: the remembered tab becomes active and
			// current, its tree is rebuilt and the chapter reloaded.
			case BTN_CLICK_CHAPTER_TAB:
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					return;
				}
				activeTab(this.getSelectTabNewCache());
				this.setSelectTabCache(this.getSelectTabNewCache());
				refreshTree(this.getSelectTabNewCache());
				displayChapterInfo();
				refreshByClickChapter();
				break;
			// Removes the component only from the cache, tree and document; its database record
			// goes on the next save, when saveModules deletes all old records.
			case BTN_DELETE_MODULE:
				if (!MessageBoxResult.Yes.equals(evt.getResult())) {
					return;
				}
				deleteModule();
				break;
			default:
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		switch (actionId) {
			case CLOSEDCALLBACK_ADD_VARIABLE:
				//更新变量树列表
				if (returnData != null) {
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "fi-bcm-formplugin"));
					refreshChapterVarTreeList();
				}
				break;
			case CLOSEDCALLBACK_ADD_DATASET:
				//更新数据集树列表
				refreshChapterDataSetTreeList();
				break;
			// The preview form returns a serialized url; it is decoded and opened in a new browser
			// page for the fidm_docpreview form with the address bar hidden.
			case "fidm_report_preview":
				if(returnData != null) {
					WebOfficeBrowserParam  webOfficeBrowserParam = new WebOfficeBrowserParam("fidm_docpreview");
					//参数
					Map<String, Object> params = new HashMap<>(4);
					params.put("url", deSerializedBytes((String)returnData));
					webOfficeBrowserParam.setParams(params);
					webOfficeBrowserParam.setHideAddressBar(true);
					String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
					this.getView().openUrl(url);
				}
				break;
			// The filter editor returns the filter list as JSON, or null when closed without a
			// result.
			case "fidm_dsfilter_entry":
				datasetFilterEntryCallback(returnData);
				break;
			case "fidm_template":
				updateTemplateName((Long)returnData);
				break;
			case "fidm_chapter":
				if(Objects.nonNull(returnData)){
					refreshByClickChapter();
				}
				break;
			// The repository form returns the saved id; only a valid long counts as saved and
			// triggers the repository tree refresh.
			case "fidm_modulerepository":
				if (LongUtil.isvalidLong(returnData)) {
					this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportDesignPlugin_15", "fi-bcm-formplugin"));
					refreshRepositoryTree();
				}
				break;
			default:
		}
	}

	/**
	 * Drops the component list, flags, settings and repository caches so nothing survives into a
	 * later page with the same cache.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		this.getPageCache().remove(CTL_MODULES);
		this.getPageCache().remove(IS_MODIFY);
		this.getPageCache().remove(KEY_MODULE_SETTING);
		this.getPageCache().remove(CTL_REPOSITORY);
	}

	/**
	 * 树节点点击事件
	 *
	 * @param evt
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		super.treeNodeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Chapter trees, the component tree and the repository tree each return early; the
		// repository case and the chapter dataset tree fall through to the permission lookup after
		// the switch.
		switch (key) {
			//点击章节时，先检查文档是否修改
			case "treechapterlist":
			case "tree_chapter_notcommit":
			case "tree_chapter_commit":
				// checkChangeChapter can stop the switch; otherwise WebOffice is asked whether the
				// document changed, and with no OPERATION cached the reply follows the
				// chapter-switch path in onGetDocChangeCheckResult.
				if (checkChangeChapter()) {
					return;
				}
				//使用weboffice判断文档是否修改
				((WebOffice) this.getControl(CTL_WEBOFFICE_AP)).isDocChanged();
				return;
			case CTL_MODULES:
				refreshByClickModule();
				return;
			// A repository click copies the component into the chapter. It needs a cached
			// repository item with stored properties and a selected chapter; catalog nodes and
			// unparsable items return. The type falls back to "1" when no special property is
			// stored.
			case CTL_REPOSITORY:
				Map<String, String> repository = getSelectModuleRepository();
				if (repository != null && getSelectChapterId() != null) {
					ModuleProperty property = ModulePropertyModelHelper.getModuleProperty(repository.get("properties"));
					if (property == null || property.getCommonProperty() == null) {
						return;
					}
					long datasetId = property.getCommonProperty().getDatasetId();
					String type = property.getSpecialProperty() == null ? "1" : property.getSpecialProperty().getType();

					if (getSelectChapterId() == null) {
						this.getView().showTipNotification(ResManager.loadKDString("请先选择“章节”。", "ReportDesignPlugin_34", "fi-bcm-formplugin"));
						return;
					}
					// clickModule is set before addModule and the dataset field update, so
					// propertyChanged treats the values below as loaded, not user edits, and keeps
					// the copied filter.
					clickModule = true;
					String addModule = addModule(type, true);
					// The copied properties are cached under the new component's id before the
					// panels open, so the panels show the repository settings instead of defaults.
					cacheModuleSetting(Long.valueOf(addModule), property);
					ModuleEnum moduleEnum = ModuleEnum.getModuleByType(type);
					if (moduleEnum == ModuleEnum.VAR) {// 变量展开特殊处理
						this.openSinglePanel();
						this.openSingleFormatPanel(property);
					} else if(moduleEnum == ModuleEnum.REPORT_SECTION) {
						this.openSectionPanel();
						this.openSectionFormatPanel(property);
						this.openSectionDynamicPage(property);
					} else if(ModuleEnum.getSpecialType().contains(moduleEnum)){
						this.openNullPanel();
					}else {
						this.openGraphPanel();
						this.openFormatPanel(moduleEnum, property);
						this.openPropertyPanel(moduleEnum);
					}
					// A repository component with a dataset gets a chapter copy of that dataset;
					// the first returned id becomes the component's dataset and its filter view is
					// shown.
					if(datasetId != 0) {
						long dataset = DatasetServiceHelper.copyChapterDataset(datasetId, this.getSelectChapterId())[0];
						refreshDatasetComboItem(dataset, type);
						refreshDatasetFilterView(this.getModuleDatasetFilterEntry(this.getSelectModuleId()));
					}
				}
				break;
			case CTL_CHAPTER_DATA_SET:
				break;
			default:
				return;
		}
		// Caches whether the focused chapter dataset is read-only for checkDataSetPerm; the
		// permission helper's value "2" is stored as "true", anything else as "false".
		String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_DATA_SET);
		if (focusId == null || focusId.length() == 0) {
			return;
		}

		String perm = PermClassEntityHelper.getSingleFIDMPermission("fidm_dataset",LongUtil.toLong(focusId),this.getDMModelId(),this.getUserId(),"fidmmodel");

		if("2".equals(perm)) {
			this.getPageCache().put(CHAPTERDATASETPERM,"true");
		}else {
			this.getPageCache().put(CHAPTERDATASETPERM,"false");
		}
	}

	/**
	 * 点击左侧章节刷新界面
	 */
	private void refreshByClickChapter() {
		// Reload order matters: the component cache and flags are cleared first so the rebuilt
		// trees and document start clean, then the component tree is rebuilt from the database.
		cleanDataCache();//缓存数据清空
		refreshVarAndDataSetTreeView();//变量数据集树形列表
		openDoc();//加载文档
		TreeView tree = (TreeView) this.getControl(CTL_MODULES);
		tree.deleteAllNodes();
		DynamicObjectCollection modules = getModuleByChapter();
		initModuleTree(modules);

		Tab tab = (Tab) this.getControl(CTL_MENU);

        tab.activeTab(CTL_DESIGNMATERIAL);
		this.getView().setVisible(false, CTL_SETTING_PANEL, CTL_SETTING_PANEL, CTL_DATA_PANEL);
	}

	/**
	 * 在点击左侧树节点时，切换模块的操作
	 */
	private void refreshByClickModule() {
		// Shows the clicked component's panels with its cached settings. The dataset field is
		// refreshed, and the variable sub-page is reopened here only when the dataset id did not
		// change; a changed value goes through the dataset case of propertyChanged, which also
		// reopens it.
		Map<String, String> selectModule = this.getSelectModule();
		if (selectModule == null) {
			return;
		}
		// Marks the following field updates as loaded values so propertyChanged does not flag them
		// as user edits or clear the filter.
		clickModule = true;
		ModuleEnum moduleEnum = ModuleEnum.getModuleByType(selectModule.get("type"));
		ModuleProperty moduleSetting = this.getModuleSetting(this.getSelectModuleId());
		if (moduleEnum == ModuleEnum.VAR) {// 变量展开特殊处理
			this.openSinglePanel();
			this.openSingleFormatPanel(moduleSetting);
			this.getModel().setValue(CTL_MODULE_NUMBER, selectModule.get("number"));
			this.getModel().setValue(CTL_MODULE_NAME, selectModule.get("name"));
			this.getModel().setValue(CTL_MODULE_TYPE, selectModule.get("type"));
		} else if(moduleEnum == ModuleEnum.REPORT_SECTION) {
			this.openSectionPanel();
			this.openSectionFormatPanel(moduleSetting);
			this.openSectionDynamicPage(moduleSetting);
		} else if(ModuleEnum.getSpecialType().contains(moduleEnum)){
			this.openNullPanel();
		}else {
			this.openGraphPanel();
			this.getModel().setValue("m_number1", selectModule.get("number"));
			this.getModel().setValue("m_name1", selectModule.get("name"));
			this.getModel().setValue("m_type1", selectModule.get("type"));
			this.openFormatPanel(moduleEnum, moduleSetting);
			this.openPropertyPanel(moduleEnum);
		}
		// Captured before refreshDataset overwrites the field, so the two ids show whether the
		// field value changed.
		Long oldDatasetId = getDatasetId(moduleEnum);
		Long newDatasetId = refreshDataset(moduleEnum.getType());
		refreshDatasetFilterView(this.getModuleDatasetFilterEntry(this.getSelectModuleId()));
		if (Objects.equals(oldDatasetId, newDatasetId) ) {
			this.openVariablePanel(moduleEnum, selectModule);
		}
	}

	/**
	 * 清理缓存
	 */
	private void cleanDataCache() {
		// Only the component list and modified flags are cleared; settings stay until
		// initModuleTree overwrites them.
		this.getPageCache().remove(CTL_MODULES);
		this.getPageCache().remove(IS_MODIFY);
	}

	/**
	 * 加载树列表
	 */
	public void initAllVarAndDataSetTreeView() {
		//加载全局变量树列表
		refreshGlobalVarTreeList();
		//加载全局数据集树列表
		refreshGlobalDataSetTreeList();
		//加载章节变量和章节数据集树列表
		refreshVarAndDataSetTreeView();
	}

	/**
	 * 加载章节变量和章节数据集树列表
	 */
	public void refreshVarAndDataSetTreeView() {
		//加载章节变量树列表
		refreshChapterVarTreeList();
		//加载章节数据集树列表
		refreshChapterDataSetTreeList();
	}

	/**
	 * Rebuilds the global dataset tree for the model, grouped under the fixed roots of
	 * getDataSetTreeNodeRootsMap.
	 */
	public void refreshGlobalDataSetTreeList() {
		//设置树根节点名称
		String gvRootText = ResManager.loadKDString("全局数据集",
				"ReportDesignPlugin_8", "fi-bcm-formplugin");
		//获取全局数据集
		List<Map<String, String>> treeList = DatasetServiceHelper.getTreeList(getDmModelId());
		//初始化tab树列表
		initGVTree(treeList, CTL_GLOBALE_DATA_SET, gvRootText);
	}

	/**
	 * Rebuilds the flat global variable tree for the model.
	 */
	public void refreshGlobalVarTreeList(){
		//设置树根节点名称
		String gvRootText = ResManager.loadKDString("全局变量",
				"ReportDesignPlugin_6", "fi-bcm-formplugin");
		//获取全局变量列表
		List<Map<String, String>> variableTreeList = VariableService.getVariableTreeList(getDmModelId());
		//初始化tab树列表
		initGVTree(variableTreeList, CTL_GLOBALEVARIABLE, gvRootText);
	}

	/**
	 * 刷新章节数据集树列表
	 */
	public void refreshChapterDataSetTreeList() {
		//设置树根节点名称
		String cpRootText = ResManager.loadKDString("章节数据集",
				"ReportDesignPlugin_9", "fi-bcm-formplugin");
		//获取章节数据集列表
		List<Map<String, String>> chapterTreeList = DatasetServiceHelper.getChapterTreeList(getDmModelId(), getSelectChapterId());
		//初始化树列表
		initGVTree(chapterTreeList, CTL_CHAPTER_DATA_SET, cpRootText);
	}

	/**
	 * 刷新章节变量树列表
	 */
	public void refreshChapterVarTreeList() {
		//设置树根节点名称
		String cpRootText = ResManager.loadKDString("章节变量",
				"ReportDesignPlugin_7", "fi-bcm-formplugin");
		//获取章节变量列表
		List<Map<String, String>> chapterTreeList = VariableService.getChapterTreeList(getDmModelId(), getSelectChapterId());
		//初始化树列表
		initGVTree(chapterTreeList, CTL_CHAPTER_VARIABLE, cpRootText);
	}

	/**
	 * 初始化树列表
	 *
	 * @param variableTreeList 变量树列表
	 * @param controlName      树控件名称
	 * @param rootText         树的根节点名
	 */
	public void initGVTree(List<Map<String, String>> variableTreeList, String controlName, String rootText) {
		// Replaces all nodes of the given tree. Dataset trees group rows under three fixed roots
		// keyed by parentid, while variable trees stay flat; the first node gets focus.
		TreeView tree = this.getControl(controlName);
		tree.deleteAllNodes();
		// The "isCtlDataset" cache entry only carries the dataset-tree decision into the loop and
		// is removed before the method returns.
		this.getView().getPageCache().put("isCtlDataset", "0");
		ArrayList<TreeNode> treeNodes = new ArrayList<>(variableTreeList.size());
		Map<String, TreeNode> treeNodeMap = new HashMap<>(12);
		if (CTL_CHAPTER_DATA_SET.equals(controlName) || CTL_GLOBALE_DATA_SET.equals(controlName)) {
			treeNodeMap = this.getDataSetTreeNodeRootsMap();
			this.getView().getPageCache().put("isCtlDataset", "1");
		}
		for (Map<String, String> v : variableTreeList) {
			TreeNode treeNode = new TreeNode();
			treeNode.setId(v.get("id"));
			treeNode.setText(v.get("name"));
			String isCtlDataset = this.getView().getPageCache().get("isCtlDataset");
			if ("1".equals(isCtlDataset)) {
				String parentid = v.get("parentid");
				treeNode.setParentid(parentid);
				// Each root is added just before its first child and removed from the map, so it
				// appears once and roots without children are left out. For example rows with
				// parents 2, 2, 1 give root 2, two rows, root 1, one row, and no root 3.
				TreeNode treeNodeRoot = treeNodeMap.get(parentid);
				if (treeNodeRoot != null) {
					treeNodes.add(treeNodeRoot);
					treeNodeMap.remove(parentid);
				}
			} else {
				treeNode.setParentid("");
			}
			treeNodes.add(treeNode);
		}
		this.getView().getPageCache().remove("isCtlDataset");
		tree.addNodes(treeNodes);

		// Focus goes to the first added node, which for dataset trees is a root, not a dataset.
		if (variableTreeList.size() > 0) {
			TreeNode treeNode = treeNodes.get(0);
			tree.focusNode(treeNode);
		}


	}

	/**
	 * Root ids "1", "2" and "3" are fixed, which is why preview, edit and delete reject those
	 * focus ids.
	 */
	private Map<String, TreeNode> getDataSetTreeNodeRootsMap() {
		Map<String, TreeNode> treeNodeMap = new HashMap<>(12);
		TreeNode treeRootSingle = new TreeNode();
		treeRootSingle.setId("1");
		treeRootSingle.setText(ResManager.loadKDString("单个数值", "DatasetListPlugin_20", "fi-bcm-formplugin"));
		treeRootSingle.setLongNumber("DZ");
		treeRootSingle.setParentid("");
		treeNodeMap.put("1", treeRootSingle);

		TreeNode treeRootMulH = new TreeNode();
		treeRootMulH.setId("2");
		treeRootMulH.setText(ResManager.loadKDString("多行数据", "DatasetListPlugin_22", "fi-bcm-formplugin"));
		treeRootMulH.setLongNumber("DH");
		treeRootMulH.setParentid("");
		treeNodeMap.put("2", treeRootMulH);

		TreeNode treeRootMul = new TreeNode();
		treeRootMul.setId("3");
		treeRootMul.setText(ResManager.loadKDString("多个数值", "DatasetListPlugin_21", "fi-bcm-formplugin"));
		treeRootMul.setLongNumber("MZ");
		treeRootMul.setParentid("");
		treeNodeMap.put("3", treeRootMul);
		return treeNodeMap;
	}


	/**
	 * 编辑章节变量
	 */
	public void editChapterVariable() {
		// Edits the focused chapter variable in the same window used for adding, with its id
		// passed.
		String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_VARIABLE);
		if (StringUtils.isEmpty(focusId)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("先选中节点再编辑。", "VariableListPlugin_15", "fi-bcm-formplugin"));
			return;
		}
		addOrUpdateChapterVar(focusId);
	}

	private void previewChapterDataSet() {
		String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_DATA_SET);
		if (focusId == null || focusId.length() == 0) {
			this.getView().showTipNotification(ResManager
					.loadKDString("先选中子节点再预览。", "VariableListPlugin_16", "fi-bcm-formplugin"));
			return;
		}

		// Root nodes are groups, not datasets, so only child ids are previewed.
		switch (focusId) {
			case "1":
			case "2":
			case "3":
				this.getView().showTipNotification(ResManager
						.loadKDString("先选中子节点再预览。", "VariableListPlugin_16", "fi-bcm-formplugin"));
				break;
			default:
				//预览章节数据集
				DatasetServiceHelper.openPreviewPage(this, getDmModelId(), Long.parseLong(focusId));
				break;
		}
	}
	public void editChapterDataSet() {
		String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_DATA_SET);
		if (StringUtils.isEmpty(focusId)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("先选中子节点再编辑。", "VariableListPlugin_15", "fi-bcm-formplugin"));
			return;
		}
		// Root ids are rejected because they are groups, not dataset records.
		if ("1".equals(focusId)
				|| "2".equals(focusId)
				|| "3".equals(focusId)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("先选中子节点再编辑。", "VariableListPlugin_15", "fi-bcm-formplugin"));
			return;
		}

		//编辑章节数据集
		DatasetServiceHelper.openEditDataSetView(this, Long.parseLong(focusId), "fidm_dataset");
	}

	/**
	 * 新增章节变量
	 */
	public void addOrUpdateChapterVar(String id) {

		// A null id opens the variable window for a new variable; the chapter id ties it to the
		// selected chapter.
		VariableService.openVariableEditView(this, id, this.getDmModelId().toString(), this.getSelectChapterId());
	}

	/**
	 * 删除章节变量
	 */
	public void delChapterVar() {
		// The focused node id is passed as it is, including null when nothing is focused.
		VariableService.showDelVarConfirmView(this, getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_VARIABLE));
	}
	/**
	 * 新增章节数据集
	 */
	public void addNewChapterDataSet() {
		// Opens the new dataset window scoped to the model and selected chapter.
		DatasetServiceHelper.openAddNewDataSetView(this, this.getDmModelId().toString(), this.getSelectChapterId());
	}
	/**
	 * 删除章节数据集
	 */
	public void delChapterDataSet() {

		String focusId = getChapterVarOrDataSetNodeFocusId(CTL_CHAPTER_DATA_SET);
		if (StringUtils.isEmpty(focusId)) {
			this.getView().showTipNotification(ResManager.loadKDString("先选中子节点再删除。", "VariableListPlugin_17", "fi-bcm-formplugin"));
			return;
		}
		// Root ids are rejected; only a real dataset reaches the confirm view.
		if ("1".equals(focusId)
				|| "2".equals(focusId)
				|| "3".equals(focusId)) {
			this.getView().showTipNotification(ResManager.loadKDString("先选中子节点再删除。", "VariableListPlugin_17", "fi-bcm-formplugin"));
			return;
		}
		//删除章节数据集
		DatasetServiceHelper.showDelDataSetConfirmView(this, focusId);
	}

	private void previewChapterDataSetOnF7(String datasetF7Sign) {
		// Previews whichever dataset is chosen in the given F7 field; an empty field shows a tip
		// instead.
		DynamicObject dataset = (DynamicObject) this.getModel().getValue(datasetF7Sign);
		if (dataset == null) {
			this.getView().showTipNotification(ResManager
					.loadKDString("请先选择数据集。", "ReportDesignPlugin_41", "fi-bcm-formplugin"));
			return;
		}
		//预览章节数据集
		DatasetServiceHelper.openPreviewPage(this, getDmModelId(), dataset.getLong("id"));
	}

	/**
	 * 获取 焦点节点的 id
	 *
	 * @param controllName 要获取的树控件名
	 * @return 焦点节点的 id , 没有选中节点时返回 null
	 */
	private String getChapterVarOrDataSetNodeFocusId(String controllName) {
		// Reads the focused node from the tree state sent by the client; null when no node is
		// focused.
		Map<String, Object> focusNode = ((TreeView) this.getControl(controllName)).getTreeState().getFocusNode();
		if (focusNode == null) {
			return null;
		}
		return focusNode.get("id").toString();
	}

	/**
	 * True only for a non-empty copyfrom other than "0".
	 */
	private boolean isCopyModule(Map<String, String> selectModule) {
		String copyfrom = Objects.nonNull(selectModule) ? selectModule.get("copyfrom") : null;
		return StringUtils.isNotEmpty(copyfrom) && !Objects.equals("0", copyfrom);
	}
	/**
	 * Special types have no dataset, so the variable panel is hidden. Otherwise the
	 * fidm_dsvariable page is embedded with the component's dataset and the variable values chosen
	 * for it.
	 */
	private void openVariablePanel(ModuleEnum moduleEnum, Map<String, String> selectModule) {
		if (ModuleEnum.getSpecialType().contains(moduleEnum)) {
			this.getView().setVisible(Boolean.FALSE, PANEL_VARIABLE);
			return;
		}
        this.getView().setVisible(Boolean.TRUE, PANEL_VARIABLE);
        Map<String, Object> varParams = null;
		Long datasetId = null;
		Long moduleId = this.getSelectModuleId();
		ModuleProperty property = this.getModuleSetting(moduleId);
		CommonProperty commonProperty = Objects.nonNull(property) ? property.getCommonProperty() : null;
		if (Objects.isNull(commonProperty)){
			varParams = Collections.emptyMap();
		} else {
			// Values chosen for another dataset are dropped and the cleared setting is cached. For
			// example, datasetId 5 with varDatasetId 3 passes dataset 5 with an empty value map.
			if (!Objects.equals(commonProperty.getDatasetId(), commonProperty.getVarDatasetId())) {
				commonProperty.setVarParams(Collections.emptyMap());
				commonProperty.setVarDatasetId(null);
				this.cacheModuleSetting(moduleId, property);
			}
			datasetId = commonProperty.getDatasetId();
			varParams = commonProperty.getVarParams();
		}
		// A stored dataset id of 0 means none and is passed as null.
		if (Objects.nonNull(datasetId) && datasetId.longValue() == 0L) {
			datasetId = null;
		}
		Long sourceModelId = ((DynamicObject) this.getValue("model")).getLong("model_id");
		String modelType = ((DynamicObject) this.getValue("model")).getString("modeltype");

        FormShowParameter formParameter = new FormShowParameter();
        formParameter.setFormId("fidm_dsvariable");
        formParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formParameter.getOpenStyle().setTargetKey(PANEL_VARIABLE_LIST);
		String pageId = getPageIdAndCache(this.getPageCache(), "fidm_dsvariable");
		formParameter.setPageId(pageId);
		formParameter.setCustomParam("KEY_MODEL_ID", this.getDmModelId());
		formParameter.setCustomParam("dmmodelid", getDmModelId());
		formParameter.setCustomParam("sourceModelId", sourceModelId);
		formParameter.setCustomParam("modelType", modelType);
		formParameter.setCustomParam("datasetId", datasetId);
		formParameter.setCustomParam("varParams", JacksonUtils.toJson(varParams));
		this.getPageCache().put(SUB_PAGEID_DSVARIABLE, pageId);
		this.getView().showForm(formParameter);
	}

	private void refreshDatasetComboItem(Long datasetId, String type) {
		ModuleEnum moduleEnum = ModuleEnum.getModuleByType(type);
		// Single values use the single dataset field and every other type the chart field; setting
		// it fires propertyChanged for that field.
		if (moduleEnum != ModuleEnum.VAR) {
			if (this.getControl(BASEDATA_DATASET) != null) {
				this.setValue(BASEDATA_DATASET, datasetId);
			}
		} else {
			if (this.getControl(BASEDATA_DATASET_SINGLE) != null) {
				this.setValue(BASEDATA_DATASET_SINGLE, datasetId);
			}
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}

	/**
	 * Reads the dataset id from the field that belongs to the type, null when empty.
	 */
	public Long getDatasetId(ModuleEnum moduleEnum) {
		DynamicObject dyn;
		if (moduleEnum != ModuleEnum.VAR) {
			dyn = (DynamicObject) this.getValue(BASEDATA_DATASET);
		} else {
			dyn = (DynamicObject) this.getValue(BASEDATA_DATASET_SINGLE);
		}
		return Objects.nonNull(dyn) ? dyn.getLong("id") : null;
	}

	/**
	 * Always reads the chart field; filter editing and the filter view use only chart datasets.
	 */
	public Long getDatasetIdByMulti() {
		DynamicObject dyn = (DynamicObject) this.getValue(BASEDATA_DATASET);
		return Objects.nonNull(dyn) ? dyn.getLong("id") : null;
	}

	private DynamicObject getCurrentModule(Long moduleId) {
		// Loads the chapter's entry rows from the database on each call and returns the one for
		// this component id, or null.
		return getModuleByChapter().stream().filter(e -> Objects.equals(moduleId, e.getLong("module_id"))).findFirst().orElse(null);
	}

	private ModuleProperty getCurrentModuleProperty(Long moduleId) {
		DynamicObject moduleDyn = this.getCurrentModule(moduleId);
		if (Objects.nonNull(moduleDyn)) {
			// Returns the settings stored in the database, which differ from the cached ones once
			// the user edits.
			String propertiesStr = moduleDyn.getString("module.properties");
			return ModulePropertyModelHelper.getModuleProperty(propertiesStr);
		}
		return null;
	}

	/**
	 * Renders the filter items as text in the view field; null gives an empty view. Each item is
	 * rendered with the chart dataset's columns and the source model info, and the last item is
	 * flagged so it can end the text differently.
	 */
	private void refreshDatasetFilterView(List<DatasetFilterItem> filterEntry) {
		StringBuilder filterView = new StringBuilder();
		if (Objects.nonNull(filterEntry)) {
			Tuple<String, Long, String> sourcePair = ReportDatasetHelper.getSourceModelId(this.getDmModelId());
			DynamicObject sourceModelDyn = ReportDatasetHelper.getSourceModelInfo(sourcePair);
			String modelType = "";
			if (Objects.nonNull(sourcePair)) {
				modelType = sourcePair.p3;
			}
			List<Map<String, Object>> columnList =
					ReportDatasetHelper.invokeDatasetFilterColumn(this, this.getDmModelId(), this.getDatasetIdByMulti());
			int index = 0;
			for (DatasetFilterItem e : filterEntry) {
				filterView.append(DatasetFilterEntryPlugin.getFilterView(e, columnList, index == filterEntry.size() - 1,
						modelType, sourceModelDyn));
				index++;
			}
		}
		this.setValue(CTL_DATASET_FILTER_VIEW, filterView.toString());
	}

	private Long refreshDataset(String type) {
		Long moduleId = this.getSelectModuleId();
		// The cached dataset id wins; the stored one is used only when nothing non-zero is cached,
		// and a stored 0 also counts as none.
		Long datasetId = getModuleDatasetId(moduleId);
		if (Objects.isNull(datasetId)) {
			ModuleProperty moduleProperty = getCurrentModuleProperty(moduleId);
			if (Objects.nonNull(moduleProperty)
					&& Objects.nonNull(moduleProperty.getCommonProperty())
				&& moduleProperty.getCommonProperty().getDatasetId() != 0) {
				datasetId = moduleProperty.getCommonProperty().getDatasetId();
			}
		}
		this.refreshDatasetComboItem(datasetId, type);
		return datasetId;
	}

	private void cacheModuleDatasetId(Long moduleId, Long datasetId) {
		if (Objects.isNull(moduleId)) {
			return;
		}
		ModuleProperty moduleProperty = getModuleCommonPropertyByInit(moduleId, this.getModuleSetting(moduleId));
		// The component's setting is created if missing, and a null dataset is stored as 0, the
		// value the other checks read as "no dataset".
		moduleProperty.getCommonProperty().setDatasetId(Objects.nonNull(datasetId) ? datasetId : 0L);
		this.cacheModuleSetting(moduleId, moduleProperty);
	}

	private Long getModuleDatasetId(Long moduleId) {
		if (Objects.isNull(moduleId)) {
			return null;
		}
		// Reads only the cache, returning null for a missing setting or a 0 id.
		ModuleProperty moduleProperty = this.getModuleSetting(moduleId);
		if (Objects.nonNull(moduleProperty)
				&& Objects.nonNull(moduleProperty.getCommonProperty())
			&& moduleProperty.getCommonProperty().getDatasetId() != 0) {
			return moduleProperty.getCommonProperty().getDatasetId();
		}
		return null;
	}

	private void datasetFilterEntryCallback(Object returnData) {
		if (Objects.isNull(returnData)) {
			return;
		}
		// The returned JSON is parsed into filter items, cached on the component, flagged as a
		// change and shown.
		List<DatasetFilterItem> list = JacksonUtils.fromJson((String) returnData,
				new TypeReference<List<DatasetFilterItem>>() {
				});
		cacheModuleDatasetFilter(getSelectModuleId(), list);
		setModified(MODIFY_DATASET_FILTER,Boolean.TRUE);
		refreshDatasetFilterView(list);
	}

	private void cacheModuleDatasetFilter(Long moduleId, List<DatasetFilterItem> datasetFilterEntry) {
		if (Objects.isNull(moduleId)) {
			return;
		}
		ModuleProperty moduleProperty = getModuleCommonPropertyByInit(moduleId, this.getModuleSetting(moduleId));

		// A null list clears the filter on the cached setting.
		moduleProperty.getCommonProperty().setDatesetFilterItems(datasetFilterEntry);
		this.cacheModuleSetting(moduleId, moduleProperty);
	}

	/**
	 * Returns a setting that always has a common property. It uses the given setting, else the one
	 * stored in the database, else a new one with the selected component's type and data pattern
	 * ("1", 2, false, "").
	 */
	private ModuleProperty getModuleCommonPropertyByInit(Long moduleId, ModuleProperty moduleProperty) {
		if (Objects.isNull(moduleProperty)) {
			moduleProperty = this.getCurrentModuleProperty(moduleId);
			if (Objects.isNull(moduleProperty)) {
				// getSelectModule returns an empty map when nothing is selected, so the type is
				// then null.
				moduleProperty = new ModuleProperty(new CommonProperty(), new SpecialProperty(this.getSelectModule().get("type"), new HashMap<>(16)));
				moduleProperty.getCommonProperty().setDataPattern("1", 2, false, "");
			}
		}
		if (Objects.isNull(moduleProperty.getCommonProperty())) {
			moduleProperty.setCommonProperty(new CommonProperty());
			moduleProperty.getCommonProperty().setDataPattern("1", 2, false, "");
		}
		return moduleProperty;
	}

	/**
	 * Clears the layout keys and table columns in place, then writes the special property back,
	 * since getModuleSetting returns a fresh copy each time.
	 */
	private void cleanModuleSpecialProperty(Long moduleId) {
		ModuleProperty property = this.getModuleSetting(moduleId);
		if(Objects.isNull(property) || Objects.isNull(property.getSpecialProperty()) || Objects.isNull(property.getSpecialProperty().getSpecialMap())) {
			return;
		}
		property.getSpecialProperty().getSpecialMap().clear();
		if(property.getSpecialProperty().getTableProperty() != null) {
			property.getSpecialProperty().getTableProperty().clear();
		}
		this.updateModuleSetting(moduleId, property.getSpecialProperty());
	}
	/**
	 * Stores the whole setting under the component id. When the template has default dimensions,
	 * each dimension and member is first added to the setting's common property, so every cached
	 * setting carries them.
	 */
	private void cacheModuleSetting(Long moduleId, ModuleProperty moduleProperty) {
		String settings = this.getPageCache().get(KEY_MODULE_SETTING);
		Map<String, String> map = new HashMap<>(4);
		if (StringUtils.isNotEmpty(settings)) {
			map = (Map<String, String>) JacksonUtils.fromJson(settings, Map.class);
		}
		CommonProperty commonProperty = moduleProperty.getCommonProperty();
		DiscTemplateModel temlateModel = DiscTemplateModel.genTemplateModelById(getTemplateId());
		if (temlateModel != null) {
			for (DefaultDimensionEntry dimensionEntry : temlateModel.getDefaultDimensionEntries()) {
				if (commonProperty == null) {
					commonProperty = new CommonProperty();
				}
				commonProperty.addDimInfo(dimensionEntry.getDimension().getNumber(),
						dimensionEntry.getMember().getId(), dimensionEntry.getMember().getNumber());
			}
		}
		// The key is the id as a string, the same key getModuleSetting and the update methods use.
		map.put(moduleId.toString(), ModulePropertyModelHelper.toPropertiesStr(moduleProperty));
		this.getPageCache().put(KEY_MODULE_SETTING, JacksonUtils.toJson(map));
	}

	private void updateModuleSetting(Long moduleId, CommonProperty commonProperty) {
		if (moduleId == null) {
			return;
		}
		String settings = this.getPageCache().get(KEY_MODULE_SETTING);
		Map<String, String> map = new HashMap<>(4);
		String moduleStr = "";
		if (StringUtils.isNotEmpty(settings)) {
			map = (Map<String, String>) JacksonUtils.fromJson(settings, Map.class);
		}
		moduleStr = map.get(moduleId.toString());
		// ModulePropertyModelHelper merges the new common property into the stored string; the
		// string is null when the component has no cached entry yet.
		moduleStr = ModulePropertyModelHelper.updateCommonProperty(moduleStr, commonProperty);
		map.put(moduleId.toString(), moduleStr);
		this.getPageCache().put(KEY_MODULE_SETTING, JacksonUtils.toJson(map));
	}

	private void updateModuleSetting(Long moduleId, SpecialProperty specialProperty) {
		if (moduleId == null) {
			return;
		}
		String settings = this.getPageCache().get(KEY_MODULE_SETTING);
		Map<String, String> map = new HashMap<>(4);
		String moduleStr = "";
		if (StringUtils.isNotEmpty(settings)) {
			map = (Map<String, String>) JacksonUtils.fromJson(settings, Map.class);
		}
		moduleStr = map.get(moduleId.toString());
		// Same merge as the common-property overload, but for the layout part.
		moduleStr = ModulePropertyModelHelper.updateSpecialProperty(moduleStr, specialProperty);
		map.put(moduleId.toString(), moduleStr);
		this.getPageCache().put(KEY_MODULE_SETTING, JacksonUtils.toJson(map));
	}

	/**
	 * Parses the cached JSON on each call, so the result is a new object; changes are lost unless
	 * written back through cacheModuleSetting or updateModuleSetting.
	 */
	private ModuleProperty getModuleSetting(Long moduleId) {
		String settings = this.getPageCache().get(KEY_MODULE_SETTING);
		if (Objects.nonNull(moduleId) && StringUtils.isNotEmpty(settings)) {
			Map<String, String> map = (Map<String, String>) JacksonUtils.fromJson(settings, Map.class);
			return StringUtils.isEmpty(map.get(moduleId.toString())) ? null
					: ModulePropertyModelHelper.getModuleProperty(map.get(moduleId.toString()));
		}
		return null;
	}

	/**
	 * Serialized form of the cached filter, passed to the filter editor as its start state.
	 */
	private String getModuleDatasetFilterSerial(Long moduleId) {
		List<DatasetFilterItem> filter = this.getModuleDatasetFilterEntry(moduleId);
		return JacksonUtils.toJson(filter);
	}

	private List<DatasetFilterItem> getModuleDatasetFilterEntry(Long moduleId) {
		if (Objects.isNull(moduleId)) {
			return null;
		}
		List<DatasetFilterItem> datasetFilter = null;
		// Reads the cached filter first; the database copy is used only when no cached setting
		// with a common property exists.
		ModuleProperty moduleProperty = this.getModuleSetting(moduleId);
		if (Objects.nonNull(moduleProperty) && Objects.nonNull(moduleProperty.getCommonProperty())) {
			datasetFilter = moduleProperty.getCommonProperty().getDatesetFilterItems();
		} else {
			moduleProperty = this.getCurrentModuleProperty(moduleId);
			if (Objects.nonNull(moduleProperty) && Objects.nonNull(moduleProperty.getCommonProperty())) {
				datasetFilter = moduleProperty.getCommonProperty().getDatesetFilterItems();
			}
		}
		return datasetFilter;
	}

	@Override
	public void onGetAllBookmarks(WebOfficeBookmarkEvent webOfficeBookmarkEvent) {

	}

	@Override
	public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent webOfficeBookmarkCheckEvent) {
	}

	/**
	 * Handles WebOffice's reply about document changes, in one of two paths. With OPERATION
	 * cached, the reply is stored under that key: if nothing is modified, refresh or exit runs at
	 * once; otherwise checkIsModified shows a confirm dialog. Without OPERATION this is a chapter
	 * switch.
	 */
	@Override
	public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent webOfficeDocChangeEvent) {
		String opertion = this.getPageCache().get(OPERATION);
		if (Objects.nonNull(opertion)) {
			setModified(opertion, webOfficeDocChangeEvent.isChanged());
			boolean modified = checkIsModified(opertion);
			// checkIsModified has already shown the confirm dialog when anything is modified, so
			// only the unmodified case acts here.
			if (!modified && StringUtils.equals(BTN_REFRESH, opertion)) {
				refreshAgain();
			} else if (!modified && StringUtils.equals(BTN_EXIT, opertion)) {
				cleanDataCache();
				this.getView().close();
			}
			// OPERATION is removed so the next reply is treated as a chapter switch.
			this.getPageCache().remove(OPERATION);
			return;
		}
		// The chapter-switch path records the document's own change state next to the other flags.
		setModified(MODIFY_WORD, webOfficeDocChangeEvent.isChanged());

		// With unsaved changes the clicked node is remembered and focus goes back to the previous
		// chapter until the user confirms; otherwise the clicked node becomes current and the
		// chapter loads.
		if (checkIsModified(BTN_CLICK_CHAPTER)) {
			this.setSelectNodeNewCache(getSelectNode());
			focusTreeNode(this.getSelectNodeCache());
			return;
		} else {
			this.setSelectNodeCache(getSelectNode());
			displayChapterInfo();
			refreshByClickChapter();
		}

	}

	@Override
	public void onGetTextByBookmark(WebOfficeBookmarkValueEvent webOfficeBookmarkValueEvent) {

	}

	@Override
	public void onGetAllCheckBoxes(WebOfficeCheckboxEvent webOfficeCheckboxEvent) {
	}

	@Override
	public void onIsFieldRevise(WebOfficeIsFieldReviseEvent webOfficeIsFieldReviseEvent) {
	}

	@Override
	public void onSendOpenStatus(WebOfficeOpenStatusEvent webOfficeOpenStatusEvent) {
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String key = tabSelectEvent.getTabKey();
		switch (key) {
			// Entering the material tab reloads the repository tree; the setting tabs show the
			// data preview panel only on the data tab.
			case CTL_DESIGNMATERIAL:
				refreshRepositoryTree();
				break;
			case CTL_SETTING_STYLE:
				this.getView().setVisible(false, CTL_DATA_PANEL);
				break;
			case CTL_SETTING_FORMAT:
				this.getView().setVisible(false, CTL_DATA_PANEL);
				break;
			case CTL_SETTING_DATA:
				this.getView().setVisible(true, CTL_DATA_PANEL);
				break;
			case CTL_CHAPTER:
				// The outline tab needs a chosen chapter; otherwise the material tab is made
				// active again.
				if(!checkSelectChapter()){
					Tab tab = (Tab) this.getControl(CTL_MENU);
					tab.activeTab(CTL_DESIGNMATERIAL);
				}
				break;
			case "chapter_all":
			case "chapter_notcommit":
			case "chapter_commit":
				// Switching chapter status tabs follows the chapter-switch rules: with unsaved
				// changes the new tab and node are remembered and the old ones restored until
				// confirmation, otherwise the new tab's tree and first chapter load.
				if (checkChangeChapterTab()) {
					return;
				}
				if (checkIsModified(BTN_CLICK_CHAPTER_TAB)) {
					this.setSelectTabNewCache(this.getSelectTab());
					this.setSelectNodeNewCache(this.getSelectNode());
					activeTab(this.getSelectTabCache());
					focusTreeNode(this.getSelectNodeCache());
					return;
				} else {
					this.setSelectTabCache(this.getSelectTab());
					refreshTree(key);
					displayChapterInfo();
					refreshByClickChapter();
				}
				break;
			default:
		}
	}

	/**
	 * Rebuilds the repository tree, then pushes the containing panel to the client.
	 */
	private void refreshRepositoryTree() {
		initModuleRepository();
		this.getView().updateView("flexpanelap26");
	}

	/**
	 * 初始化大纲树
	 *
	 * @param modules
	 */
	private void initModuleTree(DynamicObjectCollection modules) {

		// Rebuilds the component tree and both caches from the chapter's entry rows. The cached
		// maps carry the stored properties and the id of the copy source. With no rows neither
		// cache key is written.
		Map<String, String> propertiesMap = new HashMap<>(modules.size());

		TreeView tree = (TreeView) this.getControl(CTL_MODULES);
		tree.deleteAllNodes();
		List<TreeNode> treeNodes = new ArrayList<>();
		List<Map<String, String>> treeList = modules.stream().map(dyn -> {
			Map<String, String> map = new HashMap<>(4);
			map.put("id", dyn.getString("module.id"));
			map.put("number", dyn.getString("module.number"));
			map.put("name", dyn.getString("module.name"));
			map.put("parentid", "");
			map.put("text", map.get("number") + "_" + map.get("name"));
			// Types are trimmed so comparisons with enum types and component buttons match stored
			// values that carry spaces.
			map.put("type", dyn.getString("module.type").trim());
			map.put("key", dyn.getString("key"));
			map.put("properties", dyn.getString("module.properties"));
			map.put("copyfrom", dyn.getDynamicObject("module.copyfrom") == null ? null : String.valueOf(dyn.getDynamicObject("module.copyfrom").getLong("id")));

			TreeNode treeNode = new TreeNode();
			treeNode.setId(map.get("id"));
			treeNode.setText(map.get("name"));
			treeNode.setParentid("");
			treeNodes.add(treeNode);
			propertiesMap.put(dyn.getString("module.id"), dyn.getString("module.properties"));
			return map;
		}).collect(Collectors.toList());
		if (CollectionUtils.isNotEmpty(treeList)) {
			String rootStr = JacksonUtils.toJson(treeList);
			this.getPageCache().put(CTL_MODULES, rootStr);
		}
		tree.addNodes(treeNodes);
		// Replaces the whole settings cache with the stored properties, so edits cached earlier
		// for this chapter are dropped.
		if (propertiesMap.size() > 0) {
			this.getPageCache().put(KEY_MODULE_SETTING, JacksonUtils.toJson(propertiesMap));
		}
	}

	private Map<String, String> getSelectModuleRepository() {
		String modules = this.getPageCache().get(CTL_REPOSITORY);
		Long repositoryId = getSelectModuleRepositoryId();
		// Returns an empty map when nothing is cached or selected, and null when the selected id
		// is not in the cache.
		if (StringUtils.isEmpty(modules) || Objects.isNull(repositoryId)) {
			return Collections.emptyMap();
		}
		List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(modules, List.class);
		return lists.stream().filter(e -> repositoryId.toString().equals(e.get("id")))
				.findFirst().orElse(null);
	}

	/**
	 * 大纲报告模块仓库
	 */
	private void initModuleRepository() {
		// Builds the repository tree from catalogs and their components. Catalogs are filtered by
		// model, catalog type and permission and sorted by level and sequence; components are
		// filtered by model, status "1", scope and permission.
		TreeView tree = this.getControl(CTL_REPOSITORY);
		tree.deleteAllNodes();
		TreeNode moduleCatalog = new TreeNode();
		String catalogFields = "id,name,number,parent,catalogtype";
		QFBuilder catalogBuilder = new QFBuilder("model", "=", this.getDmModelId());
		if("far".equals(this.getBizAppId())){
			catalogBuilder.add("catalogtype", "in", Arrays.asList("0","2"));
		}else{
			catalogBuilder.add("catalogtype", "in", Arrays.asList("0","1"));
		}
		addModuleCataLogPermFilter(catalogBuilder);
		DynamicObjectCollection catalogs = QueryServiceHelper.query(this.getClass().getName(), "fidm_modulecatalog", catalogFields,
				catalogBuilder.toArray(), "level,sequence");
		// With no visible catalog the tree stays empty and the cached list is not updated.
		if (CollectionUtils.isEmpty(catalogs)) {
			return;
		}
		String moduleFields = "id,name,number,catalog.id,type,properties";
		QFBuilder moduleBuilder = new QFBuilder("model", "=", this.getDmModelId()).add("status", "=", "1");
		if("far".equals(this.getBizAppId())) {
			moduleBuilder.add("scope", "=", "2");
		}else {
			moduleBuilder.add("scope", "=", "1");
		}
		addModulePermFilter(moduleBuilder);
		DynamicObjectCollection modules = QueryServiceHelper.query(ENTITY_NAME_MODULE, moduleFields,
				moduleBuilder.toArray());
		// Components are grouped by catalog id, so each catalog's children can be appended right
		// after it below.
		Map<String, List<Map<String, String>>> catalogModuleMap = new HashMap<>(catalogs.size());
		if (modules.size() != 0) {
			for (DynamicObject module : modules) {
				catalogModuleMap.computeIfAbsent(module.getString("catalog.id"), k->new ArrayList<>(10));
				List<Map<String, String>> list = catalogModuleMap.get(module.getString("catalog.id"));
				Map<String, String> moduleInfo = new HashMap<>(3);
				moduleInfo.put("id", module.getString("id"));
				moduleInfo.put("name", module.getString("name"));
				moduleInfo.put("number", module.getString("number"));
				moduleInfo.put("type", module.getString("type"));
				moduleInfo.put("properties", module.getString("properties"));
				list.add(moduleInfo);
			}
		}
		List<Map<String, String>> treeList = new ArrayList<>(10);
		for (DynamicObject catalog : catalogs) {
			Map<String, String> catalogInfo = new HashMap<>(8);
			catalogInfo.put("id", catalog.getString("id"));
			catalogInfo.put("number", catalog.getString("number"));
			catalogInfo.put("name", catalog.getString("name"));
			catalogInfo.put("parentid", catalog.getString("parent"));
			catalogInfo.put("type", "catalog");
			treeList.add(catalogInfo);
			// The catalog whose parent is "0" becomes the root node; the helper then hangs every
			// other entry below it by parentid.
			if ("0".equals(catalog.getString("parent"))) {
				moduleCatalog.setId(catalog.getString("id"));
				moduleCatalog.setIcon("kdfont kdfont-wenjianjia");
				moduleCatalog.setParentid("");
				moduleCatalog.setText(catalog.getString("name"));
			}
			List<Map<String, String>> childModules = catalogModuleMap.get(catalog.getString("id"));
			if (childModules != null) {
				for (Map<String, String> childModule : childModules) {
					Map<String, String> moduleInfo = new HashMap<>(8);
					moduleInfo.put("id", childModule.get("id"));
					moduleInfo.put("name", childModule.get("name"));
					moduleInfo.put("number", childModule.get("number"));
					moduleInfo.put("type", childModule.get("type"));
					moduleInfo.put("properties", childModule.get("properties"));
					moduleInfo.put("parentid", catalog.getString("id"));
					treeList.add(moduleInfo);
				}
			}
		}
		// The cached list holds the component properties that a repository click copies.
		if (CollectionUtils.isNotEmpty(treeList)) {
			String rootStr = JacksonUtils.toJson(treeList);
			this.getPageCache().put(CTL_REPOSITORY, rootStr);
		}
		BCMTreeUtils.setEntryNodeDm(moduleCatalog, treeList, moduleCatalog.getId());
		tree.addNode(moduleCatalog);
	}

	/**
	 * Excludes the catalog ids that the permission helper returns under key "1"; no filter is
	 * added when that set is empty.
	 */
	private void addModuleCataLogPermFilter(QFBuilder catalogBuilder) {
		//排除无权限的目录
		Set<Long> noPermsCataLog = new HashSet<>(16);
		noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog", this.getDMModelId(),this.getUserId())
				.get("1"));
		if(noPermsCataLog.size()!=0) {
			catalogBuilder.add(new QFilter("id", "not in", noPermsCataLog));
		}
	}

	/**
	 * Same exclusion as for catalogs, applied to repository components.
	 */
	private void addModulePermFilter(QFBuilder moduleBuilder) {
		Set<Long> noPermsModule = new HashSet<>(16);
		noPermsModule.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulerepository", this.getDMModelId(),this.getUserId())
				.get("1"));
		if(noPermsModule.size()!=0) {
			moduleBuilder.add(new QFilter("id", "not in", noPermsModule));
		}
	}

	/**
	 * 打开文档
	 */
	private void openDoc() {

		// Sets the editor chrome (menu and toolbars on, title bar off), then opens either a hint
		// document, the chapter's stored file or a new blank document.
		WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);

		webOffice.setMenubar(true);//显示菜单栏
		webOffice.setTitlebar(false);
		webOffice.setToolbars(true);

		//大纲章节个数
		if (getChapterSize() == 0) {
			// With no chapters in the outline a blank document shows a hint for the current status
			// tab and is locked with limitDoc.
			webOffice.openNew(WebOfficeFileType.word);//打开新word

			String value = "";

			String tabName = getCurrentTab();

			//提示信息
			if (Objects.equals("chapter_all", tabName)) {//全部
				value = ResManager.loadKDString("请点击左侧的新增章节按钮，新增章节后选中章节开始设计披露报告。", "ReportDesignPlugin_38", "fi-bcm-formplugin");
			} else if (Objects.equals("chapter_notcommit", tabName)) {//待提交
				value = ResManager.loadKDString("请切换到已提交页签，选择章节打回后可显示待提交章节。", "ReportDesignPlugin_47", "fi-bcm-formplugin");
			} else if(Objects.equals("chapter_commit", tabName)){//已提交
				value = ResManager.loadKDString("请切换到待提交页签，选择章节提交后可显示已提交章节。", "ReportDesignPlugin_48", "fi-bcm-formplugin");
			}
			//写入提示信息
			webOffice.insertValue(value);
			webOffice.limitDoc(CTL_WEBOFFICE_AP);
			return;
		}

		//获取chapter
		Long chapterId = this.getSelectChapterId();

		// Nothing is opened when no chapter is selected.
		if (Objects.isNull(chapterId)) {
			return;
		}
		DynamicObject chapter = BusinessDataServiceHelper.loadSingle(chapterId, "fidm_chapter",
				"name,url");

		String docUrl = chapter.getString("url");
		String docName = chapter.getString("name");

		//打开文档
		try {
			// A chapter with a stored url opens its file; one without a url gets a blank document
			// that the first save uploads.
			if (StringUtils.isNotEmpty(docUrl)) {
				//使用weboffice打开章节文档
				openUrl(docUrl, docName);
			} else {
				webOffice.openNew(WebOfficeFileType.word);//打开新word
			}
		} catch (Exception e) {
			// Open failures are logged and rethrown as a business exception so the caller sees the
			// message.
			log.error(ResManager.loadKDString("打开weboffice异常", "ReportDesignPlugin_37", "fi-bcm-formplugin"), e);
			throw new KDBizException(e,new ErrorCode("", e.getMessage()));
		}
	}

	private void openUrl(String fileUrl, String fileName) {

		//文件url前缀
		String docUrl = UrlService.getAttachmentFullUrl(fileUrl);
		// Turns the stored path into a full attachment url; an empty result leaves the editor
		// untouched.
		if (org.apache.commons.lang.StringUtils.isEmpty(docUrl)) {
			return;
		}
		String encode = "";
		try {
			// The file name inside the url is replaced by its UTF-8 URL-encoded form; for example
			// "Q1 report" becomes "Q1+report".
			encode = URLEncoder.encode(fileName, "utf-8");
		} catch (UnsupportedEncodingException ex) {
			log.info(ex.getMessage());
		}
		docUrl = docUrl.replace(fileName, encode);

		WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
		webOffice.open(docUrl);

	}

	private DynamicObjectCollection getModuleByChapter() {
		Long chapterId = this.getSelectChapterId();
		// No selected chapter yields an empty collection, so the component tree is cleared.
		if (Objects.isNull(chapterId)) {
			return new DynamicObjectCollection();
		}
		return BusinessDataServiceHelper.loadSingle("fidm_chapter",
				"entryentity.key, entryentity.module,entryentity.module.type,entryentity.module.number,entryentity.module.name,entryentity.module.properties,entryentity.module.copyfrom",
				new QFilter("id", "=", chapterId).toArray()).getDynamicObjectCollection("entryentity");
	}

	private Map<String, String> getSelectModule() {
		String modules = this.getPageCache().get(CTL_MODULES);
		Long moduleId = this.getSelectModuleId();
		if (StringUtils.isEmpty(modules) || Objects.isNull(moduleId)) {
			return Collections.emptyMap();
		}
		List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(modules, List.class);
		// The cached map whose id equals the selected node id, or an empty map; callers test for
		// emptiness rather than null.
		return lists.stream().filter(e -> moduleId.toString().equals(e.get("id")))
				.findFirst().orElseGet(() -> Collections.emptyMap());
	}

	/**
	 * Removes the selected component from the cache, tree and document bookmarks, then selects a
	 * neighbour. Returns the removed map, or null when nothing is cached or selected.
	 */
	private Map<String, String> deleteModule() {
		String modules = this.getPageCache().get(CTL_MODULES);
		Long moduleId = this.getSelectModuleId();
		Map<String, String> module = new HashMap<>(16);
		if (StringUtils.isEmpty(modules) || Objects.isNull(moduleId)) {
			return null;
		}
		List<Map<String, String>> lists = (List<Map<String, String>>) JacksonUtils.fromJson(modules, List.class);
		// index ends at the removed entry's position in the list before removal.
		int index = -1;
		for (Map<String, String> list : lists) {
			index++;
			if (moduleId.toString().equals(list.get("id"))) {
				module = list;
				break;
			}
		}
		lists.removeIf(list -> moduleId.toString().equals(list.get("id")));
		// An empty list removes the cache key, so later reads see "no components" rather than an
		// empty JSON array.
		if(lists.size() == 0){
			this.getPageCache().remove(CTL_MODULES);
		}else {
			this.getPageCache().put(CTL_MODULES, JacksonUtils.toJson(lists));
		}

		TreeView tree = (TreeView) this.getControl(CTL_MODULES);
		if (moduleId != null) {
			tree.deleteNode(moduleId.toString());
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportDesignPlugin_35", "fi-bcm-formplugin"));

			String name = Objects.nonNull(module) ? module.get("name") : null;
			String key = Objects.nonNull(module) ? module.get("key") : null;


			if (Objects.nonNull(module)) {
				WebOffice webOffice = this.getControl(CTL_WEBOFFICE_AP);
				// The bookmark is removed by its stored key, so the document loses the placeholder
				// together with the component.
				webOffice.deleteMarks(Collections.singletonList(module.get("key").trim()));
			}

			// Focus after deletion: none left hides the panels; one left, or the last one removed,
			// focuses the first; otherwise the entry that moved into the removed position. For
			// example, removing B from [A, B, C] focuses C, and removing C focuses A.
			if(lists.size() ==0){
				this.getView().setVisible(false, CTL_SETTING_PANEL, CTL_SINGLE_PANEL, CTL_GRAPH_PANEL, CTL_SECTION_PANEL);
			}else if(lists.size() == 1 || index == lists.size()) {
				tree.focusNode(new TreeNode("0", lists.get(0).get("id"), lists.get(0).get("name")));
				refreshByClickModule();
			}else {
				tree.focusNode(new TreeNode("0", lists.get(index).get("id"), lists.get(0).get("name")));
				refreshByClickModule();
			}
		}
		return module;
	}

	/**
	 * 点击大纲树获取节点id
	 *
	 * @return
	 */
	private Long getSelectModuleId() {
		// The selected node id of the component tree as a Long, null when nothing is selected.
		String selectedNodeId = getSelectNodeId(CTL_MODULES);
		Long moduleId = null;
		if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("", selectedNodeId)) {
			moduleId = Long.valueOf(selectedNodeId);
		}
		return moduleId;
	}

	/**
	 * 点击模块仓库树获取节点id
	 *
	 * @return
	 */
	private Long getSelectModuleRepositoryId() {
		// Same as getSelectModuleId for the repository tree; catalog nodes give catalog ids.
		String selectedNodeId = getSelectNodeId(CTL_REPOSITORY);
		Long moduleId = null;
		if (StringUtils.isNotEmpty(selectedNodeId) && !Objects.equals("", selectedNodeId)) {
			moduleId = Long.valueOf(selectedNodeId);
		}
		return moduleId;
	}

	/**
	 * Number type drives field visibility: null or "1" show unit and flexpanelap361 and hide the
	 * currency sign; "2" shows all three; "3" hides all three. Values that get hidden are reset to
	 * defaults only when isPropertyChange is true, so loading stored settings keeps them.
	 */
	private void changeSingleFormatPanel(String numbertype, boolean isPropertyChange){
		if (Objects.isNull(numbertype) || Objects.equals(DEFVALUE_CTL_NUMBERTYPE, numbertype)) {
			this.getView().setVisible(Boolean.TRUE, CTL_UNIT, "flexpanelap361");
			this.getView().setVisible(Boolean.FALSE, CTL_CURRENCYSIGN);
			if(isPropertyChange){
				this.getModel().setValue(CTL_CURRENCYSIGN, DEFVALUE_CTL_CURRENCYSIGN);
			}
		} else if (Objects.equals("2", numbertype)) {
			this.getView().setVisible(Boolean.TRUE, CTL_UNIT, "flexpanelap361", CTL_CURRENCYSIGN);
		} else if (Objects.equals("3", numbertype)) {
			this.getView().setVisible(Boolean.FALSE, CTL_UNIT, "flexpanelap361", CTL_CURRENCYSIGN);
			if(isPropertyChange){
				this.getModel().setValue(CTL_UNIT, DEFVALUE_CTL_UNIT);
				this.getModel().setValue(CTL_THOUSANDTH, DEFVALUE_CTL_THOUSANDTH);
				this.getModel().setValue(CTL_CURRENCYSIGN, DEFVALUE_CTL_CURRENCYSIGN);
			}
		}
	}

	private void openSingleFormatPanel(ModuleProperty moduleSetting) {
		this.datasetEnable();
		// Without a cached setting every field takes its default; the number type is applied first
		// so visibility matches before the values are written.
		boolean setDefValue = Objects.isNull(moduleSetting);
		String numbertype = setDefValue ? DEFVALUE_CTL_NUMBERTYPE : moduleSetting.getCommonProperty().getNumbertype();
		changeSingleFormatPanel(numbertype, false);
		this.getModel().setValue(CTL_NUMBERTYPE, numbertype);
		this.getModel().setValue(CTL_UNIT, setDefValue ? DEFVALUE_CTL_UNIT : moduleSetting.getCommonProperty().getUnit());
		this.getModel().setValue(CTL_DECIMAL, setDefValue ? DEFVALUE_CTL_DECIMAL : moduleSetting.getCommonProperty().getDecimal());
		this.getModel().setValue(CTL_THOUSANDTH, setDefValue ? DEFVALUE_CTL_THOUSANDTH : moduleSetting.getCommonProperty().getThousandth());
		this.getModel().setValue(CTL_CURRENCYSIGN, setDefValue ? DEFVALUE_CTL_CURRENCYSIGN : moduleSetting.getCommonProperty().getCurrencysign());
	}

	private void openFormatPanel(ModuleEnum moduleEnum, ModuleProperty moduleSetting) {
		this.datasetEnable();
		// Sets dataset field access and type-specific visibility before values, because
		// specialDisplayByModule also fills the data label combo.
		this.specialDisplayByModule(moduleEnum);
		boolean setDefValue = Objects.isNull(moduleSetting);
		this.getModel().setValue(CTL_UNIT_1, setDefValue ? DataPatternEnum.YUAN.getType() : moduleSetting.getCommonProperty().getUnit());
		this.getModel().setValue(CTL_DECIMAL_1, setDefValue ? 2 : moduleSetting.getCommonProperty().getDecimal());
		if (moduleSetting != null && moduleSetting.getCommonProperty() != null) {
			CommonProperty commonProperty = moduleSetting.getCommonProperty();
			boolean isTitleNull = StringUtils.isEmpty(commonProperty.getTitle());
			this.getModel().setValue("appeartitle", !isTitleNull);
			this.getModel().setValue("title", isTitleNull ? "" : commonProperty.getTitle());
			this.getView().setEnable(!isTitleNull, "title");
			// Stored width or height 0 mean unset and show as 15 and 10; alignment and data label
			// fall back to "2" and "0".
			this.getModel().setValue("width", commonProperty.getWidth() == 0 ? 15 : commonProperty.getWidth());
			this.getModel().setValue("height", commonProperty.getHeight() == 0 ? 10 : commonProperty.getHeight());
			this.getModel().setValue("alignment", commonProperty.getAlignment() == null ? "2" : commonProperty.getAlignment());
			this.getModel().setValue("datalabel", commonProperty.getDataLabel() == null ? "0" : commonProperty.getDataLabel());
			this.getModel().setValue("appearaxis", commonProperty.isAppearAxis());
		} else {
			this.getModel().setValue("appeartitle", Boolean.FALSE);
			this.getModel().setValue("title", "");
			this.getView().setEnable(false, "title");
			this.getModel().setValue("width", 15);
			this.getModel().setValue("height", 10);
			this.getModel().setValue("alignment", "2");
			this.getModel().setValue("datalabel", "0");
			this.getModel().setValue("appearaxis", Boolean.FALSE);
		}
	}

	/**
	 * Shows the settings and single panels, hides graph and section, and opens the single value's
	 * first setting tab.
	 */
	private void openSinglePanel() {
		this.getView().setVisible(true, CTL_SETTING_PANEL, CTL_SINGLE_PANEL);
		this.getView().setVisible(false, CTL_GRAPH_PANEL);
		this.getView().setVisible(false, CTL_SECTION_PANEL);
		Tab tab = (Tab) this.getControl("tabap7");
        tab.activeTab("tabpageap7");
	}

	/**
	 * Shows the settings and graph panels, hides the others, and opens the data tab of the setting
	 * tabs.
	 */
	private void openGraphPanel() {
		this.getView().setVisible(true, CTL_SETTING_PANEL, CTL_GRAPH_PANEL);
		this.getView().setVisible(false, CTL_SINGLE_PANEL);
		this.getView().setVisible(false, CTL_SECTION_PANEL);
		Tab tab = (Tab) this.getControl(CTL_SETTING_TAB);
		tab.activeTab("setting_data");
	}

	/**
	 * Hides all settings panels for component types with no settings.
	 */
	private void openNullPanel() {
		this.getView().setVisible(false, CTL_SETTING_PANEL, CTL_GRAPH_PANEL);
		this.getView().setVisible(false, CTL_SINGLE_PANEL);
		this.getView().setVisible(false, CTL_SECTION_PANEL);
	}

	/**
	 * Shows the settings and section panels and opens the section data tab.
	 */
	private void openSectionPanel() {
		this.getView().setVisible(true, CTL_SETTING_PANEL, CTL_SECTION_PANEL);
		this.getView().setVisible(false, CTL_SINGLE_PANEL);
		this.getView().setVisible(false, CTL_GRAPH_PANEL);
		Tab tab = (Tab) this.getControl("tabap71");
		tab.activeTab("setting_data_section");
	}

	/**
	 *	复制来的组件禁用数据集
	 */
	private void datasetEnable(){
		// A component whose copyfrom is a valid long came from the repository; its dataset field
		// is disabled, others enabled. The single field is chosen for single values, the chart
		// field otherwise.
		Map<String, String> map = this.getSelectModule();
		ModuleEnum moduleEnum = ModuleEnum.getModuleByType(Objects.nonNull(map) ? map.get("type") : "");
		String dsKey = null;
		if(ModuleEnum.VAR == moduleEnum){//单个数值特殊处理
			dsKey = BASEDATA_DATASET_SINGLE;
		} else {
			dsKey = BASEDATA_DATASET;
		}
		if(Objects.nonNull(map) && LongUtil.isvalidLong(map.get("copyfrom"))){
			this.getView().setEnable(Boolean.FALSE, dsKey);
		}else{
			this.getView().setEnable(Boolean.TRUE, dsKey);
		}
	}

	/**
	 * Fills the section fields from the setting, with "2" and "1" as defaults for empty alignment
	 * and column type; a null setting leaves the fields unchanged.
	 */
	private void openSectionFormatPanel(ModuleProperty moduleSetting) {
		if(moduleSetting != null) {
			CommonProperty property = moduleSetting.getCommonProperty();
			this.getModel().setValue("alignment_section", StringUtils.isNotEmpty(property.getAlignment()) ? property.getAlignment() : "2");
			this.getModel().setValue("columntype", StringUtils.isNotEmpty(property.getColumntype()) ? property.getColumntype() : "1");
			this.getModel().setValue("widthrate", property.getWidthrate());
		}
	}


	/**
	 * 获取修改标志
	 *
	 * @return
	 */
	public Map<String, Boolean> getModifyMap() {
		// The flags map is created and cached empty on first use; after that it is read from its
		// serialized cache form.
		Map<String, Boolean> modifyMap = null;
		String serial = this.getPageCache().get(IS_MODIFY);
		if (StringUtils.isEmpty(serial)) {
			modifyMap = new HashMap<>();
			cacheModifyMap(modifyMap);
		} else {
			modifyMap = (Map<String, Boolean>) deSerializedBytes(serial);
		}
		return modifyMap;
	}

	/**
	 * Stores the map serialized under IS_MODIFY; a null map is ignored.
	 */
	private void cacheModifyMap(Map<String, Boolean> modifyMap) {
		if (Objects.nonNull(modifyMap)) {
			this.getPageCache().put(IS_MODIFY, this.toByteSerialized(modifyMap));
		}
	}

	/**
	 * Reads, updates and writes back the whole flags map, since each read returns a new copy.
	 */
	private void setModified(String key, boolean isModified) {
		Map<String, Boolean> map = this.getModifyMap();
		map.put(key, isModified);
		this.cacheModifyMap(map);
	}

	/**
	 * True when any flag is true, whichever key set it.
	 */
	private boolean isModified() {
		Map<String, Boolean> map = this.getModifyMap();
		Map.Entry<String, Boolean> obj = map.entrySet().stream().filter(e -> e.getValue()).findFirst().orElse(null);
		return Objects.nonNull(obj);
	}

	private boolean isModified(String key) {
		Map<String, Boolean> map = this.getModifyMap();
		Map.Entry<String, Boolean> obj = map.entrySet().stream().filter(e -> e.getValue()).findFirst().orElse(null);
		return Objects.nonNull(obj) ? obj.getValue() : false;
	}

	private boolean checkIsModified(String operateKey) {
		// With any flag set a confirm dialog matching the operation is shown and true returned;
		// the reply comes back in confirmCallBack under the same key. Keys with no dialog still
		// return true.
		if (isModified()) {
			switch (operateKey) {
				case BTN_REFRESH:
					this.getView().showConfirm(
							ResManager.loadKDString("数据已修改，刷新会丢失修改的内容，是否确认刷新？", "ReportDesignPlugin_12", "fi-bcm-formplugin"),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
					break;
				case BTN_CLICK_CHAPTER:
				case BTN_CLICK_CHAPTER_TAB:
					this.getView().showConfirm(ResManager.loadKDString("数据已修改，切换章节会丢失修改的内容，是否确认切换？", "ReportDesignPlugin_13", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(operateKey, this));
					break;
				case BTN_EXIT:
					this.getView().showConfirm(ResManager.loadKDString("数据已修改，退出会丢失修改的内容，是否确认退出？", "ReportDesignPlugin_14", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener(operateKey, this));
					break;
				default:
			}
			return true;
		} else {
			return false;
		}

	}

	@Override
	public void deleteChapterInfo() {
		Long chapterId = getSelectChapterId();
		// DesignChapterHelper.checkDelete can stop the delete before anything is removed.
		if(!DesignChapterHelper.checkDelete(this,chapterId)) {
			return;
		}
		boolean succ;
		// The chapter, its variables, its permission entries and its datasets are deleted in one
		// transaction; an exception rolls all of them back and is rethrown.
		try (TXHandle tx = TX.required()) {
			try {
				//删除当前章节
				QFilter filter = new QFilter("id", "=", chapterId);
				DeleteServiceHelper.delete("fidm_chapter", new QFilter[] { filter });

				//删除章节变量
				filter = new QFilter("chapterid", "=", chapterId);
				BusinessDataWriter.delete("fidm_disc_variable", new QFilter[] { filter });

				//删除章节权限
				QFilter permFilter = new QFilter("entityid", "=", chapterId);
				permFilter.and("fidmmodel", "=", getDmModelId());
				BusinessDataWriter.delete("bcm_permclass_entity", new QFilter[]{permFilter});

				//删除章节数据集
				succ = DatasetServiceHelper.deleteDataSetByChapter(chapterId);
			} catch (Exception e) {
				log.error(ResManager.loadKDString("删除失败。", "ReportDesignPlugin_36", "fi-bcm-formplugin"), e);
				tx.markRollback();
				throw new KDBizException(e,new ErrorCode("", e.getMessage()));
			}
		}
		// On success the status tab's tree and chapter info are rebuilt and the page reloads with
		// whatever chapter is then selected.
		if(succ) {
			this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ReportDesignPlugin_35", "fi-bcm-formplugin"));
			refreshTree(getCurrentTab());
			displayChapterInfo();
			refreshByClickChapter();
		}else {
			this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "ReportDesignPlugin_36", "fi-bcm-formplugin"));
		}
	}

	private void resetAppId() {
		String bizAppId = getBizAppId();
		// The business app id wins; the "appId" custom parameter is used when it is empty.
		if (StringUtils.isNotEmpty(bizAppId)) {
			this.getView().getFormShowParameter().setAppId(bizAppId);
		} else {
			this.getView().getFormShowParameter().setAppId((String) this.getView().getFormShowParameter().getCustomParam("appId"));
		}
	}

	/**
	 * 章节数据集权限校验
	 */
	private Boolean checkDataSetPerm() {
		String isDataSetReadOnly = this.getPageCache().get(CHAPTERDATASETPERM);
		// Blocks the operation only when treeNodeClick cached "true"; a missing entry allows it.
		if (StringUtil.equals("true", isDataSetReadOnly)) {
			this.getView().showTipNotification(ResManager.
					loadKDString("当前数据集您仅有“只读”权限，不能操作。", "DatasetSingleNewPlugin_42",
							"fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 刷新权限的缓存
	 */
	private void refreshPermCache() {
		// Removing the entry makes checkDataSetPerm allow operations until the next dataset node
		// click sets it again.
		this.getPageCache().remove(CHAPTERDATASETPERM);
	}
	/**
	 * 刷新全部的列表
	 */

	private void refreshAgain() {
		// Full reload used when refresh finds nothing modified: chapter and component trees,
		// repository, both global trees, and the cached dataset permission.
		refreshTreeByPermChange();
		refreshByClickChapter();
		refreshRepositoryTree();
		refreshGlobalVarTreeList();
		refreshGlobalDataSetTreeList();
		refreshPermCache();
	}

	private boolean tableSetDefault(Long moduleId) {
		boolean setDefault = false;
		// True when no table columns are cached for the component, telling the property page to
		// start with its default columns.
		ModuleProperty property = getModuleSetting(moduleId);
		if(Objects.isNull(property)
				||  Objects.isNull(property.getSpecialProperty())
				|| CollectionUtils.isEmpty(property.getSpecialProperty().getTableProperty())) {
			setDefault = true;
		}
		return setDefault;
	}

	private void closeOldSubPage(String pageIdKey) {
		String oldPageId = this.getPageCache().get(pageIdKey);
		// Closes the sub-page whose id is cached under the given key, only when that page still
		// exists.
		if(StringUtils.isNotEmpty(oldPageId) && this.getView().getView(oldPageId) != null) {
			this.getView().getView(oldPageId).close();
		}

	}

}
