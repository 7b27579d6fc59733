/*
 * Loads one extension data model (bcm_extendsmodel) together with its extension-field rows and
 * dimension rows, and keeps everything as entries in the inherited key-value store. The id
 * constructor reads the header, builds ExtFieldEntry and DimFieldEntry lists, and then merges both
 * into one FieldEntry list sorted by stored sequence and renumbered from 0. The getters and
 * setters read and write fixed keys. addField, removeFieldByIndexes and updateFieldByIndex change
 * only the merged list, not the two source lists.
 */
package kd.fi.bcm.business.extdata.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.ISupportGZip;

public class ExtendsModel extends DynaEntityObject implements ISupportGZip {

	private static final long serialVersionUID = 1L;

	/**
	 * Seeds three empty lists so the entry getters return empty lists; the id constructor relies
	 * on this when a query returns no rows.
	 */
	public ExtendsModel() {
        put("extfieldentry", new ArrayList<>(16));
        put("dimfieldentry",new ArrayList<>(16));
        put("fieldentry", new ArrayList<>(16));
    }

	/**
	 * Builds a new instance from the database on every call through the id constructor.
	 */
	public ExtendsModel getExtendsModel(Long id) {
		return new ExtendsModel(id);
	}

	public void removeCache(Long id) {

	}

	public ExtendsModel(Long id) {
		this();

		// Three reads: the header by id, the field rows ordered by sequence and then field number,
		// and the dimension rows ordered by sequence.
		DynamicObject extendsmodel = BusinessDataServiceHelper.loadSingle(id, "bcm_extendsmodel");
		DynamicObject[] extmodelfield = BusinessDataServiceHelper.load("bcm_extmodelfield",
				"id,extmodelid,extfield,sequence,isnecessary,uniquecheck",
				new QFilter[] { new QFilter("extmodelid", "=", id) }, "sequence,extfield.number");
		DynamicObject[] extmodeldim = BusinessDataServiceHelper.load("bcm_extmodeldim",
				"id,extmodelid,dimension,sequence,isnecessary,uniquecheck",
				new QFilter[] { new QFilter("extmodelid", "=", id) }, "sequence");

		setId(id);
		// The model id must be set before the dimension loop, because generateDimension reads it
		// through getModelId.
		setModelId(extendsmodel.getLong("model.id"));
		setNumber(extendsmodel.getString("number"));
		setName(extendsmodel.getString("name"));
		setExtendsGroup(extendsmodel.getLong("extendsgroup.id"));
		setExtendsGroupNumber(extendsmodel.getString("extendsgroup.number"));
		setExtendsGroupType(extendsmodel.getString("extendsgroup.grouptype"));
		setDescription(extendsmodel.getString("description"));
		setStaus(extendsmodel.getString("status"));
		setEnable(extendsmodel.getString("enable"));
		setCreator(extendsmodel.getLong("creator.id"));
		setCreatetime(extendsmodel.getDate("createtime"));
		setModifier(extendsmodel.getLong("modifier.id"));
		setModifierName(extendsmodel.getString("modifier.name"));
		setModifytime(extendsmodel.getDate("modifytime"));
		setDisabler(extendsmodel.getLong("disabler.id"));
		setDisableDate(extendsmodel.getDate("disabledate"));
		// With no field rows, the empty list seeded by the no-arg constructor stays in place.
		if (extmodelfield != null && extmodelfield.length > 0) {
			List<ExtFieldEntry> extFieldEntries = new ArrayList<>(16);
			for (DynamicObject field : extmodelfield) {
				ExtFieldEntry extFieldEntry = new ExtFieldEntry();
				extFieldEntry.setId(field.getLong("id"));
				extFieldEntry.setExtModelId(field.getLong("extmodelid"));
				ExtField extField = new ExtField(field.getLong("extfield.id"), field.getString("extfield.number"), field.getString("extfield.name"));
				extField.setMapped(field.getString("extfield.fieldmapped"));
				extField.setDataType(field.getString("extfield.datatype"));
				extFieldEntry.setExtField(extField);
				extFieldEntry.setSeq(field.getInt("sequence"));
				extFieldEntry.setIsNecessary(field.getBoolean("isnecessary"));
				extFieldEntry.setUniqueCheck(field.getBoolean("uniquecheck"));
				extFieldEntries.add(extFieldEntry);
			}
			put("extfieldentry", extFieldEntries);
		}

		if (extmodeldim != null && extmodeldim.length > 0) {
			List<DimFieldEntry> dimFieldEntries = new ArrayList<>(16);
			for (DynamicObject dim : extmodeldim) {
				DimFieldEntry dimFieldEntry = new DimFieldEntry();
				dimFieldEntry.setId(dim.getLong("id"));
				dimFieldEntry.setExtModelId(dim.getLong("extmodelid"));
				dimFieldEntry.setDimension(generateDimension(dim.getLong("dimension.id"), dim.getString("dimension.number"), dim.getString("dimension.name")));
				dimFieldEntry.setSeq(dim.getInt("sequence"));
				dimFieldEntry.setIsNecessary(dim.getBoolean("isnecessary"));
				dimFieldEntry.setUniqueCheck(dim.getBoolean("uniquecheck"));
				dimFieldEntries.add(dimFieldEntry);
			}
			put("dimfieldentry", dimFieldEntries);
		}

		// Extension entries are added first and dimension entries second, each tagged with its
		// FieldTypeEnum type.
		List<FieldEntry> fieldEntries = Lists.newArrayListWithExpectedSize(16);
		for (ExtFieldEntry extFieldEntry : getExtFieldEntry()) {
			FieldEntry fieldEntry = new FieldEntry();
			fieldEntry.setFieldType(FieldTypeEnum.EXT_FIELD.getType());
			fieldEntry.setName(extFieldEntry.getExtField().getName());
			fieldEntry.setNumber(extFieldEntry.getExtField().getNumber());
			fieldEntry.setExtField(extFieldEntry.getExtField());
			fieldEntry.setId(extFieldEntry.getId());
			fieldEntry.setSeq(extFieldEntry.getSeq());
			fieldEntry.setIsNecessary(extFieldEntry.getIsNecessary());
			fieldEntry.setUniqueCheck(extFieldEntry.getUniqueCheck());

			fieldEntries.add(fieldEntry);
		}

		for (DimFieldEntry dimFieldEntry : getDimFieldEntry()) {
			FieldEntry fieldEntry = new FieldEntry();
			fieldEntry.setFieldType(FieldTypeEnum.DIM_FIELD.getType());
			fieldEntry.setName(dimFieldEntry.getDimension().getName());
			fieldEntry.setNumber(dimFieldEntry.getDimension().getNumber());
			fieldEntry.setDimension(dimFieldEntry.getDimension());
			fieldEntry.setId(dimFieldEntry.getId());
			fieldEntry.setSeq(dimFieldEntry.getSeq());
			fieldEntry.setIsNecessary(dimFieldEntry.getIsNecessary());
			fieldEntry.setUniqueCheck(dimFieldEntry.getUniqueCheck());

			fieldEntries.add(fieldEntry);
		}

		// List.sort is stable, so entries with equal sequence keep the extension-before-dimension
		// order. For example, extension entries with sequences 1 and 2 plus a dimension entry with
		// sequence 1 sort as ext1, dim1, ext2.
		fieldEntries.sort(
				Comparator.comparing(FieldEntry::getSeq, Comparator.nullsFirst(Comparator.naturalOrder())));

		// Renumbers the merged list 0, 1, 2, …; only the FieldEntry copies change, and the source
		// entries keep their stored sequence.
		int seq=0;
		for(FieldEntry fieldEntry : fieldEntries){
			fieldEntry.setSeq(seq);
			seq++;
		}
		setFieldEntry(fieldEntries);
	}

	/**
	 * The model id is stored as a string, and the member entity number is derived from the
	 * dimension number through DimEntityNumEnum.
	 */
	private Dimension generateDimension(long id, String number, String name) {
		Dimension dimension = new Dimension();
		dimension.setId(id);
		dimension.setModelId(String.valueOf(getModelId()));
		dimension.setNumber(number);
		dimension.setName(name);
		dimension.setMemberEntityNumber(DimEntityNumEnum.getEntieyNumByNumber(number));
		return dimension;
	}


	public List<ExtFieldEntry> getExtFieldEntry() {
		return (List<ExtFieldEntry>) get("extfieldentry");
	}

	public List<DimFieldEntry> getDimFieldEntry() {
		return (List<DimFieldEntry>) get("dimfieldentry");
	}

	public List<FieldEntry> getFieldEntry() {
		return (List<FieldEntry>) get("fieldentry");
	}

	public final void setModelId(long modelId) {
		put("model", modelId);
	}

	public long getModelId() {
		return (Long) get("model");
	}

	public final void setExtendsGroup(long id) {
		put("extendsGroup", id);
	}

	public long getExtendsGroup() {
		return (Long) get("extendsGroup");
	}

	public final void setExtendsGroupNumber(String number) {
		put("extendsGroupNumber", number);
	}

	public String getExtendsGroupNumber() {
		return (String) get("extendsGroupNumber");
	}

	public final void setExtendsGroupType(String type) {
		put("extendsGroupType", type);
	}

	public String getExtendsGroupType() {
		return (String) get("extendsGroupType");
	}

	public final void setDescription(String text) {
		put("description", text);
	}

	public String getDescription() {
		return (String) get("description");
	}

	public final void setStaus(String status) {
		put("status", status);
	}

	public String getStatus() {
		return (String) get("status");
	}

	public final void setEnable(String enable) {
		put("enable", enable);
	}

	public String getEnable() {
		return (String) get("enable");
	}

	public final void setDisabler(Long disabler) {
		put("disabler", disabler);
	}

	public Long getDisabler() {
		return (Long) get("disabler");
	}

	public final void setDisableDate(Date date) {
		put("disabledate", date);
	}

	public Date getDisableDate() {
		return (Date) get("disabledate");
	}

	public final void setCreator(Long creator) {
		put("creator", creator);
	}

	public Long getCreator() {
		return (Long) get("creator");
	}

	public final void setCreatetime(Date date) {
		put("createtime", date);
	}

	public Date getCreatetime() {
		return (Date) get("createtime");
	}

	public final void setModifier(Long modifier) {
		put("modifier", modifier);
	}

	public Long getModifier() {
		return (Long) get("modifier");
	}

	/**
	 * Private, so the modifier name is only filled by the loading constructor.
	 */
	private void setModifierName(String modifierName) {
		put("modifiername", modifierName);
	}

	public String getModifierName() {
		return (String) get("modifiername");
	}

	public final void setModifytime(Date date) {
		put("modifytime", date);
	}

	public Date getModifytime() {
		return (Date) get("modifytime");
	}

	public void addField(FieldEntry fieldEntry) {
		getFieldEntry().add(fieldEntry);
	}

	/**
	 * indexes must be ascending and without duplicates, because each removal shifts later entries
	 * one place left, which is why i is subtracted. For example, [1, 3] removes position 1 and
	 * then position 2, which was the original 3.
	 */
	public void removeFieldByIndexes(int[] indexes) {
		for (int i = 0; i < indexes.length; i++) {
			getFieldEntry().remove(indexes[i] - i);
		}
	}

	/**
	 * Searches the dimension entries by row id and returns null when none matches.
	 */
	public DimFieldEntry getDimEntryById(long id) {
		for (DimFieldEntry dimFieldEntry : getDimFieldEntry()) {
			if (dimFieldEntry.getId() == id) {
				return dimFieldEntry;
			}
		}
		return null;
	}

	public void setFieldEntry(List<FieldEntry> fieldEntries) {
		put("fieldentry", fieldEntries);
	}

	/**
	 * Replacing a source list does not rebuild the merged field list.
	 */
	public void setExtFieldEntry(List<ExtFieldEntry> extfieldentries){
		put("extfieldentry",extfieldentries);
	}

	public void setDimFieldEntry(List<DimFieldEntry> dimfieldentries){
		put("dimfieldentry",dimfieldentries);
	}

	/**
	 * Replaces the entry at index and keeps its position; index must already exist in the list.
	 */
	public void updateFieldByIndex(int index, FieldEntry fieldEntry) {
		getFieldEntry().remove(index);
		getFieldEntry().add(index, fieldEntry);
	}

	/**
	 * number must not be null; returns the first merged entry with that number, or null if there
	 * is none.
	 */
	public FieldEntry getFieldEntryByNumber(String number) {
		for (FieldEntry fieldEntry : getFieldEntry()) {
			if (number.equals(fieldEntry.getNumber())) {
				return fieldEntry;
			}
		}
		return null;
	}
}
