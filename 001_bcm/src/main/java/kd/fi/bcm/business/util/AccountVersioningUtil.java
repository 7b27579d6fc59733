/*
 * Filters a model's account member tree down to the accounts in effect at a given year and period,
 * and writes initial versioning rows for accounts. The lookup methods chain together. Loading by
 * model id feeds the year-id overload, which turns the year id into its number and calls the
 * year-number overload. That overload does the actual filtering, in place, on the caller's
 * collection: it reads each account's bizchangerds rows, keeps accounts whose effective range
 * covers the period's filter date, then drops the descendants of any non-leaf account that fell
 * out. The init-date change reloads a model's accounts and hands them to the insert method, which
 * saves them.
 */
package kd.fi.bcm.business.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 科目版本化工具类
 *
 */
public class AccountVersioningUtil {

    /**
     * 查询版本化科目信息
     *
     * @param modelId  模型id
     * @param yearId   年id
     * @param periodId 期间id
     */
    public static Collection<DynamicObject> getVersionAccountTree(long modelId, long yearId, long periodId) {
        // 缓存
        Collection<DynamicObject> accountTree = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", new QFBuilder("model", "=", modelId).toArray()).values();
        //过滤
        filterVersionAccountTree(accountTree, modelId, yearId, periodId);
        // Returns the same collection that the filter call has already trimmed in place, not a new
        // one.
        return accountTree;
    }


    /**
     * 过滤科目
     *
     * @param accountTree 待过滤列表
     * @param modelId     模型id
     * @param yearId      年id
     * @param periodId    期间id
     */
    public static void filterVersionAccountTree(Collection<DynamicObject> accountTree, long modelId, long yearId, long periodId) {
        // 年 id转年number
        String yearNum = BusinessDataServiceHelper.loadSingleFromCache(yearId, "bcm_fymembertree", "number").getString("number");
        //过滤
        filterVersionAccountTree(accountTree, modelId, yearNum, periodId);
    }


    /**
     * 过滤科目
     *
     * @param doc      待过滤数据
     * @param modelId  模型id
     * @param yearNum  年number
     * @param periodId 期间id
     */
    public static void filterVersionAccountTree(Collection<DynamicObject> doc, long modelId, String yearNum, long periodId) {
        // 查询过滤日期
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
        // The model and period records feed getFilterDay, whose date is the point every account's
        // versioning range is tested against.
        DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
        Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, yearNum, periodDo);
        // With no filter date no versioning check can be made, so the collection is left exactly
        // as given.
        if (lastDate == null) {
            return;
        }
        // 获取科目数据
        Set<Long> set = new HashSet<>();
        // Only the ids of accounts in the input are gathered, so the reload and every later check
        // cover just those accounts.
        doc.forEach(a -> set.add(a.getLong("id")));
        // Reloads the same accounts with the leaf flag and their bizchangerds rows with dates,
        // which the checks below read.
        Collection<DynamicObject> allData = BusinessDataServiceHelper.loadFromCache("bcm_accountmembertree", "id, isleaf, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate", new QFBuilder("id", "in", set).toArray()).values();

        // 查询过滤日期是否落在科目的生效区间内
        Set<Long> exist = new HashSet<>();
        // An account counts as in effect if any of its rows has bizeffdate at or before the filter
        // date and bizexpdate either empty or at or after it; both ends are inclusive. With times
        // eff 100 and exp 200, a filter date of 200 keeps the account while 201 drops it; an
        // open-ended row with eff 100 keeps it for any date from 100 on.
        for (DynamicObject account : allData) {
            DynamicObjectCollection bizchangerds = account.getDynamicObjectCollection("bizchangerds");
            if (bizchangerds != null && !bizchangerds.isEmpty()) {
                for (int i = 0; i < bizchangerds.size(); i++) {
                    DynamicObject rd = bizchangerds.get(i);
                    Date bizeffdate = rd.getDate("bizeffdate");
                    Date bizexpdate = rd.getDate("bizexpdate");
                    if ((bizeffdate.getTime() <= lastDate.getTime() && bizexpdate == null) || (bizeffdate.getTime() <= lastDate.getTime() && bizexpdate.getTime() >= lastDate.getTime())) {
                        exist.add(account.getLong("id"));
                        // One matching row is enough, so the scan of this account stops here.
                        break;
                    }
                }
            } else {
                //无版本化数据默认生效
                exist.add(account.getLong("id"));
            }
        }
        //获取需要去除的子节点 若其父节点被过滤,那么其父节点下包含的子节点均需要被过滤
        Set<Long> toDel = new HashSet<>();
        // Tree nodes for the whole model, keyed by id, give the descendants of any account.
        Map<Long, IDNumberTreeNode> nodeMap = TreeStructureServiceHelper.getAllNode("bcm_accountmembertree", modelId);
        allData.forEach(tmp -> {
            Long accountId = tmp.getLong("id");
            // A non-leaf account out of effect takes its whole subtree with it, even descendants
            // whose own rows are in effect; a leaf out of effect is removed only by its own check
            // below.
            if (!exist.contains(accountId) && !tmp.getBoolean("isleaf")) {
                // 父被过滤,查询子
                IDNumberTreeNode node = nodeMap.get(tmp.getLong("id"));
                // An account with no node in the tree map adds no descendants.
                if (node != null) {
                    toDel.addAll(TreeStructureServiceHelper.getIds(node.getAllChildren()));
                }
            }
        });
        //过滤
        doc.removeIf(o -> {
            // An account is removed if an excluded ancestor marked it or if it is not in effect
            // itself; only parents present in the input can mark descendants.
            Long accountId = o.getLong("id");
            return toDel.contains(accountId) || !exist.contains(accountId);
        });
    }


    /**
     * 插入科目版本化表初始数据
     *
     * @param accounts      科目成员
     * @param initEffDate   起始生效日期
     * @param userId 用户id
     */
    public static void insertInitAccountVersionData(DynamicObject[] accounts, Date initEffDate, long userId) {
        // Sized for every account, but only accounts with a model are filled; idx counts them so
        // the save below can trim the unused slots at the end.
        DynamicObject[] accountsBizChangerds = new DynamicObject[accounts.length];
        Date today = new Date();
        int idx = 0;
        // The model id and the entry row type come from the first account and are used for all, so
        // the array must not be empty and its first account must have a model.
        String modelid = accounts[0].getDynamicObject("model").getString("id");
        DynamicObjectType accountType = accounts[0].getDynamicObjectCollection("bizchangerds").getDynamicObjectType();

        for (DynamicObject account : accounts) {
            // 新建一个已存在的分录对象，属性结构与成员版本化一样
            DynamicObject tmpData = new DynamicObject(accountType);
            // Accounts without a model get no row and are left out of the save.
            if (account.getDynamicObject("model") != null) {
                tmpData.set("bizmodifytime", today);
                tmpData.set("modelid", modelid);
                tmpData.set("bizmodifier", userId);
                tmpData.set("bizeffdate", initEffDate);
                DynamicObjectCollection bizs = account.getDynamicObjectCollection("bizchangerds");
                //entity无版本化数据, 应为初次设置,初始化过期时间
                if(bizs.size() < 1){
                    // With no rows yet, the new row is appended without a bizexpdate, so its range
                    // is open-ended.
                    account.getDynamicObjectCollection("bizchangerds").add(tmpData);
                }else{
                    //entity有版本化数据需保证过期时间不变,仅更新生效时间
                    tmpData.set("bizexpdate", bizs.get(bizs.getStartRowIndex()).getDate("bizexpdate"));
                    // With existing rows, the new row takes the bizexpdate of the row at the start
                    // row index and then replaces row 0, so only the effective date, modifier and
                    // modify time change.
                    account.getDynamicObjectCollection("bizchangerds").set(0, tmpData);
                }
                accountsBizChangerds[idx] = account;
                idx++;
            }
        }
        // Example: five accounts of which two lack a model leave idx at 3, so only the first three
        // slots are saved.
        SaveServiceHelper.save(Arrays.copyOfRange(accountsBizChangerds, 0, idx));
    }


    /**
     * 修改科目版本化表起始生效日期
     *
     * @param model 模型
     * @param userId 用户id
     */
    public static void changeAccountVersionInitEffectDate(DynamicObject model, long userId) {
        // 起始生效日期取模型的起始日期
        Date fyBeginDate = EntityVersioningUtil.getModelBeginDate(model);
        // The model is looked up again by shownumber only to get its id, which selects the
        // accounts to rewrite.
        String showNumber = model.getString("shownumber");
        //根据模型编码,查询模型表
        QFilter selectByShowNumber = new QFilter("shownumber", "=", showNumber);
        DynamicObject thisModel = BusinessDataServiceHelper.loadSingle("bcm_model", "id", selectByShowNumber.toArray());
        String thisModelId = thisModel.getString("id");
        //根据模型表id,查询科目表所有关联该模型id的科目
        QFilter selectAccountByModelId = new QFilter("model.id", "=", Long.parseLong(thisModelId));
        // Loads every account of the model with the versioning fields the insert method reads and
        // writes.
        DynamicObject[] accounts = BusinessDataServiceHelper.load("bcm_accountmembertree", "id, model, bizchangerds, bizeffdate, bizexpdate, bizmodifier, bizmodifytime, modelid", selectAccountByModelId.toArray());
        // 插入初始数据
        try {
            // Each account's first versioning row gets the model's begin date as its effective
            // date.
            insertInitAccountVersionData(accounts, fyBeginDate, userId);
        } catch (Exception exception) {
            // The exception is passed on unchanged, so a failed save reaches the caller as is.
            throw exception;
        }
    }

}
