package kd.fi.bcm.formplugin.dimension;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CslSchemeServiceHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class DimensionDisplayList extends AbstractBaseFormPlugin
		implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener,SelectRowsEventListener {
	protected static String dimenMemRefreshKey = "memresearch";
	protected static String dimensionCacheKey = "select";
	//报表应用下提示可系统导入的预置维度
	private static final String[] numberWithoutOrg = { "Account", "Currency"};
	//其他应用下提示可系统导入的预置维度
	private static final String[] number = { "Entity", "Account", "Currency", "Scenario"};

	private void systemImport() {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		String modelID = getPageCache().get("KEY_MODEL_ID");
		String selectFields = "name,number,membermodel,issysdimension,dseq";
		QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
		QFilter[] filters = new QFilter[] { fdimenId };
		DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
		QFilter fdimennum;
		if (ApplicationTypeEnum.RPT.toString().equals(ModelUtil.queryApp(getView()).toString())) {
			fdimennum = new QFilter("number", "in", numberWithoutOrg);
		} else {
			fdimennum = new QFilter("number", "in", number);
		}
		QFilter fmodel = new QFilter("model", "=", LongUtil.toLong(modelID));
		QFilter[] numfilters = new QFilter[] { fmodel, fdimennum };
		// 获取维度名称
		DynamicObjectCollection dcsCheck = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension",
				selectFields, numfilters, "dseq");
		if (null != dcs) {
			// Import continues only when the cached dimension id matches exactly one row.
			// Otherwise nothing is shown.
			if (dcs.size() == 1) {
				String dimensionName = dcs.get(0).getString("name");
				String dimensionNumber = dcs.get(0).getString("number");
				Boolean issysdimension = dcs.get(0).getBoolean("issysdimension");
				StringBuffer checkNames = new StringBuffer();
				// These system dimensions cannot be imported. The tip lists the importable preset
				// dimensions found in this model, in dseq order: only Account and Currency under
				// the report application, otherwise also Entity and Scenario.
				if (issysdimension && !PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)
						&& !PresetConstant.DATATYPE_DIM.equals(dimensionNumber)
						&& !PresetConstant.ENTITY_DIM.equals(dimensionNumber)
						&& !PresetConstant.CURRENCY_DIM.equals(dimensionNumber)
						&& !PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)
						&& !PresetConstant.SCENE_DIM.equals(dimensionNumber)) {

					for (DynamicObject dim : dcsCheck) {
						if (checkNames.length() > 0) {
							checkNames.append('、');
						}
						checkNames.append(dim.getString("name"));
					}
					getView().showTipNotification(String.format(
							ResManager.loadKDString("只有%s、外部组织以及自定义维度可以通过系统导入创建成员。",
									"DimensionDisplayList_184", "fi-bcm-formplugin", new Object[0]),
							checkNames));
					return;
				}
				// The internal-company dimension proceeds only when checkICOEntity returns true.
				if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)&&!checkICOEntity()) {
					getView().showTipNotification(ResManager.loadKDString("仅外部组织支持系统引入。","DimensionDisplayList_183",
							"fi-bcm-formplugin", new Object[0]));
					return;
				}
				String membermodel = dcs.get(0).getString("membermodel");
				FormShowParameter showParameter = new FormShowParameter();
				// 科目维度
				if (PresetConstant.ACCOUNT_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_account");
				}
				// 组织维度
				else if (PresetConstant.ENTITY_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_org");
					if (isCM()) {
						String focusNodeId = ((TreeView) getControl("cslschemetree")).getTreeState().getFocusNodeId();
						// Falls back to the last clicked scheme node when the tree has no focus.
						if (Objects.isNull(focusNodeId)) {
							focusNodeId = getPageCache().get("csltreenodeclick");
						}
						if (Objects.isNull(focusNodeId)) {
							getView().showTipNotification(ResManager.loadKDString("请选择组织视图", "DimensionDisplayList_45", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						DynamicObject scheme = BusinessDataServiceHelper.loadSingle(focusNodeId, "bcm_cslscheme");
						// Node type 0 is rejected, per the message, as a scheme category that
						// cannot receive organizations.
						if (scheme.getInt("nodetype") == 0) {
							getView().showTipNotification(ResManager.loadKDString("组织视图分类不能导入组织", "DimensionDisplayList_58", "fi-bcm-formplugin", new Object[0]));
							return;
						}
						showParameter.setCustomParam("schemeid", focusNodeId);
					} else {
						if (isRPT()) {
							String schemeId = String.valueOf(
									CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelID)));
							showParameter.setCustomParam("schemeid", schemeId);
						}
					}
				}
				// 货币维度
				else if (PresetConstant.CURRENCY_DIM.equals(dimensionNumber)) {
					// Currency opens no import form. It fires the F7 of the bdcurrency field and
					// returns before the shared parameters and close callback are set.
					BasedataEdit edit = (BasedataEdit) getView().getControl("bdcurrency");
					edit.addBeforeF7SelectListener(this);
					edit.click();
					return;
				}
				// 场景维度
				else if (PresetConstant.SCENE_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_scenario");
				}
				// 自定义维度
				if (!issysdimension) {
					showParameter.setFormId("bcm_import_userdefinedmem");
				}

				DeleteSearchCache();
				showParameter.setCustomParam("dimensionName", dimensionName);
				showParameter.setCustomParam("membermodel", membermodel);
				showParameter.setCustomParam("dimensionId", dimensionID);
				showParameter.setCustomParam("KEY_MODEL_ID", modelID);
				showParameter.setCaption(String
						.format(ResManager.loadKDString("系统导入-%s", "DimensionDisplayList_59", "fi-bcm-formplugin", new Object[0]), dimensionName));
				// These two checks replace the form id and caption set above, so they must stay
				// after the generic caption.
				if ("DataType".equals(dimensionNumber)) {
					showParameter.setFormId("bgmd_datatype_import");
					showParameter.setCaption(ResManager.loadKDString("系统导入-数据类型", "DimensionDisplayList_60", "fi-bcm-formplugin", new Object[0]));
				}
				if (PresetConstant.INTERNALCOMPANY_DIM.equals(dimensionNumber)) {
					showParameter.setFormId("bcm_import_ico_entity");
					showParameter.setCaption(ResManager.loadKDString("系统导入-外部往来组织", "DimensionDisplayList_187", "fi-bcm-formplugin", new Object[0]));
				}
				// The key lets the close handler tell this import apart from other closed forms.
				CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
				showParameter.setCloseCallBack(closeCallBack);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(showParameter);
			}

		}
	}

	private void checksuperiors(List<Long> selectMembers) {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
		// The OLAP check stays on unless the model's isSkipOlapCheck parameter is true.
		boolean olapCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
		// Internal-company dimension members skip the storage-type comparison entirely.
		if (this.isICEntityDimension()) {
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
			return;
		}
		List<DynamicObject> entrySeleteDatas = this.getEntrySeleteDatas("treeentryentity");
		HashSet<Object> isequal = new HashSet<>();
		for (DynamicObject entrySeleteData : entrySeleteDatas) {
			// The confirmation is reached only when every selected row has storage type "2". The
			// first row of any other type hands the whole selection to the delete at once.
			if (entrySeleteData.get("storagetype").equals("2")) {
				Long number = (Long) entrySeleteData.get(2);
				isequal.add(number);
				continue;
			}
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
			return;
		}
		// Rows of type "2" are grouped by the value at property index 2. One distinct value
		// deletes directly. Several values, or none, ask the user to confirm with callback key
		// "delete_checksuperiors".
		if (isequal.size() == 1) {
			afterchecksuperiors(olapCheck, dimensionID, selectMembers);
		} else {
			this.getView().showConfirm(ResManager.loadKDString("所删除的内容，涉及跨层级，请确认是否继续删除！", "DimensionDisplayList_61",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener("delete_checksuperiors", this));
		}
	}

	/**
	 *
	 * 功能描述:删除成员
	 */
	protected void deleteMember(boolean olapCheck) {
		String dimensionID = getPageCache().get(dimensionCacheKey);
		// A missing dimension and an empty selection both show the same "select a row" tip.
		if (null == dimensionID || dimensionID.isEmpty()) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		List<Long> selectMembers = this.getSelectMembers();
		if (selectMembers.size() == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		checksuperiors(selectMembers);
	}
}
