/*
 * Lets the user edit per-member formula settings of a paper template in an entry grid, then hands
 * the edited list back to the parent page. The members arrive as a serialized list in the custom
 * parameter paperTemplateField. beforeBindData turns that list into grid rows keyed by ext model
 * field id. The confirm click deserializes the same parameter again, copies each row's values onto
 * the matching entries and returns them with the modified flag. Row edits, the modal formula
 * picker and its close callback all act on the first selected grid row, and changes record the
 * modified flag through the page cache helpers.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 公式设置列表插件
 *
 */
public class FormulaListEditPlugin extends AbstractBaseFormPlugin implements SubPage,DynamicPage {

	private static final String ENTRY_ENTITY = "entryentity";
	private static final String KEY_FORMULA = "formula";
	private static final String KEY_FORMULANAME = "formula_name";
	private static final String KEY_FORMULA_DES = "formulades";
	private static final String KEY_NAME = "name";
	private static final String KEY_IS_MERGE = "ismerge";

	private static final String BTN_CONFIRM = "confirm";


	/**
	 * 指定表单展示数据是否已更改
	 */
	private static final String IS_MODIFY = "is_modify";

	@Override
	public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Rows are rebuilt from scratch on each bind, so rows from an earlier bind never mix with
        // the freshly deserialized list.
        entryEntity.clear();
        // 重设模型值
		packageData(entryEntity);
		// 修改状态还原
		setModified(false);
		// 避免出现UI渲染问题
		getView().updateView(ENTRY_ENTITY);
    }

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(KEY_FORMULANAME,BTN_CONFIRM);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Clicking the formula name opens the picker for the first selected row; with no selection
		// nothing happens.
		if (Objects.equals(key, KEY_FORMULANAME)) {
			int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
			if (ArrayUtils.isEmpty(selectRows)) {
				return;
			}
			int selectRow = selectRows[0];
			String formula = (String) getModel().getValue(KEY_FORMULA, selectRow);
			String formulaName = (String) getModel().getValue(KEY_FORMULANAME, selectRow);

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_intrformula");
			// 模型ID参数
			formShowParameter.setCustomParam("KEY_MODEL_ID", getModelIdFromParam());
			formShowParameter.setCustomParam(KEY_FORMULA, formula);
			formShowParameter.setCustomParam(KEY_FORMULANAME, formulaName);
			formShowParameter.setCustomParam("templateid", getFormCustomParam("templateid"));
			formShowParameter.setCustomParam("seller", getFormCustomParam("seller"));
			formShowParameter.setCustomParam("purchaser", getFormCustomParam("purchaser"));
			formShowParameter.setCustomParam("mergenode", getFormCustomParam("mergenode"));

			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// The clicked key becomes the action id, which closedCallBack matches to know the
			// result belongs to the formula name column.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
			this.getView().showForm(formShowParameter);
		} else if (Objects.equals(key, BTN_CONFIRM)) {
			DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
			Map<String, Object> returnData = new HashMap<>(16);

			// 将内容回写至原始数据中
			List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) ObjectSerialUtil
					.deSerializedBytes((String) getFormCustomParam("paperTemplateField"));

			// Rows are keyed by their id, which packageData filled with the ext model field id; on
			// a duplicate id the later row wins.
			Map<Long, DynamicObject> entityMap = entryEntity.stream()
					.collect(Collectors.toMap(row -> row.getLong("id"), Function.identity(), (oldRow, newRow) -> newRow));

			DynamicObject entity;
			long id;
			// Entries without a grid row, because their field record was not found when loading,
			// keep their original values but are still returned in the list.
			for (PaperTemplateFieldEntry field : fieldList) {
				id = field.getExtModelField();
				entity = entityMap.get(id);
				if (entity == null) {
					continue;
				}
				field.setExecuteSeq(entity.getInt("executeseq"));
				field.setFormula(entity.getString("formula"));
				field.setFormulaName(entity.getString("formula_name"));
				field.setFormulaDes(entity.getString("formulades"));
				field.setIsMerge(entity.getBoolean("ismerge"));
			}

			returnData.put("formula", fieldList);
			returnData.put(IS_MODIFY, isModified());

			// The whole map is serialized to bytes, so the parent must deserialize it: key formula
			// holds the full list, key is_modify the cached flag.
			getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
			getView().close();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();

		// Only the first selected row is considered; with no selection the change is ignored and
		// the modified flag is left as it was.
		int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];

		if (Objects.equals(propName, KEY_FORMULANAME)) {
			// Blanking the name also clears the stored formula; a non-blank name changes nothing
			// here, because closedCallBack sets the name and formula together.
			String newValue = (String) e.getChangeSet()[0].getNewValue();
			if (StringUtils.isBlank(newValue)) {
				getModel().setValue(KEY_FORMULA, null, selectRow);
				setModified(true);
			}
		} else if (Objects.equals(propName, KEY_IS_MERGE)) {
			boolean isMerge = (Boolean) e.getChangeSet()[0].getNewValue();

			// 合并取数时需要清除期初公式数据
			if (isMerge) {
				Object value = getModel().getValue("formula", selectRow);
				// Only a formula exactly equal to the empty string skips the prompt; any other
				// value, null included, asks the user first, and the answer arrives in
				// confirmCallBack under id clear_formula.
				if (!"".equals(value)) {
					getView().showConfirm(ResManager.loadKDString("设置合并成员将清除已设置的公式。",
							"FormulaListEditPlugin_0", "fi-bcm-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, new ConfirmCallBackListener("clear_formula", this));
				} else {
					lockCurrentRowFormulaEdit(true);
					setModified(true);
				}
			} else {
				// 解锁当前行期初公式编辑
				lockCurrentRowFormulaEdit(isMerge);
				setModified(true);
			}
		} else {
			// Changes to any other property only mark the page modified.
			setModified(true);
		}
	}



	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// When the parent passes noModify as the string "true", confirm is disabled, so edits can
		// never be returned.
		if (Objects.equals(getFormCustomParam("noModify"), "true")) {
			getView().setEnable(false, "confirm");
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);

		String key = messageBoxClosedEvent.getCallBackId();

		// 清除成员期初公式
		if ("clear_formula".equals(key)) {
			// Yes clears the name and formula and locks the name cell; No takes the merge tick off
			// the row again.
			if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
				// 清空公式
				clearCurrentRowFormula();
				// 禁用期初公式
				lockCurrentRowFormulaEdit(true);
				setModified(true);
			} else {	// 取消合并取数
				setCurrentRowMerge(false);
			}
		}
	}

    /**
     * 清空公式
     */
	private void clearCurrentRowFormula() {
		int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		getModel().setValue(KEY_FORMULA, null, selectRow);
		getModel().setValue(KEY_FORMULANAME, null, selectRow);
	}


	/**
	 * 设置是否合并
	 *
	 * @param isMerge 是否合并
	 */
	private void setCurrentRowMerge(boolean isMerge) {
		int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];
		getModel().setValue(KEY_IS_MERGE, isMerge, selectRow);
	}

	/**
	 * 锁定指定行期初公式编辑权限
	 * @param isLock true-禁用("不能编辑 "), false-启用("可编辑")
	 */
	private void lockCurrentRowFormulaEdit(boolean isLock) {
		int[] selectRows = ((EntryGrid) getView().getControl(ENTRY_ENTITY)).getSelectRows();
		if (ArrayUtils.isEmpty(selectRows)) {
			return;
		}
		int selectRow = selectRows[0];

		// Only the formula name cell of the first selected row is affected; isLock is inverted
		// because setEnable takes the enabled state.
		getView().setEnable(!isLock, selectRow, KEY_FORMULANAME);
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if (Objects.equals(actionId, KEY_FORMULANAME)) {
            int[] selectRows = ((EntryGrid) this.getView().getControl(ENTRY_ENTITY)).getSelectRows();
			if (selectRows.length<1){
				return;
			}
            int selectRow = selectRows[0];
			// 读取返回值
			Map<String, String> returnData = (HashMap) evt.getReturnData();
			// A null result leaves the row and the modified flag untouched; otherwise the returned
			// name goes to the formula name column and the returned formula to the formula column.
			if (Objects.nonNull(returnData)) {
				// 更新最新值到模型
				getModel().setValue(actionId, returnData.get(KEY_NAME), selectRow);
				getModel().setValue(KEY_FORMULA, returnData.get(KEY_FORMULA), selectRow);
				// 标记更改状态
				setModified(true);
			}
		}
    }

	public long getModelIdFromParam() {
		// The KEY_MODEL_ID parameter must be present as a Long; a missing value fails when it is
		// unboxed to long.
		return (Long) getFormCustomParam("KEY_MODEL_ID");
	}

	/**
	 * 将内置交易成员配置加载至单据实体中
	 */
	private void packageData(DynamicObjectCollection entryEntity) {
		// 公共表成员设置
		List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("paperTemplateField"));

		Set<Long> fieldIdSet = fieldList.stream().map(PaperTemplateFieldEntry::getExtModelField).collect(Collectors.toSet());
		// One query loads the number and name of each referenced ext model field; ids with no
		// matching record get no grid row.
		DynamicObject[] fieldInfo = BusinessDataServiceHelper.load("bcm_extmodelfield", "id,extfield.number,extfield.name", new QFilter("id","in", fieldIdSet).toArray());

		// 单据名称缓存
		Map<Long, DynamicObject> fieldMap = new HashMap<>(fieldInfo.length);
		Set<Long> lockFieldId = new HashSet<>(2);

	    // 业务类型成员id
		long bizTypeMemberId = 0L;
		for (DynamicObject field : fieldInfo) {
			fieldMap.put(field.getLong("id"), field);

			// 锁定期初成员添加
			if ("INTR_001".equals(field.getString("extfield.number")) || "INTR_000".equals(field.getString("extfield.number"))) {
				lockFieldId.add(field.getLong("id"));
			}

			if ("INTR_001".equals(field.getString("extfield.number"))) {
				bizTypeMemberId = field.getLong("id");
			}
		}

		// 实际启用的成员
		Set<Long> commonFieldId = getCommonFieldId();
        // 锁定行集合
		List<Integer> lockIndex = new ArrayList<>(10);

		long extModelFieldId;
		PaperTemplateFieldEntry templateField;
		// Example: entries 11, 12 and 13, where the query returns 11 (INTR_001) and 12, give row 0
		// for 11 (locked, entry forced to merge, no formula) and row 1 for 12 with its formula; 13
		// gets no row.
		for (int i = 0; i < fieldList.size(); i++) {
			templateField =  fieldList.get(i);
			extModelFieldId = templateField.getExtModelField();

			// 业务级下合并
            if (extModelFieldId == bizTypeMemberId) {
                templateField.setIsMerge(true);
            }

			DynamicObject extModelField = fieldMap.get(extModelFieldId);
			if (extModelField != null) {
				String fieldName = extModelField.getString("extfield.name");
				DynamicObject obj = entryEntity.addNew();
				// The index is taken right after addNew, so it points at the row just appended and
				// lines up with the indexes used for setEnable and setRowLock.
				int rowIndex = entryEntity.size() - 1;
				obj.set("id", extModelFieldId);
				obj.set("executeseq", templateField.getExecuteSeq());
				obj.set("fieldname", fieldName);

				// 成员描述
				obj.set(KEY_FORMULA_DES, templateField.getFormulaDes());
				if (!lockFieldId.contains(extModelFieldId)) { // 排除配置成员
					obj.set(KEY_FORMULA, templateField.getFormula());
					obj.set(KEY_FORMULANAME, templateField.getFormulaName());
				} else {
                    lockIndex.add(rowIndex);
                }
				// The merge box is filled and enabled only for members returned by
				// getCommonFieldId; a merged member also has its formula name cell disabled, the
				// same lock lockCurrentRowFormulaEdit applies on later edits.
				if (commonFieldId.contains(extModelFieldId)) {
					obj.set(KEY_IS_MERGE, templateField.isMerge());
					// 已启用的成员
					getView().setEnable(true, rowIndex, KEY_IS_MERGE);

					if (templateField.isMerge()) {
						getView().setEnable(false, rowIndex, KEY_FORMULANAME);
					}
				} else {
					getView().setEnable(false, rowIndex, KEY_IS_MERGE);
				}
			}
		}
		// 锁定期初公式行
		EntryGrid entry = getView().getControl(ENTRY_ENTITY);
		int[] array = lockIndex.stream().mapToInt(Integer::valueOf).toArray();
		entry.setRowLock(true, array);
	}


	/**
	 * 更新修改状态并持久化到缓存中
	 * @param isModified	是否已更改
	 */
	private void setModified(boolean isModified) {
		cacheTrueOrFalseFlag(IS_MODIFY, isModified);
	}

	/**
	 * 页面数据是否已更改
	 */
	private boolean isModified() {
		return isTrueFlagInCache(IS_MODIFY);
	}

	/**
	 * 获取启用的交易成员
	 */
	private Set<Long> getCommonFieldId() {
		Set<Long> fieldId = new HashSet<>(16);
		Object seller = getFormCustomParam("seller");
		Object purchaser = getFormCustomParam("purchaser");
		Object mergeNode = getFormCustomParam("mergenode");
		// An empty set is returned when seller, purchaser or merge node is missing, or when any of
		// them arrives as the Integer 0; seller is only checked, never queried.
		if (seller == null || purchaser == null || mergeNode == null) {
			return fieldId;
		}

		if (((seller instanceof Integer) && Objects.equals(0, seller)) ||
				((purchaser instanceof Integer) && Objects.equals(0, purchaser))) {
			return fieldId;
		}

		if ((mergeNode instanceof Integer) && Objects.equals(0, mergeNode)) {
			return fieldId;
		}

		Set<Long> extModelIdSet = new HashSet<>();
		// Purchaser and merge node must be Long values by this point, because the casts fail for
		// any other type.
		extModelIdSet.add((Long) purchaser);
		extModelIdSet.add((Long) mergeNode);
		DynamicObjectCollection extModelFields = QueryServiceHelper.query("bcm_extmodelfield", "id,extmodelid,extfield",
				new QFilter("extmodelid", "in", extModelIdSet).toArray());

		Map<Long, Long> mergeNodeDataModelIdMap = new HashMap<>(16);
		// 买方公共成员
		if (extModelFields.size() > 0) {
			List<Long> purchaserFieldId = new ArrayList<>(10);
			// 合并节点单据公共成员
			List<Long> mergeNodeFieldId = new ArrayList<>(10);

			for (DynamicObject extModelField : extModelFields) {
				// Rows are split by owning ext model: purchaser rows give ext field ids, and each
				// other row belongs to the merge node and also records its own row id; if
				// purchaser and merge node are the same id, all rows land on the purchaser side
				// and the result is empty.
				if (((Long)purchaser).longValue() == (extModelField.getLong("extmodelid"))) {
					purchaserFieldId.add(extModelField.getLong("extfield"));
				} else {
					mergeNodeFieldId.add(extModelField.getLong("extfield"));
					// 记录合并节点成员与数据模型成员之间的映射关联
					mergeNodeDataModelIdMap.put(extModelField.getLong("extfield"), extModelField.getLong("id"));
				}
			}
			// 获取合并节点与买方单据成员列表的交集
			mergeNodeFieldId.retainAll(purchaserFieldId);
			// 最终的合并问题，转储成数据模型成员ID
			for (Long extMemberId : mergeNodeFieldId) {
				// Example: purchaser 100 has ext fields 1 and 2, and merge node 200 has rows 501
				// (field 2) and 502 (field 3); the intersection is [2], so the set returned is
				// {501}, an ext model field id of the merge node.
				fieldId.add(mergeNodeDataModelIdMap.get(extMemberId));
			}
		}
		return fieldId;
	}
}
