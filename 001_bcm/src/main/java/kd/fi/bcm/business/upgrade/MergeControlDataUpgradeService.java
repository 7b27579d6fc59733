/*
 * Migrates merge-control data from t_bcm_mergecontrolentity to t_bcm_mergecontrol, where records
 * are keyed by organisation number plus currency instead of organisation ID. upgrade() does
 * nothing when the source table is missing or empty, or when the target already holds rows.
 * Otherwise, for each model, initPeriodStatus first fills t_bcm_mergetransferstatus with
 * scenario/year/period combinations. upgrade() then reads those rows back and hands each
 * combination to a thread-pool task running updateMcData. updateMcData builds control records and
 * flow tasks for one combination and writes them, together with the status update, in a single
 * transaction.
 */
package kd.fi.bcm.business.upgrade;

import com.google.common.base.Joiner;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 重构升级
 * mergecontrolentity 公司+组织+币种+场景+年+期间 唯一
 * mergecontrol 不再使用组织ID,而是使用组织number
 */
public class MergeControlDataUpgradeService extends BcmUpgradeService {


    /**
     * Every progress, skip and failure message in this class is written at error level.
     */
    private static final Log logger = LogFactory.getLog(MergeControlDataUpgradeService.class);

    /**
     * Every query, batch insert and update in this class goes through this "bcm" route.
     */
    DBRoute dbRoute = DBRoute.of("bcm");

    /**
     * Maps old deal-info operation codes to new flow-task action codes: "A" becomes "C", "C"
     * becomes "H" and "D" becomes "A"; any other code, null included, yields null as the action.
     */
    static Map<String, String> opMap = new HashMap<>();

    static {
        opMap.put("A", "C");
        opMap.put("C", "H");
        opMap.put("D", "A");
    }

    /**
     * 1.初始化 t_bcm_mergetransferstatus
     * 2.升级 t_bcm_mergecontrolentity -> t_bcm_mergecontrol
     */
    @Override
    public Map<String, Object> upgrade() {
        //数据已删除
        if (!DB.exitsTable(dbRoute, "t_bcm_mergecontrolentity")) {
            logger.error("t_bcm_mergecontrolentity is not exists, quit");
            // With no source table there is nothing to migrate, so only the base class result is
            // returned.
            return super.upgrade();
        }
        try (DataSet odsc = DB.queryDataSet("mc_entitycount", dbRoute, "select count(fid) cnt from t_bcm_mergecontrolentity")) {
            // A null dataset, an empty dataset or a zero count all mean there is nothing to
            // migrate.
            if (odsc == null || odsc.isEmpty() || odsc.next().getInteger("cnt") == 0) {
                logger.error("t_bcm_mergecontrolentity is empty, quit");
                return super.upgrade();
            }
        }
        try (DataSet ndsc = DB.queryDataSet("mc_count", dbRoute, "select count(fid) cnt from t_bcm_mergecontrol")) {
            // If the target table already holds any row, the whole migration is skipped, so a
            // second run cannot insert duplicates.
            if (ndsc != null && !ndsc.isEmpty() && ndsc.next().getInteger("cnt") > 0) {
                logger.error("t_bcm_mergecontrol is not empty, quit");
                return super.upgrade();
            }
        }
        try (DataSet modelSet = DB.queryDataSet("mc_model", dbRoute, "select fid,fshownumber from t_bcm_model")) {
            // Models are handled one after another; fshownumber is used only to tag log messages.
            for (Row row : modelSet) {
                Long modelId = row.getLong("fid");
                // A row without a usable model ID (null or 0) is skipped.
                if (modelId == null || modelId == 0) {
                    logger.error("model is not exist, skip");
                    continue;
                }
                String showNumber = row.getString("fshownumber");

                long start = System.currentTimeMillis();
                logger.error("Model {} Start", showNumber);
                try {
                    // This must run before the status query below, because it creates the status
                    // rows that query reads; a model that already has status rows keeps them
                    // unchanged.
                    initPeriodStatus(modelId);

                    logger.error("upgrade model {} start:", showNumber);

                    // One task is submitted per status row of the model; the query does not filter
                    // on fstatus.
                    try (DataSet fpSet = DB.queryDataSet("mc_periodSet", dbRoute, "select fscenarioid,fyearid,fperiodid from t_bcm_mergetransferstatus where fmodelid=?", new Object[]{modelId})) {
                        for (Row prow : fpSet) {
                            Long scenarioId = prow.getLong("fscenarioid");
                            Long yearId = prow.getLong("fyearid");
                            // Copied into locals so the lambda below can capture them.
                            Long periodId = prow.getLong("fperiodid");
                            //升级数据，根据期间维度拆成多个线程
                            ThreadPoolService.runInThread(() -> {
                                // Log tag such as model "M1", scenario 10, year 20, period 30
                                // giving "M1_10_20_30".
                                String join = Joiner.on("_").join(showNumber, scenarioId, yearId, periodId);
                                logger.error(join + "_Start");
                                long startPeriod = System.currentTimeMillis();
                                try {
                                    updateMcData(modelId, scenarioId, yearId, periodId);
                                    long endPeriod = System.currentTimeMillis();
                                    logger.error(String.format("%s End in [%d]s", join, (endPeriod - startPeriod) / 1000));
                                } catch (Exception e) {
                                    long endPeriod = System.currentTimeMillis();
                                    logger.error(String.format("%s Error in [%d]s", join, (endPeriod - startPeriod) / 1000), e);
                                }
                            });
                        }
                    }
                    long end = System.currentTimeMillis();
                    logger.error(String.format("Model %s End in [%d]s", showNumber, (end - start) / 1000));
                } catch (Exception e) {
                    long end = System.currentTimeMillis();
                    logger.error(String.format("Model %s Error info:%s", showNumber, e));
                    logger.error(String.format("Model %s Error End in [%d]s", showNumber, (end - start) / 1000));
                }
            }
        }
        return super.upgrade();
    }


    /**
     * 从重构前的控制表获取情景年期间组合，并初始化结构新的状态表
     */
    private void initPeriodStatus(long modelId) {
        // Makes the method repeatable: if any status row exists for the model, nothing more is
        // inserted.
        try (DataSet exist = DB.queryDataSet("mc_querymodel", dbRoute, "select fid from t_bcm_mergetransferstatus where fmodelid = ?", new Object[]{modelId})) {
            if (exist != null && !exist.isEmpty()) {
                logger.error("modelId[{}] is exist in status, skip", modelId);
                return;
            }
        }

        // IDs of the model's scenario, year and period members, used below to drop combinations
        // that point at members no longer in the structure tables.
        Set<Long> sceneIds = new HashSet<>(16);
        try (DataSet scSet = DB.queryDataSet("mcupgrade_sceneId", dbRoute, "select fid from t_bcm_structofscene where fmodelid = ?", new Object[]{modelId})) {
            for (Row frow : scSet) {
                sceneIds.add(frow.getLong("fid"));
            }
        }
        Set<Long> yearIds = new HashSet<>(16);
        try (DataSet fySet = DB.queryDataSet("mcupgrade_fyearid", dbRoute, "select fid from t_bcm_structoffy where fmodelid = ?", new Object[]{modelId})) {
            for (Row frow : fySet) {
                yearIds.add(frow.getLong("fid"));
            }
        }
        Set<Long> periodIds = new HashSet<>(16);
        try (DataSet peSet = DB.queryDataSet("mcupgrade_fperiodid", dbRoute, "select fid from t_bcm_structofperiod where fmodelid = ?", new Object[]{modelId})) {
            for (Row frow : peSet) {
                periodIds.add(frow.getLong("fid"));
            }
        }
        //存在时间维度不同的情况，需要一一做校验！
        try (DataSet tSet = DB.queryDataSet("mc_periodSet", dbRoute, "select fscenarioid,fyearid,fperiodid from t_bcm_mergecontrolentity where fmodelid=? group by fscenarioid,fyearid,fperiodid", new Object[]{modelId})) {
            List<Object[]> statusList = new ArrayList<>(16);
            for (Row r : tSet) {
                Long scenarioId = r.getLong("fscenarioid");
                Long yearId = r.getLong("fyearid");
                Long periodId = r.getLong("fperiodid");
                // A combination is kept only when all three IDs are found; for example, scenario 5
                // present but year 7 missing logs the year and skips the combination.
                if (!sceneIds.contains(scenarioId)) {
                    logger.error("scenarioId[{}] is not exist, skip", scenarioId);
                    continue;
                }
                if (!yearIds.contains(yearId)) {
                    logger.error("yearId[{}] is not exist, skip", yearId);
                    continue;
                }
                if (!periodIds.contains(periodId)) {
                    logger.error("periodId[{}] is not exist, skip", periodId);
                    continue;
                }
                // Column order follows the insert below: new ID, model, scenario, year, period,
                // empty fstatus, actor 0 and null begin and end times; updateMcData later sets
                // fstatus to "C" and fills in the actor and times.
                statusList.add(new Object[]{
                    GlobalIdUtil.genGlobalLongId(),
                    modelId,
                    scenarioId,
                    yearId,
                    periodId,
                    "",
                    0,
                    null,
                    null
                });
            }
            // With no valid combination nothing is inserted, so upgrade() finds no status rows and
            // submits no tasks for this model.
            if (!statusList.isEmpty()) {
                String insertSql = "insert into t_bcm_mergetransferstatus(fid,fmodelid,fscenarioid,fyearid,fperiodid,fstatus,factoruser,fbegintime,fendtime) values(?,?,?,?,?,?,?,?,?)";
                DB.executeBatch(dbRoute, insertSql, statusList);
            } else {
                logger.error("modelId[{}] has no valid period data, skip", modelId);
            }
        }
    }


    /**
     * 1.升级开始状态更新，升级完成状态更新
     * 2.更新mergecontrolentity -> mergecontrol
     * 3.更新flowtask
     */
    private void updateMcData(long modelId, long scenarioId, long yearId, long periodId) {
        // Taken before any reading, and later written as fbegintime of this combination's status
        // row.
        Date startDate = TimeServiceHelper.now();

        //1、需要初始化的控制表数据列表数据,按机构+币种分组
        String sql = "select fid,forgid,fcalculatestatus,fflowstatus,fpccalculatestatus,"
                + "fpcflowstatus,fbegintime,fendtime "
                + "from t_bcm_mergecontrolentity where "
                + "fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
        // Source control rows for one scenario/year/period; they are iterated only further down,
        // after the stage and deal maps are built.
        try (DataSet mcSet = DB.queryDataSet("mc_set", dbRoute, sql, new Object[]{modelId, scenarioId, yearId, periodId})) {

            //2.查询阶段状态数据，需要更改流转数据信息
            String sql2 = "select fid,forgnumber from t_bcm_stagestatus " +
                    "where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
            // One org number can have several stage status rows, hence the multimap.
            //<orgNumber,stageId>
            Multimap<String, Long> stageMultimap = LinkedListMultimap.create();
            // LinkedListMultimap keeps every stage ID per org number, duplicates included, in
            // query order.
            try (DataSet stageSet = DB.queryDataSet("mc_stagestatus", dbRoute, sql2, new Object[]{modelId, scenarioId, yearId, periodId})) {
                for (Row srow : stageSet) {
                    Long stageId = srow.getLong("fid");
                    String orgNumber = srow.getString("forgnumber");
                    stageMultimap.put(orgNumber, stageId);
                }
            }

            //3.查询流转数据
            String sql3 = "select fid,fmerctlentity,fflowstep,flaststep,fdealuser,foperation,fdealtime,fopinion "
                    + "from t_bcm_dealinfo where fmerctlentity in (select fid from t_bcm_stagestatus where "
                    + "fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?)";
            // Deal records are linked through fmerctlentity to t_bcm_stagestatus ids, not to
            // t_bcm_mergecontrolentity ids.
            //<阶段状态ID,[处理信息]>
            Multimap<Long, Object[]> dealMultimap = LinkedListMultimap.create();
            Map<String, Collection<Object[]>> taskMap = new HashMap<>(16);
            // Each deal row becomes a parameter array in the column order of the t_bcm_flowtask
            // insert: the deal ID reused as fid, fbizid left null until a control ID is known,
            // step, last step, last task 0, mapped action, actor, finish time, opinion and an
            // empty trace ID.
            try (DataSet dealSet = DB.queryDataSet("mc_dealinfo", dbRoute, sql3, new Object[]{modelId, scenarioId, yearId, periodId})) {
                for (Row drow : dealSet) {
                    //处理信息ID
                    Long dealId = drow.getLong("fid");
                    //阶段状态ID
                    Long stageId = drow.getLong("fmerctlentity");
                    Long stepId = drow.getLong("fflowstep");
                    Long lastStepId = drow.getLong("flaststep");
                    String action = opMap.get(drow.getString("foperation"));
                    Long actorId = drow.getLong("fdealuser");
                    Date dealTime = drow.getDate("fdealtime");
                    String opinion = drow.getString("fopinion");
                    Object[] para = {dealId, null, stepId, lastStepId, 0, action, actorId,
                            dealTime, opinion, ""};
                    dealMultimap.put(stageId, para);
                }
            }
            // Regroups deals by org number: for example, org "E1" with stages 11 and 12 holding
            // two and one deals gets three entries; orgs whose stages have no deals get no key.
            stageMultimap.asMap().forEach((k, v) -> {
                for (Long stageId : v) {
                    Collection<Object[]> deal = dealMultimap.get(stageId);
                    if (CollectionUtils.isNotEmpty(deal)) {
                        taskMap.computeIfAbsent(k, key -> new ArrayList<>()).addAll(deal);
                    }
                }
            });

            List<Object[]> taskList = new ArrayList<>(16);
            //待写入的控制表记录，<orgNumber+currency,mcentity>
            Map<String, Object[]> mcMap = new LinkedHashMap<>(16);
            for (Row mrow : mcSet) {
                //组织ID
                Long orgId = mrow.getLong("forgid");
                // The org ID is resolved through the member cache; a row whose org is not found is
                // dropped.
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
                if (orgNode == IDNumberTreeNode.NotFoundTreeNode) {
                    continue;
                }
                String orgNumber = orgNode.getNumber();
                //组织币种
                String ecCurrency = orgNode.getCurrency();
                // The org's own currency is required; without it the row yields neither record.
                if (ecCurrency == null) {
                    logger.error("Org {} ecCurrency is null, skip", orgNumber);
                    continue;
                }
                //公司币种
                String pcCurrency = null;
                // The parent's currency is the company currency. A root org, or a parent with no
                // currency, leaves pcCurrency null, so only the org-currency record is built.
                if (orgNode.getParent() != null) {
                    if ("Entity".equals(orgNode.getParent().getNumber())) {
                        logger.error("Org {} parent number is Entity", orgNumber);
                    }
                    pcCurrency = orgNode.getParent().getCurrency();
                    if (pcCurrency == null) {
                        logger.error("Org {} pcCurrency is null, skip", orgNumber);
                    }
                } else {
                    logger.error("Org {} is root", orgNumber);
                }

                Date beginTime = mrow.getDate("fbegintime");
                Date endTime = mrow.getDate("fendtime");
                //组织币种
                if (mcMap.get(orgNumber + "_" + ecCurrency) == null) {
                    // The org-currency record reuses the source row's fid, and the org's flow
                    // tasks point at this ID.
                    Long mcId = mrow.getLong("fid");
                    String calculateStatus = mrow.getString("fcalculatestatus");
                    String flowStatus = mrow.getString("fflowstatus");
                    // An invalid status skips the whole source row, including its company-currency
                    // record.
                    if (!checkValidStatus(calculateStatus, flowStatus)) {
                        logger.error("Org {} - {} status is invalid, skip", orgNumber, ecCurrency);
                        continue;
                    }
                    String archiveStatus = "";
                    // A flow status "D" is split into archive "D" and flow "C"; for example, calc
                    // "F" with flow "D" is stored as calc "F", flow "C", archive "D".
                    if ("D".equals(flowStatus)) {
                        archiveStatus = "D";
                        flowStatus = "C";
                    }
                    //id,model,scenario,year,period,org,currency,calculateStatus,flowStatus,archiveStatus,processid,taskid,begintime,endtime
                    Object[] para = {mcId, modelId, scenarioId, yearId, periodId, orgNumber, ecCurrency, calculateStatus,
                            flowStatus, archiveStatus, 0, 0, beginTime, endTime};
                    mcMap.put(orgNumber + "_" + ecCurrency, para);

                    // The arrays are shared with taskMap and changed in place, so each flow task's
                    // fbizid becomes this control ID; tasks attach only to the org-currency
                    // record.
                    Collection<Object[]> tasks = taskMap.get(orgNumber);
                    if (tasks != null) {
                        for (Object[] task : tasks) {
                            //update mergecontrol id
                            task[1] = mcId;
                        }
                        taskList.addAll(tasks);
                    }
                }
                // For example, org E1 with currency CNY and parent currency USD gives E1_CNY and
                // E1_USD; if the parent currency is also CNY, the key already exists and no second
                // record is made.
                if (pcCurrency != null && mcMap.get(orgNumber + "_" + pcCurrency) == null) {
                    // A new ID is needed because the source fid is already used by the
                    // org-currency record.
                    long mcId = GlobalIdUtil.genGlobalLongId();
                    String calculateStatus = mrow.getString("fpccalculatestatus");
                    String flowStatus = mrow.getString("fpcflowstatus");
                    if (!checkValidStatus(calculateStatus, flowStatus)) {
                        logger.error("Org {} - {} status is invalid, skip", orgNumber, pcCurrency);
                        continue;
                    }
                    // Unlike the org-currency case, "D" is turned into "C" here without setting an
                    // archive status.
                    if ("D".equals(flowStatus)) {
                        flowStatus = "C";
                    }
                    //id,model,scenario,year,period,org,currency,calculateStatus,flowStatus,archiveStatus,processid,taskid,begintime,endtime
                    String archiveStatus = "";
                    Object[] para = {mcId, modelId, scenarioId, yearId, periodId, orgNumber, pcCurrency, calculateStatus,
                            flowStatus, archiveStatus, 0, 0, beginTime, endTime};
                    mcMap.put(orgNumber + "_" + pcCurrency, para);
                }
            }

            //按情景年期间写入数据,防止中途失败
            try (TXHandle tx = TX.required()) {
                // The control rows, flow tasks and status update commit together per combination,
                // so a failure leaves none of them behind and the status reaches "C" only with its
                // data.
                try {
                    if (!mcMap.isEmpty()) {
                        String insertSql = "insert into t_bcm_mergecontrol(fid,fmodelid,fscenarioid,fyearid,fperiodid"
                                + ",forgnumber,fcurrencynumber,fcalculatestatus,fflowstatus,farchivestatus,fprogressid,fflowtaskid"
                                + ",fbegintime,fendtime)"
                                + " values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                        DB.executeBatch(dbRoute, insertSql, new ArrayList<>(mcMap.values()));
                        // Flow tasks are written only when at least one control record exists.
                        if (!taskList.isEmpty()) {
                            String flowSql = "insert into t_bcm_flowtask(fid,fbizid,fstepid,flaststepid,flasttaskid,faction,"
                                    + "factorid,ffinishtime,fopinion,ftraceid)"
                                    + " values(?,?,?,?,?,?,?,?,?,?)";
                            DB.executeBatch(dbRoute, flowSql, taskList);
                        }

                    }
                    // Runs even when mcMap is empty, so a combination with no valid source rows is
                    // still marked "C".
                    String updateSql = "update t_bcm_mergetransferstatus set fstatus=?,factoruser=?,fbegintime=?,fendtime=?"
                            + " where fmodelid=? and fscenarioid=? and fyearid=? and fperiodid=?";
                    // The actor is the current user; begin is the time captured on entry and end
                    // is the time now.
                    DB.update(dbRoute, updateSql, new Object[]{"C", UserServiceHelper.getCurrentUserId(),
                            startDate, TimeServiceHelper.now(), modelId, scenarioId, yearId, periodId});
                } catch (Throwable e) {
                    // The transaction is rolled back, then the error is rethrown as
                    // KDBizException, which the calling task catches and logs.
                    tx.markRollback();
                    logger.error("Error, {} - {} - {} - {} Rollback", modelId, scenarioId, yearId, periodId);
                    throw new KDBizException(ThrowableHelper.printError(e));
                }
            }
        }
    }

    /**
     * 检查状态是否满足升级要求
     */
    private boolean checkValidStatus(String calculateStatus, String flowStatus) {
        //D视为C， C与F视为C
        //状态合法才进行迁移
        if (!"C".equals(flowStatus) && !"D".equals(flowStatus) && !"C".equals(calculateStatus)
                && !"F".equals(calculateStatus))
        {
            // False only when the flow status is neither "C" nor "D" and the calculate status is
            // neither "C" nor "F"; for example, flow "A" with calc "F" passes, but flow "A" with
            // calc "A" fails.
            return false;
        }
        return true;
    }
}
