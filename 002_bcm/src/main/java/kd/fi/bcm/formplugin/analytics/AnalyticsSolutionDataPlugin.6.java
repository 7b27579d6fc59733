package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.page.model.Element;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsSolutionService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

public class AnalyticsSolutionDataPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {
    /**
     * 取行/列维中的组织
     */
    private void setOLAPOrgFilterForRowOrColDim(Set<String> orgNumberSet, Sheet sheet, String processNumber, int beginCount, int endCount, int orgPos, boolean isRow) {
        // Reads cells from beginCount inclusive to endCount exclusive, along rows when isRow and
        // along columns otherwise, with orgPos as the fixed other coordinate. Cells without
        // selfDimMem are skipped.
        Set<String> set = new HashSet<>(16);
        Cell cell;
        for (int i = beginCount; i < endCount; i++) {
            if (isRow) {
                cell = sheet.getCell(i, orgPos);
            } else {
                cell = sheet.getCell(orgPos, i);
            }
            if (cell.getUserObject("selfDimMem") != null) {
                String entityNum = cell.getUserObject("selfDimMem").toString();
                String newEntityNum = entityNum;
                // Under a related process each entity number is translated through
                // OrgRelaMembSupplier with the cell's member id; the "Entity" root number is kept
                // as it is.
                if (!"Entity".equals(entityNum) && OrgRelaProcessMembPool.isRelaProcess(processNumber)) {
                    OrgRelaMembSupplier supplier = new OrgRelaMembSupplier((Long) cell.getUserObject("id"), entityNum, this.getModelId());
                    newEntityNum = supplier.access(entityNum);
                }
                set.add(newEntityNum);
            }
        }
        orgNumberSet.addAll(set);
    }

    /**
     * 处理olap跑出来的数据
     */
    private void dealOlapDataForSpread(Map<String, Object> cellValues, boolean isNeedCurrency, int orgPos, int processPos, MDResultSet set, int columnSize, boolean isRemoveEntity) {
        int entityIndex = set.getMetaData().getColIndex(PresetConstant.ENTITY_DIM);
        int processindex = set.getMetaData().getColIndex(PresetConstant.PROCESS_DIM);
        while (set.next()) {
            Row row = set.getRow();
            Object value = row.getOriginalValue(FacTabFieldDefEnum.FIELD_MONEY.getField());
            // Rows without an amount never reach cellValues.
            if (value == null) {
                continue;
            } else {
                // The key is the row's first columnSize values joined by commas, leaving out the
                // entity column when isRemoveEntity. For example Account A1, Entity E1, Period P1
                // gives "A1,P1". Rows sharing a key overwrite each other, so the last one read
                // wins.
                StringBuilder key = new StringBuilder();
                for (int i = 0; i < columnSize; i++) {
                    if (isRemoveEntity && entityIndex == i) {
                        continue;
                    }
                    String rowVal = row.getValue(i).toString();
                    key.append(rowVal).append(",");
                }
                // The key is empty when columnSize is 0 or only the entity column is in range;
                // such rows are dropped.
                if (key.length() > 0) {
                    key = new StringBuilder(key.substring(0, key.length() - 1));
                    if (row.getValue(processindex) != null && row.getValue(entityIndex) != null) {
                        String rowProVal = row.getValue(processindex).toString();
                        String rowEnVal = row.getValue(entityIndex).toString();
                        // With entities removed, a related-process row is kept only for
                        // parent_child entity numbers; plain entity numbers under such a process
                        // are skipped.
                        if (OrgRelaProcessMembPool.isRelaProcess(rowProVal)
                                && isRemoveEntity && !rowEnVal.contains("_")) {
                            continue;
                        }
                    }
                    cellValues.put(key.toString(), value);
                }
            }
        }
    }

    /**
     * 判断查询是否需要过滤币种
     */
    private boolean isNeedCurrency(SQLBuilder sql, List<String> dimNumberList) {
        // Adds a filter to sql for every page dimension with a value, except Entity. For an EC, PC
        // or DC currency, the filter is the organization's cached currency when both Entity and
        // Process are page dimensions, falling back to the member number. Otherwise no currency
        // filter is added and true is returned. The contains checks are case-sensitive.
        boolean isNeedCurrency = false;
        // 取组织对应的本位币或者是记账币种
        Map<Long, String> orgCurrencyMap = getOrgCurrencyMapFromCache();
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem != null) {
                if ("Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                        || "PC".equalsIgnoreCase(mem.getString("number"))
                        || "DC".equalsIgnoreCase(mem.getString("number")))) {
                    //如果查询中有单位和流程，则接下来按组织查询币种
                    if (dimNumberList.contains("Entity") && dimNumberList.contains("Process")) {
                        DynamicObject org = (DynamicObject) getValue("entity");
                        if (orgCurrencyMap.get(org.getLong("id")) == null) {
                            sql.addFilter(dimNumber, new String[]{mem.getString("number")});
                        } else {
                            sql.addFilter(dimNumber, new String[]{orgCurrencyMap.get(org.getLong("id"))});
                        }
                    } else {
                        isNeedCurrency = true;
                    }
                } else if ("Entity".equalsIgnoreCase(dimNumber)) {
                    continue;
                } else {
                    sql.addFilter(dimNumber, new String[]{mem.getString("number")});
                }
            }
        }
        return isNeedCurrency;
    }

    /**
     * 判断查询是否需要放入币种维
     */
    public boolean isNeedAddCurrency() {
        // Must be true in exactly the case where isNeedCurrency returns true and adds no currency
        // filter.
        boolean isNeedCurrency = false;
        List<String> dimNumberList = getDimNumberList(true);
        for (String dimNumber : dimNumberList) {
            DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
            if (mem != null && "Currency".equalsIgnoreCase(dimNumber) && ("EC".equalsIgnoreCase(mem.getString("number"))
                    || "PC".equalsIgnoreCase(mem.getString("number"))
                    || "DC".equalsIgnoreCase(mem.getString("number")))) {
                //如果查询中有单位和流程，则接下来按组织查询币种
                if (!dimNumberList.contains("Entity") || !dimNumberList.contains("Process")) {
                    isNeedCurrency = true;
                }
            }

        }
        return isNeedCurrency;
    }

    /**
     * 获取维度编号列表
     */
    private List<String> getDimNumberList(boolean isCase) {
        // With isCase, page signs are mapped to the model's dimension numbers compared without
        // case, and signs matching no dimension are dropped. Without it the signs are returned as
        // they stand.
        List<String> dimNumberList = new ArrayList<>(10);
        Map<String, String> dimIgnoreCaseMap = new HashMap<>(16);
        if (isCase) {
            QFilter qf = new QFilter("model", "=", getModelId());
            Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache("bcm_dimension",
                    "id,name,number", new QFilter[]{qf});
            for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
                String number = entry.getValue().getString("number");
                dimIgnoreCaseMap.put(number.toLowerCase(Locale.ENGLISH), number);
            }
        }
        for (Element e : getPage(getView()).findAreaBySign("pagedimpanel").getElementListList()) {
            if (isCase) {
                String caseNumber = dimIgnoreCaseMap.get(e.getSign().toLowerCase(Locale.ENGLISH));
                if (caseNumber != null) {
                    dimNumberList.add(caseNumber);
                }
            } else {
                dimNumberList.add(e.getSign());
            }
        }
        return dimNumberList;
    }

    /**
     * 构造组织对应的本位币和记账币种
     *
     * @param sheet spread实体类
     */
    private Map<Long, String> buildOrgCurrencyMap(Sheet sheet) {
        // Only the first Currency page dimension is looked at, and the map stays empty unless it
        // resolves to EC or PC. The result is cached whether empty or not.
        Map<Long, String> orgCurrencyMap = new HashMap<>(16);
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        List<String> dimNumberList = this.getDimNumberList(false);
        for (String dimNumber : dimNumberList) {
            if ("Currency".equalsIgnoreCase(dimNumber)) {
                DynamicObject mem = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                if (mem != null) {
                    String dimMenNumber = dealDCCurrencyByProcess(mem, dimNumberList, rowColDimNumberList, sheet);
                    if ("EC".equalsIgnoreCase(dimMenNumber)
                            || "PC".equalsIgnoreCase(dimMenNumber)) {
                        boolean isOrgInPageDim = false;
                        for (String dimNum : dimNumberList) {
                            if ("Entity".equalsIgnoreCase(dimNum)) {
                                DynamicObject entity = (DynamicObject) this.getValue(dimNum.toLowerCase(Locale.ENGLISH));
                                if (entity != null) {
                                    Set<Long> orgIdSet = new HashSet<>(16);
                                    orgIdSet.add(entity.getLong("id"));
                                    if ("EC".equalsIgnoreCase(dimMenNumber)) {
                                        orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, this.getModelId());
                                    } else {
                                        orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, this.getModelId());
                                    }
                                }
                                isOrgInPageDim = true;
                                break;
                            }

                        }
                        // Entity is not a page dimension, so organization ids are taken from the
                        // header that holds Entity. pos stays 0 when Entity is absent from the row
                        // and column list.
                        if (!isOrgInPageDim) {
                            int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
                            int colDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getColDimSize(this.getView(), this.getPageCache());
                            int pos = 0;
                            for (int i = 0; i < rowColDimNumberList.size(); i++) {
                                if ("Entity".equalsIgnoreCase(rowColDimNumberList.get(i))) {
                                    pos = i;
                                    break;
                                }
                            }
                            Set<Long> orgIdSet = new HashSet<>(16);
                            Cell cell;
                            // For a row dimension, column pos is read from row colDimSize down,
                            // because column headers occupy the first colDimSize rows. For a
                            // column dimension, its header row is pos - rowDimSize, read from
                            // column rowDimSize on. For example, rowDimSize 2 with Entity at index
                            // 3 reads row 1 from column 2. Cells without an id add null to the
                            // set.
                            if (pos < rowDimSize) {
                                for (int i = colDimSize; i < sheet.getMaxRowCount(); i++) {
                                    cell = sheet.getCell(i, pos);
                                    orgIdSet.add((Long) cell.getUserObject("id"));
                                }
                            } else {
                                int rowPos = pos - rowDimSize;
                                for (int i = rowDimSize; i < sheet.getMaxColumnCount(); i++) {
                                    cell = sheet.getCell(rowPos, i);
                                    orgIdSet.add((Long) cell.getUserObject("id"));
                                }
                            }
                            if ("EC".equalsIgnoreCase(dimMenNumber)) {
                                orgCurrencyMap = TransMemberUtil.getOrgECCurrencyByOrgId(orgIdSet, this.getModelId());
                            } else {
                                orgCurrencyMap = TransMemberUtil.getOrgPCCurrencyByOrgId(orgIdSet, this.getModelId());
                            }
                        }
                    }
                }
                break;
            }
        }
        this.putOrgCurrencyMapToCache(orgCurrencyMap);
        return orgCurrencyMap;
    }

    /**
     * 每次查询都先看DC是否被流程推翻
     */
    private String dealDCCurrencyByProcess(DynamicObject mem, List<String> dimNumberList, List<String> rowColDimNumberList, Sheet sheet) {
        // DC is replaced by PC or EC depending on the Process page member. Without a Process value
        // the empty result matches neither, so no currency map is built.
        String result = "";
        if ("DC".equalsIgnoreCase(mem.getString("number"))) {
            DynamicObject process = null;
            for (String dimNumber : dimNumberList) {
                if ("Process".equalsIgnoreCase(dimNumber)) {
                    process = (DynamicObject) this.getValue(dimNumber.toLowerCase(Locale.ENGLISH));
                    break;
                }
            }
            if (process != null) {
                if (TransMemberUtil.isPCByProcess(process.getString("number"))) {
                    result = "PC";
                } else {
                    result = "EC";
                }
            }
        } else {
            result = mem.getString("number");
        }
        return result;
    }

    /**
     * 加载分析方案表头
     *
     * @param dimList    分析方案列维
     * @param dimSize    逻辑维度个数
     * @param sheet      列维sheet表
     * @param cellValues 单元格数据
     * @param dimIdName  维度管理的列名（分析方案的列名）
     * @param memIdName  成员管理的列名
     * @param modelId    模型id
     * @return 下一个单元格行号，维度下没有成员时为0
     */
    private int buildTableTop(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
                              List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        //判断所有维度下是否有成员
        for (int i = 0; i < dimAndMember.length; i++) {
            // A dimension with no members, or with a member whose id is -1, stops the build and
            // returns 0. The notice names that dimension, taken from dimList at the same index.
            if (dimAndMember[i].size() < 1 || isExistUnvalidMember(dimAndMember[i])) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0])
                                ,((DynamicObject) dimList.get(i)).getDynamicObject("columndimid").getString("name")));
                return 0;
            }
        }
        return this.buildTableHead(dimAndMember, dimSize, sheet, cellValues, true, 0, null, null, null);
    }


    /**
     * 加载分析方案表左
     *
     * @param dimList    分析方案行维
     * @param dimSize    逻辑维度个数
     * @param sheet      行维sheet表
     * @param cellValues 单元格数据
     * @param dimIdName  维度管理的列名（分析方案的列名）
     * @param memIdName  成员管理的列名
     * @param modelId    模型id
     * @return 下一个单元格行号，维度下没有成员时为0
     */
    private int buildTableLeft(DynamicObjectCollection dimList, int dimSize, Sheet sheet,
                               List<Map<String, Object>> cellValues, String dimIdName, String memIdName, long modelId) {
        List<IDNumberTreeNode>[] dimAndMember = AnalyticsDimMemService.getAnalyticsDimMemService().getAllDimMemberInfo(dimList, dimIdName, memIdName, modelId, this);
        //判断所有维度下是否有成员
        for (int i = 0; i < dimAndMember.length; i++) {
            // Same rule as the column header, with the dimension named through rowdimid.
            if (dimAndMember[i].size() < 1 || isExistUnvalidMember(dimAndMember[i])) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("维度：%s ，没找到成员，请重新设置。", "AnalyticsSolutionDataPlugin_24", "fi-bcm-formplugin", new Object[0])
                                ,((DynamicObject) dimList.get(i)).getDynamicObject("rowdimid").getString("name")));
                return 0;
            }
        }
        return this.buildTableHead(dimAndMember, dimSize, sheet, cellValues, false, 0, null, null, null);
    }

    /**
     * 维度成员是否存在非法数据
     */
    private boolean isExistUnvalidMember(List<IDNumberTreeNode> idNumberTreeNodes) {
        for (IDNumberTreeNode idNumberTreeNode : idNumberTreeNodes) {
            if (idNumberTreeNode.getId() == -1L) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建表头
     *
     * @param dimAndMember 各维度下成员
     * @param dimSize      维度个数
     * @param sheet        spread实体对象
     * @return 下一个单元格行号
     */
    private int buildTableHead(List<IDNumberTreeNode>[] dimAndMember, int dimSize, Sheet sheet,
                               List<Map<String, Object>> cellValues, boolean isH, int oldColNumber,
                               String openParent, String parentDimMember, Cell clickCell) {
        Map<String, String> orgNameByFYAndPeriod = getOrgName(dimAndMember);
        String showType = this.getModel().getValue("showtype").toString();
        Object openFirstOrg = getPageCache().get("openFirstOrg");
        boolean isFirstLoadSetAuditTrail = false;
        IDNumberTreeNode ATTotal = null;
        IDNumberTreeNode Rpt = null;
        if (openFirstOrg != null && openParent != null) {
            isFirstLoadSetAuditTrail = true;
            ATTotal = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
                    "ATTotal");
            Rpt = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.PROCESS.getNumber(),
                    "Rpt");
        }
        List<String> rowColDimNumberList = AnalyticsDimMemService.getAnalyticsDimMemService().getRowColDimNumberList(this.getView(), this.getPageCache());
        int rowDimSize = AnalyticsSolutionService.getAnalyticsSolutionService().getRowDimSize(this.getView(), this.getPageCache());
        int dimAndMemSize = dimAndMember.length;
        int[] elem = new int[dimAndMemSize];//用于遍历各维度成员
        AnalyticsSolutionTool tool = new AnalyticsSolutionTool(dimAndMember, elem);
        SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), "report");
        spreadEasyInvoker.setBatch(true);
        // 下一个可以放置单元格的行号
        int rowNumber = dimSize;
        while (tool.hasNext()) {
            // Header positions start after the dimSize header slots. The tool advances elem so
            // that elem[i] selects the member of dimension i for the current header line.
            rowNumber = tool.next() + dimSize;
            String dimMenber = "";
            for (int i = 0; i < elem.length; i++) {
                int colNumber = i;
                Cell cell;
                String dimName;
                if (isH) {
                    // Horizontal headers put dimension i on sheet row i and the member combination
                    // in column rowNumber. Column dimensions follow the row dimensions in
                    // rowColDimNumberList, hence the rowDimSize offset.
                    cell = sheet.getCell(colNumber, rowNumber);
                    dimName = rowColDimNumberList.get(colNumber + rowDimSize);
                } else {
                    // Vertical headers put dimension i in column oldColNumber + i, so an expanded
                    // branch stays aligned with the columns of the clicked row.
                    colNumber += oldColNumber;
                    cell = sheet.getCell(rowNumber, colNumber);
                    dimName = rowColDimNumberList.get(colNumber);
                }
                IDNumberTreeNode member = null;
                //首次打开组织时，审计轨迹取ATTotal，流程取Rpt
                if (isFirstLoadSetAuditTrail && "AuditTrail".equals(dimName) && ATTotal != null) {
                    member = ATTotal;
                } else if (isFirstLoadSetAuditTrail && "Process".equals(dimName) && Rpt != null) {
                    member = Rpt;
                } else {
                    member = dimAndMember[i].get(elem[i]);
                }
                String memberNumber = member.getNumber();
                // Entity members are written as parent_child when the parent has a number, e.g. E2
                // under E1 gives "E1_E2". The underscore is what dealOlapDataForSpread tests for
                // under a related process.
                if (PresetConstant.ENTITY_DIM.equals(dimName)) {
                    IDNumberTreeNode parent = member.getParent();
                    if (parent != null && parent.getNumber() != null) {
                        memberNumber = parent.getNumber() + "_" + memberNumber;
                    }
                }
                // dimMember joins the numbers in dimension order with commas, prefixed by
                // parentDimMember when a branch is expanded, e.g. parent "A1" with "P1" and
                // "E1_E2" gives "A1,P1,E1_E2".
                if (dimMenber.length() == 0) {
                    if (parentDimMember != null) {
                        dimMenber = parentDimMember + "," + memberNumber;
                    } else {
                        dimMenber = memberNumber;
                    }
                } else {
                    dimMenber += "," + memberNumber;
                }
                String realName = member.getName();
                // The versioned name is looked up by the plain member number, not the
                // parent-prefixed one.
                if (orgNameByFYAndPeriod.get(member.getNumber()) != null) {
                    realName = orgNameByFYAndPeriod.get(member.getNumber());
                }
                String diplayContent = realName;
                if ("btn_number".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber;
                } else if ("btn_numname".equalsIgnoreCase(showType)) {
                    diplayContent = memberNumber + " " + diplayContent;
                }
                if (!member.isLeaf()) {
                    diplayContent = "+  " + diplayContent;
                } else {
                    cell.setUserObject("isleaf", 1);
                }
                if (openParent != null) {
                    cell.setUserObject("openParent", openParent);
                }
                cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
                cell.setUserObject("id", member.getId());
                cell.setUserObject("isData", 0);
                cell.setUserObject("level", member.getLevel());
                // selfDimMem keeps the plain number even for entities;
                // setOLAPOrgFilterForRowOrColDim reads it back from here.
                cell.setUserObject("selfDimMem", member.getNumber());
                cell.setUserObject("dimNum", member.getDimNumber());
                cell.setUserObject("memName", realName);
                cell.setUserObject("dimMember", dimMenber);
                if (clickCell != null && !isH) {// 展开左侧成员时
                    if (cell.getCol() == clickCell.getCol()) {
                        SearchHelper.setCellIndent(this.getClientViewProxy(), "report", clickCell, cell);
                    } else {
                        Cell oldCell = sheet.getCell(clickCell.getRow(), i);
                        SearchHelper.copyCellIndent(this.getClientViewProxy(), "report", oldCell, cell);
                    }
                }
                // 设置单元格显示内容
                cell.setValue(diplayContent);
                if (isH) {
                    cellValues.add(packedUpdateCellMap(colNumber, rowNumber, diplayContent));
                } else {
                    cellValues.add(packedUpdateCellMap(rowNumber, colNumber, diplayContent));
                }
            }
        }
        // Checked after the headers are written, against the effective sheet: more than 200,000
        // cells aborts the query unless the call runs under a double-click. The
        // checkTableHeadCount flag stays cached when this throws and is cleared only on success.
        if (getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount() > 200000 && !ThreadCache.exists("isDoubleClick")) {
            this.getPageCache().put("checkTableHeadCount", "true");
            this.hideLoading();
            throw new KDBizException(ResManager.loadKDString("本次查询超过了20W单元格，请重新选择行列维成员。", "AnalyticsCheckService_13", "fi-bcm-formplugin", new Object[0]));
        }
        this.getPageCache().remove("checkTableHeadCount");
        // With no combinations rowNumber stays dimSize, so the result is dimSize + 1.
        return rowNumber + 1;
    }


    /**
     * 构造组织的版本名称
     */
    private Map<String, String> getOrgName(List<IDNumberTreeNode>[] dimAndMember) {
        // 成员版本名称
        Map<String, String> orgNameByFYAndPeriod = new HashMap<>(16);
        Map<String, Object> yearPeriodMap = AnalyticsDimMemService.getAnalyticsDimMemService().getYearPeriodMap(this.getView(), this.getPageCache(), this.getModelId(), null);
        // Versioned organization names apply only when year and period are page dimensions;
        // otherwise the map is empty and member names are used.
        if ((Boolean) yearPeriodMap.get("isInPageDim")) {
            orgNameByFYAndPeriod = this.getOrgNameByFYAndPeriod(dimAndMember, yearPeriodMap);
        }
        return orgNameByFYAndPeriod;
    }

    /**
     * 获取组织版本  有年和期间时生效
     */
    private Map<String, String> getOrgNameByFYAndPeriod(List<IDNumberTreeNode>[] dimAndMember, Map<String, Object> yearPeriodMap) {
        List<String> orgnums = new ArrayList<>(16);
        for (List<IDNumberTreeNode> list : dimAndMember) {
            for (IDNumberTreeNode node : list) {
                if (PresetConstant.ENTITY_DIM.equals(node.getDimNumber())) {
                    orgnums.add(node.getNumber());
                }
            }
        }
        //获取实体名称
        return EntityVersioningUtil.getOrgNameByFYAndPeriod(MemberReader.findModelNumberById(this.getModelId()), orgnums, yearPeriodMap.get("year").toString(), yearPeriodMap.get("periodNum").toString());
    }
    /**
     * 初始化spread的代码，是一个json串
     */
    private String getInitSpreadJson() {
        // The initial sheet holds 10000 rows by 200 columns.
        return "{\"version\":\"10.0.1\",\"sheetCount\":1,\"sheets\":{\"null\":{\"name\":\"null\",\"rowCount\":\"10000\",\"columnCount\":\"200\",\"data\": {\"dataTable\": {}}}}}";
    }
}
