/*
 * Static helpers for linkage mappings (bcm_linkagemapping) and the linkage adjustment entries
 * (bcm_rptadjust) built from them. Query methods return mapping ids or flattened entry rows.
 * validateSelf and validateAll report overlapping or identical mapping rows as a localized
 * message, where an empty string means no duplicates. initLinkageData picks the enabled mappings
 * whose non-target rows match the account and change type of given adjustment rows and whose
 * effective settings cover their year and period. createNewLinkAdjust clones a source entry into a
 * linkage entry. backLinkLinkageAdjust sends back linkage entries of sent-back sources, then calls
 * handleShareEntry to remove the share entries they generated.
 */
package kd.fi.bcm.business.adjust.link;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.operation.AdjustClearOperation;
import kd.fi.bcm.business.convert.convertor.ConvertDifferenceHandle;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.LinkageTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class LinkageMappingServiceHelper {
    /**
     * Single-letter status codes that backLinkLinkageAdjust accepts, along with commit, audit and
     * ratify, as states from which a linked linkage entry can be sent back.
     */
    private static final List<String> interseq = Arrays.asList("a", "b", "c", "d", "e", "f", "g", "h", "i");
    /**
     * Public comma-separated selector of adjustment fields: header dimensions, dim1 to dim6, debit
     * and credit amounts, and link fields.
     */
    public static final String selectStr = "merge,audittrail,id,adjust,model,scenario,year,period,process,entity,currency,multigaap,datasort,checkrecordentry,entryrowtype,isdefaultcurrency,groupnum,dseq,description,account,changetype,audittrail,internalcompany,mycompany,dim1,dim2,dim3,dim4,dim5,dim6,debit,credit,rate,entrysource,ischanged,linksource,olaporg,summoney";

    /**
     * 查询当前模型、场景下的所有联动映射ID
     *
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static List<Long> queryIds(long modelId, long scenarioId) {
        // Only the id column is loaded; the map keys are the primary keys of every mapping in the
        // model and scenario, regardless of its status.
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("scenario", "=", scenarioId);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id", new QFilter[]{qf});
        List<Long> ids = new ArrayList<Long>(10);
        // Keys are converted through toString, so any key type is turned into a Long; no matches
        // give an empty list.
        loadFromCache.keySet().forEach(id -> ids.add(Long.valueOf(id.toString())));
        return ids;
    }

    /**
     * Unlike queryIds, no scenario filter is applied: the result holds enabled (status "1")
     * mappings across all scenarios of the model.
     */
    public static List<Long> queryEnableIdsByModelid(long modelId) {
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("status", "=", "1");

        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", "id", new QFilter[]{qf});
        List<Long> ids = new ArrayList<Long>(10);
        loadFromCache.keySet().forEach(id -> ids.add(Long.valueOf(id.toString())));
        return ids;
    }

    /**
     * 根据ID查询当前数据
     *
     * @param id
     * @return
     */
    public static DynamicObjectCollection queryById(Long id) {
        QFilter qf = new QFilter("id", "=", id);
        // The select includes entryentity fields, so the result has one flattened row per entry
        // row, ordered by mapping number, group and then row sequence.
        return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(), new QFilter[]{qf}, "number, entryentity.groupnum, entryentity.seq");
    }

    /**
     * 根据ID集合查询当前数据
     *
     * @param ids
     * @return
     */
    public static DynamicObjectCollection queryByIds(List<Long> ids) {
        // Same flattened, ordered shape as queryById, but for every mapping in the given id list.
        QFilter qf = new QFilter("id", "in", ids);
        return QueryServiceHelper.query("bcm_linkagemapping", getQuerySelectFields(), new QFilter[]{qf}, "number, entryentity.groupnum, entryentity.seq");
    }

    /**
     * queryById with selectFields
     *
     * @return
     */
    public static String getQuerySelectFields() {
        // Selector for queryById/queryByIds: header fields plus, for each entry dimension member,
        // its id, name, number and owning dimension number, then the range field of each
        // dimension, all prefixed with entryentity.
        return "id, number, name, model.id, status, description, modifier, modifier.name, modifytime, "
                + "entryentity.id, entryentity.template.id, entryentity.template.number, entryentity.template.name, "
                + "entryentity.groupnum, entryentity.groupname, entryentity.linkagetype, entryentity.weight, entryentity.operator, entryentity.dimshow, "
                + "entryentity.account.id, entryentity.account.name, entryentity.account.number, entryentity.account.accountuse, entryentity.account.dimension.number, "
                + "entryentity.changetype.id, entryentity.changetype.name, entryentity.changetype.number, entryentity.changetype.dimension.number, "
                + "entryentity.audittrial.id, entryentity.audittrial.name, entryentity.audittrial.number, entryentity.audittrial.dimension.number, "
                + "entryentity.mycompany.id, entryentity.mycompany.name, entryentity.mycompany.number, entryentity.mycompany.dimension.number, "
                + "entryentity.intercompany.id, entryentity.intercompany.name, entryentity.intercompany.number, entryentity.intercompany.dimension.number, "
                + "entryentity.userdefined1.id, entryentity.userdefined1.name, entryentity.userdefined1.number, entryentity.userdefined1.dimension.number, "
                + "entryentity.userdefined2.id, entryentity.userdefined2.name, entryentity.userdefined2.number, entryentity.userdefined2.dimension.number, "
                + "entryentity.userdefined3.id, entryentity.userdefined3.name, entryentity.userdefined3.number, entryentity.userdefined3.dimension.number, "
                + "entryentity.userdefined4.id, entryentity.userdefined4.name, entryentity.userdefined4.number, entryentity.userdefined4.dimension.number, "
                + "entryentity.userdefined5.id, entryentity.userdefined5.name, entryentity.userdefined5.number, entryentity.userdefined5.dimension.number, "
                + "entryentity.userdefined6.id, entryentity.userdefined6.name, entryentity.userdefined6.number, entryentity.userdefined6.dimension.number, "
                + "entryentity.accountrange, entryentity.audittrialrange, entryentity.changetyperange, "
                + "entryentity.mycompanyrange, entryentity.intercompanyrange, "
                + "entryentity.userdefinedrange1, entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, entryentity.userdefinedrange5, entryentity.userdefinedrange6 ";
    }

    /**
     * 校验给定联动映射行之间是否重复
     *
     * @param modelId
     * @param linkageMappings
     * @param isSave
     * @return
     */
    public static String validateSelf(long modelId, DynamicObjectCollection linkageMappings, boolean isSave) {
        // Rows are compared pairwise, each row i against every later row j. The prefix switches
        // between bare entry-row field names (isSave true) and flattened query rows whose fields
        // carry "entryentity." and whose header number can be printed (isSave false).
        StringBuilder validateMsg = new StringBuilder();
        // Intercompany tree nodes keyed by member id, used to test whether one row's intercompany
        // member equals or contains the other's.
        Map<Long, IDNumberTreeNode> icCompanyNodeMap = TreeStructureServiceHelper.getAllNode("bcm_icmembertree", modelId);
        //自定义维度列表
        Map<Long, IDNumberTreeNode> udCompanyNodeMap = null;
        String prefix = isSave ? "" : "entryentity.";
        //是否有自定义维度
        boolean hasUserDim = false;
        // Scan every row for any non-zero userdefined1..6 value; the user-defined tree is loaded
        // only when at least one exists.
        for (DynamicObject row : linkageMappings) {
            for (int u = 1; u <= 6; u++) {
                if (row.getLong(prefix + "userdefined" + u) != 0L) {
                    hasUserDim = true;
                }
            }
        }
        if (hasUserDim) {
            udCompanyNodeMap = TreeStructureServiceHelper.getAllNode("bcm_userdefinedmembertree", modelId);
        }
        // Indexes already reported as a later duplicate; such a row does not start its own report,
        // so a pair found as (i, j) is not reported again as (j, ...).
        Set<Integer> checkedIndex = new HashSet<>(16);
        for (int i = 0; i < linkageMappings.size(); i++) {
            // The last row has no later rows to compare against, so the loop body only runs for i
            // below size - 1.
            if (i < linkageMappings.size() - 1 && !checkedIndex.contains(i)) {
                DynamicObject dyi = linkageMappings.get(i);
                // Per-row report: a header line, the location of row i, then one location line for
                // each duplicate. It is appended to the result only if a duplicate is found.
                StringBuffer sb = new StringBuffer();
                sb.append(ResManager.loadKDString("重复数据如下：\n", "LinkageMappingServiceHelper_0", "fi-bcm-business"));

                // Entry rows seen at save time have no header number, so the location is group
                // name and sequence only; query rows also name the mapping number.
                if (isSave) {
                    sb.append(ResManager.loadKDString("分组“", "LinkageMappingServiceHelper_1", "fi-bcm-business")).append(dyi.getString(prefix + "groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                            .append(dyi.getInt(prefix + "seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                } else {
                    sb.append(ResManager.loadKDString("编码为“", "LinkageMappingServiceHelper_4", "fi-bcm-business")).append(dyi.getString("number")).append(ResManager.loadKDString("”的分组“", "LinkageMappingServiceHelper_5", "fi-bcm-business"))
                            .append(dyi.getString(prefix + "groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                            .append(dyi.getInt(prefix + "seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                }
                boolean hasRepeat = false;
                for (int j = i + 1; j < linkageMappings.size(); j++) {
                    DynamicObject dyj = linkageMappings.get(j);
                    // 科目、变动类型一致，且本方公司一致或任一方非明细范围时，继续比较内部往来单位
                    if (dyi.getLong(prefix + "account") == dyj.getLong(prefix + "account") && dyi.getLong(prefix + "changetype") == dyj.getLong(prefix + "changetype")
                            && (dyi.getLong(prefix + "mycompany") == dyj.getLong(prefix + "mycompany") || dyi.getInt(prefix + "mycompanyrange") != 10 || dyj.getInt(prefix + "mycompanyrange") != 10)) {
                        IDNumberTreeNode ici = icCompanyNodeMap.get(dyi.getLong(prefix + "intercompany"));
                        IDNumberTreeNode icj = icCompanyNodeMap.get(dyj.getLong(prefix + "intercompany"));
                        // Overlap test: same member, or either member is a non-leaf whose
                        // descendants (getStorageAllChildrenIds(2, true)) contain the other.
                        // Example: A uses parent P and B uses leaf L under P, so they overlap.
                        if (ici.getId().equals(icj.getId()) || (!ici.isLeaf() && ici.getStorageAllChildrenIds(2, true).contains(icj.getId())) || (!icj.isLeaf() && icj.getStorageAllChildrenIds(2, true).contains(ici.getId()))) {
                            // Starts true; each user-defined dimension filled on both rows must
                            // overlap by the same test used for intercompany, and the first
                            // dimension that does not overlap clears it.
                            boolean isRepeat = true;
                            if (udCompanyNodeMap != null) {
                                //遍历userDefined1-6
                                for (int u = 1; u <= 6; u++) {
                                    // A user-defined dimension left empty (0) on either row
                                    // is not compared, so it never prevents a duplicate.
                                    if (dyi.getLong(prefix + "userdefined" + u) == 0 || dyj.getLong(prefix + "userdefined" + u) == 0 || udCompanyNodeMap == null) {
                                        continue;
                                    }
                                    IDNumberTreeNode ui = udCompanyNodeMap.get(dyi.getLong(prefix + "userdefined" + u));
                                    IDNumberTreeNode uj = udCompanyNodeMap.get(dyj.getLong(prefix + "userdefined" + u));
                                    // if isRepeat && (ui == uj || ui包含uj || uj包含ui)
                                    if (!(ui.getId().equals(uj.getId()) || (!ui.isLeaf() && ui.getStorageAllChildrenIds(2, true).contains(uj.getId())) || (!uj.isLeaf() && uj.getStorageAllChildrenIds(2, true).contains(ui.getId())))) {
                                        isRepeat = false;
                                        break;
                                    }
                                }
                            }
                            //先判断是否有自定义维度，是，以上述循环的isRepeat为依据；否，取层级比较
                            if (hasUserDim && !isRepeat) {
                                continue;
                            }
                            hasRepeat = true;
                            // Only keeps j from heading its own report; the inner loop does not
                            // consult checkedIndex, so j can still be listed again under a later
                            // i.
                            checkedIndex.add(j);
                            if (isSave) {
                                sb.append(ResManager.loadKDString("分组“", "LinkageMappingServiceHelper_1", "fi-bcm-business")).append(dyj.getString(prefix + "groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                                        .append(dyj.getInt(prefix + "seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                            } else {
                                sb.append(ResManager.loadKDString("编码为“", "LinkageMappingServiceHelper_4", "fi-bcm-business")).append(dyj.getString("number")).append(ResManager.loadKDString("”的分组“", "LinkageMappingServiceHelper_5", "fi-bcm-business"))
                                        .append(dyj.getString(prefix + "groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                                        .append(dyj.getInt(prefix + "seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                            }
                        }
                    }
                }
                // Reports without any duplicate are discarded; the method returns an empty string
                // when no pair matched.
                if (hasRepeat) {
                    validateMsg.append(sb);
                }
            }
        }
        return validateMsg.toString();
    }

    /**
     * 校验联动映射与当前模型、场景下所有联动映射是否重复
     *
     * @param modelId
     * @param scenarioId
     * @param ids
     * @return
     */
    public static String validateAll(long modelId, long scenarioId, List<Long> ids) {
        // Every entry row of the mappings to check is compared with every entry row of all
        // mappings in the model and scenario. Unlike validateSelf, the test is exact id equality
        // on every listed dimension, with no tree containment and no range handling.
        StringBuilder validateMsg = new StringBuilder();
        Map<Object, DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(), new QFBuilder("id", "in", queryIds(modelId, scenarioId)).toArray());
        Map<Object, DynamicObject> toCheckData = null;
        // A null or empty id list means every mapping in the model and scenario is checked against
        // all the others.
        if (ids == null || ids.size() <= 0) {
            toCheckData = allData;
        } else {
            QFilter qf = new QFilter("id", "in", ids.toArray());
            toCheckData = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", getValidateSelectFields(), new QFilter[]{qf});
        }
        // Keys (number_groupnum_seq) of rows already listed as partners. Example: if rows X and Y
        // are identical, checking X lists Y and records it, so reaching Y later produces no
        // mirrored report.
        Set<String> checkeds = new HashSet<String>(16);
        for (DynamicObject check : toCheckData.values()) {
            DynamicObjectCollection checkdys = check.getDynamicObjectCollection("entryentity");
            for (DynamicObject checkdy : checkdys) {
                // Identity of an entry row across both maps; the same key is used to skip
                // comparing a row with itself.
                String checkIndex = check.getString("number") + "_" + checkdy.getString("groupnum") + "_" + checkdy.getString("seq");
                // 跳过曾经重复校验的数据
                if (checkeds.contains(checkIndex)) {
                    continue;
                }
                boolean hasRepeat = false;
                StringBuffer sb = new StringBuffer();
                sb.append(ResManager.loadKDString("重复数据如下：\n", "LinkageMappingServiceHelper_0", "fi-bcm-business"));
                sb.append(ResManager.loadKDString("编码为“", "LinkageMappingServiceHelper_4", "fi-bcm-business")).append(check.getString("number")).append(ResManager.loadKDString("”的分组“", "LinkageMappingServiceHelper_5", "fi-bcm-business"))
                        .append(checkdy.getString("groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                        .append(checkdy.getString("seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                for (DynamicObject data : allData.values()) {
                    DynamicObjectCollection datadys = data.getDynamicObjectCollection("entryentity");
                    for (DynamicObject datady : datadys) {
                        String dataIndex = data.getString("number") + "_" + datady.getString("groupnum") + "_" + datady.getString("seq");
                        // 跳过自己
                        if (!checkIndex.equals(dataIndex)) {
                            // 各维度成员全部一致则判断为重复
                            if (checkdy.getLong("account.id") == datady.getLong("account.id") && checkdy.getLong("changetype.id") == datady.getLong("changetype.id")
                                    && checkdy.getLong("intercompany.id") == datady.getLong("intercompany.id") && checkdy.getLong("userdefined1.id") == datady.getLong("userdefined1.id")
                                    && checkdy.getLong("userdefined2.id") == datady.getLong("userdefined2.id") && checkdy.getLong("userdefined3.id") == datady.getLong("userdefined3.id")
                                    && checkdy.getLong("userdefined4.id") == datady.getLong("userdefined4.id") && checkdy.getLong("userdefined5.id") == datady.getLong("userdefined5.id")
                                    && checkdy.getLong("userdefined6.id") == datady.getLong("userdefined6.id")
                                    && checkdy.getLong("mycompany.id") == datady.getLong("mycompany.id")) {
                                sb.append(ResManager.loadKDString("编码为“", "LinkageMappingServiceHelper_4", "fi-bcm-business")).append(data.getString("number")).append(ResManager.loadKDString("”的分组“", "LinkageMappingServiceHelper_5", "fi-bcm-business"))
                                        .append(datady.getString("groupname")).append(ResManager.loadKDString("”的第", "LinkageMappingServiceHelper_2", "fi-bcm-business"))
                                        .append(datady.getString("seq")).append(ResManager.loadKDString("行\n", "LinkageMappingServiceHelper_3", "fi-bcm-business"));
                                // Only the partner is recorded; the checked row itself is not
                                // added, since it is not visited again in the outer loop.
                                checkeds.add(dataIndex);
                                hasRepeat = true;
                            }
                        }
                    }
                }
                if (hasRepeat) {
                    validateMsg.append(sb);
                }
            }
        }
        return validateMsg.toString();
    }

    /**
     * 根据ID查询当前数据
     *
     * @param id
     * @return
     */
    public static DynamicObjectCollection queryToValidate(Long id) {
        // The flattened rows carry number, entryentity.groupname, entryentity.seq and every
        // dimension field that validateSelf reads with the "entryentity." prefix.
        QFilter qf = new QFilter("id", "=", id);
        return QueryServiceHelper.query("bcm_linkagemapping", getValidateSelectFields(), new QFilter[]{qf}, "number, entryentity.groupnum, entryentity.seq");
    }

    /**
     * validate with selectFields
     *
     * @return
     */
    private static String getValidateSelectFields() {
        // Fields used by validateAll and queryToValidate: row location (number, group, seq) plus
        // every dimension member and the mycompany range.
        return "number, entryentity.id, entryentity.groupnum, entryentity.groupname, entryentity.seq, "
                + "entryentity.account, entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.mycompanyrange, "
                + "entryentity.intercompany, entryentity.userdefined1, entryentity.userdefined2, entryentity.userdefined3, entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6";
    }

    /**
     * 在联动入口table中查询联动分录(联动映射)数据
     *
     * @param modelId
     * @param scenarioId
     * @return
     */
    public static Map<Object, DynamicObject> initLinkageData(long modelId, long scenarioId, List<DynamicObject> adjustData, Map<String, Set<Long>> aclinkIdMap) {
        //过滤拼接（科目 与 变动类型） key：科目_变动类型
        Set<String> keys = new HashSet<>(16);
        // Each adjustment row gives a key of its account number and change-type number, looked up
        // in the model's member trees, e.g. "A001_C01".
        adjustData.forEach(adj -> {
            IDNumberTreeNode acctree = MemberReader.findMemberById(modelId, "bcm_accountmembertree", DynUtils.getBaseId(adj, "account"));
            IDNumberTreeNode chatree = MemberReader.findMemberById(modelId, "bcm_changetypemembertree", DynUtils.getBaseId(adj, "changetype"));
            keys.add(acctree.getNumber().concat("_").concat(chatree.getNumber()));
        });
        // Only enabled mappings of this model and scenario, restricted to entry rows whose linkage
        // type is not TARGET; the query returns one row per such entry.
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("scenario", "=", scenarioId);
        qf.add("status", "=", "1");
        qf.add("entryentity.linkagetype", "!=", LinkageTypeEnum.TARGET.getIndex());

        DynamicObjectCollection filterLink = QueryServiceHelper.query("bcm_linkagemapping", "id, entryentity.account, entryentity.changetype", qf.toArray());
        Set<Long> allIds = new HashSet<>(16);
        // A mapping is kept when any of its non-target rows has a key found in the adjustment
        // keys. Its id is added to the caller's aclinkIdMap under that key and to allIds.
        filterLink.forEach(f -> {
            IDNumberTreeNode acctree = MemberReader.findMemberById(modelId, "bcm_accountmembertree", f.getLong("entryentity.account"));
            IDNumberTreeNode chatree = MemberReader.findMemberById(modelId, "bcm_changetypemembertree", f.getLong("entryentity.changetype"));
            String key = acctree.getNumber().concat("_").concat(chatree.getNumber());
            if (keys.contains(key)) {
                // aclinkIdMap is filled before the effective-date filter below, so it can still
                // hold ids that are missing from the returned map.
                Set<Long> ids = aclinkIdMap.computeIfAbsent(key, k -> new HashSet<>(16));
                ids.add(f.getLong("id"));
                allIds.add(f.getLong("id"));
            }
        });
        // Returns null rather than an empty map when nothing matches; an empty adjustData also
        // ends here, before get(0) is reached.
        if (allIds.isEmpty()) {
            return null;
        }

        //进一步过滤掉 影响日期之外的数据
        long adjustYearId = DynUtils.getBaseId(adjustData.get(0), "year");
        long adjustPeriodId = DynUtils.getBaseId(adjustData.get(0), "period");
        List<Long> yearIdsList = DimensionServiceHelper.getYearIdsByModel(modelId);

        String selector = "effective.effectiveyear, effective.effectiveperiod, effective.applytype, effective.yearscope";
        Map<Object, DynamicObject> toBeFiltered = BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector, new QFBuilder("id", "in", allIds).toArray());
        // Each mapping's effective entries are tested by ConvertDifferenceHandle.isApply against
        // the adjustment year, period and the model's year ids; mappings that do not apply are
        // dropped from allIds.
        toBeFiltered.forEach((linkageMappingId, linkageDy) -> {
            DynamicObjectCollection effectives = linkageDy.getDynamicObjectCollection("effective");
            if (!ConvertDifferenceHandle.isApply(adjustYearId, adjustPeriodId, effectives, yearIdsList)) {
                allIds.remove(linkageMappingId);
            }
        });
        if (allIds.isEmpty()) {
            return null;
        }

        // Full entry data needed for linkage generation: template, group, sequence, linkage type,
        // weight, operator, all dimension members and their range settings.
        selector = "number, entryentity.id, entryentity.template, entryentity.groupnum, entryentity.seq, entryentity.linkagetype, entryentity.weight, entryentity.operator, "
                + "entryentity.account, entryentity.audittrial, entryentity.changetype, entryentity.mycompany, entryentity.intercompany, "
                + "entryentity.userdefined1, entryentity.userdefined2, entryentity.userdefined3, entryentity.userdefined4, entryentity.userdefined5, entryentity.userdefined6,"
                + "entryentity.mycompanyrange, entryentity.intercompanyrange, "
                + "entryentity.userdefinedrange1, entryentity.userdefinedrange2, entryentity.userdefinedrange3, entryentity.userdefinedrange4, entryentity.userdefinedrange5, entryentity.userdefinedrange6";
        // Keyed by mapping id; each value holds all entry rows of that mapping, including any
        // TARGET rows.
        return BusinessDataServiceHelper.loadFromCache("bcm_linkagemapping", selector, new QFBuilder("id", "in", allIds).toArray());
    }

    /**
     * 是否联动分录的triad，或者其他联动触发的triad
     *
     * @param dynamicObject
     * @return
     */
    public static boolean isLinkEntry(DynamicObject dynamicObject) {
        // True only for entrysource codes 2, 4 and 6.
        return 2 == dynamicObject.getInt("entrysource")
                || 4 == dynamicObject.getInt("entrysource")
                || 6 == dynamicObject.getInt("entrysource");
    }

    /**
     * 两个是否匹配
     *
     * @param linkMem
     * @param adjustDataMem
     * @return
     */
    public static boolean checkIsMatch(IDNumberTreeNode linkMem, IDNumberTreeNode adjustDataMem, boolean isTarget) {
        // A missing or not-found link member leaves the dimension unconstrained, so it matches
        // anything; a missing data member then cannot match.
        if (linkMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(linkMem)) {
            return true;
        }
        if (adjustDataMem == null || IDNumberTreeNode.NotFoundTreeNode.equals(adjustDataMem)) {
            return false;
        }
        // Leaf link member: target-side matching always succeeds, trigger-side matching needs
        // equal numbers. Non-leaf: the data member's number must be among the numbers of the link
        // member's children from getAllChildren(2).
        if (linkMem.isLeaf()) {
            // if 是目标上的成员，直接返回true
            // if 是触发联动的分录，进行匹配，编码不同则不匹配
            return isTarget || linkMem.getNumber().equals(adjustDataMem.getNumber());
        } else {
            return TreeStructureServiceHelper.getNumbers(linkMem.getAllChildren(2)).contains(adjustDataMem.getNumber());
        }
    }

    public static Map<String, String> getUserDefinedDim(Object modelid) {
        // Maps dimension number to its mapped field (for example "dim3") for each non-system
        // dimension of the model; system dimensions are left out.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension", "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", "=", modelid).toArray(), "dseq");
        Map<String, String> dimUserDefine = new HashMap<>(16);
        dims.forEach(e -> {
            if (!e.getBoolean("issysdimension")) {
                dimUserDefine.put(e.getString("number"), e.getString("fieldmapped"));
            }
        });
        return dimUserDefine;
    }

    /**
     * 行列过滤时，维度的联动映射上查询对应维度下的相关成员
     *
     * @param modelid
     * @param userdefinedDim
     * @param number
     * @param dimNum
     * @param linkmappingEntry
     * @return
     */
    public static Set<String> getRowColLinkMemNumbers(Object modelid, Map<String, String> userdefinedDim, String number,
                                                      String dimNum, DynamicObject linkmappingEntry) {
        // Builds the entry field names to read. For a dimension mapped to "dim3" this gives
        // entryentity.userdefined3.number/.id and entryentity.userdefinedrange3. The intercompany
        // dimension gives entryentity.intercompany.* and entryentity.intercompanyrange. Any other
        // dimension uses its lower-cased number, e.g. entryentity.account.* and
        // entryentity.accountrange.
        String numberStr = userdefinedDim.get(number);
        // 内部单位
        boolean bool = DimTypesEnum.INTERCOMPANY.getNumber().equals(number);
        // userdefined
        String queryNubmer = "entryentity." + (null != numberStr ? "userdefined" + numberStr.replace("dim", "") : (bool ? "intercompany" : number.toLowerCase(Locale.ENGLISH))) + ".number";
        String queryid = "entryentity." + (null != numberStr ? "userdefined" + numberStr.replace("dim", "") : (bool ? "intercompany" : number.toLowerCase(Locale.ENGLISH))) + ".id";
        // userdefinedrange
        String queryRange = "entryentity." + (null != numberStr ? "userdefinedrange" + numberStr.replace("dim", "") :
                (bool ? "intercompany" : number.toLowerCase(Locale.ENGLISH)) + "range");
        // The entry must be a flattened row with entryentity-prefixed fields, as returned by
        // queryById/queryByIds.
        Long linkid = linkmappingEntry.getLong(queryid);
        String linkNumber = linkmappingEntry.getString(queryNubmer);
        int linkRange = linkmappingEntry.getInt(queryRange);
        // Expands the entry's member and range into the numbers of all members covered, in the
        // member entity of dimNum.
        return QueryMemberDetailsHelper.queryMemberNumbersByRange(DimEntityNumEnum.getEntieyNumByNumber(dimNum), linkid, linkNumber,
                linkRange, String.valueOf(modelid), DetailTypeEnum.OTHERS);
    }

    /**
     * 新增一个基于原数据的新的 联动分录 bcm_rptadjust
     *
     * @param adjust
     */
    public static DynamicObject createNewLinkAdjust(DynamicObject adjust) {
        // Source entries with entrysource "1" produce a share-linkage entry; all others produce a
        // source-linkage entry.
        boolean isShareAdjust = "1".equals(adjust.getString("entrysource"));
        long linkPageid = GlobalIdUtil.genGlobalLongId();
        String adjustnumber = adjust.getString("number");
        // Example: source number "ADJ001" gives linkage number "ADJ001LD".
        String linknumber = adjustnumber + "LD";//LD 联动Linkage-Data
        // The clone carries all fields and entry rows of the source; the lines below replace
        // identity, status, workflow and sharing fields.
        DynamicObject linkageAdjust = (DynamicObject) OrmUtils.clone(adjust, true, true);
        linkageAdjust.set("number", linknumber);
        // A fresh global id makes saving create a separate record instead of overwriting the
        // source.
        linkageAdjust.set("id", linkPageid);
        // The workflow stamps (submit, ratify, review, callback) are cleared so the new entry
        // starts without any history; the modifier is the current user.
        linkageAdjust.set("modifystatus", "0");
        linkageAdjust.set("entrysource", isShareAdjust ? ElimHeaderSourceEnum.SHARE_LINKAGE.getValue() : ElimHeaderSourceEnum.SOURCE_LINKAGE.getValue());
        linkageAdjust.set("modifier", RequestContext.get().getUserId());
        linkageAdjust.set("modifytime", TimeServiceHelper.now());
        linkageAdjust.set("submitter", null);
        linkageAdjust.set("submittime", null);
        linkageAdjust.set("ratifier", null);
        linkageAdjust.set("ratifytime", null);
        linkageAdjust.set("reviewer", null);
        linkageAdjust.set("reviewtime", null);
        linkageAdjust.set("callbacker", null);
        linkageAdjust.set("callbacktime", null);

        linkageAdjust.set("balancetype", "2");// 贷方
        // Extension and share links are reset so the linkage entry does not inherit the source's
        // extension or share relations.
        linkageAdjust.set("extend", 0L);
        linkageAdjust.set("extendfrom", null);
        linkageAdjust.set("allshareorg", null);

        linkageAdjust.set("spreadjson", null);// 涉及价差的财务模型抵消分录
        linkageAdjust.set("data", null);// 绑定业务数据
        linkageAdjust.set("sourcetype", ElimRptAdjSourceTypeEnum.LINK.getValue());
        // 联动分组页面页签中的AuditTrial默认为LinkageJournal数据
        DynamicObjectCollection pageDim = linkageAdjust.getDynamicObjectCollection("commembentry");
        // The audit-trail member is only replaced when the page dimensions include AuditTrail and
        // the source has an audit trail set.
        Optional<DynamicObject> option = pageDim.stream().filter(dim -> "AuditTrail".equals(dim.getString("comdimension.number"))).findFirst();
        if (option.isPresent() && adjust.getLong("audittrail.id") != 0L) {
            QFBuilder linkageTournalQF = new QFBuilder();
            linkageTournalQF.add("model", "=", adjust.getLong("model.id"));
            linkageTournalQF.and("number", "=", "LinkageJournal");
            // Looks up the model's LinkageJournal audit-trail member; if it is absent, the
            // source's own audit trail is kept.
            DynamicObject atDy = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id", linkageTournalQF.toArray());
            if (atDy == null) {
                atDy = adjust.getDynamicObject("audittrail");
            }
            // Header field and page dimension entry are set together so both point to the same
            // member id.
            linkageAdjust.set("audittrail", atDy);
            option.get().set("commembid", atDy.getLong("id"));
        }
        return linkageAdjust;
    }


    public static String backLinkLinkageAdjust(Long modelId, Long scene, Long year, Long period, List<Long> adjustIds) {
        // Copied because linkage ids are appended later; the caller's list is left unchanged, and
        // an immutable input list also works.
        adjustIds = new ArrayList<>(adjustIds);
        DynamicObjectCollection adjusts = QueryServiceHelper.query("bcm_rptadjust", "id,status,entrysource,linkagelinksource", new QFBuilder("id", "in", adjustIds).toArray());
        long userId = Long.parseLong(RequestContext.get().getUserId());
        List<DynamicObject> toBack = new ArrayList<>(10);
        List<Long> linkageIds = new ArrayList<>(10);
        Date now = TimeServiceHelper.now();
        StringBuffer sb = new StringBuffer();
        sb.append(ResManager.loadKDString("下列联动分录同时被打回：<br/>","LinkageMappingServiceHelper_8", "fi-bcm-business"));
        // Only source or share entries are examined; each one must already be stored in BACK
        // status and point to a linkage entry through linkagelinksource.
        for (DynamicObject adjust : adjusts) {
            boolean isSource = adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SOURCE.getValue())
                    || adjust.getString("entrysource").equals(ElimHeaderSourceEnum.SHARE.getValue());
            // 源头分录进行打回时同步打回联动分录
            if (isSource) {
                if (adjust.getString("status").equals(RptAdjustStatusEnum.BACK.status()) && adjust.getLong("linkagelinksource") != 0) {
                    long linkagelinksourceId = adjust.getLong("linkagelinksource");
                    // Linked entries that are themselves in the given ids are not sent back here.
                    if (linkagelinksourceId != 0 && !adjustIds.contains(linkagelinksourceId)) {
                        // A linkagelinksource pointing to a row that no longer exists is skipped.
                        if (QueryServiceHelper.exists("bcm_rptadjust", linkagelinksourceId)) {
                            DynamicObject linkageAdjust = BusinessDataServiceHelper.loadSingle(linkagelinksourceId, "bcm_rptadjust", "number, name, status, callbacker, callbacktime");
                            // The linkage entry is sent back only from commit, audit, ratify or an
                            // interseq status; other statuses are left as they are and not
                            // reported.
                            if (linkageAdjust.getString("status").equals(RptAdjustStatusEnum.COMMIT.status()) || linkageAdjust.getString("status").equals(RptAdjustStatusEnum.AUDIT.status())
                                    || interseq.contains(linkageAdjust.getString("status")) || linkageAdjust.getString("status").equals(RptAdjustStatusEnum.RATIFY.status())) {
                                linkageAdjust.set("status", RptAdjustStatusEnum.BACK.status());
                                linkageAdjust.set("callbacker", userId);
                                linkageAdjust.set("callbacktime", now);
                                toBack.add(linkageAdjust);
                                linkageIds.add(linkagelinksourceId);
                                sb.append(linkageAdjust.getString("number")).append("<br/>");
                            }
                        }
                    }
                }
            }
        }
        // When no linkage entry was sent back, returns null, and no sync, share handling or save
        // happens.
        if (!linkageIds.isEmpty()) {
            adjustIds.addAll(linkageIds);
            // Sync for the linkage entries runs first, then share handling over source and linkage
            // ids together, then the BACK status and callback stamps are saved.
            AdjustmentServiceHelper.sycToMDD(new OperationResult(), linkageIds,false,null);
            handleShareEntry(modelId, scene, year, period, adjustIds, new OperationResult(), sb);
            SaveServiceHelper.save(toBack.toArray(new DynamicObject[0]));
            return sb.toString();
        }
        return null;
    }

    public static void handleShareEntry(Long modelId, Long scene, Long year, Long period, List<Long> pks, OperationResult operationResult, StringBuffer sb) {
        // Of the given ids, only entries with entrysource "2" are loaded, with their share rows
        // and share organisation field.
        DynamicObject[] query = BusinessDataServiceHelper.load("bcm_rptadjust", "allshareorg, process, shareentry.shareadjust", new QFilter("id", "in", pks).and("entrysource", "in", new String[]{"2"}).toArray());
        if (query.length > 0) {
            // The header line is added whenever such entries exist, even if none of them has a
            // generated share entry.
            sb.append(ResManager.loadKDString("下列联动分录生成的共享分录同时被删除：<br/>", "LinkageMappingServiceHelper_9", "fi-bcm-business"));
            List<Long> delSharePks = Lists.newArrayList();
            for (DynamicObject q : query) {
                DynamicObjectCollection shareEntry = q.getDynamicObjectCollection("shareentry");
                // Each share row's reference is collected for deletion and cleared before the rows
                // are removed, then allshareorg is reset to a single space.
                shareEntry.forEach(v -> {
                    DynamicObject shareAdjust = v.getDynamicObject("shareadjust");
                    if (shareAdjust != null) {
                        v.set("shareadjust", null);
                        delSharePks.add(shareAdjust.getLong("id"));
                        sb.append(shareAdjust.getString("number")).append("<br/>");
                    }
                });
                shareEntry.clear();
                q.set("allshareorg", " ");

            }
            if (delSharePks.size() > 0) {
                // Generated share entries are cleared with automatic send-back on and checks off,
                // so their own status does not block the removal.
                AdjustClearOperation clearOperation =
                        new AdjustClearOperation(modelId, scene, year, period, delSharePks);
                clearOperation.setAutoBack(Boolean.TRUE);
                clearOperation.setCheck(Boolean.FALSE);
                clearOperation.excute();
            }
            // Saves the emptied share rows and reset share organisations of the loaded entries
            // after the clear operation has run.
            SaveServiceHelper.save(query);
        }

    }

}
