package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Container;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.SystemSeparatorChar;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PositionTypeEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.util.ObjectConvertUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Form plugin that keeps the template spread cells, the template model and the dimension F7 panel
 * in step.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	private boolean isMockCreateNewData = false;
	private boolean needDisplayIcF7=true;

	/**
	 * 他设置的是分割出来的栏位（如账号，公司等）所在列为需要隐藏属性
	 */
	private void setCellFlag(ExtendInfo extendInfo, int row, int col, boolean isclean) {
		// With the data-source org shown, the first column is tagged with the entity dimension and
		// the split columns follow it. For example, col 5 and cols [a, b] tag col 5 with the
		// entity number, col 6 with a and col 7 with b. isclean removes the tag from the same
		// cells.
		List<String> cols = extendInfo.getCols();
		if (extendInfo.isShowDataSourceOrg()) {
			if (isclean) {
				this.getEffectiveSheet().getCell(row, col).removeUserObject("ext_col");
			} else {
				// 值为所在column的维度的编码
				this.getEffectiveSheet().getCell(row, col).setUserObject("ext_col", DimTypesEnum.ENTITY.getNumber());
			}
			col++;
		}
		for (int i = 0; i < cols.size(); i++) {
			if (isclean) {
				this.getEffectiveSheet().getCell(row, col).removeUserObject("ext_col");
			} else {
				// 值为所在column的维度的编码
				this.getEffectiveSheet().getCell(row, col).setUserObject("ext_col", cols.get(i));
			}
			col++;
		}
	}

	private void clearProps() {

		// Runs only when a "mainProp" snapshot is cached. Clearing first means the properties
		// become exactly the snapshot, so properties added after it do not remain.
		String pc = this.getPageCache().get("mainProp");
		if (StringUtils.isNotEmpty(pc)) {
			DataEntityPropertyCollection curpro = this.getView().getModel().getDataEntityType().getProperties();
			curpro.clear();
			DataEntityPropertyCollection pro = (DataEntityPropertyCollection) ObjectSerialUtil.deSerializedBytes(pc);
			curpro.addAll(pro);
		}
	}

	/**
	 * 视点页面维数变化
	 */
	private void changePageViewDim() {
		// 只能创建一个空模型，这样只创建了维和维属性，否则旧值就带进来了
		isMockCreateNewData = true;
		// The flag is raised before createNewData so that it is already set during that call.
		this.getModel().createNewData();
		ThreadCache.put("noChangeType", true);
		rebuildPageViewPanel();
	}

	/**
	 * 编制信息回调，写入单元格公式和显示值
	 */
	private void handleCallBackWeaveInfo(ClosedCallBackEvent closedCallBackEvent) {

		if (closedCallBackEvent.getReturnData() != null) {
			String[] returndata = (String[]) closedCallBackEvent.getReturnData();
			kd.fi.bcm.spread.domain.Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),
					this.getSelectorStartCol());
			String cellvalue = null;
			// returndata[0] is the formula and returndata[1] the display text. The display text is
			// read only when the formula starts with a unit, date or currency prefix.
			String formula = returndata[0];
			cell.setFormula(formula);
			if (formula == null) {
				// A null or unrecognised formula leaves the cell value null.
				cellvalue = null;
			} else if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua())) {

				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u7f16\u5236\u5355\u4f4d", "MultiViewTemplateProcess_54", "fi-bcm-formplugin",
								new Object[0]);
			} else if (formula.startsWith(WeaveInfoEnum.DATE.getFormlua())) {
				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u7f16\u5236\u65e5\u671f", "MultiViewTemplateProcess_55", "fi-bcm-formplugin",
								new Object[0]);
			} else if (formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
				cellvalue = returndata[1] + " "
						+ ResManager.loadKDString("\u91d1\u989d\u5355\u4f4d", "MultiViewTemplateProcess_56", "fi-bcm-formplugin",
								new Object[0]);
			}
			// The server cell, the client sheet and the cached spread model are all updated, so
			// the three stay the same.
			cell.setValue(cellvalue);
			invokeSpreadUpdateValueMethod(Lists.newArrayList(
					packedUpdateCellMap(this.getSelectorStartRow(), this.getSelectorStartCol(), cellvalue)));

			cacheSpreadModel();
		}

	}

	/**
	 * 公式 f7 标识
	 */
	private void handleCallBackFormula(String returndata) {

		kd.fi.bcm.spread.domain.Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(),
				this.getSelectorStartCol());
		// A cached "sfr"/"sfc" pair replaces the current selection as the target cell. When "sfr"
		// is set, "sfc" must also hold an integer.
		if (this.getPageCache().get("sfr") != null) {
			int row = Integer.parseInt(this.getPageCache().get("sfr"));
			int col = Integer.parseInt(this.getPageCache().get("sfc"));
			cell = this.getEffectiveSheet().getCell(row, col);
		}
		cell.setFormula(returndata);
		Map<String, Object> formula = new HashMap<>();
		formula.put(SpreadProperties.SetFormulaMethod.R.k(), cell.getRow());
		formula.put(SpreadProperties.SetFormulaMethod.C.k(), cell.getCol());
		formula.put(SpreadProperties.SetFormulaMethod.F.k(), returndata);
		// The set-formula call is sent as undoable, at the row and column of the chosen cell.
		formula.put(SpreadProperties.SetFormulaMethod.isUndo.k(), true);
		SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(),
 "template_spread",
				Lists.newArrayList(formula));
		cacheSpreadModel();

	}

	private void checkEntityExists(String[] entityNums) {
		// An empty list means no template area holds the selected cell. The message reports the
		// selection's row and column.
		if (entityNums.length == 0) {
			throw new RuntimeException(
					String.format(
							ResManager.loadKDString("\u627e\u4e0d\u5230\u5bf9\u5e94\u7684\u7ef4\u5ea6\u6210\u5458\u5b9e\u4f53\u7f16\u7801\uff0cr:%1$s c:%2$s",
									"MultiViewTemplateProcess_57", "fi-bcm-formplugin", new Object[0]),
							this.getSelectorStartRow(), this.getSelectorStartCol()));

		}
	}

	private void handleCellF7ReturnValues(ClosedCallBackEvent closedCallBackEvent, boolean isOnCross) {

		if (closedCallBackEvent.getReturnData() == null)
			return;
		String[] entityNums = isOnCross ? findEntityNumBySpecifiedArea(this.getSpreadSelector().getStartPosition())
				: findEntityNumFromTemplateModel(this.getSelectorStartRow(), this.getSelectorStartCol());

		checkEntityExists(entityNums);
		Object result = closedCallBackEvent.getReturnData();
		int positionType = -1;
		// A single picked object is wrapped as a one-row selection with its id. A Map carries the
		// position type and the real result. positionType stays -1 for any other shape.
		if (result instanceof DynamicObject) {
			ListSelectedRowCollection rows = new ListSelectedRowCollection();
			rows.add(new ListSelectedRow(((DynamicObject) result).get("id")));
			result = rows;
		} else if (result instanceof Map) {
			Map<String, Object> ret = (Map<String, Object>) result;
			positionType = (Integer) ret.get("positionType");
			result = ret.get("result");
		}

		if (result instanceof ListSelectedRowCollection) {
			ListSelectedRowCollection coll = (ListSelectedRowCollection) result;
			List<IDimMember> members = new ArrayList<>();
			// An empty selection clears the cell's own members, so the cell shows the global
			// dimension again.
			if (coll.size() == 0) {
				// 清除用户对象
				this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
						.clearMembersOfUserObject();
				// 修改单元格显示为全局维度，而非“用户自定义内容”
				invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol());
				if (isOnCross) {
					this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
							.setUserObject("not_cross", false);
				}
			} else {

				// 判断当前区域的维度与返回的成员是否一致
				if (positionType != -1 && entityNums.length != coll.size()) {
					AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(this.getSelectorRect());
					entityNums = (String[]) (positionType == PositionTypeEnum.ONROW.getValue()
							? collectEntityNumbers(areaEntry.getRowDimEntries())
							: collectEntityNumbers(areaEntry.getColDimEntries())).toArray(new String[0]);
				}

				// Selected row i is paired with entity number i, so the selection must hold at
				// least as many rows as there are entity numbers.
				for (int i = 0; i < entityNums.length; i++) {
					// 查找维度的id,name,number
					DynamicObject dynaObj = QueryServiceHelper.queryOne(entityNums[i],
							"dimension.id,dimension.name,dimension.number",
							new QFilter[] { new QFilter("id", "=", ((ListSelectedRow) coll.get(i)).getPrimaryKeyValue()) });
					IDimension dimension = ObjectConvertUtils.toIDimension(dynaObj);
					// Two queries are made per member: the first for its dimension, the second for
					// the member itself.
					dynaObj = QueryServiceHelper.queryOne(entityNums[i], "id,name,number",
							new QFilter[] { new QFilter("id", "=", ((ListSelectedRow) coll.get(i)).getPrimaryKeyValue()) });

					IDimMember member = ObjectConvertUtils.toDimMember(dynaObj, dimension);

					if (dimension.getNumber().equals(DimTypesEnum.ENTITY.getNumber())) {
						// 如果是公司维设置父子编码
						IDNumberTreeNode mem = MemberReader.findMemberById(this.getModelId(), entityNums[i],
								Long.valueOf(dynaObj.getLong("id")));
						// Parent and child numbers are joined with "_". A parent "A" and a member
						// "A01" give "A_A01".
						String num = mem.getParent().getNumber() + "_" + mem.getNumber();
						((DimMember) member).setPar_SonNum(num);
					}
					members.add(member);
				}
				if (!members.isEmpty()) {
					if (isOnCross)
						invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol(), members);
					else {
						// Members are cleared before adding so that the cell holds only this
						// selection.
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.clearMembersOfUserObject();
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.addDims2UserObject(members);
						// 修改单元格显示为“用户自定义数据”
						invokeJsupdateCellValues(this.getSelectorStartRow(), this.getSelectorStartCol());
					}

					if (isOnCross) {
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("not_cross", true);
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setMdDataDomain(true);
						StringBuilder sb = new StringBuilder();
						members.forEach(
								m -> sb.append(m.getDimension().getNumber()).append(SystemSeparatorChar.COLON_SPLIT)
										.append(m.getNumber()).append(SystemSeparatorChar.S_SPLIT));
						// Drops the trailing S_SPLIT. members is non-empty here, so sb is never
						// empty.
						sb.deleteCharAt(sb.length() - 1);
						// cross_nums为用户选中/输入的维度成员,由维度编码和成员编码拼接而成
						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("cross_nums", sb.toString());

						this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol())
								.setUserObject("edit_cross", true);
					}
				}
			}
		}
		// Runs for every non-null return on a cross cell, including an empty selection.
		if (isOnCross)
			new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
	}

	/**
	 * 获取该单元格的纬度成员实体
	 */
	private String[] findEntityNumFromTemplateModel(int r, int c) {
		List<String> items = new ArrayList<>();
		for (AreaRangeEntry e : getTemplateModel().getAreaRangeEntries()) {

			// xy2Pos takes the column first.
			String position = ExcelUtils.xy2Pos(c, r);
			// The range and start come from the spread model's position info for each area, not
			// from the template entry directly.
			PositionInfo spreadPositionInfo = getSpreadModel().getAreaManager().findPositionInfo(e.getStartPosition(),
					e.getAreaRange());
			String spreadArea = spreadPositionInfo.getAreaRange();

			if (ExcelUtils.isWithInScope(spreadArea, position)) {

				int[] xy = ExcelUtils.pos2XY(spreadPositionInfo.getStartPosition());
				// The area's start cell takes both row and column dimensions. Other cells in the
				// start column take row dimensions, and all remaining cells take column
				// dimensions.
				if (c == xy[0] && r == xy[1]) {
					items.addAll(collectEntityNumbers(e.getRowDimEntries()));
					items.addAll(collectEntityNumbers(e.getColDimEntries()));
				} else if (c == xy[0]) {
					items.addAll(collectEntityNumbers(e.getRowDimEntries()));
				} else {
					items.addAll(collectEntityNumbers(e.getColDimEntries()));
				}
				// Only the first area that holds the cell is used. When none holds it, the result
				// is empty.
				break;
			}
		}
		return items.toArray(new String[0]);
	}

	/**
	 * 模板返回
	 */
	private void cacheReturnTemplateSerial(ClosedCallBackEvent closedCallBackEvent) {
		if (closedCallBackEvent.getReturnData() == null) {
			return;
		}
		TemplateModel template = (TemplateModel) getReturnData(closedCallBackEvent);
		// The cache and the field are updated together, and only for a non-null template.
		if (template != null) {
			cacheTemplateModel(template);
			this.template = template;
		}
	}

	private void buildPageViewPanel() {
		FlexPanelAp pageviewpanel = new FlexPanelAp();

		pageviewpanel.setKey("dimpanel");
		pageviewpanel.setTextAlign(ResManager.loadKDString("\u89c6\u70b9\u9875\u9762\u7ef4", "MultiViewTemplateProcess_58", "fi-bcm-formplugin", new Object[0]));
		FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp(); // 作一个容器，把各f7加进去
		fieldsetpanelap.setKey("fieldsetpanelap");
		pageviewpanel.getItems().add(fieldsetpanelap);
		// The same Style instance is shared by both panels.
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("1px");
		margin.setBottom("1px");
		style.setMargin(margin);
		fieldsetpanelap.setStyle(style);
		pageviewpanel.setStyle(style);
		// The call order sets the panel order: viewpoint dimensions, then page dimensions, then
		// page properties. Only the viewpoint call passes true.
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getViewPointDimensionEntries(), true);
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPageDimensionEntries(), false);
		// 前端UI展示页面属性
		addF7Items((ContainerAp) fieldsetpanelap, getTemplateModel().getPagePropEntries(), false);
		// Replaces the whole "dimpanel" control metadata.
		getView().updateControlMetadata("dimpanel", pageviewpanel.createControl());
	}

/**
	 * 绑定视点，页面相关的维，页面属性与单据头相关类型映射
	 */
	private void bindCtrlMapping() {

		bindViewPointDimCtrlMapping();
		bindPageDimCtrlMapping();
	}

	/**
	 * 初始化页面相关维，视点相关维及页面属性相关栏位的值
	 */
	private void initPageviewPanelValues() {

		ApplicationTypeEnum appType = ModelUtil.queryApp(getView());

		// 记录场景维是否未出现在视点维和页面维中
		final Recorder<Boolean> scenarioInRank = new Recorder<Boolean>(true);
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			// 往来公司维按需显示
			if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
				// The same rule skips adding this control when the mapping is bound, so the
				// control does not exist in that case.
				if (!needDisplayIcF7())
					return;
			}

			String f7Key = sugarKey(e.getDimension().getNumber());
			// 场景维键值单独处理
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				// The scenario also fills a hidden "4formula" control, and its id and number are
				// cached for conversion.
				String f7Key4Formula = f7Key + "4formula";
				this.getModel().setValue(f7Key4Formula, e.getMember().convert2SimpleDynamicObject());
				this.getPageCache().put("convert2scenarioid", String.valueOf(e.getMember().getId()));
				this.getPageCache().put("convert2scenarionumber", e.getMember().getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}

			this.getModel().setValue(f7Key, e.getMember().convert2SimpleDynamicObject());

			// 报告应用下隐藏审计轨迹、实体、流程维控件
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);

			// EB、BGMD、BGM应用下隐藏视点维控件
			if ( ApplicationTypeEnum.EB == ModelUtil.queryApp(getView())
	        		|| ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView())
	        		||ApplicationTypeEnum.BGM == ModelUtil.queryApp(getView()))
			{
				this.getView().setVisible(false, f7Key);
			}

		});

		getTemplateModel().getPageDimensionEntries().forEach(e -> {

			String f7Key = sugarKey(e.getDimension().getNumber());

			List<Object> ids = new ArrayList<>();

			e.getMembers().forEach(m -> {
				ids.add(m.getId());
			});

			// 场景维键值单独处理
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				String f7Key4Formula = f7Key + "4formula";
				// Only the first page member is used for the formula scenario, so a scenario page
				// dimension needs at least one member.
				this.getModel().setValue(f7Key4Formula, ids.get(0));
				this.getPageCache().put("convert2scenarioid", String.valueOf(ids.get(0)));
				this.getPageCache().put("convert2scenarionumber", ((Member) e.getMembers().get(0)).getNumber());
				this.getView().setVisible(false, f7Key4Formula);
				scenarioInRank.setRecord(false);
			}

			this.getView().updateView(f7Key);
			if (this.getModel().getValue(f7Key) == null) {
				// An empty bcm_scenario control after the refresh skips setting values and the
				// visibility rules for that entry.
				if (f7Key.equals("bcm_scenario")) {
					return;
				}
			}

			this.getModel().setValue(f7Key, ids.toArray());

			// 报告应用下隐藏审计轨迹、实体、流程维控件
			hideRptAppCtrl(e.getDimension().getNumber(), f7Key, appType);
			 // EB、BGMD、BGM应用下显示页面维控件
             if ( ApplicationTypeEnum.EB == ModelUtil.queryApp(getView())
                     || ApplicationTypeEnum.BGMD == ModelUtil.queryApp(getView())
                     ||ApplicationTypeEnum.BGM == ModelUtil.queryApp(getView()))
              this.getView().setVisible(true, f7Key);
		});

		// Page properties take the ids of all member properties. Only the "4formula" control is
		// hidden for the scenario, and the cached scenario keys are not touched.
		getTemplateModel().getPagePropEntries().forEach(e -> {
			String f7Key = sugarKey(e.getDimension().getNumber());
			List<Object> ids = new ArrayList<>();
			e.getAllMembProperties().forEach(p -> {
				ids.add(p.getId());
			});

			// 场景维键值单独处理，这里隐藏公式用的场景控件
			this.getModel().setValue(f7Key, ids.toArray());
			
			if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
				
				String f7Key4Formula = f7Key + "4formula";
				this.getView().setVisible(false, f7Key4Formula);
			}
		});

		if (scenarioInRank.getRecord()) {
			this.getPageCache().remove("convert2scenarioid");
			this.getPageCache().remove("convert2scenarionumber");
		}
	}

	private void hideRptAppCtrl(String dimNum, String f7Key, ApplicationTypeEnum appType) {
		// 报告应用下隐藏审计轨迹、实体、流程维控件
		if (ApplicationTypeEnum.RPT == ModelUtil.queryApp(getView())) {
			if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dimNum)
					|| DimTypesEnum.ENTITY.getNumber().equals(dimNum)
					|| DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
				this.getView().setVisible(false, f7Key);
			}
		}
	}

	private void bindViewPointDimCtrlMapping() {

		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();

		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {

			String membEntityNum = e.getDimension().getMemberEntityNumber();
			String f7Key = sugarKey(e.getDimension().getNumber());
			// Controls are added only for keys not yet present, so binding again does not create
			// duplicates.
			if (!props.containsKey(f7Key)) {
				// 往来公司维按需显示
				if (DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber())) {
					if (!needDisplayIcF7())
						return;
				}
				// 场景维键值单独处理
				if (DimTypesEnum.SCENARIO.getNumber().equals(e.getDimension().getNumber())) {
					
					// For the scenario, the hidden "4formula" F7 is added before the visible one.
					String f7Key4Formula = f7Key + "4formula";
					DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"), mainEntityType, f7Key4Formula, membEntityNum, this.getModel(),
							this.getView());
					
				}
				DataEntityUtils.addBasedataF7ToMainEntity((Container)getControl("dimpanel"), mainEntityType, f7Key, membEntityNum, this.getModel(),
						this.getView());

			}
		});
	}

}
