package kd.fi.bcm.formplugin.template.multiview;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.integrationnew.provider.formula.FormulaConstant;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.DistrubutionRecordHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.business.util.SerialSpliter;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.util.TemplateScanMemberService;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.util.DynamicUtils;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	private void defautDistribu() {
		// A default distribution is created only when none exists for this model and template.
		QFilter qf = new QFilter("model", "=", Long.valueOf(getModelId())).and("template", "=", template.getId());
		DynamicObject dis = QueryServiceHelper.queryOne("bcm_distributionentity", "id", new QFilter[] { qf });
		if (dis == null) {
			QFilter orgqf = new QFilter("model", "=", Long.valueOf(getModelId())).and("number", "=", "Entity");
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter[] { orgqf });
			// Without an "Entity" member in the entity tree, nothing is saved.
			if (org != null) {
				DynamicObject dd = BusinessDataServiceHelper.newDynamicObject("bcm_distributionentity");
				dd.set("model", Long.valueOf(getModelId()));
				dd.set("template", template.getId());
				dd.set("entity", org.get("id"));
				dd.set("memrangdecombo", RangeEnum.VALUE_40.getValue());
				dd.set("textname", ResManager.loadKDString("组织", "MultiViewTemplateProcess_39", "fi-bcm-formplugin", new Object[0]));
				SaveServiceHelper.save(new DynamicObject[] { dd });
			}
		}
	}


	/**
	 * 保存置受影响的返回true, 否则false
	 */
	private boolean correctAcctCellLeaf(SpreadManager spreadCopy) {
		// Returns false right away when the copy has no areas. Cells outside every area keep their
		// formulas.
		Set<PositionInfo> infos = spreadCopy.getAreaManager().getPostionInfoSet();
		if (infos.isEmpty()) {
			return false;
		}

		// 检查是否需要保存
		Recorder<Boolean> rtFlag = new Recorder<>(false);

		Set<Point> firstfloatCells = Sets.newHashSet();
		Set<Point> floatCells = Sets.newHashSet();

		long modelId = getTemplateModel().getModelId();
		// Row and column dimension count is total dimensions minus page, page-property and
		// viewpoint entries. For example, 12 dimensions with 3 page and 4 viewpoint entries gives
		// 5. A cell only counts as a complete row/column combination when it carries exactly that
		// many members.
		int pSize = getTemplateModel().getPagePropEntries().size() + getTemplateModel().getPageDimensionEntries().size();
		int vSize = getTemplateModel().getViewPointDimensionEntries().size();
		int dimSize = DimensionServiceHelper.getDimensionNumListByModel(getModelId()).size();

		// When the view check returns a message, every formula inside any area is cleared,
		// whatever its members.
		boolean flag = StringUtils.isNotEmpty(checkCanAddFormulaForView());
		// 行列维度数量，（不包括页维度和视图维度）
		Recorder<Integer> rowColSize = new Recorder<>(dimSize - pSize - vSize);

		// 收集所有区域范围及浮动区域的信息
		List<String> areas = new ArrayList<>(infos.size());
		for (PositionInfo info : infos) {
			areas.add(info.getAreaRange());
			if (!info.isFloatPosition()) {
				continue;
			}
			// Area ranges are expected in "start:end" form. Index 0 of pos2XY is the column and
			// index 1 is the row.
			String[] parea = info.getAreaRange().split(":");
			int[] pstartXY = ExcelUtils.pos2XY(parea[0]);
			int[] pendXY = ExcelUtils.pos2XY(parea[1]);

			// 1.从锚点开始遍历
			for (BasePointInfo baseInfo : info.getBasePoints()) {

				Map<Integer, List<IDimMember>> rcMems = baseInfo.getFixMemberPosition();// 锚点开始,获取前面的维度组合

				// 获得锚点数据区的范围
				String dynaRange = baseInfo.getDynaRange();
				String[] area = dynaRange.split(":");
				int[] startXY = ExcelUtils.pos2XY(area[0]);

				// 检测判断每一行每一列，是否有需要禁用的组合的单元格
				// 如果有则判重，并记录
				// 禁用公式
				if (baseInfo.getDirect() == 1) {// 行方向
					// Row direction walks the rows of the float area. The offset from the first
					// row (i - pstartXY[1]) is the key into rcMems. For example, rows 3 to 7 use
					// keys 0 to 4.
					for (int i = pstartXY[1]; i <= pendXY[1]; i++) {
						boolean isClear = false;

						// 没有固定成员组合时清除
						if (rcMems.size() == 0) {
							isClear = true;
						}

						// 固定成员中存在禁用公式的组合时清除
						if (rcMems.get(i - pstartXY[1]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[1])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
									isClear = true;
									break;
								}
							}
						}
						// A point can land in both sets from different anchors. Membership in
						// firstfloatCells wins, because such cells are skipped before any
						// clearing.
						if (!isClear) {
							// 只判重
							firstfloatCells.add(new Point(startXY[0], i));
						} else {
							// 清除
							floatCells.add(new Point(startXY[0], i));
						}
					}
				} else {// 列方向
					for (int i = pstartXY[0]; i <= pendXY[0]; i++) {

						// 没有固定成员组合时清除
						boolean isClear = false;
						if (rcMems.size() == 0) {
							isClear = true;
						}

						// 固定成员中存在禁用公式的组合时清除
						if (rcMems.get(i - pstartXY[0]) != null) {
							for (IDimMember iDimMember : rcMems.get(i - pstartXY[0])) {
								String dimNum = iDimMember.getDimension().getNumber();
								String memNum = iDimMember.getNumber();
								if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
									isClear = true;
									break;
								}
							}
						}
						if (!isClear) {
							// 只判重
							firstfloatCells.add(new Point(i, startXY[1]));
						} else {
							// 清除
							floatCells.add(new Point(i, startXY[1]));
						}
					}
				}

				// 检测判断内部影响单元格，如果有则清除

				Point pstartPoint = ExcelUtils.pos2Point(parea[0]);
				Point pendPoint = ExcelUtils.pos2Point(parea[1]);
				Point startPoint = ExcelUtils.pos2Point(area[0]);
				Point endPoint = ExcelUtils.pos2Point(area[1]);
				// Inside the float area, cells after the anchor start (row direction: columns
				// greater than the start and up to the end column) are marked for clearing. The
				// anchor column or row itself is never marked here.
				for (int y = pstartPoint.y; y <= pendPoint.y; y++) {
					for (int x = pstartPoint.x; x <= pendPoint.x; x++) {
						if (baseInfo.getDirect() == 1) {
							if (x <= endPoint.x && x > startPoint.x) {
								floatCells.add(new Point(x, y));
							}
						} else if (y <= endPoint.y && y > startPoint.y) {
							floatCells.add(new Point(x, y));
						}
					}
				}
			}
		}

		// 更新ui公式
		Set<Point> clearCells = Sets.newHashSet();
		List<Map<String, Object>> fCellValues = new ArrayList<>();
		List<Map<String, Object>> vCellValues = new ArrayList<>();
		spreadCopy.getBook().getSheet(0).iteratorCells(cell -> {
			// 存在公式
			if (!StringUtils.isEmpty(cell.getFormula())) {

				boolean isInarea = false;
				for (String a : areas) {
					if (ExcelUtils.isOverlap(a, ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()))) {
						isInarea = true;
					}
				}
				if (!isInarea) {
					return;
				}

				Point p = new Point(cell.getCol(), cell.getRow());

				// 视图维度不允许设置公式
				if (flag) {
					clearCells.add(new Point(cell.getCol(), cell.getRow()));
					formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
					vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
					cell.setFormula(null);
					cell.setValue(null);
					rtFlag.setRecord(true);
					return;
				}

				// 锚点单元格跳过
				if (firstfloatCells.contains(p)) {
					return;
				}

				// 行列项完整
				if (cell.getMemberFromUserObject() != null && cell.getMemberFromUserObject().size() == rowColSize.getRecord()) {
					for (IDimMember member : cell.getMemberFromUserObject()) {
						String dimNum = member.getDimension().getNumber();
						String memNum = member.getNumber();
						if (StringUtils.isNotEmpty(TempFormulaUtil.checkDimCombinationForFormula(dimNum, memNum, modelId))) {
							clearCells.add(new Point(cell.getCol(), cell.getRow()));
							formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
							vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
							cell.setFormula(null);
							cell.setValue(null);
							rtFlag.setRecord(true);
							return;
						}
					}
					return;
				}

				// 如果影响到锚点的单元格，则清除
				if (floatCells.contains(p) && !firstfloatCells.contains(p)) {
					clearCells.add(new Point(cell.getCol(), cell.getRow()));
					formulaSetting(cell.getRow(), cell.getCol(), null, fCellValues);
					vCellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
					cell.setFormula(null);
					cell.setValue(null);
					rtFlag.setRecord(true);
				}
			}
		});

		if (!fCellValues.isEmpty()) {
			// The same points are cleared on the sheet of getSpreadModel(), so the cached model
			// and the client match spreadCopy. This block is skipped when fCellValues stays empty.
			getSpreadModel().getBook().getSheet(0).iteratorCells(cell -> {
				Point p = new Point(cell.getCol(), cell.getRow());
				if (clearCells.contains(p)) {
					cell.setFormula(null);
					cell.setValue(null);
				}
			});

			// Caching comes before the client calls and the save event, so the save sees the
			// cleared model.
			cacheSpreadModel();
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread", fCellValues);
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", Lists.newArrayList(vCellValues));
			invokeSaveEvent();
		}
		// True only when at least one cell formula was cleared.
		return rtFlag.getRecord();
	}

	/**
	 * DYNA when the spread model is a dynamic report, otherwise FIX.
	 */
	private TemplateTypeEnum findTemplateType(SpreadManager spread) {
		TemplateTypeEnum type = TemplateTypeEnum.FIX;
		if (DynamicUtils.isDynamicReport(getSpreadModel())) {
			type = TemplateTypeEnum.DYNA;
		}
		return type;
	}


	/**
	 * 为视点维度上的组织成员记录模板分配
	 */
	private void autoDispenseTemplateRecord(long templateid) {
		getTemplateModel().getViewPointDimensionEntries().forEach(e -> {
			// Only viewpoint entries whose dimension uses the entity member tree get a
			// distribution record.
			if ("bcm_entitymembertree".equals(e.getDimension().getMemberEntityNumber())) {
				DistrubutionRecordHelper.saveRecordForTemplateSetting(getModelId(), templateid, e.getMember().getId(), e.getMember().getName());
			}
		});
	}

	private void ScanSpreadMemberFill2TemplateModel(SpreadManager spread, SpreadManager spreadCopy, TemplateModel temp) {
		TemplateScanMemberService service = new TemplateScanMemberService(getSpreadModel(), getTemplateModel());
		service.scan();

		// After the scan, integration entity rows of this template with org 0 are deleted.
		QFilter qf1 = new QFilter("template", "=", getTemplateModel().getId());
		QFilter qf2 = new QFilter("org", "=", 0);
		DeleteServiceHelper.delete("bcm_intergration_entity", new QFilter[] { qf1, qf2 });
	}

	public void spreadF7Click(int row, int col) {
		String[] entityNums = findEntityNumFromTemplateModel(row, col);

		// Exactly one entity number opens the single-member F7 on the first dimension at the cell.
		// Any other count opens the member set list.
		if (entityNums.length == 1) {
			String[] dimNums = getDimensionNumberOnRowOrColDim(row, col);
			QFilter numberFilter = new QFilter("number", "=", dimNums[0]);
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
					"id,number,name,dseq,membermodel", new QFilter[] { getQFilterByModelID(), numberFilter });

			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(getView(), this.getModel(),
					Long.valueOf(getModelId()), Long.valueOf(dimObj.getLong("id")), "cellF7", null, true);

			// 设置回调类的类名，处理回调时就不会报错。
			f7.setCallBackClassName(this.getClass().getName());
			f7.setDisplayAllFyOrPeriodMemb(true);
			// 设置自定义参数,标记为单元格F7点击
			Map<String, Object> customData = new HashMap<>();
			customData.put("f7Click", "true");
			f7.setCustomData(customData);

			if (entityNums[0].equals("bcm_periodmembertree")) {
			}

			// Entity dimension pickers get the disableRateCls flag in the shared custom data map.
			if (entityNums[0].equals("bcm_entitymembertree")) {
				customData.put("disableRateCls", true);
			}
			f7.click();
		} else {
			openFormPage("bcm_template_membsetlist", "cellF7");
		}

	}


	@Override
	public void showFormulaPanel(int row, int col) {
		// More than one selection is rejected before any lock or tab check.
		if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择单个单元格", "MultiViewTemplateProcess_74", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		boolean success = false;
		String locked = getPageCache().get("pageCache_locked");
		String mutexKey = getPageCache().get("pageCache_oldMutexKey");
		// Editing proceeds only when a mutex key is cached. A cached lock flag without a key still
		// stops here.
		if (locked != null || mutexKey != null) {
			success = mutexKey != null;
		}
		if (!success) {
			return;
		}

		// 只有“样式” 视图支持公式编辑
		String tab = getCurrentViewTab();
		// Only the style tab allows formula editing.
		if (!"tab_style".equals(tab)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("当前页签不支持公式编辑。", "MultiViewTemplateProcess_40", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// A missing sheet or negative index ends silently.
		if (getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);

		// A cell that may not hold a formula is emptied both locally and on the client, and the
		// model is re-cached before the message.
		String msg = checkCanAddFormula(row, col);
		if (StringUtils.isNotEmpty(msg)) {
			cell.setFormula(null);
			cell.setValue(null);
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread",
					Lists.newArrayList(packedSetFormulaCellMap(cell.getRow(), cell.getCol(), null)));
			SpreadClientInvoker.invokeSetFormulaMethod(getClientViewProxy(), "template_spread",
					Lists.newArrayList(packedUpdateCellMap(cell.getRow(), cell.getCol(), null)));
			getView().showTipNotification(msg);
			cacheSpreadModel();
			return;
		}

		// 打开公式编辑向导
		String formula = cell.getFormula();

		// An empty formula opens the formula list directly without parsing.
		if (StringUtils.isEmpty(formula)) {
			// 首次及无公式则弹出公式列表
			showFormulaList(formula);
		} else {
			try {
				// 解析公式
				// 去除不可见字符，防止解析失败
				formula = formula.replaceAll("\\p{C}", "");
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				// 向导展示
				openFormulaEdit(e, formula);
			} catch (Exception ee) {
				// Parse failures are shown to the user instead of thrown, and the row and column
				// are still cached below.
				getView().showErrorNotification(ee.getMessage());
			}
		}
		// 暂存行列索引，等待关闭公式控件时使用
		getPageCache().put("sfr", String.valueOf(row));
		getPageCache().put("sfc", String.valueOf(col));
	}


	/**
	 * 弹出公式列表界面
	 *
	 * @param formula
	 *            当前单元格已有的公式
	 */
	public void showFormulaList(String formula) {

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());
		parameter.setCustomParam("txtadvance", formula);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}

	/**
	 * 根据公式节点打开相应的向导控件
	 *
	 * @param e
	 *            生成的公式树
	 * @param formula 原始公式字符串
	 */
	private void openFormulaEdit(Expression e, String formula) {
		// 节点为公式节点
		if (e instanceof BinaryOperationExpr) {
			showFormulaList(formula);
		} else if (e instanceof FunctionExpr) {
			// Function names are lower-cased with Locale.ENGLISH, so the match against configured
			// formula numbers does not vary with the default locale.
			String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);

			boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream()
					.anyMatch(f -> selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH)));
			// Unknown functions and those in IGNORFORMULAS fall back to the generic formula list
			// instead of a guide page.
			if (!exitformula || FormulaConstant.IGNORFORMULAS.contains(selectedNodeNumber)) {
				showFormulaList(formula);
			} else {
				FormShowParameter parameter = new FormShowParameter();
				ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, getModelId());
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setStatus(OperationStatus.EDIT);
				parameter.setCustomParam("accttype", selectedNodeNumber);
				parameter.setCustomParam("KEY_MODEL_ID", getModelId());
				if (formula != null) {
					parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
				}
				// The guide page closes into "setFormula", while the generic list closes into
				// "selectFormula".
				CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
				parameter.setCloseCallBack(closeCallBack);
				getView().showForm(parameter);
			}
		} else {
			showFormulaList(formula);
		}
	}

	/**
	 * 获取当前选中单元格的成员ID数组
	 */
	private Long[] getSelectCellMemberIDs(String[] entityNums, boolean isOnCross) {
		List<IDimMember> members = getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol())
				.getMemberFromUserObject();
		String serial = (String) getEffectiveSheet().getCell(getSelectorStartRow(), getSelectorStartCol())
				.getUserObject("cross_nums", "");

		AreaRangeEntry areaEntry = getTemplateModel().findAreaByArea(getSelectorRect());
		// 如果在交叉点或areaEntry为null时，用serial代替members
		if (areaEntry != null && members != null && !isOnCross) {
			// 优先使用MemberFromUserObject，如果存在则直接返回，否则使用TemplateModel的serial
			List<Long> ids = new ArrayList<>();

			for (IDimMember m : members) {
				// anyMatch stops at the first row dimension with the same number, so each member
				// adds at most one id per scan.
				areaEntry.getRowDimEntries().stream().anyMatch(r -> {
					if (r.getDimension().getNumber().equals(m.getDimension().getNumber())) {
						DynamicObject dynaObj = getMemberInfo(r.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(),
								m.getNumber());
						ids.add(dynaObj.getLong("id"));
						return true;
					}
					return false;
				});
				areaEntry.getColDimEntries().stream().anyMatch(c -> {
					if (c.getDimension().getNumber().equals(m.getDimension().getNumber())) {
						DynamicObject dynaObj = getMemberInfo(c.getDimension().getMemberEntityNumber(), m.getDimension().getNumber(),
								m.getNumber());
						// A column match adds an id only when the member record is found;
						// otherwise the scan moves on.
						if (dynaObj != null) {
							ids.add(dynaObj.getLong("id"));
							return true;
						} else {
							return false;
						}
					}
					return false;
				});
			}
			return ids.toArray(new Long[] {});
		} else if (StringUtils.isNotEmpty(serial) && serial.split(String.valueOf('#')).length == entityNums.length) {
			SerialSpliter spliter = new SerialSpliter(serial);

			Long[] ids = new Long[entityNums.length];
			if (spliter.getPairs().size() == entityNums.length) {
				ids = new Long[entityNums.length];
				for (int i = 0; i < entityNums.length; i++) {
					DynamicObject dynaObj = getMemberInfo(entityNums[i], (String) spliter.getPairs().getPair(i).p1,
							(String) spliter.getPairs().getPair(i).p2);
					ids[i] = dynaObj.getLong("id");
				}
				return ids;
			}
		}
		// Null when neither the area members nor a matching serial is available.
		return null;
	}

}
