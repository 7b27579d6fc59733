package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.update.DimensionUpdateUtil;
import java.util.HashMap;
import java.util.Map;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.dimension.predimensionhelper.PreDimensionUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.dimension.systemintroduction.IntroductionContext;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Optional;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.mvc.form.FormView;
import kd.fi.bcm.business.export.strategy.DimensionMemberExportStrategy;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.upgrade.DimNodeType;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import java.util.Collections;
import java.util.stream.Collectors;
import kd.bos.list.ListShowParameter;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.olap.dynamic.DynamicOlapHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.bos.form.field.BasedataEdit;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.serviceHelper.OlapPresetHelper;
import java.util.function.Consumer;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import java.util.Iterator;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.serviceHelper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import com.google.common.collect.HashMultimap;
import java.util.Collection;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import com.google.common.cache.Cache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AbstractGrid;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import java.util.function.Predicate;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import java.util.Locale;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.DimShowPropertyEnum;
import java.util.LinkedHashMap;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.util.VirtualLoadingUtil;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.ebApproveFlow.TreeSearchUtil;
import java.util.Comparator;
import java.util.TreeSet;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.fi.bcm.business.exchangeRate.ExchageRateServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.PeriodLangENEnum;

/**
 * Form plugin for the dimension list page. It handles the dimension tree, the member tree grid
 * with search, the consolidation scheme tree and the entity member bill list, and routes toolbar
 * and button clicks.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
	private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	private static final String ALLDIMMEMBER="alldimmember";
    /**
     * Close-callback key given to the sharing form opened by addShare.
     */
	protected static String dimenRefreshKey = "research";
    /**
     * Page cache and callback keys. The dimension key holds the selected dimension id, and the
     * member form key holds the member entity number.
     */
	protected static String dimenMemRefreshKey = "memresearch";
	
    /**
     * Page cache key that holds the selected dimension id; isICEntityDimension parses it with
     * Long.valueOf.
     */
	protected static String dimensionCacheKey = "select";

    /**
     * Page cache key that holds the member entity name of the selected dimension, such as
     * "bcm_entitymembertree".
     */
	protected static String memberformCacheKey = "memberformCache";
	
	private static String userselectsign = "userselectsign";
	
	private static String allshowrowid = "allshowrowid";
	
	private static String rowlist = "rowlist";
	
	private static String rowcount = "rowcount";
	
	private static String userDefineDimNums = "userDefineDimNums";

	private static final String MEMBER_BATCHMODIFY_ENTITY = "eb_memberbatchmodify";

	protected  static final String CSLTREENODECLICK = "csltreenodeclick";

	protected static final String cslschemetree = "cslschemetree";

	private static final String cache_root = "cache_root";

	private static final String btnaddgroup = "btnaddgroup";

	private static final String btneditgroup = "btneditgroup";

	private static final String btndelgroup = "btndelgroup";

	private static final String btn_delete_share = "btn_delete_share";

	private static final String btn_delete = "btn_delete";

    /**
     * Member entities that allow Excel import. barimportcc also accepts "bcm_icmembertree" and
     * "bcm_structofextend", which are not in this list.
     */
	private static final List<String> importSupportedList = Arrays.asList(
			new String[]{"bcm_entitymembertree",
					"bcm_accountmembertree",
					"bcm_changetypemembertree",
					"bcm_userdefinedmembertree",
					"bcm_currencymembertree",
					"bcm_audittrialmembertree",
					"bcm_scenemembertree"});

	private static final String introducesynchro = "introducesynchro";

	private static final String treeviewap = "treeviewap";

	private static final String treeentryentity = "treeentryentity";

	private static final String billlistapcom = "billlistapcom";
	protected static final String flexpanelap7 = "flexpanelap7";
	private static final String isDeleteForce= "isDeleteForce";
	/**
	 * 是否是拓展维度的属性key
	 */
	protected static final String ISEXTDIM= "isExtDim";
	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String MEMNUMBER = "number";
	private static String SELET_ROWS = "selectRows";
	private static final String KeyOlapData = "ishasdata";
	private static final String hasData = "yes";
	private static final String noData = "no";
	protected static final String PAGE_ITEM = "pageItem";
	protected static final String SHOW_CONFIG_CALLBACK = "show_config_callback";
	protected static final String SHOW_TREE = "show_tree";
	protected static final String SHOW_TABLE = "show_table";
	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "DimensionDisplayList_9", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "DimensionDisplayList_8", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationBaritemcut() {
		return ResManager.loadKDString("剪切", "DimensionDisplayList_7", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationDown() {
		return ResManager.loadKDString("下移", "DimensionDisplayList_6", "fi-bcm-formplugin", new Object[0]);
	}

	protected String getOperationUp() {
		return ResManager.loadKDString("上移", "DimensionDisplayList_5", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationCreateandmodify() {
		return ResManager.loadKDString("同步成员（新增、修改）", "DimensionDisplayList_4", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationSynchronousDynamicComputing() {
		return ResManager.loadKDString("同步动态计算", "DimensionDisplayList_1", "fi-bcm-formplugin", new Object[0]);
	}

	private String getOperationView() {
		return ResManager.loadKDString("查看", "DimensionDisplayList_0", "fi-bcm-formplugin", new Object[0]);
	}

	// 当前有权限操作的成员ID
	protected Set<Long> hasPermMembId = null;

	protected Set<String> noControlButtons = new HashSet<String>(Arrays.asList("baritemdel", "baritemsysimp",
			"baritemmember", "baritemrefresh", "baritemrefresh", "definedproperty", "enumtype", "barorgview",
			"baraccview", "barimportcc", "barexportcc", "barsycn", "newenumtype", "dimensionmodifylog", "syncmember",
			"lastImportView","introducesynchro","baritemaddshare","adddifprocess","showconfig"));


	/**
	 * Member tree entities whose preset members cannot be moved up or down.
	 */
	private static final String[] dims = { "bcm_fymembertree", "bcm_periodmembertree", "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_changetypemembertree", "bcm_icmembertree" };

	//报表应用下提示可系统导入的预置维度
	private static final  String[] numberWithoutOrg={"Account", "Currency"};
	//其他应用下提示可系统导入的预置维度
	private static final  String[] number={"Entity", "Account", "Currency", "Scenario"};

    @Override
	public void initialize() {
		addItemClickListeners("toolbarap");
		// The dimension tree click decides whether the selected dimension is an extension
		// dimension and caches its number. It then adjusts the toolbar buttons for that dimension
		// type.
		TreeView tree = (TreeView)this.getView().getControl(treeviewap);
		TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl(treeentryentity);
		this.getView().setVisible(true, "enumtype");
		// 具备CMMeta特性时隐藏方案相关按钮
		if(BlackListUtils.hasFeatureInCm("CMMeta")) {
			this.getView().setVisible(false, "baritemaddscheme", "setmapping");
		}
		treeEntry.addHyperClickListener(this);
		addClickListeners("btnadd", "btndel", "btnedit", "imageup", "imagedown", btnaddgroup, btneditgroup, btndelgroup);
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {
			public void treeNodeClick(TreeNodeEvent evt) {
				TreeView.TreeState state = tree.getTreeState();
				if(state.getFocusNode()!=null){
					String dimensionKeyID = state.getFocusNode().get("id").toString();
					// This must run before getDimension below, which reads ISEXTDIM to choose
					// between bcm_dimension and bcm_dimension_ext.
					if(QueryServiceHelper.exists("bcm_dimension_ext",dimensionKeyID)){
						getPageCache().put(ISEXTDIM,Boolean.TRUE.toString());
					} else {
						getPageCache().put(ISEXTDIM,Boolean.FALSE.toString());
					}
					DynamicObject dimension = getDimension(dimensionKeyID);
					String dimensionNumber = dimension.getString("number");
					getPageCache().put("dimensionnumber", dimensionNumber);
					// The internal-company entity node is created before the member form is
					// switched to bcm_icmembertree.
					if("InternalCompany".equals(dimensionNumber)){
						DimensionUpdateUtil.createICOEntityNode(dimension.getString("model.id"));
						getPageCache().put("memberform", "bcm_icmembertree");
						getPageCache().put("entity", "bcm_icmembertree");
						
					}else if(DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(dimensionNumber)){
						//流程节点维度需要预先创建
						DimensionUpdateUtil.createCSTEEntity(dimension.getLong("model.id"));
					}
					// Member synchronisation is hidden for Year, Period and ChangeType and shown
					// for every other dimension.
					if("Year".equals(dimensionNumber) ||"Period".equals(dimensionNumber)||"ChangeType".equals(dimensionNumber)){
						getView().setVisible(false, introducesynchro);
					}
					else{
						getView().setVisible(true, introducesynchro);
					}
					// The difference-process button is visible only for the Process dimension.
					if ("Process".equals(dimensionNumber)) {
						getView().setVisible(true, "adddifprocess");
					} else {
						getView().setVisible(false, "adddifprocess");
					}
					// The adjustment button is visible only for the Period dimension.
					if ("Period".equals(dimensionNumber)) {
						getView().setVisible(true, "addadjust");
					} else {
						getView().setVisible(false, "addadjust");
					}
					// 业务交易类型
					if ("Entity".equals(dimensionNumber)) {
						initBizChangeType();
					}
				}
				// This runs for every click, including when the tree has no focused node.
				treeOnClick(tree);
			}
		});
		treeEntry.addRowClickListener(new RowClickEventListener() {
			@Override
			public void entryRowClick(RowClickEvent evt) {
				// Negative row indexes are ignored, so the UI state is only reset for a real row.
				if(evt.getRow() >= 0){
					resetUIStatusOnEntryClick(evt);
				}
			}
		});

		treeEntry.addCellClickListener(this);

		Search se = (Search)this.getControl("searchap");
		se.addEnterListener(searchEvent -> {
			Object selectPk = treeEntry.getView().getModel().getValue("memberid");
			int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
			// Searching needs a current member as its start point; with none selected, the entered
			// text is not cached either.
			if(selectPk==null){
				return;
			}
			if(StringUtils.isNotEmpty(searchEvent.getText())){
				
				String searchContent = JSON.toJSONString(searchEvent);	
				getPageCache().put("search", searchContent);
				// The member and row where this search starts are cached so later searches
				// continue from that position. Direction 1 searches forward.
				getPageCache().put("lastsearch", selectPk.toString());
				getPageCache().put("lastselect", selectRow+"");
				dimensionMemberSearchAndUpdateShowView(searchContent, 1);
			}

		});
		TreeView cslTree = (TreeView) this.getView().getControl(cslschemetree);
		cslTree.addTreeNodeClickListener(new TreeNodeClickListener() {
			public void treeNodeClick(TreeNodeEvent evt) {
				cslTreeNodeClick(cslTree);
			}
		});
		final BillList billlistap = (BillList) this.getControl(billlistapcom);
		billlistap.addHyperClickListener(new HyperLinkClickListener() {
			@Override
			public void hyperLinkClick(HyperLinkClickEvent e) {
				// Assumes the focused row's primary key is a Long. The member is then re-read to
				// get its parent number for the link handler.
				final long id = (Long) billlistap.getFocusRowPkId();
				final DynamicObject curMember = QueryServiceHelper.queryOne("bcm_entitymembertree",
						"id,number,name,parent.number,longnumber",
						new QFilter[] {
								new QFilter("id", "in", new long[] { id }) });
				onhyperLinkClick(e, id, curMember, curMember.getString("parent.number"), false);
			}
		});
		billlistap.addSetFilterListener(event -> {
				// Lists only members of the current model and leaves out shared-storage copies.
				// Rows are ordered by scheme, then level, then dseq.
				QFilter qf = new QFilter("model", "=", getModelId());
				qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
				event.getQFilters().add(qf);
				event.setOrderBy("cslscheme.id,level,dseq");
		});

		billlistap.addPackageDataListener(e->{
			String key = ((ColumnDesc) e.getSource()).getKey();
			if("simplename".equals(key)){
				StringBuilder dpropertyId = new StringBuilder();
				// Joins the names of dpropertyid1 to dpropertyid10 with ";" after each, e.g. "A"
				// and "B" give "A;B;". Empty slots are skipped.
				for(int i=1;i<=10;i++){
					if(Objects.isNull(e.getRowData().get("dpropertyid"+i+".name"))) continue;
					String str = e.getRowData().getString("dpropertyid"+i+".name");
					if(StringUtils.isNotEmpty(str)) {
						// A name that already contains ";" could not be told apart once joined, so
						// the cell keeps its unformatted value.
						if(str.contains(";")){
							return;
						}
						dpropertyId.append(str).append(";");
					}
				}
				// If no property name is set, the default display value is left unchanged.
				if(StringUtils.isNotEmpty(dpropertyId.toString())){
					e.setFormatValue(dpropertyId.toString());
				}
			}
		});

	}

	/**
	 * The string id is converted with LongUtil and then loaded as in the long overload.
	 */
	public DynamicObject getDimension(String dimensionID){
		return getDimension(LongUtil.toLong(dimensionID).longValue());
	}

	public DynamicObject getDimension(long dimensionID){
		DynamicObject dimension=null;
		// Only the exact string "false" in the ISEXTDIM page cache loads from bcm_dimension. An
		// unset flag falls through to bcm_dimension_ext, so ISEXTDIM must be written before this
		// is called.
		if (Boolean.FALSE.toString().equals(getPageCache().get(ISEXTDIM))) {
			dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
		}
		else {
			dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension_ext");
		}
		return dimension;
	}

	public void click(EventObject evt) {
		super.click(evt);
		// Every button here depends on the current model, so without a cached model id nothing
		// runs.
		if(StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID"))){
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		if ((evt.getSource() instanceof Button)) {
			if ("btnadd".equals(((Button)evt.getSource()).getKey())) { // 新增按钮
				// In CM mode a modal bcm_newdim form opens, and the result comes back through the
				// "addNewDim" close callback. Otherwise the user must first pass the confirmation
				// dialog.
				if (isCM()) {
					FormShowParameter param = new FormShowParameter();
					param.setStatus(OperationStatus.ADDNEW);
					param.getOpenStyle().setShowType(ShowType.Modal);
					param.getOpenStyle().setTargetKey("_submaintab_");
					param.setCaption(ResManager.loadKDString("新增维度选择", "ExtDimEditPlugin_180", "fi-bcm-formplugin", new Object[0]));
					param.setFormId("bcm_newdim");
					param.setCustomParam("model", this.getModelId());
					param.setCloseCallBack(new CloseCallBack(this, "addNewDim"));
					getView().showForm(param);
				}else{
					addNewDimConfirm("addnewdim_confirm_two");
				}
			} else if (!"btndel".equals(((Button)evt.getSource()).getKey())) {
				if ("btnedit".equals(((Button)evt.getSource()).getKey())) { // 编辑按钮
					// Edits the dimension whose id was cached under dimensionCacheKey. Closing the
					// form returns dimenRefreshKey so the list can refresh.
					String nodeID = this.getPageCache().get(dimensionCacheKey);
					BaseShowParameter showParameter = new BaseShowParameter();
					showParameter.setPkId(nodeID);
					showParameter.setFormId("bcm_dimension");
					showParameter.setStatus(OperationStatus.EDIT);
					showParameter.setCaption(ResManager.loadKDString("维度 - 编辑", "DimensionDisplayList_10", "fi-bcm-formplugin", new Object[0]));
					showParameter.setCustomParam("KEY_MODEL_ID",this.getModelId());
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
					showParameter.setCloseCallBack(closeCallBack);
					this.getView().showForm(showParameter);
				} else if (btnaddgroup.equals(key)) { // 新增方案分组
					addCslSchemeGroup();
				} else if (btneditgroup.equals(key)) {
					editCslSchemeGroup();
				} else if (btndelgroup.equals(key)) {
					delCslSchemeGroup();
				} else if ("imageup".equals(key)) { // 向上查找
					if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
						this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
						return;
					}
					String text = this.getPageCache().get("search");
					// Direction -1 searches backward. Unlike the down arrow, this does not
					// overwrite lastsearch or lastselect first.
					dimensionMemberSearchAndUpdateShowView(text, -1);
					
				} else if ("imagedown".equals(key)) { // 向下查找
					if (StringUtils.isEmpty(this.getPageCache().get("search"))) {
						this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
						return;
					}
					TreeEntryGrid treeEntry = (TreeEntryGrid)this.getControl(treeentryentity);
					Object selectPk = treeEntry.getView().getModel().getValue("memberid");
					int selectRow = treeEntry.getModel().getEntryCurrentRowIndex("treeentryentity");
					String text = this.getPageCache().get("search");
					if(StringUtils.isNotEmpty(text)){
						getPageCache().put("lastsearch", selectPk.toString());
						getPageCache().put("lastselect", selectRow+"");
						dimensionMemberSearchAndUpdateShowView(text, 1);
					}
				}
			}
		}
		
	}
	
	
	/**
	 * The message warns that a new dimension cannot be deleted. The answer is routed back to this
	 * plugin under the given callback id.
	 */
	private void addNewDimConfirm(String confirmCallBack) {
		String detailMsg = ResManager.loadKDString("维度设计原则：不存在业务交叉的基础资料可以放在同一维度中。示例：客户和产品不可以放在同一维度中，因为存在将某个具体产品销售给某个具体客户的实际业务场景，客户和产品存在业务交叉。客户和供应商可以放在同一维度中，不存在业务交叉的实际业务场景。",
				"DimensionDisplayList_11", "fi-bcm-formplugin", new Object[0]);
		this.getView().showConfirm(
				ResManager.loadKDString("是否新增维度？维度新增后不可删除， 请查看“维度设计原则”确认是否必须新增维度。",
						"DimensionDisplayList_12", "fi-bcm-formplugin", new Object[0]),
				detailMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
				new ConfirmCallBackListener(confirmCallBack, this));
	}

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Every action is blocked when no model is loaded. An empty id and "0" both count as no
        // model.
        if (StringUtils.isEmpty(this.getPageCache().get("KEY_MODEL_ID")) || this.getPageCache().get("KEY_MODEL_ID").equals("0")) {
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        // System import, EG import, cut, paste and import must pass checkCslSchemeOp for the
        // current entity and clicked scheme node before the selection check or any action runs.
        if (Arrays.asList("baritemsysimp", "baritemegimp", "baritemcut", "baritempaste", "barimportcc").contains(key)) {// 系统导入、EG导入、剪切、粘贴
            String entityNumber = getPageCache().get(memberformCacheKey);
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            if (!checkCslSchemeOp(entityNumber, cslSchemeId, null)) {
                return;
            }
        }
        List<Long> selectMembers = this.getSelectMembers();
        // Keys outside noControlButtons go through the selection check, and a true result stops
        // the click.
        if (!this.noControlButtons.contains(key) && checkSelectMember(selectMembers, key)) {
            return;
        }

        Boolean isLG = false;
        Boolean isFin = false;
        String dimensionNum = null;
        String errMsg = null;
        Map<String, Object> param = new HashMap<>();
        // The sync inputs are prepared before the switch because the "syncmember" case reads isLG,
        // isFin and param. The dimension comes from the tree's focus node, not from the page
        // cache.
        if ("syncmember".equals(key)) {
            DynamicObject model = (DynamicObject)this.getModel().getValue("model");
            String modelType = HWModelParamUtil.getModelType(model.getLong("id"));
            isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
            isFin = modelType.equals(HWModelTypeEnum.FIN.getNumber());
            TreeView tv = getControl("treeviewap");
            String dimensionKeyID = tv.getTreeState().getFocusNode().get("id").toString();
            DynamicObject dimension = BusinessDataServiceHelper.loadSingle(dimensionKeyID,
                "bcm_dimension");
            dimensionNum = dimension.getString("number");
            param.put("model", ((DynamicObject)this.getModel().getValue("model")).getString("shownumber"));
            param.put("dimension", dimensionNum);
        }

        switch (key) {
            case "baritemaddsub":// 新增子集
            case "baritemaddlevel": {// 添加同级
                this.addNew(key);
                break;
            }
            case "baritemdel": {// 删除
                this.deleteMember(true);
                break;
            }
            case "baritemaddscheme": { // 添加组织视图或币种换算
                this.addScheme();
                break;
            }
            case "baritemrefresh": {// 刷新
                this.baritemrefresh();
                // The add buttons are re-enabled after a refresh unless the table page is showing.
                if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                    this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
                }
                break;
            }
            case "definedproperty": {// 自定义属性设置
                this.definedproperty();
                break;
            }
            case "baritemsysimp": {// 系统导入
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持系统导入。", "DimensionDisplayList_15", "fi-bcm-formplugin"));
                    break;
                }
                this.systemImport();
                break;
            }
            case "newenumtype": {// 添加枚举
                this.enumEvent();
                break;
            }
            case "baritemcut":
            case "baritempaste":// 剪切和粘贴
                this.memberCutAndPaste(key);
                break;
            case "baritemdowm":
            case "baritemup": {// 上移和下移
                this.downAndUpMember(key);
                break;
            }
            case "baritemaddshare": {// 引用成员共享
                this.addShare();
                break;
            }
            case "datapermission": {// 数据权限
                this.showMemberPermView();
                break;
            }
            case "barimportcc": {// 导入
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持导入。", "DimensionDisplayList_16", "fi-bcm-formplugin"));
                    break;
                }
                this.barimportcc();
                break;
            }
            case "barsycn": {// 维度同步
                sychDimMember();
                break;
            }
            case "barexportcc": {// 导出
                if (checkIsRate()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("汇率组织视图不支持导出。", "DimensionDisplayList_17", "fi-bcm-formplugin"));
                    break;
                }
                this.barexportcc();
                break;
            }
            case "barorgview": {// 组织视图
                dimensionOrgView();
                break;
            }
            case "baraccview": {// 科目视图
                dimensionAccView();
                break;
            }
            case "baritembatchupdate": {// 批量修改
                jumpToBatchUpdatePage();
                break;
            }
            case "barsycnbymember": {// 动态计算同步
                DynamicObject dim = getSelectDimensionDynamicObject();
                String dimmun = null;
                if (dim != null) {
                    dimmun = dim.getString("number");
                }
                String cmkey = "barsycnbymember";
                DynamicObject memobject;
                // For the intercompany dimension the member comes straight from the bill list, and
                // exactly one row must be selected.
                if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
                    BillList billList = getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if (selectedRows.size() != 1) {
                        this.getView().showTipNotification(
                            ResManager.loadKDString("请选择单个节点。", "DimensionDisplayList_18", "fi-bcm-formplugin"));
                        return;
                    }
                    memobject = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(),
                        DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number")), "isleaf,name,number");
                } else {
                    // 获取当前选中维值
                    DynamicObject member = getSelectMember();
                    // With no selected member the id 0 is loaded. Any runtime failure of this load
                    // becomes the "select a member" error and ends the click without a confirm.
                    try {
                        memobject = BusinessDataServiceHelper.loadSingle(member != null ? member.getLong("id") : 0L,
                            DimEntityNumEnum.getEntieyNumByNumber(dim != null ? dim.getString("number") : null),
                            "isleaf,name,number");
                    } catch (RuntimeException r) {
                        String message = ResManager.loadKDString("未查询到成员信息，请选择具体成员！",
                            "DimensionDisplayList_186", "fi-bcm-formplugin");
                        this.getView().showErrorNotification(message);
                        return;
                    }
                }
                // The callback key tells the confirm handler whether the member is a leaf. If
                // nothing was loaded, the key stays "barsycnbymember".
                if (memobject != null) {
                    if (memobject.getBoolean("isleaf")) {
                        cmkey = "barsycnbymemberleaf";
                    } else {
                        cmkey = "barsycnbymember";
                    }
                }
                // The member is shown as number|name, for example "A01|Head office". With no
                // member loaded it reads "null|null".
                String msg = String.format(
                    ResManager.loadKDString("是否同步 %1$s 的动态计算?", "DimensionDisplayList_19", "fi-bcm-formplugin"),
                    (memobject != null ? memobject.getString("number") : null) + "|" + (memobject != null ? memobject.getString(
                        "name") : null));
                this.getView()
                    .showConfirm(msg, MessageBoxOptions.YesNo, ConfirmTypes.Wait, new ConfirmCallBackListener(cmkey, this));
                break;
            }
            case "syncmember": {
                // Only LG and FIN models can sync members, and any other model type throws.
                if (isLG || isFin) {
                    // noinspection unchecked
                    errMsg = sysMainMember(isFin, isLG, param);
                    // A non-empty result means the sync partly failed. The failure is logged with
                    // no success message, and the members are refreshed in both cases.
                    if (StringUtils.isNotEmpty(errMsg)) {
                        String log = ResManager.loadKDString("同步成员部分失败", "DimensionDisplayList_21",
                            "fi-bcm-formplugin");
                        OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log,
                            getModelId());
                    } else {
                        this.getView().showMessage(
                            ResManager.loadKDString("同步完成", "DimensionDisplayList_22", "fi-bcm-formplugin"));
                        String log = ResManager.loadKDString("同步成员成功", "DimensionDisplayList_23",
                            "fi-bcm-formplugin");
                        OperationLogUtil.writeOperationLog(getView(), getOperationCreateandmodify(), log,
                            getModelId());
                    }
                    refreshMembers();
                } else {
                    throw new KDBizException(
                        ResManager.loadKDString("当前体系不支持该操作。", "DimensionDisplayList_20", "fi-bcm-formplugin"));
                }
                if (StringUtils.isNotEmpty(errMsg)) {
                    // The popup gets at most 10,000 characters, so a 12,000-character error list
                    // shows only its first 10,000.
                    if (errMsg.length() > 10000) {
                        errMsg = errMsg.substring(0, 10000);
                    }
                    FormShowParameter parameter = new FormShowParameter();
                    parameter.setFormId("bcm_popup_windows");
                    parameter.getOpenStyle().setShowType(ShowType.Modal);
                    parameter.setCustomParam("info", errMsg);
                    this.getView().showForm(parameter);
                }
                break;
            }
            case "introducesynchro": {//导入同步
                // The key is stored before the import runs. The list is then refreshed whether or
                // not a dimension was selected.
                this.getPageCache().put("introducesynchro", key);
                this.introduceSynchro();
                this.baritemrefresh();
            }
            break;
            case "lastImportView": {
                showLastImportView();
                break;
            }
            case "showconfig": {
                openShowConfig();
                break;
            }
            case "adddifprocess":{
                PreDimensionUtil.createDifProcess(this.getView(), this.getModelId());
                this.refreshMembers();
                break;
            }


            case "addadjust":{
                //增加调整期按钮点击后
                addAdjustPeriod();
                break;
            }
            default:
        }
    }


    private void showMemberlist() {
    }

    /**
     * 打开最近导入成功查询界面
     */
    private void showLastImportView() {
        IFormView parentView = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
        parameter.setCustomParam("modelId", String.valueOf(this.getModelId()));
        parameter.setCustomParam("entityName", getPageCache().get(memberformCacheKey));
        parameter.setFormId("bcm_lastdimcomplist");
        parameter.setParentFormId(parentView.getFormShowParameter().getFormId());
        parameter.setParentPageId(parentView.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parentView.showForm(parameter);

        // The lookup is logged as successful right after the form is opened.
        writeLog(OpItemEnum.LASTIMPORTVIEW.getName(),
            OpItemEnum.LASTIMPORTVIEW.getName() + OpItemEnum.LOOKUP.getName() + ResultStatusEnum.SUCCESS.getName());
    }

    /**
     * 导入同步
     */
    private void introduceSynchro() {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            IntroductionContext introductionContext = new IntroductionContext(dim.getLong("id"), entityName, this.getModelId());
            introductionContext.doIntroduction();
            //组织视图缓存更新
            String modelNumber = MemberReader.findModelNumberById(this.getModelId());
            // The OLAP member cache for the model and the cached dimension number is cleared after
            // the import, so later reads see the imported members.
            OlapServiceHelper.clearDimMemberCache(modelNumber, this.getPageCache().get("dimensionNum"));
            this.getView().showSuccessNotification(ResManager.loadKDString("同步更新完成。", "DimensionDisplayList_27", "fi-bcm-formplugin"));
        }
    }

    /**
     * The branch order matters. Account goes to addAccountMember under FIN and to createAndUpdate
     * under LG. Entity and Currency use the same call for both model types. Any other dimension
     * throws, so null is returned only when the service itself returns null. Dimension numbers are
     * compared case-sensitively.
     */
    private String sysMainMember(Boolean isFin, Boolean isLG, Map param) {
        //调用IServie服务，根据不同的维度来进行同步
        String dimensionNum = (String)param.get("dimension");
        String errMsg = null;
        if (dimensionNum.equals("Entity")) {// 同步公司实体
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "syncEntityMember", new Object[] {param});
        } else if (dimensionNum.equals("Currency")) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "addCurrencyMember", new Object[] {param});
        } else if (dimensionNum.equals("Account") && isFin) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "addAccountMember", new Object[] {param});
        } else if (isLG && Arrays.asList("Account", "Custom1").contains(dimensionNum)) {
            errMsg = (String)DispatchServiceHelper.invokeBizService("fi", "bcm", "DimenMemberSyncMsService",
                "createAndUpdate", new Object[] {param});
        } else {
            throw new KDBizException(
                ResManager.loadKDString("当前维度不支持该操作。", "DimensionDisplayList_28", "fi-bcm-formplugin"));
        }
        return errMsg;
    }

    /**
     * True only when the clicked scheme node is the model's "DefaultRateScheme" and either no
     * dimension or Entity is selected. A missing scheme or an unclicked node gives false.
     */
    private boolean checkIsRate() {
        DynamicObject selectDimensionDynamicObject = this.getSelectDimensionDynamicObject();
        if (selectDimensionDynamicObject == null || "Entity".equals(selectDimensionDynamicObject.getString("number"))) {
            String cslSchemeId = this.getPageCache().get("csltreenodeclick");
            QFilter qf = new QFilter("number", "=", "DefaultRateScheme").and("model", "in", this.getModelId());
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_cslscheme", "id,model,number", new QFilter[] {qf});
            if (dy != null && cslSchemeId != null) {
                return dy.getString("id").equals(cslSchemeId);
            }
        }
        return false;
    }


    /**
     * 批量修改页面入口
     */
    private void jumpToBatchUpdatePage() {
        FormShowParameter formShowParameter = new FormShowParameter();

        Map<String, Object> paramsMap = buildParamsMap();
        formShowParameter.setCustomParams(paramsMap);

        formShowParameter.setFormId("eb_memberbatchmodify");
        formShowParameter.setCaption(ResManager.loadKDString("批量修改", "DimensionDisplayList_29", "fi-bcm-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }

    private Map<String, Object> buildParamsMap() {
        Map<String, Object> paramsMap = new HashMap<>();
        // The model id is passed as a String, so a missing value becomes "null" rather than being
        // left out.
        paramsMap.put("KEY_MODEL_ID", String.valueOf(this.getModel().getValue("model_id")));

        String dimensionId = this.getPageCache().get(dimensionCacheKey);
        // focusNodeId is added only when a dimension id is cached.
        if (dimensionId != null) {
            paramsMap.put("focusNodeId", dimensionId);
        }
        return paramsMap;
    }

    /**
     * 判断当前选中维度是否为往来组织维度
     */
    private boolean isICEntityDimension() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        //未选中维度时提示并返回false
        if (null == dimensionID || dimensionID.isEmpty()) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin"));
            return false;
        }
        //查询维度编码
        QFilter fdimenId = new QFilter("id", "=", Long.valueOf(dimensionID));
        QFilter[] filters = new QFilter[] {fdimenId};
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimension", "number", filters);
        if (dy != null) {
            String dimNum = dy.getString("number");
            if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNum)) {
                return true;
            }
        }
        return false;
    }

    //导入
    private void barimportcc() {
        // 唤起欲导入维度的excel模版导入窗口
        String entityName = this.getPageCache().get(memberformCacheKey);
        // Without a cached member entity there is nothing to import.
        if (entityName == null || entityName.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin"));
            return;
        }
        if (importSupportedList.contains(entityName)) {
            this.invokeOperation();
        } else if (entityName.equals("bcm_icmembertree") || entityName.equals("bcm_structofextend")) {
            this.invokeOperation();
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("当前维度不支持导入。", "DimensionDisplayList_34", "fi-bcm-formplugin"));
        }
    }

    /**
     * 导出
     */
    private void barexportcc() {
        String entityName = this.getPageCache().get(memberformCacheKey);
        if (entityName == null || entityName.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择维度", "DimensionDisplayList_32", "fi-bcm-formplugin"));
            return;
        }

        TreeView treeView = this.getControl("treeviewap");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // The intercompany tree exports even without a focus node, and every other entity needs
        // one.
        if (entityName.equals("bcm_icmembertree") || !StringUtils.isEmpty(focusNodeId)) {
            // 仅自定义维度按选中节点导出
            if (!entityName.equals("bcm_userdefinedmembertree")) {
                focusNodeId = null;
            }
            exportData(entityName, focusNodeId);
        } else {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择报表维度。", "DimensionDisplayList_35", "fi-bcm-formplugin"),
                    3000);
        }
    }

    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp;
        if ("bcm_structofextend".equals(entityName)) {
            entityNameImp = "bcm_extmemberimp";
        } else {
            // Import entity is derived from the tree entity by replacing every "tree", e.g.
            // "bcm_entitymembertree" becomes "bcm_entitymemberimp".
            entityNameImp = entityName.replace("tree", "imp");
        }
        boolean isINCOMBol = "bcm_icmembertree".equals(entityName);
        // For the intercompany tree outside EPM and CM, templates are looked up under the tree
        // entity itself.
        if(!isEPM() && !isCM() && isINCOMBol){
            entityNameImp=entityName;
        }
        // The intercompany tree takes its selection from the bill list, all others from the tree
        // entry grid.
        List<Long> selectTreeNode = getSelectTreeNodeID(isINCOMBol);
        int entryRowCount = this.getModel().getEntryRowCount("treeentryentity");
        int size = selectTreeNode.size();
        long modelId = this.getModelId();
        QFBuilder qb = new QFBuilder("bizobject.number", "=", entityNameImp);
        // Templates typed IMPT and templates with no type both qualify.
        qb.add(new QFilter("templatetype", "=", "IMPT").or(new QFilter("templatetype", "is null", null)));
        if ("bcm_entitymembertree".equals(entityName) && isRPT()) {
            // In RPT the entity export is narrowed to the one named entity template.
            qb.add(new QFilter("number", "=", "bcm_entitymemberimp_IMPT_RPT"));
        }
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate",  qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String schemeId = null;
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = (TreeView) this.getControl("cslschemetree");
                schemeId = treeView.getTreeState().getFocusNodeId();
                // In CM the entity export needs a focused view or category node; without one it
                // stops with a tip.
                if(Objects.isNull(schemeId)){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择组织视图或分类", "DimensionDisplayList_37", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if (isRPT()) {
                schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(modelId));
            }
        }
        // With several matching templates the user picks one in a modal form; with exactly one,
        // the export runs directly with it.
        if (pkIds.size() > 1) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_selectexporttemplate");
            showParameter.setCustomParam("TemplateType", "IMPT");
            showParameter.setCustomParam("billFormId", entityNameImp);
            showParameter.setCustomParam("modelId", modelId);
            showParameter.setCustomParam("schemeId", schemeId);
            if(isINCOMBol) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            }else if(size > 0 && size < entryRowCount) {
                showParameter.setCustomParam("selectData", selectTreeNode);
            }
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            try {
                FormView formView = (FormView) this.getView();
                String routeAppId = formView.getFormShowParameter().getServiceAppId();
                Map<String, Object> outputParams = new HashMap<>();
                outputParams.put("modelId", modelId);
                outputParams.put("userDimId", focusNodeId);
                outputParams.put("schemeId", schemeId);
                if(isINCOMBol) {
                    outputParams.put("selectData", selectTreeNode);
                }else if(size > 0 && size < entryRowCount) {
                    outputParams.put("selectData" , selectTreeNode);
                }
                ExportExecuteStrategyContext exportExecuteStrategyContext= new ExportExecuteStrategyContext();
                exportExecuteStrategyContext.setExport(new DimensionMemberExportStrategy());
                // Only one template matched in this branch, so the first key is the one used.
                String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);
                // The download action is added only when the export returned a URL.
                if (StringUtils.isNotEmpty(url)) {
                    this.getClientViewProxy().addAction("download", url);
                }
                DynamicObjectCollection datas = this.getModel().getEntryEntity("treeentryentity");
                // The export is logged only when the tree entry grid has rows.
                if (datas != null && !datas.isEmpty()) {
                    OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin", new Object[0]), ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin", new Object[0]), this.getModelId());
                }
            } catch (IOException e) {
                // The IO failure from the export is rethrown as a business exception.
                throw new KDBizException(e, new ErrorCode("", ""), new Object[0]);
            }
        }
    }

    //获取所选中的树节点(多选）的id
    private List<Long> getSelectTreeNodeID(boolean bol){
        List<Long> dynamicIds = new ArrayList<>(16);
        if(bol){
            BillList billlistap = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            for (Object o : primaryKeyValues){
                dynamicIds.add(LongUtil.toLong(o));
            }
        }else{
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
            int[] selectRows = treeEntryGrid.getSelectRows();
            if (selectRows.length > 0) {
                for (int i : selectRows) {
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", i);
                    long id = entryRowEntity.getLong("id");
                    dynamicIds.add(id);
                }
            }
        }
        return dynamicIds;
    }

    //判断是否为公司内部往来
    private boolean checkICOEntity(){
        TreeView treeleft = (TreeView)this.getControl("treeleft");
        String focusId = treeleft.getTreeState().getFocusNodeId();
        if(StringUtils.isEmpty(focusId)){
            return false;
        }
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("id","=",Long.valueOf(focusId)));
        DynamicObject dy = QueryServiceHelper.queryOne("bcm_icmembertree", "number", qfBuilder.toArray());
        String number = dy.getString("number");
        if("ICOEntity".equals(number)){
            return true;
        }
        return false;
    }

    private void baritemrefresh() {
        // The search cache is cleared before the early return, so it is reset even when no member
        // form is cached.
        this.DeleteSearchCache();
        String memberId = this.getPageCache().get(memberformCacheKey);
        if (StringUtils.isEmpty(memberId)) {
            return;
        }
        // Clears the cut markers so a refresh drops any pending cut.
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);
        this.getView().setEnable(Boolean.valueOf(true), new String[]{"baritemdel"});
        ThreadCache.put("isRefresh", true);
        // In the table view the list is rebuilt and the structural buttons, including delete, stay
        // disabled.
        if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
            this.refreshMembers();
        } else {
            this.buildMemberList();
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel"});
        }

    }

    private void definedproperty() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{fdimenId};
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("bcm_dimension", selectFields, filters);
        // The edit form opens only when the cached dimension id resolves to a dimension.
        if (dcs != null) {
            log.info("name value = " + dcs.getLocaleString("name").getLocaleValue());
            String dimensionName = dcs.getString("name");
            log.info("dimensionName value = " + dimensionName);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_definedpropertyedit");
            showParameter.setCustomParam("dimensionName", dimensionName);
            showParameter.setCustomParam("dimensionID", dimensionID);
            showParameter.setCustomParam("KEY_MODEL_ID", modelid);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin", new Object[0]), dimensionName));
            this.getView().showForm(showParameter);
        }

    }

    private void addShare() {
        if (this.checkIsRate()) {
            this.getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
        }else{
            String dimensionID = this.getPageCache().get(dimensionCacheKey);
            String modelkey = this.getPageCache().get("KEY_MODEL_ID");
            String menberentityid= this.getPageCache().get(memberformCacheKey);
            String selectFields = "name,number";
            QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
            QFilter[] filters = new QFilter[]{fdimenId};
            DynamicObjectCollection dcs = QueryServiceHelper.query( "bcm_dimension", selectFields, filters);
            if (dcs != null && !dcs.isEmpty()) {
                String dimensionNumber = dcs.get(0).getString("number");
                String dimensionName = dcs.get(0).getString("name");
                // These dimensions cannot receive members through sharing; the tip below is shown
                // instead.
                if (!"Process".equals(dimensionNumber) && !"Currency".equals(dimensionNumber) && !"InternalCompany".equals(dimensionNumber) && !"Scenario".equals(dimensionNumber) && !"DataSort".equals(dimensionNumber) && !"DataType".equals(dimensionNumber) && !"Actual".equals(dimensionNumber) && !"MyCompany".equals(dimensionNumber)) {
                    this.DeleteSearchCache();
                    FormShowParameter showParameter = new FormShowParameter();
                    if(dimensionNumber.equals("Entity")){
                        if (isCM()) {
                            String focusNodeId = ((TreeView) this.getControl("cslschemetree")).getTreeState().getFocusNodeId();
                            if(Objects.isNull(focusNodeId)){
                                this.getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                            DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
                            // Node type 0 is a view category, which cannot take shared members.
                            if(scheme.getInt("nodetype") == 0){
                                this.getView().showTipNotification(ResManager.loadKDString("组织视图分类不能新增共享", "DimensionDisplayList_46", "fi-bcm-formplugin", new Object[0]));
                                return;
                            }
                            showParameter.setCustomParam("cslscheme", focusNodeId);
                        }else if(isRPT()){
                            // RPT has no scheme tree, so the model's default scheme is used.
                            String schemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelkey)));
                            showParameter.setCustomParam("cslscheme", schemeId);
                        }
                    }
                    showParameter.setCustomParam("opType", "new");
                    showParameter.setFormId("bcm_sharinglist");
                    showParameter.setCustomParam("dimensionId", dimensionID);
                    showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
                    showParameter.setCustomParam("memberentity", menberentityid);
                    showParameter.setCustomParam("dimensionname", dimensionName);
                    showParameter.setCustomParam("dimensionnumber", dimensionNumber);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The close callback carries the refresh key so the list can react when the
                    // sharing form closes.
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.getView().showForm(showParameter);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前维度不可通过新增共享方式创建新成员。", "DimensionDisplayList_44", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    private void downAndUpMember(String key) {
        String dimensionNumber = this.getPageCache().get("dimensionnumber");
        // Intercompany members are never moved.
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNumber)) {
            this.getView().showTipNotification(ResManager.loadKDString("往来组织成员不支持上下移动。", "DimensionDisplayList_47", "fi-bcm-formplugin", new Object[0]));
        } else {
            DynamicObject dot = this.getSelectMember();
            if (dot == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Adjustment periods keep their position; only periods found by number are
                // checked.
                if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNumber)) {
                    String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                    Optional<IDNumberTreeNode> period = PeriodUtils.getNodeByNumber(modelNumber, dot.getString("number"));
                    if (period.isPresent() && (Boolean)(period.get().getProperty("isadjust"))) {
                        this.getView().showTipNotification(ResManager.loadKDString("调整期不支持上下移动。", "DimensionDisplayList_202", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }

                // Any message from the move check blocks the move and is shown as is.
                String message = this.checkMove(dot.getString("id"));
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                } else {
                    // The search cache is cleared before the move so the refreshed list is not
                    // filtered by a stale search.
                    this.DeleteSearchCache();
                    DimNodeType nodeType = this.getCurrentRowNodeType();
                    // Virtual shared nodes cannot be moved.
                    if (nodeType == DimNodeType.SHARE_V) {
                        this.getView().showTipNotification(ResManager.loadKDString("不能移动虚节点。", "DimensionDisplayList_48", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }

                    if ("baritemup".equals(key)) {
                        this.moveUpMember(dot.getString("id"));
                    } else if ("baritemdowm".equals(key)) {
                        this.moveDownMember(dot.getString("id"));
                    }

                    this.refreshMembers();
                    DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
                    List<String> ids = new ArrayList<>();
                    for (DynamicObject obj : objs) {
                        ids.add(obj.getString("longnumber"));
                    }

                    // Moving changes row positions, so the moved member is found again by its
                    // longnumber after the refresh.
                    int fo = ids.indexOf(dot.getString("longnumber"));
                    TreeEntryGrid tEntry = (TreeEntryGrid) this.getControl("treeentryentity");
                    tEntry.selectRows(fo);
                    String modelNumber = MemberReader.findModelNumberById(this.getModelId());
                    // Cached entries keyed under the model number are dropped here, and other
                    // nodes are told to clear this dimension's member cache.
                    CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
                    MQMessagePublisherServiceHelper.publishClearDimMemberCache(modelNumber, dimensionNumber);
                }
            }
        }
}

    private void memberCutAndPaste(String key) {
        List<Long> selectMembers = getSelectMembers();
        if (checkSelectMember(selectMembers, key)) {
            return;
        }
        if (checkOrgSelect(selectMembers)) {
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String selectFields = "number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");

        String dimensionNum = "";
        // dimensionNum stays empty unless exactly one dimension row matches the cached id.
        if (dcs != null && dcs.size() == 1) {
            dimensionNum = dcs.get(0).getString("number");
        }
        // checkSelectMember rejects more than one selected row, so index 0 is the single selected
        // member.
        Long selectMemberId = selectMembers.get(0);
        String memberFormKey = this.getPageCache().get(memberformCacheKey);
        // 剪切
        if ("baritemcut".equals(key)) {
            TreeView treeView = this.getControl("cslschemetree");
            // The focused node of the scheme tree supplies the scheme id used to validate the cut.
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            // 做一遍校验
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId), "", memberFormKey, "", this.getPageCache().get("KEY_MODEL_ID"), schemeId);
            String message = action.checkCutOperation(selectMemberId, schemeId);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            // The ids from getpks for the selected member drive both the data check and the stored
            // "allcutmember" list.
            Set<String> lsStrSet = getpks(Collections.singletonList(selectMembers.get(0)));
            Set<Long> ls = lsStrSet.stream().map(LongUtil::toLong).collect(Collectors.toSet());
            String entityId = this.getPageCache().get(memberformCacheKey);
            // 保存上级
            DynamicObject selectNode = BusinessDataServiceHelper.loadSingle(String.valueOf(selectMemberId), entityId);
            long parentId = selectNode.getLong("parent.id");
            String modelId = this.getPageCache().get("KEY_MODEL_ID");

            // Cutting is refused when a shared-storage member of this model was copied from the
            // selected member's parent.
            if (QueryServiceHelper.exists(entityId, new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                    new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
                    new QFilter("copyfrom", "=", LongUtil.toLong(parentId))
            })) {
                // Clearing both cut keys stops a later paste from reusing an earlier cut after
                // this one was refused.
                this.getPageCache().put("cutmember", null);
                this.getPageCache().put("allcutmember", null);
                this.getView().showTipNotification(ResManager.loadKDString("该维度成员父级已共享至其他成员下，不支持剪切。", "DimensionDisplayList_192", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // The cut member and its parent are recorded before the data check, so a data failure
            // leaves "cutmember" updated while "allcutmember" is not.
            this.getPageCache().put("cutmember", String.valueOf(selectMemberId));
            this.getPageCache().put("cutMemberParentId", String.valueOf(parentId));
            // 校验是否有多维数据
            QFilter qcf = new QFilter("id", "in", ls);
            DynamicObjectCollection data = QueryServiceHelper.query(entityId, "id,number,name,storagetype", new QFilter[]{qcf});
            List<String> memberNums = new ArrayList<>(10);
            // A one-element array lets the forEach lambda record the selected member's storage
            // type, since a lambda cannot assign a local variable.
            String[] selectMemberStorageType = new String[]{""};
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> {
                    if (selectMemberId.longValue() == oneData.getLong("id")) {
                        selectMemberStorageType[0] = oneData.getString("storagetype");
                    }
                    memberNums.add(oneData.getString("number"));
                });
            }
            if (checkHasDataB4DelMemb(memberNums, dimensionNum)) {
                // A member that already has multidimensional data can still be cut only when it is
                // a label member. In that case "ishasdata" is set to "yes" so that paste applies
                // the stricter target check.
                if (!StorageTypeEnum.LABEL.index.equals(selectMemberStorageType[0])) {
                    this.getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据，剪切失败。", "DimensionDisplayList_49", "fi-bcm-formplugin", new Object[0]));
                    return;
                } else {
                    this.getPageCache().put("ishasdata", "yes");
                }
            } else {
                this.getPageCache().put("ishasdata", "no");
            }
            //操作记录-剪切
            SaveDimMemberHelper.saveSingleMemberOperateLog(memberFormKey, selectMemberId, getUserId(), DimMemberOperateTypeEnum.CUT);
            String str = ls.toString();
            // ls.toString() gives text like "[101, 102]"; stripping the brackets and spaces stores
            // "101,102", which the paste branch splits on "," to get the cut ids.
            this.getPageCache().put("allcutmember", str.substring(1, str.length() - 1).replace(" ", ""));

        } else if ("baritempaste".equals(key)) {
            // 粘贴
            DynamicObject mem = QueryDimensionServiceHelper.getMemMsgById(String.valueOf(selectMemberId), this.getPageCache().get(memberformCacheKey));
            //校验粘贴到的成员是否可以添加新的下级
            DimemberBaseAction action = new DimemberBaseAction("", "", this.getPageCache().get(memberformCacheKey), "", this.getPageCache().get("KEY_MODEL_ID"));
            String message = action.checkAddEnable(mem.getString("number"), this.getPageCache().get("KEY_MODEL_ID"), mem.getString("dimension.number"), this.getPageCache().get(memberformCacheKey), "baritemaddsub", mem.getString("issysmember"), true);
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // Paste needs a completed cut in this page cache. "allcutmember" is written only at
            // the end of a cut that passed every check.
            if (StringUtils.isEmpty(this.getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // The target is checked against every cut id, not only the member that was selected at
            // cut time.
            message = action.checkPasteOperation(selectMemberId, this.getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }

            // 校验非标签成员里是否有多维数据
            QFilter qcf = new QFilter("id", "in", selectMemberId);
            DynamicObjectCollection data = QueryServiceHelper.query(this.getPageCache().get(memberformCacheKey), "number,name,isleaf,storagetype,level", new QFilter[]{qcf});
            List<String> selectNums = new ArrayList<>(10);
            if (data != null && data.size() > 0) {
                data.forEach(oneData -> selectNums.add(oneData.getString("number")));
            }
            // 非标签名字成员下不能放标签成员
            if ("yes".equals(this.getPageCache().get("ishasdata"))) {
                // After cutting a label member with data, the target must be a label member or
                // have level "2", and must hold no data itself. Otherwise the paste is refused.
                if ((data != null && data.get(0) != null && !StorageTypeEnum.LABEL.index.equals(data.get(0).getString("storagetype")) && !"2".equals(data.get(0).getString("level"))) || checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的对象非标签成员和根成员，或已存在数据，无法粘贴。", "DimensionDisplayList_190", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            } else if ("no".equals(this.getPageCache().get("ishasdata")) && data != null && data.get(0).getBoolean("isleaf")) {
                if (checkHasDataB4DelMemb(selectNums, dimensionNum)) {
                    this.getView().showTipNotification(ResManager.loadKDString("被选中的维度成员有多维数据并且为明细成员，不能粘贴至其下级，粘贴失败。",
                            "DimensionDisplayList_51", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
            // The target's level and storage type are cached for the paste handler and used with
            // the cut member's aggregation operator in checkCanPaste.
            DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(selectMemberId, this.getPageCache().get(memberformCacheKey), "level,storagetype");
            // 记录被选中的要粘贴到的维度成员
            this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            // 记录被选中的要粘贴到的维度成员级次
            this.getPageCache().put("selectedpastelevel", String.valueOf(dyTree.getInt("level")));

            // 校验剪切的成员的聚合运算和粘贴赋值的成员
            String cutid = this.getPageCache().get("cutmember");
            DynamicObject cutMem = BusinessDataServiceHelper.loadSingle(cutid, this.getPageCache().get(memberformCacheKey), "aggoprt");

            // A dynamically calculated target accepts only children whose aggregation is +, - or
            // ~.
            if (!DynamicOlapHelper.checkCanPaste(dyTree, cutMem)) {
                this.getView().showTipNotification(ResManager.loadKDString("动态计算的下级成员的聚合算法只可为加（+）、减（-）或忽略（~）。", "DimensionDisplayList_52", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // This only asks for confirmation. The move runs in the confirm handler for callback
            // id "paste_comfirm", and that id must match the handler's key exactly.
            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码及其所有下级成员移动作为粘贴选择的成员编码的下级成员？",
                    "DimensionDisplayList_53", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * Returns true after showing a tip, and callers stop on true. This catches an empty selection
     * on the entity member tree for keys other than "introducesynchro", which checkSelectMember
     * lets through.
     */
    private boolean checkOrgSelect(List<Long> selectMembers) {
        DynamicObject dim = getSelectDimensionDynamicObject();
        if (dim != null) {
            String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
            if ("bcm_entitymembertree".equals(entityName) && selectMembers.size() == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when a tip has been shown and the action must stop. More than one row is always
     * refused. An empty selection is refused for every dimension except the entity tree, where
     * only "introducesynchro" is refused here. When no dimension is found, it returns false.
     */
    private boolean checkSelectMember(List<Long> selectMembers, String key) {
        if (selectMembers.size() == 0) {
            DynamicObject dim = getSelectDimensionDynamicObject();
            if (dim != null) {
                String entityName = DimEntityNumEnum.getEntieyNumByNumber(dim.getString("number"));
                if ("bcm_entitymembertree".equals(entityName)) {
                    if ("introducesynchro".equals(key)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                } else if ("bcm_icmembertree".equals(entityName) || "bcm_accountmembertree".equals(entityName)) {
                    if ("introducesynchro".equals(key)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择需要同步的记录！", "DimensionDisplayList_172", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                        return true;
                    }
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
                    return true;
                }
            }
        } else if (selectMembers.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    private void enumEvent() {
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs1 = QueryServiceHelper.query("bcm_dimension", "issysdimension", filters);
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        if (dcs2 != null && dcs2.size() == 1) {
            Boolean temp = (Boolean) dcs1.get(0).get("issysdimension");
            String dimensionName = dcs2.get(0).getString("name");
            String dimensionNumber = dcs2.get(0).getString("number");
            // The enum editor opens only for the account, scenario and change-type dimensions or
            // for a non-system dimension. Any other system dimension gets a tip listing the
            // allowed dimensions.
            if (!DimTypesEnum.ACCOUNT.getNumber().equals(dimensionNumber) && !DimTypesEnum.SCENARIO.getNumber().equals(dimensionNumber)
                    && !DimTypesEnum.CHANGETYPE.getNumber().equals(dimensionNumber) && temp) {
                Set<String> dimNums = new HashSet<>();
                dimNums.add(DimTypesEnum.ACCOUNT.getNumber());
                dimNums.add(DimTypesEnum.SCENARIO.getNumber());
                dimNums.add(DimTypesEnum.CHANGETYPE.getNumber());
                QFilter qf = new QFilter("number", "in", dimNums);
                QFilter qf1 = new QFilter("model", "=", LongUtil.toLong(modelid));
                QFilter[] qfs = {qf, qf1};
                DynamicObjectCollection doc = QueryServiceHelper.query("bcm_dimension", "name", qfs);
                if (doc != null && doc.size() != 0) {
                    StringBuilder sb = new StringBuilder();
                    // The tip names three dimensions when the model has a change-type dimension
                    // and two otherwise. Names are taken by row position from the query result.
                    if (isExistChangeTypeDimension(LongUtil.toLong(modelid))) {
                        sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin", new Object[0]))
                          .append(doc.get(0).getString("name")).append('、')
                          .append(doc.get(1).getString("name")).append('、')
                          .append(doc.get(2).getString("name")).append('、')
                          .append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin", new Object[0]))
                          .append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        sb.append(ResManager.loadKDString("只有", "DimensionDisplayList_40", "fi-bcm-formplugin", new Object[0]))
                          .append(doc.get(0).getString("name")).append('、')
                          .append(doc.get(1).getString("name")).append('、')
                          .append(ResManager.loadKDString("拓展维", "DimensionDisplayList_191", "fi-bcm-formplugin", new Object[0]))
                          .append(ResManager.loadKDString("和自定义维度可以使用枚举。", "DimensionDisplayList_56", "fi-bcm-formplugin", new Object[0]));
                    }
                    this.getView().showTipNotification(sb.toString());
                }
            } else {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bcm_enumedit");
                showParameter.setBillFormId("bcm_enumvalue");
                showParameter.setCustomParam("dimensionName", dimensionName);
                showParameter.setCustomParam("dimensionID", dimensionID);
                showParameter.setCustomParam("KEY_MODEL_ID", modelid);
                // The editor opens modally and receives the dimension name, id and model id as
                // custom params.
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin", new Object[0]), dimensionName));
                this.getView().showForm(showParameter);
            }
        }
    }

	private void systemImport() {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelID = getPageCache().get("KEY_MODEL_ID");
		String selectFields = "name,number,membermodel,issysdimension,dseq";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		QFilter fdimennum;
		if (ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())) {
			fdimennum = new QFilter("number", "in", numberWithoutOrg);
		} else {
			fdimennum = new QFilter("number", "in", number);
		}
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
		QFilter[] numfilters = new QFilter[] { fmodel, fdimennum };
		// 获取维度名称
		DynamicObjectCollection dcsCheck = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
				selectFields, numfilters, "dseq");
		if (null != dcs) {
			// Import continues only when the cached dimension id matches exactly one row.
			// Otherwise nothing is shown.
			if (dcs.size() == 1) {
				String dimensionName = dcs.get(0).getString("name");
				String dimensionNumber = dcs.get(0).getString("number");
				Boolean issysdimension = dcs.get(0).getBoolean("issysdimension");
				StringBuffer checkNames = new StringBuffer();
				// These system dimensions cannot be imported. The tip lists the importable preset
				// dimensions found in this model, in dseq order: only Account and Currency under
				// the report application, otherwise also Entity and Scenario.
				if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)
						&& !PresetConstant.DATATYPE_DIM.equals(dimensionNumber)
						&& !PresetConstant.ENTITY_DIM.equals(dimensionNumber)
						&& !PresetConstant.CURRENCY_DIM.equals(dimensionNumber)
						&& !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)
						&& !PresetConstant.SCENE_DIM.equals(dimensionNumber)) {

					for (DynamicObject dim : dcsCheck) {
						if (checkNames.length() > 0) {
							checkNames.append('、');
						}
						checkNames.append(dim.getString("name"));
					}
					getView().showTipNotification(String.format(
							ResManager.loadKDString("只有%s、外部组织以及自定义维度可以通过系统导入创建成员。",
									"DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]),
							checkNames));
					return;
				}
				// The internal-company dimension proceeds only when checkICOEntity returns true.
				if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)&&!checkICOEntity()) {
					getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。","DimensionDisplayList_183",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				String membermodel = dcs.get(0).getString("membermodel");
				FormShowParameter showParameter = new FormShowParameter();
				// 科目维度
				if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_account");
				}
				// 组织维度
				else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_org");
					if (isCM()) {
						String focusNodeId = ((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId();
						// Falls back to the last clicked scheme node when the tree has no focus.
						if (Objects.isNull(focusNodeId)) {
							focusNodeId = getPageCache().get("csltreenodeclick");
						}
						if (Objects.isNull(focusNodeId)) {
							getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
						// Node type 0 is rejected, per the message, as a scheme category that
						// cannot receive organizations.
						if (scheme.getInt("nodetype") == 0) {
							getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						showParameter.setCustomParam("schemeid", focusNodeId);
					} else {
						if (isRPT()) {
							String schemeId = String.valueOf(
									CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
							showParameter.setCustomParam("schemeid", schemeId);
						}
					}
				}
				// 货币维度
				else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
					// Currency opens no import form. It fires the F7 of the bdcurrency field and
					// returns before the shared parameters and close callback are set.
					BasedataEdit edit = (BasedataEdit) getView().getControl("bdcurrency");
					edit.addBeforeF7SelectListener(this);
					edit.click();
					return;
				}
				// 场景维度
				else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_scenario");
				}
				// 自定义维度
				if (!issysdimension) {
					showParameter.setFormId("bcm_import_userdefinedmem");
				}

				DeleteSearchCache();
				showParameter.setCustomParam("dimensionName", dimensionName);
				showParameter.setCustomParam("membermodel", membermodel);
				showParameter.setCustomParam("dimensionId", dimensionID);
				showParameter.setCustomParam("KEY_MODEL_ID", modelID);
				showParameter.setCaption(String
						.format(ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59", "fi-bcm-formplugin", new Object[0]), dimensionName));
				// These two checks replace the form id and caption set above, so they must stay
				// after the generic caption.
				if ("DataType".equals(dimensionNumber)) {
					showParameter.setFormId("bgmd_datatype_import");
					showParameter.setCaption(ResManager.loadKDString("系统导入-数据类型", "DimensionDisplayList_60", "fi-bcm-formplugin", new Object[0]));
				}
				if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_ico_entity");
					showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187", "fi-bcm-formplugin", new Object[0]));
				}
				// The key lets the close handler tell this import apart from other closed forms.
				CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
			}

		}
	}

	private void checksuperiors(List<Long> selectMembers) {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		// The OLAP check stays on unless the model's isSkipOlapCheck parameter is true.
		boolean olapCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
		// Internal-company dimension members skip the storage-type comparison entirely.
		if (this.isICEntityDimension()) {
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
			return;
		}
		List<DynamicObject> entrySeleteDatas = this.getEntrySeleteDatas("treeentryentity");
		HashSet<Object> isequal = new HashSet<>();
		for (DynamicObject entrySeleteData : entrySeleteDatas) {
			// The confirmation is reached only when every selected row has storage type "2". The
			// first row of any other type hands the whole selection to the delete at once.
			if (entrySeleteData.get("storagetype").equals("2")) {
				Long number = (Long) entrySeleteData.get(2);
				isequal.add(number);
				continue;
			}
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
			return;
		}
		// Rows of type "2" are grouped by the value at property index 2. One distinct value
		// deletes directly. Several values, or none, ask the user to confirm with callback key
		// "delete_checksuperiors".
		if (isequal.size() == 1) {
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
		} else {
			this.getView().showConfirm(ResManager.loadKDString("所删除的内容，涉及跨层级，请确认是否继续删除！", "DimensionDisplayList_61",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("delete_checksuperiors", this));
		}
	}

	/**
	 *
	 * 功能描述:删除成员
	 */
	protected void deleteMember(boolean olapCheck) {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		// A missing dimension and an empty selection both show the same "select a row" tip.
		if (null == dimensionID || dimensionID.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Long> selectMembers = this.getSelectMembers();
		if (selectMembers.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		checksuperiors(selectMembers);
	}

    /**
     * Runs the reference checks in a fixed order and stops at the first hit with a single tip.
     * Only if all pass does it open the delete confirmation dialog.
     */
    private void afterchecksuperiors(boolean olapCheck, String dimensionID, List<Long> selectMembers) {
        String selectFields = "name,membermodel,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[] { fdimenId };
        DynamicObjectCollection dcs =
            QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");
        String entityId = "";
        String entityNum = "";

        // entityId and entityNum stay empty unless exactly one dimension row matches. In that case
        // checkDelete and every entity-tree branch below are skipped.
        if (dcs != null && dcs.size() == 1) {
            entityId = dcs.get(0).getString("membermodel");
            entityNum = dcs.get(0).getString("number");
            String message = checkDelete(selectMembers, entityId);
            if (StringUtils.isNotEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
        }
        Set<String> list = getALLIdsAndSharedIds(selectMembers);
        // The expanded id set is cached under "alldimmember" so later steps work on the same
        // members.
        getPageCache().put("alldimmember", SerializationUtils.toJsonString(list));
        List<String> memberNums = new ArrayList<>();
        ArrayList<DynamicObject> tipShowDys = new ArrayList<>(10);
        List<String> orgMembRelNums=new ArrayList<>();
        Map<Long, String> idNameMap = new HashMap<>(16);
        List<String> allMemberNums = new ArrayList<>();
        long[] idLongs = list.stream().mapToLong(LongUtil::toLong).toArray();
        String selectField = "id,number,longnumber,storagetype,name";
        if ("bcm_entitymembertree".equals(entityId)) {
            selectField += ",isinnerorg";
        }
        DynamicObjectCollection dys =
            QueryServiceHelper.query(getPageCache().get(memberformCacheKey), selectField, new QFilter[] { new QFilter("id", "in", idLongs) });
        List<String> internalCompanyMemberNums = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            // Derived numbers come from every row, shared ones included, while memberNums keeps
            // only non-shared numbers.
            orgMembRelNums.add(OlapPresetHelper.getDeriveNum(dy.getString("longnumber")));
            // This local hides the static field number for the rest of the loop.
            String number = dy.getString("number");
            if (!StorageTypeEnum.isShare(dy.getString("storagetype"))) {
                memberNums.add(number);
            }
            tipShowDys.add(dy);
            idNameMap.put(dy.getLong("id"), dy.getString("name"));
            allMemberNums.add(dy.getString("number"));
            // The && order keeps getBoolean("isinnerorg") to the entity tree, the only case where
            // that field is selected at line 67.
            if (!StorageTypeEnum.isShare(dy.getString("storagetype")) && "bcm_entitymembertree".equals(entityId) && dy.getBoolean("isinnerorg")) {
                internalCompanyMemberNums.add(number);
            }
        }
        String modelId = getPageCache().get("KEY_MODEL_ID");
        boolean quoteFlag = getQuoteResult(idNameMap, allMemberNums, entityNum, true);
        // A non-entity tree stops on quoteFlag alone. The entity tree also checks intercompany
        // references on the non-shared numbers.
        if (quoteFlag && !"bcm_entitymembertree".equals(entityId)) {
        	openTipForm();
            return;
        }
        if ("bcm_entitymembertree".equals(entityId)) {
            boolean isicmquote = checkicmquote(memberNums, entityNum);
            if (quoteFlag || isicmquote) {
            	openTipForm();
                return;
            }
        }
        if (checkScenePeriod(list, entityId, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员已设置适用期间，删除失败。", "DimensionDisplayList_200", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        
        if (checkCvtSettingBeforeDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被折算设置引用，删除失败。", "DimensionDisplayList_62", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkTaskBeforeDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被任务配置引用，删除失败。", "DimensionDisplayList_63", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkLinkmappingB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被联动映射配置引用，删除失败。", "DimensionDisplayList_64", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checktmBeforeDelMemb(list, dimensionID, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被对账模板引用，删除失败。", "DimensionDisplayList_65", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkRptadjustB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被调整抵消分录引用，删除失败。", "DimensionDisplayList_66", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!checkInvChangeB4DelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被股权关系权益变动引用，删除失败。", "DimensionDisplayList_67", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkInvQueryB4DelMemb(list, entityId, modelId)) {//股权数据库存储引用检查
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被合并所有权设置引用，删除失败。", "DimensionDisplayList_188", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (!checkOrgReffedByCtlOrg(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被控股组织引用，删除失败", "DimensionDisplayList_68", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (checkExchangerateDelMemb(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被汇率管理引用，删除失败。", "DimensionDisplayList_69", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (inveLimTemplateRef(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被权益抵销模板引用，删除失败。", "DimensionDisplayList_70", "fi-bcm-formplugin", new Object[0]));
            return;
        } else if (chkRateDiffRef(list, entityNum, modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("成员或者下级成员被折算设置引用，删除失败。", "DimensionDisplayList_62", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // && binds tighter than ||, so this reads as olapCheck, non-empty memberNums and either
        // (entity tree with a hit on derived or InternalCompany numbers) or a hit on memberNums.
        // It is skipped when olapCheck is false or every selected row is shared.
        if (olapCheck && !memberNums.isEmpty()
            && ("bcm_entitymembertree".equals(entityId)
                    && (checkHasDataB4DelMemb(orgMembRelNums, entityNum) || checkHasDataB4DelMemb(internalCompanyMemberNums, "InternalCompany"))
                    || checkHasDataB4DelMemb(memberNums, entityNum))) {
            getView().showTipNotification(ResManager.loadKDString("当前成员或其下级成员已经存在报表数据(余额)，删除失败。", "DimensionDisplayList_185",
                "fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (!checkUserDefinedDelMemb(list, LongUtil.toLong(modelId))) {
            getView().showTipNotification(
                ResManager.loadKDString("该成员已经被设置为隐藏维度的默认值，不允许删除！", "DimensionDisplayList_173", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (checkReportDefaultPageSetting(entityId, list, LongUtil.toLong(modelId))) {
            getView().showTipNotification(
                ResManager.loadKDString("成员被报表默认页面维成员设置引用，删除失败。", "DimensionDisplayList_174", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Stored so later steps can read the same selection after the dialog closes.
        getPageCache().put("currentSelectMember", SerializationUtils.toJsonString(selectMembers));
        
        DimNodeType nodeType = getCurrentRowNodeType();
		// A shared-entity node opens the dialog with action "delete_close_share" and returns, so
		// olapDataDelete at the end is never reached on this path.
		if(nodeType == DimNodeType.SHARE_E) {
			String title = ResManager.loadKDString("将会对以下成员及其所有下级共享成员执行删除操作，但不会删除对应的基本成员，是否继续删除？", "DimensionDisplayList_196", "fi-bcm-formplugin",
	                new Object[0]);
			openDimDelTip(tipShowDys, title, "delete_close_share");
			return;
		}else if(nodeType == DimNodeType.SHARE_V) {
			getView().showTipNotification(ResManager.loadKDString("不能操作虚节点。", "DimensionDisplayList_73", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		
		// Picks the dialog title: one wording when non-shared storage members are selected, the
		// reorganisation warning otherwise.
		boolean haveFlag = haveStorageMember(memberNums);
        
		if (haveFlag) {
        	String title = ResManager.loadKDString("将会删除以下维度成员及其生成的共享成员，是否继续删除？", "DimensionDisplayList_195",
        			"fi-bcm-formplugin",
	                new Object[0]);
        	openDimDelTip(tipShowDys, title, "delete_close");
        }	
        else {	
	        String title = ResManager.loadKDString("将会删除当前成员及其所有下级成员，每删除一个成员将会导致多维库维度成员重组2-3分钟，期间报表应用会卡顿，影响报表正常使用，请谨慎删除，确认是否删除？",
	            "DimensionDisplayList_75", "fi-bcm-formplugin", new Object[0]);
	        openDimDelTip(tipShowDys, title, "delete_close");
        }
    	
        // olapDataDelete runs straight after the dialog is shown, not from its close callback. The
        // share-entity path above returns before reaching this line.
        if (!olapCheck) {
            olapDataDelete();
        }
    }

    /**
     * Rows travel to the modal as the byte-serialized "msg" parameter. actionId is handed back in
     * the close callback to tell the delete paths apart.
     */
    protected void openDimDelTip(List<DynamicObject> tipShowDys, String title, String actionId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensiondeltip");
        parameter.setCaption(ResManager.loadKDString("删除操作确认", "DimensionDisplayList_193", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("msg", toByteSerialized(tipShowDys));
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    /**
     * 股权数据库存储引用检查
     */
    private boolean checkInvQueryB4DelMemb(Set<String> set, String entityId, String modelId) {

        if ("bcm_entitymembertree".equals(entityId)||"bcm_icmembertree".equals(entityId)) {
            Set<Long> idSet = set.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
            Set<Long> icids = idSet;
            QFilter modelQf = new QFilter("model", "=", Long.parseLong(modelId));
            QFilter statusQf = new QFilter("isdelete", "=", '0');
            if ("bcm_entitymembertree".equals(entityId)) {
                DynamicObjectCollection ids = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                        new QFilter[] { modelQf, new QFilter("id", "in", idSet) });
                Set<String> numbers = ids.stream().map(id -> id.getString("number")).collect(Collectors.toSet());
                DynamicObjectCollection ics = QueryServiceHelper.query("bcm_icmembertree", "id,number",
                        new QFilter[] { modelQf, new QFilter("number", "in", numbers) });
                icids = ics.stream().map(id -> id.getLong("id")).collect(Collectors.toSet());
            }
            QFilter shareQf = new QFilter("shareholder", "in", icids);
            QFilter inQf = new QFilter("investeecompany", "in", idSet);
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add(modelQf).add(statusQf).add(shareQf).or(inQf);
            if (QueryServiceHelper.exists("bcm_invrelation", qfBuilder.toArray())) {
                return true;
            }
        }
        return false;
    }
    
    // 检查是否被折算设置引用
    private int chkConvertDiffRef(Map<Long, String> idNameMap, String entityNum) {
    	QFBuilder range = new QFBuilder();
		range.and("model", "=", Long.valueOf(getModelId()));
		if ("Year".equals(entityNum)) {
			range.and("effective.effectiveyear", "in", idNameMap.keySet());
		} else if ("Period".equals(entityNum)) {
			range.and("effective.effectiveperiod", "in", idNameMap.keySet());
		} else {
			range.and("entryentity.memberid", "in", idNameMap.keySet());
		}
		String fields = "number,name,entryentity.memberid";
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_convertdiffentity", fields,
				range.toArray());
		if (CollectionUtils.isEmpty(dyns)) {
			return 0;
		}
		List<Map<String,String>> convertDiffs = dyns.stream().map(dyn -> {
			Map<String,String> data = new HashMap<>(4);
			data.put("number", dyn.getString("number"));
			data.put("name", dyn.getString("name"));
			// In the Year and Period branches memberid need not be a key of idNameMap, so
			// dimensionName can be null.
			data.put("dimensionName", idNameMap.get(dyn.getLong("entryentity.memberid")));
			data.put("formular", "");
			return data;
		}).collect(Collectors.toList());
		Map<String,List<Map<String,String>>> result = new HashMap<>(2);
		result.put("convertDiff", convertDiffs);
        getPageCache().put("convertDiff", SerializationUtils.toJsonString(result));
		return convertDiffs.size();
	}
    
    // 检查是否被折算设置引用
    private boolean chkRateDiffRef(Set<String> list, String entityNum, String modelId) {
    	QFBuilder range = new QFBuilder();
		range.and("model", "=", LongUtil.toLong(modelId));
		Set<String> dimensionSet = new HashSet<>(Arrays.asList("Year", "Period", "Entity"));
		if (dimensionSet.contains(entityNum)) {
			switch (entityNum) {
				case "Year":
					range.add("effective.effectiveyear", "in", LongUtil.toLongList(list));
					break;
				case "Period":
					range.add("effective.effectiveperiod", "in", LongUtil.toLongList(list));
					break;
				// Because of the contains check above, only Entity reaches this branch.
				default:
					range.add("entryentity.memberid", "in", LongUtil.toLongList(list));
					break;
			}
			// 检查是否有引用
			if (QueryServiceHelper.exists("bcm_specialrate", range.toArray()))
				return true;
		}
		// The builder is rebuilt so the special-rate filter does not carry over. Entity matches
		// org.id in this table rather than entryentity.memberid.
		range = new QFBuilder();
		range.and("model", "=", LongUtil.toLong(modelId));
		if ("Entity".equals(entityNum)) {
			range.add("org.id", "in", LongUtil.toLongList(list));
		} else if ("Year".equals(entityNum)) {
			range.add("effective.effectiveyear", "in", LongUtil.toLongList(list));
		} else if ("Period".equals(entityNum)) {
			range.add("effective.effectiveperiod", "in", LongUtil.toLongList(list));
		} else {
			range.and("entryentity.memberid", "in", LongUtil.toLongList(list));
		}
		return QueryServiceHelper.exists("bcm_userdefcvtformula", range.toArray());
	}

    private boolean inveLimTemplateRef(Set<String> list,String entityNum,String modelId){
        Map<String,String> dimKeys = new HashMap<>(16);
        dimKeys.put("Account","account");
        dimKeys.put("ChangeType","changetype");
        dimKeys.put("DataSort","datasource");
        dimKeys.put("MultiGAAP","multigaap");
        dimKeys.put("AuditTrail","audittrail");
        Map<String,String> userdefineMap2Nums = new HashMap<>();
        userdefineMap2Nums.put("dim1","userdefine1");
        userdefineMap2Nums.put("dim2","userdefine2");
        userdefineMap2Nums.put("dim3","userdefine3");
        userdefineMap2Nums.put("dim4","userdefine4");
        userdefineMap2Nums.put("dim5","userdefine5");
        userdefineMap2Nums.put("dim6","userdefine6");
        List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(this.getModelId());
        Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(this.getModelId());
        // Each user-defined dimension number is mapped through its internal dimN slot to its
        // userdefineN column. A dimension with no mapped slot gets a null column and is treated as
        // unreferenced.
        for (int i = 1; i <= userDefineds.size(); i++) {
            String userDefinedNumber = userDefineds.get(i - 1);
            dimKeys.put(userDefinedNumber, userdefineMap2Nums.get(numMapped.get(userDefinedNumber)));
        }
        // A dimension with no column in the template entry can never be referenced by an
        // elimination template.
        if(dimKeys.get(entityNum) == null){
            return false;
        }else {
            QFBuilder range = new QFBuilder();
            range.and("model","=",LongUtil.toLong(modelId));
            // Matches any template entry of this model whose column for the dimension holds one of
            // the given member ids.
            range.and("invelimtplentry." + dimKeys.get(entityNum),"in",ConvertUtil.convertListToLong(list));
            return QueryServiceHelper.exists("bcm_invelimtemplate",range.toArray()) ? true : false;
        }
    }

    private boolean haveStorageMember(List<String> memberNums){
        // An empty or null list never has storage members, so no query is made.
        if(CollectionUtils.isEmpty(memberNums)){
            return false;
        }
        QFBuilder range = new QFBuilder("model", "=", Long.valueOf(this.getModelId()));
        range.and("storagetype","=","3");
        range.and("number","in",memberNums);
        // The entity queried is the member form held in the page cache. Only members of this model
        // whose storage type is 3 match.
        return QueryServiceHelper.exists(this.getPageCache().get(memberformCacheKey), range.toArray());
    }


    /**
     * 校验当前删除的成员是否被汇率引用
     * 
     * @param memberIds
     * @return 被汇率引用返回 true，否则 false
     */
    private boolean checkExchangerateDelMemb(Set<String> memberIds, String dimensonNum, String modelId) {
        // 如果 维度不为为以下 四个维度，不应该存在引用
        List<String> dimensions = Arrays.asList("Year", "Period", "Currency", "Scenario");
        // Exchange rates refer only to Year, Period, Currency and Scenario members, so other
        // dimensions skip the query.
        if (!dimensions.contains(dimensonNum)) {
            return  false;
        }
        QFilter qModel = new QFilter("model", "=", Long.parseLong(modelId));
        QFilter qSourceId = new QFilter("source", "in", ConvertUtil.convertListToLong(memberIds));
        QFilter qTargetId = new QFilter("target", "in", ConvertUtil.convertListToLong(memberIds));
        // A member counts as referenced whether it appears as the source or as the target of a
        // rate.
        if (QueryServiceHelper.queryOne("bcm_exchagerate", "id", new QFilter[] {qModel, qSourceId}) != null
            || QueryServiceHelper.queryOne("bcm_exchagerate", "id", new QFilter[] {qModel, qTargetId}) != null) {
            return true;
        }
        return false;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被控制组织引用
     *
     * @param list
     * @return 被引用返回false 否则true
     */
    private boolean checkOrgReffedByCtlOrg(Set<String> list,String entityNum,String modelId){
        // Only Entity members can be control orgs; for any other dimension deletion is always
        // allowed.
        if("Entity".equals(entityNum)){
            Set<Long> ids = ConvertUtil.convertListToLong(list);
            TreeView treeView = this.getControl("cslschemetree");
            // The scheme is taken from the node focused in the scheme tree.
            Long schemeId = ConvertUtil.convertStrToLong(treeView.getTreeState().getFocusNodeId());
            QFilter[] filters = {
                    new QFilter("model","=", Long.valueOf(modelId)),
                    new QFilter("id","not in",ids),
                    new QFilter("cslscheme","=",schemeId)};
            Set<Long> ctrOrgs = new HashSet<>();
            DataSet ds = QueryServiceHelper.queryDataSet("checkOrgReffedByCtlOrg","bcm_entitymembertree","ctrlorg",filters,null);
            try {
                for (Row d : ds) {
                    Long ctrlorg = d.getLong("ctrlorg");
                    // A control org value of zero means the member has none, so it is not
                    // collected.
                    if (0 != ctrlorg.longValue()) {
                        ctrOrgs.add(ctrlorg);
                    }
                }
            } finally {
                // Closes the data set even when reading rows fails.
                if (ds != null) { ds.close(); }
            }
            // Keeps only control orgs that are themselves being deleted; an empty result means
            // none of them is still used as a control org, so deletion may proceed.
            ctrOrgs.retainAll(ids);
            return ctrOrgs.isEmpty();
        }
        return true;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被维度隐藏引用
     * 
     * @param memberIds
     * @return 被引用返回false 否则true
     */
    private boolean checkUserDefinedDelMemb(Set<String> memberIds, Long modelId) {
        String selectFields = "id,number,membermodel,ishide,hidedefaults";
        QFilter qHideDefaults = new QFilter("hidedefaults", "in", ConvertUtil.convertListToLong(memberIds).toArray());
        QFilter qModel = new QFilter("model", "=", modelId);
        QFilter[] qFilters = {qModel,qHideDefaults};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension", selectFields, qFilters);
        if(null != dynamicObject){
            if ("bcm_userdefinedmembertree".equals(dynamicObject.getString("membermodel")) ) {
                boolean isHide = (boolean) dynamicObject.get("ishide");
                Object hideDefaults = dynamicObject.get("hidedefaults");
                // Only the first dimension found whose hidden default is among the members is
                // checked, and it blocks deletion only if its member model is the user-defined
                // member tree and it is hidden.
                if (isHide && hideDefaults != "0") {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 校验是否可以删除 当前删除的成员 被报表数据预设引用
     *
     * @param memberIds
     * @return 引用 true
     */
    private boolean checkReportDefaultPageSetting(String entityName, Set<String> memberIds, Long modelId) {
        QFilter qModel = new QFilter("model", "=", modelId);
        DynamicObject[] schemes = BusinessDataServiceHelper.load("bcm_reportdata_custseting", "detail.dimension,detail.dimensionmember",
                new QFilter[]{qModel});
        Set<String> quotesIds = new HashSet<>(16);
        // With no preset settings in the model nothing can be referenced.
        if (schemes.length > 0) {

            for (DynamicObject scheme : schemes) {
                DynamicObjectCollection details = scheme.getDynamicObjectCollection("detail");
                for (final DynamicObject detail : details) {
                    final DynamicObject dimension = detail.getDynamicObject("dimension");
                    // Only details whose dimension uses the given member form are collected;
                    // member ids are compared as strings.
                    if (dimension != null && entityName.equals(dimension.getString("memberform"))) {
                        final String memberId = detail.getString("dimensionmember");
                        quotesIds.add(memberId);
                    }
                }
            }
            Set<String> intersectionSet = new HashSet<>(16);
            intersectionSet.addAll(memberIds);
            intersectionSet.retainAll(quotesIds);
            return intersectionSet.size() > 0;
        }
        return false;

    }

    private void olapDataDelete() {
    }


    /**
     * 组织视图的校验
     *
     * @param entityNumber
     * @param cslSchemeId
     * @param cslSchemeConsumer
     * @return 校验是否通过
     */
    private boolean checkCslSchemeOp(String entityNumber, String cslSchemeId, Consumer<DynamicObject> cslSchemeConsumer) {
        // The check applies only to the entity member tree in the CM app; in every other case it
        // passes.
        if (isCM() && "bcm_entitymembertree".equals(entityNumber)) {
            if (cslSchemeId == null) {
                getView().showTipNotification(
                        ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                return false;
            } else if (!QueryServiceHelper.exists("bcm_cslscheme", cslSchemeId)) {
                getView().showTipNotification(
                        ResManager.loadKDString("该组织视图已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_76",
                                "fi-bcm-formplugin", new Object[0]));
                return false;
            } else {
                DynamicObject cslScheme = BusinessDataServiceHelper.loadSingle(cslSchemeId, "bcm_cslscheme");
                // A scheme node whose node type is not 1 cannot be used, and the user is asked to
                // pick a view.
                if (cslScheme.getInt("nodetype") != 1) {
                    getView().showTipNotification(
                            ResManager.loadKDString("请选择组织视图。", "DimensionDisplayList_78", "fi-bcm-formplugin", new Object[0]));
                    return false;
                }
                if (cslSchemeConsumer != null) {
                    // A business exception from the extra check is shown as a tip and fails the
                    // check instead of propagating.
                    try {
                        cslSchemeConsumer.accept(cslScheme);
                    } catch (KDBizException ex) {
                        getView().showTipNotification(ex.getMessage());
                        return false;
                    }

                }
            }

        }
        return true;
    }

    private void addNew(String key) {
        // Members cannot be added under an exchange-rate scheme.
        if (checkIsRate()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("汇率组织视图不可新增成员。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            // Only the first selected member is used as the anchor for the new member.
            selectMemberId = selectMembers.get(0).toString();
        }
        String entityNumber = getPageCache().get(memberformCacheKey);
        String cslSchemeId = getPageCache().get("csltreenodeclick");
        // 选中成员和操作键可由组织视图校验改写
        String[] exchangeTemp = {selectMemberId, key};
        // A true result means the scheme check has already handled the request and the add must
        // stop; otherwise it may have rewritten the array slots, which are read back below.
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) {
            return;
        }
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];
        if(StringUtils.isEmpty(selectMemberId)){
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = getPageCache().get(dimensionCacheKey);
        if (key.equals("baritemaddsub")) {
            this.checkCtrlOrgNumber(dimensionID, selectMemberId);
        }
        // 校验当前成员是否允许新增下级或平级
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, getPageCache().get("KEY_MODEL_ID"))) {
            String message = "baritemaddsub".equals(key)
                    ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79",
                            "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80",
                            "fi-bcm-formplugin", new Object[0]);
            this.getView().showTipNotification(message);
            return;
        }
        String selectFields = "name,number,memberform,membermodel,model.id";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = {fdimenId};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
                selectFields, filters, "");
        // The dimension must resolve to exactly one record; otherwise the add silently stops.
        if (dcs == null || dcs.size() != 1) {
            return;
        }
        final String dimensionNumber = dcs.get(0).getString("number");
        final String dimensionName = dcs.get(0).getString("name");
        final String entityId = dcs.get(0).getString("membermodel");
        final String modelId = dcs.get(0).getString("model.id");
        this.DeleteSearchCache();
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        int selectIndex = 0;
        int[] selectIndexs = treeEntry.getSelectRows();
        if (selectIndexs != null && selectIndexs.length > 0) {
            // With several rows selected, the last one decides the position.
            selectIndex = selectIndexs[selectIndexs.length - 1];
        }
        // Row 0 is taken as the organisation root, and adding a sibling to it is refused. With no
        // selected row the index also stays 0, so a sibling add is refused then too.
        if ("Entity".equals(dimensionNumber) && selectIndex == 0
                && "baritemaddlevel".equals(key)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员！", "DimensionDisplayList_81",
                            "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)){
           List<String> memberNums = new ArrayList<String>(10);
            QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
            DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype",
                    new QFilter[] { qcf });
            if(data != null && !data.isEmpty()){
                data.forEach(oneData -> { memberNums.add(oneData.getString("number"));});
                // A leaf that already has multi-dimensional data cannot get children, because its
                // data sits on what would become a non-detail member.
                if(data.get(0).getBoolean("isleaf") && this.checkHasDataB4DelMemb(memberNums, dimensionNumber)){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82",
                                    "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }
        }
        DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
        action.setAppId(this.getView().getFormShowParameter().getAppId());
        String message = action.checkOpen(selectMemberId);
        if (!StringUtils.isEmpty(message)) {
            this.getView().showTipNotification(message);
            return;
        }
        // In the EB app, ChangeType members cannot be added when the model has that dimension.
        if (MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(modelId))
                && "ChangeType".equals(dimensionNumber)
                && ApplicationTypeEnum.EB == ModelUtil.queryApp(this.getView())) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该维度不能新增成员。", "DimensionDisplayList_83", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityId);
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("entityId", entityId);
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("actionName", key);
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        if ((isCM()||isRPT()) && "bcm_entitymembertree".equals(entityNumber)) {
            if(isRPT()){
                // In the RPT app the model's default scheme replaces the clicked tree node, so the
                // form always receives a scheme for entity members.
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);
        }
        showParameter.setCaption(String.format(
                ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]),
                dimensionName));
        selectFields = "level,number,issysmember,isleaf";
        fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
        filters = new QFilter[] { fdimenId };
        dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        // If the selected member cannot be read back as exactly one row, the form still opens, but
        // without the extra add check and without a level parameter.
        if (dcs != null && dcs.size() == 1) {
            DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "",
                    getPageCache().get("KEY_MODEL_ID"));
            message = daction.checkAddEnable(dcs.get(0).getString("number"), modelId, dimensionNumber,
                    entityId, key, dcs.get(0).getString("issysmember"), false);
            // For AuditTrail in the CM app, the general add check is overridden. Only a preset
            // leaf member blocks adding a child; every other case is allowed.
            if ("AuditTrail".equals(dimensionNumber) && this.isCM()) {
                if (key.equals("baritemaddsub") && dcs.get(0).getBoolean("isleaf")
                        && dcs.get(0).getBoolean("issysmember")) {
                    message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85",
                            "fi-bcm-formplugin", new Object[0]);
                } else {
                    message = "";
                }
            }
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }
            // The new member's level comes from the selected one: if the selected member is at
            // level 3, a child gets level 4 and a sibling gets level 3.
            int level = dcs.get(0).getInt("level");
            if ("baritemaddsub".equals(key)) {
                showParameter.setCustomParam("level", String.valueOf(level + 1));
            } else if ("baritemaddlevel".equals(key)) {
                showParameter.setCustomParam("level", String.valueOf(level));
            }
        }
        showParameter.setCustomParam("opType", "new");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // The member form reports back under the refresh key when it closes.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);

    }

    /**
     * 添加调整期间
     */
    private void addAdjustPeriod() {
        // Only one selected member is handled. Its id is used both for the lookup and as the
        // parent passed to the new form.
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree", "number,level",
                new QFilter[]{new QFilter("id", "=", selectMembers.get(0))});
        // Adjustment periods can be added only under a standard monthly period.
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            // 仅允许选择月度期间添加调整期。
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The "select" page cache entry holds the current dimension id. It is used for both the
        // caption and the custom parameters.
        String dimensionID = getPageCache().get(dimensionCacheKey);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString());
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID)));
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName", "baritemaddlevel");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("pageid", getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]),
                MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())));
        showParameter.setCustomParam("opType", "new");
        // The new member form gets the selected period's level, so the new member is created
        // relative to that level.
        showParameter.setCustomParam("level", period.getString("level"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Closing the form triggers the memresearch callback so the member list can be reloaded.
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }


    /**
     * 添加维度成员数据还得判断方案
     *
     * @param entityNumber：编码
     * @param cslSchemeId：方案id
     * @param exchangeTemp：列表为空时回填根节点id和新增操作
     */
    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp) {
        // Returns true only when checkCslSchemeOp returns false. The callback may fill
        // exchangeTemp, which needs at least two slots.
        return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            // Only an empty grid gets a target. It is the root member numbered "Entity" in this
            // model, with index 0 holding its id and index 1 the add-sub action.
            if (dyc == null || dyc.size() == 0) {
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", getModelId());
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
                // If no root exists, exchangeTemp stays as the caller passed it.
                if (root != null) {
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }


    /**
     * 检查内部公司和本公司成员是否被引用
     */
    private boolean checkicmquote(List<String> nums, String entityNum) {
        QFilter qf2 = new QFilter("number", "in", nums);
        QFilter qf3 = new QFilter("model", "=", getModelId());
        // Both member trees are filtered by the same numbers within the current model.
        DynamicObjectCollection icEntites = QueryServiceHelper.query("bcm_icmembertree", "id,name", new QFilter[]{qf2, qf3});
        DynamicObjectCollection mcEntites = QueryServiceHelper.query("bcm_mycompanymembertree", "id,name", new QFilter[]{qf2, qf3});
        Map<Long, String> idNameMap1 = new HashMap<>(16);
        Map<Long, String> idNameMap2 = new HashMap<>(16);
        boolean icFlag = false;
        boolean mcFlag = false;
        // Company members are checked only when an internal company member matches. Without one
        // the result is false.
        if (!CollectionUtils.isEmpty(icEntites)) {
            icEntites.forEach(dy -> {
                idNameMap1.put(dy.getLong("id"), dy.getString("name"));
            });
            if (!CollectionUtils.isEmpty(mcEntites)) {
                mcEntites.forEach(dy -> {
                    idNameMap2.put(dy.getLong("id"), dy.getString("name"));
                });
            }
            // clear=false lets the internal and own company results merge into the same cache
            // entries.
            icFlag = getQuoteResult(idNameMap1, nums, entityNum, false);
            mcFlag = getQuoteResult(idNameMap2, nums, entityNum, false);
        }
        return icFlag || mcFlag;
    }

    /**
     * 校验成员是否被报表模板、折算差异或折算设置引用
     */
    private boolean getQuoteResult(Map<Long, String> idNameMap, List<String> nums, String dimensionNum, boolean clear) {
        // Pass clear=true to drop earlier results. Otherwise this call's references are merged
        // into what is already cached.
        if (clear) {
            clearQuotePageCache();
        }
        // All three checks always run, even if one already found a reference, so that each fills
        // its own page cache entry.
        int templateSize = checkTemplateQuote(idNameMap);
        int convertDiffSize = chkConvertDiffRef(idNameMap, dimensionNum);
        int convertSize = checkConvertQuote(idNameMap, nums, dimensionNum);
        if ((templateSize + convertDiffSize + convertSize) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 校验成员是否被特殊汇率或自定义折算公式引用
     */
    private int checkConvertQuote(Map<Long, String> idNameMap, List<String> nums, String dimensionNum) {
        int size = 0;
        Set<Long> list = idNameMap.keySet();
        List<Long> specialRateIds = new ArrayList<>();
        List<Long> formulaIds = new ArrayList<>();
        Set<String> dimensionSet = new HashSet<>(Arrays.asList(new String[]{"Year", "Period", "Entity", "Scenario"}));
        // Each member id gets two separate existence queries, so the cost grows with the number of
        // members. size is only a 0/1 flag, not a count.
        for (Iterator<Long> it = list.iterator(); it.hasNext(); ) {
            QFBuilder specialRateRange = new QFBuilder();
            QFBuilder formulaRange = new QFBuilder();
            specialRateRange.and("model", "=", getModelId());
            formulaRange.and("model", "=", getModelId());
            Long id = it.next();
            // Year, Period and Scenario are matched on their own fields. Entity falls to default
            // and uses entryentity.memberid, the same as any dimension outside the set.
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        specialRateRange.add("effective.effectiveyear", "=", id);
                        break;
                    case "Period":
                        specialRateRange.add("effective.effectiveperiod", "=", id);
                        break;
                    case "Scenario":
                        specialRateRange.add("scenario", "=", id);
                        break;
                    default:
                        specialRateRange.add("entryentity.memberid", "=", id);
                }
            } else {
                specialRateRange.add("entryentity.memberid", "=", id);
            }
            boolean specialRateFlag = QueryServiceHelper.exists("bcm_specialrate", specialRateRange.toArray());
            if (specialRateFlag) {
                specialRateIds.add(id);
                size = 1;
            }
            if (dimensionSet.contains(dimensionNum)) {
                switch (dimensionNum) {
                    case "Year":
                        formulaRange.add("effective.effectiveyear", "=", id);
                        break;
                    case "Period":
                        formulaRange.add("effective.effectiveperiod", "=", id);
                        break;
                    case "Scenario":
                        formulaRange.add("scenario", "=", id);
                        break;
                    default:
                        formulaRange.add("entryentity.memberid", "=", id);
                }
            } else {
                formulaRange.add("entryentity.memberid", "=", id);
            }
            boolean userDefcvtformulaFlag = QueryServiceHelper.exists("bcm_userdefcvtformula", formulaRange.toArray());
            if (userDefcvtformulaFlag) {
                formulaIds.add(id);
                size = 1;
            }
        }
        List<Map<String, String>> specialList = new ArrayList<>();
        List<Map<String, String>> formulaList = new ArrayList<>();
        // One data map is shared. When both special rates and formulas match, the formula list's
        // map also carries specialName, and it replaces the special list under "convert".
        Map<String, String> data = new HashMap<>(2);
        Map<String, List<Map<String, String>>> convertMap = new HashMap<>(2);
        if (specialRateIds.size() != 0) {
            List<String> dataList = new ArrayList<>();
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("id", "in", specialRateIds));
            qf.add(new QFilter("model", "=", getModelId()));
            // Names are read from the member tree of dimensionNum, so the ids must belong to that
            // dimension in the current model.
            DynamicObjectCollection specialNameResult = QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum), "name", qf.toArray());


            // map/collect is used only to fill dataList. Its result is discarded, and
            // dataList.toString() stores the names as "[a, b]".
            specialNameResult.stream().map(result -> {
                dataList.add(result.getString("name"));
                return dataList;
            }).collect(Collectors.toList());
            data.put("specialName", dataList.toString());
            specialList.add(data);
            convertMap.put("convert", specialList);
            getPageCache().put("convertSetting", SerializationUtils.toJsonString(convertMap));
        }
        if (formulaIds.size() != 0) {
            List<String> dataList = new ArrayList<>();
            QFBuilder qf = new QFBuilder();
            qf.add(new QFilter("id", "in", formulaIds));
            qf.add(new QFilter("model", "=", getModelId()));
            DynamicObjectCollection formulaNameResult = QueryServiceHelper.query(SysDimensionEnum.getMemberTreemodelByNumber(dimensionNum), "name", qf.toArray());
            formulaNameResult.stream().map(result -> {
                dataList.add(result.getString("name"));
                return dataList;
            }).collect(Collectors.toList());
            data.put("formulaName", dataList.toString());
            formulaList.add(data);
            convertMap.put("convert", formulaList);
            getPageCache().put("convertSetting", SerializationUtils.toJsonString(convertMap));
        }
        return size;
    }

    /**
     * Clears every cached reference result that getQuoteResult and its checks write to or read
     * from.
     */
    private void clearQuotePageCache() {
        getPageCache().remove("reportTemplate");
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }


    /**
     * 校验成员是否被报表模板引用
     *
     * @param idNameMap
     * @return
     */
    private int checkTemplateQuote(Map<Long, String> idNameMap) {
        Set<Long> list = idNameMap.keySet();
        String fields = "id,number,name,";
        String colIdStr = "areapositionentry.colmembdetail.colmembid";
        String rowIdStr = "areapositionentry.rowmembdetail.rowmembid";
        String pageIdStr = "pagemembentry.pagemembid,pagemembentry.membbound";
        String pageId = "pagemembentry.pagemembid";
        String viewIdStr = "viewpointmembentry.viewmembid";
        String filterDimIdStr = "filtermembentry.filtermembid,filtermembentry.filtermemproperty";
        DynamicObjectCollection colDyns = QueryServiceHelper.query("bcm_templateentity", fields + colIdStr, new QFilter[]{new QFilter(colIdStr, "in", list.toArray())});
        DynamicObjectCollection rowDyns = QueryServiceHelper.query("bcm_templateentity", fields + rowIdStr, new QFilter[]{new QFilter(rowIdStr, "in", list.toArray())});
        DynamicObjectCollection pageDyns = QueryServiceHelper.query("bcm_templateentity", fields + pageIdStr, new QFilter[]{new QFilter(pageId, "in", list.toArray())});
        DynamicObjectCollection viewDyns = QueryServiceHelper.query("bcm_templateentity", fields + viewIdStr, new QFilter[]{new QFilter(viewIdStr, "in", list.toArray())});
        DynamicObjectCollection filterDimDyns = QueryServiceHelper.query("bcm_templateentity", fields + filterDimIdStr, new QFilter[]{new QFilter("filtermembentry.filtermembid", "in", list.toArray())});
        // Sums the rows of all five queries, so one template matching on several axes counts more
        // than once. Any positive value means the members are referenced.
        int size = (null == colDyns ? 0 : colDyns.size())
                + (null == rowDyns ? 0 : rowDyns.size())
                + (null == pageDyns ? 0 : pageDyns.size())
                + (null == viewDyns ? 0 : viewDyns.size())
                + (null == filterDimDyns ? 0 : filterDimDyns.size());
        if (size > 0) {
            Map<String, List<Map<String, String>>> reportMap = new HashMap<>(4);
            Map<String, List<Map<String, String>>> cacheMap = new HashMap<>(4);
            // Existing reportTemplate entries are merged in, not replaced. Repeated calls with
            // clear=false add to one cached result.
            if (getPageCache().get("reportTemplate") != null) {
                cacheMap = (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(getPageCache().get("reportTemplate"), Map.class);
            }

            // Only col, view and filter skip empty results. row and page keys are written whenever
            // the query result is non-null, even with no rows.
            if (!CollectionUtils.isEmpty(colDyns) || (null != cacheMap.get("col"))) {
                List<Map<String, String>> cols = new ArrayList<>(10);
                reportMap.put("col", cols);
                if (cacheMap.get("col") != null) {
                    cols.addAll(cacheMap.get("col"));
                }

                if (null != colDyns) {
                    fillReportItems(idNameMap, colDyns, cols, colIdStr);
                }

            }
            if (null != rowDyns || (null != cacheMap.get("row"))) {
                List<Map<String, String>> rows = new ArrayList<>(10);
                reportMap.put("row", rows);

                if (cacheMap.get("row") != null) {
                    rows.addAll(cacheMap.get("row"));
                }
                if (null != rowDyns) {
                    fillReportItems(idNameMap, rowDyns, rows, rowIdStr);
                }
            }
            if (null != pageDyns || (null != cacheMap.get("page"))) {
                List<Map<String, String>> pages = new ArrayList<>(10);
                reportMap.put("page", pages);
                if (cacheMap.get("page") != null) {
                    pages.addAll(cacheMap.get("page"));
                }
                if (null != pageDyns) {
                    fillReportItems(idNameMap, pageDyns, pages, pageId);
                }
            }
            if ((null != viewDyns && !CollectionUtils.isEmpty(viewDyns)) || (null != cacheMap.get("view"))) {
                List<Map<String, String>> views = new ArrayList<>(10);
                reportMap.put("view", views);
                if (cacheMap.get("view") != null) {
                    views.addAll(cacheMap.get("view"));
                }
                if (null != viewDyns && !CollectionUtils.isEmpty(viewDyns)) {
                    fillReportItems(idNameMap, viewDyns, views, viewIdStr);
                }
            }
            if ((null != filterDimDyns && !CollectionUtils.isEmpty(filterDimDyns)) || (null != cacheMap.get("filter"))) {
                List<Map<String, String>> filters = new ArrayList<>(10);
                reportMap.put("filter", filters);
                if (cacheMap.get("filter") != null) {
                    filters.addAll(cacheMap.get("filter"));
                }
                if (null != filterDimDyns && !CollectionUtils.isEmpty(filterDimDyns)) {
                    fillReportItems(idNameMap, filterDimDyns, filters, "filtermembentry.filtermembid");
                }
            }
            getPageCache().put("reportTemplate", SerializationUtils.toJsonString(reportMap));
        }
        return size;
    }

    /**
     * 填充报表模板引用项
     *
     * @param idNameMap
     * @param dyns
     * @param cols
     * @param field
     */
    private void fillReportItems(Map<Long, String> idNameMap, DynamicObjectCollection dyns, List<Map<String, String>> cols, String field) {
        dyns.forEach(dyn -> {
            Map<String, String> map = new HashMap<>(4);
            map.put("number", dyn.getString("number"));
            map.put("name", dyn.getString("name"));
            // "dimension" is the member's name, looked up by the id read from field. A missing key
            // puts null.
            map.put("dimension", idNameMap.get(dyn.get(field)));
            cols.add(map);
        });
    }

    /**
     * 显示成员权限分配，类型选择规则：体系id、维度id、实体方案（实体维度有参）
     */
    protected void showMemberPermView() {
        ListShowParameter param = new ListShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setFormId("bcm_memberperm_view");
        param.setBillFormId("bcm_memberperm");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID", modelId);
        param.setCustomParam("dimensionId", getPageCache().get(dimensionCacheKey));
        String entityName = getPageCache().get(memberformCacheKey);
        // A scheme is passed only for the entity member tree. Other dimensions open the view
        // without cslscheme.
        if (entityName.equals("bcm_entitymembertree")) {
            if (isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                // CM uses the focused node of the scheme tree, and no scheme is passed when
                // nothing is focused.
                String schemeId = treeView.getTreeState().getFocusNodeId();
                if (!Objects.isNull(schemeId)) {
                    param.setCustomParam("cslscheme", schemeId);
                }
            } else if (isRPT()) {
                // 获取实体默认方案
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        this.getView().showForm(param);
    }

    private void refreshMembers() {
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        // The multi-row selection is kept only for an introducesynchro refresh. Other refreshes
        // just restore the focused row index taken below.
        int[] selectRows = null;
        if ("introducesynchro".equals(getPageCache().get("introducesynchro"))) {
            selectRows = tEntry.getSelectRows();
        }
        // The focused row index, not the member, is restored. If rows shift after the reload, a
        // different member may end up focused.
        int fo = this.getModel().getEntryCurrentRowIndex("treeentryentity");
        // keepTree stays "true" while the grid is rebuilt and expanded, and is set back to "false"
        // only after expandOne.
        getPageCache().put("keepTree", "true");
        // Expanded nodes are known by row id, which does not survive the reload below. They are
        // mapped to memberid here so they can be found again once the tree is rebuilt.
        List<String> exids = (List<String>) tEntry.getExpandNodes();
        List<String> exmemberids = new ArrayList<>(10);
        DynamicObjectCollection objs = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject obj : objs) {
            String id = obj.getString("id");
            if (exids != null && exids.contains(id)) {
                exmemberids.add(obj.getString("memberid"));
            }
        }
        TreeView tree = (TreeView) this.getView().getControl("treeviewap");
        String nodeID = getPageCache().get(dimensionCacheKey);
        // Re-clicking the current dimension node reloads treeentryentity from scratch, so the
        // entry rows must be read again after this call.
        tree.treeNodeClick("root", nodeID);
        List<Integer> exrow = new ArrayList<>(0);
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl("treeentryentity");
        List<String> ids = new ArrayList<>(exmemberids);
        // Expands saved members one per pass. Loading children inserts rows and shifts indexes, so
        // each pass re-reads the entries and stops after the first match. The loop ends when every
        // id is expanded or none of the rest is on screen.
        while (ids.size() > 0) {
            List<Integer> unleafRows = new ArrayList<>(0);
            objs = this.getModel().getEntryEntity("treeentryentity");
            for (int i = 0; i < objs.size(); i++) {
                if (ids.contains(objs.get(i).getString("memberid"))) {
                    unleafRows.add(i);
                    ids.remove(objs.get(i).getString("memberid"));
                    break;
                }
            }
            if (unleafRows.size() == 0) {
                break;
            }
            for (Integer rid : unleafRows) {
                Map<String, Object> map = new HashMap<>(16);
                map.put("rowkey", rid);
                map.put("id", objs.get(rid).get("id"));
                treeEntry.loadChildrenData(map);
                exrow.add(rid);
            }
        }

        int[] exrowarr = new int[exrow.size()];
        for (int i = 0; i < exrowarr.length; i++) {
            exrowarr[i] = exrow.get(i);
        }
        // Collapse everything first so that only the rows expanded above are open, in the order
        // they were loaded.
        treeEntry.setCollapse(true);
        treeEntry.expandOne(exrowarr);
        getPageCache().put("keepTree", "false");

        //剪切、粘贴置灰
        DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
        if (dyc.isEmpty()) {
            getView().setEnable(false, new String[]{"baritemcut"});
            getView().setEnable(false, new String[]{"baritempaste"});
        } else {
            // With no selection the first row decides whether cut and paste stay enabled.
            int index = tEntry.getSelectRows().length == 0 ? 0 : tEntry.getSelectRows()[0];
            DynamicObject selectDynamicObject = dyc.get(index);
            // Members with storagetype 3 cannot be cut or pasted. Other values leave the buttons
            // as they were.
            if (selectDynamicObject.getInt("storagetype") == 3) {
                getView().setEnable(false, new String[]{"baritemcut"});
                getView().setEnable(false, new String[]{"baritempaste"});
            }
        }

        tEntry.selectRows(fo);

        // The flag is removed after use, so the saved selection is restored only once.
        if ("introducesynchro".equals(getPageCache().get("introducesynchro"))) {
            getPageCache().remove("introducesynchro");
            if (selectRows != null && selectRows.length > 0) {
                tEntry.selectRows(selectRows, selectRows[0]);
            } else {
                tEntry.selectRows(fo);
            }
        }
        refreshButtonOnCurrentRow();
    }

    /**
     * E is the value passed to searchDimension when the tree is rebuilt after an edit, member
     * change or share deletion.
     */
    public enum EnumTime {
        A,//不做任何初始化
        B,//需要进行初始化第一次打开窗口
        C,//系统进行加载树读后台数据
        D,//系统进行加载过程但不读后台数据
        E
    }

	private DynamicObject getSelectMember() {
		TreeEntryGrid treeEntry = getControl("treeentryentity");
		// With no grid selection this stays 0, so the first row is returned whenever the grid has
		// rows.
		int selectIndex = 0;
		int[] selectIndexs = treeEntry.getSelectRows();
		if (selectIndexs != null && selectIndexs.length > 0) {
			// With several rows selected, only the last selected index is used.
			selectIndex = selectIndexs[selectIndexs.length - 1];
		}
		if (selectIndex < 0) {
			return null;
		}
		DynamicObjectCollection dyc = getModel().getEntryEntity("treeentryentity");
		if (null != dyc && !dyc.isEmpty() && dyc.size() > selectIndex) {
			return dyc.get(selectIndex);
		}
		return null;
	}
	private List<DynamicObject> getEntrySeleteDatas(String entryKey) {
		TreeEntryGrid grid = getControl(entryKey);
		List<DynamicObject> rows = new ArrayList<>();
		for (int row : grid.getSelectRows()) {
			rows.add(getModel().getEntryRowEntity(entryKey, row));
		}
		return rows;
	}
	private List<Long> getSelectMembers() {
		IDataModel model = getModel();
		// Intercompany members are listed in the bill list, so their ids come from its selected
		// primary keys. All other dimensions read the id of each selected tree grid row.
		if ("bcm_icmembertree".equals(getPageCache().get(memberformCacheKey))) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if (CollectionUtils.isEmpty(selectedRows)) {
				return new ArrayList<>(10);
			}
			return selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());
		}
		TreeEntryGrid control = getControl("treeentryentity");
		int[] selectRows = control.getSelectRows();
		// An empty list comes back when nothing is selected or the grid holds no rows.
		if (selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
			return new ArrayList<>(10);
		}
		return Arrays.stream(selectRows)
				.mapToLong(index -> model.getEntryRowEntity("treeentryentity", index).getLong("id"))
				.boxed()
				.collect(Collectors.toList());
	}
	/**
	 * Looks up the members by number in the current model. It drops from OLAP only those whose
	 * model report type is not "9" and whose parent is not ICOEntity. If none qualify, it returns
	 * before deleting any database rows, even for members that matched.
	 */
	private void deleteAdditionalMember(String dimNum, String entityMember, Set<String> memNums) {
		String modelId = this.<String> getPageCache().get("KEY_MODEL_ID");
		String modelNum = this.<String> getPageCache().get("modelNum");
		String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

		Set<String> ids = new HashSet<>(16);
		Set<Long> memberIds = new HashSet<>(16);
		QFBuilder qf = new QFBuilder("model", "=", LongUtil.toLong(modelId));
		qf.add("number", "in", memNums);
		DynamicObjectCollection members = QueryServiceHelper.query(entityNumber,
				"id, number, member.id,model.reporttype, aggoprt, parent.number", qf.toArray());
		Set<String> exitsNumber = Sets.newHashSet();
		for (DynamicObject member : members) {
			ids.add(member.getString("id"));
			memberIds.add(member.getLong("member.id"));
			if (!member.getString("model.reporttype").equals("9")
					&& !"ICOEntity".equals(member.getString("parent.number"))) {
				exitsNumber.add(member.getString("number"));
			}
		}

		if (exitsNumber.isEmpty()) {
			return;
		}

		// OLAP members are dropped before the member rows are deleted, while the rows still exist.
		OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, exitsNumber);

		BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityNumber), ids.toArray());
		BusinessDataWriter.delete(MetadataServiceHelper.getDataEntityType(entityMember), memberIds.toArray());
	}

	/**
	 * Deletes task status rows of the current model for the given entity ids.
	 */
	private void deleteTaskStatus(Set<String> orgids) {
		String modelId = this.<String> getPageCache().get("KEY_MODEL_ID");
		 QFilter qf4Model = new QFilter("model", "=", LongUtil.toLong(modelId));
		 QFilter qf4Org = new QFilter("entity", "in", LongUtil.toLongList(orgids));
		 DeleteServiceHelper.delete("bcm_taskstatus",new QFilter[]{ qf4Model,qf4Org });
	}

	@Override
	public String getBizEntityNumber() {
		return "bcm_dimension";
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		String appNum = ModelUtil.queryApp(getView()).getAppnum();
		if ("delete_comfirm_share".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult()))
		{
			String entityId = getPageCache().get(memberformCacheKey);
			String dimensionID = getPageCache().get(dimensionCacheKey);
			Set<String> deleteTreeMember = new HashSet<>(16);
			Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityId, dimensionID,getPageCache().get("KEY_MODEL_ID"));
			Set<String> setchild = new HashSet<>(16);
			// The page cache holds the selected node ids as a JSON list. Each one is expanded into
			// its child copies across the whole tree map.
			List<Long> nodeIds = (List<Long>) SerializationUtils.fromJsonString(getPageCache().get("currentSelectMember"), List.class);
			nodeIds.forEach(nodeId -> setchild.addAll(QueryTreenodeHelper
					.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>())));
			Set<String> setParent = new HashSet<>(16);
			// All database changes for the shared-node delete run in one transaction. Any
			// Throwable marks it for rollback and is rethrown as a KDBizException carrying only
			// the original message.
			try(TXHandle tx = TX.required("bcm_delete_comfirm_share")){
				try {
					String modelNum = this.<String> getPageCache().get("modelNum");
					String dimNum = this.<String> getPageCache().get("dimensionNum");
					Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
					List<String> opDescriotions = new ArrayList<>(10);
					// For each node, its whole subtree is queued for deletion, its parent id is
					// kept for the leaf update, and its aggregation factor is grouped under the
					// parent number.
					for (String s : setchild) {
						deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
						DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityId,
								"id,number,name,parent.id,parent.number,aggoprt");
						opDescriotions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s", "DimensionDisplayList_93", "fi-bcm-formplugin", new Object[0]),
								current.getString("number"), current.getString("name")));
						setParent.add(current.getString("parent.id"));
						String parentNumber = current.getString("parent.number");
						// Derived OLAP members are dropped only for the entity member tree, and
						// never in the BGBD application.
						if ("bcm_entitymembertree".equals(entityId) && !appNum.equals(ApplicationTypeEnum.BGBD.appnum)){
							// The cached value compared here is the same entry that is parsed
							// above as a JSON list of node ids, so it is compared as a whole
							// string, not element by element.
							if (s.equals(getPageCache().get("currentSelectMember"))) {//联查节点与当前节点相等则删除
								OlapServiceHelper.dropDimensionMemberForce(modelNum, dimNum, OlapPresetHelper.getDeriveNum(current, parentNumber));
							}
						}
						int aggOprt = current.getInt("aggoprt");
						multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
					}

					// Each description is wrapped in the success template and written as one batch
					// before the rows are actually deleted.
					if (opDescriotions.size() > 0) {
						opDescriotions = opDescriotions.stream()
								.map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]), desc))
								.collect(Collectors.toList());
						OperationLogUtil.batchWriteOperationLog(getView(),
								ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriotions,
								getModelId());
					}
					// 删除的成员类型联查带出科目部分删除
					deleteAccountpart(deleteTreeMember.toArray());

					// 新增维度变更操作日志
					addDimensionChangeLog(deleteTreeMember);

					DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(),deleteTreeMember.toArray());

					// Parents are updated only after their children are deleted, so a parent left
					// with no children can be marked as a leaf. A null parent id is skipped.
					for (String s : setParent) {
						if (s != null) {
							UpdateParentIsLeafByParent(Long.parseLong(s), entityId);
						}
					}
					// Aggregation factors are dropped last, one group per parent number.
					OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
				}catch (Throwable e){
					tx.markRollback();
					throw new KDBizException(e.getMessage());
				}
			}

			// Runs only after the transaction closes. It clears search results, rebuilds the
			// dimension tree and reloads members.
			DeleteSearchCache();
			TreeView tree = (TreeView) getView().getControl("treeviewap");
			tree.deleteAllNodes();
			searchDimension(DimensionDisplayList.EnumTime.E,null);
			refreshMembers();
		} else if ("dimensionDeleteCallBack".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
		} else if ("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			// Long.parseLong below throws if any of these cache entries is missing.
			String cutMemberId = this.<String> getPageCache().get("cutmember");
			String selectedPasteId = this.<String> getPageCache().get("selectedpasteId");
			String cutMemberParentId = this.<String> getPageCache().get("cutMemberParentId");
			String memberFormKey = this.<String> getPageCache().get(memberformCacheKey);

			// 增加成员粘贴操作日志
			SaveDimMemberHelper.savePasteMemberOperateLog(memberFormKey, Long.parseLong(cutMemberId),
					Long.parseLong(selectedPasteId), getUserId());
			writePasteOpLog(Long.parseLong(cutMemberId), Long.parseLong(selectedPasteId), memberFormKey);//生成日志
			// The logs above are written before the paste itself is applied.
			pasteUpdate();
			// The cut state is cleared so a later paste cannot reuse the same member.
			getPageCache().put("cutmember", null);
			getPageCache().put("cutMemberParentId", null);
			getPageCache().put("allcutmember", null);
			DeleteSearchCache();
			refreshMembers();
			String nodeID = this.<String> getPageCache().get(dimensionCacheKey);
			TreeView tree = (TreeView) getView().getControl("treeviewap");
			tree.treeNodeClick("root", nodeID);
			String entityId = this.<String> getPageCache().get(memberformCacheKey);
			long modelId = Long.parseLong(this.<String> getPageCache().get("KEY_MODEL_ID"));
			long dimensionId = Long.parseLong(this.<String> getPageCache().get(dimensionCacheKey));
			// After the move, the shared node structure is resynced, and the old parent's shared
			// copies get their leaf flag updated.
			ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionId);
			updateShareIsLeaf(modelId,entityId,LongUtil.toLong(cutMemberParentId));
		}else if ("barsycnbymember".equals(callBackId)) {
			if(MessageBoxResult.Cancel.equals(mbce.getResult())){
				return;
			}

			// Only Yes starts the sync. Any result other than Cancel or Yes does nothing. This
			// branch repairs only the selected parents, and the leaf variant below passes true to
			// repair all.
			if(MessageBoxResult.Yes.equals(mbce.getResult())){
				repairMemberAggFactor(false);
			}
		}
		else if ("barsycnbymemberleaf".equals(callBackId)) {
			if(MessageBoxResult.Cancel.equals(mbce.getResult())){
				return;
			}

			if(MessageBoxResult.Yes.equals(mbce.getResult())){
				repairMemberAggFactor(true);
			}
		}
		else if ("addnewdim_confirm_two".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
			// When the model fails this check, a tip says custom dimensions in one system may not
			// exceed 6. Otherwise the add form opens modally and reports back through
			// dimenRefreshKey.
			if (DimensionUtil.isViable(this.<String> getPageCache().get("KEY_MODEL_ID"))) {

				BaseShowParameter showParameter = new BaseShowParameter();
				showParameter.setCustomParam("KEY_MODEL_ID", this.<String> getPageCache().get("KEY_MODEL_ID"));
				showParameter.setFormId("bcm_dimension");
				CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setStatus(OperationStatus.ADDNEW);
				showParameter.setCaption(
						ResManager.loadKDString("自定义维度-新增", "DimensionDisplayList_99", "fi-bcm-formplugin", new Object[0]));
				this.getView().showForm(showParameter);

			} else {
				getView().showTipNotification(ResManager.loadKDString("同体系内的自定义维度数不能大于6个!",
						"DimensionDisplayList_101", "fi-bcm-formplugin", new Object[0]));
			}

		}
		else if ("delete_checksuperiors".equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())){
			List<Long> selectMembers = getSelectMembers();
			String dimensionID = this.<String> getPageCache().get(dimensionCacheKey);
			long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
			afterchecksuperiors(!ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck"),dimensionID,selectMembers);
		}
	}

	private String getDimensionName() {
		String dimensionID = this.<String> getPageCache().get(dimensionCacheKey);
		String selectFields = "name";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		// An empty name is returned unless exactly one dimension row matches. writePasteOpLog then
		// skips logging.
		if (dcs != null && dcs.size() == 1) {
			return dcs.get(0).getString("name");
		} else {
			return StringUtils.getEmpty();
		}
	}

	protected void writePasteOpLog(Long sourMemberId, Long targetMemberId, String entityId) {
		String dimensionName = getDimensionName();
		if (StringUtils.isNotEmpty(dimensionName)) {
			DynamicObject sourceDataEntity = BusinessDataServiceHelper.loadSingle(sourMemberId, entityId);
			DynamicObject targetDataEntity = BusinessDataServiceHelper.loadSingle(targetMemberId, entityId);
			String opName = String.format("%s", OpItemEnum.PASTE.getName());
			String logs = String.format(ResManager.loadKDString("%1$s %2$s%3$s到%4$s %5$s下级,%6$s%7$s",
					"DimensionDisplayList_189",
					"fi-bcm-formplugin", new Object[0]),
					sourceDataEntity.getString("number"),
					sourceDataEntity.getString("name"),
					OpItemEnum.PASTE.getName(),
					targetDataEntity.getString("number"),
					targetDataEntity.getString("name"),
					OpItemEnum.PASTE.getName(),
					ResultStatusEnum.SUCCESS.getName());
			writeLog(opName, logs);
		}
	}

	private void repairMemberAggFactor(boolean isAll) {
		DynamicObject dim = this.getSelectDimensionDynamicObject();
		String dimmun = null;
		if (dim != null) {
			dimmun = dim.getString("number");
		}
		List<Long> parentids = new ArrayList<Long>(10);
		StringBuilder sb = new StringBuilder();
		// The intercompany dimension takes every selected bill list row and joins their names with
		// spaces. Other dimensions use the single grid selection, so the list can be empty.
		if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimmun)) {
			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			selectedRows.forEach(s -> {
				parentids.add(Long.parseLong(s.getPrimaryKeyValue().toString()));
				sb.append(s.getName());
				sb.append(' ');
			});
		} else {
			DynamicObject member = getSelectMember();
			if (member != null) {
				parentids.add(member.getLong("id"));
				sb.append(member.getString("name"));
			}
		}
		try {
			this.getView().showLoading(
					new LocaleString(ResManager.loadKDString("同步中。。。", "DimensionDisplayList_102", "fi-bcm-formplugin", new Object[0])));
			String modelNumber = (((DynamicObject) getModel().getValue("model")).getString("number"));
			DynamicComputingServiceHelper.repairModelByParents(modelNumber, dimmun, isAll, parentids);
			sb.append(ResManager.loadKDString("同步成功。","DimensionDisplayList_103","fi-bcm-formplugin",new Object[0]));
			getView().showSuccessNotification(sb.toString());
			String log = ResManager.loadKDString("同步动态计算成功", "DimensionDisplayList_104", "fi-bcm-formplugin", new Object[0]);
			OperationLogUtil.writeOperationLog(this.getView(), getOperationSynchronousDynamicComputing(), log, getModelId());
		} finally {
			// The loading mask is hidden even when the repair call throws.
			this.getView().hideLoading();
		}
	}

	// 删除
	private void deleteMember(String appNum) {
		// The page cache holds the selected tree-node ids as a JSON list of strings. They are used
		// both as ids of entityNumber rows and, further down, as the entity keys of the relation
		// tables.
		List<String> ls = (List<String>) SerializationUtils.fromJsonString(getPageCache().get("alldimmember"), List.class);
		List<String> ls2 = new ArrayList<>();
		Set<String> setnumber = new HashSet<>(16);
		// 需要从特殊实体中删除的number
		Set<String> accountNumber = new HashSet<>(16);
		String modelNum = getPageCache().get("modelNum");
		String dimNum = getPageCache().get("dimensionNum");
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelId = getPageCache().get("KEY_MODEL_ID");

		// Everything up to the tree refresh runs in one transaction. Any Throwable marks it for
		// rollback and is rethrown as KDBizException carrying only the message, so the UI refresh
		// after this block runs only on success.
		try (TXHandle tx = TX.required()) {
			try {
				// 获取成员
				String entityNumber = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

				// 用于在成员树上删除对应节点
				Set<String> nums = Sets.newHashSet();
				// 用于删除聚合属性
				Multimap<String, Pair<String, Integer>> mmap = ArrayListMultimap.create();

				String selectFields = "id,name,member,storagetype,model,dimension,number,parent.number,parent.id,aggoprt";
				DynamicObjectCollection docs = QueryServiceHelper.query(entityNumber, selectFields,
						new QFilter[]{new QFilter("id", QCP.in, LongUtil.toLongList(ls))});
				// 以成员ID为键
				Map<String, DynamicObject> memmap = new HashMap<>(16);
				// Rows are keyed by id string. An id in ls with no matching row is skipped without
				// error.
				docs.forEach(d1 -> memmap.put(d1.getString("id"), d1));
				List<String> opDescriotions = new ArrayList<>(10);

				// 遍历ls集合中存放的待删除成员id集合
				for (String id : ls) {
					// 从查询的docs中获取待删除的成员
					DynamicObject obj = memmap.get(id);
					// Shared-storage nodes are left out here. Their base member is not physically
					// deleted and their number is not dropped from OLAP in this loop.
					if (obj != null && !StorageTypeEnum.SHARE.index.equals(obj.getString("storagetype"))) {
						ls2.add(obj.getString("member"));
						String number = obj.getString("number");
						String name = obj.getString("name");
						String parentNumber = obj.getString("parent.number");
						int aggOprt = obj.getInt("aggoprt");

						// 存放删除的成员编码
						setnumber.add(number);
						opDescriotions.add(number+"  "+name);

						// For the BGBD application nums stays empty, so no OLAP members are
						// dropped at line 151.
						if (!appNum.equals(ApplicationTypeEnum.BGBD.appnum)) {
							nums.add(number);
							mmap.put(parentNumber, Pair.onePair(number, aggOprt));
							if ("bcm_entitymembertree".equals(entityNumber)) {
								String derive = OlapPresetHelper.getDeriveNum(obj, parentNumber);
								nums.add(derive);
							}
						}
						// An account number like "UserdefinedRateX" also schedules
						// "BOYUserdefinedRateX" for removal in deleteAccountYA. A bare
						// "UserdefinedRate" adds nothing. replace strips every occurrence, not
						// just a prefix.
						if ("bcm_accountmembertree".equals(entityNumber) && number.contains("UserdefinedRate") && number.replace("UserdefinedRate", "").length() > 0) {
							accountNumber.add("BOY" + "UserdefinedRate" + number.replace("UserdefinedRate", ""));
						}
					}
				}

				if (opDescriotions.size() > 0) {
					opDescriotions = opDescriotions.stream().map(desc -> String.format(ResManager.loadKDString("%1$s 删除成功", "DimensionDisplayList_94", "fi-bcm-formplugin", new Object[0]),desc)).collect(Collectors.toList());
					OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin", new Object[0]), opDescriotions, getModelId());
				}

				if (nums.size() > 0) {
					// The caller must put a Boolean under isDeleteForce in the thread cache. It
					// selects the forced OLAP drop, and the same flag is read again at line 232.
					if ((Boolean) ThreadCache.get("isDeleteForce"))
						OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, nums);
					else
						OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, nums);
				}

				// 物理删除成员数据
				String member = DimensionUtil.getDimMembEntityNumByDimNum(dimNum);

				// Derives the base member entity from the tree entity by cutting the last four
				// characters. For example "bcm_entitymembertree" becomes "bcm_entitymember", and
				// "bcm_icmembertree" becomes "bcm_icmember", which is then mapped to
				// "bcm_intercompanymember".
				member = member.substring(0, member.length() - 4);
				if (!member.endsWith("member"))
					member += "member";
				if ("bcm_icmember".equals(member)) {
					member = "bcm_intercompanymember";
				}
				// Deletes base member records by the "member" ids gathered above. Tree nodes are
				// deleted separately at line 217.
				BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType(member), ls2.toArray());
				//删除传递关系表实体维成员
				if ("bcm_entitymembertree".equals(getPageCache().get("entity"))) {
					QFilter filter = new QFilter("entity", QCP.in, LongUtil.toLongList(ls));
					BusinessDataWriter.delete("bcm_distributionentity", new QFilter[]{filter});
					BusinessDataWriter.delete("bcm_isschemeassignentity", new QFilter[]{filter});
				}
				// 修改父节点状态
				Set<String> lstreeparent = new HashSet<>();
				// 需要删除的基础数据成员节点
				Set<String> deleteTreeMember = new HashSet<>(16);
				// 获取所有的成员树节点
				List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityNumber, dimensionID, modelId);

				// 查询出对应的成员树上的节点
				DynamicObjectCollection docs2;
				// 用户自定义维度成员上删除时需要删除当前模型下的成员
				if ("bcm_userdefinedmembertree".equals(entityNumber)) {
					// Matches are limited to this dimension as well as the current model.
					QFBuilder userDefinedQf = new QFBuilder();
					userDefinedQf.add("model", QCP.in, Long.valueOf(getModelId()));
					userDefinedQf.add("dimension.number", QCP.equals, dimNum);
					userDefinedQf.add("number", QCP.in, setnumber);
					docs2 = QueryServiceHelper.query(entityNumber, "id,parent,number",
							userDefinedQf.toArray());
				} else
					docs2 = QueryServiceHelper.query(entityNumber, "id,parent,number",
							new QFilter[]{new QFilter("number", QCP.in, setnumber), new QFilter("model", QCP.in, Long.valueOf(getModelId()))});
				
				Multimap<String, DynamicObject> memberAsKey = HashMultimap.create();
				docs2.forEach(d1 -> memberAsKey.put(d1.getString("number"), d1));
				// One number can match several tree nodes. Each node's whole subtree, itself
				// included, is marked for deletion, and its parent is kept for the isleaf update.
				for (String ssg : setnumber) {
					Collection<DynamicObject> dcs1 = memberAsKey.get(ssg);
					if (dcs1==null||dcs1.size() == 0)
						continue;
					// 遍历需要删除的成员树节点
					for (DynamicObject obj : dcs1) {
						String treeid = obj.getString("id");
						String treeparent = obj.getString("parent");
						lstreeparent.add(treeparent);
						// 查询子节点 包含自己
						Set<String> setchild = QueryTreenodeHelper.queryAllChildNodeSet(treeid, treelist, new HashSet<>());
						deleteTreeMember.addAll(setchild);
					}
				}
				deleteAccountpart(deleteTreeMember.toArray());
				deleteAccountYA(accountNumber, modelNum, dimNum);

				addDimensionChangeLog(deleteTreeMember);
				// 删除成员树上对应的节点数据
				Map<Object, DynamicObject> id2Dys = BusinessDataServiceHelper.loadFromCache(entityNumber, "parent,storagetype", new QFilter[]{new QFilter("id", QCP.in, LongUtil.toLongList(deleteTreeMember))});
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityNumber).getDataEntityType(), deleteTreeMember.toArray());
				// Among the originally selected nodes, a shared node whose parent is not shared
				// has its derived OLAP member dropped as well.
				if ("bcm_entitymembertree".equals(entityNumber)) {
					Set<String> dropOlapMember = new HashSet<>(16);
					for (Map<String, String> map : treelist) {
						for (String s : deleteTreeMember) {
							if (map.get("id").equals(s) && ls.contains(s)) {
								String storagetype = id2Dys.get(Long.valueOf(s)).getString("storagetype");
								if (storagetype.equals(StorageTypeEnum.SHARE.getOIndex())) {
									Object parentId = id2Dys.get(Long.valueOf(s)).get("parent.id");
									DynamicObject d = id2Dys.containsKey(parentId) ? id2Dys.get(parentId)
											: BusinessDataServiceHelper.loadSingleFromCache(parentId, entityNumber, "storagetype");
									if (d != null && !d.getString("storagetype").equals(StorageTypeEnum.SHARE.getOIndex()))
										dropOlapMember.add(OlapPresetHelper.getDeriveNum(map.get("longnumber")));
								}
							}
						}
					}
					if ((Boolean) ThreadCache.get("isDeleteForce"))
						OlapServiceHelper.batchDropDimensionMembersForce(modelNum, dimNum, dropOlapMember);
					else
						OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, dropOlapMember);
				}
				// 修改全部父级的isleaf
				for (String ss : lstreeparent) {
					UpdateParentIsLeafByParent(Long.parseLong(ss), entityNumber);
				}

				if ("bcm_entitymembertree".equals(entityNumber)) {
					// 删除实体同时删除内部交易实体、利润中心实体、任务状态表的数据
					this.deleteAdditionalMember(DimTypesEnum.INTERCOMPANY.getNumber(), "bcm_intercompanymember", setnumber);
					//移除该组织的任务信息记录
					this.deleteTaskStatus(deleteTreeMember);
					//判断利润中心是否开启
					if(DimensionServiceHelper.existsMyCompanyDim(Long.parseLong(modelId)))
						this.deleteAdditionalMember(DimTypesEnum.MYCOMPANY.getNumber(), "bcm_mycompanymembertree", setnumber);
				} else if ("bcm_currencymembertree".equals(entityNumber)) {
					// 删除货币同时删除工序表中的数据
					this.deleteAdditionalMember(DimTypesEnum.PROCESS.getNumber(), "bcm_processmember", setnumber);
				} else if ("bcm_scenemembertree".equals(entityNumber)) {
				}

				//删除用户权限表的数据
				deleteMemberPerm(deleteTreeMember, dimensionID, modelId);
				// The dimension's number is needed to remove default values that point at any
				// deleted node.
				QFilter qcf = new QFilter("id", QCP.equals, Long.parseLong(dimensionID));
				DynamicObject dim = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", new QFilter[]{qcf});
				Long modelID = Long.parseLong(modelId);
				QueryDimensionServiceHelper.delectDimensionDefaultValue(deleteTreeMember,dim.getString("number"),modelID);
			} catch (Throwable error) {
				tx.markRollback();
				throw new KDBizException(error.getMessage());
			}
		}
		// Runs only after a successful commit. It clears the search cache, empties the tree,
		// notifies the user and reloads members.
		this.DeleteSearchCache();
		TreeView tree = getView().getControl("treeviewap");
		tree.deleteAllNodes();
		this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96", "fi-bcm-formplugin", new Object[0]));
		// 删除数据成员信息，清缓存。
		this.searchDimension(EnumTime.E, null);
		this.refreshMembers();

	}

	// 记录成员删除日志
	protected void addDimensionChangeLog(Set<String> deleteTreeMember){
		String menberentityid = getPageCache().get(memberformCacheKey);
		SaveDimMemberHelper.saveDeleteLog(menberentityid, deleteTreeMember,getUserId());
	}

	// 删除用户权限表的数据
	protected void deleteMemberPerm(Set<String> deleteTreeMember, String dimensionID, String modelId){
		// Removes permission rows for every deleted node, descendants included, within this
		// dimension and model.
		QFilter qff1 = new QFilter("member", QCP.in, LongUtil.toLongList(deleteTreeMember))
				.and("dimension", QCP.equals, LongUtil.toLong(dimensionID))
				.and("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter[] filters1 = new QFilter[] {qff1};
		DeleteServiceHelper.delete("bcm_memberperm", filters1);
	}

	/**
	 * Does nothing for an empty set. Otherwise it removes the matching account tree rows, their
	 * base members and aggregation factors, then drops the numbers from OLAP without the force
	 * option.
	 */
	private void deleteAccountYA(Set<String> accountNumber, String modelNum, String dimNum) {
		if (accountNumber.size() > 0) {
			DynamicObjectCollection query = QueryServiceHelper.query("bcm_accountmembertree", "id, member, parent.number, aggoprt, number",
					new QFilter("number", QCP.in, accountNumber).and(QFilter.of("model.number = ?", modelNum)).toArray());
			Set<Long> ids = new HashSet<>(16);
			Set<Long> memberids = new HashSet<>(16);
			Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
			if (query.size() > 0)
				query.forEach(v -> {
					ids.add(v.getLong("id"));
					memberids.add(v.getLong("member"));
					multimap.put(v.getString("parent.number"), Pair.onePair(v.getString("number"), v.getInt("aggoprt")));
				});

			DeleteServiceHelper.delete("bcm_accountmembertree", new QFilter("id", QCP.in, ids).toArray());
			DeleteServiceHelper.delete("bcm_accountmember", new QFilter("id", QCP.in, memberids).toArray());
			OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
			OlapServiceHelper.batchDropDimensionMembers(modelNum, dimNum, accountNumber);
		}
	}

	/**
	 * 数据加载完成后触发
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 系统类型判断
		ApplicationTypeEnum application = ModelUtil.queryApp(getView());
		// 报表系统 隐藏按钮
		if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			getView().setVisible(false, "baritemegimp");
		}

		String modelId = (String) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
		// When showIC is "true", the model always comes from the user's saved selection, and any
		// KEY_MODEL_ID parameter is ignored.
		String showIC = (String) getView().getFormShowParameter().getCustomParam("showIC");
		boolean isShowIC = "true".equals(showIC);
		if(isShowIC){
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		}
		// A missing model or "0" falls back to the user's last selection and records the
		// application under userselectsign. A passed model is saved as the user's new selection.
		if (!isShowIC && (StringUtils.isEmpty(modelId) || modelId.equals("0"))) {
			getPageCache().put(userselectsign, application.toString());
			// 获取用户打开的模型
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
		} else {
			// 记住数据
			UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
		}

		// 报表系统的模型，可能是普通模型也可能是报表模型
		if (ApplicationTypeEnum.RPT.toString().equals(application.toString())) {
			// 这个模型不是报表模型，打开一个可用的报表模型
			if (!isRptModel(modelId)) {
				// The report application needs a model of type RPT or PUB. If the chosen one is
				// not, any permitted report model is opened instead.
				modelId = getOneRptModel();
				if (modelId == null) {
					// 没有满足条件的模型，提示
					getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
					return;
				}
			}
		}

		// "0" is treated the same as no model.
		if (null == modelId || modelId.equals("0")) {
			getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
			return;
		}

		// CM应用显示enumtype
		if (ApplicationTypeEnum.CM.getAppnum().equalsIgnoreCase(ModelUtil.queryApp(getView()).toString())) {
			getView().setVisible(true, "enumtype");
		}
		getView().setVisible(false, "baritembatchupdate");//批量修改不展示
		// deleteMember reads the model id back from this key.
		getPageCache().put("KEY_MODEL_ID", modelId);
		searchDimension(getTimer(), null);
		getModel().setValue("model", modelId);
		//是否展示统一客户主的按钮
		settingButtonIsVisibleByConfigParam();
	}

	private void settingButtonIsVisibleByConfigParam() {
		if(!ConfigServiceHelper.isHwApp()){
			getView().setVisible(false, "syncmember","baritemmember");
		}
	}

	/**
	 * True only when the model exists and its reporttype is RPT or PUB.
	 */
	private boolean isRptModel(String modelid) {
		QFilter idqf = new QFilter("id", QCP.equals, LongUtil.toLong(modelid));
		QFilter typeqf = new QFilter("reporttype", QCP.in, new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
		return QueryServiceHelper.exists("bcm_model", new QFilter[]{idqf, typeqf});
	}

	/**
	 * 获取一个当前用户有权查看的报表模型，同时考虑管理员权限
	 *
	 * @return 模型id，没有则返回null
	 */
	private String getOneRptModel() {
		// Builds the set of visible models as the union of function permission, model permission
		// entries for the user or their groups, and data permission objects.
		long userId = Long.parseLong(RequestContext.get().getUserId());
		Set<Long> set;
		// 界面权限过滤条件
		QFilter permfilter = new QFilter("user.id", QCP.equals, userId);
		QFilter permfilter2 = new QFilter("entryentity.entitytype", QCP.equals, getView().getEntityId());
		set = BcmFunPermissionHelper.getAllHasPermModel(new QFilter[]{permfilter, permfilter2});

		// 获取到用户所在的用户组
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// 增加用户主体
		groupIds.add(userId);
		// 数据权限过滤
		QFilter adminfilter = new QFilter("modelpermentry.eusers", QCP.in, groupIds.toArray());
		Set<Long> adminmodelIds = new HashSet<>(10);
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_modelperm", "model", new QFilter[]{adminfilter});
		query.forEach(p -> adminmodelIds.add(p.getLong("model")));
		set.addAll(adminmodelIds);
		HasPermDimObjResult perResult = PermissionServiceHelper.getHasPermDimObjs(userId, AppMetadataCache.getAppInfo(ModelUtil.queryApp(getView()).getAppnum()).getId(), getView().getEntityId(), "47150e89000000ac");
		// Only an explicit id list is merged. Full data permission adds no ids here.
		if (!perResult.hasAllDimObjPerm()) {
			set.addAll(perResult.getHasPermDimObjs());
		}

		QFilter qfilter = new QFilter("reporttype", QCP.in, new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
		QFilter haspermfilter = new QFilter("id", QCP.in, set);
		// No sort order is given, so any one permitted report model may be returned.
		DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[]{qfilter, haspermfilter});
		if (model != null) {
			return model.getString("id");
		}
		return null;
	}


	/**
	 * 
	 * @param timeClick 决定重建维度树后聚焦哪个节点
	 * @param modelId 模型ID，为空时从页面缓存读取
	 */
	protected void searchDimension(EnumTime timeClick, String modelId) {
		if (StringUtils.isEmpty(modelId)){
			modelId = this.getPageCache().get("KEY_MODEL_ID");
		}
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelid = new QFilter("model", "=", ConvertUtil.convertStrToLong(modelId));
		QFilter[] filters = { fmodelid };
		String orderBys = "dseq";
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, orderBys);

		DynamicObject extDim = null;
		// The extension dimension is looked up only for a non-null model id other than "0"; any
		// row found is added as a tree node after the ordered dimensions.
		if(modelId != null && !"0".equals(modelId)) {
			selectFields = "id,name,number,shortnumber,dseq";
			extDim = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
		}

		boolean flag = false;
		if(extDim != null){
			dcs.add(extDim);
			flag = true;
		}
		if (dcs != null && dcs.size() > 0) {
			TreeView tree = (TreeView) this.getView().getControl("treeviewap");
			TreeNode root = new TreeNode();
			root.setId("root");
			Set<String> eb_hideDim = new HashSet<>();
			String sign = ModelUtil.queryApp(this.getView()).toString();
			if(sign == null) {
				sign = ApplicationTypeEnum.RPT.toString();
			}
			if(ApplicationTypeEnum.RPT.toString().equals(sign)) {
				eb_hideDim = Sets.newHashSet(DimTypesEnum.PROCESS.getNumber(),DimTypesEnum.AUDITTRIAL.getNumber());
			}
			for (DynamicObject task : dcs) {
				
				//过滤掉我的公司成员为0的 我的公司
				if(DimEntityNumEnum.MYCOMPANY.getNumber().equals(task.getString("number"))) {
					selectFields = "count(*) as num";
					QFilter fmodelid2 = new QFilter("issysmember","!=",1);	
					filters = new QFilter[] { fmodelid, fmodelid2 };
					DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_mycompanymembertree",selectFields, filters);	
					// Defaults to 1 so the company dimension stays visible when the count query
					// returns no rows; only an explicit count of zero non-system members hides it.
					int num = 1;
					if (dcs2 != null && dcs2.size() > 0) {
						num = Integer.parseInt(dcs2.get(0).get("num").toString());
					}			
					if(num==0) {
						continue;
					}
				}
				// In the RPT application, process and audit-trail dimensions are hidden; DataType
				// is hidden when the "isstate" parameter is "2" or absent.
				if(eb_hideDim.contains(task.getString("number"))
						|| (SysDimensionEnum.DataType.getNumber().equals(task.getString("number")) && "2".equals(this.getView().getFormShowParameter().getCustomParam("isstate")))
						|| (this.getView().getFormShowParameter().getCustomParam("isstate") == null
						&& SysDimensionEnum.DataType.getNumber().equals(task.getString("number")))
				) {
					continue;
				}

				TreeNode dimensionNode = new TreeNode();
				dimensionNode.setId(task.getString("id"));
				dimensionNode.setText(String.format("%s(%s)", task.getString("name"), task.getString("shortnumber")));
				dimensionNode.setData(task);
				root.addChild(dimensionNode);
			}

			tree.deleteAllNodes();
			tree.addNode(root);
			tree.expand("root");
			// A, B and D refocus the node cached under "focusNodeId", or the first dimension when
			// none is cached; the selected id is stored under dimensionCacheKey.
			if (timeClick == EnumTime.A || timeClick == EnumTime.B || timeClick == EnumTime.D) {
				String focusNodeId = this.getPageCache().get("focusNodeId");
				if( focusNodeId == null ){
					tree.focusNode(root.getChildren().get(0));
					tree.treeNodeClick("root",root.getChildren().get(0).getId());
					this.getPageCache().put(dimensionCacheKey ,root.getChildren().get(0).getId());
				}
				else{
					tree.focusNode(root.getTreeNode(focusNodeId,10));
					tree.treeNodeClick("root" ,focusNodeId);
					this.getPageCache().put(dimensionCacheKey ,focusNodeId);
				}
			}
			else if(timeClick == EnumTime.C) {
				tree.focusNode(root.getChildren().get(root.getChildren().size()-1));
				tree.treeNodeClick("root",root.getChildren().get(root.getChildren().size()-1).getId());
				this.getPageCache().put(dimensionCacheKey ,root.getChildren().get(root.getChildren().size()-1).getId());
			}
			else if(timeClick == EnumTime.E) {
				// E refocuses the node stored under dimensionCacheKey without firing a click.
				tree.focusNode(this.searchTreeNode(root,this.getPageCache().get(dimensionCacheKey)));
			}
			if(flag) {
				// The extension dimension was appended last, so dropping the final row leaves only
				// bcm_dimension rows for cacheUserDimNums.
				dcs.remove(dcs.size()-1);
			}
			cacheUserDimNums(dcs);
		} else {
			// With no dimensions for the model, the split containers are hidden.
			this.getView().setVisible(false, "splitcontainerap2");
			this.getView().setVisible(false, "splitcontainerap1");
			this.getView().setVisible(false, "splitcontainerap3");

		}

	}

	/**
	 * Searches direct children of root only; returns the first child when no id matches.
	 */
	private TreeNode searchTreeNode(TreeNode root , String nodeId) {
		for( TreeNode node : root.getChildren() ) {
			if( nodeId.equals(node.getId()) ) {
				return node;
			}
		}
		return root.getChildren().get(0);
	}

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Computed for every callback but used only by the delete branches.
        String appNum = ModelUtil.queryApp(this.getView()).getAppnum();

        if (dimenRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // In table mode the member list is rebuilt instead of the tree.
            if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                // Null return data becomes "", which takes the edit path.
                String returnString = closedCallBackEvent.getReturnData() != null ? closedCallBackEvent.getReturnData().toString() : "";
                if ("addNew".equals(returnString)) { //新增维度
                    this.searchDimension(DimensionDisplayList.EnumTime.C, null);
                    switchExtendsModelBtnMode();
                } else {//编辑维度，刷新树
                    this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                    this.refreshMembers();
                }
            } else {
                this.buildMemberList();
            }
        } else if (dimenMemRefreshKey.equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            if (!"show_table".equals(this.getPageCache().get("pageItem"))) {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                // 新增节点的话需要刷新树
                String memberId = this.getPageCache().get(memberformCacheKey);
                // Because && binds tighter than ||, this reads as an exact-case action id match,
                // or (non-null return data equal to the cached member value). The outer test
                // ignores case, so only the second half matters when the case differs.
                if (dimenMemRefreshKey.equals(closedCallBackEvent.getActionId())
                        || (closedCallBackEvent.getReturnData() != null)
                        && memberId.equals(closedCallBackEvent.getReturnData().toString())) {// 新增修改
                    this.refreshMembers();
                    this.getView().setEnable(true, "baritemaddsub");
                }
                // For the Entity dimension, a single selected shared node (SHARE_V) keeps editing
                // disabled after the refresh.
                DynamicObject selectDimensionDynamicObject = getSelectDimensionDynamicObject();
                if (selectDimensionDynamicObject != null && SysDimensionEnum.Entity.getNumber().equals(selectDimensionDynamicObject.getString("number"))) {
                    TreeEntryGrid control = this.getControl("treeentryentity");
                    int[] selectRows = control.getSelectRows();
                    // The end-index check skips the row lookup when the grid holds no data.
                    if (selectRows.length == 1 && control.getEntryData().getEndIndex() != 0) {
                        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("treeentryentity", selectRows[0]);
                        if (entryRowEntity != null && DimNodeType.SHARE_V.getValue().equals(entryRowEntity.getString("nodetype"))) {
                            editEnable(false);
                        }
                    }
                }
            } else {
                this.buildMemberList();
            }
        } else if ("bdcurrency".equals(closedCallBackEvent.getActionId())) {
            // Null means the currency F7 was closed without a selection, so nothing is imported.
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            //新增币别。
            try (TXHandle tx = TX.required("bcm_CYImp")) {
                try {
                    ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
                    List<ListSelectedRow> collect = selectedRows.stream().collect(Collectors.toList());
                    List<String> opDescriotions = new ArrayList<>();
                    for (ListSelectedRow bdCY : collect) {
                        DynamicObject curr =  null;
                        // BGBD uses the WithoutOlap creation; every other app uses
                        // createCurrencyMember.
                        if (ApplicationTypeEnum.BGBD.getAppnum().equals(this.getBizAppId())){
                            curr = DimensionServiceHelper.createCurrencyMemberWithoutOlap(this.getModelId(),
                                    ((DynamicObject)getModel().getValue("model")).getString("number"),
                                    bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                        }else {
                            // 创建币别。
                            curr = DimensionServiceHelper.createCurrencyMember(this.getModelId(),
                                    ((DynamicObject) this.getModel().getValue("model")).getString("number"),
                                    bdCY.getNumber(), bdCY.getName(), this.getClass().getName());
                        }
                        // 当统一应用是合并或者年报时，币别作为组成项，需要生成一个币别的组成项子节点。
                        if (!(curr == null || !ApplicationTypeEnum.CM.getAppnum().equals(this.getBizAppId()) && !ApplicationTypeEnum.RPT.getAppnum().equals(this.getBizAppId()))) {
                            // Runs only when a member was created and the app is CM or RPT; the
                            // negated condition is that rule.
                            DimensionServiceHelper.createProcessMember(this.getModelId(), curr,
                                    ((DynamicObject)this.getModel().getValue("model")).getString("number"),
                                    this.getClass().getName());
                        }
                        // A null result adds nothing to the operation log.
                        if (curr != null) {
                            curr.set("dimension.number", "Currency");
                            opDescriotions.add(curr.getString("number") + "  " + curr.getString("name"));
                        }
                    }
                    // A modify log row is written for every selected currency, including ones
                    // where creation returned null. Failures inside are logged, not thrown, so
                    // they never roll back the import.
                    batchCurrencyModifyLog(selectedRows);
                    //成员修改记录写入操作流水
                    if (opDescriotions.size() > 0) {
                        // Each entry is wrapped in the localized suffix, e.g. "USD  US Dollar"
                        // becomes "USD  US Dollar 系统引入成功".
                        opDescriotions = opDescriotions.stream().map(desc ->
                                String.format(ResManager.loadKDString("%1$s 系统引入成功",
                                        "DimensionDisplayList_106", "fi-bcm-formplugin",
                                        new Object[0]), desc)).collect(Collectors.toList());
                        OperationLogUtil.batchWriteOperationLog(this.getView(),
                                ResManager.loadKDString("系统引入",
                                        "DimensionDisplayList_107", "fi-bcm-formplugin",
                                        new Object[0]),
                                opDescriotions, this.getModelId());
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error("error", e);
                    throw new KDBizException(e.getMessage());
                }
            }
            this.refreshMembers();
        } else if ("importPage".equals(closedCallBackEvent.getActionId())) {//导入回调
            this.refreshMembers();
        } else if ("btnaddgroup".equals(closedCallBackEvent.getActionId()) ||
                "btneditgroup".equals(closedCallBackEvent.getActionId())) {
            buildCslTree();
        }else if ("isfileimport".equals(closedCallBackEvent.getActionId())) {
            return;
        } else if("dimension_quote_report".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() !=null){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dimensionreport");
			parameter.setCaption(ResManager.loadKDString("维度引用报告", "DimensionDisplayList_110", "fi-bcm-formplugin", new Object[0]));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			if(this.getPageCache().get("reportTemplate")!=null){
				parameter.setCustomParam("reportTemplate", SerializationUtils.fromJsonString(this.getPageCache().get("reportTemplate"),Map.class));
			}
			if(this.getPageCache().get("bizRule")!=null){
				parameter.setCustomParam("bizRule", SerializationUtils.fromJsonString(this.getPageCache().get("bizRule"),Map.class));
			}
			if(this.getPageCache().get("convertDiff")!=null){
				parameter.setCustomParam("convertDiff", SerializationUtils.fromJsonString(this.getPageCache().get("convertDiff"),Map.class));
			}
			if(this.getPageCache().get("convertSetting")!=null){
				parameter.setCustomParam("convertSetting", SerializationUtils.fromJsonString(this.getPageCache().get("convertSetting"),Map.class));
			}
			this.getView().showForm(parameter);

		}else if ("delete_close".equals(closedCallBackEvent.getActionId())) {// 删除事件
            // Only an explicit Yes deletes; any other answer leaves data untouched.
            if (MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {

                ThreadCache.put("isDeleteForce", false);
                this.deleteMember(appNum);
                this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel");
                String entityId = this.getPageCache().get(memberformCacheKey);
                // KEY_MODEL_ID and the selected-dimension key must hold numeric ids here, or
                // parseLong throws after deleteMember has already run.
                long modelId = Long.parseLong(this.getPageCache().get("KEY_MODEL_ID"));
                long dimensionID = Long.parseLong(this.getPageCache().get(dimensionCacheKey));
                ShareNodeStructSyncHelper.resyncShareNodeStructure(entityId, modelId, dimensionID);
                // alldimmember is a JSON list of id strings, converted to Long before the
                // permission-class entities are removed.
                List<String> list = SerializationUtils.fromJsonString(this.getPageCache().get("alldimmember"), List.class);
                List<Long> listLong = list.stream().map(Long::valueOf).collect(Collectors.toList());
                PermClassEntityHelper.deleteEntities(listLong, Long.parseLong(this.getPageCache().get("KEY_MODEL_ID")));

            }
        } else if ("delete_close_share".equals(closedCallBackEvent.getActionId())) {// 删除共享事件
            if (MessageBoxResult.Yes.equals(closedCallBackEvent.getReturnData())) {
                String entityId = this.getPageCache().get(memberformCacheKey);
                String dimensionID = this.getPageCache().get(dimensionCacheKey);
                Set<String> deleteTreeMember = new HashSet<>(16);
                Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entityId,
                        dimensionID, this.getPageCache().get("KEY_MODEL_ID"));
                //找到选择所有的共享指定的子节点
                Set<String> setchild = new HashSet<>(16);
                // currentSelectMember holds a JSON list of the selected node ids. Copies beneath
                // each one are gathered from the preloaded tree map.
                List<Long> nodeIds = SerializationUtils.fromJsonString(this.getPageCache().get("currentSelectMember"), List.class);
                nodeIds.forEach(nodeId -> {
                    setchild.addAll(QueryTreenodeHelper.queryChildNodeCopy(nodeId.toString(), treesMap, new HashSet<>()));
                });
                Set<String> setParent = new HashSet<>(16);
                // The whole share deletion (descriptions, account parts, change log, rows, leaf
                // flags, OLAP aggregation factors) commits or rolls back together. On failure the
                // cache and tree refresh below never run.
                try (TXHandle tx = TX.required("bcm_delete_comfirm_share")) {
                    try {
                        String modelNum = this.getPageCache().get("modelNum");
                        String dimNum = this.getPageCache().get("dimensionNum");
                        Multimap<String, Pair<String, Integer>> multimap = ArrayListMultimap.create();
                        List<String> opDescriotions = new ArrayList<>(10);
                        //数据删除
                        for (String s : setchild) {
                            // Each share child's full subtree is added. The HashSet keeps
                            // overlapping subtrees from being deleted twice.
                            deleteTreeMember.addAll(QueryTreenodeHelper.queryAllChildNodeSet(s, treesMap.values(), new HashSet<>()));
                            DynamicObject current = BusinessDataServiceHelper.loadSingle(s, entityId,
                                    "id,number,name,parent.id,parent.number,aggoprt");
                            opDescriotions.add(String.format(ResManager.loadKDString("%1$s(共享)   %2$s",
                                    "DimensionDisplayList_93", "fi-bcm-formplugin",
                                    new Object[0]), current.getString("number"), current.getString("name")));
                            // Parent ids are collected so leaf flags can be recomputed after the
                            // delete.
                            setParent.add(current.getString("parent.id"));
                            String parentNumber = current.getString("parent.number");
                            // The OLAP member is dropped immediately only for the entity tree, and
                            // never in BGBD.
                            if ("bcm_entitymembertree".equals(entityId) && !appNum.equals(
                                    ApplicationTypeEnum.BGBD.appnum)) {
                                if (nodeIds.stream().anyMatch(nodeId -> s.equals(String.valueOf(nodeId)))) {
                                    OlapServiceHelper.dropDimensionMemberForce(modelNum,
                                            dimNum, OlapPresetHelper.getDeriveNum(current,
                                                    parentNumber));
                                }
                            }
                            int aggOprt = current.getInt("aggoprt");
                            // One parent number can map to many children, each as (child number,
                            // aggoprt). The aggregation factors are dropped from this map once the
                            // rows are gone.
                            multimap.put(parentNumber, Pair.onePair(current.getString("number"), aggOprt));
                        }
                        if (opDescriotions.size() > 0) {
                            opDescriotions = opDescriotions.stream().map(desc ->
                                    String.format(ResManager.loadKDString("%1$s 删除成功",
                                            "DimensionDisplayList_94", "fi-bcm-formplugin",
                                            new Object[0]), desc)).collect(Collectors.toList());
                            OperationLogUtil.batchWriteOperationLog(this.getView(),
                                    ResManager.loadKDString("删除",
                                            "DimensionDisplayList_95", "fi-bcm-formplugin",
                                            new Object[0]),
                                    opDescriotions, this.getModelId());
                        }
                        // Account parts and the change log are handled before DeleteServiceHelper
                        // removes the rows, while the collected ids still exist.
                        deleteAccountpart(deleteTreeMember.toArray());
                        this.addDimensionChangeLog(deleteTreeMember);
                        DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entityId).getDataEntityType(), deleteTreeMember.toArray());
                        // Leaf flags are recomputed only after the delete, so each parent is
                        // judged on its remaining children. Null parent ids, which top-level nodes
                        // give, are skipped.
                        for (String s : setParent) {
                            if (s != null) {
                                UpdateParentIsLeafByParent(Long.parseLong(s), entityId);
                            }
                        }
                        OlapServiceHelper.batchDropAggFactor(modelNum, dimNum, multimap);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw new KDBizException(e.getMessage());
                    }
                }
                // The cache and tree are rebuilt after the transaction has closed.
                this.DeleteSearchCache();
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                tree.deleteAllNodes();
                this.searchDimension(DimensionDisplayList.EnumTime.E, null);
                this.refreshMembers();
            }
        } else if (closedCallBackEvent.getActionId().equals("addNewDim")) {
            // "2" means an extension dimension; any other non-empty choice goes to the
            // standard/public dimension confirmation.
            String dimChoice = (String) closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }

            if (dimChoice.equals("2")) {//拓展维度
                QFilter qf = new QFilter("model", "=", getModelId());
                // A model may hold at most one extension dimension; a second attempt only shows a
                // message.
                boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
                if (exists) {
                    this.getView().showMessage(ResManager.loadKDString("一个体系里面只能创建一个拓展维",
                            "ExtDimEditPlugin_179", "fi-bcm-formplugin",
                            new Object[0]));
                } else {
                    FormShowParameter param = new FormShowParameter();
                    param.setStatus(OperationStatus.ADDNEW);//新增
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setCaption(ResManager.loadKDString("拓展维度-新增",
                            "ExtDimEditPlugin_181", "fi-bcm-formplugin",
                            new Object[0]));
                    param.setFormId("bcm_extdimedit");
                    param.setCustomParam("model", getModelId());
                    // Reusing dimenRefreshKey makes closing this form refresh the dimension tree
                    // like an ordinary dimension edit.
                    CloseCallBack closeCallBack = new CloseCallBack(this, dimenRefreshKey);
                    param.setCloseCallBack(closeCallBack);
                    this.getView().showForm(param);
                }
            } else {//标准维度，公共维度
                addNewDimConfirm("addnewdim_confirm_two");
            }
        }else if (closedCallBackEvent.getActionId().equals("show_config_callback")) {
            String dimChoice =(String)   closedCallBackEvent.getReturnData();
            if (dimChoice == null || dimChoice.isEmpty()) {
                return;
            }
            //获取选中的体系维度
            String dimensionID = this.getPageCache().get(dimensionCacheKey);
            // A member view cannot be built without a selected dimension.
            if(StringUtils.isEmpty(dimensionID)){
                throw new KDBizException(ResManager.loadKDString("请选择体系。",
                        "ICEntityDisplayList_1", "fi-bcm-formplugin",
                        new Object[0]));
            }
            DynamicObject dimension = getDimension(dimensionID);
            String dimensionNumber = dimension.getString("number");
            // pageItem is stored before building, so later callbacks can tell table mode
            // ("show_table") from tree mode.
            this.getPageCache().put("pageItem" ,dimChoice);
            this.buildMembersData(dimensionNumber);
        }
    }

    /**
     * Writes one system-import modify log per selected row. Any exception, such as a missing
     * Currency dimension or a non-Long primary key, is only logged, and no logs are inserted.
     */
    private void batchCurrencyModifyLog(ListSelectedRowCollection listSelectedRows) {
        try {
            List<DynamicObject> logs = new ArrayList<>(listSelectedRows.size());
            // If the model has no Currency dimension this is null, and the resulting exception is
            // swallowed by the catch below.
            DynamicObject bizDimension = BusinessDataServiceHelper.loadSingleFromCache(
                    "bcm_dimension",
                    "id",
                    new QFilter[]{new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", "Currency"))});
            // memberId holds the id of this model's Currency dimension, not of a currency member.
            long memberId = bizDimension.getLong("id");
            for (ListSelectedRow listSelectedRow : listSelectedRows) {
                DynamicObject modifyLog = SaveDimMemberHelper.newMemberModifyLog(this.getModelId(), memberId,
                        (Long) listSelectedRow.getPrimaryKeyValue(),
                        listSelectedRow.getNumber(),
                        listSelectedRow.getName(),
                        DimMemberOperateTypeEnum.SYSTEM_IMPORT.getValue(),
                        DimMemberOperateTypeEnum.SYSTEM_IMPORT.getName(),
                        null, null,
                        RequestContext.get().getCurrUserId(),
                        1, RequestContext.get().getLoginIP());
                logs.add(modifyLog);
            }
            SaveDimMemberHelper.batchInsertDimMemberModifyLog(logs);
        } catch (Exception e) {
            log.error("system_import:" + e.getMessage());
        }
    }

    /**
     * The first call on a page returns B and marks the page initialized; every later call returns
     * A.
     */
    private EnumTime getTimer() {
        if (StringUtils.isNotEmpty(this.getPageCache().get("isAlreadyInit"))) {
            return EnumTime.A;
        } else {
            this.getPageCache().put("isAlreadyInit", "1");
            return EnumTime.B;
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String key = e.getProperty().getName();
        if (!key.equals("bdcurrency")) {
            super.beforeF7Select(e);
        }
        //此处过滤币别只取生效状态的币别。
        if (key.equals("bdcurrency")) {
            QFilter qf = new QFilter("status", "=", "C");
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
            // Routes the selected currencies back to the bdcurrency branch of closedCallBack.
            CloseCallBack callBack = new CloseCallBack(this, key);
            e.getFormShowParameter().setCloseCallBack(callBack);
        }
        // In RPT apps the model F7 lists only RPT and PUB report types.
        if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(this.getView()) && "model".equals(key)) {
            QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(), ApplicationTypeEnum.PUB.getOIndex()});
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    // Hyperlink click: open the member form or the dimension form
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        // Row data of the clicked node
        DynamicObject selectMember = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowIndex());
        selectMember.getLong("id");
        long memberid = selectMember.getLong("memberid");
        String storagetype = selectMember.getString("storagetype");
        boolean isShare = StorageTypeEnum.SHARE.getOIndex().equals(storagetype);
        String parentNumber = "";
        // The long number is the member's path joined by "!". For "Entity!A!B" the parent is "A".
        // A single segment leaves the parent empty.
        String[] numberPath = selectMember.getString("longnumber").split("!");
        if (numberPath.length > 1) {
            parentNumber = numberPath[numberPath.length - 2];
        }
        onhyperLinkClick(evt, memberid, selectMember, parentNumber, isShare);
    }

    protected void onhyperLinkClick(HyperLinkClickEvent evt, long memberId, DynamicObject data, String parentNumber, boolean isShare) {
        String dimensionID = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        String selectFields = "id,membermodel,name,number";
        QFilter filter = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject dimension = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
        if (dimension != null) {
            // The id is looked up again by long number so that the form opens on the member record
            // of this dimension.
            long trueId = getTrueId(dimension, data, memberId);
            String entityName = dimension.getString("membermodel");
            DynamicObject member = QueryServiceHelper.queryOne(entityName, "id,level,storagetype,issysmember,number", new QFilter[]{new QFilter("id", "in", new long[]{trueId})});
            // The member record is missing. Show an error, log a failed operation and stop without
            // opening any form.
            if (member == null) {
                // 向页面弹出提示数据错误
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("数据错误，找不到对应的维度成员：%1$s--%2$s。", "DimensionDisplayList_126", "fi-bcm-formplugin", new Object[]{}), data.getLong("id"),
                                memberId));
                this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusFail());
                return;
            }
            int level = member.getInt("level");
            // Level 1 is the dimension's own root row. Clicking it opens the dimension edit form,
            // not a member form.
            if (1 == level) {
                // 若维度点击，则只弹出维度编辑框
                // 打开表单参数对象
                Map<String, Object> openParameter = new HashMap<>(4);
                // 单据标识
                openParameter.put("formId", "bcm_dimension");
                // 主键ID
                openParameter.put("pkId", dimensionID);
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                // 单据初始化时,可设置为新增态,编辑态,浏览态
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
                showParameter.setCustomParam("dimensionId", dimensionID);
                // 标题
                showParameter.setCaption(ResManager.loadKDString("维度—编辑", "DimensionDisplayList_128", "fi-bcm-formplugin", new Object[]{}));
                // 弹出框
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 框刷新
                CloseCallBack closeCallBack = new CloseCallBack(this, DimensionDisplayList.dimenRefreshKey);
                showParameter.setCloseCallBack(closeCallBack);
                // 打开框方法
                this.getView().showForm(showParameter);
            } else {
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                String issysmember = member.getString("issysmember");
                // 维度成员点击
                DimNodeType showType = isShare ? DimNodeType.SHARE_E : DimNodeType.STORE;
                showMemberView(modelId, dimension, member.getString("id"), showType, issysmember);
            }
        }


        // This is logged as success after either form opens, and also when the dimension query
        // returns null. Only a missing member returns before it.
        this.writeOperationLog(this.getOperationView(), data.getString("number"), data.getString("name"), this.getOperationStstusSuccess());
    }

    /**
     * 取成员的真实id：按维度和长编码再查一次，查不到时返回原id
     *
     * @return 真实id
     */
    private long getTrueId(DynamicObject dimension, DynamicObject data, long memberId) {
        String entityName = dimension.getString("membermodel");
        // Intercompany members are not looked up again. The id from the row is used as is.
        if ("bcm_icmembertree".equals(entityName)) {
            return memberId;
        }
        // 判断穿透的单据是否为父子结构 && 长编码是否以Entity开头
        String trueLongNumber = data.getString("longnumber");
        // Entity long numbers are stored with an "Entity" root. A row path such as "A!B" is looked
        // up as "Entity!A!B". A path that already starts with Entity is left unchanged.
        if ("bcm_entitymembertree".equals(entityName) && !"Entity".equalsIgnoreCase(trueLongNumber) && !"Entity".equalsIgnoreCase(trueLongNumber.split("!")[0])) {
            trueLongNumber = "Entity" + "!" + trueLongNumber;
        }
        QFBuilder qf = new QFBuilder("dimension.id", "=", dimension.getLong("id"));
        qf.add(new QFilter("longnumber", "=", trueLongNumber));
        DynamicObject loadDy = QueryServiceHelper.queryOne(entityName, "id", qf.toArray());
        if (loadDy != null) {
            return loadDy.getLong("id");
        }
        // No match by dimension and long number falls back to the id from the row.
        return memberId;
    }

    private void showMemberView(String modelId, DynamicObject dimension, String selectMemberId, DimNodeType type, String issysmember) {
        // The page id combines this page's id with the member id, so different members get
        // different page ids.
        String pageId = this.getView().getPageId() + "_fromdimtree2_" + selectMemberId;
        // 设置打开成员参数
        Map<String, Object> openParameter = new HashMap<>();
        String formId = dimension.getString("membermodel");
        openParameter.put("formId", formId);
        openParameter.put("pkId", selectMemberId);
        // 创建动态form
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        // 设置打开方式为嵌入
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // 若维度成员穿透由共享成员触发，则打开为VIEW状态
        if (type == DimNodeType.SHARE_V || this.isSelectDefaultRateScheme(dimension.getString("number"))) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        if (dimension.getString("membermodel").equals("bcm_entitymembertree")) {
            String cslKey = "csltreenodeclick";
            String cslSchemeId = this.getPageCache().get(cslKey);
            // Report models have no scheme dimension, so the default scheme replaces the clicked
            // one. modelId must parse as a long here.
            if (this.isRPT()) {
                // 知识模型没有方案维度，所以指定默认的方案
                cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));

            }
            showParameter.setCustomParam("cslscheme", cslSchemeId);


        }
        showParameter.setPageId(pageId);

        // Every node type except STORE passes the localized "shared" label as "isstorage".
        if (type != DimNodeType.STORE) {
            showParameter.setCustomParam("isstorage", ResManager.loadKDString("共享", "DimensionDisplayList_127", "fi-bcm-formplugin", new Object[]{}));
        }
        showParameter.setCustomParam("KEY_MODEL_ID", modelId);
        showParameter.setCustomParam("dimensionId", dimension.getString("id"));
        showParameter.setCustomParam("id", selectMemberId);
        showParameter.setCustomParam("dimnodetype", type.getValue());
        showParameter.setCustomParam("pageId", getView().getPageId());
        // 将当前选择的维度节点传至下级单据临时缓存
        showParameter.setCustomParam("nodeId", this.getPageCache().get(DimensionDisplayList.dimensionCacheKey));
        showParameter.setCustomParam("issysmember", issysmember);
        // 是否点击维度
        showParameter.setCustomParam("pageItem", this.getPageCache().get("pageItem"));
        // 标题
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimension.getString("name")));
        // 框刷新
        CloseCallBack closeCallBack = new CloseCallBack(this, DimensionDisplayList.dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        // 打开框方法
        this.getView().showForm(showParameter);
    }

    /**
     * This is true only for the Entity dimension, and only when the focused scheme node's text
     * equals the DefaultRate name. No focused node gives false.
     */
    private boolean isSelectDefaultRateScheme(String dimNum) {
        if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
            TreeView treeView = this.getControl("cslschemetree");
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            if (!CollectionUtils.isEmpty(focusNode)) {
                return CslSchemeEnum.DefaultRate.getName().equals(focusNode.get("text"));
            }
        }
        return false;
    }

    /**
     * 搜索
     *
     * @param searchText 查询关键字
     * @param searchType 查找方式
     */
    private void dimensionMemberSearchAndUpdateShowView(String searchText, int searchType) {
        // 获取搜索节点Id
        TreeView tree = this.getControl("treeviewap");
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        // The focused tree node takes precedence over the cached dimension id.
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        }
        String defaultModelId = this.getPageCache().get("KEY_MODEL_ID");
        // Without a model no query is built. The user gets a tip instead.
        if (StringUtils.isEmpty(defaultModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有体系。", "DimensionDisplayList_129", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        String entityName = this.getPageCache().get(DimensionDisplayList.memberformCacheKey);
        QFilter qcf = new QFilter("model", "=", LongUtil.toLong(defaultModelId));
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        // 父子加上生效过滤
        if ("bcm_entitymembertree".equals(entityName)) {
            // Only entity members whose business change has no expiry date are searched.
            qcd.and(QFilter.isNull("bizchangerds.bizexpdate"));
            if (this.isCM()) {
                // 由于显示的时候是带上了条件的方案过滤的，只搜索条件方案下的法人数据
                TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
                // 选择根节点时查所有有权限的方案，否则只查所选方案
                if (cslTree.getTreeState().getFocusNode() != null && (StringUtils.isEmpty(cslTree.getTreeState().getFocusNode().get("parentid").toString()) || "0".equals(cslTree.getTreeState().getFocusNode().get("parentid").toString()))) {
                    QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                    qFilter.and("isenable", "=", "1");
                    DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());
                    CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
                    List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                    // Id 0 is added so members without a scheme also match. For example, schemes
                    // 101 and 102 give "cslscheme in (101, 102, 0)".
                    cslschemeIds.add(0L);
                    qcd.and("cslscheme", "in", cslschemeIds);
                } else {
                    // A non-root node restricts the search to the scheme clicked last.
                    qcd.and("cslscheme", "=", LongUtil.toLong(this.getPageCache().get("csltreenodeclick")));
                }
            } else {
                if (isRPT()) {
                    qcd.and("cslscheme", "=", CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(defaultModelId)));
                }
            }
        }
        // 仅显示非作废的节点
        QFilter statusFilter = new QFilter("status", "!=", "A");

        QFilter[] memberFilters = new QFilter[]{qcf, qcd, statusFilter};
        String selectMemberFields = this.getSelectMemberFields(entityName);

        // Members fetched by id are ordered by level, then by dseq.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(entityName, selectMemberFields, filters, "level,dseq").toArray(new DynamicObject[]{});
        };

        List<String> properties = this.getProperties(entityName, null);

        TreeView cslTree = (TreeView) this.getView().getControl("cslschemetree");
        String cslId = cslTree.getTreeState().getFocusNodeId();

        // 当前search缓存key,模型、树节点、方案、搜索字串
        String searchKey = this.getModelId() + dimensionID + cslId + searchText;
        // 缓存管理类
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        DimensionMemberSearch dimensionMemberSearch;
        // The loader runs only when the key is missing. Any failure while loading is rethrown as a
        // generic KDBizException.
        try {
            // 从缓存中load当前查询，如果不存在则使用createDimensionMemberSearch方法新建
            dimensionMemberSearch = dimensionMemberSearchLoadingCache.get(searchKey, () -> this.createDimensionMemberSearch(entityName, fetch, properties, searchText, memberFilters));
            if (dimensionMemberSearch == null) {
                return;
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("search error, plase check. 搜索异常。", "DimensionDisplayList_130", "fi-bcm-formplugin", new Object[]{}));
        }

        // 判断维度是否变更
        if ("true".equals(this.getPageCache().get("dimensionChange"))) {
            dimensionMemberSearch.reSetFindListIndex();
        }

        // A non-empty result is a message for the user, such as "no match". Nothing is searched in
        // that case.
        String setResult = dimensionMemberSearch.setSearchAtFindListIndex(searchType);
        // 查询未找到数据
        if (StringUtils.isNotEmpty(setResult)) {
            this.getView().showTipNotification(setResult);
            return;
        }
        // 获取行索引
        int focusRowIndex = dimensionMemberSearch.doSearch((AbstractFormDataModel) this.getModel(), properties, "treeentryentity");

        // -1 means no row in the entry matched.
        if (focusRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。", "DimensionDisplayList_131", "fi-bcm-formplugin", new Object[]{}));
            return;
        }
        // 展开搜索到的成员节点
        dimensionMemberSearch.expandSearchedMemberRow(this, this.getModel(), "treeentryentity", focusRowIndex);
        // The change flag is cleared only after a hit. After a miss the next search also rewinds.
        this.getPageCache().put("dimensionChange", "false");

    }

    /**
     * 创建新的dimensionMemberSearch对象
     *
     * @param entityName    维度成员实体名称
     * @param fetch         StoredMemberFetch类
     * @param properties    指定字段集合
     * @param searchText    查询关键字
     * @param memberFilters 维度成员查询过滤条件
     */
    private DimensionMemberSearch createDimensionMemberSearch(final String entityName, final StoredMemberFetch fetch, final List<String> properties, final String searchText, final QFilter[] memberFilters) {
        String selectMemberFields = this.getSelectMemberFields(entityName);
        // All members that pass the filters are loaded in one query, with no ordering.
        DynamicObject[] members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters).toArray(new DynamicObject[]{});
        return new DimensionMemberSearch(members, fetch, properties, searchText);
    }

    /**
     * Clears all search state: the row caches, the search box on both the client and the server,
     * the last search and selection keys, and the cached searches.
     */
    protected void DeleteSearchCache() {
        this.getPageCache().remove(DimensionDisplayList.allshowrowid);
        this.getPageCache().remove(DimensionDisplayList.rowlist);
        this.getPageCache().remove(DimensionDisplayList.rowcount);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});
        Search search = this.getView().getControl("searchap");
        search.setSearchKey("");
        this.getPageCache().remove("search");
        this.getPageCache().remove("lastsearch");
        this.getPageCache().remove("lastselect");
        // 删除DimensionMemberSearch缓存
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        // This removes every cached search, not only the keys of this page.
        dimensionMemberSearchLoadingCache.invalidateAll();
    }

    // notice: 点击事件控制
    protected void handleOnClickCommonEvent(String dimensionNum) {
        // Cached searches hold row positions of the old dimension, so they are dropped before the
        // view changes.
        this.DeleteSearchCache();
        AbstractGrid control = this.getControl("billlistap");
        // Null clears the grid's sort, previous condition and column filter.
        control.getEntryState().put("sortInfo", null);
        control.getEntryState().put("oldCondition", null);
        control.getEntryState().put("columnQFilter", null);

        // 清空剪切数据的缓存
        this.getPageCache().put("cutmember", null);
        this.getPageCache().put("allcutmember", null);

        // 解除上下移动按钮禁用
        editEnable(true);

        // notice: 根据不同的维度控制不同的权限
        if ("InternalCompany".equals(dimensionNum)) {
            // InternalCompany disables search and moving rows up or down.
            getView().setEnable(false, new String[]{"searchap", "imageup", "imagedown"});
        } else {
            getView().setEnable(true, new String[]{"searchap", "imageup", "imagedown"});
        }

        // 实体下要控制可见按钮
        if ("Entity".equals(dimensionNum) && !isRPT()) {
            getView().setVisible(true, new String[]{"baritemaddscheme"});
        } else {
            getView().setVisible(false, new String[]{"baritemaddscheme"});
        }
        if (DimTypesEnum.PERIOD.getNumber().equals(dimensionNum)) {
            getView().setVisible(false, new String[]{"baritemaddshare"});
        } else {
            getView().setVisible(true, new String[]{"baritemaddshare"});
        }

        // 内部交易对手不能剪切和粘贴
        if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensionNum)) {
            getView().setVisible(Boolean.FALSE, new String[]{"baritemcut", "baritempaste"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"baritemcut", "baritempaste"});
        }
    }

    /**
     * Returns the focused node's id, or the cached id when no node has focus.
     */
    protected String getSelectDimensionId(TreeView tree) {
        TreeView.TreeState state = tree.getTreeState();
        String dimensionID;
        if (state.getFocusNode() != null) {
            dimensionID = state.getFocusNode().get("id").toString();
        } else {
            dimensionID = this.getPageCache().get(DimensionDisplayList.dimensionCacheKey);
        }
        return dimensionID;
    }

    /**
     * 左侧维度节点点击事件
     *
     * @param tree 树控件
     */
    protected void treeOnClick(TreeView tree) {
        // 维度 ID
        String dimensionID = this.getSelectDimensionId(tree);
        // 删除原有FormView上FormModel上的数据
        this.getModel().deleteEntryData("treeentryentity");
        // 存入缓存
        this.getPageCache().put(DimensionDisplayList.dimensionCacheKey, dimensionID);
        // The next search sees this flag and rewinds its find list.
        this.getPageCache().put("dimensionChange", "true");
        DynamicObject dimension = this.getDimension(dimensionID);
        String pageItem = this.getPageCache().get("pageItem");
        if (dimension != null) {
            // Entity in table mode shows a flat list, and the structure-editing buttons are
            // disabled. Every other case builds the tree and enables them again.
            if ("show_table".equals(pageItem) && "bcm_entitymembertree".equals(dimension.getString("membermodel"))) {
                buildMemberList();
                this.getView().setEnable(false, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel");
            } else {
                buildMemberTrees(dimension, dimensionID);
                this.getView().updateView("treeentryentity");
                this.getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap", "baritemdel");
            }
        }
    }

    private void updateMember(String menberentityid, QFilter[] filters, String selectMemberFields) {

        // The full entities are loaded before their sequence is updated.
        DynamicObject[] dys = BusinessDataServiceHelper.load(menberentityid,
                selectMemberFields, filters, null);

        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        dynamicObjects.addAll(Arrays.asList(dys));
        TreeEntryEntityUtil.updateMemeberForSeq(dynamicObjects);
    }

    public Set<Long> getHasPermMembId(String modelId, String dimNumber, boolean isVirtual) {
        return hasPermMembId;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the model field are handled.
        if ("model".equals(e.getProperty().getName())) {
            String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
            if (modelId != null) {
                // Selecting the current model again returns early, so the trees and caches are not
                // rebuilt.
                if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
                    return;
                }
                // This cached entry is removed because it belongs to the previous model.
                this.getPageCache().remove("notsysdim");
                // 将本体的选择维护到用户选择
                UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
                // 将 modelId 存入KEY_MODEL_ID
                this.getPageCache().put("KEY_MODEL_ID", modelId);

                // 删除原有dimension信息
                TreeView tree = this.getView().getControl("treeviewap");
                // 清空树节点
                tree.deleteAllNodes();

                // The dimension tree is rebuilt for the new model after the old nodes are removed.
                searchDimension(this.getTimer(), modelId);

                if (this.isCM()) {
                    // The previous scheme selection is dropped before the scheme tree is rebuilt
                    // for the new model.
                    this.getPageCache().remove("csltreenodeclick");
                    this.buildCslTree();
                }
                // The search condition is cleared on the client and the search key on the server,
                // so no stale text carries over to the new model.
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.invokeControlMethod("searchap", "setSearchCondition", new Object[]{""});

                Search search = this.getView().getControl("searchap");
                search.setSearchKey("");
                this.switchExtendsModelBtnMode();
            } else {
                // 取消模型的选择时恢复原模型
                this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
            }

        }
    }

	protected void switchExtendsModelBtnMode() {
		
		QFBuilder qb = new QFBuilder("model", "=", getModelId());

		// The extendsmodel button is shown only when the model has an extension dimension row.
		if (!QueryServiceHelper.exists("bcm_dimension_ext", qb.toArray())) {

			getView().setVisible(false, "extendsmodel");
		} else {

			getView().setVisible(true, "extendsmodel");
		}
	}


	/**
	 * 获取当前树型成员下所有子成员 nodeId
	 */
	protected Set<String> getpks(List<Long> nodeIds) {
		String entityId = getPageCache().get(memberformCacheKey);
		String dimensionID = getPageCache().get(dimensionCacheKey);
		List<Map<String, String>> treelist = QueryTreenodeHelper.getallnode(entityId, dimensionID, getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<>();
		nodeIds.forEach(nodeId -> {
			// A node whose id is already collected sits inside a subtree taken earlier, so it is
			// skipped.
			if (!pks.contains(nodeId.toString())) {
				pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treelist, new HashSet<>()));
			}
		});
		return pks;
	}

	/**
	 * 获取当前树型成员下所有子成员,以及所有共享自他的共享成员及其子成员 nodeId
	 */
	private Set<String> getALLIdsAndSharedIds(List<Long> nodeIds) {
		String entityId = getPageCache().get(memberformCacheKey);
		String dimensionID = getPageCache().get(dimensionCacheKey);
		List<Map<String, String>> treeList = QueryTreenodeHelper.getallnode(entityId, dimensionID, getPageCache().get("KEY_MODEL_ID"));
		Set<String> pks = new HashSet<>();
		Set<Long> shareMemberIds = new HashSet<>(16);
		nodeIds.forEach(nodeId -> {

			if (!pks.contains(nodeId.toString())) {
				pks.addAll(QueryTreenodeHelper.queryAllChildNodeSet(nodeId.toString(), treeList, new HashSet<>()));
			}
		});
		// Only one round of sharing is followed. Shares of nodes inside the shared subtrees are
		// not expanded further.
		pks.forEach(nodeId -> shareMemberIds.addAll(getShareIdsFromNodeId(Long.parseLong(nodeId), treeList)));
		List<Long> hashSetList = new ArrayList<>(shareMemberIds);

		pks.addAll(getpks(hashSetList));
		return pks;
	}

	/**
	 * 获取指定节点id对应的所有共享id的集合
	 */
	private Set<Long> getShareIdsFromNodeId(Long nodeId, List<Map<String, String>> treeList) {
		Set<Long> shareIds = new HashSet<>();
		for (Map<String, String> map : treeList) {
			// Rows without copyfrom are skipped. The match is by string equality on the id.
			if (map.get("copyfrom") != null && map.get("copyfrom").equals(nodeId.toString())) {
				shareIds.add(Long.parseLong(map.get("id")));
			}
		}
		return shareIds;
	}

	private void pasteUpdate() {

		String[] pk = getPageCache().get("allcutmember").split(",");

		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);

		DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get("cutmember"),
				getPageCache().get(memberformCacheKey));

		DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get("selectedpasteId"),
				getPageCache().get(memberformCacheKey));
		
		// The old parent is updated inside the transaction below. When no dimension is selected,
		// nothing is moved.
		String oldParentId = dyTree.getString("parent.id");
		
		if(getSelectDimensionDynamicObject()==null) {
			
			return;
		}

		// The moved node goes one level below the paste target.
		int newlevel = Integer.parseInt(getPageCache().get("selectedpastelevel")) + 1;

		int oldlevel = dyTree.getInt("level");

		dyTree.set("parent", getPageCache().get("selectedpasteId"));
		dyTree.set("level", newlevel);

		int dseq = getMaxDSeq(Long.parseLong(getPageCache().get("selectedpasteId")));

		// The moved node's long number must be set before assemTreeDataEntities, because
		// getLongNum rebases descendants from treeDataEntities[0].
		dyTree.set("longnumber", pasteDyTree.getString("longnumber") + '!' + dyTree.getString("number"));
		// max dseq + 1 places the node after the target's existing children.
		dyTree.set("dseq", dseq + 1);// 粘贴后作为最后一行插入

		DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];
		treeDataEntities[0] = dyTree;

		assemTreeDataEntities(pks, dyTree, newlevel, oldlevel, treeDataEntities, false,null);

		pasteDyTree.set("isleaf", 0);
		treeDataEntities[pks.length] = pasteDyTree;

		// Slots that assemTreeDataEntities did not fill stay null and must not reach save.
		Predicate<DynamicObject> notNull = item -> item != null; // 令value不为null
		List<DynamicObject> list = new ArrayList<>();
		for (DynamicObject treeDataEntity : treeDataEntities) {
			if (notNull.test(treeDataEntity)) {
				list.add(treeDataEntity);
			}
		}
		try (TXHandle tx = TX.required("bcm_memberPaste")) {
			try {
				DynamicObject oldParent = updateNoChildTree(oldParentId, pks);// 原父节点变成叶子节点
				String entityId = getPageCache().get(memberformCacheKey);
				String modelid = getPageCache().get("KEY_MODEL_ID");
				saveModelNumCache(Long.parseLong(modelid));

				String modelNum = getPageCache().get("modelNum");
				String dimNum = getPageCache().get("dimensionNum");

				/**
				 * 成员这里把表改了，对应结构也要跟着改变
				 */
				if ("bcm_entitymembertree".equals(entityId)){
					String newParentNum = pasteDyTree.getString("number");
					String oldParentNum = oldParent.getString("number");

					// For the entity tree, the OLAP derived member is dropped under the old parent
					// number and recreated under the new one.
					OlapServiceHelper.dropDimensionMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, oldParentNum));
					OlapServiceHelper.createMember(modelNum, dimNum, OlapPresetHelper.getDeriveNum(dyTree, newParentNum));

				}
				/**
				 *  三类共享
				 */
				if (isHaveShare(getPageCache().get(memberformCacheKey))) {
					pasteShare2();// 将原树结构下面的带有分享成员的结构成分享状态在 粘贴到新的节点
				}
			
				SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
				/**
				 * 父节点变更以后,汇总系数会失效,这里根据新父成员重新修复汇总系数
				 */
				afterPasteRepairAggFactors(pasteDyTree,oldParent,modelNum,dimNum);
				MyTaskStatusHelper.refreshTaskStatusRecord4Model(modelid);

				AppCacheServiceHelper.removeTemplateDispenseCache(modelNum);
			} catch (Throwable e) {
				// Any failure rolls back the transaction and is rethrown to the caller.
				tx.markRollback();
				throw e;
			}
		}
	}

	/**
	 *
	 * @param pasteDyTree 新复制到的父成员
	 * @param oldParent 旧父成员
	 * @param modelNum 模型编码
	 * @param dimNum 维度编码
	 */
	private void afterPasteRepairAggFactors(DynamicObject pasteDyTree, DynamicObject oldParent, String modelNum, String dimNum) {
		List<Long> parentids = new ArrayList<>();
		parentids.add(pasteDyTree.getLong("id"));
		DynamicComputingServiceHelper.repairModelByParents(modelNum,dimNum,true,parentids);
	}

	/**
	 * 币种、内部往来、过程维度的成员不处理共享
	 */
	private boolean isHaveShare(String entityName) {

		// Only these three member entities are excluded. Every other member tree handles shares.
		if (!"bcm_currencymembertree".equals(entityName) && !"bcm_icmembertree".equals(entityName)
				&& !"bcm_processmembertree".equals(entityName)) {

			return true;

		}

		return false;
	}

	/**
	 * 获取当前选择的维度
	 */
	private DynamicObject getSelectDimensionDynamicObject() {
		String dimensionId = getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;

		}

		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension");
	}

	/**
	 * 获取当前选择的维度-拓展维度
	 */
	private DynamicObject getSelectExtDimensionDynamicObject() {
		String dimensionId = getPageCache().get(dimensionCacheKey);
		if (StringUtils.isEmpty(dimensionId)) {
			return null;

		}

		return BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(dimensionId), "bcm_dimension_ext");
	}

	private DynamicObject updateNoChildTree(String parentId, Long[] pks) { // 更新原父节点变成叶子节点

		DynamicObject dimension = getSelectDimensionDynamicObject();
		if (dimension == null) {

			return null;
		}
		String entityName = dimension.getString("membermodel");
		
		// Children of the old parent, excluding the cut members. If none remain, the parent
		// becomes a leaf.
		DynamicObject[] collection = BusinessDataServiceHelper.load(entityName, "id",
				new QFilter[] { new QFilter("model", "=", LongUtil.toLong(UserSelectUtil.getF7SelectId(getView(), "model"))),
						new QFilter("parent", "=", LongUtil.toLong(parentId)),
						new QFilter("id","not in",Arrays.stream(pks).map(x->LongUtil.toLong(x)).collect(Collectors.toSet())) });
		
		DynamicObject parentTree = BusinessDataServiceHelper.loadSingle(parentId, entityName); 
		
		if (collection != null && collection.length > 0) {

			parentTree.set("isleaf", 0);
		} else {

			parentTree.set("isleaf", 1);
			// A parent left with no children cannot stay dynamic. It is switched to stored both in
			// the row and in the OLAP cube.
			if (StorageTypeEnum.DYNAMIC.index.equals(parentTree.getString("storagetype"))) {

				parentTree.set("storagetype", StorageTypeEnum.STORAGE.index);

				OlapServiceHelper.alterMemberStorageType(parentTree.getString("model.number"),
						parentTree.getString("dimension.number"), parentTree.getString("number"),
						MemberStorageTypes.Stored);
			}

		}

		SaveServiceHelper.save(new DynamicObject[] { parentTree });
		return parentTree;
	}

	private void updateShareIsLeaf(long modelId, String entityId, long parentId) {
		// A parent id of 0 means there is no parent, so there are no share copies to update.
		if (parentId == 0) {

			return;
		}
		DynamicObject[] shareNode = BusinessDataServiceHelper.load(entityId, "id,isleaf",
				new QFilter[] { new QFilter("model", "=", modelId),
						new QFilter("storagetype", "=", StorageTypeEnum.SHARE.index),
						new QFilter("copyfrom", "=", parentId) });

		if (shareNode == null || shareNode.length == 0) {
			return;
		}
		for (DynamicObject node : shareNode) {
			// This does not depend on node, so every share copy of parentId gets the same isleaf
			// value.
			if (QueryServiceHelper.exists(entityId,
					new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId) })) {// 是否有子节点

				node.set("isleaf", 0);

			} else {

				node.set("isleaf", 1);
			}
		}

		SaveServiceHelper.save(shareNode);
	}

	/**
	 * 组成需要save的DynamicObject[]
	 */
	private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, int newlevel, int oldlevel,
			DynamicObject[] treeDataEntities, boolean share, Map<String, Long> numId) {// share-1时到了循环中 把比较的点作为基点 所以是利用pks的迭代的

		int cutlevel = dyTree.getInt("level");

		DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());

		nextDy: for (int i = 0; i < dys.length; i++) {

			if (!dys[i].getString("id").trim().equals(getPageCache().get("cutmember").trim())) {// 被移动节点已在上面赋值

				DynamicObject dysubTree = dys[i];

				if (share) {
					// Share copies get a fresh id, share = 1 and storage type 3. Their
					// number-to-id pairs are recorded in numId, so numId must be non-null whenever
					// share is true.
					DynamicObject dysubShareTree = (DynamicObject) OrmUtils.clone(dysubTree, dysubTree.getDataEntityType(), false, true);
					dysubShareTree.set("id", DBServiceHelper.genGlobalLongId());
					numId.put(dysubShareTree.getString("number"), dysubShareTree.getLong("id"));
					dysubShareTree.set("share", 1);
					dysubShareTree.set("storagetype", 3);// 粘贴成分享状态
					// The level offset is taken as an absolute distance from the cut node's
					// current level.
					int levelshort = dysubShareTree.getInt("level") > cutlevel ? dysubShareTree.getInt("level") - cutlevel
							: cutlevel - dysubShareTree.getInt("level");
					dysubShareTree.set("level", newlevel + levelshort);
					assemSysField(dysubShareTree);
					getLongNum(dysubShareTree, treeDataEntities[0]);

					// Each row goes into the first empty slot at or after index i. Slot 0 already
					// holds the moved node, which is skipped in this loop.
					for (int j = 0; j < pks.length; j++) {
						if (treeDataEntities[i + j] == null) {
							treeDataEntities[i + j] = dysubShareTree;
							continue nextDy;
						}
					}
					continue nextDy;

				}

				// The level is shifted by the same amount as the moved node. Example: the node
				// moves from level 3 to 5, so a child at level 4 becomes level 6.
				int levelshort = dysubTree.getInt("level") - oldlevel; // 老层级相差
				dysubTree.set("level", newlevel + levelshort);
				assemSysField(dysubTree);
				getLongNum(dysubTree, treeDataEntities[0]);

				for (int j = 0; j < pks.length; j++) {
					if (treeDataEntities[i + j] == null) {
						treeDataEntities[i + j] = dysubTree;
						break;
					}
				}
			}
		}
	}

	/**
	 * set system-information,modifier+modifytime
	 */
	protected void assemSysField(DynamicObject dyTree) {
		RequestContext tx = RequestContext.get();
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", tx.getUserId());
		dyTree.set("modifier", user);
		dyTree.set("modifytime", TimeServiceHelper.now());
	}

	/**
	 * 删除分享后，对分享的父节点状态更新
	 */
	private void afterDelShareUpdateIsleaf(DynamicObject cutDyTree, List<Long> dyls) {

		QFilter filter = new QFilter("member.id", "=", cutDyTree.get("member.id"));
		QFilter filter2 = new QFilter("storagetype", "=", "3");// 分享

		QFilter[] filters = { filter, filter2 };
		DynamicObject[] dcs2 = BusinessDataServiceHelper.load(getPageCache().get(memberformCacheKey), "id,parent,isleaf",// 根据成员id获取该成员的所有分享节点
				filters);

		List<DynamicObject> list = new ArrayList<>();
		if (dcs2 != null && dcs2.length > 0) {
			for (int i = 0; i < dcs2.length; i++) {

				// The parent of a share node becomes a leaf only if no other share children exist
				// under it outside dyls.
				filter = new QFilter("parent.id", "=", dcs2[i].getLong("parent.id"));
				filter2 = new QFilter("storagetype", "=", "3");// 分享
				QFilter filter3 = new QFilter("id", "not in", dyls);
				filters = new QFilter[] { filter, filter2, filter3 };// 查询除了以前的树型和现在分享节点树型结构外是否有其他分享节点
				if (!QueryServiceHelper.exists(getPageCache().get(memberformCacheKey), filters)) {

					filter = new QFilter("id", "=", dcs2[i].getLong("parent.id"));

					DynamicObject dy = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey),
							"id,isleaf", new QFilter[] { filter });

					if (dy != null) {

						dy.set("isleaf", 1);
						list.add(dy);

					}

				}
			}
			if (!list.isEmpty()) {

				// All rows come from the same member entity, so the first row's type serves the
				// whole batch.
				SaveServiceHelper.save(list.get(0).getDataEntityType(), list.toArray());// 批量更新
			}

		}
	}

	// 更新isleaf
	private void updateIsLeaf(DynamicObject dy, int isleaf) {

		dy.set("isleaf", isleaf);
		DynamicObject[] dys = { dy };
		SaveServiceHelper.save(dys);
	}

	/**
	 * 移动节点修改长编码
	 */
	private void getLongNum(DynamicObject dy, DynamicObject pasteDy) {
		// Rebases a descendant's long number onto the moved node's new path. Example: the moved
		// node is now "P!Q!X" and a child is "R!S!X!Y". Then afterbasestr is "X", the old prefix
		// is "R!S", and the result is "P!Q!X!Y". The base long number must contain '!', because
		// substring(0, -1) throws.
		String longNumber = dy.getString("longnumber"); // 移动基点
		String pasteLongNumber = pasteDy.getString("longnumber");

		int index = pasteLongNumber.lastIndexOf('!');
		String afterbasestr = pasteLongNumber.substring(index + 1, pasteLongNumber.length());
		String pasteBaseLongNumber = pasteLongNumber.substring(0, index); // 基点截取长编码
		int index2 = longNumber.lastIndexOf("!" + afterbasestr + "!");
		if (index2 < 0) {
			index2 = longNumber.lastIndexOf("!" + afterbasestr);
		}
		String oldPrefix = longNumber.substring(0, index2);
		// String.replace swaps every occurrence of the old prefix, not only the leading one.
		pasteLongNumber = longNumber.replace(oldPrefix, pasteBaseLongNumber);
		dy.set("longnumber", pasteLongNumber);
	}

	// select parent by id 根据id查询父节点
	protected String queryParentId(String id, String entityId) {
		String parent = "";
		String selectFields = "parent";
		QFilter filter = new QFilter("id", "=", LongUtil.toLong(id));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields,
				filters, "");

		// Returns an empty string unless exactly one row matches.
		if (dcs == null || dcs.size() != 1) {
			return parent;
		}
		return dcs.get(0).getString("parent");
	}

	// 上移成员
	private void moveUpMember(String id) {
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id,
				EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = getDSeq(Long.parseLong(id)); // 先取当前节点的顺序号
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {

			return;
		}
		// A dseq of 0 means the node is already first among its siblings.
		if (seq == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		QFilter qf1 = new QFilter("dseq", "<", dyTree.getInt("dseq"));

		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId)); // 被移动节点维度对象的顺序号，小于当前顺序号
		QFilter[] filters = { qf1, filter };

		// Descending by dseq with a limit of 1 returns the immediate previous sibling.
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq desc", 1); // 倒序的结果，取第一条就是当前顺序号往前一行

		if (dcs != null && dcs.size() > 0) {

			DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
					EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
			String selDimension = getPageCache().get(memberformCacheKey);
			// Preset members (issysmember = 1) of the listed dimensions keep their order.
			if (!(dyTree2 == null || dyTree2.getInt("issysmember") != 1 || !isContainDimension(selDimension))) {
				this.getView().showTipNotification(
						ResManager.loadKDString("不允许改变预置成员顺序", "DimensionDisplayList_138", "fi-bcm-formplugin", new Object[0]));
				return;
			}
			int selectseq = dyTree.getInt("dseq");
			int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;
			if (dyTree2 != null) {

				// The two siblings swap dseq values.
				dyTree2.set("dseq", selectseq);
			}

			dyTree.set("dseq", movedseq);

			SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
			SaveDimMemberHelper.saveSingleMemberOperateLog(selDimension, Long.parseLong(id), getUserId(),
					DimMemberOperateTypeEnum.UP);

			// Share order is not mirrored for the process, currency and entity trees.
			if (dyTree2 != null && !getPageCache().get(memberformCacheKey).equals("bcm_processmembertree")
					&& !getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree")
					&& !getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree")) {

				moveShare(dyTree, dyTree2);
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	* 成员向下移动
	*/
	private void moveDownMember(String id) {
		// The empty object only supplies the entity type name for the member tree. The record
		// itself is reloaded by id on the next line.
		DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject(getPageCache().get(memberformCacheKey));
		dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		int seq = this.getDSeq(Long.parseLong(id));
		int maxseq = getMaxDSeq(Long.parseLong(queryParentId(id, getPageCache().get(memberformCacheKey))));
		List<Long> selectMembers = getSelectMembers();
		if (checkOrgSelect(selectMembers)) {
			return;
		}
		// getMaxDSeq returns 0 for a parent with no children, and getDSeq returns 1 when the
		// member is not found. So this guard only fires on a real match. The empty query below
		// covers the remaining last-row case.
		if (seq == maxseq) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// The next sibling is the row under the same parent with the smallest dseq above the
		// current one. Ordering by dseq with a limit of 1 handles gaps in the sequence, for
		// example 2, 5, 9.
		QFilter qf1 = new QFilter("dseq", ">", Integer.valueOf(dyTree.getInt("dseq")));
		String parentId = queryParentId(id, getPageCache().get(memberformCacheKey));
		QFilter filter = new QFilter("parent", "=", LongUtil.toLong(parentId));
		QFilter[] filters = { filter, qf1 };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "id,dseq", filters, "dseq", 1);
		if ((dcs == null) || (dcs.size() <= 0)) {
			getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"),
				EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
		// Swap the dseq values of the selected member and its next sibling, so each takes the
		// other's slot. For example, selected dseq 3 and next sibling dseq 5 become 5 and 3. Both
		// rows are saved in one call, so the pair never ends up holding the same dseq.
		int selectseq = dyTree.getInt("dseq");
		int movedseq = dyTree2.getInt("dseq");
		dyTree2.set("dseq", selectseq);
		dyTree.set("dseq", movedseq);
		SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
		SaveDimMemberHelper.saveSingleMemberOperateLog(getPageCache().get(memberformCacheKey), Long.parseLong(id), getUserId(), DimMemberOperateTypeEnum.DOWN);
		// Share copies are not adjusted for the process, currency and entity member trees.
		if (!getPageCache().get(memberformCacheKey).equals("bcm_processmembertree") && !getPageCache().get(memberformCacheKey).equals("bcm_currencymembertree") && !getPageCache().get(memberformCacheKey).equals("bcm_entitymembertree")) {
			// Runs after the swap, so moveShare copies the new dseq values onto the share rows.
			moveShare(dyTree, dyTree2);
		}
	}

	/**
	 * Mirrors a moved pair onto share copies. For each parent, find its share rows (share = 1,
	 * storagetype '3'). Under each one, the share row of the moved member gets that member's
	 * current dseq. Both sides are collected and saved together.
	 */
	private void moveShare(DynamicObject dyTree, DynamicObject dyTree2) {
		List<DynamicObject> list = new ArrayList<>(10);
		DynamicObject dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		QFilter filter = new QFilter("member.id", QCP.equals, dobj.getLong("member.id"));
		QFilter filter2 = new QFilter("share", QCP.equals, 1);
		QFilter filter3 = new QFilter("storagetype", QCP.equals, '3');
		QFilter[] filters = new QFilter[] { filter, filter2, filter3 };
		DynamicObjectCollection dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if ((dsc != null) && (!dsc.isEmpty())) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[] { filter, filter2, filter3 };
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree.get("dseq"));
				list.add(shareDyTree);
			}
		}

		dobj = BusinessDataServiceHelper.loadSingle(queryParentId(dyTree2.getString("id"), getPageCache().get(memberformCacheKey)), getPageCache().get(memberformCacheKey), "member");
		filter = new QFilter("member.id", QCP.equals, dobj.getLong("member.id"));
		filter2 = new QFilter("share", QCP.equals, 1);
		filter3 = new QFilter("storagetype", QCP.equals, '3');
		filters = new QFilter[] { filter, filter2, filter3 };
		dsc = QueryServiceHelper.query(getPageCache().get(memberformCacheKey), "id", filters);
		if ((dsc != null) && (!dsc.isEmpty())) {
			for (DynamicObject dynamicObject : dsc) {
				filter = new QFilter("member.id", "=", LongUtil.toLong(dyTree2.get("member.id")));
				filter2 = new QFilter("storagetype", "=", '3');
				filter3 = new QFilter("parent.id", "=", dynamicObject.getLong("id"));
				filters = new QFilter[] { filter, filter2, filter3 };
				DynamicObject shareDyTree = BusinessDataServiceHelper.loadSingle(getPageCache().get(memberformCacheKey), "id,dseq", filters);
				shareDyTree.set("dseq", dyTree2.get("dseq"));
				list.add(shareDyTree);
			}
		}
		// Copied into an array for the save call. An empty list results in a save of zero rows.
		DynamicObject[] treeDataEntities = new DynamicObject[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			treeDataEntities[i] = list.get(i);
		}
		SaveServiceHelper.save(treeDataEntities);
	}

	/**
	* 取成员的dseq，查不到时返回1
	*/
	protected int getDSeq(long id) {
		QFilter fdimenId = new QFilter("id", "=", id);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq");
		// Returns 1 when the id matches no row or more than one row.
		if ((dcs != null) && (dcs.size() == 1)) {
			return dcs.get(0).getInt("dseq");
		}
		return 1;
	}

	/**
	* 获取选中行，同父节点的dseq最大值
	*/
	public int getMaxDSeq(long id) {
		QFilter fdimenId = new QFilter("parent", "=", id);
		QFilter[] filters = { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				getPageCache().get(memberformCacheKey), "dseq", filters, "dseq desc");
		// Returns 0 when the parent has no children or the query returns null.
		if (dcs != null) {
			if (dcs.size() == 0) {
				return 0;
			} else {
				return dcs.get(0).getInt("dseq");
			}
		}
		return 0;
	}

	private void resetUIStatusOnEntryClick(RowClickEvent evt) {
		IPageCache pg = getPageCache();
		// These are enabled first, and refreshButtonOnCurrentRow may disable them again for
		// non-stored nodes.
		getView().setEnable(true, new String[] { "baritemaddsub" });
		getView().setEnable(true, new String[] { "baritemaddlevel" });
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String selectFields = "name,memberform,membermodel,model.id";
		QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(dimensionID));
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),
				"bcm_dimension", selectFields, filters, "");
		// The cache is filled only when exactly one dimension matches the cached id. Otherwise
		// add-sub and add-level stay enabled from the lines above.
		if ((dcs != null) && (dcs.size() == 1)) {
			String memberform = dcs.get(0).getString("memberform");
			String entityId = dcs.get(0).getString("membermodel");
			pg.put("entity", entityId);
			pg.put("memberform", memberform);
			DynamicObject selectDynamicObject = getModel().getEntryRowEntity("treeentryentity",
					evt.getRow());
			String selectMemberId = selectDynamicObject.getString("memberid");
			pg.put("membertreeid", selectMemberId);
			refreshButtonOnCurrentRow();
		}
	}

	private void refreshButtonOnCurrentRow() {
		DimNodeType nodeType = getCurrentRowNodeType();
		// No selected member, or a stored node, gets every edit button. Share nodes allow full
		// editing only when the type is SHARE_E.
		if (getSelectMember() == null || nodeType == DimNodeType.STORE) {
			editEnable(true);
			return;
		}
		// editEnable(false) switches off add-share as well, so it is turned back on only after
		// that call. Moving this line above editEnable would leave it disabled.
		editEnable(nodeType == DimNodeType.SHARE_E);
		getView().setEnable(false, "baritemcut");
		getView().setEnable(false, "baritempaste");
		getView().setEnable(true, "baritemaddshare");
		getView().setEnable(false, "baritemaddsub", "baritemaddlevel");
	}

	private DimNodeType getCurrentRowNodeType() {
		IDataModel model = getModel();
		DynamicObject entryRowEntity = model.getEntryRowEntity("treeentryentity", model.getEntryCurrentRowIndex("treeentryentity"));
		// With no current row, the row is treated as SHARE_V, which disables most edit buttons.
		if (entryRowEntity == null) {
			return DimNodeType.SHARE_V;
		}
		return DimNodeType.getType(entryRowEntity.getString("nodetype"));
	}

	protected void editEnable(boolean enable) {
		getView().setEnable(enable,
				new String[] { "baritemdel", "baritemcut", "baritempaste", "baritemaddsub", "baritemaddlevel",
						"baritemaddshare", "baritemdowm", "baritemup", "barsycnbymember" });
	}
	protected void saveModelNumCache(long modelId) {
		QFilter filter = new QFilter("id", QCP.equals, modelId);
		QFilter[] filters = { filter };
		DynamicObject modelObj = QueryServiceHelper.queryOne("bcm_model", "number", filters);
		// Caches the model number under "modelNum".
		String modelNum = modelObj.getString("number");
		getPageCache().put("modelNum", modelNum);
	}

	/**
	* 根据父亲节点ID 修正父亲的isLeaf的属性
	*
	* @param parentId 父亲节点
	*/
	private void UpdateParentIsLeafByParent(long parentId, String entityName) {
		QFilter filter = new QFilter("parent", QCP.equals, parentId);
		QFilter[] filters = { filter };
		DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
		// Only acts when the parent has no children left. If the parent cannot be loaded, the
		// method returns without changing anything.
		if ((dcs == null) || (dcs.size() <= 0)) {
			DynamicObject dynamicObject = null;
			try {
				dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
			} catch (Exception e) {
				return;
			}
			dynamicObject.set("isleaf", 1);
			// A dynamic member that has lost all its children becomes stored, both in the member
			// table and in the OLAP member. The two are changed before the save.
			if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))) {
				dynamicObject.set("storagetype", StorageTypeEnum.STORAGE.index);
				OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"),
						dynamicObject.getString("dimension.number"), dynamicObject.getString("number"),
						MemberStorageTypes.Stored);
			}
			SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] { dynamicObject });
		}
	}

	/**
	* 根据formid和标识 获取树形表展示的属性
	*/
	private List<String> getProperties(String menberentityid, String appId) {
		DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
		List<String> properties = new ArrayList<>(Arrays.asList(showpro.getShowlist()));
		// The enum name is lowercased and compared ignoring case with the DataType number. Only
		// that dimension also shows the cycle column.
		if (SysDimensionEnum.DataType.getNumber().equalsIgnoreCase(showpro.name().toLowerCase(Locale.ENGLISH)))
		{
			properties.add("cycle");
		}
		properties.add("memberid");
		properties.add("longnumber");
		properties.add("nodetype");
		properties.add("creator");
		properties.add("createtime");
		return properties;
	}

	/**
	 * Same as getProperties, plus isleaf, which the tree display uses.
	 */
	private List<String> getPropertiesAndLeaf(String menberentityid) {
		String appId = getView().getFormShowParameter().getAppId();
		List<String> list = getProperties(menberentityid, appId);
		list.add("isleaf");
		return list;
	}

	protected String getSelectMemberFields(String menberentityid) {
		String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime," +
				"isleaf,level,copyfrom,longnumber,createtime,creator.name as creator " +
				",description " +
				",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1" +
				",dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2" +
				",dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3" +
				",dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4" +
				",dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5" +
				",dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6" +
				",dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7" +
				",dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8" +
				",dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9" +
				",dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
		if ("bcm_entitymembertree".equals(menberentityid))
		{
			selectMemberFields += ",currency.name as currency,ctrlorg.name as ctrlorg," +
					"isinnerorg, bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate";
		}
		if ("bcm_accountmembertree".equals(menberentityid))
		{
			selectMemberFields += ",accounttype,drcrdirect,datatype";
		}
		if ("bcm_periodmembertree".equals(menberentityid))
		{
			selectMemberFields += ",effdate,expdate";
		}
		if ("bcm_scenemembertree".equals(menberentityid))
		{
			selectMemberFields += ",enablehisrec,dchangetype";
		}
		if ("bcm_eb_versionmembertree".equals(menberentityid))
		{
			selectMemberFields += ",vtype";
		}
		// This replaces the whole field list rather than appending to it, so it must stay after
		// the other branches.
		if ("eb_datetypemembertree".equals(menberentityid))
		{
			selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier," +
					"modifyTime,isleaf,level,description,versiontype,dimensionrang," +
					"daterangefield_startdate1,daterangefield_enddate1";
		}
		return selectMemberFields;
	}
	/**
	 * Returns an empty string when the move is allowed. Otherwise it returns the message that
	 * blocks it. Preset members (issysmember = 1) can only be blocked in the dimensions listed in
	 * dims.
	 */
	private String checkMove(String entityId) {
		String selDimension = getPageCache().get(memberformCacheKey);
		if (isContainDimension(selDimension)) {
			String entityName = getPageCache().get(memberformCacheKey);
			QFilter filter1 = new QFilter("id", QCP.equals, LongUtil.toLong(entityId));
			DynamicObject dy = QueryServiceHelper.queryOne(entityName, "issysmember", new QFilter[] { filter1 });
			if ((dy != null) && (dy.getInt("issysmember") == 1)) {
				// %s takes a dimension phrase from getDimensionNameBySelect, which falls back to a
				// generic word.
				return String.format(ResManager.loadKDString("%s预置成员不允许上移、下移。", "DimensionDisplayList_140", "fi-bcm-formplugin", new Object[0]),
						getDimensionNameBySelect(selDimension));
			}
		}
		return "";
	}

	private boolean isContainDimension(String selDimension) {
		return Arrays.asList(dims).contains(selDimension);
	}

	private String getDimensionNameBySelect(String selDimension) {
		if (selDimension.equals("bcm_fymembertree")) {
			return ResManager.loadKDString("财年的", "DimensionDisplayList_141", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_periodmembertree")) {
			return ResManager.loadKDString("期间的", "DimensionDisplayList_142", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_processmembertree")) {
			return ResManager.loadKDString("过程的", "DimensionDisplayList_143", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_currencymembertree")) {
			return ResManager.loadKDString("币别的", "DimensionDisplayList_144", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_audittrialmembertree")) {
			return ResManager.loadKDString("审计线索的", "DimensionDisplayList_145", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_changetypemembertree")) {
			return ResManager.loadKDString("变动类型的", "DimensionDisplayList_146", "fi-bcm-formplugin", new Object[0]);
		}
		if (selDimension.equals("bcm_icmembertree")) {
			return ResManager.loadKDString("往来组织的", "DimensionDisplayList_147", "fi-bcm-formplugin", new Object[0]);
		}
		return ResManager.loadKDString("该", "DimensionDisplayList_148", "fi-bcm-formplugin", new Object[0]);
	}


     private String checkDelete(List<Long> memberIds, String entityId){
        Long modelId = LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID"));
        Long dimensionId=LongUtil.toLong(this.getPageCache().get(dimensionCacheKey));
        saveModelNumCache(modelId);
        // parent.storagetype is needed by the non-legal-view check, and parent.number by the
        // system-member check.
        String selectFields="number,level,issysmember,longnumber,name,parent,parent.number,parent.storagetype";
        QFilter fdimenId=new QFilter("id","in",memberIds);
        QFilter[] filters={fdimenId};
        DynamicObjectCollection dcs=QueryServiceHelper.query(this.getClass().getName(),entityId,selectFields,filters,"");
        if (dcs != null) {
            if ("bcm_entitymembertree".equals(entityId)) {
                String cslSchemeId = this.getPageCache().get("csltreenodeclick");
                if (StringUtils.isNotEmpty(cslSchemeId)) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(LongUtil.toLong(cslSchemeId), "bcm_cslscheme");
                    if (scheme != null && !scheme.getBoolean("islegalorgview")) {
                        // Collect the parents of the members being deleted that are not themselves
                        // being deleted and whose storage type is "storage". Only these parents
                        // can end up with no children.
                        Set<Long> parentIds = dcs.stream().filter((d) -> !memberIds.contains(d.getLong("parent")) && StorageTypeEnum.STORAGE.index.equals(d.getString("parent.storagetype"))).mapToLong((m) -> m.getLong("parent")).boxed().collect(Collectors.toSet());
                        QFilter qModel = new QFilter("model", "=", modelId);
                        QFilter qDimension = new QFilter("dimension", "=", dimensionId);
                        QFilter qMembers = new QFilter("id", "not in", memberIds);

                        for (Long parentId : parentIds) {
                            long parent = parentId;
                            QFilter qParent = new QFilter("parent", "=", parent);
                            // If no other member in the same model and dimension still has this
                            // parent, the deletion would leave the parent as a leaf of storage
                            // type "storage". That is refused when the consolidation scheme is not
                            // the legal-organisation view.
                            if (!QueryServiceHelper.exists(entityId, new QFilter[]{qModel, qDimension, qParent, qMembers})) {
                                return ResManager.loadKDString("非法定视图不允许删除成员后产生存储类型为存储的明细成员。", "DimensionDisplayList_198", "fi-bcm-formplugin", new Object[0]);
                            }
                        }
                    }
                }
            }
            // This check and the number, level, issysmember and name checks below look only at the
            // first row the query returns.
            if("bcm_userdefinedmembertree".equals(entityId)&&checkIfSeqNodeCanOp( dcs.get(0)))
                return ResManager.loadKDString("自定义维度下的序号不允许删除。", "DimensionDisplayList_149", "fi-bcm-formplugin", new Object[0]);
            String _number= dcs.get(0).getString("number");
            // Only numbers that contain "BOYUserdefinedRate" plus other characters are blocked. A
            // member numbered exactly "BOYUserdefinedRate" passes this check.
            if("bcm_accountmembertree".equals(entityId)&&_number.contains("BOYUserdefinedRate") && _number.replace("BOYUserdefinedRate", "").length() > 0){
                return ResManager.loadKDString("年初自定义汇率不允许直接删除，需要通过自定义汇率联动删除。", "DimensionDisplayList_150", "fi-bcm-formplugin", new Object[0]);
            }
            int level=dcs.get(0).getInt("level");
            int issysmember=dcs.get(0).getInt("issysmember");
            // Level-1 members cannot be deleted in any tree.
            if(level==1){
                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
            }
            // A member with issysmember 9 is refused only in the currency and process trees. Rule
            // and scene trees are excluded before the tree is tested.
            if (!"bcm_rulemembertree".equals(entityId) && !"bcm_scenemembertree".equals(entityId) && issysmember == 9) {
                if ("bcm_currencymembertree".equals(entityId) || "bcm_processmembertree".equals(entityId)) {
                    String name = dcs.get(0).getString("name");
                    return String.format(ResManager.loadKDString("%s是通过组织属性生成的，不能被删除。", "DimensionDisplayList_152", "fi-bcm-formplugin", new Object[0]), name);
                }
            }

            // Every row is checked for issysmember 1. In the account tree, only ExchangeRate and
            // its direct children are blocked. In the rule tree, only MultiGAAP and MGNone are
            // blocked. The scene tree and every other tree refuse any system member.
            for(int i=0;i<dcs.size();i++){
                DynamicObject dy=dcs.get(i);
                int isSysmember=dy.getInt("issysmember");
                if (isSysmember == 1){
                    String number1 = dy.getString("number");
                    String parentNumber = dy.getString("parent.number");
                    switch (entityId){
                        case "bcm_accountmembertree" :{
                            if ("ExchangeRate".equals(number1) || "ExchangeRate".equals(parentNumber)) {
                                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                            }
                            break;
                        }
                        case "bcm_scenemembertree":{
                            return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                        }
                        case "bcm_rulemembertree":{
                            if ("MultiGAAP".equals(number1) || "MGNone".equals(number1)) {
                                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                            }
                            break;
                        }
                        default:
                            return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                    }
                }
            }
        }




        // The IC tree returns the result of checkIcmember directly, so the data-sort check below
        // never runs for it.
        if("bcm_icmembertree".equals(entityId)){
            return checkIcmember(memberIds,entityId);
        }
        // Members of this tree are always refused here, whatever is selected.
        if("bcm_mycompanymembertree".equals(entityId)){
            return ResManager.loadKDString("我方组织成员不可删除，请删除相应的组织成员。", "DimensionDisplayList_153", "fi-bcm-formplugin", new Object[0]);
        }
        if("bcm_datasortmembertree".equals(entityId)){
            //Actual实际这个成员不可删除（后台预置的成员 ）DSNone数据类型新增成员不能删除
            for(DynamicObject dc:dcs){
                if("Actual".equalsIgnoreCase(dc.getString("number")) ||"DSNone".equalsIgnoreCase(dc.getString("number"))){
                    return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin", new Object[0]);
                }
            }

        }
        // An empty string means the deletion may proceed. Any other value is the message to show.
        return "";

    }

    /**
     * Returns true when the member's parent is a sequence node in the user-defined tree. The
     * caller then refuses the deletion.
     */
    private boolean checkIfSeqNodeCanOp(DynamicObject dynamicObject) {
         Long parent = dynamicObject.getLong("parent");
         if(QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("id", "=", parent),new QFilter("isseq", "=", true)})){
             return true;
         }
         return false;
    }


    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        DynamicObject obj = getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long pMemberId = obj.getLong("memberid");
        String storagetype = obj.getString("storagetype");
        try{
            // If the row after the expanded node is already one of its children and has a
            // non-blank number, the children are already loaded, so nothing is inserted again. A
            // child row with a blank number does not count. A failure reading the next row is only
            // logged, and loading continues.
            DynamicObject next =getModel().getEntryRowEntity("treeentryentity", evt.getRowKey()+1);
            if(next!=null && next.getLong("pid")==obj.getLong("id")){
                if(StringUtils.isNotEmpty(next.getString("number").trim()))
                    return;
            }

        }catch (Throwable t){
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s",
                    ThrowableHelper.toString(t)));
        }

        QFilter modelFilter = new QFilter("model", "=", getModelId());
        QFilter dimFilter = new QFilter("dimension", "=", Long.parseLong(dimensionID));
        // The parent row itself is returned along with its direct children. Because of this,
        // members.size() is the child count plus one, and the collapse below passes members.size()
        // - 1.
        QFilter memFilter = new QFilter("parent", "=", pMemberId).or(new QFilter("id", "=", pMemberId));


        List<QFilter> qFilters = new ArrayList<>(4);
        qFilters.add(modelFilter);
        qFilters.add(dimFilter);
        qFilters.add(memFilter);
        qFilters.add(new QFilter("status","!=","A"));
        String menberentityid=getPageCache().get(memberformCacheKey);
        // For the entity tree, only members with no business expiry date are shown. Members are
        // also limited to enabled consolidation schemes. Share-member details are placed in
        // ThreadCache so that insertTreeEntry can read them.
        if("bcm_entitymembertree".equals(menberentityid)){
            qFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
            setNotOpenSchemeFilter(qFilters, modelFilter);
            sharePropsSet(modelFilter, dimFilter, obj.getString("longnumber"));
        }
        String selectMemberFields= getSelectMemberFields(menberentityid);

        DynamicObjectCollection members = QueryServiceHelper.query(menberentityid, selectMemberFields, qFilters.toArray(new QFilter[0]),
                "dseq");
        //查看子节点
        if (members.size() < 1) {
            return;
        }

        // Reloads members by id with the same fields. Unlike the main query, it has no model,
        // dimension or status filter.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid,selectMemberFields,filters,null).toArray(new DynamicObject[0]);

        };
        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);
        updateMember(menberentityid,qFilters.toArray(new QFilter[0]),selectMemberFields);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), obj.getLong("id"), storagetype,fetch,menberentityid);
        // Remove the share-member maps after insertion. This stops a later request on the same
        // thread from reading maps built for this node.
        ThreadCache.remove("sharePop_cache_01");
        ThreadCache.remove("sharePop_cache_02");
        ThreadCache.remove("sharePop_cache_03");

        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        // 更新父节点数据
        this.getView().updateView("treeentryentity", evt.getRowKey());
        collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // Append the expanded row to the current selection and make it the focused row, so
        // existing selections are kept.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());

        VirtualLoadingUtil.cacheExpendIds(getView(), Long.parseLong(evt.getNodeId().toString()));
    }


    private void sharePropsSet(QFilter modelFilter, QFilter dimFilter,String longnumber){
        QFilter storageTypeQf = new QFilter("storagetype","=", StorageTypeEnum.SHARE.index);
        // The long number is compared with the "Entity!" prefix. For example, "A!B" becomes
        // "Entity!A!B", and a value already starting with "Entity" is left as is. The filter
        // matches the node itself and every descendant below it.
        longnumber=longnumber.startsWith("Entity")?longnumber:"Entity"+"!"+longnumber;
        QFilter longNumberQf = new QFilter("longnumber", "like",longnumber+"!%").or("longnumber","=",longnumber);
        DynamicObject[] shareDys = BusinessDataServiceHelper.load("bcm_entitymembertree",
                "bizchangerds,bizchangerds.changetype,bizchangerds.bizeffdate,name,longnumber",
                new QFilter[]{modelFilter,dimFilter,storageTypeQf,longNumberQf});
        Map<String,String> mapChangeType=new HashMap<>(16);
        Map<String,String> mapEffDate=new HashMap<>(16);
        Map<String,String> mapName=new HashMap<>(16);
        for (DynamicObject shareDy : shareDys) {
            DynamicObjectCollection collections = shareDy.getDynamicObjectCollection("bizchangerds");
            if(collections.size()==0)
                continue;
            // Only the last business-change entry of each share member is used. The maps are keyed
            // by long number, so a repeated long number keeps the last one loaded.
            mapChangeType.put(shareDy.getString("longnumber"),collections.get(collections.size()-1).getString("changetype"));
            mapEffDate.put(shareDy.getString("longnumber"),collections.get(collections.size()-1).getString("bizeffdate"));
            mapName.put(shareDy.getString("longnumber"),shareDy.getString("name"));
        }
        // Each map is cached only when it is non-empty, so readers must handle a missing cache
        // entry.
        if(mapChangeType.size()>0){
            ThreadCache.put("sharePop_cache_01",mapChangeType);
            ThreadCache.put("sharePop_cache_02",mapEffDate);
        }
        if(mapName.size()>0){
            ThreadCache.put("sharePop_cache_03",mapName);
        }

    }


    /**
     * 设置展开的子节点全部不展开
     *
     * @param beginRow
     *            要收起的开始行
     * @param rowCount
     *            要收起多少行
     * @param entryGrid
     */
    private void collapseExpNode(int beginRow, int rowCount, TreeEntryGrid entryGrid) {
        // Collapses rows beginRow through beginRow + rowCount - 1. For example, beginRow 5 and
        // rowCount 3 collapse rows 5, 6 and 7.
        if (rowCount == 0) {
            return;
        }
        int[] allRowIndexs = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            allRowIndexs[i] = beginRow + i;
        }
        entryGrid.collapseOne(allRowIndexs);
    }

    private void setNotOpenSchemeFilter(List<QFilter> qFilters, QFilter modelFilter){
        QFilter openCls = new QFilter("isenable", "=", "1");
        DynamicObject[] clsSchemes = BusinessDataServiceHelper.load("bcm_cslscheme","id,number", new QFilter[]{modelFilter, openCls});
        Set<Long> validIds = Arrays.stream(clsSchemes).map(x -> x.getLong("id")).collect(Collectors.toSet());
        // When no scheme is enabled, no scheme filter is added, so members of every scheme are
        // shown.
        if (validIds.size() > 0) {
            qFilters.add(new QFilter("cslscheme", "in", validIds));
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);

    }

    /**
     * 调用平台的导入功能：批量导入
     */
    private void invokeOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        // 导入配置的单据ID
        showParameter.setFormId("bcm_batch_bos_importstart");

        String appId = getBizAppId();
        boolean isEPMapp =  ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGMByApp(appId);
        boolean isBGMD=ApplicationTypeEnum.BGMD.appnum.equals(appId);
        Map<String,Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();

        Map<String,Object> dateOutPlugin = new LinkedHashMap<>();
        dateOutPlugin.put("Type",0);
        dateOutPlugin.put("_Type_","Plugin");
        // The plugin class depends only on the cached member form id. Unlisted forms get an empty
        // class name.
        dateOutPlugin.put("ClassName", getPluginClassName(isEPMapp,isBGMD));
        dateOutPlugin.put("Enabled",true);
        dateOutPlugin.put("rowKey",null);
        dateOutPlugin.put("modelid",getModelId());
        plugins.add(dateOutPlugin);
        parameter.put("plugins",plugins);


        showParameter.setCustomParams(parameter);

        //加上维度名称
        DynamicObject selectDimension;
        if("bcm_structofextend".equals(this.getPageCache().get(memberformCacheKey))){
            selectDimension = getSelectExtDimensionDynamicObject();
            showParameter.setCustomParam("BillFormId","bcm_extmemberimp");
        }
        else{
            selectDimension = getSelectDimensionDynamicObject();
            // The import form id is derived from the member form id. For example,
            // bcm_accountmembertree becomes bcm_accountmemberimp. The extension structure uses a
            // fixed import form instead.
            showParameter.setCustomParam("BillFormId", this.getPageCache().get(memberformCacheKey).replaceAll("tree","imp"));
        }



        if(selectDimension!=null){
            showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
        }
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid",getModelId());
        showParameter.setCustomParam("BcmModelId",getModelId());
        showParameter.setCustomParam("dimensionId",Long.parseLong(this.getPageCache().get(dimensionCacheKey)));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());


        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport","1");
        // 通过CloseCallBack设置回调
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));

        this.getView().showForm(showParameter);
    }

    /**
     * 获取平台导入插件类
     */
    public String getPluginClassName(boolean isEPMapp,boolean isBGMD) {
            // Maps each member tree form to its batch-import plugin class.
            switch (this.getPageCache().get(memberformCacheKey)) {
                case "bcm_entitymembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                case "bcm_accountmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                case "bcm_changetypemembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                case "bcm_userdefinedmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                case "bcm_icmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                case "bcm_currencymembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                case "bcm_audittrialmembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                case "bcm_scenemembertree":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                case "bcm_structofextend":
                    return "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                default:
                    return "";
            }

    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Registers this plugin as the F7 selection listener for the bdcurrency field.
        if(e.getKey().equals("bdcurrency")){
            BasedataEdit edit =(BasedataEdit)this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }

	/**
	 * 粘贴共享成员。
	 */
	private void pasteShare2() {
		// Cut and paste state comes from the page cache, so it must have been filled by an earlier
		// cut before paste runs.
		String entityId = this.getPageCache().get(memberformCacheKey);
		String dimensionID = this.getPageCache().get(dimensionCacheKey);
		String[] pk = this.getPageCache().get("allcutmember").split(",");
		Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);
		DynamicObject cutDyTree = BusinessDataServiceHelper.loadSingle(this.getPageCache().get("cutmember"),
				entityId);
		String pasteId = this.getPageCache().get("selectedpasteId");
		DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(pasteId, entityId);
		QFilter filter = new QFilter("member.id", "=", pasteDyTree.get("member.id"));
		QFilter filter2 = new QFilter("storagetype", "=", "3");
		QFilter filter3 = new QFilter("share", "=", 1);
		QFilter[] filters = { filter, filter2, filter3 };
		DynamicObject[] dys = BusinessDataServiceHelper.load(entityId,
				getCutSelectProties(), filters);

		filter = new QFilter("member.id", "=", cutDyTree.get("member.id"));
		filters = new QFilter[] { filter, filter2, filter3 };
		DynamicObject[] dcs2 = BusinessDataServiceHelper.load(entityId,
				getCutSelectProties(), filters);
		List<DynamicObject>  treelist = QueryTreenodeHelper.getAllnodeFormLoad(entityId,dimensionID,getModelId());
		Map<Long, Set<DynamicObject>> cutIdToShareMember = null;
		if (dcs2 != null) {
			cutIdToShareMember = new HashMap<>(dcs2.length);
			for (DynamicObject obj : dcs2) {		
				Set<DynamicObject> ls =	QueryTreenodeHelper.queryChildNodeSet(obj.getString("id"),treelist);	
				//查询当前共享成员的所有子节点集合
				cutIdToShareMember.put(obj.getLong("id"), ls);
			}
		}

		// This branch runs when the paste target's member already has share rows (storage type 3).
		if (cutIdToShareMember != null && dys != null && dys.length != 0) {
			// 对含有共享成员的结构进行粘贴逻辑（共享成员对应的成员放到共享成员的下面）
			DynamicObject shareDys[] = new DynamicObject[dys.length];// 含有共享成员的所有共享实体
			List<DynamicObject> dyls = new ArrayList<>(dys.length);
			for (int i = 0; i < dys.length; i++) {
				DynamicObject obj = dys[i];

				// The cut member has its own share rows, so these are re-parented under the paste
				// row together with their descendants.
				if (dcs2.length != 0) {
					// 粘贴目标节点的存储实体,有共享

					for (DynamicObject dy : dcs2) {
						Set<DynamicObject> sets = cutIdToShareMember.get(dy.getLong("id"));

						obj.set("isleaf", 0);
						shareDys[i] = obj;
						dy.set("parent", obj.getLong("id"));
						dy.set("longnumber", obj.getString("longnumber") + '!' + dy.getString("number"));
						// The old level must be read before the next line overwrites it, because
						// the descendant loop below measures level gaps from it.
						int level = dy.getInt("level");
						dy.set("level", obj.getInt("level") + 1);
						// Appends after the current last child of the new parent.
						dy.set("dseq", getMaxDSeq(obj.getLong("id")) + 1);

						obj.set("isleaf", 0);
						setSystemField(dy);
						setSystemField(obj);
						dyls.add(dy);

						// The descendants are moved whenever the cut-id list holds ids.
						if (pks.length != 0) {
							for (DynamicObject dyObj : sets) {
								// Rewrites each descendant's longnumber by keeping only the part
								// after this node's own number. For example, a paste row "A!B", a
								// moved row numbered "C" and a descendant "X!C!D" give "A!B!C!D".
								// The split needs "!C!" inside the old longnumber, or strs[1] is
								// out of range.
								String flag = '!' + dy.getString("number") + '!';
								String[] strs = dyObj.getString("longnumber").split(flag);
								dyObj.set("longnumber", obj.getString("longnumber") + flag + strs[1]);
								// Keeps the level gap between the descendant and the moved row.
								// For example, a moved row at old level 3 with a descendant at
								// level 5 gives a gap of 2, so a new row level of 4 puts the
								// descendant at 6. The gap is taken as an absolute value, so it
								// never goes negative.
								int levelshort = dyObj.getInt("level") > level ? dyObj.getInt("level") - level
										: level - dyObj.getInt("level");
								dyObj.set("level", dy.getInt("level") + levelshort);

								dyls.add(dyObj);
							}
						}
					}
				} else {
					// 粘贴目标节点的存储实体,没共享过

					Map<String, Long> numId = new HashMap<>();

					DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(
							this.getPageCache().get("cutmember"), entityId);
					DynamicObject sharedyTree = (DynamicObject) OrmUtils.clone(dyTree, dyTree.getDataEntityType(), true,
							true);

					sharedyTree.set("id", DBServiceHelper.genGlobalLongId());
					numId.put(sharedyTree.getString("number"), sharedyTree.getLong("id"));
					DynamicObject pasteShareDyTree = obj;

					int oldlevel = pasteShareDyTree.getInt("level");
					int newlevel = pasteShareDyTree.getInt("level") + 1;
					sharedyTree.set("parent", pasteShareDyTree.getLong("id"));
					sharedyTree.set("share", 1);
					sharedyTree.set("storagetype", 3);

					sharedyTree.set("level", newlevel);
					int dseq = getMaxDSeq(pasteShareDyTree.getLong("id"));// 最大序号

					sharedyTree.set("dseq", dseq + 1);
					sharedyTree.set("longnumber", pasteShareDyTree.getString("longnumber") + '!'
							+ sharedyTree.getString("number"));

					// The array is sized by the number of cut ids and slot 0 holds the new share
					// copy, so at least one cut id must have been parsed.
					DynamicObject[] treeDataEntities = new DynamicObject[pks.length];
					treeDataEntities[0] = sharedyTree;

					assemTreeDataEntities(pks, pasteShareDyTree,
							newlevel, oldlevel, treeDataEntities, true, numId);
	
					SaveServiceHelper.save(treeDataEntities);

					Object[] objs = BusinessDataServiceHelper.load(numId.values().toArray(),
							treeDataEntities[0].getDataEntityType());

					((DynamicObject) objs[0]).set("parent", pasteShareDyTree.getLong("id"));
					for (int j = 1; j < treeDataEntities.length; j++) {

						((DynamicObject) objs[j]).set("parent", numId.get(treeDataEntities[j].getString("parent.number")));
					}
					SaveServiceHelper.save((DynamicObject[]) objs);

					// The paste target now has a child, so it is no longer a leaf.
					updateIsLeaf(pasteShareDyTree, 0);
				}
			}
			List<Long> dylss = new ArrayList<>(dyls.size());
			for (DynamicObject dy : dyls) {
				dylss.add(dy.getLong("id"));
			}

			// Updates the leaf flag of the cut node's old parent before the moved rows are
			// written.
			afterDelShareUpdateIsleaf(cutDyTree, dylss);

			// dyls is filled only in the branch that also sets shareDys[i]. That branch's
			// condition does not depend on i, so every shareDys slot is set and shareDys[0] is
			// non-null here.
			if (!dyls.isEmpty()) {
				BusinessDataWriter.save(shareDys[0].getDataEntityType(), dyls.toArray());
			}
			// shareDys[0] stays null when the paste rows went through the no-share branch, because
			// those rows were already saved there.
			if (shareDys[0] != null) {
				BusinessDataWriter.save(shareDys[0].getDataEntityType(), shareDys);
			}

		} else {
			// 无共享成员的情况下
			// 先获取剪切目标节点父节点的信息
			DynamicObject cutParentDyTree = BusinessDataServiceHelper.loadSingle(cutDyTree.getLong("parent.id"),
					entityId);

			// The cut node's share rows are deleted only when the paste target is not itself a
			// share row.
			if (pasteDyTree.getInt("share") != 1) { // 非共享状态下才允许删除剪切的目标节点
				// 先查询粘贴的成员是否有共享的节点(id,parent,parent.member)
				List<Long> dyls = new ArrayList<>();
				List<Long> memberls = new ArrayList<>();
				if (pks.length != 0) {
					DynamicObject[] cutDyTrees = BusinessDataServiceHelper.load(pks, cutDyTree.getDynamicObjectType());
					for (DynamicObject cutDy : cutDyTrees) {
						memberls.add(cutDy.getLong("member.id"));
					}
					filter = new QFilter("member.id", QCP.in, memberls);
					filter2 = new QFilter("storagetype", "=", "3");
					filter3 = new QFilter("share", "=", 1);
					filters = new QFilter[] { filter, filter2, filter3 };
					DynamicObjectCollection dcs = QueryServiceHelper.query(entityId, "id,parent,parent.member", filters);
					if (dcs != null && !dcs.isEmpty()) {
						for (DynamicObject dy : dcs) {
							// Only share rows of the cut members whose parent is the same member
							// as the cut node's old parent are removed. An empty cut list leaves
							// dyls empty, and nothing is deleted.
							if (dy.getLong("parent.member") == cutParentDyTree.getLong("member.id")) {
								dyls.add(dy.getLong("id"));
							}
						}
					}
				}
				// 更新父节点的isleaf后删除这些共享节点
				afterDelShareUpdateIsleaf(cutDyTree, dyls);
				DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entityId),dyls.toArray());

			}

		}
	}

	/**
	 * 设置修改时间和修改人。
	 */
	private void setSystemField(DynamicObject dy) {
		// Stamps the current user and time on each row written by the paste.
		RequestContext tx = RequestContext.get();
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", tx.getUserId());
	}

	private String getCutSelectProties() {
		return "number,isleaf,parent,longnumber,level,dseq,id,modifytime,modifier";
	}

	/**
	 * 说明:检查成员是否被对账模板引用
	 * @param memberIds      成员id
	 * @param dimensionId    维度id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checktmBeforeDelMemb(Set<String> memberIds, String dimensionId, String dimensonNum, String modelId) {
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		List<String> list = new ArrayList<>(16);
		list.add("Account");
		list.add("ChangeType");
		list.add("AuditTrail");
		list.add("Entity");
		list.add("DataSort");
		// Custom dimensions are matched on the template's detail and elimination scopes, filtered
		// by dimension id.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {

				if (userDefines.get(i).equals(dimensonNum)) {
					QFilter uQfilter = new QFilter(
							String.format("entryentity.%s.memberid", "detailscope"),
							QCP.in,
						    ConvertUtil.convertListToLong(memberIds).toArray());
					uQfilter = uQfilter.and(new QFilter(
							String.format("entryentity.%s.dimension", "detailscope"),
							QCP.equals, LongUtil.toLong(dimensionId)));

					QFilter elimQfilter = new QFilter(
							String.format("entryentity.%s.elimmemberid", "elimdetailscope"),
							QCP.in, ConvertUtil.convertListToLong(memberIds).toArray());
					elimQfilter = elimQfilter.and(new QFilter(
							String.format("entryentity.%s.elimdimension", "elimdetailscope"),
							QCP.equals, LongUtil.toLong(dimensionId)));
					qUserDimsion = uQfilter.or(elimQfilter);

					break;
				}
			}
		} else if (!list.contains(dimensonNum)) {
			return false;
		} else {
			qDimension = new QFilter("entryentity." + dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
					ConvertUtil.convertListToLong(memberIds).toArray());
		}
		// Reached when a custom dimension number is not among the model's user dimensions.
		if (qDimension == null && qUserDimsion == null) {
			throw new KDBizException(ResManager.loadKDString("\u5bf9\u8d26\u6a21\u677f\u7684\u5f15\u7528\u6821\u9a8c-\u6ca1\u5339\u914d\u4e0a\u8be5\u7ef4\u5ea6\uff01",
					"DimensionDisplayList_154", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dy = null;
		// ChangeType and Entity are in the list but match none of the inner branches, so they
		// return false.
		if (list.contains(dimensonNum)) {
			if ("DataSort".equals(dimensonNum)) {
				QFilter qFilter = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
				qFilter.and(qDimension);
				return QueryServiceHelper.exists("bcm_checktmpl", new QFilter[] { qFilter });
			} else if ("Account".equals(dimensonNum)) {
				String str = "select fentryid from t_bcm_checktmpl_act where fBasedataId in(%s)";// 查询模板
				String querySql = String.format(str, kd.bos.dataentity.utils.StringUtils.join(
						ConvertUtil.convertListToLong(memberIds).toArray(), ","));
				DataSet result = DB.queryDataSet("DimensionDisplayList", DBRoute.of("bcm"), querySql);
				try {
					if (result.hasNext()) {
						return true;
					}
				} finally {
					result.close();
				}
			} else if ("AuditTrail".equals(dimensonNum)) {
				String params = kd.bos.dataentity.utils.StringUtils.join(ConvertUtil.convertListToLong(memberIds).toArray(), ",");
				String str = "select fentryid from t_bcm_checktmpl_detail where fmemberid in(" + params + ")";// 查询明细数据
				DataSet result = DB.queryDataSet("DimensionDisplayList",  DBRoute.of("bcm"), str);
				try {
					if (result.hasNext()) {
						return true;
					}
				} finally {
					result.close();
				}
			}
		} else {
			// Custom dimensions only. qDimension is null here.
			dy = QueryServiceHelper.queryOne("bcm_checktmpl", "entryentity.id",
					new QFilter[] { qModel, qDimension, qUserDimsion });
			if (dy != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 说明:检查成员是否被任务参数引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkTaskBeforeDelMemb(Set<String> memberIds, String dimensonNum,
										  String modelId) {
		// 年、期间、币种、场景
		List<String> dimensions = Arrays.asList("Year", "Period", "Currency", "Scenario");
		// Only these four dimensions are checked. The filter field is the dimension number itself.
		if (!dimensions.contains(dimensonNum)) {
			return false;
		}
		QFilter qModel = new QFilter("taskcatalog.model",QCP.equals,LongUtil.toLong(modelId));
		QFilter qDimension = new QFilter(dimensonNum, QCP.in, ConvertUtil.convertListToLong(memberIds).toArray());
		if (QueryServiceHelper.queryOne("bcm_taskparam", "id", new QFilter[] { qModel,qDimension })!= null) {
			return true;
		}
		return false;
	}
	/**
	 * 说明:检查折算公式设置的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkCvtSettingBeforeDelMemb(Set<String> memberIds, String dimensonNum,
										  String modelId) {
		// Only the audit trail dimension is checked, against both the convert field and the
		// difference field.
		List<String> dimensions = Collections.singletonList("AuditTrail");
		if (!dimensions.contains(dimensonNum)) {
			return false;
		}
		QFilter qModel = new QFilter("model", QCP.equals, ConvertUtil.convertStrToLong(modelId));
		QFilter qDimension = new QFilter("convertaudittrial", QCP.in, ConvertUtil.convertListToLong(memberIds).toArray()).or(new QFilter("cvtdiffaudittrial", QCP.in, ConvertUtil.convertListToLong(memberIds).toArray()));

		if (QueryServiceHelper.queryOne("bcm_basecvtformula", "id", new QFilter[]{qModel, qDimension}) != null) {
			return true;
		}
		return false;
	}
	/**
	 * 说明:检查联动映射的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkLinkmappingB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		// The i-th user dimension (1-based) maps to entryentity.userdefined<i>. For example, the
		// third maps to userdefined3.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensonNum)) {
					qUserDimsion = new QFilter("entryentity." + "userdefined" + (i + 1), QCP.in,
							ConvertUtil.convertListToLong(memberIds).toArray());
					break;
				}
			}
		} else {
			List<String> dimensions = Arrays.asList("Account", "ChangeType", "InterCompany");
			if (!dimensions.contains(dimensonNum)) {
				// 科目、变动类型、内部交易对象
				return false;
			}
			qDimension = new QFilter("entryentity." + dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
					ConvertUtil.convertListToLong(memberIds).toArray());
		}
		// An unmatched custom dimension number raises an error instead of returning false.
		if (qDimension == null && qUserDimsion == null) {
			throw new KDBizException(ResManager.loadKDString("\u8054\u52a8\u6620\u5c04\u7684\u5f15\u7528\u6821\u9a8c-\u6ca1\u5339\u914d\u4e0a\u8be5\u7ef4\u5ea6\uff01",
					"DimensionDisplayList_155", "fi-bcm-formplugin", new Object[0]));
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_linkagemapping", "id",
				new QFilter[] { qModel, qDimension, qUserDimsion });
		if (dy == null) {
			return false;
		}

		return true;
	}

	/**
	 * 说明:检查调整数据的引用
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkRptadjustB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		QFilter qDimension = null;
		QFilter qUserDimsion = null;
		// The i-th user dimension (1-based) maps to field dim<i>. An unmatched number falls
		// through and returns false.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) { // 自定义维度
			List<String> userDefines = getUserDimNums();
			for (int i = 0; i < userDefines.size(); i++) {
				if (userDefines.get(i).equals(dimensonNum)) {
					qUserDimsion = new QFilter("dim" + (i + 1), QCP.in,
							ConvertUtil.convertListToLong(memberIds).toArray());
					break;
				}
			}
		} else {
			List<String> dimensions = Arrays.asList(DimTypesEnum.SCENARIO.getNumber(),
					DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.ENTITY.getNumber(),
					DimTypesEnum.ACCOUNT.getNumber(), DimTypesEnum.PROCESS.getNumber(),
					DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.CURRENCY.getNumber(),
					DimTypesEnum.INTERCOMPANY.getNumber());
			if (dimensions.contains(dimensonNum)) {
				qDimension = new QFilter(dimensonNum.toLowerCase(Locale.ENGLISH), QCP.in,
						ConvertUtil.convertListToLong(memberIds).toArray());
			}
		}
		if (qDimension == null && qUserDimsion == null) {
			return false;
		}
		// No model filter is applied, so a match in any model counts.
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_rptadjustdata", "id",
				new QFilter[] { qDimension, qUserDimsion });
		if (dy == null) {
			return false;
		}
		return true;
	}

	/**
	 * 说明: 检查成员在多维库中是否存在数据
	 */

	public boolean checkHasDataB4DelMemb(List<String> memberNums, String dimensionNum) {
		// The model comes from the form's "model" field, and its number identifies the OLAP cube.
		DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("model");
		String modelNum = dynamicObject.getString("number");
		return OlapServiceHelper.hasOlapData(modelNum, memberNums, dimensionNum);
	}

	/**
	 * 说明:检查投资变动或者股权比例变动的单据
	 * @param memberIds      成员id
	 * @param dimensonNum    维度编码
	 * @param modelId 模型id
	 */

	public boolean checkInvChangeB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		// The sense is inverted: true means no investment record uses the members.
		QFilter qModel = new QFilter("model", QCP.equals, LongUtil.toLong(modelId));
		QFilter qFilter = null;
		// Custom dimensions are never checked and always pass.
		if (SysDimensionEnum.getEnumByNumber(dimensonNum) == null) {
			return true;
		} else {
			if (DimTypesEnum.ENTITY.getNumber().equals(dimensonNum)) {
				// Entity members are matched as investee companies, and InterCompany members are
				// matched as shareholders, in both bills.
				qFilter = new QFilter("investeecompany", QCP.in, LongUtil.toLongList(memberIds));
				boolean exists = QueryServiceHelper.exists("bcm_invchangeentry",
						new QFilter[] { qModel, qFilter });

				boolean exists1 = QueryServiceHelper.exists("bcm_invsharerela",
						new QFilter[] { qModel, qFilter });
				if (!exists && !exists1) {
					return true;
				} else {
					return false;
				}
			} else if (DimTypesEnum.INTERCOMPANY.getNumber().equals(dimensonNum)) {
				qFilter = new QFilter("shareholder", QCP.in, LongUtil.toLongList(memberIds));
				boolean exists = QueryServiceHelper.exists("bcm_invchangeentry",
						new QFilter[] { qModel, qFilter });

				boolean exists1 = QueryServiceHelper.exists("bcm_invsharerela",
						new QFilter[] { qModel, qFilter });
				if (!exists && !exists1) {
					return true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 说明:检查折算方案的引用
	 */
	public boolean checkConvertB4DelMemb(Set<String> memberIds, String dimensonNum,
			String modelId) {
		// Maps the dimension number to the convert scheme's field name. Other dimensions are not
		// checked.
		switch (dimensonNum) {
		case "Currency":
			dimensonNum = "defaultcy";
			break;
		case "Scenario":
			dimensonNum = "scene";
			break;
		case "Period":
			dimensonNum = "period";
			break;
		case "Year":
			dimensonNum = "year";
			break;
		default:
			return false;
		}
		QFilter qModel = new QFilter("model", QCP.equals, modelId);
		QFilter qDimension = new QFilter(dimensonNum, QCP.in,
				ConvertUtil.convertListToLong(memberIds).toArray());
		if (QueryServiceHelper.queryOne("bcm_convertscheme", "id",
				new QFilter[] { qModel, qDimension }) != null) {
			return true;
		}
		return false;
	}

    /**
     * The list is built once per page and kept serialized in the page cache. Later calls
     * deserialize the cached value without querying again. Order follows dseq.
     */
    private List<String> getUserDimNums() {
        String str = getPageCache().get(userDefineDimNums);
        List<String> userDimNums = new ArrayList<>();
        if (str == null) {
            QFilter isSys = new QFilter("issysdimension", "=", false);// 用户维度
            QFilter qModel = new QFilter("model", "=", getPageCache().get("KEY_MODEL_ID"));
            DynamicObjectCollection userDefines = QueryServiceHelper.query("bcm_dimension", "number,dseq,issysdimension", new QFilter[] { qModel, isSys }, "dseq");

            str = cacheUserDimNums(userDefines);
        }
        userDimNums = (List<String>) ObjectSerialUtil.deSerializedBytes(str);
        return userDimNums;

    }

    private String cacheUserDimNums(DynamicObjectCollection userDefines) {
        List<String> userDimNums = new ArrayList<>();
        for (DynamicObject dy : userDefines) {
            // Excludes the "Extends" dimension and, again, any system dimension, whatever the
            // query filter returned.
            if (!"Extends".equals(dy.get("number")) && !dy.getBoolean("issysdimension")) {
                userDimNums.add(dy.getString("number"));
            }
        }
        getPageCache().put(userDefineDimNums, ObjectSerialUtil.toByteSerialized(userDimNums));// 用户自定义维度
        return ObjectSerialUtil.toByteSerialized(userDimNums);
    }

    private void sychDimMember() {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        formShow.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShow.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(formShow);
    }

    private void dimensionOrgView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * Returns an empty string only when at least one member is found, none has the number
     * "ICOEntity", and no entity-tree member of the current model shares a number with them. Any
     * other result is the message to show, including when the query finds no members.
     */
    private String checkIcmember(List<Long> memberIds, String entityId) {
        String selectFields = "number,storagetype,parent,level";
        QFilter filter = new QFilter("id", "in", memberIds);
        QFilter[] filters = {filter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        if (dcs.size() > 0) {
            Set<String> numbers = dcs.stream().map(doc -> doc.getString("number")).collect(Collectors.toSet());
            if (numbers.contains("ICOEntity")) {
                return ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin");
            }
            QFilter orgFilter = new QFilter("number", "in", numbers).and("model", "=", getModelId());
            boolean existOrg = QueryServiceHelper.exists("bcm_entitymembertree", orgFilter.toArray());
            if (!existOrg) {
                return "";
            }
        }
        return ResManager.loadKDString("已与组织关联，不允许删除。", "DimensionDisplayList_156", "fi-bcm-formplugin");
    }

    /**
     * The model with report type "9" holds the preset public dimensions. Its absence is a business
     * error, not a null return.
     */
    private String getGloableModel() {
        QFilter qf = new QFilter("reporttype", "=", "9");
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id", new QFilter[] { qf });
        if (model != null)
            return model.getString("id");
        else
            throw new KDBizException(ResManager.loadKDString("无预置公有维度, 请检查。", "DimensionDisplayList_157", "fi-bcm-formplugin"));
    }

    /**
     * Only acts for account members. For each loaded member whose storage type is STORAGE, it
     * deletes the bcm_structofaccountp record named by its accountpart_id. Members of other
     * storage types keep theirs.
     */
    private void deleteAccountpart(Object[] pks) {
        if (pks != null && pks.length > 0) {
            String menberentityid = getPageCache().get(memberformCacheKey);
            if ("bcm_accountmembertree".equals(menberentityid)) {
                DynamicObjectType dtType = BusinessDataServiceHelper.newDynamicObject(menberentityid).getDataEntityType();
                Object[] pksLong = Arrays.stream(pks).map(x -> LongUtil.toLong(x)).toArray();
                DynamicObject[] records = BusinessDataServiceHelper.load(pksLong, dtType);
                pks = Arrays.asList(records).stream().filter(x -> StorageTypeEnum.STORAGE.index.equals(x.getString("storagetype"))).map(item -> item.get("accountpart_id")).collect(Collectors.toList()).toArray();
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofaccountp").getDataEntityType(), pks);
            }
        }
    }

    /**
     * Applies only to the entity dimension. Adding a child is refused when any entity member of
     * this model names the selected member as its control organization.
     */
    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId) {
        DynamicObject dimension = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(dimensionID), "bcm_dimension");
        String dimensionNum = dimension.getString("number");
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())) {
            DynamicObject member = BusinessDataServiceHelper.loadSingle(LongUtil.toLong(selectMemberId), "bcm_entitymembertree");
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("ctrlorg", "=", member.getLong("id"));
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null) {
                throw new KDBizException(ResManager.loadKDString("当前组织已被其他组织成员设置为控股组织，不可新增该组织成员的下级。", "DimensionDisplayList_158", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Builds the scheme tree and selects a node. The page-cache click wins, then the "cslschemeId"
     * form parameter. With neither, the first enabled node of type 1 is chosen, or the root, and
     * remembered in the page cache. A KDBizException disables adding schemes and is shown instead
     * of thrown.
     */
    protected void buildCslTree() {
        TreeView treeView = this.getControl("cslschemetree");
        long modelId = getModelId();
        // Model id 0 means no model is chosen, so the tree is left empty.
        if (modelId == 0L) {
            return;
        }
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, true, treeView);
            IPageCache pageCache = this.getPageCache();
            String schemeId = pageCache.get("csltreenodeclick");
            pageCache.put("cache_root", root.getId());
            if (StringUtils.isEmpty(schemeId)) {
                schemeId = (String) getFormCustomParam("cslschemeId");
            }
            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
            if (schemeId == null) {
                for (TreeNode tn : nodeList) {
                    DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(tn.getId()), "bcm_cslscheme");
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                // An id that matches no node leaves the root selected.
                for (TreeNode tn : nodeList) {
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            // Simulates a click so the member grid loads for the chosen node.
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(true, "baritemaddscheme");
        } catch (KDBizException ex) {
            this.getView().setEnable(false, "baritemaddscheme");
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    private void addCslSchemeGroup() {
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择组织视图分类。", "DimensionDisplayList_159", "fi-bcm-formplugin"));
            return;
        }
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
        // Node type 1 is an organization view, and categories cannot be nested under it. Every
        // other type opens the category form with the focused node as parent.
        if (scheme.getInt("nodetype") == 1) {
            getView().showTipNotification(ResManager.loadKDString("组织视图下不可新增分类。", "DimensionDisplayList_160", "fi-bcm-formplugin"));
        } else {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCaption(ResManager.loadKDString("组织视图分类", "CslSchemeListPlugin_161", "fi-bcm-formplugin"));
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("bcm_cslscheme");
            parameter.setCustomParam("parent", focusNodeId);
            parameter.setCustomParam("model", getModelId());
            parameter.setCloseCallBack(new CloseCallBack(this, "btnaddgroup"));
            getView().showForm(parameter);
        }

    }

    private void editCslSchemeGroup() {
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (Objects.isNull(focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择需要修改的组织视图或分类", "DimensionDisplayList_162", "fi-bcm-formplugin"));
            return;
        }
        // The tree can be stale, so the record is checked to still exist before it is opened for
        // editing.
        if (!QueryServiceHelper.exists("bcm_cslscheme", focusNodeId)) {
            getView().showTipNotification(ResManager.loadKDString("该组织视图或分类已经不存在，请刷新或重新打开维度管理。", "DimensionDisplayList_163", "fi-bcm-formplugin"));
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("bcm_cslscheme");
        baseShowParameter.setPkId(focusNodeId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        baseShowParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(baseShowParameter);
    }

    private void delCslSchemeGroup() {
    }

    private void cslTreeNodeClick(TreeView cslTree) {
        // Entries are cleared first so rows from the previously clicked node never remain when the
        // new query returns fewer or no rows.
        this.getModel().deleteEntryData("treeentryentity");
        TreeView.TreeState state = cslTree.getTreeState();

        if (state.getFocusNode() != null) {
            TreeView dimTree = this.getView().getControl("treeviewap");
            String dimensionID = getSelectDimensionId(dimTree);
            String menberentity = "bcm_entitymembertree";
            QFBuilder memberFilters = new QFBuilder();
            memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
            memberFilters.add("status", "!=", "A");
            QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
            memberFilters.add(qcd);
            // Keeps only members with no business-change expiry date. Status "A" members are
            // excluded as well.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));

            QFilter membersCurfilter = new QFilter("id", "=", state.getFocusNode().get("id"));

            // A focus node with an empty or "0" parent is the tree root. The root shows levels 1
            // and 2 across every enabled scheme the user may see. A child node shows levels 2 and
            // 3 of that one scheme only.
            if (StringUtils.isEmpty(state.getFocusNode().get("parentid").toString()) || "0".equals(state.getFocusNode().get("parentid").toString())) {
                memberFilters.add("level", "in", Arrays.asList(1, 2));
                QFilter qFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
                qFilter.and("isenable", "=", "1");
                DynamicObjectCollection dyc = QueryServiceHelper.query("bcm_cslscheme", "id", qFilter.toArray());

                // Filtering by permission happens before the ids are collected, so schemes the
                // user cannot see contribute no members.
                CslSchemeServiceHelper.filterByPerm(dyc, LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));

                List<Long> cslschemeIds = dyc.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                // Id 0 also brings in members not bound to any scheme. Without it those members
                // would disappear from the root view.
                cslschemeIds.add(0L);
                memberFilters.add("cslscheme", "in", cslschemeIds);
            } else {
                memberFilters.add("level", "in", Arrays.asList(2, 3));
                memberFilters.add("cslscheme", "=", ConvertUtil.convertStrToLong(state.getFocusNodeId()));
            }

            getPageCache().put("csltreenodeclick", state.getFocusNodeId());

            String selectMemberFields = getSelectMemberFields(menberentity);
            DynamicObjectCollection members = QueryServiceHelper.query(menberentity, selectMemberFields, memberFilters.toArray(), "dseq");
            setRateEntityLast(members);

            // Loads extra members by id with the same fields as the main query, so rows fetched
            // later have the same columns.
            StoredMemberFetch fetch = ids -> {
                QFilter[] filters = { new QFilter("id", "in", ids) };
                return QueryServiceHelper.query(menberentity, selectMemberFields, filters, null).toArray(new DynamicObject[0]);
            };

            // With no members, the row-editing buttons are disabled and the method returns early.
            // This also skips the updateView call at the end.
            if (members.size() == 0) {
                this.getView().setEnable(false, "baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm");
                return;
            } else {
                this.getView().setEnable(true, "baritemdel", "baritemcut", "baritempaste", "baritemup", "baritemdowm");
            }

            String appId = this.getView().getFormShowParameter().getAppId();
            List<String> properties = getProperties(menberentity, appId);
            TreeEntryGrid treeEntry = this.<TreeEntryGrid> getControl("treeentryentity");

            String keepTree = getPageCache().get("keepTree");
            Long parentId = 0L;

            String id = state.getFocusNode().get("parentid").toString();
            if (!StringUtils.isEmpty(id) && !"0".equals(id)) {
                // For a scheme node, the parent of the first level-2 member is taken as the
                // subtree root. A result of 0 means no level-2 member carries a parent, so the
                // members are logged and loading stops before the grid is rebuilt.
                Optional<Long> first = members.stream().filter(x -> x.getInt("level") == 2).map(x -> x.getLong("parent")).findFirst();
                parentId = first.orElse(0L);
                if (0L == parentId) {
                    log.error(members.toString());
                    this.getView().showTipNotification(ResManager.loadKDString("数据错误：找不到根节点。", "DimensionDisplayList_169", "fi-bcm-formplugin"));
                    return;
                }
            }

            updateMember(menberentity, memberFilters.toArray(), selectMemberFields);

            TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);

            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
            // 组织成员
            DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentity, appId);
            DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
            this.getView().setVisible(false, allp.getShowlist());
            this.getView().setVisible(true, showpro.getShowlist());

            // The expanded-node list survives only when "keepTree" is exactly "true"; any other
            // value resets it.
            if (!"true".equals(keepTree)) {
                getPageCache().put("expendIds", null);
            }

            List<String> list = new ArrayList<>();
            // Hides the "cycle" field through a client action after the server-side visibility
            // switch above.
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
            treeEntry.selectRows(0);
        }
        this.getView().updateView("treeentryentity");
    }

    private void addScheme() {
        if (StringUtils.isEmpty(getPageCache().get("KEY_MODEL_ID")) || getPageCache().get("KEY_MODEL_ID").equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }
        TreeView treeView = this.getControl("cslschemetree");
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        // When the focused node is a view or no longer exists, the parent is cleared so the new
        // view is created without a category.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(focusNodeId), "bcm_cslscheme", "nodetype");
        if (scheme == null || scheme.getInt("nodetype") == 1) {
            focusNodeId = null;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("组织视图基本信息", "DimensionDisplayList_170", "fi-bcm-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bcm_cslscheme");
        parameter.setCustomParam("parent", focusNodeId);
        parameter.setCustomParam("model", getModelId());
        parameter.setCustomParam("isScheme", true);
        // Shares the "btneditgroup" callback key with editing, so both closings are handled the
        // same way.
        parameter.setCloseCallBack(new CloseCallBack(this, "btneditgroup"));
        getView().showForm(parameter);
    }

    /**
     * Rebuilds the member tree for one dimension; extension dimensions only record their member
     * form and load nothing here.
     */
    protected void buildMemberTrees(DynamicObject dimension, String dimensionID) {
        String membEntityId = null;
        String dimensionNum = dimension.getString("number");
        getPageCache().put("dimensionNum", dimensionNum);

        if ("true".equals(getPageCache().get("isExtDim"))) {
            getPageCache().put(memberformCacheKey, "bcm_dimension_ext");
            return;
        }
        membEntityId = dimension.getString("membermodel");
        // Separate copy because membEntityId is assigned twice and so cannot be captured by the
        // fetch lambda below.
        String menberentityid = membEntityId;
        getPageCache().put(memberformCacheKey, menberentityid);
        handleOnClickCommonEvent(dimensionNum);

        QFBuilder memberFilters = new QFBuilder();
        memberFilters.add("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        memberFilters.add("status", "!=", "A");
        QFilter qcd = new QFilter("dimension", "=", LongUtil.toLong(dimensionID));
        ExchageRateServiceHelper.delExchangeRatePlanFilter(qcd, menberentityid);
        memberFilters.add(qcd);
        // 展开到2级的维度只查询1、2级成员
        boolean isVirtual = DimensionUtil.isExpand2SecondLevel(menberentityid);
        if (isVirtual) {
            // Only levels 1 and 2 are queried; the tree is collapsed below to match.
            memberFilters.add("level", "in", Arrays.asList(1, 2));
        }

        if ("bcm_entitymembertree".equals(menberentityid)) {
            // Entity members are kept only while bizchangerds.bizexpdate is empty.
            memberFilters.add(QFilter.isNull("bizchangerds.bizexpdate"));
        }

        String selectMemberFields = getSelectMemberFields(menberentityid);
        DynamicObjectCollection members = QueryServiceHelper.query(this.getClass().getName(), menberentityid, selectMemberFields, memberFilters.toArray(), "dseq");

        // Loads members by id with the same fields and dseq order, but without the model, status
        // or level filters used for the first query.
        StoredMemberFetch fetch = ids -> {
            QFilter[] filters = {new QFilter("id", "in", ids)};
            return QueryServiceHelper.query(menberentityid, selectMemberFields, filters, "dseq").toArray(new DynamicObject[0]);
        };
        // With no members the method returns before the tree, column visibility or selection are
        // touched, so the previous display stays.
        if (members.size() == 0) {
            return;
        }

        if ("bcm_periodmembertree".equals(menberentityid)) {

            members.stream().forEach(dynamicObject -> {
                String effdate = dynamicObject.getString("effdate");
                String expdate = dynamicObject.getString("expdate");
                // 非数字开头的数据不处理
                if (StringUtils.isNotEmpty(effdate) && StringUtils.isNotEmpty(expdate) && effdate.substring(0, 1).matches("[0-9]+")) {
                    String effmouth = effdate.substring(0, effdate.indexOf("月"));
                    String effday = effdate.substring(effdate.indexOf("月") + 1, effdate.indexOf("日"));
                    String expmouth = expdate.substring(0, expdate.indexOf("月"));
                    String expday = expdate.substring(expdate.indexOf("月") + 1, expdate.indexOf("日"));

                    String neweffdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(effmouth), Integer.parseInt(effday));
                    String newexpdate = PeriodLangENEnum.getMouthDayByIndex(Integer.parseInt(expmouth), Integer.parseInt(expday));
                    // Dates are cleared only when both months are "0"; if just one is zero both
                    // are still converted.
                    if ("0".equals(effmouth) && "0".equals(expmouth)) {
                        // 起止月份都为0时清空日期
                        dynamicObject.set("effdate", "");
                        dynamicObject.set("expdate", "");
                    } else {
                        dynamicObject.set("effdate", neweffdate);
                        dynamicObject.set("expdate", newexpdate);
                    }
                }
            });
        }

        String appId = getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(menberentityid, appId);

        TreeEntryGrid treeEntry = getControl("treeentryentity");
        String keepTree = getPageCache().get("keepTree");
        updateMember(menberentityid, memberFilters.toArray(), selectMemberFields);
        TreeEntryNewUtil.newTreeEntry(getModel(), members, properties, fetch);
        // Virtual trees start collapsed with the first row expanded; otherwise "keepTree" = "true"
        // leaves the current collapse state alone.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            // 默认展开第一行
            treeEntry.expandOne(0);
        } else if (!"true".equals(keepTree)) {
            treeEntry.setCollapse(false);
        }

        DimShowPropertyEnum showpro = DimShowPropertyEnum.getEnumBySign(menberentityid, appId);
        DimShowPropertyEnum allp = DimShowPropertyEnum.getEnumBySign("all", appId);
        // All property columns are hidden first, then only those of this member entity are shown
        // again, so columns from an earlier dimension do not linger.
        getView().setVisible(false, allp.getShowlist());
        getView().setVisible(true, showpro.getShowlist());

        if (!"true".equals(keepTree)) {
            // Expanded ids are forgotten unless the tree is meant to be kept.
            getPageCache().put("expendIds", null);
        }
        // The "cycle" key is hidden on the client for every dimension except DataType.
        if (!SysDimensionEnum.DataType.getNumber().equals(dimension.getString("number"))) {
            List<String> list = new ArrayList<>();
            list.add("cycle");
            Map<String, Object> visableMap = new HashMap<>();
            visableMap.put("visible", false);
            visableMap.put("keys", list.toArray());
            getClientViewProxy().addAction("setVisible", visableMap);
        }

        // The first row is selected after each rebuild.
        treeEntry.selectRows(0);
    }

    protected void buildMemberList() {
        BillList billlist = getControl("billlistapcom");
        QFilter qf = new QFilter("model", "=", getModelId());
        // Shared-storage members are excluded; rows sort by level, then dseq.
        qf.and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex()));
        billlist.setClearSelection(Boolean.TRUE);
        billlist.setOrderBy("level,dseq");
        billlist.setFilter(qf);
        billlist.refresh();
    }

    /**
     * 打开维表数据视图
     */
    private void dimensionAccView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionaccountview");
        showParameter.setCustomParam("membermodel", "bcm_dimensionaccountview");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 打开提示信息页面
     */
    private void openTipForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_dimensionoperation");
        parameter.setCaption(ResManager.loadKDString("维度操作提示", "DimensionDisplayList_171", "fi-bcm-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "dimension_quote_report"));
        this.getView().showForm(parameter);
    }

    /**
     * Keeps selection consistent with the hierarchy: a newly selected row pulls in all its
     * descendants, and a deselected row drops its descendants and every ancestor.
     */
    public void selectRowsChange(SelectRowsEvent evt) {
        Set<Integer> appear = new HashSet<Integer>();
        Set<Integer> disappear = new HashSet<Integer>();
        HashSet<Integer> newRows = new HashSet<>(evt.getNewRows());
        HashSet<Integer> oldRows = new HashSet<>(evt.getOldRows());

        //出现的行
        HashSet<Integer> appearRows = new HashSet<>();
        //消失的行
        HashSet<Integer> disappearRows = new HashSet<>();
        appearRows.addAll(newRows);
        appearRows.removeAll(oldRows);

        disappearRows.addAll(oldRows);
        disappearRows.removeAll(newRows);
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObjectCollection treeentryentity = this.getModel().getEntryEntity("treeentryentity");
        ArrayListMultimap<Long, Long> parentChildMap = ArrayListMultimap.create();
        Map<Long, Long> idParentMap = new HashMap<>(16);
        Map<Long, Integer> idRowMap = new HashMap<>(16);
        Map<Integer, Long> rowIdMap = new HashMap<>(16);
        int index = 0;
        // Row numbers are positions in the entry collection, so these maps are only valid for the
        // current entry contents.
        for (DynamicObject dyn : treeentryentity) {
            idRowMap.put((Long) dyn.getLong("id"), index);
            rowIdMap.put(index, (Long) dyn.getLong("id"));
            parentChildMap.put((Long) dyn.getLong("pid"), (Long) dyn.getLong("id"));
            idParentMap.put((Long) dyn.getLong("id"), (Long) dyn.getLong("pid"));
            index++;
        }

        // 该行下所有子节点都需要出现
        appearRows.forEach((row) -> addRow(appear, rowIdMap.get(row), parentChildMap, idRowMap));
        // 该行下所有子节点和所有父节点都需要消失
        disappearRows.forEach(row -> {
            addRow(disappear, rowIdMap.get(row), parentChildMap, idRowMap);
            disappearAllParent(disappear, rowIdMap.get(row), idParentMap, idRowMap);

        });

        // 出现的子节点行都需要加入选择
        if (appear.size() != 0) {
            newRows.addAll(appear);
            int[] rows = new int[newRows.size()];
            int i = 0;
            for (Iterator<Integer> iterator = newRows.iterator(); iterator.hasNext(); i++) {
                Integer row = iterator.next();
                rows[i] = row;
            }
            getPageCache().put(DimensionDisplayList.SELET_ROWS, SerializationUtils.toJsonString(rows));
            // newRows is a HashSet, so the focus row is whichever row it yields first, not
            // necessarily the lowest.
            treeEntryGrid.selectRows(rows, rows[0]);
        }

        if (disappear.size() != 0) {
            // The event's own new-row list is reduced in place.
            List<Integer> remainingRows = evt.getNewRows();
            remainingRows.removeAll(disappear);
            if (remainingRows.size() == 0) {
                // Everything was deselected, so an empty selection is sent.
                treeEntryGrid.selectRows(new int[] {}, 0);
            } else {
                int[] remainingRowsArray = new int[remainingRows.size()];
                int j = 0;
                for (Iterator<Integer> iterator = remainingRows.iterator(); iterator.hasNext(); j++) {
                    Integer row = iterator.next();
                    remainingRowsArray[j] = row;
                }
                getPageCache().put(DimensionDisplayList.SELET_ROWS, SerializationUtils.toJsonString(remainingRowsArray));
                treeEntryGrid.selectRows(remainingRowsArray, remainingRowsArray[0]);
            }
        }
    }

    /**
     * Walks up the pid chain; it stops at the first parent that is not a loaded row, such as a
     * root's pid.
     */
    private void disappearAllParent(Set<Integer> disappear, Long id, Map<Long, Long> idParentMap, Map<Long, Integer> idRowMap) {
        Long parent = idParentMap.get(id);
        if (parent != null) {
            Integer row = idRowMap.get(parent);
            if (row != null) {
                disappear.add(row);
                // 递归，上溯的父节点
                disappearAllParent(disappear, parent, idParentMap, idRowMap);
            }
        }
    }


    /**
     * Adds the row of id and, recursively, the rows of all its descendants.
     */
    public void addRow(Set<Integer> appear, Long id, ArrayListMultimap<Long, Long> parentChildMap, Map<Long, Integer> idRowMap) {
        appear.add(idRowMap.get(id));
        // ArrayListMultimap.get returns an empty list for an unknown key, so this check always
        // passes and leaves add only themselves.
        if (parentChildMap.get(id) != null) {
            List<Long> ids = parentChildMap.get(id);
            ids.stream().forEach(val -> addRow(appear, val, parentChildMap, idRowMap));
        }
    }

    /**
     * 将汇率表移到最后
     *
     * @param members
     */
    private void setRateEntityLast(DynamicObjectCollection members) {
        DynamicObject rateEntity = null;
        for (int i = 0; i < members.size(); i++) {
            if ("RateEntity".equalsIgnoreCase(members.get(i).getString("number"))) {
                rateEntity = members.get(i);
                members.remove(rateEntity);
            }
        }
        if (null != rateEntity) {
            members.add(rateEntity);
        }
    }

    /**
     * 初始化业务变更类型
     */
    private void initBizChangeType() {
        // Enabled types of this model that are default or have a non-zero change value are
        // combined with enabled types stored under model 0.
        QFilter filter = new QFilter("model", "=", getModelId());
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("isdefault", "=", "1").or(new QFilter("change", "!=", "0")));
        filter.or(new QFilter("model", "=", 0l).and("enable", "=", "1"));
        String selectFields = "id,name,number,isdefault";
        DynamicObject[] dyc = BusinessDataServiceHelper.load("bcm_invchangetype", selectFields, filter.toArray(), "number");
        // The TreeSet keeps one entry per number, so a number present under both models appears
        // once, and the list ends up sorted by number.
        List<DynamicObject> dcs = Arrays.stream(dyc).collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<DynamicObject>(Comparator.comparing(x -> x.getString("number")))), ArrayList::new));
        // Numbers reported by TreeEntryEntityUtil.isContainsNumber are not offered.
        dcs = dcs.stream().filter(x -> !TreeEntryEntityUtil.isContainsNumber(x.getString("number"))).collect(Collectors.toList());
        // An in-memory "BD000" entry for disabling is appended last; it is not saved.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_invchangetype");
        dy.set("name", LanguageUtil.getValue("禁用", "OpItemEnum_26", "fi-bcm-formplugin"));
        dy.set("number", "BD000");
        dcs.add(dy);
        // Always true because of the entry added just above, so the combo items are always
        // replaced.
        if (dcs.size() > 0) {
            ComboEdit comboEdit = (ComboEdit) this.getControl("bizchangetype");
            List<ComboItem> items = new ArrayList<ComboItem>(dcs.size());
            for (DynamicObject dynamicObject : dcs) {
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                items.add(new ComboItem(new LocaleString(name), number));
            }
            comboEdit.setComboItems(items);
        }
    }

    /**
     * 打开成员显示配置
     */
    private void openShowConfig() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        // A dimension must be selected first.
        if (StringUtils.isEmpty(dimensionID)) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "ICEntityDisplayList_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject dimension = getDimension(dimensionID);
        String membermodel = dimension.getString("membermodel");
        // Only the entity member tree can be switched; other models get a "not supported" tip.
        if (!("bcm_structofextend".equals(membermodel)) && !("bcm_icmembertree".equals(membermodel)) && !("bcm_entitymembertree".equals(membermodel))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("目前不支持此操作。", "ExtDimEditPlugin_10", "fi-bcm-formplugin", new Object[0]), new Object[] { dimension.getString("name") }));
            return;
        }
        if ("bcm_structofextend".equals(membermodel) || "bcm_icmembertree".equals(membermodel)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s已是列表模式，无需转换。", "DimensionDisplayList_199", "fi-bcm-formplugin", new Object[0]), new Object[] { dimension.getString("name") }));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        // Defaults to tree mode when no page item has been cached.
        String showconfig = getPageCache().get("pageItem") != null ? getPageCache().get("pageItem") : "show_tree";
        showParameter.setCustomParam("pageItem", showconfig);
        showParameter.setFormId("bcm_dim_showconfig");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "show_config_callback");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * In table mode only the Entity dimension reloads anything. In tree mode, Entity under CM
     * shows the consolidation tree with the left panel and edit buttons available; every other
     * case shows the plain tree with the left panel hidden.
     */
    private void buildMembersData(String dimensionNumber) {
        getPageCache().put("dimensionNum", dimensionNumber);
        String pageItem = getPageCache().get("pageItem");
        if ("show_table".equals(pageItem)) {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber)) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                treeOnClick(tree);
            }
        } else {
            if (DimTypesEnum.ENTITY.getNumber().equals(dimensionNumber) && isCM()) {
                getPageCache().put(memberformCacheKey, "bcm_entitymembertree");
                buildCslTree();
                getView().setVisible(false, "splitcontainerap1", "splitcontainerap3", "flexpanelap7");
                getView().setVisible(true, "splitcontainerap2", "flexpanelap3");
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, false);
                getView().setEnable(true, "baritemaddsub", "baritemaddlevel", "baritemaddshare", "baritemaddscheme", "baritemmove", "baritemap");
            } else {
                TreeView tree = (TreeView) this.getView().getControl("treeviewap");
                treeOnClick(tree);
                getView().setVisible(true, "splitcontainerap2");
                getView().setVisible(false, "splitcontainerap1");
                getView().setVisible(false, "splitcontainerap3");
                getView().setVisible(false, "flexpanelap7");
                SplitContainer container = (SplitContainer) this.getControl("splitcontainerap2");
                container.hidePanel(SplitDirection.left, true);
            }
        }
    }

    /**
     * True only for period members referenced by a scene member's sceneperiod in this model; other
     * entities or an empty id set give false without a query.
     */
    private boolean checkScenePeriod(Set<String> memberIds, String entityId, String modelId) {
        if ("bcm_periodmembertree".equals(entityId) && !CollectionUtils.isEmpty(memberIds)) {
            QFilter filter1 = new QFilter("model", "=", LongUtil.toLong(modelId));
            QFilter filter2 = new QFilter("sceneperiod.fbasedataid", "in", LongUtil.toLongList(memberIds));
            return QueryServiceHelper.exists("bcm_scenemembertree", new QFilter[] { filter1, filter2 });
        }
        return false;
    }
}
