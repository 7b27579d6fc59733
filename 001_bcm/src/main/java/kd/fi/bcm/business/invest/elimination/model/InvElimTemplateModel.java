/*
 * Holds one investment elimination template as plain fields, a list of template entries and a free
 * key-value property map. The constructor is private, so instances come only from the two static
 * factories. load2Model fills an instance from a template record through trans2Model.
 * trans2ModelFromSheetSet fills one from a worksheet record and presets some flags. For each row
 * of the invelimtplentry collection, the matching InvElimTemplateEntry loader builds one entry.
 */
package kd.fi.bcm.business.invest.elimination.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;

/**
 * 投资抵消模板model
 */
public class InvElimTemplateModel implements ITransfer {

	private InvRelaTypeEnum relaType;
	private String number;
	private String name;
	private String desc;
	private long templateId;

	//是否存在投资调整表识别分录
	private boolean isUsedInvAdjElimTmpl = false;

	//转抵消使用单独处理
	private boolean isCvtAlone = false;

	private boolean isOnlyLinked = false;

	private String process;

	private String journaltype;

	private List<InvElimTemplateEntry> entries = new ArrayList<>();

	private Map<String, Object> property = new HashMap<>();

	private InvElimTemplateModel() {
	}

	public InvRelaTypeEnum getRelaType() {
		return relaType;
	}

	public void setRelaType(InvRelaTypeEnum relaType) {
		this.relaType = relaType;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isUsedInvAdjElimTmpl() {
		return isUsedInvAdjElimTmpl;
	}

	public long getTemplateId() {
		return templateId;
	}

	public boolean isOnlyLinked() {
		return isOnlyLinked;
	}

	public List<InvElimTemplateEntry> getEntries() {
		return entries;
	}

	public boolean isCvtAlone() {
		return isCvtAlone;
	}

	public String getProcess() {
		return process;
	}

	public String getJournaltype() {
		return journaltype;
	}

	public void setJournaltype(String journaltype) {
		this.journaltype = journaltype;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setProperty(String key, Object value) {
		property.put(key, value);
	}

	/**
	 * Unchecked cast, so the caller's target type decides T. A stored value of another type fails
	 * with ClassCastException where the result is assigned, and a missing key returns null.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getProperty(String key) {
		return (T) property.get(key);
	}

	/**
	 * Returns the removed value, or null when the key was absent.
	 */
	public Object clearProperty(String key) {
		return property.remove(key);
	}

	@Override
	public void trans2Model(DynamicObject dyna) {
		this.templateId = dyna.getLong("id");
		this.name = dyna.getString("name");
		this.number = dyna.getString("billno");
		this.desc = dyna.getString("remark");
		this.isUsedInvAdjElimTmpl = dyna.getBoolean("adjustment");
		// The relation type is resolved from the stored invrelatype string.
		this.relaType = InvRelaTypeEnum.valueof(dyna.getString("invrelatype"));
		this.isCvtAlone = dyna.getBoolean("iscvtalone");
		this.isOnlyLinked = dyna.getBoolean("isonlylinked");
		this.process = dyna.getString("process.number");
		this.journaltype = dyna.getString("journaltype");
		DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
		for(DynamicObject entry:coll){
			this.entries.add(InvElimTemplateEntry.load2Model(entry));
		}
	}

	/**
	 * 将投资抵消底稿业务单据 转化为模板使用的对象
	 *
	 * @param dyna
	 */
	public void trans2ModelFromSheet(DynamicObject dyna) {
		this.templateId = dyna.getLong("id");
		this.name = dyna.getString("name");
		this.number = dyna.getString("number");
		this.desc = dyna.getString("remark");
		//这个不需要 先置为初始值
		this.isUsedInvAdjElimTmpl = false;
		//给一个初始值
		this.relaType = InvRelaTypeEnum.INDirectRelaType;
		// Sheet-based templates are always only-linked, and isCvtAlone keeps its default false.
		this.isOnlyLinked = true;
		this.process = dyna.getString("process.number");
		this.journaltype = dyna.getString("journaltype");
		DynamicObjectCollection coll = dyna.getDynamicObjectCollection("invelimtplentry");
		for (DynamicObject entry : coll) {
			this.entries.add(InvElimTemplateEntry.load2ModelFromSheetSet(entry));
		}
	}

	public static InvElimTemplateModel trans2ModelFromSheetSet(DynamicObject dyna) {
		InvElimTemplateModel elim = new InvElimTemplateModel();
		elim.trans2ModelFromSheet(dyna);
		return elim;
	}

	public static InvElimTemplateModel load2Model(DynamicObject dyna){
		InvElimTemplateModel elim = new InvElimTemplateModel();
		elim.trans2Model(dyna);
		return elim;
	}
}
