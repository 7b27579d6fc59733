/*
 * Opens a form as a tab named after its application menu entry. getMarkIdByFormApp finds the menu
 * id for the form in the current application. The child page id is that menu id followed by the
 * main view's page id, so reopening the same menu finds the existing tab. An existing tab is
 * activated, and optionally reloaded with the new custom parameters; otherwise the form is shown
 * through the application home page. Without a main view the form opens directly from the current
 * view.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
* bcm 菜单打开页面
*
*/
public class OpenMenuPageUtil {
    
    public static void showFormViewByParam(PageParamModel pageModel){
    	IFormView thisView = pageModel.getThisView();
        // The menu lookup runs before the main view check, so it runs even when the form is opened
        // directly.
        String markId = getMarkIdByFormApp(pageModel.getEntityId(),pageModel.getThisView());
        // 获取主容器页面
        IFormView mainPageView = thisView.getMainView();
        // 页面参数构建
        FormShowParameter param = pageModel.getParam();
        param.setFormId(pageModel.getEntityId());
        param.setStatus(OperationStatus.ADDNEW);
        // Every path opens the form in a new tab inside the _submaintab_ container, in add-new
        // status.
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        if (mainPageView == null) {
            thisView.showForm(param);
        } else {
            // 存在主容器页面,则打开其子页面   ,其子页面id为 markId +parentPageId     parentPageId就是父页面的 pageId
            String menuPageID = markId + mainPageView.getPageId();
            if (mainPageView.getView(menuPageID) != null) {
            	IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                // sendFormAction passes the child view's actions through the current view.
                thisView.sendFormAction(childFormView);
            } else {
                // 子页面id
                param.setPageId(menuPageID);
                // 获取应用首页
                IFormView appPageView = thisView.getView(pageModel.getAppPageId());
                // The new tab is opened from the application home page found by
                // pageModel.getAppPageId, not from the current view.
                appPageView.showForm(param);
                thisView.sendFormAction(appPageView);
            }
        }
    }
    
    /**
     * 打开的子页面刷新方式
     */
    public static void showFormViewByParam(PageParamModel pageModel,boolean refreshPage){
    	IFormView thisView = pageModel.getThisView();
        String markId = getMarkIdByFormApp(pageModel.getEntityId(),pageModel.getThisView());
        IFormView mainPageView = thisView.getMainView();
        FormShowParameter param = pageModel.getParam();
        param.setFormId(pageModel.getEntityId());
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.NewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        if (mainPageView == null) {
            thisView.showForm(param);
        } else {
            String menuPageID = markId + mainPageView.getPageId();
            if (mainPageView.getView(menuPageID) != null) {
            	IFormView childFormView = mainPageView.getView(menuPageID);
            	// With refreshPage false this method behaves like the one-argument overload.
            	if(refreshPage) {
                	IDataModel dataModel = childFormView.getModel();
                	// The custom parameters are copied before createNewData, so the new data is
                	// created with them in place. Wrapping the call in beginInit and endInit
                	// rebuilds the data as an initial load, and updateView then refreshes the
                	// display.
                	addCustomParamter(childFormView,param);
        	    	dataModel.beginInit();
        	    	dataModel.createNewData() ;
        	    	dataModel.endInit();
        	    	childFormView.updateView();
            	}
                childFormView.activate();
                thisView.sendFormAction(childFormView);
            } else {
                param.setPageId(menuPageID);
                IFormView appPageView = thisView.getView(pageModel.getAppPageId());
                appPageView.showForm(param);
                thisView.sendFormAction(appPageView);
            }
        }
    }
    /**
     * 只有在(打开的子页面刷新方式)时才需要指定自定义参数
     */
	private static void addCustomParamter(IFormView childFormView, FormShowParameter param) {
		Map<String, Object> customParams = param.getCustomParams();
		// Each key of the new parameter overwrites the same key on the open page. Keys present
		// only on the old page are kept.
		for(Map.Entry<String, Object> customParam:customParams.entrySet()){
			childFormView.getFormShowParameter().setCustomParam(customParam.getKey(), customParam.getValue());
		}
		
	}

	/**
     *  通过表单标识和当前应用查询表单对应菜单的id
     */
    public static String getMarkIdByFormApp(String entityId,IFormView thisView){
        // 根据表单标识查询表单id 
        QFilter  filter = new QFilter("number","=",entityId);
        // Finds the form's metadata id from its number. The application id is taken from the
        // number of the app returned by queryApp.
        String formId = QueryServiceHelper.queryOne("bos_formmeta", "id", new QFilter[]{filter}).getString("id");
        // 根据应用标识查询应用ID
        String appNumber = ModelUtil.queryApp(thisView).getAppnum(); 
        filter = new QFilter("number", "=", appNumber);
        String appId = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id", new QFilter[]{filter}).getString("id");
        // 获取应用下所有元数据
        AppMetadata am = AppMetaServiceHelper.loadAppMetadataById(appId);
        // Returns the id of the first menu whose form id matches. An empty string means no menu in
        // the application opens this form.
        for (AppMenuElement aa : am.getAppMenus()) {
            if (aa!=null && aa.getFormId() != null && aa.getFormId().equals(formId)) {
                return aa.getId();
            }
        }
        return "";
    }
}
