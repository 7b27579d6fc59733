/*
 * Sets up the consolidation app home page: after its data is created, it grants a missing
 * report-adjustment permission and may open a menu upgrade note. Before the navigation is drawn,
 * it removes some menu entries. Both the menu filter and the deprecated metadata routine act on
 * the same three form numbers, and only when ConfigServiceHelper.isHwApp() is false. The
 * deprecated routine saves changes to the stored app menus, while filterMenu only edits the JSON
 * passed to rendering.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class BcmAppHomePlugin extends BizAppHomePlugin {

	public void createNewData(BizDataEventArgs e) {
		
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//补全权限之前的某些数据
		updataAdjustPerm();
		this.showMenuDescription();
	}
	
	private void showMenuDescription() {
		Long userId = getUserId();
		// An empty result means no note is pending for this user and app type, so no form is
		// opened.
		String showMenuUpgradeDescription = BcmMenuUpgradeHelper.getMenuUpgradeDescription(userId, "bcm");
		if(!StringUtil.isEmptyString(showMenuUpgradeDescription)) {
			FormShowParameter parameter = new FormShowParameter();
	        parameter.setFormId("bcm_menutext");
	        parameter.setCustomParam("textField", showMenuUpgradeDescription);
	        parameter.setCustomParam("apptype", "bcm");
	        parameter.getOpenStyle().setShowType(ShowType.Modal);
	        this.getView().showForm(parameter);
		}
	}
	
	@Override
	public void renderNavigation(JSONArray menuItems, JSONArray appQing) {
		// Filtering runs before the parent renders, so removed entries never reach the navigation;
		// the array is changed in place.
		filterMenu(menuItems);
		
		super.renderNavigation(menuItems, appQing);
	}

	@Deprecated
	private void hideMenuByIsHwApp() {
		boolean isHwApp = ConfigServiceHelper.isHwApp();
		if (!isHwApp) {
			String appId = AppMetadataCache.getAppInfo(getBizAppId()).getId();
			// 从数据库中读取菜单，根据菜单里面的formId判断要不要隐藏菜单
			AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataById(appId, false);
			// Only visible menus whose form number is in the set are switched off, and isChange
			// stops the save when nothing changed.
			boolean isChange = false;
			Set<String> hideMenuSet = new HashSet<>();
			hideMenuSet.add("bcm_dynamicreportlist");
			hideMenuSet.add("bcm_form_list");
			hideMenuSet.add("bcm_doc_manage");
			for (AppMenuElement menu : appMeta.getAppMenus()) {
				if (hideMenuSet.contains(menu.getFormNumber()) 
					&& Boolean.parseBoolean(menu.getVisible())) {
					menu.setVisible(Boolean.FALSE.toString());
					isChange = true;
				}
			}
			if (isChange) {
				AppMetaServiceHelper.save(appMeta);
			}
		}
	}

	/**
	 * Checks the user's permission item on bcm_rptadjust_list. If none is found, it tries the
	 * djust, merge and offset entry forms in that order, stopping at the first that returns
	 * objects. For example, if list and djust are empty and merge returns [m1, m2], offset is not
	 * queried, and the item on bcm_rptadjust_list is assigned directly to the user for m1 only.
	 */
	private void updataAdjustPerm() {
		String id = AppMetadataCache.getAppInfo(getBizAppId()).getId();
		HasPermDimObjResult rptAdjustPerm = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjust_list",
				"47150e89000000ac");
		// A user who already holds the item on the list form gets nothing more, and null and empty
		// both count as no permission.
		if(rptAdjustPerm.getHasPermDimObjs() == null || rptAdjustPerm.getHasPermDimObjs().size() == 0) {
			
			rptAdjustPerm = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_djust",
					"47150e89000000ac");
			if(rptAdjustPerm.getHasPermDimObjs() == null || rptAdjustPerm.getHasPermDimObjs().size() == 0) {
				rptAdjustPerm = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_merge",
						"47150e89000000ac");
				if(rptAdjustPerm.getHasPermDimObjs() == null || rptAdjustPerm.getHasPermDimObjs().size() == 0) {
					rptAdjustPerm = PermissionServiceHelper.getHasPermDimObjs(getUserId(), id, "bcm_rptadjustentry_offset",
							"47150e89000000ac");
				}
			}
			if (rptAdjustPerm.getHasPermDimObjs() != null && rptAdjustPerm.getHasPermDimObjs().size() != 0) {
				List<Long> dimObjIds = rptAdjustPerm.getHasPermDimObjs();
				// 实体+权限项+Y
				Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
				Map<String, List<String>> map = new HashMap<>(16);
				List<String> list = new ArrayList<>(10);
				list.add("47150e89000000ac");
				map.put("bcm_rptadjust_list", list);
				appEntityPermItemMap.put(id, map);
				PermissionServiceHelper.userDirectAssignPerm(getUserId(), "DIM_BCM_MODEL", dimObjIds.get(0), appEntityPermItemMap, true);
			}
		}
	}

	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	public long getUserId() {
		// Throws NumberFormatException if the request context's user id is not numeric.
		return Long.parseLong(RequestContext.get().getUserId());
	}
	
	private void filterMenu(JSONArray menus) {
		boolean isHwApp = ConfigServiceHelper.isHwApp();
		
        Set<String> hideMenuSet = new HashSet<>();
		// When isHwApp is true, the set stays empty and every menu is kept.
		if (!isHwApp) {
			hideMenuSet.add("bcm_dynamicreportlist");
			hideMenuSet.add("bcm_form_list");
			hideMenuSet.add("bcm_doc_manage");
		}
		
		// Removing through the ListIterator drops entries during iteration without a
		// ConcurrentModificationException. Each element must be a JSONObject or the cast fails,
		// and a missing formid gives null, which is never in the set.
		for (ListIterator<Object> it = menus.listIterator(); it.hasNext(); ) {
			JSONObject jsonObject = (JSONObject)it.next();
			String formId = jsonObject.getString("formid");
			if(hideMenuSet.contains(formId)) {
				it.remove();
			}
		}
		
	}
}
