/*
 * Holds, for one user, the warning-stage work task data gathered from that user's member
 * permissions: the catalog ids the user may access, catalog names, task config names, the task
 * configs under each catalog, and a per-config list of names kept while building. The id-taking
 * constructor creates empty collections, while the no-argument one leaves them all null, so
 * setCataLogId, which adds into the existing set, relies on the id constructor.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 用户每个成员权限中的工作任务信息
 */
public class UserWarningTask {

    /**用户ID**/
    private long userId;

    /**该用户拥有权限的目录ID**/
    private Set<Long> cataLogId;

    /**目录名称**/
    private Map<Long, String> catalogId_Name;

    /**预警阶段工作任务配置ID和名称**/
    private Map<Long, String> taskconfigId_Name;

    /**预警目录和对应的工作任务配置**/
    private Map<Long, List<Long>> cataLog_Taskconfig;

    /**临时变量，工作任务配置名称**/
    private Map<Long, List<String>> taskconfigId_tempName;

    public UserWarningTask(){

    }

    /**
     * Starts every collection empty so the getters return usable collections.
     */
    public UserWarningTask(long userId) {
        this.userId = userId;
        this.cataLogId = new HashSet<>();
        this.catalogId_Name = new HashMap<>();
        this.taskconfigId_Name = new HashMap<>();
        this.cataLog_Taskconfig = new HashMap<>();
        this.taskconfigId_tempName = new HashMap<>();
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Set<Long> getCataLogId() {
        return cataLogId;
    }

    /**
     * Adds the ids to the existing set rather than replacing it, so repeated calls accumulate and
     * duplicate ids collapse.
     */
    public void setCataLogId(List<Long> cataLogId) {
        this.cataLogId.addAll(cataLogId);
    }

    public Map<Long, String> getCatalogId_Name() {
        return catalogId_Name;
    }

    /**
     * The map setters replace the whole reference, so the caller's map is then shared with this
     * object.
     */
    public void setCatalogId_Name(Map<Long, String> catalogId_Name) {
        this.catalogId_Name = catalogId_Name;
    }

    public Map<Long, String> getTaskconfigId_Name() {
        return taskconfigId_Name;
    }

    public void setTaskconfigId_Name(Map<Long, String> taskconfigId_Name) {
        this.taskconfigId_Name = taskconfigId_Name;
    }

    public Map<Long, List<Long>> getCataLog_Taskconfig() {
        return cataLog_Taskconfig;
    }

    public void setCataLog_Taskconfig(Map<Long, List<Long>> cataLog_Taskconfig) {
        this.cataLog_Taskconfig = cataLog_Taskconfig;
    }

    public Map<Long, List<String>> getTaskconfigId_tempName() {
        return taskconfigId_tempName;
    }

    public void setTaskconfigId_tempName(Map<Long, List<String>> taskconfigId_tempName) {
        this.taskconfigId_tempName = taskconfigId_tempName;
    }
}
