/*
 * Static helpers for merge progress and merge control status. They look up a control-status row,
 * set the status of progress rows by id, read cached progress counts and format elapsed time. The
 * two overlap checks load running, non-deleted one-key merge progress rows for the same model,
 * scenario, year and period. They compare each row's organization long number, and its copy
 * source's, with the current organization's by substring containment in both directions. A match
 * is turned into a message by checkTipsUser. checkCanAllInOne stops at the first match, while
 * checkOnProcessing collects every match.
 */
package kd.fi.bcm.business.allinone.service;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MergeTaskTypeEnum;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * BCM 合并控制进度
 */
public class MergeProgressHelper {

    /**
     * Throwing blocks instantiation even through reflection.
     */
    private MergeProgressHelper() {
        throw new IllegalStateException("Illegal Class Constructor");
    }

    public static DynamicObject getSingleMergeInfo (DynamicObject obj, Long modelId, Long orgId ){
        // Control status is keyed by organization number, so the id is first resolved to its
        // member; obj must carry scenarioid, yearid and periodid references.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId,orgId);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and( new QFilter("scenario","=", obj.get("scenarioid.id")));
        qf.and (new QFilter("year", "=", obj.get("yearid.id")));
        qf.and (new QFilter("period", "=", obj.get("periodid.id")));
        qf.and (new QFilter("orgnumber", "=", orgNode.getNumber()));
        return QueryServiceHelper.queryOne("bcm_mergecontrolstatus", "", new QFilter[]{qf});
    }
    /**
     * 状态更新
     *
     * @param status
     * @param ids
     */
    public static void updateStatus(String status, List<Long> ids) {
        StringBuilder sql = new StringBuilder();
        // The status is bound as a parameter and the ids are written inline as numbers. ids must
        // be non-empty, because deleteCharAt strips the comma after the last id.
        sql.append("update t_bcm_mergeprogress set fstatus =");
        sql.append('?');
        // For termination only, the failure log and rule log columns are also overwritten with a
        // fixed message.
        if (ProgressStatusEnum.TERMINATION.getCode().equals(status)) {
            sql.append(",ffailedlog='程序意外终止，请重试.' ");
            sql.append(",fbizrulelog='程序意外终止，请重试.' ");
        }
        sql.append(" where fid in (");
        for (Long lr : ids) {
            sql.append(lr).append(',');
        }
        sql.deleteCharAt(sql.length() - 1);
        sql.append(')');
        DB.update(DBRoute.of("bcm"), sql.toString(), new Object[]{status});
    }

    /**
     * 查询缓存中的进度
     *
     * @param progressId
     * @return
     */
    public static Pair<Integer, Integer> getFinishedCount(Long progressId) {
        return ProgressCacheHelper.getProcess(progressId);
    }

    /**
     * 处理耗时
     *
     * @param beginTime
     * @param endTime
     * @param costTimeStr
     * @return
     */
    public static String dealCostTime(Date beginTime, Date endTime, String costTimeStr) {
        // Milliseconds are truncated to whole seconds. For example, 3,725,000 ms gives 3725 s, so
        // hours=1, min=(3725-3600)/60=2 and second=5. Zero hours or minutes are omitted, seconds
        // are always appended, and the text is added to the passed prefix.
        long costTalTime = (endTime.getTime() - beginTime.getTime()) / 1000;
        long hours = costTalTime / 3600;
        long min = (costTalTime - hours * 3600) / 60;
        Long second = costTalTime - hours * 3600 - min * 60;
        if (hours > 0) {
            costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 小时 ", "MergeProgressHelper_1", "fi-bcm-business", new Object[0]), hours);
        }
        if (min > 0) {
            costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 分钟 ", "MergeProgressHelper_2", "fi-bcm-business", new Object[0]), min);
        }
        costTimeStr = costTimeStr + String.format(ResManager.loadKDString("%s 秒", "MergeProgressHelper_3", "fi-bcm-business", new Object[0]), second);
        return String.format(ResManager.loadKDString("耗时：%s", "MergeProgressHelper_4", "fi-bcm-business", new Object[0]), costTimeStr);
    }

    /**
     * 检查一键合并的当前组织是不是父子关系的组织是否被运行
     *
     * @param model 模型id
     * @param orgId 组织id
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @return 回执
     */
    public static ResultBox checkCanAllInOne(long model, long orgId, long scenario, long year, long period) {
        // Selects rows with status '1', not deleted and task type '1' for the same model,
        // scenario, year and period.
        QFilter qf = QFilter.of("issueid = ? and scenarioid=?  and yearid=?and periodid=? and fstatus= '1' and deletestatus !=1 and tasktype= '1'",model, scenario, year, period );
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_mergeprogressentity", "orgid",new QFilter[]{qf});
        if (CollectionUtils.isEmpty(doc)) {
            return ResultBox.of();
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject obj : doc) {
            ids.add(obj.getLong("orgid"));
        }
        Map<Object,DynamicObject> orgMemberMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree","id,longnumber,copyfrom.longnumber", new QFilter[]{new QFilter("id","=",orgId)});
        String longnumber = orgMemberMap.get(orgId).getString("longnumber");
        String copylongnumber = orgMemberMap.get(orgId).getString("copyfrom.longnumber");
        // A copied organization is compared through both its own long number and its source's; an
        // original uses its own long number for both.
        copylongnumber = (copylongnumber == null) ? longnumber : copylongnumber;
        Map<Object,DynamicObject> idMemberMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree","id,number,name,longnumber,copyfrom.longnumber", new QFilter[]{new QFilter("id","in",ids)});
        for (DynamicObject obj : idMemberMap.values()){
            String compairlongnumber = obj.getString("longnumber");
            // Containment in either direction catches ancestors and descendants. If a running
            // org's long number is X and the current one is X followed by more segments, the first
            // test matches and the method returns at once.
            if (longnumber.contains(compairlongnumber) || copylongnumber.contains(compairlongnumber) || compairlongnumber.contains(longnumber) || compairlongnumber.contains(copylongnumber)){
                return checkTipsUser(model, obj.getLong("id"), scenario, year, period, obj.getString("name"), obj.getString("number"));
            }
            //再去对比这些组织的基类，这些是类似"组织1_外币"这种组织
            String compaircopylongnumber = obj.getString("copyfrom.longnumber");
            // An empty copy source is skipped, so only copied organizations get this second
            // comparison.
            if (StringUtils.isNotEmpty(compaircopylongnumber) &&(longnumber.contains(compaircopylongnumber) || copylongnumber.contains(compaircopylongnumber) || compaircopylongnumber.contains(longnumber) || compaircopylongnumber.contains(copylongnumber))) {
                return checkTipsUser(model, obj.getLong("id"), scenario, year, period, obj.getString("name"), obj.getString("number"));
            }
        }
        return ResultBox.of();
    }

    /**
     * 拼装提示信息
     *
     * @param model 模型
     * @param orgId 组织
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @param orgName 组织名称
     * @param number 组织编码
     * @return 返回回执信息
     */
    public static ResultBox checkTipsUser(long model, long orgId, long scenario, long year, long period,String orgName,String number) {
        ResultBox result = ResultBox.of();
        // Repeats the caller's filter for the matched organization to find the user running it,
        // then formats that user's name with the organization number and name.
        QFilter qf = QFilter.of("issueid=? and yearid=? and scenarioid=? and periodid=? and orgid=? and fstatus='1' and deletestatus!=1 and tasktype='1'",model,year, scenario, period, orgId);
        DynamicObject doc = QueryServiceHelper.queryOne("bcm_mergeprogressentity",  "userid",new QFilter[]{qf});
        String userName = UserServiceHelper.getUsernameByUserid(doc.getLong("userid"));
        result.add(String.format(ResManager.loadKDString("%1$s正在执行“ %2$s: %3$s”组织的合并任务，与当前合并任务重叠无法执行", "MergeProgressHelper_0", "fi-bcm-business", new Object[0]),
                userName, number, orgName));
        return result;
    }

    /**
     * 查询进度表信息
     *
     * @param select
     * @param qf
     * @return
     */
    public static DynamicObjectCollection queryProgress(String select,QFBuilder qf){
        // Runs a query over progress rows with the caller's field list and the filters built by
        // the QFBuilder.
        return QueryServiceHelper.query("bcm_mergeprogressentity", select, qf.toArray());
    }

    public static boolean hasMergeExecute(long modelId) {
        // True if any processing, non-deleted one-key merge exists for the model, in any scenario,
        // year or period.
        QFilter qf = new QFilter("issueid", "=", modelId);
        qf.and("fstatus", "=", ProgressStatusEnum.PROCESSING.getCode());
        qf.and("deletestatus","!=",1);
        qf.and("tasktype", "=",MergeTaskTypeEnum.OneKeyMerge.getCode());
        return QueryServiceHelper.exists("bcm_mergeprogressentity", new QFilter[]{qf});
    }

    /**
     * 检查当前合并的组织 是不是父子关系的组织
     *
     * @param model 模型id
     * @param orgId 组织id
     * @param scenario 场景
     * @param year 年
     * @param period 期间
     * @return 父子组织重运行 弹出检测提示窗口
     */
    public static ResultBox checkOnProcessing(long model, long orgId, long scenario, long year, long period){
        ResultBox result = ResultBox.of();
        QFilter qf = QFilter.of("issueid = ? and scenarioid=?  and yearid=?and periodid=? and fstatus= '1' and deletestatus !=1 and tasktype= '1'",model, scenario, year, period );
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_mergeprogressentity", "orgid",new QFilter[]{qf});
        if (CollectionUtils.isEmpty(doc)) {
            return result;
        }
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject obj : doc) {
            ids.add(obj.getLong("orgid"));
        }
        // Unlike checkCanAllInOne, the current organization comes from the member cache, and its
        // base tree node's long number stands in for the copy source.
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(model), Long.valueOf(orgId));
        String longNumber = orgNode.getLongNumber();
        String baseLongNumber = orgNode.getBaseTreeNode() == null ? longNumber : orgNode.getBaseTreeNode().getLongNumber();
        Map<Object,DynamicObject> idMemberMap = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree","id,number,name,longnumber,copyfrom.longnumber", new QFilter[]{new QFilter("id","in",ids)});
        for (DynamicObject obj : idMemberMap.values()){
            String compairlongnumber = obj.getString("longnumber");
            if (longNumber.contains(compairlongnumber) || baseLongNumber.contains(compairlongnumber) || compairlongnumber.contains(longNumber) || compairlongnumber.contains(baseLongNumber)){
                // Matches are appended rather than returned, so an organization matching through
                // both its own and its copy-source long number adds two messages.
                result.append(checkTipsUser(model, obj.getLong("id"), scenario, year, period, obj.getString("name"), obj.getString("number")));
            }
            //再去对比这些组织的基类，这些是类似"组织1_外币"这种组织
            String compaircopylongnumber = obj.getString("copyfrom.longnumber");
            if (StringUtils.isNotEmpty(compaircopylongnumber) && (longNumber.contains(compaircopylongnumber) || baseLongNumber.contains(compaircopylongnumber) || compaircopylongnumber.contains(longNumber)
                    || compaircopylongnumber.contains(baseLongNumber))) {
                result.append(checkTipsUser(model, obj.getLong("id"), scenario, year, period, obj.getString("name"), obj.getString("number")));
            }
        }
        return result;
    }
}
