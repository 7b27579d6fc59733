/*
 * Backs a form that lists the dimension mappings of one integration scheme in a tree and edits the
 * member and combination settings of the chosen mapping in a spreadsheet control. On open, the
 * scheme id passed in the show parameters loads the scheme and builds the tree. The first node is
 * then focused and its click handler run, so a MemAndComVO is built and the sheet handler from
 * MapViewManager draws the sheet. Sheet edits put a "change" user object on sheet 0, and node
 * switching, refresh, import and closing all check it. The spread model and the VO live in plugin
 * fields backed by the page cache, and are restored from the cache whenever a field is empty.
 * Saving takes two steps: doSave validates the scheme and asks the client for the spread JSON,
 * which actionSave then persists.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.intergration.enums.RpaIniFileEnum;
import kd.fi.bcm.formplugin.intergration.export.DimMappingExportFactory;
import kd.fi.bcm.formplugin.intergration.export.IDimMapMemberExport;
import kd.fi.bcm.formplugin.intergration.imports.handle.DimMappingMemImportHandle;
import kd.fi.bcm.formplugin.intergration.membermap.handel.AbstractMemMapSheetHandel;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Most sheet work (drawing, matching, F7 lookups, saving) is passed on to the handler returned by
 * getHahdel. This class keeps the tree, the toolbar visibility, the save prompts and the cached
 * state.
 */
public class ISDimMemberAndComSettingPlugin extends SpreadBasePlugin implements TreeNodeClickListener,ISpreadModelSupplier {

	/**
	 * Times the VO build and the sheet build in changeNode.
	 */
	private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ISDimMemberAndComSettingPlugin.class);

	private static final String SCHEME = "scheme";
	private static final String TREEVIEW = "treeviewap";
	private static final String COMMEM_SPREAD = "commemspread";
	/**
	 * Suffix added to a combination mapping id to form the formula node id; for example mapping id
	 * 123 gives node "123fomula".
	 */
	private static final String TAIL = "fomula";
	private static final String btn_filltarget = "btn_filltarget";
	/**
	 * Page-cache key for the id of the node whose sheet is shown now. It is used to ignore clicks
	 * on the same node and to refocus that node after a save or cancel prompt.
	 */
	private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";
	/**
	 * Page-cache key for the serialized VO of the shown node, read back by getMemAndComVO when the
	 * field is empty.
	 */
	private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
	private static final String NAMERULE = "nameRule";	
	/**
	 * Null until first use; getSpreadManager then fills it from the page-cache key
	 * "KEY_SPREAD_MODEL".
	 */
	private SpreadManager spreadManager;
	
	/**
	 * Set by changeNode, or lazily restored from CACHE_MEMANDCOMVO by getMemAndComVO.
	 */
	private MemAndComVO memandcomvo;

	/**
	 * If the scheme is gone (for example deleted), the form reports this on the parent view and
	 * closes before any listener is registered, so no tree or spread events are wired.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		DynamicObject scheme = (DynamicObject)getView().getModel().getValue(SCHEME);
		if (scheme == null) {
			IFormView view = this.getView();
			IFormView parentView = view.getParentView();
			if (parentView != null) {
				parentView.showErrorNotification(
						ResManager.loadKDString("方案已被删除","ISDimMemberAndComSettingPlugin_0","fi-bcm-formplugin"));
				// The notification is raised on the parent view, so that view's actions are sent
				// explicitly because this view is closing right away.
				view.sendFormAction(parentView);
			}
			view.close();
			return;
		}
		addItemClickListeners("toolbarap", "groupbar");
		TreeView tree = (TreeView)this.getControl(TREEVIEW);
		tree.addTreeNodeClickListener(this);
		initSpreadListener();
	}
	
	private void initSpreadListener() {
		// On cell selection, the status bar shows the value of the selection's start cell on sheet
		// 0 as text, or an empty string when the cell holds null.
		super.registerAfterEvent(EventConstant.ActionName.CELL_SELECT, (e)->{
			Cell cell = this.getSpreadManager().getBook().getSheet(0).getCell(this.getSpreadSelector().getStartRow(), this.getSpreadSelector().getStartCol());
			StatusBarModel statusBarModel = new StatusBarModel();
			if(cell.getValue()!=null){
				statusBarModel.setCellNameStr(cell.getValue()+"");
			}else{
				statusBarModel.setCellNameStr("");
			}
			SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
		});
		// Adding or removing rows or columns first shifts stored positions through
		// updateRowAndCol. It then marks sheet 0 as changed, and treeNodeClick, beforeClosed and
		// the import button check that mark.
		super.registerAfterEvent(EventConstant.ActionName.ADD_COL, (e)->{
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change",true);
		});
		super.registerAfterEvent(EventConstant.ActionName.ADD_ROW, (e)->{
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change",true);
		});
		super.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, (e)->{
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change",true);
		});
		super.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, (e)->{
			AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
			// Removing a preset row returns before any position update, so the sheet is not marked
			// as changed.
			if(checkIsPreInsert(excuteinfo)){
				return;
			}
			updateRowAndCol(excuteinfo);
			this.getSpreadManager().getBook().getSheet(0).putUserObject("change",true);
		});
		// Value edits go to the handler: multi-cell updates before they apply, single-cell updates
		// after.
		super.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, (e)->{
			getHahdel().beforeUpdateMulValue(e);
		});
		super.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (e)->{
			getHahdel().afterUpdataValue(e);
		});
	}


	private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
		// Rows 0 and 1 count as preset; for example, operation data holding 1 shows the tip and
		// returns true.
		Integer[] preRow = new Integer[]{0,1};
		if(excuteinfo.getOperationdata().contains(preRow[0])||excuteinfo.getOperationdata().contains(preRow[1])){
			getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。","ISDimMemberAndComSettingPlugin_26","fi-bcm-formplugin"));
			return true;
		}
		return false;
	}

	@Override
	public String getSpreadKey() {
		return COMMEM_SPREAD;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Clicking the node already shown does nothing. If the sheet has unsaved changes, a
		// Yes/No/Cancel prompt with callback "change" opens and the target id is parked under
		// "nodeId" for the No branch. Otherwise the node opens at once. initTree also calls this
		// with a synthetic event.
		String cacheNodeId = getPageCache().get(CACHE_SELECTNODE);
		String nodeId = (String) evt.getNodeId();
		
		if (!nodeId.equals(cacheNodeId)) {
			if(this.getSpreadManager().getBook().getSheet(0).getUserObject("change")!=null){
				getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？","ISDimMemberAndComSettingPlugin_1","fi-bcm-formplugin"),
						MessageBoxOptions.YesNoCancel,
						new ConfirmCallBackListener("change", this));
				getPageCache().put("nodeId", nodeId);
			}else{
				changeNode(nodeId);
			}
		}
	}

	private void changeNode(String nodeId) {
		getView().showLoading(new LocaleString(ResManager.loadKDString("请等待","ISDimMemberAndComSettingPlugin_2","fi-bcm-formplugin")));
		long selectId;
		// Node ids parse as follows: "123fomula" gives selectId 123 with isFomula true, and "123"
		// gives 123. Any other non-numeric id throws NumberFormatException.
		boolean isFomula = nodeId.contains(TAIL);
		if (isFomula) {
			selectId = Long.parseLong(nodeId.substring(0, nodeId.length() - TAIL.length()));
			// The formula-setting button is shown on formula nodes only for schemes whose source
			// number is "EASACC".
			getView().setVisible(isFromEASACC(), "btn_formulasetting");
		} else {
			selectId = Long.parseLong(nodeId);
			getView().setVisible(false, "btn_formulasetting");
		}
		// The hidden root "0" gives selectId 0, which skips VO building and drawing but still
		// records "0" as the selected node below.
		if(selectId != 0L) {
			log.startWatch();
			memandcomvo = geneMemVO(selectId, isFomula);
			log.warn("dimMemberAndCom: create memandcomvo");
			// Type M VOs get the automatic match buttons and hide template matching; other types
			// get the reverse. The source checks that follow only hide buttons, so they can narrow
			// this choice but never show a button again.
			if (memandcomvo != null && memandcomvo.getType() == MemAndComVO.VOEnum.M) {
				getView().setVisible(false, "btn_matchtmp","groupbar");
				getView().setVisible(true, "btn_automatchng","btn_automatchnumber");	
			}else{
				getView().setVisible(true, "btn_matchtmp","groupbar");
				getView().setVisible(false, "btn_automatchng","btn_automatchnumber");	
			}
			
			if(supportFuzzyMatch()){
				getView().setVisible(false, "btn_automatchng","btn_automatchnumber","btn_import","btn_export",btn_filltarget,"btn_matchtmp");
			}
			if (isFromJQ()) {
				getView().setVisible(false, "btn_import", "btn_export", "btn_automatchng","btn_automatchnumber");
			}
			if(isFromNGBGModel()){
				getView().setVisible(false, "btn_automatchng","btn_automatchnumber","btn_import","btn_export","btn_namerule","btn_matchtmp","btn_formulasetting");
			}
			// Import and export are hidden for every node, whatever the checks above chose.
			getView().setVisible(false, "btn_import", "btn_export");
			// Runs after memandcomvo has been assigned and cached by geneMemVO.
			getHahdel().buildSpread();
			log.warn("dimMemberAndCom: buildSpread");
		}
		getPageCache().put(CACHE_SELECTNODE, nodeId);
		getView().hideLoading();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		switch(callBackId){
		case "change":
			// Yes refocuses the node still shown, so the tree matches the sheet being saved, and
			// saves; the clicked node is not opened. No drops the edits by opening the parked
			// node. Cancel only refocuses.
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				TreeView tree = (TreeView)this.getControl(TREEVIEW);
				tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_SELECTNODE), ""));
				doSave();
			}else if(MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
				changeNode(getPageCache().get("nodeId"));	 
			}else{
				TreeView tree = (TreeView)this.getControl(TREEVIEW);
				tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_SELECTNODE), ""));
			}
			break;
		case "close":
			// Yes saves and leaves the form open. No removes the change mark so that the close
			// call below passes beforeClosed. Other results keep the form open, because
			// beforeClosed already cancelled the close.
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				TreeView tree = (TreeView)this.getControl(TREEVIEW);
				tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_SELECTNODE), ""));
				doSave();
			}else if(MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())){
				this.getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
				getView().close();
			}
			break;
		case "refreshSpreadData":
			// When the result is Yes, the node id stored under "nodeid" by beforeItemClick is
			// reloaded. This is a separate cache entry from "nodeId" used above.
			if(MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())){
				Object nodeid = this.getPageCache().get("nodeid");
				changeNode((String)nodeid);
			}
		}
	}

	/**
	 * The type returned by MappingService is kept for M VOs. For other VOs, a formula node forces
	 * C3; otherwise C2 is set when the scheme context reports isSrcNg, and in any remaining case
	 * the type stays as returned.
	 */
	private MemAndComVO geneMemVO(Long selectId, boolean isFomula) {
		MemAndComVO generateMemAndComVO = MappingService.generateMemAndComVO(selectId);
		if (generateMemAndComVO != null && generateMemAndComVO.getType() != MemAndComVO.VOEnum.M) {
			if (isFomula) {
				generateMemAndComVO.setType(MemAndComVO.VOEnum.C3);
			} else {
				MappingContext context = getMappingContext();
				if (context != null && context.isSrcNg()) {
					generateMemAndComVO.setType(MemAndComVO.VOEnum.C2);
				}
			}
		}
		// Written to the page cache so getMemAndComVO can rebuild it when the field is empty.
		getPageCache().put(CACHE_MEMANDCOMVO,toByteSerialized(generateMemAndComVO));
		return generateMemAndComVO;
	}

	/**
	 * Returns null when the form has no scheme, and a new context built from the scheme each time
	 * otherwise.
	 */
	private MappingContext getMappingContext() {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		MappingContext context = null;
		if (scheme != null) {
			context = new MappingContext(scheme);
		}
		return context;
	}

	/**
	 * Looks first in the field, then in the page cache. Returns null when neither holds a VO, for
	 * example before any non-root node was opened.
	 */
	public MemAndComVO getMemAndComVO() {
		if(memandcomvo!=null){
			return memandcomvo;
		}
		String serial = getPageCache().get(CACHE_MEMANDCOMVO);
		if (StringUtils.isNotEmpty(serial)) {
			memandcomvo  = (MemAndComVO) deSerializedBytes(serial);
			return memandcomvo;
		} else {
			return null;
		}
	}
	
	/**
	 * True for exactly six source numbers: MIDLIB, NGACC, NGBGMODEL, NGCMMODEL, NGFRMODEL and
	 * XEXTEND.
	 */
	public boolean supportFuzzyMatch() {
		return isFromSrc("MIDLIB") || isFromSrc("NGACC") || isFromSrc("NGBGMODEL")  || isFromSrc("NGCMMODEL") || isFromSrc("NGFRMODEL") || isFromSrc("XEXTEND");
	}
	private boolean isFromJQ() {
		return isFromSrc("JQ") || isFromSrc("JQONLINE");
	}
	
	private boolean isFromNGBGModel() {
		return isFromSrc("NGBGMODEL");
	}
	
	private boolean isFromEASACC() {
		return isFromSrc("EASACC");
	}
	
	/**
	 * Compares srcNum with the number of the scheme's issrc reference. A form without a scheme or
	 * issrc throws NullPointerException here.
	 */
	public boolean isFromSrc(String srcNum) {
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		DynamicObject issrc = scheme.getDynamicObject("issrc");
		return srcNum.equals(issrc.getString("number"));
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object schemeId = formShowParameter.getCustomParam(SCHEME);
		if (schemeId != null) {
			getModel().setValue(SCHEME, schemeId);
			DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
			schemeChanged(scheme);
			// Shows the version with one decimal place; for example versionnumber 1.5 gives "V1.5"
			// and 2 gives "V2.0".
			getModel().setValue("versionnum", String.format("V%.1f", scheme.getBigDecimal("versionnumber").floatValue()));
			getView().setVisible(false, "btn_namerule");
			if(supportFuzzyMatch( )){
				getView().setVisible(false, "btn_automatchng");
				getView().setVisible(false, "btn_automatchnumber");
				getView().setVisible(false, "btn_matchtmp");
				getView().setVisible(false, "bar_addrow");
			}else if (isFromJQ()) {
				getView().setVisible(false, "btn_automatchng");
				getView().setVisible(false, "btn_automatchnumber");
				getView().setVisible(false, btn_filltarget);
			}
			getView().setVisible(false, "btn_formulasetting");
			getView().setVisible(false, "btn_import", "btn_export");
		}
}

	/**
	 * A null scheme clears the model field instead of building the tree.
	 */
	private void schemeChanged(DynamicObject scheme) {
		if (scheme != null) {
			DynamicObject model = scheme.getDynamicObject("model");
			if (model != null) {
				getModel().setValue("model", model.get("id"));
			}
			fillMappingData(scheme);
		} else {
			getModel().setValue("model", "");
		}
	}

	/**
	 * Builds and opens the tree, then records the focused node (the first mapping, or the root "0"
	 * when there is none) as selected.
	 */
	private void fillMappingData(DynamicObject scheme) {
		TreeNode focus = initTree(scheme);
		String id = focus.getId();
		getPageCache().put(CACHE_SELECTNODE, id);
	}

	/**
	 * The hidden root "0" holds one child per mapping whose mappedtype is "1" or "4", in the order
	 * querySimpleDimmapping returns them.
	 */
	private TreeNode initTree(DynamicObject scheme) {
		TreeNode root = new TreeNode();
		root.setId("0");
		root.setText(ResManager.loadKDString("维度映射","ISDimMemberAndComSettingPlugin_5","fi-bcm-formplugin"));
		root.setParentid("");
		root.setIsOpened(true);
		List<TreeNode> children = root.getChildren();
		if (children == null) {
			children = new ArrayList<TreeNode>();
			root.setChildren(children);
		}
		MappingContext context = new MappingContext(scheme);
		MappingService service = new MappingService(context);
		DynamicObject[] dimMappings = service.querySimpleDimmapping();
		String groupId = null;
		String groupName = null;
		for (DynamicObject dim : dimMappings) {
			String dimType = dim.getString("mappedtype");
			if ("1".equals(dimType) || "4".equals(dimType)) {
				TreeNode temp = new TreeNode();
				temp.setId(dim.getString("id"));
				// Only the first hyphen becomes an arrow; for example "A-B-C" is shown as
				// "A<-B-C".
				String text = dim.getString("name").replaceFirst("-", "<-");
				temp.setText(text);
				temp.setParentid(root.getId());
				children.add(temp);
				// With several type "4" mappings, the last one in loop order supplies the formula
				// node.
				if ("4".equals(dimType)) {
					groupId = dim.getString("id");
					groupName = dim.getString("name");
				}
			}
		}
		//有公式存在且有组合映射才需要补上这个树
		if (context.getSource().hasExpr() && groupId != null && groupName != null) {
			// The formula node reuses the combination mapping's id plus TAIL. changeNode, export
			// and import later strip TAIL to find that mapping.
			TreeNode formula = new TreeNode();
			formula.setId(groupId + TAIL);
			formula.setText(String.format(ResManager.loadKDString("%s（取数公式）","ISDimMemberAndComSettingPlugin_6","fi-bcm-formplugin"), groupName));
			formula.setParentid(root.getId());
			children.add(formula);
		}
		TreeView tree = (TreeView)this.getControl(TREEVIEW);
		tree.addNode(root);
		tree.setRootVisible(false);
		// With no children the root itself is focused, and changeNode then skips drawing because
		// its id parses to 0.
		TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
		tree.focusNode(focusNode);
		// The click handler is called directly so the focused node's sheet is drawn on open.
		// CACHE_SELECTNODE is still unset at this point, so the same-node check in treeNodeClick
		// does not stop it.
		TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
		treeNodeClick(evt);
		return focusNode;
	}
	
	/**
	 * The first call with no cached model creates an empty manager and caches its JSON. Changes to
	 * the returned object reach the page cache only through cacheSpreadModel.
	 */
	public SpreadManager getSpreadManager() {
		if(spreadManager==null){
			String serial = getPageCache().get("KEY_SPREAD_MODEL");
			if(StringUtils.isNotEmpty(serial)){
				spreadManager = JsonSerializerUtil.toSpreadManager(serial);
			}else{
				spreadManager = new SpreadManager(ResManager.loadKDString("集成成员及组合映射","ISDimMemberAndComSettingPlugin_7","fi-bcm-formplugin"), null);
				getPageCache().put("KEY_SPREAD_MODEL",getSpreadModelSeria(spreadManager));
			}
		}
		return spreadManager;
	}

	@Override
	public void cacheSpreadModel(SpreadManager spread) {
		this.spreadManager = spread;
		getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSeria(spread));
	}
	
	public String getSpreadModelSeria(SpreadManager spread){
		return JsonSerializerUtil.toJson(spread);
	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "btn_import":
			// 检查当前方案状态为草稿时才对进入导入页面，否则提示
			DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
			String status = scheme.getString("status");
			// Import is allowed only when the scheme status string is "0"; any other value cancels
			// the click.
			if (!"0".equals(status)) {
				getView().showTipNotification(
						ResManager.loadKDString("方案状态为启用，不允许导入。","ISDimMemberAndComSettingPlugin_8","fi-bcm-formplugin"));
				evt.setCancel(true);
			}
			break;
		case "btn_refresh":
			TreeView tree = (TreeView)this.getControl(TREEVIEW);
			List<String> selectedNodeId = tree.getTreeState().getSelectedNodeId();
			// Saves the first selected node id for checkChange and the "refreshSpreadData"
			// confirmation. An empty selection throws IndexOutOfBoundsException.
			this.getPageCache().put("nodeid", selectedNodeId.get(0));
			
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "transformdebug"://转换调试
			transformdebug();
			break;
		case "bar_save":
			doSave();
			break;
		case "btn_automatchng":
			autoMatchNG();
			break;
		case "btn_automatchnumber":
			autoMatchNumber();
			break;
		case btn_filltarget:
			fillTargetMember();
			break;
		case "btn_matchtmp":
			showTmp();
			break;
		case "btn_formulasetting":// 公式设置
			showFormulaSettingPage();
			break;
		case "btn_import":
			// Import needs a non-root node and a sheet with no unsaved change mark, so imported
			// data does not mix with edits that were never saved.
			if (isDetailedDimMapping()) {
				if(getSpreadManager().getBook().getSheet(0).getUserObject("change")!=null){
					getView().showTipNotification(ResManager.loadKDString("当前设置未保存。","ISDimMemberAndComSettingPlugin_27","fi-bcm-formplugin"));
					return;
				}
				importDimMemberSetting();
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一个具体的维度映射","ISDimMemberAndComSettingPlugin_13","fi-bcm-formplugin"));
			}
			break;
		case "btn_export":
			if (isDetailedDimMapping()) {
				exportDimMemberSetting();
			} else {
				getView().showTipNotification(
						ResManager.loadKDString("请选择一个具体的维度映射","ISDimMemberAndComSettingPlugin_13","fi-bcm-formplugin"));
			}
			break;
		case "btn_refresh":
			checkChange();
			break;
		case "btn_namerule":
			openNameRule();
			break;
		default:
			// Keys not handled here go to the sheet handler.
			getHahdel().itemClick(itemKey);
		}
	}
	private void checkChange() {
		// The handler reports rows still to be saved. If it throws KDBizException, a placeholder
		// object is added so the refresh is treated as discarding changes and asks first.
		List<DynamicObject> need2Save = new ArrayList<DynamicObject>(10);
		try {
			need2Save = getHahdel().collectDynamicObjects();
		} catch (KDBizException e) {
			need2Save.add(new DynamicObject());
		}
		if (need2Save.size() > 0) {
			getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？","RptAdjustOffsetPlugin_14","fi-bcm-formplugin"),
					MessageBoxOptions.OKCancel,new ConfirmCallBackListener("refreshSpreadData", this));
		} else {
			// Nothing pending, so the node saved by beforeItemClick reloads with no prompt.
			Object nodeid = this.getPageCache().get("nodeid");
			changeNode((String)nodeid);
		}
	}

	/**
	 * Opens the INI organization code rule dialog. Its result returns through closedCallBack under
	 * NAMERULE and is stored by saveIniRule.
	 */
	private void openNameRule() {
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_isinienamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, NAMERULE);
		fp.setCloseCallBack(closeCallBack);
		Map<String, Object> params = new HashMap<>(16);
		List<String> selectList = new LinkedList<String>();
		Long schemeid = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
		QFilter pf = new QFilter("scheme","=",schemeid);
		DynamicObject[] load = BusinessDataServiceHelper.load("bcm_iniruledata", "value", new QFilter[]{pf}, "ordernum asc");
		// Rules saved earlier for the scheme are preselected in ordernum order. With none saved,
		// ENTERPRISECODE and REPORTTYPECODE are the defaults.
		if(load.length>0) {
			for (int i = 0; i < load.length; i++) {
				DynamicObject dynamicObject = load[i];
				selectList.add(dynamicObject.getString("value"));
			}
		}else {
			selectList.add(RpaIniFileEnum.ENTERPRISECODE.getCode());
			selectList.add(RpaIniFileEnum.REPORTTYPECODE.getCode());
		}
		params.put("defaultruleselect", selectList);
		
		fp.setCaption(ResManager.loadKDString("INI组织编码规则","ISDimMemberAndComSettingPlugin_28","fi-bcm-formplugin"));
		fp.setCustomParams(params);
		getView().showForm(fp);
	}

	/**
	 * Only the root "0" counts as not detailed, so formula nodes pass; a null focus id also
	 * returns true.
	 */
	private boolean isDetailedDimMapping() {
		TreeView treeView = (TreeView)this.getControl(TREEVIEW);
		String focusNodeId = treeView.getTreeState().getFocusNodeId();
		return !"0".equals(focusNodeId);
	}

	private void exportDimMemberSetting() {
		Long schemeId = (Long) ((DynamicObject) getModel().getValue(SCHEME)).getPkValue();
		TreeView tree = (TreeView)this.getControl(TREEVIEW);
		String focusNodeId = tree.getTreeState().getFocusNodeId();
		String dimMappingId = focusNodeId;
		String selectField = "id,name,number,seq,mappedtype," + 
				 "isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype," + 
				 "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
		// A formula node id such as "123fomula" gives mapping id 123. The factory still receives
		// the original focus id, so it can tell formula nodes from plain ones.
		if (dimMappingId.endsWith(TAIL)) {
			dimMappingId = dimMappingId.replace(TAIL, "");
		}
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(dimMappingId));
		DynamicObject dimMapping = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", selectField,
				qFilter.toArray());
		IDimMapMemberExport exportInstance = DimMappingExportFactory.getDimMappingExportInstance(
				dimMapping.getString("mappedtype"), focusNodeId);
		// The export instance names the sheet, writes the header and data rows, sizes the columns
		// and sends the workbook to the client, in that order.
		XSSFWorkbook workBook = new XSSFWorkbook();
		String sheetName = exportInstance.getSheetName(dimMapping);
		XSSFSheet sheet = workBook.createSheet(sheetName);
		exportInstance.buildSheetHead(workBook, sheet, dimMapping);
		exportInstance.writeData(schemeId, Long.valueOf(dimMappingId), sheet);
		exportInstance.setAutoSizeColumn(sheet);
		exportInstance.export(workBook, getClientViewProxy());
	}

	private void importDimMemberSetting() {
		DynamicObject scheme = (DynamicObject) getModel().getValue("scheme");
		// Schemes whose source and target pair is not supported stop here with a tip before any
		// query runs.
		boolean supportImport = DimMappingMemImportHandle.isSupportImport(scheme);
		if (!supportImport) {
			getView().showTipNotification(ResManager.loadKDString("当前集成源和集成目标的方案暂不支持导入","ISDimMemberAndComSettingPlugin_12","fi-bcm-formplugin"));
			return;
		}
		TreeView tree = (TreeView)this.getControl(TREEVIEW);
		String focusNodeId = tree.getTreeState().getFocusNodeId();
		String dimMappingId = focusNodeId;
		String selectField = "id,name,number,seq,mappedtype," + 
				 "isdimmaptargentry.tagdimension,isdimmaptargentry.tagdimtype," + 
				 "isdimmapsrcentry.srcdimension,isdimmapsrcentry.srcdimtype";
		if (dimMappingId.endsWith(TAIL)) {
			dimMappingId = dimMappingId.replace(TAIL, "");
		}
		QFilter qFilter = new QFilter("id", "=", Long.valueOf(dimMappingId));
		DynamicObject dimMapping = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", selectField, qFilter.toArray());
		Long schemeId = scheme.getLong("id");
		// Depends on the model field set from the scheme in schemeChanged.
		Long modelId = ((DynamicObject)getValue("model")).getLong("id");
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bcm_dimmemberimportstart");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam("title",
				ResManager.loadKDString("维度成员及组合设置","ISDimMemberAndComSettingPlugin_22", "fi-bcm-formplugin"));
		showParameter.setCustomParam("schemeId", schemeId);
		showParameter.setCustomParam("model", modelId);
		// The mapping and the scheme are passed serialized, together with the unstripped focus id,
		// to the import start form.
		showParameter.setCustomParam("dimMapping", toByteSerialized(dimMapping));
		showParameter.setCustomParam("scheme", toByteSerialized(scheme));
		showParameter.setCustomParam("focusNodeId", focusNodeId);
		getView().showForm(showParameter);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// A pending change mark cancels the close and asks with callback "close"; confirmCallBack
		// then saves or clears the mark and closes.
		if(this.getSpreadManager().getBook().getSheet(0).getUserObject("change")!=null){
			e.setCancel(true);
			getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？","ISDimMemberAndComSettingPlugin_1","fi-bcm-formplugin"),
					MessageBoxOptions.YesNoCancel,
					new ConfirmCallBackListener("close", this));
		}
	}
	
	private void showFormulaSettingPage() {
		// One formula setting is expected per scheme. An existing one opens by primary key for
		// editing; otherwise a new one opens with the scheme id passed in.
		DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
		BaseShowParameter bsp = new BaseShowParameter();
		bsp.setFormId("bcm_isformulasetting");
		DynamicObject setting = QueryServiceHelper.queryOne("bcm_isformulasetting", "id",
				QFilter.of("scheme = ?", scheme.getPkValue()).toArray());
		if (setting != null) {
			// 编辑
			bsp.setPkId(setting.getLong("id"));
		} else {
			// 新增
			bsp.setCustomParam(SCHEME, scheme.getPkValue());
		}
		bsp.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(bsp);
	}

	private void showTmp() {
		// Lists templates of the current model only. The chosen row returns through closedCallBack
		// under "automatchtmp".
		ListShowParameter lsp = ShowFormHelper.createShowListForm("bcm_templatef7", false);
		lsp.getListFilterParameter().setFilter(new QFilter("model", "=", getModelId()));
		CloseCallBack closeCallBack = new CloseCallBack(this, "automatchtmp");
		lsp.setCloseCallBack(closeCallBack);
		getView().showForm(lsp);
	}
	
	private void autoMatchNumber() {
		// Each matching action below is a no-op when no VO is available, for example when only the
		// root was opened.
		MemAndComVO memAndComVO = getMemAndComVO();
		if (memAndComVO == null) {
			return;
		}
		MappingContext mappingContext = getMappingContext();
		getHahdel().autoMatchNumber(memAndComVO, mappingContext);
	}

	private void autoMatchNG() {
		MemAndComVO memAndComVO = getMemAndComVO();
		if (memAndComVO == null) {
			return;
		}
		MappingContext mappingContext = getMappingContext();
		getHahdel().autoMatchNG(memAndComVO, mappingContext);
	}

	private void autoMatchTmp(Object tmpid){
		MemAndComVO memAndComVO = getMemAndComVO();
		if (memAndComVO == null) {
			return;
		}
		MappingContext mappingContext = getMappingContext();
		getHahdel().autoMatchTMP(memAndComVO, mappingContext, tmpid);
	}

	private void fillTargetMember() {
		MemAndComVO memAndComVO = getMemAndComVO();
		if (memAndComVO == null) {
			return;
		}
		MappingContext mappingContext = getMappingContext();
		getHahdel().fillTargetMember(memAndComVO, mappingContext);
	}

	private void doSave() {
		// The enable flag is read from the form's scheme. The status is reloaded from the
		// database, so the check sees the stored value rather than the copy loaded when the form
		// opened.
		boolean enable = ((DynamicObject) getModel().getValue(SCHEME)).getBoolean("enable");
		if(!enable){
			getView().showTipNotification(ResManager.loadKDString("请先确认维度映射。","ISDimMemberAndComSettingPlugin_23","fi-bcm-formplugin"));
			return;
		}
		//校验方案状态
		Long schemeid = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
		DynamicObject schemeDyn = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "status",
				new QFilter[] { new QFilter("id", "=", schemeid) });
		if (schemeDyn.getBoolean("status")) {
			getView().showTipNotification(ResManager.loadKDString("方案状态为启用，不允许修改。","ISDimMemberAndComSettingPlugin_24","fi-bcm-formplugin"));
			return;
		}
		// After the handler's checks, the client is asked for the spread JSON; the parameters name
		// actionSave as the method to call with it.
		getHahdel().checkAndUpdate();
		Map<String, String> params = new HashMap<>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), COMMEM_SPREAD, params);
	}
	
	/**
	 * The handler persists the sheet first. The scheme is then reloaded with only id, modifier and
	 * modifytime, rather than reusing the form's scheme object, and stamped with the current user
	 * and time.
	 */
	public void actionSave(String spreadJson){
		getHahdel().actionSave(spreadJson);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		DynamicObject scheme = dataEntity.getDynamicObject("scheme");
		scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, modifier, modifytime", QFilter.of("id = ?", scheme.getLong("id")).toArray());
		
		scheme.set("modifier", RequestContext.get().getUserId());
		scheme.set("modifytime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{scheme});
	}

	/**
	 * The handler is looked up on every call from this plugin and the spread key; nothing is kept
	 * in a field here.
	 */
	private AbstractMemMapSheetHandel getHahdel() {
		return MapViewManager.getViewHandel(this, COMMEM_SPREAD);
	}
	
	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(this.getModelId());
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// F7 callbacks go to the handler. The template list applies only the first selected row
		// and ignores a close with no selection. The name rule dialog's result is stored.
		String key = closedCallBackEvent.getActionId();
		if ("cellf7callback".equals(key)) {
			getHahdel().closedCallBack(closedCallBackEvent);
		} else if ("automatchtmp".equals(key)) {
			if(closedCallBackEvent.getReturnData()!=null){
				Object tmpId = ((ListSelectedRowCollection)(closedCallBackEvent.getReturnData())).get(0).getPrimaryKeyValue();
				autoMatchTmp(tmpId);
			}
		} else if (NAMERULE.equals(key)) {
			saveIniRule(closedCallBackEvent.getReturnData());
		}
	}

	private void saveIniRule(Object returnData) {
		// A dialog closed with no return data leaves the stored rules as they are.
		if(returnData == null){
			return;
		}
		Long schemeid = ((DynamicObject)getModel().getValue(SCHEME)).getLong("id");
		//先删除原来编辑过的 规则数据，再进行保存
		QFilter qf =new QFilter("scheme","=",schemeid);
		// Delete and insert run in a new transaction, so the scheme's rules are replaced as a
		// whole. Any exception marks a rollback, undoing the delete, and is rethrown as
		// KDBizException.
		try (TXHandle tx = TX.requiresNew()){
			try {
				DeleteServiceHelper. delete("bcm_iniruledata", new QFilter[]{qf});
				DynamicObject saveData = null;
				List<String> dataList = (List<String>) returnData;
				DynamicObject[] doArr = new DynamicObject[dataList.size()];
				long userId = Long.parseLong(RequestContext.get().getUserId());
				Date date = new Date();
				// ordernum follows list order; for example ["X","Y"] is saved as X with 0 and Y
				// with 1, which is the order openNameRule reads back.
				for (int i = 0 ; i < dataList.size(); i ++){
					saveData = BusinessDataServiceHelper.newDynamicObject("bcm_iniruledata");
					saveData.set("scheme",schemeid);
					saveData.set("type","1");
					saveData.set("value",dataList.get(i));
					saveData.set("ordernum",i);
					saveData.set("creater", userId);
					saveData.set("createdate", date);
					saveData.set("modifier", userId);
					saveData.set("modifydate",date);
					doArr[i] = saveData;
				}
				SaveServiceHelper.save(doArr);
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(e.toString());
			}
		}
	}

	/**
	 * F7 click, lookup and fill-back on sheet cells all go straight to the sheet handler.
	 */
	public void spreadF7Click(int row,int col) {
		this.getHahdel().spreadF7Click(row,col);
	}

	public void spreadF7LookUpData(LookUpDataArgs args) {
		getHahdel().spreadF7LookUpData(args);
	}

	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		this.getHahdel().setSpreadF7Item(arg);
	}

	@Override
	public SpreadManager getSpreadModel() {
		return this.getSpreadManager();
	}

	/**
	 * The formula wizard is not offered on this sheet; any request only shows a tip.
	 */
	@Override
	public void showFormulaPanel(int row, int col) {
		// 暂不支持
		getView().showTipNotification(
				ResManager.loadKDString("暂不支持公式向导。","ISDimMemberAndComSettingPlugin_25","fi-bcm-formplugin"));
	}
	//转换调试
	private void transformdebug() {
		// Opens the transform debug list in a new main tab with no parameters from this form.
		ListShowParameter showParameter = new ListShowParameter();
		showParameter.setBillFormId("bcm_transformdebug");
		showParameter.setFormId("bos_list");
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(showParameter);
	}
}
