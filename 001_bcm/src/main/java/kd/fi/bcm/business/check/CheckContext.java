/*
 * Builds the context for one check run from a CheckParam: the model flags, the organization, the
 * model's dimensions, the check templates, the organization ranges and the member scope per
 * dimension used to select fact data. The constructor runs the init steps in a fixed order,
 * because later steps read fields the earlier ones set. For example, the organization tuple and
 * isCompany are read by the template, version and scope steps, and entityVersion is read by both
 * scope steps. Member number/id pairs found along the way go into two shared caches through
 * cacheMemb. Any failure during init is caught, marks the context unavailable and stores a failed
 * CheckResult instead of throwing to the caller.
 */
package kd.fi.bcm.business.check;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.entrydetail.CheckTmplDetailBatchModel;
import kd.fi.bcm.business.check.entrydetail.CheckTmplEntryDetail;
import kd.fi.bcm.business.check.helper.CheckRecordHelper;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.business.check.model.key.EntityKey;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.business.serviceHelper.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * 对账上下文，传递对账范围，对账模板等信息
 */
public class CheckContext implements ICheckContext {

    /**
     * One static logger is shared by all instances; startWatch in the constructor and infoEnd in
     * its finally block bracket the whole init, so the logged time covers every step.
     */
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, CheckContext.class);

    // 模型编码
    private Pair<Long, String> model;

    // 取数范围
    private Map<String, Pair<String, String[]>> scopes;

    // 查询数据包含的维度
    private List<String> selectDimKeys;

    /**
     * Holds the organization as id, number and long number (p3). It is set by initEntity, and p3
     * is the prefix used by every longnumber LIKE filter below.
     */
    private Tuple<Long, String, String> entity;

    // 报表币编码
    protected String currencyNumber;

    /**
     * Set from the organization's isleaf flag in initEntity; when true, subtree queries start from
     * EntityServiceHelper.getSecondLongNumber of the long number instead of the long number
     * itself.
     */
    private boolean isCompany;

    /**
     * Read from bcm_model in initModel; when true, initScope collects rule members from template
     * entries and adds a rule dimension scope.
     */
    private boolean isSpptMultRule;

    /**
     * Read from bcm_model in initModel; gates the data-sort members and scope in initScope the
     * same way the rule flag does.
     */
    private boolean isSpptDataSort;

    /**
     * Set in initDim: true only when the model has the MYCOMPANY dimension and it is not a
     * user-defined one; it widens queryEntity and changes how adjEntitySet is built.
     */
    private boolean isSpptMyCompany;

    // 获取对账参数
    private CheckParam param;

    // 用户自定义维度编码(母维度)
    private List<String> userDefineDims;
    // 所有维度
    private List<String> allDims;
    // 封装自定义维度字段-编码 双向匹配
    private Map<String, String> fieldMapped;
    // 封装维度number-id 匹配
    private Map<String, Map<String, Long>> numberIdMapped;
    // 封装维度id-number 匹配
    private Map<Long, String> id2NumberMap;
    // 封装自定义维度number-shortnumber 匹配
    private Map<String, String> userDefineNumberMap;
    // 封装差异parent对应子节点
    private Map<EntityKey, Pair<Long, String>> parentMap;
    // 对账模板
    private Map<String, List<CheckTmpl>> checkTmplMap;
    // 所有维度number-baseId 匹配
    private Map<String, Long> allDimNumberIdMapped;
    // 所有维度baseId-number 匹配
    private Map<Long, String> allDimIdNumberMapped;
    // 组织对应的制度货币 key:组织number
    private Map<String, String> entCurrencyMapped;

    /**
     * Starts true and changes only through setNeedMonitorDataStatus; nothing in this class reads
     * it except its getter.
     */
    private boolean isNeedMonitorDataStatus = true;

    // 所有明细节点
    private Set<String> leafEntitySet;

    // 所有非明细节点
    private Set<String> unLeafEntitySet;

    // 所有CSTE非明细节点
    private Set<String> csteUnLeafEntitySet;
    // 所有非明细节点
    private Set<Long> unLeafEntityIds;

    //SRPT流程的部分抵销节点
    private Set<String> srptUnLeafEntitySet;

    /**
     * Long numbers of the organizations allowed in this run, built in initEntityVersion and
     * possibly narrowed in initEntityScope; queryEntity and initEntityScope keep a member only if
     * its long number is in this set.
     */
    private Set<String> entityVersion;

    // 组织是否上报
    private Map<String, Boolean> orgStatus;

    // 前置校验：范围是否为空
    private boolean isAvailable = true;

    // 是否包含投资方
    private boolean isIncludeADJ;

    /**
     * Starts as an empty result and is replaced by a failed one if any init step throws.
     */
    private CheckResult checkResult = new CheckResult();

    /**
     * Bag for values passed between steps and to callers; init stores "noMerge" and
     * "entityVersion" here, and getProperty casts on read.
     */
    private Map<String, Object> properties = new HashMap<>(16);

    /**
     * Maps organization number to its currency number, filled in initEntityScope for the non-leaf
     * and leaf organizations that pass the entityVersion check.
     */
    private Map<String, String> currencyMap;

    /**
     * Built at the end of initEntityScope, either from the adjustment-side sets or from
     * leafEntitySet, depending on isSpptMyCompany.
     */
    private Set<String> adjEntitySet;

    /**
     * The maps are created before the try block because cacheMemb and initEntityScope write into
     * numberIdMapped, id2NumberMap and currencyMap during the steps; orgStatus therefore also
     * stays an empty map when initOrgStatus skips.
     */
    public CheckContext(CheckParam param) {
        log.startWatch();
        this.scopes = new HashMap<>(16);
        this.numberIdMapped = new HashMap<>(16);
        this.id2NumberMap = new HashMap<>(16);
        this.orgStatus = new HashMap<>(16);
        this.currencyMap = new HashMap<>(16);
        this.param = param;
        this.model = param.getModel();
        this.isIncludeADJ = param.isIncludeAdj();
        try {
            // initModel uses queryOne by id and reads the result directly, so an unknown model id
            // fails here, and the catch below turns that into an unavailable context.
            initModel();

            // initEntity must run before initCheckTmpls, which passes entity.p2 to the template
            // lookup, and before the version and scope steps, which need entity.p3 and isCompany.
            initEntity();
            // 获取维度
            initDim();

            // 获取对账模板
            initCheckTmpls();

            // initNoMerges must precede initEntityVersion, which reads the "noMerge" property
            // through getNoMerge.
            initNoMerges();

            // initEntityVersion must run before initEntityScope and initScope, since both keep
            // only organizations whose long number is in entityVersion.
            initEntityVersion();

            // 组织范围
            initEntityScope();

            // 取数范围
            initScope();

            // Runs after initScope because it rewrites the user-defined ids that initScope cached
            // through cacheMemb.
            initBaseMemberId();

            // Needs unLeafEntitySet, which initEntityScope fills.
            initOrgStatus();

            // Last step: it may throw for empty scopes, which the catch below handles, or just
            // clear isAvailable for empty organization ranges or templates.
            checkScope();
        } catch (Throwable t) {
            // Catching Throwable means a business exception from any step, as well as an
            // unexpected runtime error, stops the remaining steps, leaves their fields unset and
            // records the message in checkResult.
            this.isAvailable = false;
            setCheckResult(CheckResult.fail(t.getMessage()));
            log.error(String.format("init CheconText error:\n%s", ThrowableHelper.toString(t)));
        } finally {
            // Runs on success and failure alike; getEntity().p2 here is the organization number
            // when initEntity got far enough to replace the param's entity pair.
            log.infoEnd(
                    String.format("组织%s进行对账，初始化CheckContext耗时。", getCheckParam().getEntity().p2));
        }
    }

    /**
     * Only the check-adjust creation type loads report status; for any other type orgStatus stays
     * the empty map made in the constructor.
     */
    private void initOrgStatus() {
        if (param.getCreateTypeEnum() != null && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            // One batch call for all non-leaf organization numbers in scope for the scene, year
            // and period ids; the returned map replaces orgStatus as a whole.
            Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(this.model.p1, unLeafEntitySet, param.getScene().p1, param.getYear().p1,
                    param.getPeriod().p1);
            setOrgStatus(orgStatus);
        }
    }

    private void initNoMerges() {
        // The no-merge set for this scene, year and period is kept as a property, and getNoMerge
        // reads it back as Set<String>; initEntityVersion later removes entries from this same set
        // object.
        this.putProperty("noMerge", MergeControlHelper.getNoMergeByNumber(this.model.p1, this.getCheckParam().getScene().p1, this.getCheckParam().getYear().p1, this.getCheckParam().getPeriod().p1));
    }

    private void initModel() {
        // Reads only the two support flags from the model row; a missing row gives null and the
        // getBoolean calls below throw.
        DynamicObject dyna = QueryServiceHelper.queryOne("bcm_model",
                "isspptmultrule, isspptdatasort", new QFilter[]{new QFilter("id", QCP.equals, model.p1)});
        this.isSpptMultRule = dyna.getBoolean("isspptmultrule");
        this.isSpptDataSort = dyna.getBoolean("isspptdatasort");
    }

    /**
     * 初始化维度
     */
    private void initDim() {
        // Rows are ordered by dseq, so allDims and selectDimKeys list the dimensions in that
        // order, and the selected fact columns follow it.
        DynamicObjectCollection dims = QueryServiceHelper.query("bcm_dimension",
                "id, number, shortnumber, fieldmapped, issysdimension",
                new QFBuilder().add("model", QCP.equals, model.p1).toArray(), "dseq");

        // Every collection is recreated, so a second call, such as the lazy one from
        // getSelectField, rebuilds them instead of appending duplicates.
        this.fieldMapped = new HashMap<>(16);
        this.allDims = new ArrayList<>(10);
        this.selectDimKeys = new ArrayList<>(10);
        this.userDefineDims = new ArrayList<>(10);
        this.userDefineNumberMap = new HashMap<>(16);
        this.allDimNumberIdMapped = new HashMap<>(16);
        this.allDimIdNumberMapped = new HashMap<>(16);
        // Every dimension, system or not, goes into allDims, selectDimKeys and the two
        // all-dimension id maps; only non-system ones feed the user-defined maps.
        dims.forEach(e -> {
            this.allDims.add(e.getString("number"));
            this.selectDimKeys.add(e.getString("number"));
            if (!e.getBoolean("issysdimension")) {
                // Both directions share one map, so get(dimension number) returns the fact field
                // and get(fact field) returns the dimension number; initUserDefineDimScope relies
                // on the first direction.
                this.fieldMapped.put(e.getString("fieldmapped"), e.getString("number"));
                this.fieldMapped.put(e.getString("number"), e.getString("fieldmapped"));
                this.userDefineDims.add(e.getString("number"));
                // Also two-way: number maps to short number and short number back to number, in
                // the same map.
                this.userDefineNumberMap.put(e.getString("number"),
                        e.getString("shortnumber"));
                this.userDefineNumberMap.put(e.getString("shortnumber"),
                        e.getString("number"));
            }

            // 全维度
            this.allDimNumberIdMapped.put(e.getString("number"),e.getLong("id"));
            // The two all-dimension maps are keyed by the dimension row id and number; a later row
            // with the same number or id overwrites the earlier one.
            this.allDimIdNumberMapped.put(e.getLong("id"),e.getString("number"));
        });

        // Example: if MYCOMPANY is a system dimension of the model it is in allDims but not in
        // userDefineDims, so the flag is true; as a user-defined dimension it would be in both, so
        // the flag is false.
        this.isSpptMyCompany = allDims.contains(PresetConstant.MYCOMPANY_DIM) && !userDefineDims.contains(PresetConstant.MYCOMPANY_DIM);
    }

    /**
     * 增加取数范围，范围为空时移除该维度
     */
    @Override
    public void addScope(String dimNum, Pair<String, String[]> scope) {
        // A null scope deletes the dimension, so queryAndCacheMember returning null for no member
        // numbers removes any earlier scope rather than storing an empty one; an empty array,
        // however, is stored as is.
        if (scope == null) {
            this.scopes.remove(dimNum);
            return;
        }
        this.scopes.put(dimNum, scope);
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    public void setModel(Pair<Long, String> model) {
        this.model = model;
    }


    public void setScopes(Map<String, Pair<String, String[]>> scopes) {
        this.scopes = scopes;
    }


    @Override
    public String[] getSelectField() {
        // Lazy fallback for callers that reach this before init; initDim queries the model's
        // dimensions again and resets all dimension maps.
        if (selectDimKeys == null) {
            initDim();
        }
        return selectDimKeys.toArray(new String[0]);
    }

    /**
     * Replaces the list of selected dimensions; getSelectField then returns exactly these entries.
     */
    public void setSelectField(List<String> fields) {
        this.selectDimKeys = fields;
    }

    @Override
    public String[] getMeasures() {
        // The money field is the only measure requested.
        return new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()};
    }

    @Override
    public Collection<Pair<String, String[]>> getScopes() {
        // Returns the map's values view, so the dimension keys are dropped and each pair carries
        // its own dimension number in p1; checkScope depends on that.
        return this.scopes.values();
    }

    /**
     * Builds the select list for bcm_checktmpl: header fields once per template and entry fields
     * once per entry row, so one template yields as many rows as it has entries.
     */
    private String getSelector() {
        List<String> selector = new ArrayList<>(29);
        selector.add("id");
        selector.add("issingledc");
        selector.add("islinkage");
        selector.add("balance");
        selector.add("number");
        selector.add("name");
        selector.add("elimtype");
        selector.add("diffmode");
        selector.add("diffmodeformula");
        selector.add("checkconfig");

        selector.add("entryentity.id as tmplentryid");
        selector.add("entryentity.changetype.id as changetypeid");
        // The member number columns are aliased to the dimension number constants, so a row
        // exposes each entry's member under the dimension's own number.
        selector.add("entryentity.changetype.number as " + PresetConstant.CHANGETYPE_DIM);

        selector.add("entryentity.elim_changetype.id as elimchangetypeid");
        selector.add("entryentity.elim_changetype.number as elim" + PresetConstant.CHANGETYPE_DIM);

        selector.add("entryentity.multigaap.id as multigaapid");
        selector.add("entryentity.multigaap.number as " + PresetConstant.RULE_DIM);

        selector.add("entryentity.datasort.id as datasortid");
        selector.add("entryentity.datasort.number as " + PresetConstant.DATASORT_DIM);

        selector.add("entryentity.mycompany.id as mycompanyid");
        selector.add("entryentity.mycompany.number as " + PresetConstant.MYCOMPANY_DIM);

        selector.add("entryentity.dc as dc");
        selector.add("entryentity.elimdc as elimdc");

        selector.add("entryentity.seq as seq");
        selector.add("entryentity.diffitem as diffitem");
        selector.add("templatecatalog.id");
        selector.add("templatecatalog.number");
        // processnumber is the grouping key in initCheckTmpls and may be empty, in which case
        // initTmplCatalogProcess fills it from the template catalog.
        selector.add("templatecatalog.process.id as processid");
        selector.add("templatecatalog.process.number as processnumber");
        return String.join(",", selector);
    }

    /**
     * Loads the templates for this run, drops those the user may not use or that do not cover the
     * period, fills missing process links, and rebuilds checkTmplMap keyed by process number.
     */
    private void initCheckTmpls() {

        Set<Long> tmplids = new HashSet<>();

        QFBuilder qf = new QFBuilder();
        // With check record ids present, templates come from those records; otherwise from the
        // templates dispensed to this organization's number, optionally restricted to the ids
        // chosen in the param.
        if (isBatchDiff()) {
            qf.add("id", QCP.in, queryTmplsByCheckRecord(this.getCheckParam().get("checkRecordIds")));
        } else {
            Set<Long> tmplIds = new HashSet<>();
            // getCheckTmpl().p1 is an array of template ids; with no chosen templates an empty id
            // set is passed on.
            if (param.getCheckTmpl() != null) {
                tmplIds.addAll(Arrays.asList(param.getCheckTmpl().p1));
            }
            qf.add("id", QCP.in, CheckUtil.queryDispensedTmpls(model.p1, param.getScene().p1, tmplIds,
                    param.getElimType(), Sets.newHashSet(this.entity.p2)));
        }

        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checktmpl",
                getSelector(), qf.toArray());

        // Users with root permission on the model skip the permission filter; everyone else loses
        // the rows whose template id is in the NOPERM class.
        Boolean adminUserBol = MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()),
                String.valueOf(this.model.p1));
        if(!adminUserBol){
            // 获取对账模板权限
            ArrayListMultimap<String, Long> checkTmplPermMap = PermClassEntityHelper
                    .getPermissionMapBatch("bcm_checktmpl", String.valueOf(this.model.p1), RequestContext.get().getUserId());
            // 无权限的对账模板从结果集中剔除
            List<Long> noPermIds = checkTmplPermMap.get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue());
            if (!CollectionUtils.isEmpty(noPermIds)) {
                doc.removeIf(e -> noPermIds.contains(e.getLong("id")));
            }
        }

        // Throwing here ends init; the constructor catches it, so the message reaches the caller
        // through the failed CheckResult.
        if (doc.isEmpty()) {
            throw new KDBizException(new ErrorCode("inner_chk_100",
                    ResManager.loadKDString("当前组织没有分配已启用的对账模板。",
                            "CheckContext_7", "fi-bcm-business", new Object[0])),
                    new Object[0]);
        }

        // 无过程属性的模板自动拉取相同编码的过程成员加过程属性
        Map<Long, DynamicObject> needUpdateDy = new HashMap<>(5);
        // needUpdateDy is keyed by catalog id, so templates sharing one catalog cause at most one
        // member query and one saved catalog.
        for (DynamicObject d : doc) {
            if (StringUtils.isEmpty(d.getString("processnumber"))) {
                this.initTmplCatalogProcess(d, needUpdateDy);
            }
            tmplids.add(d.getLong("id"));
        }
        // Persists the process link on the changed catalogs before going on, so the next run finds
        // processnumber already set.
        if (needUpdateDy.size() > 0) {
            SaveServiceHelper.save(needUpdateDy.values().toArray(new DynamicObject[0]));
        }

        // 剔除不适用当前期间的模板
        Collection<DynamicObject> tmplModels = BusinessDataServiceHelper.loadFromCache("bcm_checktmpl", new QFilter[]{
                new QFilter("id", "in", tmplids)
        }).values();

        // A template with no periods applies to every period and is kept; otherwise it is removed
        // unless some period id equals the run's period id. Example: periods {11, 12} and a run in
        // period 13 remove the template.
        Set<Long> needRemoveIds = tmplModels.stream().filter(m -> {
            DynamicObjectCollection periods = m.getDynamicObjectCollection("period");
            if (periods == null || periods.isEmpty()) {
                return false;
            }
            // Compares the base data id of each period entry with the param's period id (p1), not
            // the period numbers.
            return !periods.stream().anyMatch(p -> (this.getCheckParam().getPeriod().p1).equals(p.getDynamicObject("fbasedataid").getLong("id")));
        }).map(m -> m.getLong("id")).collect(Collectors.toSet());

        // Removes every row of a dropped template, since one template can have many entry rows.
        doc.removeIf(d -> needRemoveIds.contains(d.getLong("id")));

        // An empty result ends init with the period number in the message.
        if (doc.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("无适用期间 [%s] 的模板。",
                    "CheckContext_8", "fi-bcm-business", new Object[0]), param.getPeriod().p2));
        }

        // Groups rows first by process number and then by template number; each inner list holds
        // all entry rows of one template. The lambda parameter named elimType below is this
        // process number.
        Map<String, Map<String, List<DynamicObject>>> groupDos = doc.stream().collect(
                Collectors.groupingBy(e -> e.getString("processnumber"), Collectors.groupingBy(e -> e.getString("number"))));

        // The map is reused and emptied rather than replaced, so a reference obtained earlier
        // through getCheckTmplMap sees the new content.
        if (this.checkTmplMap == null) {
            this.checkTmplMap = new HashMap<>(16);
        }

        if (!this.checkTmplMap.isEmpty()) {
            this.checkTmplMap.clear();
        }

        // 对账模板验证前批量构建缓存数据用于实体对象加载
        CheckTmplDetailBatchModel checkTmplBatchModel = new CheckTmplDetailBatchModel();
        // Every template's rows are registered before initCheckTmplDetailModels runs, so the
        // detail data is built in one batch.
        groupDos.forEach((elimType, v) -> {
            v.forEach((tmplNumber, doList) -> {
                checkTmplBatchModel.addEntryInfo(elimType, tmplNumber, doList);
            });
        });
        // Must run before newCheckTmpl below, which reads the prepared details from this batch
        // model.
        checkTmplBatchModel.initCheckTmplDetailModels();

        // Each process number maps to the list of CheckTmpl objects built from its templates.
        groupDos.forEach((elimType, v) -> {
            List<CheckTmpl> tmplList = new ArrayList<>(10);
            v.forEach((tmplNumber, doList) -> {
                // Passes this context, so the template build can read the dimension maps already
                // set by initDim.
                tmplList.add(CheckRecordHelper.newCheckTmpl(this, elimType, tmplNumber, checkTmplBatchModel));
            });
            this.checkTmplMap.put(elimType, tmplList);
        });
    }

    /**
     * Returns the distinct template ids of the given check records; several records of one
     * template give a single id.
     */
    private Set<Long> queryTmplsByCheckRecord(Object checkRecordIds) {
        Set<Long> tmplIds = new HashSet<>();
        QueryServiceHelper.query("bcm_checkrecord", "checktmpl.id",
                        new QFilter[]{new QFilter("id", QCP.in, checkRecordIds)})
                .forEach(e -> tmplIds.add(e.getLong("checktmpl.id")));
        return tmplIds;
    }

    /**
     * Links a template row to a process member whose number equals its catalog number, queues the
     * catalog for saving, or throws when no such member exists.
     */
    private void initTmplCatalogProcess(DynamicObject d, Map<Long, DynamicObject> needUpdateDy) {
        Long id = d.getLong("templatecatalog.id");
        String number = d.getString("templatecatalog.number");

        // The catalog was already handled for an earlier row, so its queued process id is copied
        // without another query.
        DynamicObject dy = needUpdateDy.get(id);
        if (dy != null) {
            d.set("processid", dy.getLong("process.id"));
            d.set("processnumber", number);
            return;
        }

        // Looks up a process member in this model whose number equals the catalog number.
        DynamicObject process = DimensionServiceHelper.queryMemberIdByNumber("bcm_processmembertree", this.model.p1, number);
        if (process != null) {
            Long processId = process.getLong("id");
            // Loads the full catalog so that saving it writes the new process reference.
            DynamicObject cat = BusinessDataServiceHelper.loadSingle(id,
                    EntityMetadataCache.getDataEntityType("bcm_checktmplcatalog"));
            // A reference object with only the id set is enough to link the catalog to the process
            // member; both the reference and process.id are set.
            DynamicObject processObj = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("bcm_processmembertree"));
            processObj.set("id", processId);
            cat.set("process", processObj);
            cat.set("process.id", processId);
            needUpdateDy.put(id, cat);

            d.set("processid", processId);
            d.set("processnumber", number);
            return;
        }

        // No matching process member is an error, and it stops the whole init.
        throw new KDBizException(String.format(ResManager.loadKDString("请维护模板分类中的过程属性：%s",
                "CheckContext_1", "fi-bcm-business", new Object[0]), number));
    }

    /**
     * 构建取数范围
     */
    private void initScope() {
        // No templates means no scope; in practice initCheckTmpls throws first when none remain.
        if (this.checkTmplMap.isEmpty()) {
            return;
        }
        // 指定查询范围
        addScope(PresetConstant.SCENE_DIM,
                Pair.onePair(PresetConstant.SCENE_DIM, toStringArray(param.getScene().p2)));
        // Scene, year and period each get a one-element scope from the param numbers (p2);
        // toStringArray only wraps a single number in an array.
        addScope(PresetConstant.FY_DIM,
                Pair.onePair(PresetConstant.FY_DIM, toStringArray(param.getYear().p2)));
        addScope(PresetConstant.PERIOD_DIM,
                Pair.onePair(PresetConstant.PERIOD_DIM, toStringArray(param.getPeriod().p2)));
        // Only a non-leaf organization gets a currency scope; with no currency in the param, the
        // organization's currency from initEntity is looked up and cached.
        if (!(this.isCompany)) {
            if (param.getCurrency() == null || param.getCurrency().p2 == null) {
                addScope(PresetConstant.CURRENCY_DIM,
                        queryAndCacheMember("bcm_currencymembertree", PresetConstant.CURRENCY_DIM, this.currencyNumber));
            } else {
                addScope(PresetConstant.CURRENCY_DIM,
                        Pair.onePair(PresetConstant.CURRENCY_DIM, toStringArray(param.getCurrency().p2)));
            }
        }

        // These sets gather member numbers from every template entry, so duplicates across
        // templates collapse to one.
        Set<String> accountNumb = new HashSet<>(16);
        Set<String> ctNumb = new HashSet<>(16);
        Set<String> ruleNumb = new HashSet<>(16);
        Set<String> dataSortNumb = new HashSet<>(16);
        Set<String> auditTrailNumb = new HashSet<>(16);
        Map<String, Set<String>> userDefinedDimMap = new HashMap<>(16);

        // 获取汇总方式为跳过的审计跟踪明细成员
        QFBuilder qf = new QFBuilder();
        // Leaf audit-trail members whose aggregation is SKIP are collected by number and later
        // left out of the audit-trail scope.
        qf.add("model.id", QCP.equals, model.p1);
        qf.add("aggoprt", QCP.equals, AggOprtEnum.SKIP.getSign());
        qf.add("isleaf", QCP.equals, true);
        Set<String> skipAggoprtATNums = QueryServiceHelper.query("bcm_audittrialmembertree",
                        "number,datasource", qf.toArray()).stream().map(e -> e.getString("number"))
                .collect(Collectors.toSet());

        // Walks each entry of each template; entries flagged as difference items add nothing to
        // any scope.
        this.checkTmplMap.forEach((k, v) ->
                v.stream().forEach(e -> e.getEntries().forEach(entry -> {

                    // 表头维度
                    if (!entry.isDiffitem()) {
                        // 科目维度
                        Optional.ofNullable(entry.getAccountNumbers()).ifPresent(p -> accountNumb
                                .addAll(entry.getAccountNumbers()));
                        // 变动类型维度
                        Optional.ofNullable(entry.getChangetypeNumber()).ifPresent(p ->{
                            ctNumb.add(entry.getChangetypeNumber());
                            // Change type, rule and data sort use the id already carried by the
                            // entry, so no extra member query is needed for them.
                            cacheMemb(PresetConstant.CHANGETYPE_DIM, p,entry.getChangetype());
                        });
                        // 规则维度
                        if (isSpptMultRule) {
                            Optional.ofNullable(entry.getRuleNumber()).ifPresent(p ->{
                                ruleNumb.add(entry.getRuleNumber());
                                cacheMemb(PresetConstant.RULE_DIM, p,entry.getRule());
                            });
                        }
                        // 数据源维度
                        if (isSpptDataSort) {
                            Optional.ofNullable(entry.getDatasortNumber()).ifPresent(p ->{
                                dataSortNumb.add(entry.getDatasortNumber());
                                cacheMemb(PresetConstant.DATASORT_DIM, p,entry.getDatasort());
                            });
                        }

                        // 自定义维度
                        this.userDefineDims.forEach(dimNum -> initUserDefineDimScope(userDefinedDimMap, entry, dimNum));
                        // 审计跟踪维度
                        initAudittrailDimScope(auditTrailNumb, entry, "audittrail", skipAggoprtATNums);
                    }
                })));

        // The account scope keeps the template's numbers as given, while the call below only
        // caches ids for the numbers found; its returned pair is not used.
        addScope(PresetConstant.ACCOUNT_DIM, Pair.onePair(PresetConstant.ACCOUNT_DIM, accountNumb.toArray(new String[0])));
        // Example: numbers {"1001","9999"} with only 1001 in the account tree keep both in the
        // scope, but only 1001 gets an entry in numberIdMapped.
        queryAndCacheMember("bcm_accountmembertree", PresetConstant.ACCOUNT_DIM, accountNumb.toArray(new String[0]));

        // The change type scope is added only when the model has that dimension; the members were
        // already cached while walking the entries.
        if (MemberReader.isExistChangeTypeDimension(this.model.p1)){
            addScope(PresetConstant.CHANGETYPE_DIM,
                    Pair.onePair(PresetConstant.CHANGETYPE_DIM, ctNumb.toArray(new String[0])));
        }

        // Entity members come from queryEntity, which also caches their base ids.
        addScope(PresetConstant.ENTITY_DIM, queryEntity());

        // Process scope: Rpt, TRpt and CSTE, plus ADJ and TADJ when adjustments are included; only
        // numbers that exist in the model's process tree end up in the scope.
        if (!param.isIncludeAdj()) {
            addScope(PresetConstant.PROCESS_DIM,
                queryAndCacheMember("bcm_processmembertree", PresetConstant.PROCESS_DIM, "Rpt", "TRpt",
                    "CSTE"));
        } else {
            addScope(PresetConstant.PROCESS_DIM,
                queryAndCacheMember("bcm_processmembertree", PresetConstant.PROCESS_DIM, "Rpt", "TRpt", "ADJ",
                    "TADJ", "CSTE"));
        }



        // Same pattern as change type: the audit-trail scope is set only when the model has that
        // dimension.
        if (MemberReader.isExistAuditTrailDimension(this.model.p1)){
            addScope(PresetConstant.AUDITTRIAL_DIM,
                    Pair.onePair(PresetConstant.AUDITTRIAL_DIM, auditTrailNumb.toArray(new String[0])));
        }


        // Only user dimensions that matched at least one template member have a map entry; a user
        // dimension absent from the map gets no scope at all.
        userDefinedDimMap.forEach((dimNumber, membSet) -> {
            // With no member numbers, queryAndCacheMember returns null and addScope drops the
            // dimension.
            if (membSet == null || membSet.size() == 0) {
                addScope(dimNumber, queryAndCacheMember("bcm_userdefinedmembertree", dimNumber));
            } else {
                addScope(dimNumber, Pair.onePair(dimNumber, membSet.toArray(new String[0])));
            }
        });

        // Rule and data-sort scopes use the numbers gathered above, which stay empty when no entry
        // named such a member.
        if (this.isSpptMultRule) {
            addScope(PresetConstant.RULE_DIM, Pair.onePair(PresetConstant.RULE_DIM, ruleNumb.toArray(new String[0])));
        }

        if (this.isSpptDataSort) {
            addScope(PresetConstant.DATASORT_DIM,
                    Pair.onePair(PresetConstant.DATASORT_DIM, dataSortNumb.toArray(new String[0])));
        }
    }

    /**
     * Replaces each cached user-defined member id that has a copyfrom id with that source id,
     * within numberIdMapped.
     */
    private void initBaseMemberId() {
        Set<Long> ids = new HashSet<>(16);
        // First pass collects the ids cached for user-defined dimensions only; other dimensions
        // are left as they are.
        this.numberIdMapped.forEach((dim, map) -> {
            if (this.userDefineDims.contains(dim)) {
                map.forEach((number, id) -> {
                    ids.add(id);
                });
            }
        });

        // Example: member "X" cached with id 501 whose row has copyfrom 300 ends up as
        // numberIdMapped[dim]["X"] = 300; a row with copyfrom 0 keeps its own id.
        Map<Long, Long> idMap = new HashMap<>(16);
        // The loader returns only rows whose id is in the collected set.
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache("bcm_userdefinedmembertree", "id,number,copyfrom", new QFilter[]{new QFilter("id", QCP.in, ids)});
        datas.forEach((k, v) -> {
            long copyfrom = v.getLong("copyfrom.id");
            // A copyfrom id of 0 means the member has no source, so it is not remapped.
            if (copyfrom != 0) {
                idMap.put(v.getLong("id"), copyfrom);
            }
        });


        // Only entries whose cached id has a copyfrom id are remapped, each within its own
        // user-defined dimension map. id2NumberMap keeps the original ids.
        this.numberIdMapped.forEach((dim, map) -> {
            if (this.userDefineDims.contains(dim)) {
                map.replaceAll((number, id) -> idMap.getOrDefault(id, id));
            }
        });

    }

    /**
     * Validates the scopes built so far: an empty non-entity dimension throws, while empty
     * entity-type scopes, no leaf organizations or no templates only make the context unavailable.
     */
    private void checkScope() {
        Set<String> dimNames = new HashSet<>(16);
        Set<String> endDimNames = new HashSet<>(16);
        // Null pairs are skipped; addScope never stores null, but setScopes can supply a map that
        // holds some.
        for (Pair<String, String[]> pair : getScopes()) {
            if (pair == null)
                continue;
            // Entity, MYCOMPANY and internal-company dimensions are collected apart, because an
            // empty range there means nothing to check rather than a broken template.
            if (PresetConstant.ENTITY_DIM.equals(pair.p1) || PresetConstant.MYCOMPANY_DIM.equals(pair.p1)
                    || PresetConstant.INTERNALCOMPANY_DIM.equals(pair.p1)) {
                if (pair.p2 == null || pair.p2.length == 0) {
                    endDimNames.add(DimTypesEnum.getDimTypesEnumByNumber(pair.p1).getName());
                }
            } else {
                // Only dimension numbers known to DimTypesEnum are checked; an empty scope for any
                // other dimension, such as a user-defined one, passes.
                if(DimTypesEnum.include(pair.p1)){
                    if (pair.p2 == null || pair.p2.length == 0){
                        dimNames.add(DimTypesEnum.getDimTypesEnumByNumber(pair.p1).getName());
                    }
                }
            }
        }
        // Thrown inside the constructor's try, so it becomes a failed result listing the empty
        // dimensions by display name.
        if (dimNames.size() > 0) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("抵销模板中%s维度为空，请检查抵销模板",
                                    "CheckContext_3", "fi-bcm-business", new Object[0]),
                            String.join(", ", dimNames)));
        }
        // Example: an empty entity scope gives "unavailable" and a warning, while the steps after
        // it still run.
        if (endDimNames.size() > 0) {
            this.isAvailable = false;
            log.warn(String.format("模板中%s维度为空，请检查对账数据。",
                    String.join(", ", endDimNames)));
        }

        // 验证末级单位
        if (this.leafEntitySet.isEmpty()) {
            // No leaf organization in range means nothing to check, so the run is marked
            // unavailable instead of failing.
            this.isAvailable = false;
            log.warn(String.format("组织%s下没有可参与对账的明细节点，不需要对账。",
                    this.getCheckParam().getEntity().p2));
        }

        // 验证模板
        if (this.checkTmplMap.isEmpty()) {
            // Reached when every group was dropped after grouping; the empty cases before that
            // already threw in initCheckTmpls.
            this.isAvailable = false;
            log.warn("没有匹配到对账模板，不需要对账。");
        }
    }

    /**
     * Reads the organization as of the run's year and period, and sets entity, isCompany and
     * currencyNumber for the later steps.
     */
    protected void initEntity() {
        Long entityid = this.getCheckParam().getEntity().p1;
        if (entityid == null) {
            throw new KDBizException(ResManager.loadKDString("组织为空，请检查对账参数。",
                    "CheckContext_11", "fi-bcm-business", new Object[0]));
        }

        // The lookup is by id, year and period; when it returns null, entity, isCompany and
        // currencyNumber keep their defaults.
        DynamicObject dyna = OrgCurrencyServiceHelper.getOrgById(entityid,
                this.getCheckParam().getYear().p1, this.getCheckParam().getPeriod().p1);
        if (dyna != null) {
            // A leaf organization counts as a company here; everything keyed on isCompany follows
            // from this flag.
            boolean isLeaf = dyna.getBoolean("isleaf");
            this.setCompany(isLeaf);
            // Rewrites the param's entity pair to id plus number, so later uses of getEntity().p2,
            // including the log line, show the number.
            this.getCheckParam().setEntity(Pair.onePair(entityid, dyna.getString("number")));
            this.entity = Tuple.create(dyna.getLong("id"), dyna.getString("number"),
                    dyna.getString("longnumber"));
            // 报表币
            if (this.getCheckParam().getCurrency() != null) {
                // A currency given in the param overrides the organization's own currency.
                this.currencyNumber = this.getCheckParam().getCurrency().p2;
            } else {
                this.currencyNumber = dyna.getString("currency.number");
            }

            // A leaf organization that is not an internal organization cannot be checked and stops
            // init.
            if (isLeaf && !dyna.getBoolean("isinnerorg")) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("非内部组织无需对账", "CheckContext_6",
                                "fi-bcm-business", new Object[0])));
            }
        }
    }

    /**
     * 查询并缓存维度信息
     */
    private Pair<String, String[]> queryAndCacheMember(String entity, String dimNumber, String... membNumber) {
        // Returns null for no member numbers, so the caller's addScope removes the dimension;
        // otherwise each member found is cached, and the returned numbers list only those found.
        // Example: ("Rpt","TRpt","CSTE") with CSTE absent gives [Rpt, TRpt].
        if (membNumber == null || membNumber.length == 0) {
            return null;
        }
        List<Pair<String, Long>> pairs = queryMember(entity, dimNumber, membNumber);
        for (Pair<String, Long> pair : pairs) {
            cacheMemb(dimNumber, pair.p1, pair.p2);
        }
        List<String> membNumbers = new ArrayList<>(10);
        pairs.forEach(e -> membNumbers.add(e.p1));
        return Pair.onePair(dimNumber, membNumbers.toArray(new String[0]));
    }

    /**
     * 查询取数范围中指定的维度
     *
     * @return key-value: number-id
     */
    private List<Pair<String, Long>> queryMember(String entity, String dim, String... memb) {
        QFBuilder qfbuilder = new QFBuilder();
        qfbuilder.add("model", QCP.equals, this.model.p1);
        // A single number uses an equals filter and several use IN; callers never pass zero
        // numbers, since queryAndCacheMember returns early in that case.
        if (memb.length == 1) {
            qfbuilder.add("number", QCP.equals, memb[0]);
        } else {
            qfbuilder.add("number", QCP.in, memb);
        }
        DynamicObjectCollection col = MemberServiceHelper.queryBaseMember(entity, "id, number", qfbuilder.toArray());
        List<Pair<String, Long>> membs = new ArrayList<>(col.size());
        col.forEach(e -> membs.add(Pair.onePair(e.getString("number"), e.getLong("id"))));
        return membs;
    }

    /**
     * 查询组织维度的取数范围
     */
    private Pair<String, String[]> queryEntity() {
        // Builds the entity scope: leaf organizations below the organization's long number, or
        // below getSecondLongNumber of it for a company, kept only if their long number is in
        // entityVersion.
        String dim = PresetConstant.ENTITY_DIM;

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, this.model.p1);

        qfBuilder.add("isexchangerate", QCP.equals, false);
        // For a company the MYCOMPANY case keeps non-leaf rows here too; without MYCOMPANY only
        // leaves under that prefix are taken.
        if (this.isCompany) {
            //根据抵销只需要取下一级组织
            qfBuilder.add("longnumber", QCP.like,
                    EntityServiceHelper.getSecondLongNumber(this.entity.p3) + "!%");
            if (!this.isSpptMyCompany) {
                // 如果没有日常经济业务维度，要区分层级
                qfBuilder.add("isleaf", QCP.equals, true);
            }
        } else {
            // The "!%" pattern matches strict descendants only; the organization itself is not
            // among these rows.
            qfBuilder.add("longnumber", QCP.like, this.entity.p3 + "!%");
            qfBuilder.add("isleaf", QCP.equals, true);
        }

        // copyfrom is selected because EntityServiceHelper.getBaseEntityId reads it to choose the
        // id that is cached.
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                "id, number, longnumber, copyfrom", qfBuilder.toArray());

        Set<String> membNumbers = new HashSet<>(16);
        // 如果有日常经济业务维度，还得包含非明细节点
        if (this.isSpptMyCompany) {
            // With MYCOMPANY, non-leaf organizations of the subtree, the root included, are added
            // too; both branches use getLongNumberQF, which itself picks the prefix from
            // isCompany.
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, this.model.p1);
            qf.add("isexchangerate", QCP.equals, false);
            if (this.isCompany) {
                qf.add(getLongNumberQF());
            }else{
                qf.add(getLongNumberQF());
            }
            qf.add("isleaf", QCP.equals, false);
            BusinessDataServiceHelper
                    .loadFromCache("bcm_entitymembertree", "id, number, copyfrom", qf.toArray())
                    .values().forEach(parent -> {
                        // These parent rows are cached and added without the entityVersion check
                        // applied to the rows below.
                        cacheMemb(dim, parent.getString("number"),
                                EntityServiceHelper.getBaseEntityId(parent));
                        membNumbers.add(parent.getString("number"));
                    });
        }

        doc.forEach(e -> {
            // 因为版本占位
            if (entityVersion.contains(e.getString("longnumber"))) {
                // Only rows whose long number is in entityVersion are cached and put into the
                // scope.
                cacheMemb(dim, e.getString("number"), EntityServiceHelper.getBaseEntityId(e));
                membNumbers.add(e.getString("number"));
            }
        });
        // A HashSet keeps each number once, so a parent that also came back in the main query is
        // not repeated.
        return Pair.onePair(dim, membNumbers.toArray(new String[0]));
    }

    private void initEntityVersion() {
        // Collects the long numbers of organizations that may take part: internal organizations,
        // and also non-leaf ones unless ConfigServiceHelper.isHwApp() is true, all under
        // getSecondLongNumber of the organization.
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("model", QCP.equals, this.model.p1);
        QFilter qFilter = new QFilter("isinnerorg", QCP.equals, true);
        if(!ConfigServiceHelper.isHwApp()){
            qFilter.or("isleaf", QCP.equals, false);
        }
        qfBuilder.add(qFilter);
        qfBuilder.add("isexchangerate", QCP.equals, false);
        // The pattern has no "!" before %, so the prefix node itself and any long number starting
        // with the same text also match.
        qfBuilder.add("longnumber", QCP.like,
                EntityServiceHelper.getSecondLongNumber(this.entity.p3) + "%");
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_entitymembertree",
                "id, longnumber, number", qfBuilder.toArray());

        // EntityVersioningUtil.filterOrgOnCheck trims the rows in place using the year number and
        // period id before the long numbers are taken.
        EntityVersioningUtil.filterOrgOnCheck(doc, this.model.p1, this.param.getYear().p2, this.param.getPeriod().p1);

        // Only long numbers are kept; the organization's own long number is added next so it
        // always passes the membership checks.
        this.entityVersion = doc.stream().map(e -> e.getString("longnumber")).collect(Collectors.toSet());

        // 加入自己
        this.entityVersion.add(this.entity.p3);

        // 剔除不参与合并的组织
        Set<String> noMerge = this.getNoMerge();
        // Skipped for a company. removeIf here changes the set stored under the "noMerge" property
        // itself, so later getNoMerge calls see the trimmed set.
        if (!isCompany && noMerge != null && noMerge.size() > 0) {
            // Long numbers join levels with "!", and each no-merge entry is "parent!org", so an
            // entry matches only whole "!"-separated segments of the full path here.
            noMerge.removeIf(num -> hasSegment(this.entity.p3, num));
            // Example: organization "A!B", noMerge {"A!B","B!D"}: "A!B" is dropped from noMerge as
            // part of the organization's own path, then "A!B!D" and "A!B!D!E" leave entityVersion.
            this.entityVersion.removeIf(longNum -> noMerge.stream().anyMatch(num -> hasSegment(longNum, num)));
        }
        // Stores the same set object; removals done later in initEntityScope are visible through
        // this property too.
        this.putProperty("entityVersion", entityVersion);

    }

    /**
     * 获取有效范围
     */
    private void initEntityScope() {
        // Builds the non-leaf, CSTE, partial-merge, leaf and adjustment organization sets from the
        // subtree, all filtered by entityVersion.
        this.unLeafEntitySet = new HashSet<>(16);
        this.unLeafEntityIds = new HashSet<>(16);

        QFBuilder qf3 = new QFBuilder();
        qf3.add("model", QCP.equals, this.model.p1);
        qf3.add("isleaf", QCP.equals, false);
        qf3.add("isexchangerate", QCP.equals, false);
        qf3.add(getLongNumberQF());
        // getLongNumberQF includes the subtree root itself, so the organization, or its parent for
        // a company, can be in unLeafEntitySet.
        QueryServiceHelper.query("bcm_entitymembertree", "id,number, longnumber, currency.number",
                qf3.toArray()).forEach(e -> {
            // 因为版本占位
            if (entityVersion.contains(e.getString("longnumber"))) {
                unLeafEntitySet.add(e.getString("number"));
                unLeafEntityIds.add(e.getLong("id"));
                this.currencyMap.put(e.getString("number"), e.getString("currency.number"));
            }
        });
        // Both sets are recreated here and filled only from organizations that MergeControlHelper
        // returns for the non-leaf set.
        this.srptUnLeafEntitySet = new HashSet<>(16);
        this.csteUnLeafEntitySet = new HashSet<>(16);
        // 判断部分抵销组织
        Map<String, MergeDataSourceEnum> mergeDataSourceMap = MergeControlHelper.getMergeDataSet(this.model.p1,
                this.getCheckParam().getScene().p1, this.getCheckParam().getYear().p1,
                this.getCheckParam().getPeriod().p1, this.unLeafEntitySet);
        // Organizations mapped to CSTE go to the CSTE set; any other merge data source counts as
        // partial merge.
        mergeDataSourceMap.forEach((k, v) -> {
            if (v == MergeDataSourceEnum.CSTE) {
                // 部分抵销组织为CSTE流程(非明细的部分抵销组织)
                this.csteUnLeafEntitySet.add(k);
            } else {
                // 部分抵销组织
                this.srptUnLeafEntitySet.add(k);
            }
        });
        /** 抵消投资范围 **/
        // 获取抵销投资组织范围
        Set<String> myCsteUnLeafEntitySet = new HashSet<>(16);
        Set<String> myLeafEntitySet = new HashSet<>(16);
        // A copy of entityVersion, so removals on the adjustment side can differ from those on the
        // main side.
        Set<String> adjentityVersion = new HashSet<>(this.entityVersion);

        // Applies only when the model parameter CM028 is off and the run is a check-adjust
        // creation; otherwise all CSTE non-leaf organizations count for adjustments.
        if (!ConfigServiceHelper.getBoolParam(this.model.p1, "CM028") && param.getCreateTypeEnum() != null
                && CheckCreateTypeEnum.CHECKADJUST_CREATE.value.equals(param.getCreateTypeEnum().value)) {
            // 剔除CSTE非明细组织下的组织
            if (this.isSpptMyCompany) {
                // With MYCOMPANY only the adjustment copy loses organizations below CSTE nodes;
                // the "!"+number+"!" test needs the CSTE number as an inner segment, so "A!B!C" is
                // removed for CSTE "B" while "A!B" stays.
                adjentityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });
            } else {
                // Without MYCOMPANY the same removal is applied to entityVersion itself, so
                // leafEntitySet below no longer contains organizations under CSTE nodes.
                this.entityVersion.removeIf(e -> {
                    for (String csteEntity : csteUnLeafEntitySet) {
                        if (e.contains("!" + csteEntity + "!")) {
                            return true;
                        }
                    }
                    return false;
                });
            }

            csteUnLeafEntitySet.forEach(e -> {
                // Keeps a CSTE organization when some remaining long number ends with its number;
                // this is a plain text suffix test, not a segment test.
                if (adjentityVersion.stream().anyMatch(v -> v.endsWith(e))) {
                    myCsteUnLeafEntitySet.add(e);
                }
            });
            // Re-stores the same set object under "entityVersion".
            this.putProperty("entityVersion", entityVersion);
        } else {
            myCsteUnLeafEntitySet.addAll(csteUnLeafEntitySet);
        }

        // Leaf internal organizations strictly below the prefix; each row is tested separately
        // against entityVersion for the main sets and against the copy for the adjustment set.
        this.leafEntitySet = new HashSet<>(16);
        // 加载叶子单位
        if (isCompany) {
            // Company case: the prefix is getSecondLongNumber of the organization's long number,
            // as in queryEntity.
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, this.model.p1);
            qf.add("isinnerorg", QCP.equals, true);
            qf.add("isexchangerate", QCP.equals, false);
            qf.add("isleaf", QCP.equals, true);
            qf.add("isinnerorg", QCP.equals, true);
            qf.add("longnumber", QCP.like,
                    EntityServiceHelper.getSecondLongNumber(this.entity.p3) + "!%");
            QueryServiceHelper
                    .query("bcm_entitymembertree", "number, longnumber, currency.number",
                            qf.toArray())
                    .forEach(e -> {
                        // 是否用自定义版本占位
                        if (entityVersion.contains(e.getString("longnumber"))) {
                            leafEntitySet.add(e.getString("number"));
                            this.currencyMap.put(e.getString("number"), e.getString("currency.number"));
                        }
                        if(adjentityVersion.contains(e.getString("longnumber"))) {
                            myLeafEntitySet.add(e.getString("number"));
                        }
                    });
        } else {
            // Non-company case: leaves strictly below the organization's own long number.
            QFBuilder qf = new QFBuilder();
            qf.add("model", QCP.equals, this.model.p1);
            qf.add("isinnerorg", QCP.equals, true);
            qf.add("isexchangerate", QCP.equals, false);
            qf.add("isleaf", QCP.equals, true);
            qf.add("longnumber", QCP.like, this.entity.p3 + "!%");
            QueryServiceHelper
                    .query("bcm_entitymembertree", "number, longnumber, currency.number",
                            qf.toArray())
                    .forEach(e -> {
                        // 是否用自定义版本占位
                        if (entityVersion.contains(e.getString("longnumber"))) {
                            leafEntitySet.add(e.getString("number"));
                            this.currencyMap.put(e.getString("number"), e.getString("currency.number"));
                        }
                        if(adjentityVersion.contains(e.getString("longnumber"))) {
                            myLeafEntitySet.add(e.getString("number"));
                        }
                    });
        }

        /** 这里是抵消组织投资方范围 **/
        this.adjEntitySet = new HashSet<>(16);
        // With MYCOMPANY the adjustment set is the surviving CSTE nodes plus the leaves from the
        // copy; without it, the main leaf set is used.
        if (this.isSpptMyCompany) {
            // 存在日常经济业务维度，则要加上明细节点
            this.adjEntitySet.addAll(myCsteUnLeafEntitySet);
            this.adjEntitySet.addAll(myLeafEntitySet);
            // 选择对账投资组织
            if (isIncludeADJ) {
                // When adjustments are included, EntityServiceHelper.trans2WithParentEntity
                // returns a new set that replaces adjEntitySet.
                this.adjEntitySet = EntityServiceHelper.trans2WithParentEntity(this, this.adjEntitySet);
            }
        } else {
            // 不存在日常经济业务维度，使用明细节点
            this.adjEntitySet.addAll(leafEntitySet);
            // 选择对账投资组织
            if (isIncludeADJ) {
                this.adjEntitySet = EntityServiceHelper.trans2WithParentEntity(this, this.adjEntitySet);
            }
        }
    }

    private QFilter getLongNumberQF() {
        // Matches the node itself or any strict descendant. Example: "A!B" matches "A!B" and
        // "A!B!C" but not "A!BC".
        String longNumber = getLongNumber();
        return new QFilter("longnumber", QCP.like,
                longNumber + "!%").or("longnumber", QCP.equals, longNumber);
    }

    /**
     * For a company the subtree starts at getSecondLongNumber of its long number; otherwise at its
     * own long number.
     */
    private String getLongNumber() {
        return this.isCompany ? EntityServiceHelper.getSecondLongNumber(this.entity.p3)
                : this.entity.p3;
    }

    /**
     * Wrapping both strings in "!" makes matches align with whole segments. Example: "A!B!C" has
     * segment run "B!C" (true), while "A!BB!C" does not (false).
     */
    private static boolean hasSegment(String longNumber, String num) {
        return ("!" + longNumber + "!").contains("!" + num + "!");
    }

    /**
     * Varargs wraps a single number into a one-element array, which is all the callers need.
     */
    private String[] toStringArray(String... s) {
        return s;
    }

    @Override
    public List<String> getAllDims() {
        return allDims;
    }

    /**
     * 初始化自定义维度范围
     */
    private void initUserDefineDimScope(Map<String, Set<String>> userDefineDimMap, CheckTmpl.Entry entry, String dimNum) {
        // The fact field of the user dimension is the sign used on template entry details; dimNum
        // must be one of userDefineDims so that fieldMapped has it.
        String field = this.fieldMapped.get(dimNum);
        // Only the first dims entry whose sign equals the field is used.
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> field.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign obj = t.get();
            if (obj == null) {
                return;
            }
            // Each detail is expanded by MembRangeItem from its member, tree id and range into
            // concrete members, and each match is added and cached.
            for (CheckTmplEntryDetail detail : obj.getDetails()) {
                new MembRangeItem(CheckUtil.getEntityBySign(detail.getSign()),
                        detail.getMemberTreeId(), detail.getNumber(),
                        RangeEnum.getRangeByVal(detail.getScope()), detail.isCust(), this.model.p1)
                        .matchItems(e -> {
                            // The set for a dimension is created on the first match, so a
                            // dimension with no matched members never gets a map entry.
                            Set<String> dimSet = userDefineDimMap.get(dimNum);
                            if (dimSet == null) {
                                dimSet = new HashSet<>(16);
                                userDefineDimMap.put(dimNum, dimSet);
                            }
                            dimSet.add(e.number);
                            cacheMemb(dimNum, e.number, Long.valueOf(e.id.toString()));
                        });

            }
        }
    }

    private void initAudittrailDimScope(Set<String> dimSet, CheckTmpl.Entry entry, String dimNum, Set<String> skipAggoprtATNums) {
        // Same expansion as for user dimensions, with the sign given directly as "audittrail".
        Optional<CheckTmpl.EntryDetailWithSign> t = entry.getDims().stream().filter(e -> dimNum.equals(e.getSign())).findFirst();
        if (t.isPresent()) {
            CheckTmpl.EntryDetailWithSign obj = t.get();
            if (obj == null) {
                return;
            }
            for (CheckTmplEntryDetail detail : obj.getDetails()) {
                new MembRangeItem(CheckUtil.getEntityBySign(detail.getSign()),
                        detail.getMemberTreeId(), detail.getNumber(),
                        RangeEnum.getRangeByVal(detail.getScope()), detail.isCust(), this.model.p1)
                        .matchItems(e -> {
                            // 剔除差异库
                            if (!e.number.equals("EntityInputTraDif") && !skipAggoprtATNums.contains(e.number)) {
                                // The member numbered EntityInputTraDif and the skip-aggregation
                                // leaves are neither added to the scope nor cached.
                                dimSet.add(e.number);
                                cacheMemb(dimNum, e.number, Long.valueOf(e.id.toString()));
                            }
                        });

            }
        }
    }

    @Override
    public List<String> getUserDefineDims() {
        return userDefineDims;
    }

    @Override
    public Tuple<Long, String, String> getEntity() {
        return entity;
    }

    @Override
    public CheckParam getCheckParam() {
        return param;
    }

    @Override
    public Map<String, Map<String, Long>> getNumberIdMapped() {
        return this.numberIdMapped;
    }


    @Override
    public Map<Long, String> getId2NumberMap() {
        return this.id2NumberMap;
    }

    @Override
    public Map<String, String> getUserDefineNumberMap() {
        return userDefineNumberMap;
    }

    @Override
    public Map<String, String> getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public boolean isCompany() {
        return isCompany;
    }

    public void setCompany(boolean isCompany) {
        this.isCompany = isCompany;
    }

    @Override
    public Map<EntityKey, Pair<Long, String>> getParentMap() {
        return parentMap;
    }

    @Override
    public void setParentMap(Map<EntityKey, Pair<Long, String>> parentMap) {

        this.parentMap = parentMap;
    }

    /**
     * 缓存维度成员编码与id的映射
     */
    public void cacheMemb(String dimNumber, String membNumber, Long id) {
        // Each dimension gets its own number-to-id map, created on first use.
        Map<String, Long> map = this.numberIdMapped.get(dimNumber);
        if (map == null) {
            map = new HashMap<>(16);
            this.numberIdMapped.put(dimNumber, map);
        }
        // A later call with the same dimension and number overwrites the earlier id.
        map.put(membNumber, id);
        // This reverse map is keyed by id alone across all dimensions, so one id cached under two
        // numbers keeps only the last number written.
        this.id2NumberMap.put(id, membNumber);
    }

    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        return checkTmplMap;
    }

    @Override
    public Map<String, Long> getAllDimNumberIdMapped() {
        return allDimNumberIdMapped;
    }

    @Override
    public Map<Long, String> getAllDimIdNumberMapped() {
        return allDimIdNumberMapped;
    }

    @Override
    public Map<String, String> getEntCurrencyMapped() {
        return entCurrencyMapped;
    }

    @Override
    public void setEntCurrencyMapped(Map<String, String> entCurrencyMapped) {
        this.entCurrencyMapped = entCurrencyMapped;
    }

    @Override
    public boolean isSpptMultRule() {
        return isSpptMultRule;
    }

    @Override
    public boolean isSpptDataSort() {
        return isSpptDataSort;
    }

    @Override
    public boolean isSpptMyCompany() {
        return isSpptMyCompany;
    }

    @Override
    public void setNeedMonitorDataStatus(boolean b) {
        this.isNeedMonitorDataStatus = b;
    }

    @Override
    public boolean isNeedMonitorDataStatus() {
        return this.isNeedMonitorDataStatus;
    }

    @Override
    public Set<String> getLeafEntitySet() {
        return leafEntitySet;
    }

    @Override
    public Set<String> getUnLeafEntitySet() {
        return unLeafEntitySet;
    }

    @Override
    public boolean isAvailable() {
        return isAvailable;
    }

    @Override
    public Map<String, Boolean> getOrgStatus() {
        return orgStatus;
    }

    @Override
    public void setOrgStatus(Map<String, Boolean> orgStatus) {
        this.orgStatus = orgStatus;
    }

    @Override
    public CheckResult getCheckResult() {
        return checkResult;
    }

    @Override
    public void setCheckResult(CheckResult checkResult) {
        this.checkResult = checkResult;
    }

    @Override
    public <T> void putProperty(String key, T v) {
        this.properties.put(key, v);
    }

    @Override
    public <T> T getProperty(String key) {
        // Unchecked cast: a caller expecting the wrong type gets a ClassCastException at its own
        // assignment, not here.
        return (T) this.properties.get(key);
    }

    @Override
    public String getCurrencyNumber() {
        return this.currencyNumber;
    }

    @Override
    public boolean isIncludeADJ() {
        return this.isIncludeADJ;
    }

    @Override
    public Map<String, String> getCurrencyMap() {
        return this.currencyMap;
    }

    @Override
    public Set<String> getAdjEntitySet() {
        return adjEntitySet;
    }

    @Override
    public Set<String> getNoMerge() {
        // Reads the set stored by initNoMerges; after initEntityVersion it may have fewer entries
        // than were loaded.
        return this.<Set<String>>getProperty("noMerge");
    }

    @Override
    public boolean isBatchDiff() {
        // Batch difference mode means the param carries "checkRecordIds"; initCheckTmpls then
        // loads templates from those records.
        return this.getCheckRecordIds() != null;
    }

    @Override
    public Set<Long> getCheckRecordIds() {
        // Casts whatever the param holds under "checkRecordIds" to Set<Long>.
        return (Set<Long>) this.getCheckParam().get("checkRecordIds");
    }

    @Override
    public Set<String> getSrptUnLeafEntitySet() {
        return this.srptUnLeafEntitySet;
    }

    @Override
    public Set<String> getCsteUnLeafEntitySet() {
        return this.csteUnLeafEntitySet;
    }

    @Override
    public Set<Long> getUnLeafEntityIds() {
        return this.unLeafEntityIds;
    }
}
