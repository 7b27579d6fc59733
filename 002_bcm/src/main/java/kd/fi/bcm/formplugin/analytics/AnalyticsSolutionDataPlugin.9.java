package kd.fi.bcm.formplugin.analytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsCheckService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.DimensionUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 分析方案页面
 */
public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	private String getSelectCellMessage(boolean needLineFeed, Map<String, String> dimNumber2MembNumber, String separator) {
		// A start row or column of -1 means nothing is selected.
		if (getSpreadSelector().getStartRow() == -1 || getSpreadSelector().getStartCol() == -1) {
			return "";
		}
		int rowNumber = getSpreadSelector().getStartRow();
		int colNumber = getSpreadSelector().getStartCol();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		// A data cell is described by its full row and column member combination. A header cell is
		// described by its own member only.
		if (cell.isMdDataDomain() && cell.getUserObject("dimMember") != null) {
			int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
			int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
			StringBuilder sb = new StringBuilder();
			String connector = " , ";
			if (needLineFeed) {
				connector = ";\n";
			}
			for (int i = 0; i < rowDimSize; i++) {
				Cell rowCell = sheet.getCell(rowNumber, i);
				sb.append(getDinNameByCell(rowNumber, i)).append(separator).append((Object) rowCell.getUserObject("selfDimMem")).append("  ")
						.append((Object) rowCell.getUserObject("memName")).append(connector);
				// 换行格式时追加上级组织信息
				if (needLineFeed) {
					// The parent organization line is added only in line-feed mode, after the
					// member line.
					addParentEntityInfo(rowCell, sb, separator);
				}
				// Entries are keyed by dimension number. A column dimension that shares a number
				// with a row dimension overwrites the row entry.
				if (dimNumber2MembNumber != null && rowCell.getUserObject("selfDimMem") != null) {
					String dimNumber = getDinNumberByCell(rowNumber, i);
					dimNumber2MembNumber.put(dimNumber, rowCell.getUserObject("selfDimMem").toString());
				}

			}
			for (int i = 0; i < colDimSize; i++) {
				Cell colCell = sheet.getCell(i, colNumber);
				sb.append(getDinNameByCell(i, colNumber)).append(separator).append((Object) colCell.getUserObject("selfDimMem")).append("  ")
						.append((Object) colCell.getUserObject("memName")).append(connector);
				if (needLineFeed) {
					addParentEntityInfo(colCell, sb, separator);
				}
				if (dimNumber2MembNumber != null && colCell.getUserObject("selfDimMem") != null) {
					String dimNumber = getDinNumberByCell(i, colNumber);
					dimNumber2MembNumber.put(dimNumber, colCell.getUserObject("selfDimMem").toString());
				}

			}
			// Trims the last separator. In line-feed mode the final "\n" is dropped and the ";" is
			// kept. Otherwise the comma of the last " , " is removed and the trailing spaces stay.
			// There must be at least one row or column dimension, because an empty builder makes
			// deleteCharAt throw.
			return needLineFeed ? sb.deleteCharAt(sb.length() - 1).toString() : sb.deleteCharAt(sb.length() - 2).toString();
		} else {
			String number = (String) cell.getUserObject("selfDimMem");
			String name = (String) cell.getUserObject("memName");
			if (number == null || name == null) {
				return "";
			}
			return cell.getUserObject("selfDimMem") + " " + cell.getUserObject("memName");
		}
	}

	private void addParentEntityInfo(Cell cell, StringBuilder sb, String separator) {
		IDNumberTreeNode numberTreeNode = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree",
				(Long) cell.getUserObject("id"));
		// An id of -1 is treated the same as not found.
		if (numberTreeNode != null && numberTreeNode.getId() != -1) {
			IDNumberTreeNode parent = numberTreeNode.getParent();
			if (parent != null) {
				sb.append(ResManager.loadKDString("上级组织", "AnalyticsSolutionDataPlugin_16", "fi-bcm-formplugin",
						new Object[0])).append(separator).append(parent.getNumber()).append("  ")
						.append(parent.getName()).append(";\n");
			}
		}
	}

	private boolean isDataCell(int rowNumber, int colNumber) {
		int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache());
		int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache());
		Sheet sheet = getEffectiveSheet();
		// Column dimensions are stacked as header rows and row dimensions as header columns. For
		// example, with rowDimSize 2 and colDimSize 3, data cells start at row 3, column 2.
		return colDimSize <= rowNumber && rowNumber < sheet.getMaxRowCount() && colNumber >= rowDimSize && colNumber < sheet.getMaxColumnCount();
	}

	private Map<String, Object> getUpdateMapFromCache() {
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateDataMap");
		// On a cache miss a new empty map is returned without being put into the cache.
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}

	private Map<String, Object> getUpdateBeforeValueFromCache() {
		Map<String, Object> updateMap = (Map<String, Object>) SearchHelper.getObjectCache(getView(), "updateBeforeValueMap");
		if (updateMap == null) {
			updateMap = new HashMap<>(16);
		}
		return updateMap;
	}


	@Override
	public void showFormulaPanel(int row, int col) {
		// Formula entry is not offered on this page, so only a tip is shown.
		getView().showTipNotification(ResManager.loadKDString("本页面暂不支持公式向导。", "AnalyticsSolutionDataPlugin_31", "fi-bcm-formplugin", new Object[]{}));
	}

	/**
	 * 为数据格的维度成员组合替换或补充币种成员
	 */
	private void modifySheet(Sheet sheet, int rowDimSize, int beginRow, int maxRowCount) {
		List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(getView(), getPageCache());
		int orgIndex = -1;
		int currencyIndex = -1;
		int processIndex = -1;
		for (int i = 0; i < rowColDimNumberList.size(); i++) {
			// Currency and Entity match exactly but Process ignores case. If a number repeats, the
			// last position wins.
			if ("Currency".equals(rowColDimNumberList.get(i))) {
				currencyIndex = i;
			}
			if ("Entity".equals(rowColDimNumberList.get(i))) {
				orgIndex = i;
			}
			if ("Process".equalsIgnoreCase(rowColDimNumberList.get(i))) {
				processIndex = i;
			}
		}
		Map<Long, String> orgECMap = new HashMap<>(16);
		Map<Long, String> orgPCMap = new HashMap<>(16);
		boolean orgInRowCol = orgIndex != -1;
		// When Entity is on the layout this default is overwritten per cell from the organization
		// header's id.
		Long orgId = 0L;
		if (!orgInRowCol) {
			orgId = ((DynamicObject) this.getValue("entity")).getLong("id");
			Set<Long> orgIdSet = new HashSet<>(16);
			orgIdSet.add(orgId);
			orgECMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId());
			orgPCMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId());
		}
		if (currencyIndex != -1) {
			String processNum = "";
			if (processIndex == -1) {
				processNum = ((DynamicObject) this.getValue("process")).getString("number");
			}
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							// A member list shorter than the row plus column dimension count is an
							// incomplete combination and is flagged notcomb. Complete cells have
							// the flag cleared.
							if (dimMembers.length < AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache())) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								String currencyMemberNumber = dimMembers[currencyIndex];
								// Only the placeholder members EC, PC and DC are replaced by the
								// organization's real currency. Any other currency member is left
								// as it is.
								if (currencyMemberNumber.equals("EC") || currencyMemberNumber.equals("PC") || currencyMemberNumber.equals("DC")) {
									if (orgInRowCol) {
										String orgNumber = dimMembers[orgIndex];
										Cell orgCell;
										if (orgIndex >= rowDimSize) {
											// Positions at or after rowDimSize are column
											// dimensions, so their member sits in header row
											// (index - rowDimSize) of this cell's column. For
											// example, rowDimSize 2 and orgIndex 3 gives header
											// row 1.
											orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
										} else {//在行上
											orgCell = sheet.getCell(cell.getRow(), orgIndex);
										}
										orgId = (Long) orgCell.getUserObject("id");
										Set<Long> orgIdSet = new HashSet<>(16);
										orgIdSet.add(orgId);
										// The maps accumulate across cells and are keyed by org
										// id, so each lookup still returns this cell's
										// organization currency.
										orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId()));
										orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId()));
									}
									StringBuilder sb = new StringBuilder();
									boolean isUpdate = false;
									Map<Long, String> currencyMap = new HashMap<>(16);
									if (currencyMemberNumber.equals("EC")) {
										currencyMap = orgECMap;
									} else if (currencyMemberNumber.equals("PC")) {
										currencyMap = orgPCMap;
									} else if (currencyMemberNumber.equals("DC")) {
										if (processIndex != -1) {
											Cell proCell;
											if (processIndex >= rowDimSize) {
												proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
											} else {
												proCell = sheet.getCell(cell.getRow(), processIndex);
											}
											processNum = (String) proCell.getUserObject("selfDimMem");
										}
										// DC resolves to the organization's PC or EC currency
										// depending on the process. The process comes from this
										// cell's header when Process is on the layout, otherwise
										// from the page's process field.
										if (TransMemberUtil.isPCByProcess(processNum)) {
											currencyMap = orgPCMap;
										} else {
											currencyMap = orgECMap;
										}
									}
									for (int m = 0; m < dimMembers.length; m++) {
										// Replacement happens only when a currency is mapped for
										// orgId. Without a mapping isUpdate stays false and
										// dimMember is not rewritten.
										if (m == currencyIndex && currencyMap.get(orgId) != null) {
											sb.append(currencyMap.get(orgId));
											sb.append(',');
											isUpdate = true;
										} else {
											sb.append(dimMembers[m]);
											sb.append(',');
										}
									}
									if (isUpdate) {
										// Drops the trailing comma added after every member.
										cell.setUserObject("dimMember", sb.substring(0, sb.length() - 1));
									}
								}
							}
						}
					}
				}
			}
		} else if (isNeedAddCurrency()) {
			String processNum = "";
			if (processIndex == -1) {
				processNum = ((DynamicObject) this.getValue("process")).getString("number");
			}
			String currencyMemberNumber = ((DynamicObject) this.getValue("currency")).getString("number");
			for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
				for (int j = beginRow; j < maxRowCount; j++) {
					Cell cell = sheet.getCell(j, i);
					if (cell.getUserObject("dimMember") != null) {
						String dimMember = cell.getUserObject("dimMember").toString();
						String[] dimMembers = dimMember.split(",");
						if (dimMembers.length != 0) {
							if (dimMembers.length < AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(getView(), getPageCache())
									+ AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(getView(), getPageCache())) {
								cell.setUserObject("notcomb", true);
							} else {
								cell.removeUserObject("notcomb");
								if (orgInRowCol) {
									Cell orgCell;
									if (orgIndex >= rowDimSize) {
										orgCell = sheet.getCell(orgIndex - rowDimSize, cell.getCol());
									} else {//在行上
										orgCell = sheet.getCell(cell.getRow(), orgIndex);
									}
									orgId = (Long) orgCell.getUserObject("id");
									Set<Long> orgIdSet = new HashSet<>(16);
									orgIdSet.add(orgId);
									orgECMap.putAll(TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, getModelId()));
									orgPCMap.putAll(TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, getModelId()));
								}
								Map<Long, String> currencyMap = new HashMap<>(16);
								if (currencyMemberNumber.equals("EC")) {
									currencyMap = orgECMap;
								} else if (currencyMemberNumber.equals("PC")) {
									currencyMap = orgPCMap;
								} else if (currencyMemberNumber.equals("DC")) {
									if (processIndex != -1) {
										Cell proCell;
										if (processIndex >= rowDimSize) {
											proCell = sheet.getCell(processIndex - rowDimSize, cell.getCol());
										} else {
											proCell = sheet.getCell(cell.getRow(), processIndex);
										}
										processNum = (String) proCell.getUserObject("selfDimMem");
									}
									if (TransMemberUtil.isPCByProcess(processNum)) {
										currencyMap = orgPCMap;
									} else {
										currencyMap = orgECMap;
									}
								}
								if (currencyMap.get(orgId) != null) {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMap.get(orgId)));
								} else {
									cell.setUserObject("dimMember", dimMember.concat(",").concat(currencyMemberNumber));
								}
							}
						}
					}
				}
			}
		}
	}

	private Map<String, String> getPageDimValueNumberMap() {
		Map<String, String> dimValueNumberMap = new HashMap<>(16);
		List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
		Map<String, String> dimMap = DimensionUtil.getDimIgnoreCaseMapByModelId(getModelId());
		for (Element e : pageDimElementList) {
			String sign = e.getSign();
			DynamicObject col = (DynamicObject) this.getValue(sign);
			if (col != null) {
				String memberNumber = col.getString("number");
				dimValueNumberMap.put(dimMap.get(sign), memberNumber);
			}
		}
		return dimValueNumberMap;
	}

	/**
	 * 隐藏页面维度
	 */
	private void hidePageDim() {
		SplitContainer splitContainer = this.getControl("splitcontainerap");
		splitContainer.hidePanel(SplitDirection.up, true);
	}

	/**
	 * 展示页面维度
	 *
	 * @param modelChange true时关闭维度设计面板并使用较宽的页面维度F7
	 */
	private void showPageDim(boolean modelChange) {

		// A model change closes the open designer child view. The view is looked up through the
		// main view when there is one.
		if (modelChange && getPageCache().get("designer") != null) {
			getView().setVisible(false, "designerpanel");
			if (getPageCache().get("designer") != null) {
				String pageId = getPageCache().get("designer");
				IFormView childFormView = getView().getMainView() == null ? getView().getView(pageId) : getView().getMainView().getView(pageId);
				childFormView.close();
				getView().sendFormAction(childFormView);
				getPageCache().remove("designer");
			}
		}

		//添加页面维度
		if (getPageCache().get("POV") == null && getPageCache().get("designer") == null) {
			SplitContainer splitContainer = this.getControl("splitcontainerap");
			splitContainer.hidePanel(SplitDirection.up, false);
			Map<String, Object> prop = new HashMap<>(16);
			prop.put("k", "pagedimpanel");
			prop.put("floatDrag", true);
			if (modelChange) {
				prop.put("isFlexDragFloat", true);
			}
			prop.put("floatFlexTitle", ResManager.loadKDString("筛选器", "AnalyticsSolutionDataPlugin_32", "fi-bcm-formplugin", new Object[]{}));
			Map<String, Integer> winStyle = new HashMap<>(16);
			winStyle.put("h", 5);
			prop.put("docWinStyle", winStyle);
			IClientViewProxy proxy = (IClientViewProxy) this.getView()
					.getService(IClientViewProxy.class);
			proxy.addAction("u", prop);

			if (modelChange) {
				// After a model change the page dimension F7 is 270 wide, otherwise 150.
				setPageDimF7Width("pagedimpanel", 270);
			} else {
				setPageDimF7Width("pagedimpanel", 150);
			}
		}
	}

	@Override
	public void dealMsg(CommandParam com) {
		if ("queryData".equals(com.getOperation())) {
			// The flag exists only while page dimension values are written back and is removed
			// before refreshData runs.
			getPageCache().put("queryData", "queryData");
			List<Object> param = com.getParam();
			if (param != null && param.size() > 0) {
				@SuppressWarnings("unchecked")
				Map<Long, Object> pageDimValueMap = (Map<Long, Object>) param.get(0);
				List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
				for (Element e : pageDimElementList) {
					Long dimId = (Long) e.getUserObject("id");
					Object memberValue = pageDimValueMap.get(dimId);
					if (memberValue != null) {
						setValue(e.getSign(), memberValue);
					}
				}
			}
			getPageCache().remove("queryData");
			refreshData(false, true);
		} else if ("dimdesigner".equals(com.getOperation())) {
			// 根据传入的方案序列化串，方案未变化时只回填页面维度并刷新，否则重建全部数据
			String solutionSerial = (String) com.getParam().get(0);
			if (StringUtils.isNotEmpty(solutionSerial)) {
				getPageCache().put("queryData", "queryData");
				DynamicObject oldSolution = AnalyticsSolutionService.getAnalyticsSolutionService().getAnalyticsSolutionDynamicObject(getView(), getPageCache());
				boolean isChange = AnalyticsCheckService.getCheckService().checkSolutionIsChange(solutionSerial, oldSolution);
				String checkTableCount = getPageCache().get("checkTableHeadCount");

				// Called once with null and once with the incoming serial. All three lists are
				// taken before the new serial is cached.
				List<Long> lastList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(this.getView(), this.getPageCache(), this.getModelId(), null);
				List<Long> curList = AnalyticsDimMemService.getAnalyticsDimMemService().getDisableOrg(this.getView(), this.getPageCache(), this.getModelId(), solutionSerial);
				List<Long> nameChangeList = AnalyticsDimMemService.getAnalyticsDimMemService().getNameChangedOrg(this.getView(), this.getPageCache(), this.getModelId(), solutionSerial);
				// Rebuild everything when the solution changed, when the checkTableHeadCount flag
				// is "true", or when any organization is disabled or renamed. Otherwise only the
				// page dimensions are written back.
				if (isChange || "true".equals(checkTableCount) || (lastList.size() > 0 || curList.size() > 0 || nameChangeList.size() > 0)) {
					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
					buildAllData();
				} else {
					DynamicObject newSolution = (DynamicObject) deSerializedBytes(solutionSerial);
					DynamicObjectCollection pageDimList = newSolution.getDynamicObjectCollection("pagedim");
					Map<Long, Long> pageDimMember = new HashMap<>(16);
					for (DynamicObject dy : pageDimList) {
						// "menberid" is used as the field name exactly as spelled.
						pageDimMember.put(dy.getLong("dimid.id"), dy.getLong("menberid"));
					}
					List<Element> pageDimElementList = getPage(getView()).findAreaBySign("pagedimpanel").getElementListList();
					for (Element e : pageDimElementList) {
						Long dimId = (Long) e.getUserObject("id");
						Object memberValue = pageDimMember.get(dimId);
						if (memberValue != null) {
							setValue(e.getSign(), memberValue);
						}
					}

					AnalyticsSolutionService.getAnalyticsSolutionService().cacheAnalyticsSolutionSerial(this.getPageCache(), solutionSerial);
					refreshData(true, true);
					// The spread model is cached only on the fast path, after the refresh.
					cacheSpreadModel();
				}
				getPageCache().remove("queryData");

			}
		} else if ("setModified".equals(com.getOperation())) {
			List<Object> param = com.getParam();
			cacheTrueOrFalseFlag("is_modify", (Boolean) param.get(0));
		} else if ("savedataAndRefresh".equals(com.getOperation())) {
			// 保存并刷新
			saveDataEvent();
			// After saving, the dimension design page is told to refresh.
			CommandParam commandParam = new CommandParam("bcm_analyticssolutiondata", "bcm_analyticsdimdesign", "refresh");
			sendMsg(this.getView(), commandParam);
		}

	}

}
