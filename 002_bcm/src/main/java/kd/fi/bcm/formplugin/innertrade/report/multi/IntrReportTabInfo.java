/*
 * Serializable state for one tab of a multi-tab intertrade report: the model, template, entity,
 * scenario, year, period and currency ids, plus the tab's spread and its data area. The
 * constructor that takes a postman fills these ids from the postman's first pair and replaces a
 * shared entity with its source member. setAreaPoint derives the start point and column count.
 * getFieldIndexMap then builds a cached map from field number to column index out of the
 * template's header row. getColIndex reads that map and fails loudly when a field is missing. Two
 * tabs are equal when their tabKey values match.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.serviceHelper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.common.util.ToStringHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class IntrReportTabInfo implements Serializable {

	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(IntrReportTabInfo.class);

	private static final long serialVersionUID = -8065859910169822267L;

	private String tabKey;

	private String tabName;
	// 业务模型
	private Long modelId;
	// reportId 比对报告
	private Long reportId;
	/**
	 * 模板id : 映射关系:比对报告模板
	 */
	private Long templateId;
	/**
	 * 选中状态
	 */
	private boolean isSelected = false;
	/**
	 * 单位编码
	 */
	private Long entityId;

	private Long entityCurrencyId;

	/**
	 * 场景编码
	 */
	private Long scenarioId;
	/**
	 * 年
	 */
	private Long yearId;
	/**
	 * 期间码
	 */
	private Long periodId;
	/**
	 * 币种码
	 */
	private Long currencyId;
	/**
	 * 页签json
	 */
	private String spreadJson;
	/**
	 * 每个页签的spreadManager
	 */
	private SpreadManager spreadManager;
	/**
	 * 状态
	 */
	private String status;

	/**
	 * p1 is the first data row, so the header row is p1-1; p2 is the column that holds the entity.
	 * The default (1, 0) means the header is row 0 and the entity is in column 0.
	 */
	private Pair<Integer, Integer> startPoint = Pair.onePair(1, 0);

	private String areaPoint;

	private boolean readOnly = false;

	private boolean lock = false;
	//根据startPoint计算，在areaPoint或spreadManager变化时重置
	private Map<String,Integer> fieldIndexMap;

	private int colSize = 0;

	public IntrReportTabInfo(String tabKey, String tabName, Long reportId, Long templateId) {
		this.tabKey = tabKey;
		this.tabName = tabName;
		this.reportId = reportId;
		this.templateId = templateId;
	}

	public IntrReportTabInfo(IntrReportPostmanByTemplate pm) {
		// tabkey
		this.tabKey = pm.getTabKey(pm.getPairs().get(0));
		// The name is read from the second pair's report value, so the postman must hold at least
		// two pairs.
		this.tabName = pm.getPairs().get(1).p2.toString();
		this.modelId = LongUtil.toLong(pm.getModelPK());
		this.reportId = null;
		this.templateId = LongUtil.toLong(pm.getTemplatePK(null));
		// 组织
		this.entityId = LongUtil.toLong(pm.getPairs().get(0).p1);

		// If the entity is a shared member, its source member id is used instead, and the entity
		// currency lookup further down also uses that source id.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), entityId);
		if (orgNode.isShare()) {
			this.entityId = orgNode.getCopyfromId();
		}
		// 场景
		this.scenarioId = LongUtil.toLong(pm.getScenarioPK());
		// 年
		this.yearId = LongUtil.toLong(pm.getYearPK());
		// 期间码
		this.periodId = LongUtil.toLong(pm.getPeriodPK());
		// 币种码
		this.currencyId = LongUtil.toLong(pm.getCurrencyPK());
		// 记账币码
		this.entityCurrencyId = OrgCurrencyServiceHelper.getCurrencyDynById(entityId, yearId, periodId).getLong("id");
		// 是否只读
		this.readOnly = pm.isReadonly();

	}

	/**
	 * @param spreadManager the spreadManager to set
	 */
	public void setSpreadManager(SpreadManager spreadManager) {
		this.fieldIndexMap=null;
		this.spreadManager = spreadManager;
	}

	public void setAreaPoint(String areaPoint) {
		this.fieldIndexMap=null;
		this.areaPoint = areaPoint;
		if (StringUtils.isNotBlank(getAreaPoint())) {
			RangeModel range = SpreadAreaUtil.getRangModel(getAreaPoint());
			// The area's first row is taken as the header. For example, y_start 2 and x_start 3
			// give startPoint (3, 3), so the header is row 2 and the entity is in column 3. A
			// blank areaPoint leaves startPoint and colSize as they were.
			this.startPoint = Pair.onePair(range.getY_start()+1, range.getX_start());
			this.colSize = range.getColSize();
		}
	}

	public Map<String,Integer> getFieldIndexMap(){
		// Returns null while no spread manager is set, so callers must set one first.
		if(this.fieldIndexMap==null&&this.getSpreadManager()!=null&&this.getStartPoint()!=null){
			this.fieldIndexMap = new HashMap<>(16);
			// Only the first sheet of the book is read.
			List<Cell> headRow=this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1-1, true);
			// The entity and internal company columns are fixed at the start column and the one
			// after it, without reading the header. The scan then starts two columns further on;
			// with startPoint (3, 3) that gives entity→3, internalcompany→4, and the scan begins
			// at column 5.
			this.fieldIndexMap.put("entity",this.getStartPoint().p2);
			this.fieldIndexMap.put("internalcompany", this.getStartPoint().p2+1);
			for(int i=this.getStartPoint().p2+2;i<headRow.size();i++){
				Cell cell=headRow.get(i);
				// Only header cells whose user object has a "number" entry become fields. If two
				// cells share a number, the later column wins.
				if(cell.getUserObject()!=null&&cell.getUserObject().size()>0&&cell.getUserObject("number")!=null){
					this.fieldIndexMap.put(cell.getUserObject("number").toString(),i);
				}
			}
		}
		return this.fieldIndexMap;
	}

	/**
	 * 根据字段number获取列下标，找不到时抛出异常
	 * @param fieldNumber 列的字段number
	 * @return 列下标
	 */
	public int getColIndex(String fieldNumber){
		Integer index=this.getFieldIndexMap().get(fieldNumber);
		if(index==null){
			// The log keeps the area, start point and header row for diagnosis, while the user
			// sees only the field number.
			log.error(String.format("找不到字段number=\"%s\"的列下标,areaPoint=\"%s\",startPoint=\"%s\",模板的sheet=%s，请检查模板配置。",fieldNumber,areaPoint,startPoint,this.getSpreadManager().getBook().getSheet(0).getRow(this.getStartPoint().p1-1, true).toString()));
			throw new KDBizException(String.format(ResManager.loadKDString("找不到字段“%s”的列下标，请检查模板配置。","IntrReportTabInfo_1", "fi-bcm-formplugin", new Object[0]),fieldNumber));
		}
		return index;

	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public Long getModelId() {
		return modelId;
	}

	public int getColSize() {
		return colSize;
	}

	/**
	 * @return the tabName
	 */
	public String getTabName() {
		return tabName;
	}

	/**
	 * @param tabName the tabName to set
	 */
	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	/**
	 * @return the tabKey
	 */
	public String getTabKey() {
		return tabKey;
	}

	/**
	 * @return the reportId
	 */
	public Long getReportId() {
		return reportId;
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	/**
	 * @return the templateId
	 */
	public Long getTemplateId() {
		return templateId;
	}

	/**
	 * @param templateId the templateId to set
	 */
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	/**
	 * @return the isSelected
	 */
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * @param isSelected the isSelected to set
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	/**
	 * @return the entityId
	 */
	public Long getEntityId() {
		return entityId;
	}

	/**
	 * @return the scenarioId
	 */
	public Long getScenarioId() {
		return scenarioId;
	}

	/**
	 * @return the yearId
	 */
	public Long getYearId() {
		return yearId;
	}

	/**
	 * @return the periodId
	 */
	public Long getPeriodId() {
		return periodId;
	}

	/**
	 * @return the currencyId
	 */
	public Long getCurrencyId() {
		return currencyId;
	}

	/**
	 * @param entityId the entityId to set
	 */
	public void setEntityId(Long entityId) {
		this.entityId = entityId;
	}

	/**
	 * @param scenarioId the scenarioId to set
	 */
	public void setScenarioId(Long scenarioId) {
		this.scenarioId = scenarioId;
	}

	/**
	 * @param yearId the yearId to set
	 */
	public void setYearId(Long yearId) {
		this.yearId = yearId;
	}

	/**
	 * @param periodId the periodId to set
	 */
	public void setPeriodId(Long periodId) {
		this.periodId = periodId;
	}

	/**
	 * @param currencyId the currencyId to set
	 */
	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	/**
	 * @return the spreadJson
	 */
	public String getSpreadJson() {
		return spreadJson;
	}

	/**
	 * @return the spreadManager
	 */
	public SpreadManager getSpreadManager() {
		return spreadManager;
	}

	/**
	 * @param spreadJson the spreadJson to set
	 */
	public void setSpreadJson(String spreadJson) {
		this.spreadJson = spreadJson;
	}

	@Override
	public String toString() {
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @param status the status to set
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	public void setStartPoint(Pair<Integer, Integer> startPoint) {
		this.startPoint = startPoint;
	}

	public Pair<Integer, Integer> getStartPoint() {
		return startPoint;
	}

	public String getAreaPoint() {
		return areaPoint;
	}

	/**
	 * @return the entityCurrencyId
	 */
	public Long getEntityCurrencyId() {
		return entityCurrencyId;
	}

	/**
	 * @param entityCurrencyId the entityCurrencyId to set
	 */
	public void setEntityCurrencyId(Long entityCurrencyId) {
		this.entityCurrencyId = entityCurrencyId;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
	}

	@Override
	public int hashCode() {
		// Only tabKey is hashed, to stay consistent with equals; a tab's key should not change
		// while it sits in a hashed collection.
		return new HashCodeBuilder().append(this.tabKey).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		boolean isEquals = false;
		if (obj instanceof IntrReportTabInfo) {
			IntrReportTabInfo o = (IntrReportTabInfo) obj;
			isEquals = new EqualsBuilder().append(this.tabKey, o.getTabKey()).isEquals();
		}
		return isEquals;
	}
}
