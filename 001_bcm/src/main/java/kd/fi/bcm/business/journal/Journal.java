/*
 * Turns script calls into adjustment journals: one head record (bcm_rptadjust) holding entry rows
 * (bcm_rptadjustdata) whose members and amounts are written into the multidimensional cube. The
 * constructor checks the current process and loads the model's dimension order, which every member
 * list in the class follows. Callers must call open before any insert, since each entry row is
 * tied to the head that open last selected. Optionally clear first, which deletes rows made
 * earlier by rules and remembers their cells. submit then saves the heads and rows, writes nulls
 * to remembered cells that got no new row, and syncs the journals to the cube.
 */
package kd.fi.bcm.business.journal;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.metadata.StringMetadataBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.adjust.util.AdjustConvertUtil;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.MDResultSetMetaData;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.CheckConstant;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustDataSortRuleEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.CartesianUtil;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.ComputingContext;
import kd.fi.bcm.computing.ScriptAnalyzeException;
import kd.fi.bcm.computing.util.RuleExecuteServiceHelper;

import org.mozilla.javascript.WrappedException;

/**
 * Keeps state across calls, so a single instance serves one computing context and one
 * clear/open/insert/submit run.
 */
public class Journal {

    /**
     * Supplies the scope items (scenario, year, period, entity, process, currency and so on), the
     * runtime scope and rounding used throughout.
     */
    private ComputingContext ctx;
    /**
     * Id of the head chosen by the latest open; every entry row added afterwards points to it
     * through its adjust field.
     */
    private String currentid;
    /**
     * Audit trail code from the latest open, reused for each entry row and as the audit trail
     * member when a target omits that dimension.
     */
    private String auditnumber;
    /**
     * Copied into the head's journaltype, where 0 (the default) is stored as 1.
     */
    private int journalType;
    /**
     * Audit trail node resolved in open, whose id fills the audit trail line of the common
     * dimension entry.
     */
    private IDNumberTreeNode auditNode;

    /**
     * Entry rows built by addEntryRows in insert order; doSubmit renumbers and saves them all at
     * once.
     */
    private List<DynamicObject> entryRows = new ArrayList<>(10);
    /**
     * Ids of heads that received at least one entry row; only these heads are saved and synced.
     */
    private Set<String> insertHead = new HashSet<>(16);
    /**
     * Heads opened in this run, keyed by the generated journal code, so reopening a code not yet
     * in the database reuses the same object and id.
     */
    private Map<String, DynamicObject> heads = new HashMap<>(16);
    /**
     * Dimension number to dimension id for the model; its keys also serve as the set of valid full
     * dimension numbers.
     */
    private Map<String, Long> mapped = new HashMap<>(16);
    /**
     * Dimension numbers ordered by dseq; every member list and cube key in this class uses this
     * order.
     */
    private List<String> allDim = new ArrayList<>(16);
    /**
     * Holds both directions for non-system dimensions: column name to dimension number and
     * dimension number to column name.
     */
    private Map<String, String> fieldMapped = new HashMap<>(16);
    private Map<String, String> dimnumToFormMapper = new HashMap<>(16);

    /**
     * Dimension short number to full number, letting callers write either form in "dim@member"
     * strings.
     */
    private Map<String, String> shortNumberMap = new HashMap<>(16);
    private String measures = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * Collects every cell set by the insert methods, keyed by members in allDim order with the
     * money measure.
     */
    private CellSet cellSets;
    /**
     * Built only in doSubmit, holding the cells to overwrite with null.
     */
    private CellSet clearCellSets;
    /**
     * Cube keys of rows deleted by doClear; doSubmit drops every key a new row reproduces and
     * clears the rest.
     */
    private Set<MembersKey> clearMemberKeySet;
    /**
     * Process numbers allowed to generate journals by rule, filled by checkProcess.
     */
    private Set<String> process = new HashSet<>(16);
    /**
     * Processes whose head entity and merge entity are the parent of the scope entity instead of
     * the entity itself (see getEntryId).
     */
    private Set<String> parentEntityProcess = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));

    /**
     * Kept as 0 until the constructor resolves the model number of the context.
     */
    private long modelId = 0;

    /**
     * Per head id, how many entry rows were added; doSubmit uses the count's digit width to pad
     * dseq.
     */
    private Map<String, Integer> headId2EntryCount = new HashMap<>();
    /**
     * Per head id, the largest group number passed to insert; its digit width pads the groupnum
     * suffix.
     */
    private Map<String, Integer> headId2GroupCount = new HashMap<>();

    public Journal() {

    }

    /**
     * The order is required: checkProcess filters on modelId, and the CellSet needs allDim, which
     * getAllDimNumberIdMapped fills. The constructor throws when the scope process is not
     * rule-enabled.
     */
    public Journal(ComputingContext ctx) {
        this.ctx = ctx;
        this.modelId = MemberReader.findModelIdByNum(ctx.getOutline().getModelNum());
        checkProcess();
        getAllDimNumberIdMapped();
        cellSets = new CellSet(allDim.toArray(new String[allDim.size()]),
                new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
        clearMemberKeySet = new HashSet<>(16);
    }

    /**
     * Joins the lower-cased query field names in dimension order, e.g. fields [scenario, year, f1]
     * gives "scenario,year,f1"; the last character cut is the trailing comma, so at least one
     * dimension is assumed.
     */
    private String getSelector() {
        StringBuilder selector = new StringBuilder();
        for (String dim : fields) {
            selector.append(dim.toLowerCase(Locale.ENGLISH)).append(",");
        }
        return selector.substring(0, selector.length() - 1);
    }

    public int getJournalType() {
        return journalType;
    }

    public void setJournalType(int journalType) {
        this.journalType = journalType;
    }

    // 删除当前范围内由业务规则生成的分录，并记录需要清空的多维数据
    private void doClear(ComputingContext ctx) {
        // Each scope pair carries the member id in p1 and the member number in p2; the id is used
        // for database filters.
        Long scenario = ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1;
        Long year = ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1;
        Long period = ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1;
        Long entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1;
        Long process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p1;
        String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;

        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("scenario", "=", scenario);
        qFilter.and("year", "=", year);
        qFilter.and("period", "=", period);
        // Matches rows on the full scope except entity, which is added below and may cover several
        // ids.
        qFilter.and("process", "=", process);

        // ERAdj/RAdj 下同时包含同编码实体及其共享成员
        if ("ERAdj".equals(processNumber) || "RAdj".equals(processNumber)) {
            // Starts with the scope entity id, then adds the id found by number when it differs,
            // plus each shared node of that member, so rows saved under any copy of the entity are
            // removed.
            List<Long> ids = new LinkedList<>();
            ids.add(entity);
            String entityNum = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p2;
            IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getOutline().getModelNum(),
                    PresetConstant.ENTITY_DIM, entityNum);
            if (node != IDNumberTreeNode.NotFoundTreeNode) {
                if (!node.getId().equals(entity)) {
                    ids.add(node.getId());
                }
                if (node.getShareNodes() != null) {
                    node.getShareNodes().forEach(s -> ids.add(s.getId()));
                }
            }

            qFilter.and("entity", "in", ids);
        }
        else {
            qFilter.and("entity", "=", entity);
        }
        // Source "8" is the value addEntryRows writes, so only rows created by this rule path are
        // deleted and manual rows stay.
        qFilter.and("entrysource", "=", "8");
        DynamicObjectCollection adjustdatas = QueryServiceHelper.query("bcm_rptadjustdata",
                "adjust," + getSelector(), qFilter.toArray());
        if (adjustdatas != null && adjustdatas.size() > 0) {
            Set<Long> pks = new HashSet<>(10);
            // 删除分录行
            for (DynamicObject adjustdata : adjustdatas) {
                // Duplicate head ids collapse in the set, giving one delete for each head.
                pks.add(adjustdata.getLong("adjust"));
            }
            // One id-to-node map per dimension, loaded once, so genMembersKey can turn each stored
            // member id into its number without further lookups.
            Map<String, Map<Long, IDNumberTreeNode>> dimMap = new HashMap<>(16);
            for (String dim : allDim) {
                dimMap.put(dim, MemberReader.getAllNodeFromCache(MemberReader.getEntityNumberByDim(
                        ctx.getOutline().getModelNum(), dim), ctx.getOutline().getModelNum()));
            }
            // Remembers the cube cell of every deleted row; doSubmit later nulls the cells that no
            // new row writes again.
            for (DynamicObject dyna : adjustdatas) {
                clearMemberKeySet
                        .add(new MembersKey(genMembersKey(dyna, dimMap), StringMetadataBuilder.INSTANCE));
            }
            // Rows are deleted before their heads, and a head goes only if it owned at least one
            // rule-generated row in scope.
            BusinessDataWriter.delete("bcm_rptadjustdata",
                    new QFilter[] { new QFilter("adjust", "in", pks) });
            BusinessDataWriter.delete("bcm_rptadjust", new QFilter[] { new QFilter("id", "in", pks) });
        }
    }

    /**
     * Position of the process dimension in allDim, or -1 when the model has none; set by
     * getAllDimNumberIdMapped.
     */
    private int process_index = -1;
    private int entity_index = -1;

    /**
     * Builds a cube key in allDim order from a row's stored member ids, reading each column
     * through fields, which runs parallel to allDim. ERAdj becomes RAdj. For a process that
     * OrgRelaProcessMembPool treats as relational, the entity is replaced by the node's virtual
     * entity, so the key matches the cell the row is synced to.
     */
    private Object[] genMembersKey(DynamicObject dyna, Map<String, Map<Long, IDNumberTreeNode>> dimMap) {
        Object[] keys = new Object[fields.size()];
        int i = 0;
        IDNumberTreeNode process = null;
        IDNumberTreeNode entity = null;
        for (String dim : fields) {
            // Throws NullPointerException if a stored id is missing from the cached member tree.
            keys[i] = dimMap.get(allDim.get(i)).get(dyna.getLong(dim)).getNumber();
            if (i == entity_index) {
                entity = dimMap.get(allDim.get(i)).get(dyna.getLong(dim));
            }
            else if (i == process_index) {
                if ("ERAdj".equals(keys[i])) {
                    keys[i] = "RAdj";
                }
                process = dimMap.get(allDim.get(i)).get(dyna.getLong(dim));
            }
            i++;
        }
        if (process != null && OrgRelaProcessMembPool.isRelaProcess(process.getNumber()) && entity != null) {
            keys[entity_index] = entity.getVirtualEntity();
        }
        return keys;
    }

    /**
     * Call before open and insert so the regenerated rows can rescue their cells from clearing in
     * doSubmit.
     */
    public void clear(ComputingContext ctx) {
        doClear(ctx);
    }

    /**
     * Resolves the journal code, checks the audit trail and catalog, and loads, reuses or creates
     * the head. Unknown audit trail or catalog codes throw before any state changes.
     */
    public void open(String jlCode, String jlName, String atCode, String templateCode, String jlDesc) {
        if (ctx == null) {
            throw new RuntimeException("Journal Object should contain Context(ctx)");
        }

        // The number stored on the head is the generated code, not jlCode itself, and it also keys
        // the heads map.
        String tempJLCode = dealJlCodeParam(jlCode);
        auditNode = checkAuditTrail(atCode);
        checkAdjCatalog(templateCode);
        DynamicObject head = getAdjEntryByNumber(tempJLCode, atCode, templateCode, jlName, jlDesc);
        currentid = head.getString("id");
        auditnumber = atCode;
        heads.put(tempJLCode, head);
    }

    /**
     * Computes amount × factor and writes one entry row per member combination. E.g. Integer 3
     * with factor -1.0 gives -3.0, and a member list of one account and two data sorts gives two
     * rows with seq 1 and 2. Other Number types go through their string form as is.
     */
    public void insert(Number srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {
        BigDecimal src = null;
        if (srcDims instanceof Integer) {
            src = BigDecimal.valueOf(((Integer) srcDims).intValue() * tarFactor.doubleValue());
        }
        else if (srcDims instanceof Double) {
            // Double and BigDecimal inputs are multiplied in BigDecimal instead of as doubles.
            BigDecimal tar = BigDecimal.valueOf(((Double) srcDims).doubleValue());
            BigDecimal factor = BigDecimal.valueOf(tarFactor.doubleValue());
            src = tar.multiply(factor);
        }
        else if (srcDims instanceof BigDecimal) {
            BigDecimal tar = (BigDecimal) srcDims;
            BigDecimal factor = BigDecimal.valueOf(tarFactor.doubleValue());
            src = tar.multiply(factor);
        }
        else if (srcDims instanceof Long) {
            src = BigDecimal.valueOf(((Long) srcDims).longValue() * tarFactor.doubleValue());
        }
        else {
            src = new BigDecimal(srcDims.toString());
        }

        // One member list per dimension in allDim order; the cartesian product yields each full
        // cell address.
        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<>();

        CartesianUtil.descartes(memberList, result, 0, new ArrayList<String>(10));

        // A null or empty group number means group 1; any other value must parse as an integer.
        // The largest number seen per head sets the zero padding in doSubmit, e.g. max 12 turns G3
        // into G03.
        int gNumber = StringUtils.isEmpty(groupNumber) ? 1 : Integer.parseInt(groupNumber);
        headId2GroupCount.putIfAbsent(currentid, gNumber);
        headId2GroupCount.put(currentid, Integer.max(headId2GroupCount.get(currentid), gNumber));
        int seq = 1;
        for (List<String> lis : result) {
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, src);
            addEntryRows(lis, src, summary, seq++, String.valueOf(gNumber));
        }
    }

    /**
     * Copies existing cube data: every cell matching the source filters is read, its target
     * dimensions are replaced, and the value times the factor becomes a new row. A null source
     * only writes null cells through the three-argument insert, and a blank source throws.
     */
    public void insert(String srcDims, String tarDims, Double tarFactor, String summary, String groupNumber) {
        if (null == srcDims) {
            insert(tarDims, tarFactor, summary);
            return;
        }
        if (srcDims.trim().length() != 0) {
            Map<String, String> srcMap = dealSrcStr(srcDims);
            Map<String, String> tarMap = dealTarStr(tarDims);
            // Source members take precedence; other dimensions fall back to the scope member, and
            // dimensions in neither stay unfiltered.
            Map<String, String> commonMap = getCommonDimensionMap(srcMap);
            String process = commonMap.get(SysDimensionEnum.Process.getNumber());
            String entity = commonMap.get(SysDimensionEnum.Entity.getNumber());
            // Outside special processes an entity written as "A_B" is filtered as "B", e.g.
            // "P01_E02" becomes "E02"; an entity with no underscore is unchanged.
            if (!TransMemberUtil.isSpecialEntity(process)) {
                String p_s[] = entity.split("_");
                if (p_s.length > 1) {
                    commonMap.put(SysDimensionEnum.Entity.getNumber(), p_s[1]);
                }
            }
            MDResultSet mdResultSet = getOlapDatas(commonMap);

            // Maps each dimension to its column in the result, since column order in the result
            // set is not assumed to match allDim.
            Map<String, Integer> allDimIndex = new HashMap<String, Integer>(mapped.size());
            MDResultSetMetaData md = mdResultSet.getMetaData();
            for (String dim : mapped.keySet()) {
                allDimIndex.put(dim, md.getColIndex(dim));
            }

            mdResultSet.beforeFirst();
            int seq = 1;
            while (mdResultSet.next()) {
                Row row = mdResultSet.getRow();
                List<String> members = new LinkedList<>();
                // Target members replace the source members dimension by dimension; the rest keep
                // the member of the row read.
                for (String dim : allDim) {
                    String memberNum = row.getValue(allDimIndex.get(dim)).toString();
                    if (tarMap.get(dim) != null) {
                        members.add(tarMap.get(dim));
                        continue;
                    }
                    members.add(memberNum);
                }
                // Row values keep the group number as passed, and unlike the Number overload they
                // do not update headId2GroupCount.
                BigDecimal val = row.getBigDecimal(measures);
                BigDecimal value = val.multiply(BigDecimal.valueOf(tarFactor));
                cellSets.set(members.toArray(new String[members.size()]), measures, value);
                addEntryRows(members, value, summary, seq++, groupNumber);
            }

        }
        else {
            throw new RuntimeException("dimension or member missed!!!");
        }
    }

    /**
     * Marks every combination from the target string with a null money value and creates no entry
     * row.
     */
    public void insert(String tarDims, Double tarFactor, String summary) {
        List<List<String>> memberList = dealTarDims(tarDims);
        List<List<String>> result = new LinkedList<>();
        CartesianUtil.descartes(memberList, result, 0, new ArrayList<String>(10));
        for (List<String> lis : result) {
            cellSets.set(lis.toArray(new String[allDim.size()]), measures, null);
        }
    }

    public void submit() {
        doSubmit();
    }

    /**
     * Saves the run's work in order: fills common and spread dimension lines on each head that got
     * rows, pads sequences and group numbers per head, clears the remembered cells no new row
     * covers, then saves and syncs. Heads with no rows are not saved.
     */
    public void doSubmit() {
        List<DynamicObject> insertHeads = new ArrayList<>(10);
        List<Long> pks = new ArrayList<>(10);

        // Both checks are needed: a head can be in insertHead only through a row, but entryRows
        // may be empty after clear alone.
        if (insertHead.size() > 0 && entryRows.size() > 0) {
            for (String headid : insertHead) {
                pks.add(Long.valueOf(headid));
            }

            // Only heads that gained rows are rebuilt; other opened heads are neither touched nor
            // saved.
            for (DynamicObject head : heads.values()) {
                String tempid = head.getString("id");
                if (insertHead.contains(tempid)) {
                    insertHeads.add(head);
                }
            }

            for (DynamicObject head : insertHeads) {
                DynamicObjectCollection commembentry = head.getDynamicObjectCollection("commembentry");
                insertCommonEntry(commembentry);
                DynamicObjectCollection spreadmembentry = head.getDynamicObjectCollection("spreadmembentry");
                insertSpreadMemEntry(spreadmembentry);
            }
        }

        Map<String, Map<Long, IDNumberTreeNode>> dimMap = new HashMap<>(16);
        for (String dim : allDim) {
            dimMap.put(dim, MemberReader.getAllNodeFromCache(
                    MemberReader.getEntityNumberByDim(ctx.getOutline().getModelNum(), dim), ctx.getOutline().getModelNum()));
        }

        // 单据头编码 序列
        Map<String, NumberFormat> map = new HashMap<>();
        Map<String, Integer> countMap = new HashMap<>();
        Map<String, NumberFormat> groupMap = new HashMap<>();
        // The pad width is the digit count of the head's row count, e.g. 120 rows gives width 3,
        // so rows get 001 to 120.
        headId2EntryCount.forEach((k, v) -> {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());// number的长度
            numberFormat.setGroupingUsed(false);
            map.put(k, numberFormat);
            countMap.put(k, 0);
        });

        headId2GroupCount.forEach((k, v) -> {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMinimumIntegerDigits(String.valueOf(v).length());// number的长度
            numberFormat.setGroupingUsed(false);
            groupMap.put(k, numberFormat);

        });

        // Numbering restarts per head and follows the order rows were added, replacing the
        // provisional dseq from addEntryRows.
        for (DynamicObject dyna : entryRows) {
            String adjust = dyna.getString("adjust");
            if (map.containsKey(adjust)) {
                int number = countMap.get(adjust) + 1;
                dyna.set("dseq", map.get(adjust).format(number));
                countMap.put(adjust, number);
            }
            if (groupMap.containsKey(adjust)) {
                String groupnum = dyna.getString("groupnum");
                // Only values of the form "G<digits>" are re-padded; addEntryRows always writes
                // the G prefix.
                if (groupnum.startsWith("G")) {
                    int number = Integer.parseInt(groupnum.substring(1));
                    dyna.set("groupnum", "G" + groupMap.get(adjust).format(number));
                }
            }
            // A new row on the same cell keeps that cell out of the clear batch, so it is
            // overwritten by the sync and not nulled.
            clearMemberKeySet.remove(new MembersKey(genMembersKey(dyna, dimMap), StringMetadataBuilder.INSTANCE));
        }

        // Cells left over had rule rows deleted by doClear and no replacement, so null is written
        // to them directly through an OLAP writer.
        if (clearMemberKeySet.size() > 0) {
            clearCellSets = new CellSet(allDim.toArray(new String[allDim.size()]),
                    new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
            clearMemberKeySet.forEach(k -> clearCellSets.set(k, null));
            SaveCommandInfo saveCommandInfo = new SaveCommandInfo();
            saveCommandInfo.setDimensions(allDim);
            saveCommandInfo.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
            OlapCommand olapCommand = new OlapCommand(
                    RuleExecuteServiceHelper.getOlapConnection(ctx.getOutline().getModelNum()), saveCommandInfo);
            try {
                try (OlapDataWriter writer = olapCommand.CreateWriter()) {
                    clearCellSets.Save(writer);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        if (!pks.isEmpty()) {
            // Sets display order across all heads by group then sequence before saving.
            AdjustConvertUtil.setAdjustDataShowSeqByMoreAdjust(entryRows, AdjustDataSortRuleEnum.GROUPSEQ_SORT);
            SaveServiceHelper.save(insertHeads.toArray(new DynamicObject[insertHeads.size()]));
            SaveServiceHelper.save(entryRows.toArray(new DynamicObject[entryRows.size()]));

            // The ignoreClear flag is set on the thread only around the sync call and removed
            // after, so the cube sync sees it for these journals only.
            ThreadCache.put("ignoreClear", true);
            // 确认状态，需要同步到多维度
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), pks, true, AdjustTypeEnum.ADJUST, false);
            ThreadCache.remove("ignoreClear");
        }
    }

    /**
     * Throws with the message that journals cannot be generated by rule outside an adjustment
     * process, unless the scope process number is in the rule-enabled set.
     */
    private void checkProcess() {
        process = getAdjProcess();
        String processNumber = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2;
        if (processNumber != null && process.contains(processNumber)) {
            return;
        }
        throw new RuntimeException(
                ResManager.loadKDString("非调整过程下，不能通过规则生成分录", "Journal_0", "fi-bcm-business", new Object[0]));
    }

    // 取支持业务规则的调整过程编码
    private Set<String> getAdjProcess() {
        // Rule-enabled processes are process members of this model with datasource "2" and
        // isbizrule true.
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("datasource", "=", "2");
        range.and("isbizrule", "=", true);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bcm_processmembertree",
                "number", range.toArray());
        return map.values().stream().map(value -> value.getString("number")).collect(Collectors.toSet());
    }

    // 获取头
    private DynamicObject getAdjEntryByNumber(String tempJLCode, String atCode, String templateCode, String jlName,
            String jlDesc) {
        // Looks up the head by generated code within the model; the long field list loads both
        // sub-entries, so they can be cleared and rebuilt in doSubmit.
        QFBuilder range = new QFBuilder("number", "=", tempJLCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_rptadjust",
                "id,name,number,model,scenario,year,period,process,audittrail,status,creator,createtime,modifier,modifytime,journaltype,balancetype,sourcetype,entity,"
                        + "bussnesstype,updatecycle,belongorg,inputmode,commembentry,commembentry.comdimension,commembentry.commembid,commembentry.seq,"
                        + "commembentry.comentitysign,spreadmembentry,spreadmembentry.spreaddimension,spreadmembentry.spreadmembid,spreadmembentry.seq,"
                        + "spreadmembentry.spreadentitysign,templatecatalog,description,checkrecord,entrysource,linkagelinksource",
                range.toArray());

        // Falls back to a head opened earlier in this run that is not yet saved.
        if (dyn == null) {
            dyn = heads.get(tempJLCode);
        }

        if (dyn == null) {
            dyn = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
            initHeadDynamic1(dyn, tempJLCode);
        }
        // Runs for new and existing heads alike, so reopening a saved journal overwrites its name,
        // status, scope and catalog with the current values.
        initHeadDynamic2(dyn, tempJLCode, atCode, templateCode, jlName, jlDesc);
        return dyn;
    }

    private void initHeadDynamic1(DynamicObject dyn, String number) {
        // A new global id is created up front because entry rows reference the head id before
        // anything is saved.
        dyn.set("id", GlobalIdUtil.genGlobalLongId());
        dyn.set("model", modelId);
        dyn.set("number", number);
        dyn.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("createtime", TimeServiceHelper.now());
    }

    private void initHeadDynamic2(DynamicObject dyn, String number, String audNumber, String templateCode,
            String jlName, String jlDesc) {
        dyn.set("name", jlName);// 日记账名称
        dyn.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);// 情景
        dyn.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);// 年度
        dyn.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);// 期间
        dyn.set("status", RptAdjustStatusEnum.AUDIT.status());// 状态
        dyn.set("audittrail", checkAuditTrail(audNumber).getId());// 调整审计线索
        dyn.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2);// 调整流程
        dyn.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dyn.set("modifytime", TimeServiceHelper.now());
        // A journalType of 0 means unset and is stored as 1.
        dyn.set("journaltype", journalType == 0 ? 1 : journalType);
        dyn.set("balancetype", 2);
        // getEntryId may give the parent entity, and that same id is written as both entity and
        // belongorg.
        Long entryId = getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()));
        dyn.set("entity", entryId);
        // 按照流程对应
        dyn.set("bussnesstype",
                AdjustBusinessTypeUtil
                        .getBusinessTypeByProcess(ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p2));
        dyn.set("updatecycle", "REQUIRED");
        dyn.set("belongorg", entryId);
        dyn.set("inputmode", "summoney");
        // 分录所属目录
        dyn.set("templatecatalog", checkAdjCatalog(templateCode).getPkValue());
        // 分录说明
        dyn.set("description", jlDesc);
        // 复核记录 默认0
        dyn.set("checkrecord", 0);
        // 联动来源
        dyn.set("linkagelinksource", 0);
        // 调整日志来源
        dyn.set("sourcetype", ElimRptAdjSourceTypeEnum.AUTO.getValue());
        dyn.set("entrysource", "0");
    }

    /**
     * A null or empty code means the "root" catalog; an unknown code throws.
     */
    private DynamicObject checkAdjCatalog(String templateCode) {
        // 判断是否存在
        if (StringUtils.isEmpty(templateCode)) {
            templateCode = "root";
        }
        QFBuilder range = new QFBuilder("number", "=", templateCode);
        range.and("model.number", "=", ctx.getOutline().getModelNum());
        DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_templatecatalog",
                range.toArray());
        if (dyn == null) {
            throw new RuntimeException("AdjCatalog number is error!!!");
        }
        return dyn;
    }

    /**
     * Resolves the audit trail member by number in the model; not found (null or id -1) throws a
     * script error that names the code.
     */
    private IDNumberTreeNode checkAuditTrail(String atCode) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum,
                DimEntityNumEnum.AUDITTRIAL.getNumber(), atCode);
        if (node == null || node.getId() == -1L) {
            throw new WrappedException(new ScriptAnalyzeException(String.format(
                    ResManager.loadKDString("不存在编码为%s的审计线索，请检查后重试", "Journal_2", "fi-bcm-business", new Object[0]),
                    atCode)));
        }
        return node;
    }

    /**
     * Returns jlCode unchanged unless the process is in one of two known groups. For
     * current-entity processes the code becomes R_JL_<process>_<entity>_<year without first two
     * chars><period without first three chars>_<jlCode>. For parent processes, or any process
     * whose parent is EJE, the entity part is prefixed with "<parent>_" unless the entity number
     * already starts with the parent number.
     */
    private String dealJlCodeParam(String jlCode) {
        String result = jlCode;
        Set<String> curProcess = new HashSet<>(Arrays.asList("RAdj", "ERAdj", "DEJE", "DADJ"));
        Set<String> parProcess = new HashSet<>(Arrays.asList("CCADJ", "EJE", "CADJ", "ADJ"));
        Pair<Long, String> process = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        Pair<Long, String> entity = ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber());
        String year = ctx.getRuntimeFy();
        String period = ctx.getRuntimePeriod();
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), process.p1);
        if (process == null) {
            throw new RuntimeException("Dimension Process is missing");
        }
        String processNum = process.p2;
        if (curProcess.contains(processNum)) {
            result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2),
                    period.substring(3), jlCode);
        }
        else if (parProcess.contains(processNum)
                || (processNode.getParent() != IDNumberTreeNode.NotFoundTreeNode
                        && "EJE".equals(processNode.getParent().getNumber()))) {
            // 如果是子流程，要带上父组织
            String parentEntity = queryMemberParentNumber(entity.p1);
            if (entity.p2.startsWith(parentEntity)) {
                result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, entity.p2, year.substring(2),
                        period.substring(3), jlCode);
            }
            else {
                result = String.format("R_JL_%s_%s_%s%s_%s", process.p2, parentEntity + "_" + entity.p2,
                        year.substring(2), period.substring(3), jlCode);
            }
        }
        return result;
    }

    /**
     * Loads the entity from the entity member tree by id and returns its parent's number; an id
     * that is not found throws NullPointerException.
     */
    private String queryMemberParentNumber(Long p1) {
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Long[] { p1 },
                "bcm_entitymembertree");
        return map.get(p1).getDynamicObject("parent").getString("number");
    }

    /**
     * Returns 0 when the node or its parent cannot be found.
     */
    private Long queryMemberParentId(Long p1) {
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, "bcm_entitymembertree", p1);
        if (node != null && node.getParent() != null) {
            return node.getParent().getId();
        }
        else {
            return 0L;
        }
    }

    /**
     * The parameter is the entity scope pair. The entity's own id is used unless the process is in
     * parentEntityProcess or is a child of EJE, in which case the parent entity id is used.
     */
    private Long getEntryId(Pair<Long, String> processPair) {
        Long entryId = 0L;
        Pair<Long, String> processDim = ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber());
        IDNumberTreeNode processNode = MemberReader.findProcessMemberById(ctx.getOutline().getModelNum(), processDim.p1);
        // 对于非调整过程和CCJE的 取调整实体
        if (!parentEntityProcess.contains(processDim.p2) && (processNode.getParent() == IDNumberTreeNode.NotFoundTreeNode
                || (!"EJE".equals(processNode.getParent().getNumber())))) {
            entryId = processPair.p1;
        }
        else {
            // 调整过程和CCJE取父实体
            entryId = queryMemberParentId(processPair.p1);
        }
        return entryId;
    }

    /**
     * Picks each dimension's members in a fixed priority: scope member, then the target string,
     * then the runtime scope filter for dimensions outside the common scope, then the audit trail
     * from open, and otherwise every leaf member of the dimension.
     */
    private List<List<String>> dealTarDims(String tarDims) {
        List<List<String>> memberList = new ArrayList<List<String>>(10);
        Map<String, String> memberMap = dealTarStr(tarDims);

        // 不在共通范围内的维度取运行范围中的成员，都没有时取明细成员
        Map<String, List<String>> notCommScopeInfo = new HashMap<>(16);
        // Filters named in the common scope are skipped because the scope member already wins for
        // them.
        ctx.getRuntimeScope(null).getFilters().forEach(d -> {
            if (!ctx.getScopeItems().containsKey(d.getName())) {
                notCommScopeInfo.put(d.getName(), d.getValues());
            }
        });

        allDim.forEach(dim -> {
            if (ctx.getScopeItems().containsKey(dim)) {
                memberList.add(new ArrayList<String>(Collections.singletonList(ctx.getScopeItems().get(dim).p2)));
            }
            else if (memberMap.containsKey(dim)) {
                memberList.add(new ArrayList<String>(Collections.singletonList(memberMap.get(dim))));
            }
            else if (notCommScopeInfo.containsKey(dim)) {
                memberList.add(new ArrayList<String>(notCommScopeInfo.get(dim)));
            }
            else if (SysDimensionEnum.AuditTrail.getNumber().equals(dim) && StringUtils.isNotEmpty(auditnumber)) {
                memberList.add(new ArrayList<String>(Collections.singletonList(auditnumber)));
            }
            else {
                List<String> members = getBaseMember(dim);
                memberList.add(members);
            }
        });

        return memberList;
    }

    /**
     * Leaves only, so an unmentioned dimension spreads over all its base members; an empty list
     * makes the cartesian product empty and no cell is written.
     */
    private List<String> getBaseMember(String dim) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        Collection<IDNumberTreeNode> nodes = MemberReader.getAllNodeByDimNum(dim, modelNum);
        List<String> numList = new ArrayList<String>(nodes.size());
        for (IDNumberTreeNode node : nodes) {
            if (node.isLeaf()) {
                numList.add(node.getNumber());
            }
        }
        return numList;
    }

    private Set<String> getBaseMemberSet(String dim) {
        SysDimensionEnum sysEnum = SysDimensionEnum.getEnumByNumber(dim);
        String entity = sysEnum == null ? "bcm_userdefinedmembertree" : sysEnum.getMemberTreemodel();
        QFBuilder range = new QFBuilder("model", "=", modelId);
        range.and("isleaf", "=", true);
        range.and("dimension", "=", mapped.get(dim));
        return QueryServiceHelper.query(entity, "number", range.toArray())
                .stream()
                .map(dyn -> dyn.getString("number"))
                .collect(Collectors.toSet());
    }

    /**
     * Parses "dim@member" pairs split by commas, e.g. "Account@A1,CT@C2", accepting full or short
     * dimension numbers. A full number that belongs to the scope throws, as does an unknown
     * dimension or a pair with no "@".
     */
    private Map<String, String> dealTarStr(String tarDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        String[] splits = tarDims.split(",");
        for (String split : splits) {
            if (!split.contains("@")) {
                throw new WrappedException(
                        new RuntimeException(String.format(
                                ResManager.loadKDString("%1$s维度成员格式不符合格式XX@XX，请检查后重试", "Journal_6", "fi-bcm-business", new Object[0]),
                                split)));
            }
            String[] temps = split.split("@");
            String dim = temps[0];
            String mem = temps[1];
            // Full numbers are checked before short numbers, so a string that is both is read as
            // the full number.
            if (mapped.containsKey(dim)) {
                if (ctx.getScopeItems().containsKey(dim)) {
                    throw new WrappedException(new RuntimeException(String.format(
                            ResManager.loadKDString("目标维度不能包含范围中的维度%1$s，请检查后重试", "Journal_5", "fi-bcm-business", new Object[0]),
                            dim)));
                }
                memberMap.put(dim, mem);
            }
            else if (shortNumberMap.containsKey(dim)) {
                memberMap.put(shortNumberMap.get(dim), mem);
            }
            else {
                throw new WrappedException(new RuntimeException(String.format(
                        ResManager.loadKDString("%1$s维度不存在，请检查后重试", "Journal_4", "fi-bcm-business", new Object[0]),
                        dim)));
            }
        }
        return memberMap;
    }

    /**
     * Same parsing as dealTarStr but with no scope check, since source filters may name scope
     * dimensions to override them.
     */
    private Map<String, String> dealSrcStr(String srcDims) {
        Map<String, String> memberMap = new HashMap<>(16);
        String[] splits = srcDims.split(",");
        for (String split : splits) {
            // 格式错误
            if (!split.contains("@")) {
                throw new WrappedException(
                        new RuntimeException(String.format(
                                ResManager.loadKDString("%1$s维度成员格式不符合格式XX@XX，请检查后重试", "Journal_6", "fi-bcm-business", new Object[0]),
                                split)));
            }
            String[] temps = split.split("@");
            String dim = temps[0];
            String mem = temps[1];
            if (mapped.containsKey(dim)) {
                memberMap.put(dim, mem);
            }
            else if (shortNumberMap.containsKey(dim)) {
                memberMap.put(shortNumberMap.get(dim), mem);
            }
            else {
                throw new WrappedException(new RuntimeException(String.format(
                        ResManager.loadKDString("%1$s维度不存在，请检查后重试", "Journal_4", "fi-bcm-business", new Object[0]),
                        dim)));
            }
        }
        return memberMap;
    }

    /**
     * Only dimensions in allDim are kept, so the map is ordered by nothing but holds at most one
     * member per dimension.
     */
    private Map<String, String> getCommonDimensionMap(Map<String, String> srcMap) {
        Map<String, String> map = new HashMap<>(16);
        allDim.forEach(dim -> {
            if (null != srcMap.get(dim)) {
                map.put(dim, srcMap.get(dim));
            }
            else if (ctx.getScopeItems().containsKey(dim)) {
                map.put(dim, ctx.getScopeItems().get(dim).p2);
            }
        });
        return map;
    }

    /**
     * Rounds the value, then builds one bcm_rptadjustdata row. Members are indexed in allDim
     * order, and each number is resolved to its member id, throwing if unknown. Accounts whose
     * drcrdirect is neither "1" nor "2" return without a row, so that cell gets no entry and its
     * head is not marked for saving.
     */
    private void addEntryRows(List<String> members, BigDecimal value, String summary, int seq, String groupNumber) {

        value = (BigDecimal) ctx.executeRound(value);

        // 分录实体
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("bcm_rptadjustdata");
        DynamicObject entry = new DynamicObject(entityType, null);
        // Provisional two-digit sequence (5 gives "05", 12 stays 12); doSubmit replaces it with
        // the per-head padded value.
        entry.set("dseq", seq < 10 ? "0" + seq : seq);// 数据序号
        entry.set("adjust", currentid);// 头
        entry.set("model", modelId);// 模型
        entry.set("scenario", ctx.getScopeItems().get(SysDimensionEnum.Scenario.getNumber()).p1);// 情景
        entry.set("year", ctx.getScopeItems().get(SysDimensionEnum.Year.getNumber()).p1);// 年度
        entry.set("period", ctx.getScopeItems().get(SysDimensionEnum.Period.getNumber()).p1);// 期间
        entry.set("process", ctx.getScopeItems().get(SysDimensionEnum.Process.getNumber()).p1);// 流程
        // Resolved again for each row, so a bad audit trail code stops the insert at its first
        // row.
        entry.set("audittrail", checkAuditTrail(auditnumber).getId());// 调整审计线索
        entry.set("entity", ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber()).p1);// 实体
        entry.set("mycompany", getMemId(members, SysDimensionEnum.MyCompany));// 本公司
        entry.set("internalcompany", getMemId(members, SysDimensionEnum.InternalCompany));// 交易对方
        // Uses the same entity choice as the head's entity field.
        entry.set("merge", getEntryId(ctx.getScopeItems().get(SysDimensionEnum.Entity.getNumber())));// 合并实体

        // 借贷方向
        Long accountId = getMemId(members, SysDimensionEnum.Account);
        DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId,
                "bcm_accountmembertree", "drcrdirect");
        BigDecimal journalValue = value.abs();
        // Direction "1" puts non-negative values in debit and negative ones in credit; direction
        // "2" is the reverse. Both store the absolute value. E.g. -50 on a "1" account gives
        // credit 50 and summoney -50.
        if ("1".equals(account.getString("drcrdirect"))) {
            if (value.compareTo(BigDecimal.ZERO) >= 0) {
                entry.set("debit", journalValue);// 借
            }
            else {
                entry.set("credit", journalValue);// 贷
            }
        }
        else if ("2".equals(account.getString("drcrdirect"))) {
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                entry.set("debit", journalValue);// 借
            }
            else {
                entry.set("credit", journalValue);// 贷
            }
        }
        else {
            return;
        }
        entry.set("summoney", value);// 原币合计

        entry.set("account", accountId);// 科目
        entry.set("changetype", getMemId(members, SysDimensionEnum.ChangeType));// 变动类型
        entry.set("multigaap", getMemId(members, SysDimensionEnum.MultiGAAP));// 会计准则

        entry.set("datasort", getMemId(members, SysDimensionEnum.DataSort));// 数据类型
        entry.set("currency", ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1);// 币种

        // 自定义维度字段
        entry.set("dim1",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(0))))));
        entry.set("dim2",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(1))))));
        entry.set("dim3",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(2))))));
        entry.set("dim4",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(3))))));
        entry.set("dim5",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(4))))));
        entry.set("dim6",
                fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)) == null ? 0L
                        : this.queryDimensionMemberByNumber(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5)),
                                members.get(allDim.indexOf(fieldMapped.get(CheckConstant.PRESET_DIMFIELDS.get(5))))));
        entry.set("groupnum", "G" + groupNumber);// 组号
        // Source 8 is what doClear filters on to find rule-generated rows.
        entry.set("entrysource", 8);// 分录数据来源
        entry.set("description",
                summary.length() > 0 ? summary
                        : ResManager.loadKDString("业务规则分录", "Journal_1", "fi-bcm-business", new Object[0]));// 说明
        entry.set("differ", Double.valueOf(0.0));// 差异原币金额
        entry.set("isdefaultcurrency", "1");// 默认币种
        entry.set("linksource", 0);// 联动来源
        entryRows.add(entry);
        // Marking the head here, after the early return above, means only heads with at least one
        // real row are saved.
        insertHead.add(currentid);
        headId2EntryCount.putIfAbsent(currentid, 0);
        headId2EntryCount.put(currentid, headId2EntryCount.get(currentid) + 1);

    }

    /**
     * Returns 0 for a system dimension the model lacks, so optional dimensions such as MyCompany
     * or DataSort become 0 instead of failing.
     */
    private Long getMemId(List<String> members, SysDimensionEnum sysDimensionEnum) {
        if (allDim.indexOf(sysDimensionEnum.getNumber()) < 0) {
            return 0L;
        }
        return queryDimensionMemberByNumber(sysDimensionEnum.getNumber(),
                members.get(allDim.indexOf(sysDimensionEnum.getNumber())));
    }

    /**
     * Public lookup of a member id by dimension and member number in this model; not found throws
     * a script error naming both.
     */
    public Long queryDimensionMemberByNumber(String dimNumber, String dimMemNumber) {
        String modelNum = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, dimMemNumber);
        if (node == null || node.getId() == -1) {
            throw new WrappedException(new ScriptAnalyzeException(
                    String.format(ResManager.loadKDString("%1$s维度不存在编码为%2$s的成员，请检查后重试",
                            "Journal_3", "fi-bcm-business", new Object[0]), dimNumber, dimMemNumber)));
        }
        return node.getId();
    }

    // 扩展维度处理
    private void insertSpreadMemEntry(DynamicObjectCollection spreadmembentry) {
        // 先清空
        spreadmembentry.clear();

        DynamicObjectType typespread = spreadmembentry.getDynamicObjectType();

        // 共通维度
        List<String> commonDims = Arrays.asList(PresetConstant.FY_DIM, PresetConstant.PERIOD_DIM,
                PresetConstant.SCENE_DIM, PresetConstant.PROCESS_DIM, PresetConstant.CURRENCY_DIM,
                PresetConstant.AUDITTRIAL_DIM);

        List<String> spreadDefaultDimNumSet = new ArrayList<>(10);
        spreadDefaultDimNumSet.add(PresetConstant.ENTITY_DIM);// 实体
        spreadDefaultDimNumSet.add(PresetConstant.ACCOUNT_DIM);
        if (MemberReader.isExistChangeTypeDimension(modelId)) {
            spreadDefaultDimNumSet.add(PresetConstant.CHANGETYPE_DIM);// 变动类型
        }
        if (allDim.contains(PresetConstant.MYCOMPANY_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.MYCOMPANY_DIM);
        }
        spreadDefaultDimNumSet.add(PresetConstant.INTERNALCOMPANY_DIM);

        if (allDim.contains(PresetConstant.RULE_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.RULE_DIM);// 会计准则
        }
        if (allDim.contains(PresetConstant.DATASORT_DIM)) {
            spreadDefaultDimNumSet.add(PresetConstant.DATASORT_DIM);// 数据类型
        }

        // Sequence runs on from the default lines into the remaining ones, so lines stay in
        // insertion order.
        int seqspread = 0;
        // 注入默认维度
        for (String dim : spreadDefaultDimNumSet) {
            spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null,
                    dimnumToFormMapper.get(dim), seqspread++));
        }

        Map<String, String> dimMap = MemberReader
                .getDimensionShortNumber2NumberMap(ctx.getOutline().getModelNum());

        // 注入其余非共通维度
        for (String dim : dimMap.values()) {
            if (!commonDims.contains(dim) && !spreadDefaultDimNumSet.contains(dim)) {
                spreadmembentry.add(getSpreadDimDynamicObject(typespread, mapped.get(dim), null,
                        dimnumToFormMapper.get(dim), seqspread++));
            }
        }
    }

    /**
     * Builds one spread line; the member form string goes into spreadentitysign.
     */
    private DynamicObject getSpreadDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId,
            String spreadentitysign, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("spreaddimension", dimId);
        dynaObj.set("spreadmembid", memId);
        dynaObj.set("spreadentitysign", spreadentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    // 共通维度处理
    private void insertCommonEntry(DynamicObjectCollection commembentry) {
        // 先清空
        commembentry.clear();
        DynamicObjectType type = commembentry.getDynamicObjectType();
        int seq = 0;
        // 情景
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.SCENE_DIM),
                ctx.getScopeItems().get(PresetConstant.SCENE_DIM).p1,
                dimnumToFormMapper.get(PresetConstant.SCENE_DIM), seq++));
        // 年
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.FY_DIM),
                ctx.getScopeItems().get(PresetConstant.FY_DIM).p1, dimnumToFormMapper.get(PresetConstant.FY_DIM),
                seq++));
        // 期间
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PERIOD_DIM),
                ctx.getScopeItems().get(PresetConstant.PERIOD_DIM).p1,
                dimnumToFormMapper.get(PresetConstant.PERIOD_DIM), seq++));
        // 流程
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.PROCESS_DIM),
                ctx.getScopeItems().get(PresetConstant.PROCESS_DIM).p1,
                dimnumToFormMapper.get(PresetConstant.PROCESS_DIM), seq++));
        // 币种
        commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.CURRENCY_DIM),
                ctx.getScopeItems().get(PresetConstant.CURRENCY_DIM).p1,
                dimnumToFormMapper.get(PresetConstant.CURRENCY_DIM), seq++));
        // Relies on open having set auditNode; the line is skipped for models without the audit
        // trail dimension.
        if (MemberReader.isExistAuditTrailDimension(modelId)) {
            // 审计线索
            commembentry.add(getCommonDimDynamicObject(type, mapped.get(PresetConstant.AUDITTRIAL_DIM),
                    auditNode.getId(), dimnumToFormMapper.get(PresetConstant.AUDITTRIAL_DIM), seq++));
        }

    }

    /**
     * Fills the dimension maps in dseq order from bcm_dimension. fields gets the lower-cased
     * number for system dimensions and the mapped column otherwise, so fields.get(i) is the row
     * column of allDim.get(i).
     */
    private void getAllDimNumberIdMapped() {
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension,memberform",
                new QFBuilder().add("model", "=", modelId).toArray(), "dseq");
        dims.forEach(dim -> {
            mapped.put(dim.getString("number"), dim.getLong("id"));
            allDim.add(dim.getString("number"));
            shortNumberMap.put(dim.getString("shortnumber"), dim.getString("number"));
            if (!dim.getBoolean("issysdimension")) {
                fieldMapped.put(dim.getString("fieldmapped"), dim.getString("number"));
                fieldMapped.put(dim.getString("number"), dim.getString("fieldmapped"));
            }
            fields.add(dim.getBoolean("issysdimension") ? dim.getString("number").toLowerCase(Locale.ENGLISH)
                    : dim.getString("fieldmapped"));
            dimnumToFormMapper.put(dim.getString("number"),
                    dim.getString("memberform"));
        });
        // Computed after the loop; either index is -1 when the model lacks that dimension, and
        // genMembersKey then never matches it.
        process_index = allDim.indexOf(PresetConstant.PROCESS_DIM);
        entity_index = allDim.indexOf(PresetConstant.ENTITY_DIM);
    }

    /**
     * Query and row column names, parallel to allDim; its initializer runs before the constructor
     * body, so it is ready for getAllDimNumberIdMapped.
     */
    private List<String> fields = new ArrayList<String>(10);

    /**
     * Builds one common dimension line holding the dimension id, scope member id, member form and
     * order.
     */
    private DynamicObject getCommonDimDynamicObject(DynamicObjectType objType, Long dimId, Long memId,
            String comentitysign, int seq) {
        DynamicObject dynaObj = new DynamicObject(objType);
        dynaObj.set("comdimension", dimId);
        dynaObj.set("commembid", memId);
        dynaObj.set("comentitysign", comentitysign);
        dynaObj.set("seq", seq);
        return dynaObj;
    }

    private MDResultSet getOlapDatas(Pair<String, String> commandPair) {
        SQLBuilder sqlBuilder = new SQLBuilder(ctx.getOutline().getModelNum());
        addCommonFilter(sqlBuilder);
        Map<String, String> dimMap = MemberReader
                .getDimensionShortNumber2NumberMap(ctx.getOutline().getModelNum());
        addTarDimFilter(commandPair, sqlBuilder, dimMap);

        Collection<String> values = dimMap.values();
        sqlBuilder.addSelectField(values.toArray(new String[values.size()]));
        sqlBuilder.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        sqlBuilder.setIncludeNull(false);
        sqlBuilder.setExcludeDynaData(true);
        return OlapServiceHelper.queryData(sqlBuilder);
    }

    /**
     * Queries the cube with one equality filter per map entry, selecting all dimensions and the
     * money measure. Null cells are dropped, and dynamic data is not excluded.
     */
    private MDResultSet getOlapDatas(Map<String, String> dimensionMap) {
        SQLBuilder sqlBuilder = new SQLBuilder(ctx.getOutline().getModelNum());
        dimensionMap.forEach((k, v) -> {
            sqlBuilder.addFilter(k, v);
        });
        sqlBuilder.addSelectField(allDim.toArray(new String[allDim.size()]));
        sqlBuilder.addMeasures(measures);
        sqlBuilder.setIncludeNull(false);
        sqlBuilder.setExcludeDynaData(false);
        return OlapServiceHelper.queryData(sqlBuilder);
    }

    private void addTarDimFilter(Pair<String, String> commandPair, SQLBuilder sqlBuilder,
            Map<String, String> dimMap) {
        // 参数格式为逗号分隔的 维度@成员
        String[] splits = commandPair.p1.split(",");
        for (String split : splits) {
            // 格式错误
            if (!split.contains("@")) {
                throw new RuntimeException("Dimension or member missed!!!");
            }
            String[] temps = split.split("@");
            String dim = temps[0];
            String mem = temps[1];

            if (dimMap.containsKey(dim)) {
                sqlBuilder.addFilter(dimMap.get(dim), mem);
            }
            else {
                Collection<String> values = dimMap.values();
                if (!values.contains(dim)) {
                    throw new RuntimeException("Dimension error!!!");
                }
                else {
                    sqlBuilder.addFilter(dim, mem);
                }
            }
        }
    }

    private void addCommonFilter(SQLBuilder sqlBuilder) {
        // 以范围成员作为默认过滤
        ctx.getScopeItems().forEach((dim, memPair) -> {
            sqlBuilder.addFilter(dim, memPair.p2);
        });
    }

}
