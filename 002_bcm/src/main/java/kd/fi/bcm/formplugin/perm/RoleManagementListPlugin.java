/*
 * Role management list that adds a button opening the permission report and uses the model-admin
 * check from ModelPermCommon. It fills the parameters of the forms it opens with the dimension
 * entity, the role assignment form names and the app number. getBizAppId resolves the metadata id
 * of the cm app, or of rpt when the view belongs to RPT.
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.util.ModelUtil;

public class RoleManagementListPlugin extends CommonRoleManagementListPlugin {


    private static final String SHOW_PERM_PORT = "showpermport";

    private static final String BCM_PERM_REPORT = "bcm_perm_report";



	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		if (SHOW_PERM_PORT.equals(itemKey)) {
            System.out.println(itemKey);

            // The report opens in a new main tab page, with this list's page as its parent.
            ReportShowParameter formShowParameter = new ReportShowParameter();
			formShowParameter.setFormId(BCM_PERM_REPORT);
			formShowParameter.setParentPageId(getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			getView().showForm(formShowParameter);

		}
    }

	@Override
	protected String getPageNumber() {
		return "fidm_perm_role";
	}

	@Override
	protected boolean isAdmin() {
		// Any user with at least one limited model counts as admin here.
		return ModelPermCommon.isSysAdmin();
	}

	@Override
	protected void buildFormShowParameter(FormShowParameter param) {
		param.setCustomParam("FormShowParam_dimension", "bcm_model");
		param.setCustomParam("formShowParm_RoleAssignFormName_left", "bcm_roleorguser");

		param.setCustomParam("formShowParm_RoleAssignFormName_right", "bcm_roleuserorg");

		// The parameter must carry an app id. EB, RPT and CM pass their own number, and other apps
		// get no app number. BGBD passes a comma-separated list of three app numbers and switches
		// the bill form to eb_role, which requires param to be a ListShowParameter.
		String appId = param.getAppId();


		if(appId.equals(ApplicationTypeEnum.EB.getAppnum())){
			param.setCustomParam("FormShowParam_appNum",ApplicationTypeEnum.EB.getAppnum());
		}else if(appId.equals(ApplicationTypeEnum.RPT.getAppnum())){
			param.setCustomParam("FormShowParam_appNum",ApplicationTypeEnum.RPT.getAppnum());
		} else if(appId.equals(ApplicationTypeEnum.CM.getAppnum())){
			param.setCustomParam("FormShowParam_appNum",ApplicationTypeEnum.CM.getAppnum());
		} else if(appId.equals(ApplicationTypeEnum.BGBD.getAppnum())){
			param.setCustomParam("FormShowParam_appNum","bgm,eb,bgmd");
			((ListShowParameter)param).setBillFormId("eb_role");
		}
	}


	@Override
	public String getBizAppId() {
		// Stays empty when no metadata is found for the chosen app.
		String appId = "";
		String curAppId = "cm";

		if (isRPT()) {
			curAppId = "rpt";
		}
		AppInfo appInfo = AppMetadataCache.getAppInfo(curAppId);
		if (null != appInfo) {
			appId = appInfo.getId();
		}
		return appId;
	}

	private boolean isRPT() {

        ApplicationTypeEnum sign = ModelUtil.queryApp(getView());

		return ApplicationTypeEnum.RPT == sign;
	}


}
