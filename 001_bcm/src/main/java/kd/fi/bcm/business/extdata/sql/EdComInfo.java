/*
 * Holds the shared context for an extended-data command: application number, extension group and
 * data model. It also keeps a lazily loaded model id and number, the extension group object and
 * cached field mappings. The model is looked up once by the application number, and that one
 * lookup fills both id and number. An ExtFieldMappedService built from the model id and extension
 * group is created on first need. It is then reused for the group object and for the column and
 * dimension mappings.
 */
package kd.fi.bcm.business.extdata.sql;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.util.ModelUtil;

public class EdComInfo {

	private String showNumber;
	private String extGroup;
	private String datamodel;
	private String parentOrg;
	private DynamicObject groupObject;
	private String modelNumer;
	private Long modelId;
	
	private String srcStr ="";

	// 按字段数组哈希缓存的字段映射
	private Map<Integer, Map<String, String>> fieldMappedMap = new HashMap<>(2);
	private ExtFieldMappedService fieldMappedService;

	/**
	 * 
	 * @param showNumber    -应用编码
	 * @param extGroup      -扩展字段组名称
	 * @param datamodel	- 数据模型
	 */
	public EdComInfo(String showNumber, String extGroup, String datamodel) {
		this.showNumber = showNumber;
		this.extGroup = extGroup;
		this.datamodel = datamodel;
	}
	public EdComInfo(String showNumber, String extGroup, String datamodel, String srcStr) {
		this.showNumber = showNumber;
		this.extGroup = extGroup;
		this.datamodel = datamodel;
		this.srcStr = srcStr;
	}
	public String getSrcStr() {
		return srcStr;
	}
	public void setSrcStr(String srcStr) {
		this.srcStr = srcStr;
	}
	public String getShowNumber() {
		return showNumber;
	}

	public String getExtGroup() {
		return extGroup;
	}

	public String getDatamodel() {
		return datamodel;
	}

	/** 父组织 */
	public String getParentOrg() {
		return parentOrg;
	}

	/**
	 * @param parentOrg - 父组织
	 */
	public void setParentOrg(String parentOrg) {
		this.parentOrg = parentOrg;
	}

	public String getGrouptype() {
		if (this.groupObject == null) {
			// Loads the group object first when it has not been fetched yet.
			DynamicObject groupObject = getGroupObject();
			return groupObject.getString("grouptype");
		}
		return this.groupObject.getString("grouptype");

	}

	public DynamicObject getGroupObject() {
		if (groupObject == null) {
			if (fieldMappedService == null) {
				fieldMappedService = new ExtFieldMappedService(getModelId(), this.extGroup);
			}
			groupObject = fieldMappedService.getParentObject();
		}
		return groupObject;
	}

	private void initModel() {
		DynamicObject model = ModelUtil.getModel(this.getShowNumber());
		// Both fields come from one lookup, so getModelId and getModelNum each trigger it only
		// while their own field is still null.
		this.modelId = model.getLong("id");
		this.modelNumer = model.getString("number");
	}

	/**
	 * 返回模型Id
	 * @return
	 */
	public Long getModelId() {
		if (this.modelId == null) {
			initModel();
		}
		return this.modelId;
	}
	/**
	 * 返回模型编码
	 * @return
	 */
	public String getModelNum() {
		if (this.modelNumer == null) {
			initModel();
		}
		return this.modelNumer;
	}
	/**
	 * 传入扩展字段的 --> Map<扩展字段编码,扩展属性字段名>，结果已缓存
	 *
	 * @return k:扩展字段编码 v:扩展属性字段名
	 */
	public Map<String, String> getFieldMappedForCols(String[] cols) {
		// A missing or empty cached map leads to a fresh lookup, so an empty mapping is fetched
		// again on every call; an empty cols array returns a new empty map without any lookup.
		Map<String, String> fieldMapped = this.fieldMappedMap.getOrDefault(Arrays.hashCode(cols),
				Maps.newLinkedHashMap());

		if (cols.length != 0 && fieldMapped.isEmpty()) {
			if (fieldMappedService == null) {
				fieldMappedService = new ExtFieldMappedService(this.getModelId(), this.extGroup);
			}
			Map<String, String> colsFieldMapped = fieldMappedService.getColsFieldMapped(cols);
			// Stored under the array's hash, so a later call with an equal array, the same names
			// in the same order, reuses it.
			this.fieldMappedMap.put(Arrays.hashCode(cols), colsFieldMapped);
			return colsFieldMapped;
		}
		return fieldMapped;
	}

	/**
	 * 传入维度的 --> Map<维度编码,维度属性字段名>，结果已缓存
	 *
	 * @return k:维度编码 v:维度属性字段名
	 */
	public Map<String, String> getFieldMappedForDims(String[] dims) {

		Map<String, String> fieldMapped = this.fieldMappedMap.getOrDefault(Arrays.hashCode(dims),
				Maps.newLinkedHashMap());
		if (dims.length != 0 && fieldMapped.isEmpty()) {
			if (fieldMappedService == null) {
				fieldMappedService = new ExtFieldMappedService(this.getModelId(), this.extGroup);
			}
			Map<String, String> dimsFieldMapped = fieldMappedService.getDimsFieldMapped(dims);
			this.fieldMappedMap.put(Arrays.hashCode(dims), dimsFieldMapped);
			return dimsFieldMapped;
		}
		return fieldMapped;
	}

}
