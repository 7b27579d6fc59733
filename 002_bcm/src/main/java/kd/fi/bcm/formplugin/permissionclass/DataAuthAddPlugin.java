/*
 * Assigns permission classes to users and user groups for one model and saves each pairing as a
 * bcm_auth_info record. Toolbar items click hidden multi-select base-data fields to open their
 * pickers. The close callbacks append the picked rows to the user entry or the permission-class
 * entry, skipping ids already listed and keeping earlier and new rows ticked. On OK, only the
 * ticked rows of both entries are crossed into new records for the current model, or the FIDM
 * model when the app is FIDM or FAR. Combinations already stored are dropped, the rest saved, logs
 * written and the form closed.
 */
package kd.fi.bcm.formplugin.permissionclass;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.log.DataPermLogHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * Also registered as the before-F7 listener of the three picker fields, so beforeF7Select prepares
 * each picker and closedCallBack receives what it returns.
 */
public class DataAuthAddPlugin extends AbstractBaseFormPlugin implements BeforeF7SelectListener {

	public static final String USERENTRY = "userentry";
	public static final String AUTHENTRY = "authentry";
	public static final String NAME = "name";
	public static final String ID = "id";
	public static final String SHOWNUMBER = "shownumber";
	public static final String BTN_OK = "btn_ok";
	public static final String MODEL = "model";
	public static final String FIDMMODEL="fidmmodel";
	public static final String MODELTYPE = "fidmmodeltype";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("advcontoolbarap", "advcontoolbarap1", "addusergroup", "adduser", "deluser", "selectauth",
				"delauth");
		addClickListeners(BTN_OK);
		BasedataEdit user = this.getControl("baseuser");
		user.addBeforeF7SelectListener(this);
		BasedataEdit usergroup = this.getControl("baseusergroup");
		usergroup.addBeforeF7SelectListener(this);
		BasedataEdit auth = this.getControl("baseauth");
		auth.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// These fields are never shown; itemClick only calls click() on them to open their
		// pickers.
		getView().setVisible(false, new String[] { "baseauth" });
		getView().setVisible(false, new String[] { "mid" });
		getView().setVisible(false, new String[] { "baseuser" });
		getView().setVisible(false, new String[] { "baseusergroup" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Click listeners are added only for BTN_OK, so the source is always a Button here.
		String key = ((Button) evt.getSource()).getKey();
		switch (key) {
		case BTN_OK:
			saveData();
			break;
		default:
			break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "addusergroup":
			// Clicking the hidden field opens its list; the choice comes back in closedCallBack
			// under the action id "baseusergroup".
			MulBasedataEdit userGroup = this.getControl("baseusergroup");
			userGroup.click();
			break;
		case "adduser":
			MulBasedataEdit user = this.getControl("baseuser");
			user.click();
			break;
		case "deluser":
			EntryGrid userentry = this.getView().getControl(USERENTRY);
			int[] selectRows = userentry.getSelectRows();
			if (selectRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择操作数据行。", "DataAuthAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
				break;
			}
			// Removes every selected row at once; when none is selected the tip above is shown
			// instead and nothing is deleted.
			this.getModel().deleteEntryRows(USERENTRY, selectRows);
			break;
		case "selectauth":
			MulBasedataEdit auth = this.getControl("baseauth");
			auth.click();
			break;
		case "delauth":
			EntryGrid authentry = this.getView().getControl(AUTHENTRY);
			int[] select = authentry.getSelectRows();
			if (select.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请先选择操作数据行。", "DataAuthAddPlugin_2", "fi-bcm-formplugin", new Object[0]));
				break;
			}
			this.getModel().deleteEntryRows(AUTHENTRY, select);
			break;
		default:
			break;
		}
	}

	/**
	 * 保存数据 校验 用户是否已经分过权限类
	 */
	private void saveData() {
		// Only ticked rows count, not every entry row; setDataEntry re-ticks previous and newly
		// added rows, so fresh picks are included by default.
		List<DynamicObject> userList = getEntrySelectedAndResultList(USERENTRY);
		List<DynamicObject> authList = getEntrySelectedAndResultList(AUTHENTRY);

		// Keyed by the class id as a string; the operation log below looks class numbers up here
		// by the authclass value of each saved record.
		HashMap<String, String> authNameMap = new HashMap<>(authList.size());
		for (DynamicObject dy : authList) {
			authNameMap.put(dy.getString("mid"), dy.getString("number"));
		}

		// Both checks run before any record is built or queried, so an empty side saves nothing
		// and keeps the form open.
		if (userList.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的用户组/用户。", "DataAuthAddPlugin_0", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (authList.size() < 1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要分配的权限类。", "DataAuthAddPlugin_1", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// 生成审批权限数据
		List<DynamicObject> authorityList = buildApprovalAuthority(userList, authList);
		// 加载数据库审批权限数据
		String selectFields = "users,authclass,usertype,authclass.number";
		// Stored records are narrowed to the same model field that buildApprovalAuthority fills:
		// fidmmodel for FIDM or FAR apps, model otherwise.
		QFBuilder authInfoFilter = new QFBuilder();
		if (isFIDMorFAR()){
			Long modelId = (Long) getView().getFormShowParameter().getCustomParam(FIDMMODEL);
			authInfoFilter.add(new QFilter(FIDMMODEL, "=", modelId));
		}else {
			Long modelId = (Long) getView().getFormShowParameter().getCustomParam(MODEL);
			authInfoFilter.add(new QFilter(MODEL, "=", modelId));
		}
		DynamicObjectCollection authorizedFromDB = QueryServiceHelper.query("bcm_auth_info", selectFields,
				authInfoFilter.toArray());
		// 需要重复的审批权限数据
		List<DynamicObject> repeatAuthority = new ArrayList<>();
		// Every new record is compared with every stored one; a match on user id, class id and
		// user type marks it as already assigned.
		for (DynamicObject needAuthority : authorityList) {
			for (DynamicObject existAuthority : authorizedFromDB) {
                if (needAuthority.getLong("users") == existAuthority.getLong("users")
						&& (needAuthority.getLong("authclass") == existAuthority.getLong("authclass"))
						&& (needAuthority.getString("usertype").equals(existAuthority.getString("usertype")))) {
					repeatAuthority.add(needAuthority);
                }
			}
		}

		// Only combinations not yet stored remain; if all were stored, an empty array is saved and
		// the form still closes.
		authorityList.removeAll(repeatAuthority);

		// A KDException from the save or the data permission log is logged and shown. The operation
		// log is then not written and the form stays open.
		try {
			SaveServiceHelper.save(authorityList.toArray(new DynamicObject[authorityList.size()]));
			// Id-to-number maps for users and classes, used to put readable numbers into the data
			// permission log.
			HashMap<Long, String> users = new HashMap<>(userList.size());
			HashMap<Long, String> auths = new HashMap<>(authList.size());
			for (DynamicObject user : userList) {
				users.put(user.getLong("eusers.id"), user.getString("eusers.number"));
			}
			for (DynamicObject member : authList) {
				auths.put(member.getLong("mid"), member.getString("number"));
			}
			// The data permission log is written only outside FIDM and FAR, one entry per record
			// actually saved.
			if (!isFIDMorFAR()){
				String bizAppId = getBizAppId();
				ArrayList<DynamicObject> logs = new ArrayList<>(authList.size());
				for (DynamicObject dynamicObject : authorityList) {
					String permClassNumber = auths.get(dynamicObject.getLong("authclass"));
					DynamicObject log = DataPermLogHelper.newDataPermControlLog(dynamicObject.getLong(MODEL),
							"3", permClassNumber,
							DataPermLogMultiLangEnum.DataPerm_AddNew.getOperateName(),
							users.get(dynamicObject.getLong("users")), dynamicObject.getString("username"), bizAppId);
					logs.add(log);
				}
				if (logs.size() > 0) {
					DataPermLogHelper.batchInsertDataPermLog(logs);
				}
			}
		} catch (KDException e) {
			log.error(e);
			this.getView().showErrorNotification(e.getMessage());
			return;
		}

		// 保存日志
		String username = "";
		String authname = "";
		String authnumber = "";
		String usertype = "";

		// The operation log also covers only saved records, again only outside FIDM and FAR.
		if (!isFIDMorFAR()){
			if (authorityList != null && authorityList.size() > 0) {

				// Every record got the same model id in buildApprovalAuthority, so the first
				// record's id finds the model number for all of them.
				Long modelid = authorityList.get(0).getLong(MODEL);
				// getModelEntity picks epm_model or bcm_model from the "modeltype" parameter;
				// queryOne must find the row, since its result is used directly.
				String modelnumber = QueryServiceHelper
						.queryOne(getModelEntity(), SHOWNUMBER, new QFilter[] { new QFilter(ID, "=", modelid) })
						.getString(SHOWNUMBER);
				for (DynamicObject dy : authorityList) {
					username = dy.getString("username");
					authnumber = dy.getString("authclass");
					usertype = dy.getString("usertype");

					if (StringUtils.isNotEmpty(authnumber)) {
						authname = authNameMap.get(authnumber);
					}

					// Users and user groups get differently worded messages; a record of any other
					// type writes no operation log.
					if (StringUtils.equals(usertype, "bos_user")) {
						writeLog(OpItemEnum.ADD.getName(),
								modelnumber + " " + OpItemEnum.USER.getName() + username + " "
										+ OpItemEnum.PERMCLASS.getName() + authname + " "
										+ OpItemEnum.DATAAUTHADD.getName() + "," + ResultStatusEnum.SUCCESS.getName());
					}
					if (StringUtils.equals(usertype, "bos_usergroup")) {
						writeLog(OpItemEnum.ADD.getName(),
								modelnumber + " " + OpItemEnum.USERGROUP.getName() + username + " "
										+ OpItemEnum.PERMCLASS.getName() + authname + " "
										+ OpItemEnum.DATAAUTHADD.getName() + "," + ResultStatusEnum.SUCCESS.getName());
					}

				}
			}
		}
		// Reached only when the save and the data permission log succeeded; the catch above
		// returns first.
		this.getView().close();
	}

	/**
	 * 生成审批权限数据
	 * @param userList   用户审批人集合
	 * @param authList   权限类审批人集合
	 * @return  保存审批人的审批权限数据
	 */
	private List<DynamicObject> buildApprovalAuthority(List<DynamicObject> userList, List<DynamicObject> authList) {
		// Builds one record per user and class pair, e.g. 2 users and 3 classes give 6 records,
		// each with data_auth set to 1.
		List<DynamicObject> authorityList = new ArrayList<>();
		for (DynamicObject user : userList) {
			for (DynamicObject auth : authList) {
				DynamicObject approvalauthority = BusinessDataServiceHelper.newDynamicObject("bcm_auth_info");
				// users holds the picked user or group id and usertype the etype string that
				// setDataEntry wrote ("bos_user" or "bos_usergroup").
				approvalauthority.set("users", user.getDynamicObject("eusers").getPkValue());
				approvalauthority.set("usertype", user.getString("etype"));
				approvalauthority.set("username", user.getDynamicObject("eusers").getString("name"));
				approvalauthority.set("authclass", auth.getLong("mid"));
				// Which model field is filled must match the filter saveData uses to find records
				// already stored.
				if (isFIDMorFAR()){
					Long modelId = (Long) getView().getFormShowParameter().getCustomParam(FIDMMODEL);
					approvalauthority.set(FIDMMODEL, modelId);
				}else{
					Long modelId = (Long) getView().getFormShowParameter().getCustomParam(MODEL);
					approvalauthority.set(MODEL, modelId);
				}
				approvalauthority.set("data_auth", 1);
				authorityList.add(approvalauthority);
			}

		}
		return authorityList;
	}

	/**
	 * Returns the entry row objects for the grid's selected indexes, in selection order, leaving
	 * out any index with no row.
	 */
	private List<DynamicObject> getEntrySelectedAndResultList(String entityid) {
		EntryGrid eg = this.getControl(entityid);
		int[] rows = eg.getSelectRows();
		List<DynamicObject> list = new ArrayList<>();
		for (int row : rows) {
			DynamicObject dd = this.getModel().getEntryRowEntity(entityid, row);
			if (dd != null) {
				list.add(dd);
			}

		}
		return list;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {

		String name = evt.getProperty().getName();
		// User and user group pickers skip the superclass handling; the permission-class picker
		// still goes through it.
		if (!"baseuser".equals(name) && !"baseusergroup".equals(name)) {
			super.beforeF7Select(evt);
		}

		if ("baseuser".equals(name) || "baseusergroup".equals(name)) {
			// The field name becomes the callback's action id, which is how closedCallBack tells
			// the three pickers apart.
			CloseCallBack closeCallBack = new CloseCallBack(this, name);
			evt.getFormShowParameter().setCloseCallBack(closeCallBack);
			evt.getFormShowParameter().setHasRight(true);
		}
		if ("baseauth".equals(name)) {
			List<QFilter> afList = new ArrayList<>();
			if (isFIDMorFAR()){
				// Limits the permission-class list to the current model; the parameter must be
				// present and numeric, as it goes through toString and Long.valueOf.
				QFilter qFilter = new QFilter(FIDMMODEL, "=", Long.valueOf(getView().getFormShowParameter().getCustomParam(FIDMMODEL).toString()));
				afList.add(qFilter);
			}else{
				QFilter qFilter = new QFilter("model", "=", Long.valueOf(getView().getFormShowParameter().getCustomParam("model").toString()));
				afList.add(qFilter);
			}
			evt.setCustomQFilters(afList);
			CloseCallBack closeCallBack = new CloseCallBack(this, name);
			evt.getFormShowParameter().setCloseCallBack(closeCallBack);
			evt.getFormShowParameter().setHasRight(true);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Each picker's return is routed to setDataEntry with the user type it stands for and the
		// entry it fills.
		switch (actionId) {
		case "baseuser":
			this.setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_user", USERENTRY);
			break;
		case "baseusergroup":
			this.setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bos_usergroup", USERENTRY);
			break;
		case "baseauth":
			this.setDataEntry((ListSelectedRowCollection) evt.getReturnData(), "bcm_permissionclass",
					AUTHENTRY);
			break;
		default:
			break;
		}
	}

	private void setDataEntry(ListSelectedRowCollection returnData, String baseType, String dataType) {
		// A null return, as when the picker closes without a choice, leaves the entries unchanged.
		if (returnData == null) {
			return;
		}
		IDataModel model = this.getModel();
		EntryGrid userentry = this.getControl(dataType);
		// The current selection is read before rows are added so it can be restored together with
		// the new rows.
		int[] selectRows = userentry.getSelectRows();

		// 获得原单据分录中已存在的数据信息
		ArrayList<Object> oids = getOldDisNumbers(dataType);
		Set<Integer> listRows = new HashSet<>(returnData.size());
		for (ListSelectedRow row : returnData) {
			// 如果分录已存在此数据，则不重复插入
			if (oids.contains(row.getPrimaryKeyValue())) {
				continue;
			}
			int newEntryRow = model.createNewEntryRow(dataType);
			if (USERENTRY.equals(dataType)) {
				model.setValue("etype", baseType, newEntryRow);
				model.setValue("eusers", row.getPrimaryKeyValue(), newEntryRow);
			} else {
				QFilter qcf = new QFilter(ID, "=", row.getPrimaryKeyValue());
				// Number and remark are fetched per picked class; the row must exist, as the
				// result is used directly.
				DynamicObject data = QueryServiceHelper.queryOne("bcm_permissionclass", "number,remark",
						new QFilter[] { qcf });
				model.setValue("number", data.getString("number"), newEntryRow);
				model.setValue("remark", data.getString("remark"), newEntryRow);
				model.setValue("mid", row.getPrimaryKeyValue(), newEntryRow);
			}
			listRows.add(newEntryRow);
		}
		setDefaultSelectRows(userentry, listRows, selectRows);
	}

	/**
	 * 获取分录中原有的编码信息
	 * 
	 * @param dataType
	 *            所获取的分录属性
	 */
	private ArrayList<Object> getOldDisNumbers(String dataType) {
		ArrayList<Object> ids = new ArrayList<>();
		// User rows give the eusers primary key, class rows the mid value, matching what
		// setDataEntry compares picked ids against.
		this.getModel().getEntryEntity(dataType).forEach(p -> {
			if (USERENTRY.equals(dataType)) {
				ids.add(p.getDynamicObject("eusers").getPkValue());

			} else {
				ids.add(p.getLong("mid"));
			}
		});
		return ids;
	}

	/**
	 * 默认选中已选择的行数和新生成的行数
	 * 
	 * @param entryGrid
	 *            分录控件
	 * @param listRows
	 *            新创建的行号
	 * @param selectRows
	 *            已选择的行号
	 */
	private void setDefaultSelectRows(EntryGrid entryGrid, Set<Integer> listRows, int[] selectRows) {
		// Merges earlier and new rows, e.g. earlier {0} plus new {3, 4} ticks rows 0, 3 and 4; the
		// set removes repeats.
		for (int selectRow : selectRows) {
			listRows.add(selectRow);
		}
		if (listRows.size() == 0) {
			return;
		}
		int[] rows = new int[listRows.size()];
		int index = 0;
		for (Integer row : listRows) {
			rows[index++] = row;
		}
		// The focused row is whichever index the HashSet iterates first.
		entryGrid.selectRows(rows, rows[0]);
	}

	private String getModelEntity() {
		String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		// Only "2" selects epm_model; a missing or other value gives bcm_model.
		if ("2".equals(modeltype)) {
			return "epm_model";
		}
		return "bcm_model";
	}

	private String getModelType() {
		String modeltype = (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		// A missing "modeltype" parameter yields an empty string.
		if (modeltype != null) {
			return (String) this.getView().getFormShowParameter().getCustomParam("modeltype");
		}
		return "";
	}

	private boolean isFIDMorFAR(){
		String appId = this.getView().getFormShowParameter().getAppId();
		// Both the FIDM and the FAR app id switch the form to the fidmmodel field.
		return Objects.equals(ApplicationTypeEnum.FIDM.appnum,appId)||Objects.equals(ApplicationTypeEnum.FAR.appnum,appId);
	}
}
