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

/**
 * Form plugin for the dimension list page. It handles the dimension tree, the member tree grid
 * with search, the consolidation scheme tree and the entity member bill list, and routes toolbar
 * and button clicks.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener {
	private final static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
	private static final String ALLDIMMEMBER="alldimmember";
	protected static String dimenRefreshKey = "research";
	protected static String dimenMemRefreshKey = "memresearch";
	
	protected static String dimensionCacheKey = "select";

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


	private static final String[] dims = { "bcm_fymembertree", "bcm_periodmembertree", "bcm_processmembertree", "bcm_currencymembertree", "bcm_audittrialmembertree", "bcm_changetypemembertree", "bcm_icmembertree" };

	private static final  String[] numberWithoutOrg={"Account", "Currency"};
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
}
