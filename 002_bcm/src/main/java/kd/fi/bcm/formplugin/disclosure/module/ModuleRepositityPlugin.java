/*
 * Bill form for a module in fidm_modulerepository. A new module can be prefilled from a moduleInfo
 * custom parameter map. The catalog picker is limited to the current model, to catalog types
 * allowed for the business app, and to catalogs the user has permission for. Save is checked
 * against button and module permissions before it runs. After a successful save, the permission
 * class is stored and the new id is returned to the caller.
 */
package kd.fi.bcm.formplugin.disclosure.module;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ModuleRepositityPlugin extends AbstractBaseDMFormPlugin implements BeforeF7SelectListener, IBillPlugin {
	private static final String CATALOG = "catalog";
	private static final String PERMCLASS = "permclass";
	private static final String FIDMMODEL = "fidmmodel";
	private static final String BTN_SAVE = "btn_save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The catalog field routes its F7 selection through beforeF7Select, where the lookup
		// filter is built.
		BasedataEdit datasetBasedata = (BasedataEdit) getControl(CATALOG);
		datasetBasedata.addBeforeF7SelectListener(this);
		BasedataEdit permclassdatasetBasedata = (BasedataEdit) getControl(PERMCLASS);
		PermClassEntityHelper.setPermClassFilter(permclassdatasetBasedata, getDMModelId(), FIDMMODEL);
	}

	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// An absent or empty moduleInfo leaves the new record with its defaults. Otherwise its
		// values are copied field by field under the same keys.
		Map<String, Object> moduleDyn = (Map<String, Object>) this.getFormCustomParam("moduleInfo");
		if (Objects.isNull(moduleDyn) || moduleDyn.isEmpty()) {
			return;
		}
		setValue("model", moduleDyn.get("model"));
		setValue("number", moduleDyn.get("number"));
		setValue("name", moduleDyn.get("name"));
		setValue("type", moduleDyn.get("type"));
		setValue("template", moduleDyn.get("template"));
		setValue("scope", moduleDyn.get("scope"));
		setValue("status", moduleDyn.get("status"));
		setValue("applytype", moduleDyn.get("applytype"));
		setValue("comefrom", moduleDyn.get("comefrom"));
		setValue("properties", moduleDyn.get("properties"));
		setValue("datasetid", moduleDyn.get("datasetid"));
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String key = evt.getProperty().getName();
		switch (key) {
			// Only the catalog lookup is filtered. Other F7 fields open unrestricted.
			case "catalog":
				setCatalogQfilter(evt);
				break;
			default:
				break;
		}
	}

	public void afterLoadData(EventObject e) {
		// A non-empty result from checkModulePerm means the module is not writable, and on load
		// that only warns the user.
		if (!StringUtil.isEmptyString(checkModulePerm())) {
			this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。", "ModuleRepositityPlugin_0", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * 设置层级目录的过滤条件：按体系、目录类型及目录权限过滤
	 */
	private void setCatalogQfilter(BeforeF7SelectEvent evt) {
		ListShowParameter fsp = (ListShowParameter) evt.getFormShowParameter();
		// Every catalog choice must belong to the current DM model.
		QFilter qFilter = new QFilter("model", "=", this.getDMModelId());
		List<QFilter> qFilters = new ArrayList<>();
		qFilters.add(qFilter);
		// The far app allows catalog types "0" and "2", and any other app allows "0" and "1". So a
		// type "1" catalog is hidden in far.
		if ("far".equals(getBizAppId())) {
			qFilter.and("catalogtype", "in", Arrays.asList("0", "2"));
		} else {
			qFilter.and("catalogtype", "in", Arrays.asList("0", "1"));
		}
		// 模块目录权限过滤
		addModuleCataLogPermFilter(qFilter);
		// The filter is applied to the list and also handed to the tree through its own list.
		fsp.getListFilterParameter().getQFilters().add(qFilter);
		fsp.getTreeFilterParameter().setQFilters(qFilters);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		if (e.getSource() instanceof Save) {
			// The button permission is checked first, then the module permission. Only a failed
			// module check cancels the save here, after showing the same warning used on load.
			checkPerm(BTN_SAVE);
			if (!StringUtil.isEmptyString(checkModulePerm())) {
				this.getView().showTipNotification(ResManager.loadKDString("您没有该组件的读写权限,无法保存。", "ModuleRepositityPlugin_0", "fi-bcm-formplugin", new Object[0]));
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		OperationStatus status = getView().getFormShowParameter().getStatus();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		if (e.getSource() instanceof Save) {
			if (isSuccess) {
				// The first successful primary key identifies the module whose permission class is
				// saved, using the view's current status.
				PermClassEntityHelper.savePermClass(getModel(), "fidm_modulerepository", LongUtil.toLong(ids.get(0)),
						LongUtil.toLong(getModelId()), status, FIDMMODEL);
				// Returns the id read from the saved data entity, not the list of ids from the
				// operation result.
				getView().returnDataToParent(getModel().getDataEntity().getLong("id"));
				getView().close();
			}
		}
	}

	/**
	 * Adds an exclusion to the catalog filter. The ids under key "1" of the permission map are
	 * treated as catalogs without permission.
	 */
	private void addModuleCataLogPermFilter(QFilter catalogBuilder) {
		Set<Long> noPermsCataLog = new HashSet<>(16);
		noPermsCataLog.addAll(PermClassEntityHelper.getFIDMPermissionMap("fidm_modulecatalog", getDMModelId(), getUserId()).get("1"));
		// With no excluded ids, no not-in clause is added, so the filter is left as it was.
		if (noPermsCataLog.size() != 0) {
			catalogBuilder.and(new QFilter("id", "not in", noPermsCataLog));
		}
	}
}
