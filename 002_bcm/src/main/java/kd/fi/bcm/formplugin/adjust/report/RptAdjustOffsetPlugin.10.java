package kd.fi.bcm.formplugin.adjust.report;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.container.Container;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

public class RptAdjustOffsetPlugin extends AbstractRptAdjustDraftBasePlugin implements MainPage {

	@Override
	protected void spreadF7LookUpDataFilter(QFilter filter, LookUpDataArgs e) {
		// 添加前置自定义过滤条件
		Cell cell = getHeader(e.getC());
		if(cell.getDimensions().size() == 0){
			// 如果表头没有维度则不处理
			return;
		}
		// The size check above guarantees the header has a dimension; the first one names the
		// dimension this column edits.
		String dimNumber = (cell.getDimensions().get(0)).getNumber();
		String entitysign = (String) cell.getUserObject("entitysign");
		// 处理默认条件
		if (AccountMemberUtil.dimMapEntityIds.contains(entitysign)) {

			int row = e.getR();

			// Null when the row has no account cell or the account maps no values for this
			// dimension; the lookup then keeps only the base filter.
			QFilter qFilter = getDimMapFilter(dimNumber, row);

			if (qFilter != null) {
				filter.and(qFilter);
			}
		} else if("bcm_accountmembertree".equals(entitysign)){
			// 仅查询非计算项
			filter.and(new QFilter("iscaltype", "=", false));
		}
	}

	@Override
	protected void afterSetSpreadF7Item(Cell cell) {
		this.accDimChanged(cell);
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent evt) {
		Object source = evt.getSource();
		if(!(source instanceof BasedataEditSingleMemberF7)){
			// 仅处理单成员F7
			return;
		}
		
		Object orgVal = evt.getOriginalValue();
		if(!(orgVal instanceof DynamicObject)){
			return;
		}
		DynamicObject dimByDyn = (DynamicObject) orgVal;
		String dimNumber = dimByDyn.getString("number");
		if("Account".equals(dimNumber)){
			BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
			// 设置过滤条件 1.仅显示非共享成员 2.仅显示非计算科目（计算科目不允许进行调整比对）
			f7.setCustomFilter(QFilter.of(" isleaf = '0' or iscaltype = '0'").and(new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index)));
		} else if("Currency".equals(dimNumber)){
			BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
			// 设置过滤条件 排除EC、DC币种
			f7.setCustomFilter(new QFilter("number", "not in", new String[] { "EC", "DC" }));
		} else {
			String fieldmapped = dimByDyn.getString("fieldmapped");
			if (AccountMemberUtil.dimMapNumbers.contains(dimNumber)
					|| !StringUtils.isEmpty(fieldmapped)) {
				BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;

				int row = evt.getRow();
				QFilter qFilter = getDimMapFilter(dimNumber, row);

				// For the intercompany dimension the leaf-only rule is added on top of any mapped
				// ids; with no mapping it becomes the only restriction.
				if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)){
					// 内部往来维度仅显示明细成员
					if(qFilter == null){
						qFilter = new QFilter("isleaf", "=", "1");
					}else{
						qFilter.and("isleaf", "=", "1");
					}
				}
				
				// Null means neither a mapping nor the intercompany rule applied, so the F7 keeps
				// its default list.
				if (qFilter != null) {
					f7.setCustomFilter(qFilter);
				}
			}
		}
	}

	/**
	 * Builds an "id in" filter from the values that the account in the same row maps to this
	 * dimension. Returns null when that row has no account header or the mapping has no entry for
	 * dimNumber.
	 */
	private QFilter getDimMapFilter(String dimNumber, int row) {
		QFilter qFilter = null;
		// 获取对应的行科目和映射
		Cell header = this.getHeaderBySignAndRow("bcm_accountmembertree",
				row);
		if (header != null) {
			UserObject userObject = header.getUserObject();
			Long membid = (Long) userObject.get("membid");
			long modelId = this.getModelId();
			// 获取映射的维度值
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil
					.getAccountDimValMapWithCache(membid, modelId, getPageCache());
			Collection<Long> dimIds = accountDimValMap.get(dimNumber);

			if (dimIds != null) {
				qFilter = new QFilter("id", "in", dimIds);
			}
		}
		return qFilter;
	}

	@Override
	protected void afterF7ValueChanged(Cell c) {
		setModifyStatus(true);
		this.accDimChanged(c);
	}
	
	/**
	 * When an account cell changes, every member column in the same row whose dimension the
	 * account maps is refilled from that mapping. The row is marked changed for any cell, account
	 * or not.
	 */
	private void accDimChanged(Cell c){
		UserObject userObject = c.getUserObject();
		String entitysign = (String) userObject.get("entitysign");
		if("bcm_accountmembertree".equals(entitysign)){
			Long accId = (Long) userObject.get("membid");
			// 获取科目维度上映射值
			Map<String, Set<Long>> accountDimValMap = AccountMemberUtil
					.getAccountDimValMapWithCache(accId, this.getModelId(),getPageCache());

			Sheet sheet = getEffectiveSheet();
			int maxCol = sheet.getMaxColumnCount();
			int row = c.getRow();
			for (int col = 0; col < maxCol; col++) {
				// Row 0 is the header row; its first dimension tells which dimension each column
				// holds.
				Cell headCell = sheet.getCell(0, col);
				String entityId = (String)headCell.getUserObject("entitysign");
				
				// Columns without an entitysign are not member columns and are skipped.
				if(entityId == null){
					continue;
				}
				
				List<IDimension> dimensions = headCell.getDimensions();
				if (dimensions == null || dimensions.size() <= 0) {
					continue;
				} else {
					IDimension dimension = headCell.getDimension(0);
					String number = dimension.getNumber();
					// Dimensions the account does not map leave their cell untouched.
					Collection<Long> dimIds = accountDimValMap.get(number);
					if (dimIds != null) {
						Cell dimCell = sheet.getCell(row, col);
						this.updateCell(dimension, dimCell, entityId, dimIds);
					}
				}
			}
		}
		
		addChangeDataSign(c.getRow());
	}

	/**
	 * 更新单元格
	 *
	 * @param dimension
	 * @param cell
	 * @param entityId
	 * @param dimId
	 */
	private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
		// Only leaf members among the mapped ids can be filled in automatically.
		QFilter idFilter = new QFilter("id", "in", dimId);
		QFilter leafFiler = new QFilter("isleaf", "=", "1");
		DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf",
				new QFilter[] { idFilter, leafFiler });
		// 获取单元格样式
		DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname",
				new QFilter[] { new QFilter("model", "=", this.getModelId()),
						new QFilter("dimension.number", "=", dimension.getNumber()) });
		// 对应的样式
		boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber");
		boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname");

		// Exactly one mapped leaf sets the member with no ambiguity. With zero or several leaves,
		// the current member is kept if it is among the mapped ids, otherwise the cell is cleared.
		if (dync.size() == 1) {
			DynamicObject dyn = dync.get(0);
			DimMember member = new DimMember(dyn.getString("name"), dyn.getString("number"), null, dimension);
			// Old members are cleared first so the cell ends up holding only the new member.
			cell.clearMembersOfUserObject();
			cell.getDimensions().clear();
			cell.addDim2UserObject(member);
			cell.setUserObject("membid", dyn.get("id"));
			cell.setUserObject("membnumber", dyn.get("number"));
			cell.setUserObject("membname", dyn.get("name"));
			cell.setUserObject("isleaf", dyn.get("isleaf"));
			cell.setUserObject("entitysign", entityId);

			// A style showing only the number gives "1001", only the name gives "Cash", and any
			// other style, or no style row, gives "Cash|1001".
			if (isshownumber && !isshowname)
				cell.setValue(cell.getUserObject("membnumber"));
			else if (isshowname && !isshownumber)
				cell.setValue(cell.getUserObject("membname"));
			else if (isshowname && isshownumber)
				cell.setValue(cell.getUserObject("membname") + "|"
						+ cell.getUserObject("membnumber"));
			else
				cell.setValue(cell.getUserObject("membname") + "|"
						+ cell.getUserObject("membnumber"));

			// The server-side cell value is pushed to the client so both agree.
			mergeInvokeUpdateValueCommands(Lists.newArrayList(
					AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
		} else if (cell != null && cell.getUserObject() != null) {
			UserObject userObject = cell.getUserObject();
			Long membid = (Long) userObject.get("membid");
			if (!dimId.contains(membid)) {
				cell.clearMembersOfUserObject();
				cell.getDimensions().clear();
				AdjustModelUtil.setBigDecimalValue(cell, null);
				mergeInvokeUpdateValueCommands(Lists.newArrayList(
						AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			}
		}
	}

	/**
	 * 初始化页面过滤条件区
	 */
	private void initPageViewPanel() {
		// 创建容器
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
		fieldsetpanelap.setKey("fieldsetpanelap");
		fieldsetpanelap.setGrow(0); // 面板高度自适应内容区
		addF7Items((ContainerAp) fieldsetpanelap, this.getAdjustModel(), false);
		// The F7 fields are added to the panel before the control is created, so the created
		// control contains them.
		this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
		StringBuilder sb = new StringBuilder();
		// 收集F7字段
		for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
			// F7 keys have the form memberEntityNumber_dimNumber, so member fields start with
			// "bcm_". They are stored as "key1;key2" with the trailing ';' removed, or as an empty
			// string when there are none.
			if (ap.getKey().startsWith("bcm_")) {
				sb.append(ap.getKey()).append(';');
			}
		}

		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		this.getPageCache().put("f7MapFields", sb.toString());
		this.getView().updateView("fieldsetpanelap");
	}

	/**
	 * 初始化维度默认值
	 */
	private void initDefaultFirstMemberFromModel() {
		/** 对维度成员进行赋默认值 */
		boolean check = true;
		// "&&" binds tighter than "||": skip when the dimension is intercompany and intercompany
		// is disabled, or when the entry is the merge node.
		for (CommDimensionEntry e : this.getAdjustModel().getCommDimensionEntries()) {
			/** 1.如果维度为内部单位，且内部单位启用开关为否则，则跳过 2.如果是合并节点则跳过 */
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
					&& !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())
					|| "bcm_mergenode".equals(e.getNumber())) {
				continue;
			}
			String entityNum = e.getDimension().getMemberEntityNumber();
			if (e.getMember() != null) {
				IDNumberTreeNode tree = MemberReader.findMemberById(this.getAdjustModel().getModelId(), entityNum,
						e.getMember().getId());
				// A non-leaf default is cleared and reported instead of being set. Messages are
				// collected per dimension and shown together by afterCollectError after the loop.
				if (!tree.isLeaf()) {
					e.setMember(null);
					getErrorCatcher().collectMsg(-1, String.format(ResManager.loadKDString("维度%s设置的维度默认值为非明细节点，需设置明细节点为默认值。", "RptAdjustOffsetPlugin_45", "fi-bcm-formplugin", new Object[0]), e.getDimension().getNumber()));
					continue;
				}
				// 非实体维度的共享节点取其基础节点
				if (tree.isShare() && !"bcm_entitymembertree".equals(entityNum)) {
					tree = tree.getBaseTreeNode();
				}
				DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(entityNum);
				memberDyna.set("id", tree.getId());
				memberDyna.set("number", tree.getNumber());
				memberDyna.set("name", tree.getName());
				// The key must match the one built in addF7Items, or the value lands on no field.
				this.getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
			}
		}
		afterCollectError();
	}

	/**
	 * 添加F7维度字段
	 *
	 * @param pageviewpanel
	 * @param amodel
	 */
	private void addF7Items(ContainerAp<Container> pageviewpanel, AdjustModel amodel, boolean locked) {
		BasedataField basedata = null;
		Map<String, Object> f7KeyValueMap = new HashMap<>(amodel.getCommDimensionEntries().size());
		// 被锁定的F7节点
		List<String> lockedF7 = getLockedF7();
		for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
			/** 不显示系统默认合并节点；内部单位未启用时不显示*/
			if ("bcm_mergenode".equals(e.getNumber()) || DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())
					&& !QueryDimensionServiceHelper.checkIcEnt(this.getAdjustModel().getModelId())) {
				continue;
			}
			EntryFieldAp f7Field = new EntryFieldAp();
			basedata = new BasedataField();
			basedata.setViewDetail(false); // 是否查看基础资料详情.
			f7Field.setName(new LocaleString(e.getDimension().getName()));

			// The lock applies to the current field only; the flag is reset after use, so the next
			// field starts unlocked unless its own dimension is in the locked list.
			if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
				locked = true;
			}
			// 这里控件的key中传入基础方法返回的键值，为了方法中能用该key获取控件上设置的值
			String f7key = (e.getDimension().getMemberEntityNumber() + '_' + e.getDimension().getNumber()).toLowerCase(Locale.ENGLISH);
			f7Field.setKey(f7key);
			f7Field.setLabelDirection("h"); // 标签位置
			f7Field.setField(basedata);
			f7Field.setQuickAddNew(false);
			f7Field.setFieldTextAlign("left");
			f7Field.setAlignSelf("left");
			f7Field.setTextAlign("left");
			f7Field.setFontSize(12);
			Style style = new Style();
			Margin margin = new Margin();
			margin.setBottom("10px");
			margin.setRight("0px");
			style.setMargin(margin);
			f7Field.setStyle(style);

			//过滤条件隐藏逻辑
			f7Field.setHidden(isConmmonF7Hidden());
			if (locked) {
				f7Field.setLock("new,edit,view");
				locked = false;
			}
				
			// 按用户自定义维度设置控制可见性
			Pair<Boolean, String> userDefineDimSet = this.queryUserDefineDimSet(e.getDimension().getNumber());
			if(userDefineDimSet.p1){
				f7Field.setVisible("");
			}
			basedata.setDisplayProp("name,number");
			basedata.setKey(e.getDimension().getMemberEntityNumber());
			// 基础资料类型为维度成员实体
			basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
			f7Field.setField(basedata);
			// The map key is the text after the last '_' (for example "ud1"), so a dimension
			// number that contains '_' keeps only its last segment. The value is the dimension id.
			f7KeyValueMap.put(splitDimNumByF7key(f7key), e.getDimension().getId());
			pageviewpanel.getItems().add(f7Field);
		}
		this.getPageCache().put("f7KeyValueMap", SerializationUtils.toJsonString(f7KeyValueMap));
	}

	protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum){
		return AdjustmentServiceHelper.getUserDefineDimSet(this.getAdjustModel().getModelId(), dimNum, this.getAdjustModel().getPermClass());
	}
	
	protected boolean isConmmonF7Hidden() {
		return false;
	}
	
	@Override
	protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
		return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
	}

	private String splitDimNumByF7key(String f7key) {
		// With no '_', lastIndexOf returns -1 and the whole key is returned.
		return f7key.substring(f7key.lastIndexOf('_') + 1);
	}

	@Override
	protected boolean isUserDefineDimension(String memberEntityNumber) {
		// Prefix match, so any entity number beginning with this name counts as user-defined.
		return memberEntityNumber.startsWith("bcm_userdefinedmembertree");
	}

	/**
	 * 获取页面缩放
	 */
	public BigDecimal getZoom() {
		String zoom = (String) this.getView().getFormShowParameter().getCustomParam("zoomChange");
		// Missing or empty means 100% zoom. A non-numeric value makes the BigDecimal constructor
		// throw NumberFormatException.
		return StringUtils.isNotEmpty(zoom) ? new BigDecimal(zoom) : BigDecimal.ONE;
	}
	
	/**
	 * 设置页面缩放
	 */
	@Override
	public void zoomChange(BigDecimal zoomChange) {
		// Zoom is applied by forwarding it to the entry page rather than handled here.
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"zoomChange",
				zoomChange);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		BasedataEdit bdEdit = (BasedataEdit) this.getControl("templatecatalog");
		if(bdEdit != null){
			bdEdit.addBeforeF7SelectListener(this);
		}
		
		// 上、下页
		if (this.isLinkPage()) {
        	this.addClickListeners("pageup1", "pageup2", "pageup3", "pageup4","pageup5",
					  			   "pageup6", "pageup7", "pageup8", "pageup9", "pageup10",
    				  			   "pagedown1", "pagedown2", "pagedown3", "pagedown4", "pagedown5",
					  			   "pagedown6", "pagedown7", "pagedown8", "pagedown9", "pagedown10");
        }
		
		// 权限分类
		BasedataEdit permissionClass = (BasedataEdit) this.getControl("permclass");
		if(permissionClass != null){
			permissionClass.addBeforeF7SelectListener(this);
		}
	}
	
	/**
	 * 删除行后的处理
	 */
	@Override
	protected void dealRemoveRow(List<Integer> removeRowIndexs) {
		calMoney();
		setModifyStatus(true);
	}
	
	/**
	 * 处理更新值
	 */
	@Override
	protected void dealUpdateValue(Cell selectCell) {
		Map<String, Integer> indexmap = createOrGetIndexMap();

		// 获取前端的列与对应值
		Sheet sheet = this.getEffectiveSheet();
		List<Map<String, Object>> cellValues = AdjustOffsetHelper.dealCellUpdateValue(this.getAdjustModel(), selectCell,
				indexmap, sheet, "adjustreport", this.getClientViewProxy(), null);

		cellValues.forEach(cell -> getAdjustSheetHandler().setCellValue(
				cell.get(SpreadProperties.UpdataValueMethod.R.k()),
				cell.get(SpreadProperties.UpdataValueMethod.C.k()),
				cell.get(SpreadProperties.UpdataValueMethod.V.k())));
		// Amount totals are recalculated only after the new cell values have been written.
		recalMoneyFromCache(indexmap, selectCell, 1, new ArrayList<>(10));
		addChangeDataSign(selectCell.getRow());
	}
	
	@Override
	protected void RemoveOrAddRowCol(NotifyEvent e) {
		super.RemoveOrAddRowCol(e);
		AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
		setModifyStatus(true);
	}
	
	@Override
	protected void dealSpecialCellValue(Cell selectCell) {
		setModifyStatus(true);
		if (this.isLinkPage()) {
			Sheet sheet = this.getEffectiveSheet();
			Integer rowNum = selectCell.getRow();
			Integer colNum = selectCell.getCol();
			Cell cell = sheet.getCell(selectCell.getRow(), selectCell.getCol());

			// In link mode these columns are reset to fixed values instead of taking the typed
			// input.
			if (colNum.equals(indexMap.get("entrysource"))) {
				cell.setValue(4);
			} else if (colNum.equals(indexMap.get("entryrowtype"))) {
				cell.setValue(0);
			} else if (colNum.equals(indexMap.get("groupnum"))
					|| colNum.equals(indexMap.get("dseq"))) {
				cell.setValue(null);
				// Clearing the group number or sequence also repaints the whole row, across all
				// columns, with a white background and grey border.
				List<Map<String, Object>> cellValues = new ArrayList<Map<String, Object>>(8);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(rowNum, colNum, null));
				SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(),
						"adjustreport", cellValues);
			
				SearchHelper.setCellBackColor(this.getClientViewProxy(), "adjustreport", rowNum,
						0, 1, sheet.getMaxColumnCount(), "#FFFFFF", false);
				SearchHelper.setSpreadBorder(this.getClientViewProxy(), "adjustreport", rowNum,
						0, 1, sheet.getMaxColumnCount(), "#C0C0C0");// 行边框
			}
			
			addChangeDataSign(selectCell.getRow());
		}
	}
	
	/**
	 * 提交之后的逻辑
	 */
	@Override
	protected void afterSubmit() {
		setReportPanel(true);
		// Submit locks the entry page and Back unlocks it; Ratify only changes the panel and sends
		// no lock message.
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"islock",
				true);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 退回之后的逻辑
	 */
	@Override
	protected void afterBack() {
		setReportPanel(false);
		CommandParam com = new CommandParam("bcm_adjustoffset_entry",
				"bcm_adjustoffset_template",
				"islock",
				false);
		sendMsg(this.getView(), com);
	}
	
	/**
	 * 审核之后的逻辑
	 */
	@Override
	protected void afterRatify() {
		setReportPanel(true);
	}

	@Override
	public void setEnable() {
		super.setEnable();
	}
}
