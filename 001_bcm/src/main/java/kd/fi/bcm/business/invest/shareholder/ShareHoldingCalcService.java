/*
 * Computes equity-holding relations for one model, scenario, year and period, and rewrites the
 * stored relation records from the result. calcShareHolding runs four steps in a fixed order, each
 * reading context state filled by the steps before it. First the latest share ratios are loaded,
 * then the holders and their direct children are found in the entity tree, then every investment
 * path is walked from each holder, and finally the paths are sorted into five relation types and
 * saved. Each of the nested sort strategies turns walk paths into "holder->investee" ratio totals.
 * buildRecord then turns those totals into records. Saving keeps manual adjustments and templates
 * from the stored records and runs inside one transaction.
 */
package kd.fi.bcm.business.invest.shareholder;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.shareholder.model.HoldingCalcContext;
import kd.fi.bcm.business.invest.shareholder.model.ShareNode;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.MemberServiceHelper;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.db.SQLBuilder4RDB;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;

/**
 * 股权计算服务类
 */
public class ShareHoldingCalcService {

    /**
     * Watch logger, used only to record the failure in initHolderNode before it is rethrown as a
     * business exception.
     */
    private WatchLogger log = BcmLogFactory.getWatchLogInstance(ShareHoldingCalcService.class);
    /**
     * Shared calculation context. It holds the share relations, share nodes, holder list, walk
     * paths and company number/id maps that all the steps below read and fill.
     */
    private HoldingCalcContext ctx;
    /**
     * Relation records built by buildRecord for every processed holder in this run; saveRecord
     * merges them with the stored records and saves them in one batch.
     */
    private DynamicObjectCollection coll = new DynamicObjectCollection();
    /**
     * 重算类型,默认全都算
     */
    private int reCalcType = 3;
    /**
     * Lower bound for isBetween00And50, compared against percentage values (fractions already
     * multiplied by BCMConstant.Hundred).
     */
    private static final BigDecimal Zero = new BigDecimal("0.0");
    /**
     * Upper bound, inclusive, for isBetween00And50 on the same percentage scale.
     */
    private static final BigDecimal FiveTy = new BigDecimal("50.0");
    /**
     * Optional filter of org unit ids as strings; null means every holder is output and every
     * stored record of the period is replaced, otherwise only holders and stored records of these
     * units are touched.
     */
    private List<String> orgUnitIdLists;
    /**
     * Maps each built record to its "type->unitNumber->holderNumber->investeeNumber" key so
     * saveRecord can find the matching stored record; rebuilt on every outputRelaHolding call.
     */
    private HashMap<DynamicObject, String> dynmic2Key;

    /**
     * @param modelId    模型id
     * @param scenarioId 场景id
     * @param fyId       年Id
     * @param periodId   期间id
     */
    public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId) {
        ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
    }

    /**
     * @param ctx HoldingCalcContext
     */
    public ShareHoldingCalcService(HoldingCalcContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @param modelId       long
     * @param scenarioId    long
     * @param fyId          long
     * @param periodId      long
     * @param orgUnitNumber string
     */
    public ShareHoldingCalcService(long modelId, long scenarioId, long fyId, long periodId, String orgUnitNumber) {
        // Same as the four-argument constructor, but also stores the org unit number on the
        // context.
        ctx = new HoldingCalcContext(modelId, scenarioId, fyId, periodId);
        ctx.setOrgUnitNumber(orgUnitNumber);
    }

    /**
     * 计算范围参数目前不参与计算
     *
     * @param range int
     * @return kd.fi.bcm.business.invest.shareholder.ShareHoldingCalcService
     */
    public ShareHoldingCalcService setCalcRange(int range) {
        return this;
    }

    /**
     * Restricts output and deletion to the given org unit ids; returns this so calls can be
     * chained.
     */
    public ShareHoldingCalcService setOrgUnitIdLists(List<String> orgUnitIdLists) {
        this.orgUnitIdLists = orgUnitIdLists;
        return this;
    }

    /**
     * Sets reCalcType; 1 disables carrying manual adjustments over from stored records, see
     * saveRecord.
     */
    public ShareHoldingCalcService setCalcType(int type) {
        this.reCalcType = type;
        return this;
    }

    /**
     * Steps must run in this order: relations load first, holder setup reads the share nodes and
     * relation map, the walk needs the holders, and output reads the walk paths. When no holder
     * exists, initHolderNode shows a tip if a plugin is given, and the later steps still run with
     * an empty holder list.
     */
    public void calcShareHolding(AbstractFormPlugin plugin) {
        initShareHoldingRelation();
        initHolderNode(plugin);
        doCalcHolding();
        outputRelaHolding();
    }

    /**
     * Builds records for the selected holders against the full set of walk paths from the context,
     * then persists them; with orgUnitIdLists set, a holder is included only when its unit id, as
     * a string, appears in the list.
     */
    private void outputRelaHolding() {
        dynmic2Key = new HashMap<>();
        Set<HoldingCalcContext.WalkPath> allWalkPath = this.ctx.getAllWalkPath();
        if (null == this.orgUnitIdLists) {
            this.ctx.getHolderList().forEach(h -> mergerRelaHolding(h, allWalkPath));
        } else {
            this.ctx.getHolderList().forEach(h -> {
                Optional<String> hasHold = this.orgUnitIdLists.stream().filter(f -> f.equals(String.valueOf(h.getUnitId()))).findFirst();
                if (hasHold.isPresent()) {
                    mergerRelaHolding(h, allWalkPath);
                }
            });
        }
        saveRecord();
    }

    /**
     * Merges the new records with the stored ones and writes them. Each new record takes its
     * stored twin out of kvMap, so what stays in kvMap afterwards has no new counterpart. Delete
     * and save run in one transaction, and any exception marks it for rollback before rethrowing.
     */
    private void saveRecord() {
        List<Long> reserveDatas = new ArrayList<>(2);

        Map<String, DynamicObject> kvMap = queryInvRelation();

        if (!coll.isEmpty()) {
            coll.forEach(c -> {
                String type = c.getString("invrelatype");
                // remove, rather than get, is what leaves only unmatched stored records in kvMap
                // for the reserve check further down.
                DynamicObject v1 = kvMap.remove(dynmic2Key.get(c));
                // A record whose investee id is 0 is still saved; only an operation log entry
                // naming the model is written for it.
                if (c.getLong("investeecompany") == 0) {
                    OperationLogUtil.writeOperationLog(ResManager.loadKDString("股权重算", "ShareHoldingCalcService_1", "fi-bcm-formplugin"),
                            String.format(ResManager.loadKDString("数据异常：%1$s", "ShareHoldingCalcService_2", "fi-bcm-business"), c.getLong("model")), c.getLong("model"),
                            "bcm_recalculateform");
                }
                if (null != v1) {
                    //人工调整过的不能再修改
                    if (reCalcType != 1) {
                        c.set("isdelete", v1.get("isdelete"));
                        if (v1.getBoolean("isdelete")) {
                            if (v1.getBoolean("ismodified")) {
                                //被锁定的调整记录需要恢复
                                c.set("isdelete", "0");
                            } else {
                                //未被锁定的调整记录需要删除
                                c.set("isdelete", "1");
                            }
                        } else {
                            BigDecimal minconfirmscale = v1.getBigDecimal("minconfirmscale");
                            BigDecimal confirmScale = v1.getBigDecimal("confirmscale");
                            BigDecimal equvscale = v1.getBigDecimal("equvscale");
                            //前后结果不一致
                            if (checkModify(v1)) {
                                c.set("confirmscale", confirmScale);
                                c.set("minconfirmscale", minconfirmscale);
                                c.set("ismodified", v1.get("ismodified"));
                            }

                            // Only direct relations also keep the stored rule-usage and
                            // confirmation flags; every other type uses the values set in
                            // buildRecord.
                            switch (InvRelaTypeEnum.valueof(type)) {
                                case DirectRelaType:
                                    c.set("isusedinvrule", v1.get("isusedinvrule"));
                                    c.set("isconfirmed", v1.get("isconfirmed"));
                                    break;
                                default:
                            }
                        }
                    }
                    // Elimination templates of a non-deleted stored record are cloned onto the new
                    // record whatever reCalcType is, because the old record is deleted below and
                    // the templates would otherwise be lost.
                    DynamicObjectCollection tmpls = v1.getDynamicObjectCollection("invelimtemplate");
                    if (!v1.getBoolean("isdelete") && (tmpls != null && tmpls.size() > 0)) {
                        DynamicObjectCollection copnyEntries = c.getDynamicObjectCollection("invelimtemplate");
                        for (DynamicObject tmpl : tmpls) {
                            DynamicObject d = (DynamicObject) OrmUtils.clone(tmpl, false, true);
                            copnyEntries.add(d);
                        }
                        c.set("invelimtemplate", copnyEntries);
                    }
                }
            });
        }
        // Stored records with no new counterpart are kept from deletion when they are marked
        // deleted or modified, so manual work survives even if the path behind it no longer
        // exists.
        if (this.reCalcType != 1) {
            //判断哪些调整记录需要保存
            if (!kvMap.isEmpty()) {
                for (DynamicObject v : kvMap.values()) {
                    if (v.getBoolean("isdelete") || checkModify(v)) {
                        reserveDatas.add(v.getLong("id"));
                    }
                }
            }
        }

        try (TXHandle txHandle = TX.required()) {
            try {
                QFBuilder qf = new QFBuilder("model", "=", this.ctx.getModelId());
                qf.add("scenario", "=", this.ctx.getScenarioId());
                qf.add("year", "=", this.ctx.getFyId());
                qf.add("period", "=", this.ctx.getPeriodId());
                //2 间接 3 由多条线路得到 4 穿透最小 5 同级投资
                qf.add("invrelatype", "in", new String[]{"1", "2", "3", "4", "5"});
                if (reserveDatas.size() > 0) {
                    qf.add("id", "not in", reserveDatas);
                }
                // 散点 调整；根据组织单位过滤
                if (null != this.orgUnitIdLists) {
                    qf.add("orgunit", "in", LongUtil.toLongList(this.orgUnitIdLists));
                }
                DeleteServiceHelper.delete("bcm_invrelation", qf.toArray());
                if (coll.size() > 0) {
                    SaveServiceHelper.save(coll.toArray(new DynamicObject[0]));
                }
                // After every recalculation the period's change status row is reset, inside the
                // same transaction.
                saveChangeStatus();
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Treats a record as manually changed when its flag is set, or when its equity scale differs
     * from its confirmed scale. Types above 3 compare against minconfirmscale and the others
     * against confirmscale. Example: type 2 with equvscale 60 and confirmscale 55 returns true.
     * compareTo ignores decimal scale, so 60.0 and 60.00 count as equal.
     */
    private boolean checkModify(DynamicObject v) {
        BigDecimal equvscale = v.getBigDecimal("equvscale");
        BigDecimal confirmScale = v.getInt("invrelatype") > 3 ?
                v.getBigDecimal("minconfirmscale") : v.getBigDecimal("confirmscale");
        return v.getBoolean("ismodified") || (equvscale.compareTo(confirmScale) != 0);
    }

    /**
     * Replaces the change-status row for this model, scenario, year and period. It deletes by
     * plain SQL and then inserts one new row carrying the period's start and end dates and status
     * "1".
     */
    private void saveChangeStatus() {
        StringBuilder sql = new StringBuilder("delete  from T_BCM_InvChangeStatus ");
        sql.append("WHERE FModelId =? and fscenarioid = ? and ffyid = ? and fperiodid = ? ");
        SqlParameter[] params = new SqlParameter[4];
        params[0] = new SqlParameter(":FModelId", Types.BIGINT, this.ctx.getModelId());
        params[1] = new SqlParameter(":fscenarioid", Types.BIGINT, this.ctx.getScenarioId());
        params[2] = new SqlParameter(":ffyid", Types.BIGINT, this.ctx.getFyId());
        params[3] = new SqlParameter(":fperiodid", Types.BIGINT, this.ctx.getPeriodId());
        DB.execute(BCMConstant.DBROUTE, sql.toString(), params);

        ORM orm = ORM.create();
        DynamicObject dyna = orm.newDynamicObject("bcm_invchangestatus");
        Date[] from2End = PeriodUtils.calcStartAndEndDate(this.ctx.getModelId(), this.ctx.getFyId(), this.ctx.getPeriodId());
        dyna.set("id", GlobalIdUtil.genGlobalLongId());
        dyna.set("modelid", this.ctx.getModelId());
        dyna.set("scenarioid", this.ctx.getScenarioId());
        dyna.set("fyid", this.ctx.getFyId());
        dyna.set("periodid", this.ctx.getPeriodId());
        dyna.set("starttime", from2End[0]);
        dyna.set("endtime", from2End[1]);
        //1 改变 0 不改变
        dyna.set("status", "1");
        BusinessDataWriter.save(dyna.getDataEntityType(), new Object[]{dyna});
    }

    /**
     * Loads every stored relation record of the period, filtered by model, scenario, year and
     * period, into a map. Types above 5 are left out. The keys have the same
     * type->unit->holder->investee layout as the keys buildRecord puts in dynmic2Key.
     */
    private Map<String, DynamicObject> queryInvRelation() {
        Map<String, DynamicObject> kvMap = new HashMap<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model", "=", this.ctx.getModelId());
        qf.add("scenario", "=", this.ctx.getScenarioId());
        qf.add("year", "=", this.ctx.getFyId());
        qf.add("period", "=", this.ctx.getPeriodId());
        String selector = "isdelete,id,shareholder.id,orgunit.id,investeecompany.id"
                + ",invrelatype,confirmscale,minconfirmscale,equvscale,isusedinvrule,isconfirmed"
                + ",invelimtemplate,ismodified";
        DynamicObject[] dynas = BusinessDataServiceHelper.load("bcm_invrelation", selector,
                qf.toArray());

        for (DynamicObject dyna : dynas) {
            // 排除出校正的持股
            if (dyna.getInt("invrelatype") <= 5) {
                String key = dyna.getString("invrelatype") + "->" + dyna.getString("orgunit.number") +
                        "->" + dyna.getString("shareholder.number") + "->" + dyna.getString("investeecompany.number");
                // If two stored records produce the same key, the later one replaces the earlier
                // one in the map.
                kvMap.put(key, dyna);
            }
        }
        return kvMap;
    }

    /**
     * @param holder  UnitHolderRelaInfo
     * @param allPath Set<HoldingCalcContext.WalkPath>
     */
    private void mergerRelaHolding(HoldingCalcContext.UnitHolderRelaInfo holder, Set<HoldingCalcContext.WalkPath> allPath) {
        List<AbstractRelaSort> sortChain = new ArrayList<>(2);
        AbstractRelaSort directRelaSort = new DirecteRelaSort(this.ctx);
        CrossingOrgMinShareHolderRelaSort crossingOrgMinShareHolderRelaSort = new CrossingOrgMinShareHolderRelaSort(this.ctx);
        sortChain.add(directRelaSort);
        sortChain.add(new InDirectionRelaSort(this.ctx));
        sortChain.add(new MultiRelaSort(this.ctx));
        sortChain.add(crossingOrgMinShareHolderRelaSort);
        sortChain.add(new SameLevelRelaSort(this.ctx));

        allPath.forEach(walk -> {
            sortChain.forEach(sort -> sort.sortFilter(holder, walk));
        });
        //处理跨组织最小穿透持股比例
        crossingOrgMinShareHolderRelaSort.handelSprecialInvPath(holder, directRelaSort);
        sortChain.forEach(sort -> buildRecord(sort, holder));
    }

    /**
     * Creates one bcm_invrelation record per "holder->investee" key of a strategy. The investee id
     * comes from the context's investee map for direct relations, and from the holder's own
     * company map for the rest. The holder's map may have been moved to the version effective in
     * the period.
     */
    private void buildRecord(AbstractRelaSort sort, HoldingCalcContext.UnitHolderRelaInfo holder) {
        ORM orm = ORM.create();
        sort.relaHoldScacleMap.forEach((key, value) -> {
            DynamicObject dyna = orm.newDynamicObject("bcm_invrelation");
            buildCommonPart(dyna, holder);
            String[] splits = key.split("->");
            dyna.set("invrelatype", sort.getSortType().getType());
            dyna.set("shareholder", this.ctx.getHoldCompNum2IdMap().get(splits[0]));
            if (InvRelaTypeEnum.DirectRelaType.getType().equals(sort.getSortType().getType())) {
                dyna.set("investeecompany", this.ctx.getInvteeCompNum2IdMap().get(splits[1]));
            } else {
                dyna.set("investeecompany", holder.getAllCompanyNum2IdMap().get(splits[1]));
            }
            // Ratios are fractions here; handleScale turns them into percentages, e.g. 0.3 becomes
            // 30.0000000000 with ten decimals.
            dyna.set("equvscale", handleScale(value));
            switch (sort.getSortType()) {
                case INDirectRelaType:
                case MultiRelaType:
                    dyna.set("confirmscale", dyna.get("equvscale"));
                    // Minimum confirmed scale is the complement of the ratio, e.g. 0.3 gives
                    // 70.0000000000. BigDecimal.equals is scale-sensitive, so only a zero of the
                    // same scale as BigDecimal.ZERO takes the zero branch; a value like 0.00 goes
                    // on to the complement, 100.
                    dyna.set("minconfirmscale", handleScale(BigDecimal.ZERO.equals(value) ? BigDecimal.ZERO : BigDecimal.ONE.subtract(value)));
                    break;
                case DirectRelaType:
                    dyna.set("confirmscale", dyna.get("equvscale"));
                    //直接要勾稽上层持股比例
                    dyna.set("minconfirmscale", handleScale(BigDecimal.ONE.subtract(value)));
                    BigDecimal tmp = dyna.getBigDecimal("equvscale");
                    // Direct holdings from 0 to 50 percent inclusive are flagged to use the
                    // investment rule and reset to unconfirmed, e.g. 30 sets "1"/"0". A holding of
                    // 60 sets only isusedinvrule to "0" and leaves isconfirmed untouched.
                    if (isBetween00And50(tmp)) {
                        dyna.set("isusedinvrule", "1");
                        dyna.set("isconfirmed", "0");
                    } else {
                        dyna.set("isusedinvrule", "0");
                    }
                    break;
                case MinRelaType:
                case SameLevelRelaType:
                    dyna.set("minconfirmscale", dyna.get("equvscale"));
                    break;
                default:
            }
            // A record is kept only when the holding company number resolves to an id in the
            // holder-company map; other keys are built and then dropped.
            if (ShareHoldingCalcService.this.ctx.getHoldCompNum2IdMap().get(splits[0]) != null) {
                coll.add(dyna);
                dynmic2Key.put(dyna, sort.getSortType().getType() + "->" + holder.getUnitNum() + "->" + splits[0] + "->" + splits[1]);
            }
        });
    }

    /**
     * True for a non-null percentage from 0 to 50, both ends included; null returns false instead
     * of throwing.
     */
    private static boolean isBetween00And50(BigDecimal tmp) {
        return tmp != null && tmp.compareTo(Zero) >= 0 && tmp.compareTo(FiveTy) <= 0;
    }

    /**
     * Multiplies a fraction by BCMConstant.Hundred and rounds half-up to 10 decimals; a null
     * argument throws.
     */
    private static BigDecimal handleScale(BigDecimal scale) {
        scale = scale.multiply(BCMConstant.Hundred);
        return scale.setScale(10, RoundingMode.HALF_UP);
    }

    /**
     * @param dyna   DynamicObject
     * @param holder UnitHolderRelaInfo
     */
    private void buildCommonPart(DynamicObject dyna, HoldingCalcContext.UnitHolderRelaInfo holder) {
        dyna.set("model", this.ctx.getModelId());
        dyna.set("scenario", this.ctx.getScenarioId());
        dyna.set("year", this.ctx.getFyId());
        dyna.set("period", this.ctx.getPeriodId());
        dyna.set("orgunit", holder.getUnitId());
        dyna.set("creator", RequestContext.get().getUserId());
        dyna.set("createtime", TimeServiceHelper.now());
        dyna.set("modifier", RequestContext.get().getUserId());
        dyna.set("modifytime", TimeServiceHelper.now());
    }

    /**
     * Walks the investment graph once per holder, in parallel; a holder whose number has no share
     * node gets no walk paths.
     */
    private void doCalcHolding() {
        this.ctx.getHolderList().parallelStream().forEach(holder -> {
            ShareNode calcNode = this.ctx.getShareNodes().get(holder.getHolderNumber());
            if (null != calcNode) {
                calcEquvScale(holder, calcNode);
            }
        });
    }

    /**
     * @param holder   UnitHolderRelaInfo
     * @param calcNode ShareNode
     */
    private void calcEquvScale(HoldingCalcContext.UnitHolderRelaInfo holder, ShareNode calcNode) {
        walkShareNode(holder, calcNode, calcNode.packNode(), BCMConstant.One, true, false);
    }


    /**
     * @param holder        UnitHolderRelaInfo
     * @param parentNode    ShareNode
     * @param preWalkPath   String
     * @param preScale      BigDecimal
     * @param isRoot        boolean
     * @param isCyclePath   boolean
     */
    private void walkShareNode(HoldingCalcContext.UnitHolderRelaInfo holder, ShareNode parentNode, String preWalkPath, BigDecimal preScale, boolean isRoot, boolean isCyclePath) {
        if (!isRoot) {
            holder.addWalkPath(preWalkPath, preScale, isCyclePath);
            //成环 不需要记录了
            if (isCyclePath) {
                return;
            }
        }
        // Each child's scale is the parent scale times the ratio of that edge, e.g. A->B at 0.6
        // then B->C at 0.5 gives A->B->C with scale 0.30. A missing edge in the relation map would
        // make the multiply throw.
        parentNode.getInvChildren().forEach(c -> {
            boolean isCycle = isContains(preWalkPath, c.packNode());
            BigDecimal currScale = preScale.multiply(this.ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()));
            //直接持股 且 持有人ID 等于投资单位；间接持股 记录 从持有人ID到父节点的路径
            if (!isRoot &&
                    (
                            holder.getDirectChildren().contains(c.getNumber()) || holder.getDirectChildren().contains(parentNode.getNumber())
                    )
                    && holder.getCachePath().add(showLinkPath(parentNode.packNode(), c))) {
                holder.addWalkPath(showLinkPath(parentNode.packNode(), c), this.ctx.getRelaMap().get(parentNode.getNumber() + "->" + c.getNumber()), false);
            }
            walkShareNode(holder, c, showLinkPath(preWalkPath, c), currScale, false, isCycle);
        });
    }

    /**
     * @param preWalkPath String
     * @param path        String
     */
    private boolean isContains(String preWalkPath, String path) {
        String[] paths = preWalkPath.split("->");
        return Arrays.asList(paths).contains(path);
    }

    /**
     * @param preWalkPath String
     * @param currNode    ShareNode
     */
    private String showLinkPath(String preWalkPath, ShareNode currNode) {
        return preWalkPath + "->" + currNode.packNode();
    }

    /**
     * Builds the holder list and each holder's direct children. Every entity member with a
     * controlling org that is not share-stored becomes a unit-to-holder relation. Those units'
     * children in the structure table, filtered to the period's version, become direct children. A
     * child that is itself such a unit is replaced by its holding company number.
     */
    private void initHolderNode(AbstractFormPlugin plugin) {
        // Nothing to calculate without share nodes; the holder list then stays empty and the later
        // steps have nothing to process.
        if (this.ctx.getShareNodes().isEmpty()) {
            return;
        }
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                ShareHoldingCalcService.class.getName(),
                "bcm_entitymembertree", "number,id,longnumber,ctrlorg.number hnumber,cslscheme.id",
                new QFilter[]{new QFilter("model", "=", this.ctx.getModelId()),
                        new QFilter("ctrlorg", "!=", 0l),
                        new QFilter("ctrlorg", "is not null", null),
                        new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.getOIndex())}, null)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                HoldingCalcContext.UnitHolderRelaInfo info = this.ctx.addUnitAndHolderRela(row.getLong("id"), row.getString("number"), row.getString("hnumber"));
                info.setUnitLongNum(row.getString("longnumber"));
                info.setCslscheme(row.getLong("cslscheme.id"));
                // The holding company's share node, when there is one, is marked as a holder;
                // numbers without a node are skipped.
                this.ctx.getShareNodes().computeIfPresent(row.getString("hnumber"), (k, oldval) -> {
                    oldval.setHolder(true);
                    return oldval;
                });
                // Remembers which holding company stands for each unit, so a child unit can be
                // swapped for its holder further down.
                this.ctx.getHoldMapInvestee().put(row.getString("number"), row.getString("hnumber"));
            }
            // Ids and long numbers are loaded only for companies that appear as holder or investee
            // in the share relations; an empty relation map leaves these maps empty.
            if (!this.ctx.getRelaMap().isEmpty()) {
                Set<String> numbers = new HashSet<>();
                numbers.addAll(ctx.getHoldCompNum2IdMap().keySet());
                numbers.addAll(ctx.getInvteeCompNum2IdMap().keySet());
                MemberServiceHelper.queryBaseMember("bcm_entitymembertree", "id,number,longnumber",
                        new QFilter[]{
                                new QFilter("number", QCP.in, numbers),
                                new QFilter("model", QCP.equals, this.ctx.getModelId())
                        })
                        .forEach(dyna -> {
                            ctx.getAllCompanyNum2IdMap().put(dyna.getString("number"), dyna.getLong("id"));
                            ctx.getAllCompanyNum2LongMap().put(dyna.getString("number"), dyna.getString("longnumber"));
                        });
            }
        } catch (Exception e) {
            log.error("initHolderNode error -->" + ThrowableHelper.toString(e));
            throw new KDBizException(e.toString());
        }
        if (this.ctx.getHolderList().isEmpty()) {
            if (plugin != null) {
                plugin.getView().showTipNotification(ResManager.loadKDString("不存在控股公司，请设置！", "ShareHoldingCalcService_0", "fi-bcm-business", new Object[0]), 5000);
            }
            return;
        }
        // Holder unit ids go straight into the IN list as numbers, so no SQL parameters are
        // needed; the holder list is known not to be empty here.
        Collection<Long> pNumbers = Lists.transform(this.ctx.getHolderList(), h -> h.getUnitId());
        SQLBuilder4RDB sql = new SQLBuilder4RDB();
        sql.append("select p.fid pId,s.fid sId,s.fnumber sNum from t_bcm_structOfEnt p ");
        sql.append(" join t_bcm_structOfEnt s on s.fparentId = p.fid ");
        sql.append(" where p.fid in(").append(Joiner.on(",").join(pNumbers)).append(")");
        SqlParameter[] params = new SqlParameter[0];
        HashMap<String, List<DynamicObject>> one2Many = new HashMap<>(16);
        List<DynamicObject> dyColls = new ArrayList<>();
        DB.query(BCMConstant.DBROUTE, sql.toString(), params, rs -> {
            while (rs.next()) {
                DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
                dy.set("id", rs.getLong("sId"));
                dy.set("number", rs.getString("sNum"));
                dy.set("parent", rs.getLong("PId"));
                dyColls.add(dy);
            }
            return null;
        });
        // Groups the child rows by their parent id as a string, to match the lookup by
        // String.valueOf(unitId) below.
        dyColls.stream().forEach(dy -> {
            String parent = String.valueOf(dy.getLong("parent"));
            if (one2Many.keySet().contains(parent)) {
                one2Many.get(parent).add(dy);
            } else {
                List<DynamicObject> childList = new ArrayList<>(16);
                childList.add(dy);
                one2Many.put(parent, childList);
            }
        });
        this.ctx.getHolderList().forEach(h -> {
            List<DynamicObject> childrens = one2Many.get(String.valueOf(h.getUnitId()));
            if (childrens != null) {
                // 获取当前期间有效的组织机构（数据的最小粒度）版本
                EntityVersioningUtil.filterVersionOrgTree(childrens, this.ctx.getModelId(), this.ctx.getFyId(), this.ctx.getPeriodId());
                Set<String> set = childrens.stream().map(child -> child.getString("number")).collect(Collectors.toSet());
                for (String child : set) {
                    // A plain child goes into both sets. A child that is a holding unit adds only
                    // its holder's number to directChildren and stays out of realDirectChildren,
                    // which is what DirecteRelaSort checks.
                    if (!this.ctx.getHoldMapInvestee().containsKey(child)) {
                        h.getRealDirectChildren().add(child);
                    } else {
                        child = this.ctx.getHoldMapInvestee().get(child);
                    }
                    h.getDirectChildren().add(child);
                }
                //手工调整记录被删掉 会丢失 所以手工加一层对自身的关系 ，但是树级部分公司只需要到自身记录的链路即可，所以单独设置属性
                h.getRealDirectChildren().add(h.getHolderNumber());
                // The holder's own number is added to both sets, so paths that start at the holder
                // itself pass the direct-child checks.
                h.getDirectChildren().add(h.getHolderNumber());
            }
        });
        initHoldingOrgStructureInfo();
        // 初始化组织方案信息
        this.sortOrgByCsScheme();
    }

    /**
     * Records the consolidation scheme id of every holder and investee company number in the
     * context's scheme map; isExistCrossingOrgPath reads this map.
     */
    private void sortOrgByCsScheme() {
        Set<String> numbers = new HashSet<>();
        numbers.addAll(ctx.getHoldCompNum2IdMap().keySet());
        numbers.addAll(ctx.getInvteeCompNum2IdMap().keySet());
        QFBuilder qf = new QFBuilder();
        qf.add(new QFilter("number", QCP.in, numbers));
        qf.add(new QFilter("model", QCP.equals, this.ctx.getModelId()));
        QueryServiceHelper.query("bcm_entitymembertree", "cslscheme.id,number", qf.toArray())
                .forEach(dyna -> {
                    ctx.getScheme2OrgNums().put(dyna.getLong("cslscheme.id"), dyna.getString("number"));
                });
    }

    /**
     * 获取持有人 单位树 涉及到的组织ID
     */
    private void initHoldingOrgStructureInfo() {
        // For each holder, starts from the model-wide number-to-id and number-to-long-number maps.
        // It then loads every member under the holder unit's long number and keeps only those
        // effective in the period, which become the holder's valid entities. Related companies
        // found among them are moved to their effective position under this holder.
        this.ctx.getHolderList().forEach(h -> {
            if (!this.ctx.getRelaMap().isEmpty()) {
                // 获取所有涉及的组织
                Set<String> numbers = new HashSet<>();
                numbers.addAll(ctx.getHoldCompNum2IdMap().keySet());
                numbers.addAll(ctx.getInvteeCompNum2IdMap().keySet());

                h.getAllCompanyNum2IdMap().putAll(this.ctx.getAllCompanyNum2IdMap());
                h.getAllCompanyNum2LongMap().putAll(this.ctx.getAllCompanyNum2LongMap());

                QFBuilder qf = new QFBuilder();
                qf.add(new QFilter("model", QCP.equals, this.ctx.getModelId()));
                // The "!" separator in the pattern matches descendants only, so "Entity!H!%" finds
                // "Entity!H!A" but not the unit itself or "Entity!HX".
                qf.add("longnumber", "like", h.getUnitLongNum() + "!%");
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_entitymembertree", "id,number,longnumber,parent", qf.toArray());
                Set<Long> ids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

                EntityVersioningUtil.filterVersionOrgTree(dynamicObjects, this.ctx.getModelId(), this.ctx.getFyId(), this.ctx.getPeriodId());

                Set<Long> effids = dynamicObjects.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

                // Ids dropped by the version filter; a company whose recorded id is one of these
                // is treated as having no current position.
                Sets.SetView<Long> diseffids = Sets.difference(ids, effids);
                h.setValidEntitys(dynamicObjects);
                dynamicObjects.forEach(dyna -> {
                    String number = dyna.getString("number");
                    if (numbers.contains(number)) {
                        String longnumber = dyna.getString("longnumber");
                        String oldLongnumber = diseffids.contains(h.getAllCompanyNum2IdMap().get(number)) ? ""
                                : h.getAllCompanyNum2LongMap().get(number);
                        // The recorded position is replaced when it is blank, belongs to a dropped
                        // version, lies outside this holder's tree, or is deeper than the new one.
                        // Example: X recorded at "Entity!G!X" under holder "Entity!H" is moved to
                        // "Entity!H!A!X", since the old value is not under "Entity!H".
                        if (StringUtils.isBlank(oldLongnumber)
                                || !oldLongnumber.startsWith(h.getUnitLongNum()) || longnumber.length() < oldLongnumber.length()) {
                            h.getAllCompanyNum2IdMap().put(number, dyna.getLong("id"));
                            h.getAllCompanyNum2LongMap().put(number, longnumber);
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads, for each holder/investee pair in the model, the relation row with the latest invest
     * date on or before the period end. It registers the ratio as a fraction and collects the
     * holders whose isout column is false into the outside-company set.
     */
    private void initShareHoldingRelation() {
        StringBuilder sql = new StringBuilder("select h.fnumber hnumber,h.fid hid,inv.fnumber invnumber,inv.fid invid,r.FShareScale scale,r.fisout isout from T_BCM_INVSHARERELA r ");
        sql.append("JOIN t_bcm_structofICEntity h ON h.FId = r.FShareHolderId ");
        sql.append("JOIN t_bcm_structofEnt inv ON inv.FId = r.FInvesteeCompanyId ");
        sql.append("JOIN (SELECT FShareHolderId,FInvesteeCompanyId,max(FInvestDate) FInvestDate from T_BCM_INVSHARERELA " +
                "where FModelId =?  and FInvestDate <= ? ");
        sql.append("Group By FShareHolderId,FInvesteeCompanyId) t " +
                "ON r.FShareHolderId = t.FShareHolderId and r.FInvesteeCompanyId = t.FInvesteeCompanyId and r.FInvestDate = t.FInvestDate ");
        Date[] dates = PeriodUtils.calcStartAndEndDate(this.ctx.getModelId(), this.ctx.getFyId(), this.ctx.getPeriodId());
        SqlParameter[] params = new SqlParameter[2];
        params[0] = new SqlParameter(":FModelId", Types.BIGINT, this.ctx.getModelId());
        // Only the end date of the period is used, so relations dated within or before the period
        // apply.
        params[1] = new SqlParameter(":FInvestDate", Types.DATE, new java.sql.Date(dates[1].getTime()));
        DB.query(BCMConstant.DBROUTE, sql.toString(), params, rs -> {
            boolean isOut = false;
            while (rs.next()) {
                String hnumber = rs.getString("hnumber"), invnumber = rs.getString("invnumber");
                long hid = rs.getLong("hid"), invId = rs.getLong("invid");
                // The stored isout value is negated: a false column value marks the holder as
                // outside, and that negated value is what addShareRela receives.
                isOut = !rs.getBoolean("isout");
                if (isOut) {
                    this.ctx.getOutSideCompSet().add(hnumber);
                }
                // Stored scales are percentages, divided by BCMConstant.Hundred into fractions so
                // ratios along a path can be multiplied; a null scale would throw here.
                this.ctx.addShareRela(hnumber, hid, invnumber, invId, rs.getBigDecimal("scale").divide(BCMConstant.Hundred), isOut);
            }
            return this.ctx;
        });
    }


    /* **************** sort stragety *****************/
    static class SameLevelRelaSort extends AbstractRelaSort {

        protected SameLevelRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        /**
         * Same-level relations: paths of three or more nodes that start at the holder and run only
         * through the holder's direct children.
         */
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.SameLevelRelaType;
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];
            // The total goes to the last edge of the path. An edge that is itself from 0 to 50
            // percent stores its own ratio, overwriting any earlier value. Otherwise the path
            // scales add up, e.g. paths of 0.36 and 0.2 ending in a 60 percent edge give 0.56.
            if (lenth > 2 &&
                    holder.getHolderNumber().equals(holdCompany) &&
                    Arrays.asList(orgNodes).stream().allMatch(p -> holder.getDirectChildren().contains(p))) {
                BigDecimal scale = _ctx.getRelaMap().getOrDefault(packKey(orgNodes[lenth - 2], investeeCompany), BCMConstant.Zero).multiply(BCMConstant.Hundred);
                //is between 0 and 50
                if (isBetween00And50(scale)) {
                    relaHoldScacleMap.put(packKey(orgNodes[lenth - 2], investeeCompany), _ctx.getRelaMap().getOrDefault(packKey(orgNodes[lenth - 2], investeeCompany), BCMConstant.Zero));
                } else {
                    relaHoldScacleMap.compute(packKey(orgNodes[lenth - 2], investeeCompany), (k, v) -> {
                        return v == null ? walkPath.getScale() : v.add(walkPath.getScale());
                    });
                }
            }
        }
    }

    /**
     * 存在多投资被投资 控股传递的情况；直接持股时最后节点 relaMap 都是最终权益持股
     */
    static class DirecteRelaSort extends AbstractRelaSort {
        protected DirecteRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        /**
         * Direct relations: two-node paths whose head is a real direct child or the holder itself;
         * the path scale overwrites, so repeated paths for the same edge keep the last one seen.
         */
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.DirectRelaType;
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];
            //直接持股
            if (lenth == 2 && (holder.getRealDirectChildren().contains(holdCompany) || holder.getHolderNumber().equals(holdCompany))) {
                relaHoldScacleMap.put(packKey(holdCompany,
                        investeeCompany), walkPath.getScale());
                // 外部公司作为投资方时，同时记录投资到该外部公司的直接线路
                if (isOutsideCompany(holdCompany)) {
                    _ctx.getAllWalkPath().stream().forEach(
                            path -> {
                                String[] orgNodes2 = splitPath(path);
                                int lenth2 = orgNodes2.length;
                                String holdCompany2 = orgNodes2[0];
                                String investeeCompany2 = orgNodes2[orgNodes2.length - 1];
                                if (lenth2 == 2 && investeeCompany2.equals(holdCompany)) {
                                    relaHoldScacleMap.put(packKey(holdCompany2, investeeCompany2), path.getScale());
                                }
                            }
                    );
                }
            }
        }

    }

    /**
     * 穿透最小持股 包括跨组织持股
     */
    static class CrossingOrgMinShareHolderRelaSort extends AbstractRelaSort {
        /**
         * Extra paths considered by handelSprecialInvPath for the cross-holding adjustment.
         */
        private Set<HoldingCalcContext.WalkPath> specialPathSet = new HashSet<>(4);

        protected CrossingOrgMinShareHolderRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        /**
         * Minimum pass-through relations, including cross-organisation ones; only two-node paths
         * whose ends are both among the holder's valid entities count.
         */
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.MinRelaType;
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];

            // The valid-entity number set is rebuilt for every path passed in.
            Set<String> numbers = holder.getValidEntitys().stream().map(e -> e.getString("number")).collect(Collectors.toSet());
            if (!numbers.contains(holdCompany) || !numbers.contains(investeeCompany)) {
                return;
            }
            if (lenth == 2) {
                // 持有人和持有单元位于同一个单元-这时走直接关系，不是穿透最小持股
                // 或者持有人和持有单元不在一个单元里，这时候才走跨组织最小持股
                if (holder.getHolderNumber().equals(holdCompany) && !holder.getDirectChildren().contains(investeeCompany)
                        && isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)) {
                    relaHoldScacleMap.compute(packKey(holdCompany,
                            investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                    //同一个单元内，但走了别的单元的持股关系了
                } else if (isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)
                        && isCrossingOrgInvMinRelaType(holder, holdCompany, investeeCompany)) {
                    relaHoldScacleMap.compute(packKey(holdCompany,
                            investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                }
            }
        }

        /**
         * For each extra path whose last edge is cross-organisation, it looks for a
         * cross-organisation edge in the other strategy's totals with a different investor and
         * investee. Both edges' holding parents must be direct children of this holder and must
         * hold each other's companies. The first match sets the edge total to the relation ratio
         * minus the path scale, or adds the path scale to an existing total, and stops the search
         * for that path.
         */
        protected void handelSprecialInvPath(HoldingCalcContext.UnitHolderRelaInfo holder, AbstractRelaSort other) {
            if (!this.specialPathSet.isEmpty()) {
                for (HoldingCalcContext.WalkPath path : specialPathSet) {
                    String[] h2inv = splitPath(path);
                    String holdCompany = h2inv[h2inv.length - 2];
                    String invCompany = h2inv[h2inv.length - 1];
                    if (isCrossingOrgInv(holdCompany, invCompany)) {
                        for (String rela : other.relaHoldScacleMap.keySet()) {
                            String[] a2b = splitKey(rela);
                            String holdCompany2 = a2b[a2b.length - 2];
                            String invCompany2 = a2b[a2b.length - 1];
                            if (isCrossingOrgInv(holdCompany2, invCompany2) && !holdCompany.equals(holdCompany2)
                                    && !invCompany.equals(invCompany2)) {
                                // 判断下是否控股或者被控股
                                Optional<HoldingCalcContext.UnitHolderRelaInfo> holdParent = _ctx.getHolderList().stream().filter(f -> f.getDirectChildren().contains(holdCompany2)).findFirst();
                                Optional<HoldingCalcContext.UnitHolderRelaInfo> investeeParent = _ctx.getHolderList().stream().filter(f -> f.getDirectChildren().contains(invCompany2)).findFirst();
                                if (holdParent.isPresent()
                                        && investeeParent.isPresent()
                                        && holder.getDirectChildren().contains(holdParent.get().getHolderNumber())
                                        && holder.getDirectChildren().contains(investeeParent.get().getHolderNumber())
                                        // 交叉控股
                                        && holdParent.get().getDirectChildren().contains(invCompany)
                                        && investeeParent.get().getDirectChildren().contains(holdCompany)) {
                                    relaHoldScacleMap.compute(packKey(holdCompany, invCompany), (k, v) -> v == null ? _ctx.getRelaMap().get(packKey(holdCompany, invCompany)).subtract(path.getScale()) : v.add(path.getScale()));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 存在多投资被投资 控股传递的情况；本级对下级控股或者持股时路径总是对的，不需要强行对 relaMap 来解析
     */
    static class InDirectionRelaSort extends AbstractRelaSort {

        protected InDirectionRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        /**
         * Indirect relations. Paths that end at the holder are skipped. The remaining cases form
         * an if/else-if chain over the path shape, and the first case that matches decides how the
         * path counts.
         */
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.INDirectRelaType;
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            int lenth = orgNodes.length;
            String holdCompany = orgNodes[0];
            String investeeCompany = orgNodes[orgNodes.length - 1];
            //反向不记录
            if (holder.getHolderNumber().equals(investeeCompany)) {
                return;
            }
            // Two-node path from the holder to its direct child, holder not outside: the scale
            // adds to holder->child.
            if (lenth == 2 && holder.getHolderNumber().equals(holdCompany)
                    && holder.getDirectChildren().contains(investeeCompany)
                    && !isOutsideCompany(holdCompany)) {
                relaHoldScacleMap.compute(packKey(holder.getHolderNumber(),
                        investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                //存在顶级控股由于多投而导致负向持股情况；应当避免边的负向
            } else if (lenth == 2 && holder.getDirectChildren().contains(investeeCompany)
                    && isCommonUnitAndSame2CurrentHolderUnit(holder, holdCompany, investeeCompany)) {
                if (ShareHoldingCalcService.handleScale(walkPath.getScale()).compareTo(ShareHoldingCalcService.Zero) >= 0) {
                    relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany),
                            (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                }
            } else if (lenth > 2 && holder.getHolderNumber().equals(holdCompany)
                    && holder.getDirectChildren().contains(investeeCompany)) {
                String holdCompany2 = orgNodes[orgNodes.length - 2];
                if (ShareHoldingCalcService.handleScale(_ctx.getRelaMap().get(packKey(holdCompany2, investeeCompany))).compareTo(ShareHoldingCalcService.Zero) < 0) {
                    relaHoldScacleMap.compute(packKey(holder.getHolderNumber(), investeeCompany), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
                }
            } else if (lenth == 2 && isOutsideCompany(holdCompany) &&
                    holder.getDirectChildren().contains(investeeCompany)) {
                ShareNode node = _ctx.getShareNodes().get(investeeCompany);
                if (node != null) {
                    boolean isTheSameHolder = node.getHolders().stream().anyMatch(p -> p.getNumber().equals(holder.getHolderNumber()));
                    if (isTheSameHolder) {
                        _ctx.getAllWalkPath().stream().forEach(
                                path -> {
                                    String[] orgNodes2 = splitPath(path);
                                    int lenth2 = orgNodes2.length;
                                    String investeeCompany2 = orgNodes2[orgNodes2.length - 1];
                                    if (lenth2 == 2 && investeeCompany2.equals(holdCompany)) {
                                        relaHoldScacleMap.compute(packKey(holder.getHolderNumber(),
                                                investeeCompany), (k, v) -> v == null ?
                                                walkPath.getScale().multiply(path.getScale()) : v.add(walkPath.getScale().multiply(path.getScale())));
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    /**
     * 多条线路汇总：以持有人公司开头、沿途不含外部公司、非环形且末节点属于持有人直接下级的线路参与计算
     */
    static class MultiRelaSort extends AbstractRelaSort {

        protected MultiRelaSort(HoldingCalcContext ctx) {
            super(ctx);
        }

        /**
         * Multi-path totals: every qualifying path adds its scale to head->tail, e.g. A->B->D at
         * 0.3 and A->C->D at 0.2 give A->D 0.5.
         */
        @Override
        InvRelaTypeEnum getSortType() {
            return InvRelaTypeEnum.MultiRelaType;
        }

        @Override
        protected void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath) {
            String[] orgNodes = splitPath(walkPath);
            String headNode = orgNodes[0];
            String tailNode = orgNodes[orgNodes.length - 1];
            //持有人公司开头 &&包含节点不包含外部公司级别 &&不存在重复节点
            if (holder.getHolderNumber().equals(headNode)
                    && !isIncludeOutsideCompany(orgNodes)
                    && !walkPath.isCyclePath()
                    && holder.getDirectChildren().contains(tailNode)
            ) {
                relaHoldScacleMap.compute(packKey(headNode,
                        tailNode), (k, v) -> v == null ? walkPath.getScale() : v.add(walkPath.getScale()));
            }
        }

        /**
         * True when any node on the path is in the outside-company set.
         */
        private boolean isIncludeOutsideCompany(String[] orgNodes) {
            for (String orgNode : orgNodes) {
                if (_ctx.getOutSideCompSet().contains(orgNode)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * sort type
     */
    protected static abstract class AbstractRelaSort {
        /**
         * Totals per "holder->investee" key as fractions; each strategy instance serves a single
         * holder in mergerRelaHolding.
         */
        protected Map<String, BigDecimal> relaHoldScacleMap = new HashMap<>();
        protected HoldingCalcContext _ctx;

        protected AbstractRelaSort(HoldingCalcContext ctx) {
            this._ctx = ctx;
        }

        protected String[] splitPath(HoldingCalcContext.WalkPath path) {
            return path.getPath().split("->");
        }

        /**
         * @param k1 String
         * @param k2 String
         * @return java.lang.String
         */
        protected String packKey(String k1, String k2) {
            return k1 + "->" + k2;
        }

        /**
         * Inverse of packKey; the last two parts are taken as investor and investee.
         */
        protected String[] splitKey(String key) {
            return key.split("->");
        }

        protected boolean isOutsideCompany(String company) {
            return this._ctx.getOutSideCompSet().contains(company);
        }

        /**
         * 按线路归类持股比例
         */
        protected abstract void sortFilter(HoldingCalcContext.UnitHolderRelaInfo holder, HoldingCalcContext.WalkPath walkPath);


        /**
         * @return InvRelaTypeEnum 类型
         */
        abstract InvRelaTypeEnum getSortType();

        /**
         * Debug text: the sort type plus the totals map as JSON.
         */
        @Override
        public String toString() {
            return String.format("sort type:%s,value:%s", getSortType(), JSONObject.toJSON(this.relaHoldScacleMap));
        }

        /**
         * 判断持有人公司数生路径 是否合乎规范
         */
        protected int isExistCrossingOrgPath(String[] orgNodes, HoldingCalcContext.UnitHolderRelaInfo holder) {
            int lenth = orgNodes.length;
            int crossingType = -1;

            // 所有点需在同一组织方案下
            for (String org : orgNodes) {
                if (!this._ctx.getScheme2OrgNums().get(holder.getCslscheme()).contains(org)) {
                    return -1;
                }
            }
            crossingType = 0;
            // Starting at 1 skips the first edge, from the path head to the second node.
            for (int i = 1; i < lenth - 1; i++) {
                // 投资主体位于持有主体穿透明细成员组织中
                if (isCrossingOrgInv(orgNodes[i], orgNodes[i + 1])
                        && isDetailChildren(holder, orgNodes[i])
                        && isDetailChildren(holder, orgNodes[i + 1])) {
                    crossingType = 1;
                    break;
                }
            }
            return crossingType;
        }


        /**
         * param string
         * param string
         * return boolean
         * description 传入的两个组织从直接从持有公司到投资公司的直接关系中拆解出来的，不会存在跨层(方案不是当前层级方案)的问题
         */
        public boolean isDetailChildren(final HoldingCalcContext.UnitHolderRelaInfo holder, String child) {
            // Checks whether the child's id falls in the member range built from the holder unit
            // with RangeEnum.VALUE_90, looking the child up in the holder's own number-to-id map.
            return new MembRangeItem("bcm_entitymembertree",
                    holder.getUnitId(), holder.getUnitNum(),
                    RangeEnum.VALUE_90, false, this._ctx.getModelId()
            ).isMatched(holder.getAllCompanyNum2IdMap().get(child));
        }

        /**
         * param holder
         * param holdCompany
         * param investeeCompany
         * return boolean
         * description 判断投资单位和被投资单位的公共父节点是否属于当前持股单位所在树
         */
        public boolean isCommonUnitAndSame2CurrentHolderUnit(HoldingCalcContext.UnitHolderRelaInfo holder, String holdCompany, String investeeCompany) {
            String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
            String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
            return holder.getUnitLongNum().equals(getTheSameParentLongNum(hLongNum, invLongNum));
        }

        /**
         * 获取俩个位置公共的父长编码
         */
        private String getTheSameParentLongNum(String longNum1, String longNum2) {
            String split = String.valueOf('!');
            String[] split1 = longNum1.split(split);
            String[] split2 = longNum2.split(split);
            int min = Math.min(split1.length, split2.length);
            int index = 0;
            for (int i = 0; i < min; i++) {
                if (split1[i].equals(split2[i])) {
                    index = i;
                    continue;
                }
                break;
            }
            return String.join(split, Arrays.copyOf(split1, index + 1));
        }

        /**
         * param holdCompany
         * param investeeCompany
         * return boolean
         * description 跨组织最小穿透持股公式中同时约束不命中  持有人的三方包含公司
         */
        public boolean isCrossingOrgInv(String holdCompany, String investeeCompany) {
            // Finds the first holder listing each company as a direct child; with several matches
            // only the first is used.
            Optional<HoldingCalcContext.UnitHolderRelaInfo> holdParent = this._ctx.getHolderList().stream().filter(f -> f.getDirectChildren().contains(holdCompany)).findFirst();
            Optional<HoldingCalcContext.UnitHolderRelaInfo> investeeParent = this._ctx.getHolderList().stream().filter(f -> f.getDirectChildren().contains(investeeCompany)).findFirst();

            // Cross-organisation when either company has no holding parent, or when the parents
            // differ and neither parent's number is the other company itself.
            return !holdParent.isPresent()
                    || !investeeParent.isPresent()
                    || (!holdParent.get().getHolderNumber().equals(investeeParent.get().getHolderNumber())
                    && !holdParent.get().getHolderNumber().equals(investeeCompany)
                    && !investeeParent.get().getHolderNumber().equals(holdCompany));
        }

        /**
         * 跨组织最小穿透持股最大的，直接关系或者间接关系 走的一定是同级单位
         */
        public boolean isCrossingOrgInvMinRelaType(HoldingCalcContext.UnitHolderRelaInfo holder, String holdCompany, String investeeCompany) {
            // True when the shared ancestor equals the literal "Entity!". Otherwise it finds the
            // holder whose unit has that long number and returns true unless both companies are
            // its direct children.
            String hLongNum = holder.getAllCompanyNum2LongMap().get(holdCompany);
            String invLongNum = holder.getAllCompanyNum2LongMap().get(investeeCompany);
            String commonholdnum = getTheSameParentLongNum(hLongNum, invLongNum);
            // 说明两个公司就在同一个树层次
            if (commonholdnum.equals("Entity!")) {
                return true;
            }
            Optional<HoldingCalcContext.UnitHolderRelaInfo> commonHoldParent = this._ctx.getHolderList().stream().filter(f -> f.getUnitLongNum().equals(commonholdnum)).findFirst();
            return !commonHoldParent.get().getDirectChildren().contains(holdCompany) || !commonHoldParent.get().getDirectChildren().contains(investeeCompany);
        }
    }

}
