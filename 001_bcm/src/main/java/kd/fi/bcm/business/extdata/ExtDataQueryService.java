/*
 * Loads extension-data records that match an EdQueryComInfo and turns them into EDRow results laid
 * out by the column list of an EDResultSetMetaData. populate runs four steps in order: query,
 * mergeRow, orderRowById and fillRows. The query filter widens the process and audit-trail members
 * to their ADD-aggregated descendants. It widens the entity either to the org plus its
 * "parent_org" combined number or to every merging child org. For a non-leaf entity queried under
 * the entity-input or total processes, child-org and DADJ/DEJE rows are loaded too. Rows that
 * agree on every non-numeric value are then collapsed into one, with their numext fields summed.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDColumn;
import kd.fi.bcm.business.extdata.sql.EDResultSetMetaData;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

import org.apache.commons.lang3.StringUtils;

public class ExtDataQueryService {
    /**
     * Set by populate and read by fillRows, so populate must run before any row is filled.
     */
    private EDResultSetMetaData metaData;

    /**
     * The three processes that getSwitchProcess maps to another process; any other process passes
     * through unchanged.
     */
    public static final Set<String> processByRpt = Sets.newHashSet("ERpt", "EIRpt", "ERAdj");

    /**
     * Holds the process and audit-trail values as they were before
     * resetFilterByProcessAndAuditTrail widened them, so isCCTotalTree can test the requested
     * process rather than the expanded list. The entries are replaced on each setFilter call and
     * kept between calls on the same instance.
     */
    private Map<String, String[]> originalMap = new HashMap<>(4);

    /**
     * Entry point: loads and de-duplicates records, collapses rows that share non-numeric values,
     * sorts them by id and maps each one onto the metadata columns.
     */
    public EDRow[] populate(EDResultSetMetaData metaData, EdQueryComInfo edQueryComInfo) {
        this.metaData = metaData;
        // 根据过滤条件查询扩展数据
        DynamicObject[] querys = query(edQueryComInfo);
        // mergeRow groups rows through a hash map, so the grouped order is not the load order.
        DynamicObject[] mergeRows = mergeRow(querys, edQueryComInfo);
        // Sorting by id after merging gives the output a stable order despite the hash grouping
        // above.
        DynamicObject[] orderByRows = orderRowById(mergeRows);
        // 输出处理
        return fillRows(orderByRows, edQueryComInfo);
    }

    /**
     * Loads the main result set and, when getChildAllProcessData returns rows, adds them before
     * de-duplicating by id.
     */
    private DynamicObject[] query(EdQueryComInfo edQueryComInfo) {
        String selectCols = getSelectCols(edQueryComInfo);
        // Only the COMMON group type reads bcm_extenddata; every other group type reads
        // bcm_extenddata_bus.
        String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(edQueryComInfo.getGrouptype())
                ? "bcm_extenddata" : "bcm_extenddata_bus";
        // Called before the main setFilter. It swaps the dim filter for its own queries and puts
        // the caller's map back before returning, so the main filter below starts from the
        // original values.
        DynamicObject[] childAllBPDatas = getChildAllProcessData(edQueryComInfo, selectCols, extendEntity);
        // Includes the entity itself (isIncludeSelfOrg true) and does not restrict to it alone
        // (isOnlySelf false).
        QFilter qFilter = setFilter(edQueryComInfo, true, false);
        DynamicObject[] datas = BusinessDataServiceHelper.load(extendEntity, selectCols, new QFilter[]{qFilter});
        // 合并子级主体数据后按id去重，相同id仅留一条
        if (childAllBPDatas != null && childAllBPDatas.length > 0) {
            // The main rows are copied in first, so when an id appears in both sets,
            // removeRepeatData keeps the main-query copy.
            DynamicObject[] allDatas = new DynamicObject[childAllBPDatas.length + datas.length];
            System.arraycopy(datas, 0, allDatas, 0, datas.length);
            System.arraycopy(childAllBPDatas, 0, allDatas, datas.length, childAllBPDatas.length);
            List<DynamicObject> realDatas = removeRepeatData(allDatas);
            return realDatas.toArray(new DynamicObject[realDatas.size()]);
        }
        List<DynamicObject> realDatas = removeRepeatData(datas);
        return realDatas.toArray(new DynamicObject[realDatas.size()]);
    }

    /**
     * Keeps the first object seen for each id and drops later ones, preserving input order. For
     * example, ids 5, 7, 5 give two rows: the first 5 and the 7.
     */
    private List<DynamicObject> removeRepeatData(DynamicObject[] allDatas) {
        List<DynamicObject> realDatas = new ArrayList<>(allDatas.length);
        // 按id去重，保留首次出现的数据
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject data : allDatas) {
            if (ids.add(data.getLong("id"))) {
                realDatas.add(data);
            }
        }
        return realDatas;
    }

    /**
     * 实体录入或合计过程查询非叶子主体时，补充查询其子级主体的过程数据及本主体合并数据集（DADJ/DEJE）的数据
     */
    private DynamicObject[] getChildAllProcessData(EdQueryComInfo edQueryComInfo, String selectCols, String extendEntity) {
        // Expects the dim filter to hold at least one value each for process, audit trail and
        // entity; only the first value of each is used here.
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
        String[] atValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());
        String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());

        // The entity member is looked up by its combined number. For example, parent "P01" and org
        // "C01" give "P01_C01".
        String orgNumber;
        // 组合上级主体编码与当前主体编码
        if (edQueryComInfo.getParentOrg() != null) {
            orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
        } else {
            // Without an explicit parent org, the parent's base number comes from the org tree of
            // the model.
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(
                    edQueryComInfo.getModelNum(), orgValue[0]);
            orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
        }
        IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.ENTITY.getNumber(), orgNumber);
        DynamicObject[] childAllBPDatas = null;
        // Since && binds tighter than ||, this holds for a non-leaf entity in either of two cases.
        // The first is process EIRpt or IRpt with audit trail EntityInput. The second is process
        // ERpt or Rpt with audit trail ATTotal.
        if (("EIRpt".equals(processValue[0]) || "IRpt".equals(processValue[0])) && "EntityInput".equals(
                atValue[0]) && !entity.isLeaf() || ("ERpt".equals(processValue[0]) || "Rpt".equals(
                processValue[0])) && "ATTotal".equals(atValue[0]) && !entity.isLeaf()){// 实体录入合计时
            // 需查询子级主体的数据，id重复时仅保留一条
            Map<String, String[]> dimFilter2AllBp = new HashMap<>(dimFilter);
            // 查询子级主体数据时，bp为CCTotal，at为AuditTrail，且排除实体录入过程
            String[] bps = {"CCTotal"};
            // A copy of the caller's map is changed here, so the caller's own entries are left as
            // they were.
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), bps);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // With isIncludeSelfOrg false, setFilter drops EIRpt/IRpt from the process list and
            // removes the entity and its combined number from the org list, leaving only merging
            // child orgs.
            QFilter childAllBPFilter = setFilter(edQueryComInfo, false, false);
            childAllBPDatas = BusinessDataServiceHelper.load(extendEntity, selectCols, new QFilter[]{childAllBPFilter});
            // 查询本主体合并数据集时，bp为DADJ、DEJE，at为AuditTrail
            String[] mergeBPs = {"DADJ", "DEJE"};
            // setFilter has rewritten this copy's process, audit trail and entity entries. All
            // three are set again here so the second query starts from DADJ/DEJE, AuditTrail and
            // the original org value.
            dimFilter2AllBp.put(DimTypesEnum.PROCESS.getNumber(), mergeBPs);
            dimFilter2AllBp.put(DimTypesEnum.ENTITY.getNumber(), orgValue);
            dimFilter2AllBp.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[]{"AuditTrail"});
            edQueryComInfo.setDimFilter(dimFilter2AllBp);
            // isOnlySelf true limits the entity filter to the org and its combined number, so this
            // load returns the entity's own DADJ/DEJE rows.
            childAllBPFilter = setFilter(edQueryComInfo, true, true);
            DynamicObject[] allMergeBpDatas = BusinessDataServiceHelper.load(extendEntity, selectCols, new QFilter[]{childAllBPFilter});
            if (allMergeBpDatas != null && allMergeBpDatas.length > 0){
                // The DADJ/DEJE rows go first, so during de-duplication they win over child rows
                // that have the same id.
                DynamicObject[] allDatas = new DynamicObject[childAllBPDatas.length + allMergeBpDatas.length];
                System.arraycopy(allMergeBpDatas, 0, allDatas, 0, allMergeBpDatas.length);
                System.arraycopy(childAllBPDatas, 0, allDatas, allMergeBpDatas.length, childAllBPDatas.length);
                childAllBPDatas = allDatas;
            }
        }

        // Puts the caller's original map back, since the calls above replaced it with the working
        // copy.
        edQueryComInfo.setDimFilter(dimFilter);
        return childAllBPDatas;

    }

    /**
     * Builds the query filter: model number and data model first, then an "in" condition for each
     * mapped column filter and each mapped dimension filter. The dim filter map is widened in
     * place before the conditions are added.
     */
    private QFilter setFilter(EdQueryComInfo edQueryComInfo, boolean isIncludeSelfOrg, boolean isOnlySelf) {
        QFilter qFilter = new QFilter("modelnumber", "=", edQueryComInfo.getShowNumber()).and("datamodel",
                "=", edQueryComInfo.getDatamodel());

        Map<String, Object[]> filter = edQueryComInfo.getFilter();
        Map<String, String[]> dimFilter = edQueryComInfo.getDimFilter();
        Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(
               filter.keySet().toArray(new String[0]));
        Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(
               dimFilter.keySet().toArray(new String[0]));

        // 将过程和审计线索展开为其所有叠加子级成员
        resetFilterByProcessAndAuditTrail(dimFilter, fieldMappedForDims, edQueryComInfo);
        // 不包含本主体时，排除实体录入过程
        if (!isIncludeSelfOrg) {
            // Only reached for child-org queries; the entity-input processes are removed from the
            // already expanded process list.
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            // 过滤掉实体录入的过程
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), Arrays.stream(processValue).filter(
                    c -> !"EIRpt".equals(c) && !"IRpt".equals(c)).collect(Collectors.toList()).toArray(new String[0]));
        }

        // Must follow resetFilterByProcessAndAuditTrail, because isCCTotalTree reads originalMap,
        // which that call fills.
        resetOrgFilter(dimFilter, fieldMappedForDims, edQueryComInfo, isIncludeSelfOrg, isOnlySelf);

        // Each column filter key is mapped to its stored field name, and the values become an "in"
        // list on that field.
        if (fieldMappedForCols.size() != 0) {
            filter.forEach((dimNumber, filterValue) -> {
                String mapped = fieldMappedForCols.get(dimNumber);
                qFilter.and(mapped, "in", filterValue);
            });
        }
        // By now the entity key has been remapped to the "org" field by resetOrgFilter.
        if (fieldMappedForDims.size() != 0) {
            dimFilter.forEach((dimNumber, filterValue) -> {
                String mapped = fieldMappedForDims.get(dimNumber);
                qFilter.and(mapped, "in", filterValue);
            });
        }
        return qFilter;
    }

    /**
     * Replaces the entity filter values and maps the entity dimension onto the "org" field. The
     * org and its combined number are used unless the process lies under CCTotal and the entity is
     * a non-leaf that takes part in merging. In that case the full set of merging child orgs is
     * used.
     */
    private void resetOrgFilter(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo,
                                boolean isIncludeSelfOrg, boolean isOnlySelf) {
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            fieldMappedForDims.put(DimTypesEnum.ENTITY.getNumber(), "org");

            String[] orgValue = dimFilter.get(DimTypesEnum.ENTITY.getNumber());
            String orgNumber;
            // 组合上级主体编码与当前主体编码
            if (edQueryComInfo.getParentOrg() != null) {
                orgNumber = edQueryComInfo.getParentOrg() + "_" + orgValue[0];
            } else {
                String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(
                        edQueryComInfo.getModelNum(), orgValue[0]);
                orgNumber = parentOrgBaseNumber + "_" + orgValue[0];
            }
            if (isCCTotalTree(edQueryComInfo)) {
                // 非叶子主体参与合并时，查询其所有参与合并的子级主体
                IDNumberTreeNode entity = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                        DimTypesEnum.ENTITY.getNumber(), orgNumber);

                // Participation is read from the group object's "isparticipmerge" value, compared
                // with the string "true".
                if (!entity.isLeaf() && Boolean.TRUE.toString().equals(edQueryComInfo.getGroupObject().getString("isparticipmerge"))) {
                    if (!isOnlySelf) {
                        // The set holds the org itself plus each descendant's number and its
                        // "parent_child" combined number, minus orgs excluded from merging.
                        Set<String> allOrgNums = getAllChildMergeOrg(edQueryComInfo, orgValue[0], entity);
                        if (!isIncludeSelfOrg) {
                            // Both forms of the entity's own number are removed, so only child
                            // orgs remain. For example, {"C01", "P01_C01", "X", "C01_X"} becomes
                            // {"X", "C01_X"}.
                            allOrgNums.remove(orgValue[0]);
                            // 同时排除本主体的组合编码
                            allOrgNums.remove(orgNumber);
                        }
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), allOrgNums.toArray(new String[0]));
                    } else {
                        dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                    }
                } else {
                    dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
                }
            } else {
                dimFilter.put(DimTypesEnum.ENTITY.getNumber(), new String[]{orgValue[0], orgNumber});
            }
        }
    }

    /**
     * Reads the first scenario, year and period values from the dim filter to ask
     * MergeControlHelper which orgs under this entity do not merge, then removes them from the
     * full descendant set.
     */
    private Set<String> getAllChildMergeOrg(EdQueryComInfo edQueryComInfo, String orgNum, IDNumberTreeNode entity) {
        IDNumberTreeNode scenario = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.SCENARIO.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.SCENARIO.getNumber())[0]);
        IDNumberTreeNode year = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.YEAR.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.YEAR.getNumber())[0]);
        IDNumberTreeNode period = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.PERIOD.getNumber(), edQueryComInfo.getDimFilter().get(DimTypesEnum.PERIOD.getNumber())[0]);
        Set<String> notMergeSet = MergeControlHelper.getNoMergeOrgWithChildrenByNumber(edQueryComInfo.getModelId(),
                scenario.getId(), year.getId(), period.getId(), entity.getLongNumber());
        Set<String> allOrgNums = Sets.newHashSet((orgNum));
        // Each descendant adds both its own number and its number prefixed by its direct parent. A
        // child "X" under "C01" adds "X" and "C01_X".
        getAllOrgNums(entity.getAllChildren(), allOrgNums);
        allOrgNums.removeAll(notMergeSet);
        return allOrgNums;
    }

    /**
     * True when the requested (unexpanded) process is CCTotal or one of its descendants. ERAdj and
     * RAdj are excluded from this test.
     */
    private boolean isCCTotalTree(EdQueryComInfo edQueryComInfo) {
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.PROCESS.getNumber(), "CCTotal");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());
        numbers.add("CCTotal");
        // 排除调整过程
        numbers.remove("ERAdj");
        numbers.remove("RAdj");

        return numbers.contains(process[0]);
    }

    /**
     * True when the requested process is a descendant of CT; CT itself is not added to the list.
     */
    private boolean isCTTree(EdQueryComInfo edQueryComInfo) {
        String[] process = originalMap.get(DimTypesEnum.PROCESS.getNumber());
        IDNumberTreeNode processNode = MemberReader.findMemberByNumber(edQueryComInfo.getModelNum(),
                DimTypesEnum.PROCESS.getNumber(), "CT");
        List<String> numbers = processNode.getAllChildren().stream().map(p -> p.getNumber()).collect(Collectors.toList());

        return numbers.contains(process[0]);
    }

    private void getAllOrgNums(List<IDNumberTreeNode> allChildrens, Set<String> allOrgNums) {
        for(IDNumberTreeNode idNumberTreeNode : allChildrens){
            String parentNumber = idNumberTreeNode.getParent().getNumber();
            String number = idNumberTreeNode.getNumber();
            allOrgNums.add(number);
            allOrgNums.add(parentNumber + "_" + number);
        }
    }

    /**
     * Runs only when an entity dimension is mapped. The process filter becomes the switched
     * process plus its ADD descendants, together with the original values. The audit-trail filter
     * becomes the ADD members under its first value.
     */
    private void resetFilterByProcessAndAuditTrail(Map<String, String[]> dimFilter, Map<String, String> fieldMappedForDims, EdQueryComInfo edQueryComInfo) {
        if (fieldMappedForDims.containsKey(DimTypesEnum.ENTITY.getNumber())) {
            // 将过程展开为转换后过程及其所有叠加子级
            String[] processValue = dimFilter.get(DimTypesEnum.PROCESS.getNumber());
            // For example, ERpt is switched to Rpt, so a filter of {"ERpt"} becomes Rpt's ADD
            // members plus "ERpt" itself.
            String switchProcess = getSwitchProcess(processValue[0]);
            String[] auditTrailValue = dimFilter.get(DimTypesEnum.AUDITTRIAL.getNumber());

            Set<String> allProcessNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
                    DimTypesEnum.PROCESS.getNumber(), switchProcess);
            // 其他维度不变，process维度的值换为原过程及转换后过程下所有叠加子级
            originalMap.put(DimTypesEnum.PROCESS.getNumber(), processValue);
            for (String bp : processValue) {
                allProcessNumbers.add(bp);
            }
            dimFilter.put(DimTypesEnum.PROCESS.getNumber(), allProcessNumbers.toArray(new String[0]));

            // Unlike the process, the original audit-trail value is kept only if it is itself an
            // ADD member.
            Set<String> allAudittrialNumbers = getAllAddChildrenNumbers(edQueryComInfo.getModelNum(),
                    DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue[0]);
            originalMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailValue);
            dimFilter.put(DimTypesEnum.AUDITTRIAL.getNumber(), allAudittrialNumbers.toArray(new String[0]));
        }
    }

    /**
     * Builds the select list: "id" and "sid" always, then the stored field of each selected
     * dimension and each selected extension column, joined by commas.
     */
    private String getSelectCols(EdQueryComInfo edQueryComInfo) {
        StringJoiner stringJoiner = new StringJoiner(",");
        stringJoiner.add("id").add("sid");
        String[] dimselects = edQueryComInfo.getDimselects();

        if (dimselects != null) {
            Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
            Arrays.stream(dimselects).forEach(dimSelect -> stringJoiner.add(fieldMappedForDims.get(dimSelect)));
        }

        String[] extselects = edQueryComInfo.getExtselects();

        if (extselects != null) {
            Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
            Arrays.stream(extselects).forEach(extSelect -> stringJoiner.add(fieldMappedForCols.get(extSelect)));
        }
        return stringJoiner.toString();
    }

    /**
     * Returns a new array sorted by ascending id; a null or empty input is returned unchanged.
     */
    private DynamicObject[] orderRowById(DynamicObject[] mergeRows) {
        DynamicObject[] orderRows = mergeRows;
        if (mergeRows == null || mergeRows.length == 0) {
            return orderRows;
        }
        orderRows = Arrays.stream(mergeRows).sorted(Comparator.comparing(d -> d.getLong("id"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
        return orderRows;
    }

    /**
     * Builds one EDRow per record, adding values in the order of the metadata columns, and sets
     * each row's primary key from the record id.
     */
    private EDRow[] fillRows(DynamicObject[] dynamicObjects, EdQueryComInfo edCommandInfo) {
        if (dynamicObjects.length == 0) {
            return new EDRow[0];
        }
        EDRow[] rows = new EDRow[dynamicObjects.length];

        String[] extselects = edCommandInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        if (extselects != null) {
            fieldMappedForCols = edCommandInfo.getFieldMappedForCols(extselects);
        }

        String[] dimselects = edCommandInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edCommandInfo.getFieldMappedForDims(dimselects);
        }

        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dynamicObject = dynamicObjects[i];
            EDRow row = new EDRow(metaData);

            List<EDColumn> colMetaDatas = metaData.getColMetaDatas();
            for (EDColumn edColumn : colMetaDatas) {
                // A column is resolved first against the extension-column mapping; an empty or
                // missing result falls back to the dimension mapping.
                String dimNumber = edColumn.getMdName();
                String mapped = null;
                if (fieldMappedForCols != null) {
                    mapped = fieldMappedForCols.get(dimNumber);
                }
                if (StringUtils.isEmpty(mapped) && fieldMappedForDims != null) {
                    mapped = fieldMappedForDims.get(dimNumber);
                }
                // Columns that map to no stored field add no value to the row.
                if (mapped == null) {
                    continue;
                }
                Object v = dynamicObject.get(mapped);
                // Date values are converted with DateTimeUtils.convertToOADate; all other values
                // are added as read.
                if(v instanceof Date) {
                    row.addValue(DateTimeUtils.convertToOADate(dynamicObject.getDate(mapped)));
                } else {
                    row.addValue(v);
                }
            }
            row.setPkId(dynamicObject.getLong("id"));
            rows[i] = row;
        }

        return rows;
    }

    /**
     * Collapses each group of rows with equal non-numeric values into its first row. Every
     * selected column whose field name contains "numext" is summed into that row, with null
     * counted as 0.00. For example, values 10, null and 5 leave 15 on the first row. The first
     * record is changed in place.
     */
    private DynamicObject[] mergeRow(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        // 按非数值字段分组，同组数据的数值字段累加到第一行
        Map<String, List<DynamicObject>> groupByNonNumMap = groupByNonNumFields(querys, edQueryComInfo);
        String[] extselects = edQueryComInfo.getExtselects();

        Map<String, String> fieldMappedForCols = new HashMap<String, String>(1);
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }
        int count = 0;
        // One output slot per group, so the result is never longer than the input.
        DynamicObject[] results= new DynamicObject[groupByNonNumMap.size()];
        for (Map.Entry<String, List<DynamicObject>> groupByNonNum : groupByNonNumMap.entrySet()) {
            List<DynamicObject> queryValues = groupByNonNum.getValue();
            for (int i = 1; i < queryValues.size(); i++) {
                for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    // Only extension columns are summed; dimension fields are part of the grouping
                    // key and are equal within a group.
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = queryValues.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : queryValues.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = queryValues.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : queryValues.get(i).getBigDecimal(fieldMapped.getValue());
                        queryValues.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            results[count++] = queryValues.get(0);
        }

        return results;
    }

    /**
     * 获取成员本身及其所有子级中汇总方式为加的成员编码
     */
    private Set<String> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
        // Collects, as numbers, each node returned by getAllChildren whose aggregation is ADD,
        // plus the member itself if it is ADD. A descendant is kept on its own ADD flag even when
        // its parent is not ADD.
        IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
        List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
        Set<String> numbers = Sets.newHashSet();
        for (IDNumberTreeNode idNumberTreeNode : allChildren) {
            if (AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt())) {
                numbers.add(idNumberTreeNode.getNumber());
            }
        }
        if (AggOprtEnum.ADD.name.equals(memberByNumber.getAggOprt())) {
            numbers.add(memberByNumber.getNumber());
        }
        return numbers;
    }

    /**
     * Same summing as mergeRow, but groups by the "sid" value instead of the non-numeric key,
     * keeping the first row of each sid with the numext fields added into it.
     */
    private DynamicObject[] groupBySid(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        if (querys.length == 0) {
            return querys;
        }
        // 按sid分组
        Map<Long, List<DynamicObject>> groupMap = Arrays.stream(querys).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getLong("sid")));
        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = new HashMap<>(1);
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        }
        DynamicObject[] dynamicObjects = new DynamicObject[groupMap.size()];
        int conut = 0;
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> value = entry.getValue();
            for (int i = 1; i < value.size(); i++) {
                for (Map.Entry<String, String> fieldMapped : fieldMappedForCols.entrySet()) {
                    if (fieldMapped.getValue().contains("numext")) {
                        BigDecimal firstRowValue = value.get(0).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : value.get(0).getBigDecimal(fieldMapped.getValue());
                        BigDecimal currectRowValue = value.get(i).getBigDecimal(fieldMapped.getValue()) == null ? new BigDecimal("0.00") : value.get(i).getBigDecimal(fieldMapped.getValue());
                        value.get(0).set(fieldMapped.getValue(), firstRowValue.add(currectRowValue));
                    }
                }
            }
            dynamicObjects[conut++] = value.get(0);
        }
        return dynamicObjects;
    }

    /**
     * Maps ERpt to Rpt, EIRpt to IRpt and ERAdj to RAdj; any other process is returned as given.
     */
    public static String getSwitchProcess(String process) {
        if (processByRpt.contains(process)) {
            switch (process) {
                case "ERpt":
                    return "Rpt";
                case "EIRpt":
                    return "IRpt";
                case "ERAdj":
                    return "RAdj";
                default:
                    return "Rpt";
            }
        } else {
            return process;
        }
    }

    /**
     * groupingBy on a sequential stream keeps rows in input order within each list, so the first
     * row of each group is the first matching row from query.
     */
    private Map<String, List<DynamicObject>> groupByNonNumFields(DynamicObject[] querys, EdQueryComInfo edQueryComInfo) {
        Map<String, List<DynamicObject>> groupByNonNumMap = Arrays.stream(querys).collect(
                Collectors.groupingBy(dynamicObject -> getNoNumFieldKeys(dynamicObject, edQueryComInfo)));
        return groupByNonNumMap;
    }

    /**
     * Builds the grouping key by appending values directly: non-numext extension columns, then all
     * selected dimension fields, then the model's unique-check fields. The mappings are looked up
     * again for every row.
     */
    private String getNoNumFieldKeys(DynamicObject dynamicObject, EdQueryComInfo edQueryComInfo) {
        StringBuilder keyBuilder = new StringBuilder();
        // 按照除去cols中类型为数值字段外的其他字段进行分组
        List<String> uniqueList = new ArrayList<>(getExtModelUniqueFields(edQueryComInfo));

        String[] extselects = edQueryComInfo.getExtselects();
        Map<String, String> fieldMappedForCols = null;
        Map<String, String> fieldMappedForUniqueCols = null;
        if (extselects != null) {
            fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extselects);
        } else {
            fieldMappedForCols = Maps.newHashMap();
        }

        String[] dimselects = edQueryComInfo.getDimselects();
        Map<String, String> fieldMappedForDims = null;
        if (dimselects != null) {
            fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimselects);
        } else {
            fieldMappedForDims = Maps.newHashMap();
        }
        // Unique-check fields that are also selected dimension numbers are dropped, since those
        // values are already in the key.
        uniqueList.removeAll(fieldMappedForDims.keySet());

        // 元数据列为数值字段不参与分组
        fieldMappedForCols.forEach((dimNum, mapped) -> {
            // Fields whose name contains "numext" are summed by mergeRow, so they are left out of
            // the key.
            if (!mapped.contains("numext")) {
                keyBuilder.append(dynamicObject.get(mapped));
            }
        });
        fieldMappedForDims.forEach((dimNum, mapped) -> keyBuilder.append(dynamicObject.get(mapped)));

        if (!uniqueList.isEmpty()) {
            // 唯一校验字段也参与分组
            fieldMappedForUniqueCols = edQueryComInfo.getFieldMappedForCols(uniqueList.toArray(new String[0]));
            // A unique-check field with no column mapping adds nothing to the key.
            fieldMappedForUniqueCols.forEach((dimNum, mapped) -> {
                if (mapped != null) {
                    keyBuilder.append(dynamicObject.get(mapped));
                }
            });
        }
        return keyBuilder.toString();
    }

    /**
     * Returns the numbers of the extension model's fields flagged for unique check, caching the
     * list per thread under "edqs" plus the model id plus the data model.
     */
    private List<String> getExtModelUniqueFields(EdQueryComInfo edQueryComInfo) {
        // 查询维度所在扩展模型里的唯一校验字段，用作分组字段
        return (List<String>) ThreadCache.get("edqs" + edQueryComInfo.getModelId() + edQueryComInfo.getDatamodel(), () -> {
            // The extension model is matched by number equal to the data model and by model id.
            QFilter extModelFileter = new QFilter("number", "=", edQueryComInfo.getDatamodel());
            extModelFileter.and(new QFilter("model", "=", edQueryComInfo.getModelId()));
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_extendsmodel", "id", new QFilter[]{extModelFileter});
            // The id is read from the single result, so a matching bcm_extendsmodel record has to
            // exist.
            ExtendsModel extModel = new ExtendsModel(dy.getLong("id"));
            List<FieldEntry> fieldList = extModel.getFieldEntry();
            return fieldList.stream().filter(f -> f.getUniqueCheck()).map(f -> f.getNumber()).collect(Collectors.toList());
        });
    }
}
