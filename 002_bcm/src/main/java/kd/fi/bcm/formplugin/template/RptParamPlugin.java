/*
 * Backs a report-parameter dialog that copies flags from the opening form into its fields and
 * lists organization members excluded from checking in the dentity entry. Add opens a modal member
 * picker, and its "selectmember" close callback appends the picked members. Delete removes the
 * selected rows. Confirm reads the fields back, serializes the entry rows to JSON when check
 * status is on, returns a map to the parent and closes. The KEY_MODEL_ID parameter is kept in the
 * page cache as a string.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 报表参数设置
 */
public class RptParamPlugin extends AbstractBaseFormPlugin {
	private String ISALLOWADDIC = "isallowaddic";
	private String ISAUTOCALCULATE = "isautocalculate";
	private String ACCOUNTRECLASS = "accountreclass";//科目重分类设置
	private String ISSAVEBYDIM = "issavebydim";
	// 打开时传递过来的校验状态参数
	private static final String ISCHECKSTATUS = "ischeckstatus";
	// 不校验的组织
	private static final String UNCHECKENTITY = "uncheckentity";
	private static final String ENTITY = "entity";
	private static final String RANGE_VALUE = "rangevalue";
	private static final String ISPERMIT = "ispermit";
	/**
	 * 选择成员分录编码
	 */
	public static final String SELECT_ORG_ENTITY_ID = "dentity";
	
	@Override
	public void afterCreateNewData(EventObject e) {
		
		super.afterCreateNewData(e);
		// These casts unbox to primitive boolean, so the opening form must pass all three flags or
		// a NullPointerException is thrown.
		boolean isallowaddic =(boolean) this.getFormCustomParam(ISALLOWADDIC);
		boolean isautocalculate =(boolean) this.getFormCustomParam(ISAUTOCALCULATE);
		boolean issavebydim =(boolean) this.getFormCustomParam(ISSAVEBYDIM);
		String accountreclass = (String) this.getFormCustomParam(ACCOUNTRECLASS);
		this.getModel().setValue(ISALLOWADDIC, isallowaddic?1:0) ;
		this.getModel().setValue(ISAUTOCALCULATE, isautocalculate?1:0) ;
		this.getModel().setValue(ACCOUNTRECLASS, accountreclass);
		// When saving by dimension is off, allow-add-IC is forced off and locked, overriding the
		// value written just above.
		if(!issavebydim){
			this.getModel().setValue(ISALLOWADDIC, false);
			this.getView().setEnable(false,ISALLOWADDIC);
		}

		// 获取上个页面传来的校验点信息
		Boolean ischeckstatus = (Boolean) this.getFormCustomParam(ISCHECKSTATUS);
		String uncheckentity = (String) this.getFormCustomParam(UNCHECKENTITY);
		
		// Reads the CM018 setting for the current model; no matching row counts as off. Off hides
		// the permission tab and on hides the ispermit checkbox, so only one of them shows.
		QFilter qFiltetCM018 = new QFilter("number", "=", "CM018").and("model", "=", this.getModelId());
		DynamicObject dyCM018 = QueryServiceHelper.queryOne("bcm_configsetting", "config", qFiltetCM018.toArray());
		boolean isCM018 = dyCM018 != null && dyCM018.getBoolean("config");
		if(!isCM018) {
			this.getView().setVisible(false, "permtab");
		}else {
			this.getView().setVisible(false, "ispermit");
		}
		
		// The flag is unboxed in the next condition, and when it is true the uncheckentity string
		// must be non-null. The JSON is read as a list of maps with the same keys that
		// getOrgSelectedAndResultList writes, so a list returned by confirm can be reopened here.
		this.getModel().setValue(ISCHECKSTATUS, ischeckstatus);
		// 有非校验数据时处理
		if (ischeckstatus && !uncheckentity.isEmpty()) {
			// 格式为Json
			List<HashMap> entityList = JSON.parseObject(uncheckentity, List.class);
			IDataModel model = this.getModel();
			int index = 0;
			// Each map becomes one new row, with no duplicate check here, unlike selectOrgMember.
			for (Map<String, String> map : entityList) {
				index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
				model.setValue("oid", map.get("oid"), index);
				model.setValue(ENTITY, map.get(ENTITY), index);
				model.setValue(RANGE_VALUE, map.get(RANGE_VALUE), index);
				model.setValue("pid", map.get("pid"), index);
				model.setValue("number", map.get("number"), index);
			}
		}
		
		Boolean isDefaultHasAuth = (Boolean) this.getFormCustomParam("isdefaulthasauth");
		this.getModel().setValue(ISPERMIT, isDefaultHasAuth);
		
		// The model id must be passed as a Long, or toString throws.
		Long modelid = (Long) this.getFormCustomParam("KEY_MODEL_ID");
		this.getPageCache().put("KEY_MODEL_ID", modelid.toString());
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("confirm","addrow","deleterow");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key =((Control)evt.getSource()).getKey();
		// Keys other than the three registered ones fall through and do nothing.
		switch (key) {
		case "confirm":
			confirm();
			break;
		case "addrow":
			showSelectOrgView();
			break;
		case "deleterow":
			deleteOrgMember();
			break;
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		DynamicObjectCollection olddoc = this.getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
		switch (actionId) {
		case "selectmember":
			// 选择成员弹窗
			if (e.getReturnData() != null) {
				// 返回被选择的成员集合
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				// Null return data leaves the entry unchanged.
				selectOrgMember(olddoc,newdoc);
			}
			break;
		}
		
	}

	/**
	 * 选择成员弹窗销毁后
	 *
	 * @param olddoc
	 * @param newdoc
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc,DynamicObjectCollection newdoc) {
		IDataModel model = this.getModel(); // 操作模型
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
		// The rows selected before adding are captured so the final selection keeps them as well
		// as the new rows.
		int[] rows = eg.getSelectRows();
		for (DynamicObject newone : newdoc) {
			isexist = false;
			for (DynamicObject oldone : olddoc) {
				// Returned members are read by position: index 4 is the oid and 5 the range value.
				// A member counts as present only when both match, so the same organization with a
				// different range gets its own row.
				if (newone.get(4).equals(oldone.get("oid"))&&newone.get(5).equals(oldone.get(RANGE_VALUE))) {
					isexist = true;
					break;
				}
			}
			if (!isexist) {
				int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
				// Index 3 supplies the entity, 6 the pid and 2 the number.
				model.setValue(ENTITY, newone.get(3), index);
				model.setValue(RANGE_VALUE, newone.get(5), index);
				model.setValue("oid", newone.get(4), index);
				model.setValue("pid", newone.get(6), index);
				model.setValue("number", newone.get(2), index);
				list.add(index);
			}
		}
		for (int t : rows) {
			list.add(t);
		}
		// Nothing new added and nothing previously selected leaves the selection as it is.
		if (list.size() == 0) {
			return;
		}
		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}
		// For example, with row 0 selected and two new rows at 3 and 4, rows 0, 3 and 4 end up
		// selected.
		eg.selectRows(rows, rows[0]);
	}
	/**
	 * 新增成员弹窗
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织", "RptParamPlugin_0", "fi-bcm-formplugin",
				new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 删除选中的成员行
	 */
	private void deleteOrgMember() {
		EntryGrid eg = (EntryGrid) this.getControl(SELECT_ORG_ENTITY_ID);
		int[] row = eg.getEntryState().getSelectedRows();
		// With no selected rows, a tip is shown and no rows are deleted.
		if (row.length < 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "RptParamPlugin_1",
					"fi-bcm-formplugin", new Object[0])); // 提示
			return;
		}
		this.getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID, row);
	}
	
	
	private void confirm() {
		boolean isallowaddic = (boolean)this.getModel().getValue(ISALLOWADDIC);
		boolean isautocalculate = (boolean)this.getModel().getValue(ISAUTOCALCULATE);
		String accountreclass = (String) this.getModel().getValue(ACCOUNTRECLASS);
		// Casts to primitive boolean, so each of these fields must hold a non-null value.
		boolean ischeckstatus = (boolean) this.getModel().getValue(ISCHECKSTATUS);
		boolean isdefaulthasauth = (boolean) this.getModel().getValue(ISPERMIT);
		Map<String, Object> value = new HashMap<>();
		value.put(ISALLOWADDIC, isallowaddic);
		value.put(ISAUTOCALCULATE, isautocalculate);
		value.put(ACCOUNTRECLASS, accountreclass);
		value.put(ISCHECKSTATUS, ischeckstatus);
		value.put("isdefaulthasauth", isdefaulthasauth);
		// 当选择了校验点时处理数据
		if (ischeckstatus) {
			// The parent receives an empty string both when checking is off and when the entry has
			// no rows. afterCreateNewData's isEmpty test then builds no rows.
			String unCheckEntity = "";
			// 获取分录中的组织数据List
			List<HashMap> orgList = getOrgSelectedAndResultList(SELECT_ORG_ENTITY_ID);
			if (orgList.size() > 0) {
				unCheckEntity = JSON.toJSONString(orgList);
			}
			value.put(UNCHECKENTITY, unCheckEntity);
		}else {
			value.put(UNCHECKENTITY, "");
		}
		// The parent gets the map in its close callback, keyed by the same names this form reads
		// as custom parameters.
		this.getView().returnDataToParent(value);
		this.getView().close();
	}

	/**
	 * 将分录中的组织成员转换为列表
	 * 
	 * @param entityid
	 * @return
	 */
	private List<HashMap> getOrgSelectedAndResultList(String entityid) {
		EntryGrid eg = (EntryGrid) this.getControl(entityid);
		DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity(entityid);
		List<HashMap> list = new ArrayList<HashMap>();
		// Each row becomes a map of strings keyed by number, entity, rangevalue, oid and pid, in
		// entry order.
		entryEntityCollection.forEach(dd -> {
			HashMap<String, String> orgMap = new HashMap<String, String>();
			orgMap.put("number", dd.getString("number"));
			orgMap.put(ENTITY, dd.getString(ENTITY));
			orgMap.put(RANGE_VALUE, dd.getString(RANGE_VALUE));
			orgMap.put("oid", dd.getString("oid"));
			orgMap.put("pid", dd.getString("pid"));
			if (dd != null) {
				list.add(orgMap);
			}
		});
		return list;
	}
	
}
