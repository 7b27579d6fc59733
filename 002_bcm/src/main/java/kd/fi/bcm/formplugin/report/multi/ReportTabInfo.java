/*
 * Holds the state of one tab in a multi-tab report view: the tab key and name, report and template
 * ids, model type, selection flag, page filters and table-group parameters keyed by string, and a
 * pending report-list record. Equality and hashing use only tabKey, so two instances with the same
 * key count as one in sets or as map keys, whatever their other fields hold. The report-list
 * record accepts updates only after setReportListId has put an "id" into it, and each accepted
 * update sets the modified flag.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.fi.bcm.common.util.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * <pre>
 * Title:多页签报表的页签信息
 * 替换之前的map<报表，MainRptTabKey> 改造为 报表对象model，key-页签key，value-页签信息
 * ！再注意一点，就是tabKey，虽然生命周期只在页面有效，但是它不会频繁变化，如果变化了，比如需求修改了，缓存里面的key都要换了？
 * </pre>
 */
public class ReportTabInfo implements Serializable {

    private static final long serialVersionUID = -8065859910169822267L;
    // 页签key值
    private String tabKey;
    // 页签名称
    private String tabName;
    // 报表id
    private Object reportId;
    // 模板Id
    private Object templateId;
    // 报表类型
    private ReportModelTypeEnum modelType = ReportModelTypeEnum.TEMPLATE;
    
    // 是否被选中
    private boolean isSelected = false;
    // 页面过滤条件，filter不一样，会有不同的pagefilter
    private Map<String, Map<String, Object>> pageViewFilterCache = new HashMap<>();

    // 表组维度（二级分期、自定义表组、批量分录表组）
    private Map<String, Map<String, Object>> commonParams = new HashMap<>();

    // 只有在新增报表数据后才有值，其他则为空，如果不为空则认为是对report_list的修改
    private Map<String, Object> reportListRecordInfo = null;
    // 标识报表是否修改过
    private boolean isReportListRecordModified = false;

    /**
     * Leaves modelType at TEMPLATE, isSelected false and both filter maps empty;
     * reportListRecordInfo stays null until getListRecordInfo or setReportListId first creates it.
     */
    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
        this.tabKey = tabKey;
        this.tabName = tabName;
        this.reportId = reportId;
        this.templateId = templateId;
    }

    /**
     * Same as the four-argument form, but overrides the default TEMPLATE model type with the one
     * given, which is stored even if null.
     */
    public ReportTabInfo(String tabKey, String tabName, Object reportId, Object templateId, ReportModelTypeEnum modelType) {
        this(tabKey, tabName, reportId, templateId);
        this.modelType = modelType;
    }
    
    /**
     * Replaces any map already stored under the key; the map is held by reference, so later
     * changes made by the caller are visible here.
     */
    public void putFilter(String key, Map<String, Object> value) {
    	pageViewFilterCache.put(key, value);
    }
    
    public void removeFilter(String key) {
    	pageViewFilterCache.remove(key);
    }

    public void putCommonParam(String key,Map<String, Object> value){
        commonParams.put(key,value);
    }

    public Map<String, Object> getCommonParamByKey(String key) {
        return commonParams.get(key);
    }

    /**
     * Iterates the live entry set, so Iterator.remove deletes filters from this tab, and calling
     * putFilter during the iteration makes the HashMap iterator throw
     * ConcurrentModificationException.
     */
    public Iterator<Map.Entry<String, Map<String, Object>>> filterIterator() {
    	return pageViewFilterCache.entrySet().iterator();
    }
    
    public boolean containsFilterKey(String key) {
    	return  pageViewFilterCache.containsKey(key);
    }
    
    public Map<String, Object> getFilterVal(String key) {
    	return pageViewFilterCache.get(key);
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public String getTabKey() {
        return tabKey;
    }

    public Object getReportId() {
        return reportId;
    }

    public void setReportId(Object reportId) {
        this.reportId = reportId;
    }

    public ReportModelTypeEnum getModelType() {
        return modelType;
    }
    
    public Object getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Object templateId) {
        this.templateId = templateId;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    @Override
    public String toString() {
        return ToStringHelper.reflectionToString(this);
    }

    /**
     * Hashes only tabKey to stay consistent with equals; changing the name, ids or filters never
     * moves an instance within a hash set.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(tabKey)
                .toHashCode();
    }

    /**
     * Any object that is not a ReportTabInfo, including null, is unequal; two tabs that both have
     * a null tabKey compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean isEquals = false;
        if (obj instanceof ReportTabInfo ){
            ReportTabInfo o = (ReportTabInfo) obj;
            isEquals = new EqualsBuilder().append(this.tabKey,o.getTabKey()).isEquals();
        }
        return isEquals;
    }

    // -------------------------->下面是获取报表list记录相关<----------------------------
    // 新增的时候设置一下初始值，修改的时候再挨个赋值一下
    public void setReportListStatus(String status) {
        setReportListInfo("reportstatus", status);
    }

    public void setReportListModifier(Long userId) {
        setReportListInfo("modifier", userId);
    }

    /**
     * Writes straight through getListRecordInfo, creating the map if needed and skipping the id
     * guard; this is the call that enables every other setReportList* method, and it does not set
     * the modified flag.
     */
    public void setReportListId(Long rptListId) {
        getListRecordInfo().put("id", rptListId);
    }

    public void setReportListModifytime(Date modifytime) {
        setReportListInfo("modifytime", modifytime);
    }

    /**
     * Example: before setReportListId, setReportListStatus("A") returns without storing anything;
     * after setReportListId(5L), the same call stores reportstatus=A and marks the record as
     * modified.
     */
    public void setReportListInfo(String key, Object v) {
        if (null == reportListRecordInfo || !reportListRecordInfo.containsKey("id")) {
            // 未新增或者新增数据不存在，则不更新此值
            return;
        }
        // 更新
        getListRecordInfo().put(key, v);
        // 初始化完毕后，即表示已经修改，后续直接使用属性标识
        isReportListRecordModified = true;
    }

    /**
     * 更新 report列的值，这是唯一能存大key的单选值
     */
    public void setReportListRptId(Object v){
        setReportListInfo("report",v);
    }

    /**
     * Creates the map lazily, so callers always get a non-null, mutable map that is the same
     * instance this tab holds.
     */
    public Map<String, Object> getListRecordInfo() {
        if (null == reportListRecordInfo) {
            reportListRecordInfo = new HashMap<>();
        }
        return reportListRecordInfo;
    }

    public boolean isModifiedReportListRecord() {
        return isReportListRecordModified;
    }

    /**
     * 是否有缓存的筛选条件（仅有组织树节点信息时视为没有）
     */
    public boolean hasPageFilterCache(){
        // Example: a cache holding only bcm_entitymembertree gives false, while that key plus any
        // other key gives true.
        if (pageViewFilterCache.isEmpty()){
            return false;
        }
        // 仅有树节点信息，认为没有缓存
        if (pageViewFilterCache.size() == 1 && pageViewFilterCache.containsKey("bcm_entitymembertree")){
            return false;
        }
        return true;
    }
}
