/*
 * Shows every user who receives a task catalog's task list, with phone and email, and limits the
 * task-list picker to the current model. When the form opens, afterCreateNewData reads the catalog
 * and model ids from the show parameters. createEntryData then loads the catalog's distribution
 * record and expands each user group into its users. It adds the single users that no group
 * already covers, then writes one entry row per distinct user, sorted by user name.
 */
package kd.fi.bcm.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class TaskListDisDetailsPlugin extends AbstractBaseFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String BOS_USER="bos_user";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The cast unboxes a Long, so the caller must always pass a non-null "catalogid"
        // parameter.
        long catalogid =(Long) this.getView().getFormShowParameter().getCustomParam("catalogid");
        String modelid =(String) this.getView().getFormShowParameter().getCustomParam("modelid");
        this.getModel().setValue("tasklist",catalogid);
        BasedataEdit taskList =(BasedataEdit)this.getControl("tasklist");
        // Only task lists that belong to the same model can be picked in the F7.
        taskList.setQFilter(new QFilter("model", "=", modelid));
        createEntryData(catalogid);
    }

    private void createEntryData(long catalogid){
        QFilter filter = new QFilter("taskcatalog","=",catalogid);
        DynamicObject entry = BusinessDataServiceHelper.loadSingle("bcm_userdistribute","userdisentry,userdisentry.etype,userdisentry.eusers",new QFilter[]{filter});
        // Old rows are removed before the early return, so a catalog with no distribution still
        // leaves the grid empty rather than stale.
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        if (entry == null || entry.getDynamicObjectCollection("userdisentry").size()<1) {
            return;
        }
        // The map is keyed by user id, so a user who is in several groups, or is also listed
        // alone, yields one row; a later put overwrites an earlier one.
        Map<Long,DynamicObject> map = new HashMap<>(); // 处理用户组
        Set<Long> userIds = new HashSet<>();  // 处理单一用户

        // 先按条件遍历分类整理
        DynamicObjectCollection dcs = entry.getDynamicObjectCollection("userdisentry");
        for(DynamicObject disEntry : dcs){
            // etype holds the entity name of the chosen base data; any other value is skipped.
            switch (disEntry.getString("etype")) {
                case BOS_USER:
                    userIds.add(disEntry.getDynamicObject("eusers").getLong("id"));break;
                case "bos_usergroup":
                    Object groupId = disEntry.getDynamicObject("eusers").getPkValue();
                    DynamicObjectCollection users = UserDistributeServiceHelper.queryAllUsersByGroupId(groupId);
                    users.forEach(p -> map.put(p.getLong("user"),p));
                    break;
                default:
            }
        }
        // 单一用户中未被用户组包含的，再单独查询补充到 map 中
        Set<Long> keys = map.keySet();
        // Only single users not already found through groups are queried again. For example,
        // groups giving {1,2} and single users {2,3} leave {3} to query.
        userIds.removeAll(keys);
        if(userIds.size()>0){
            filter = new QFilter("id", "in", userIds.toArray());
            QueryServiceHelper.query(BOS_USER, "id,name,phone,email", new QFilter[]{filter}).forEach(p -> map.put(p.getLong("id"),p));
        }
        // map 转存到 entity 中
        this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY,map.size());
        int i =0;
        List<Long> orderIds = new ArrayList<>();
        // This second query exists only to get the ids ordered by name; the map itself has no
        // order.
        filter = new QFilter("id", "in", map.keySet().toArray());
        QueryServiceHelper.query(BOS_USER, "id,name", new QFilter[]{filter},"name")
                .forEach(p -> orderIds.add(p.getLong("id")));
        // Row i follows that order. For example, users named "Li" and "Wang" fill rows 0 and 1 in
        // that sequence.
        for(Long orderId : orderIds){
            this.getModel().setValue("user",map.get(orderId).getString("name"),i);
            this.getModel().setValue("phone",map.get(orderId).getString("phone"),i);
            this.getModel().setValue("email",map.get(orderId).getString("email"),i++);
        }
    }

}
