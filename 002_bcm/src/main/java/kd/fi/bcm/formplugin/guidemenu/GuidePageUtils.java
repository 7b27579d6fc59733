/*
 * Helpers for a guide page that opens menu forms inside its own tab and hands them a shared
 * context of model, scenario, year, period, currency, scheme and entity. openApp prefixes the page
 * id and either re-activates an already open page or passes to openMenuPage. openMenuPage builds a
 * FormShowParameter through showFormParameter and the reflective exeClass walk. Opened forms
 * detect the guide through isFromGuide and read the context back through getCommonInfo, which many
 * helpers here use to prefill fields, pick an organisation or narrow a catalog tree.
 * resetGuideMenuBaseInfos separately rebuilds the bcm_menubase table from the app's menus and
 * analytics menus inside one transaction.
 */
package kd.fi.bcm.formplugin.guidemenu;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.UserDistributeServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.GuideCustomSetEmum;
import kd.fi.bcm.common.enums.TemplateCatalogTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * description: 引导页面工具类
 */

public class GuidePageUtils {
	/**
	 * 区分引导页的常量符号
	 */
	private static final String[] FILTERS = new String[] { "model", "scenario", "year", "period", "currency", "cslscheme" };
	/**
	 * Shared by every method here for error and info logging; failures are logged rather than
	 * thrown in setParameterValue and openApp.
	 */
	private static Log LOGGER = LogFactory.getLog(GuidePageUtils.class);

	/**
	 * Key under which callers may put a map of custom parameters in the openMenuPage map;
	 * openMenuPage merges the parsed menu parameters into that same map.
	 */
	public static final String CUSTOMPARAMETERS = "customparameters";
    /**
     * Custom parameter whose presence marks a form as opened from the guide; isFromGuide only
     * checks that it is not null.
     */
    public static final String FROM_GUIDE_PAGE = "from_guide_page";
    /**
     * Custom parameter holding the serialized shared context that getCommonInfo deserializes.
     */
    public static final String COMMON_GUIDE_PAGE = "common_guide_page";

	/**
	 * 获取过滤条件
	 */
	public static Map<String,Long> getFilterMap(IFormView view, boolean isCheckBlank) {
		// Keys are the FILTERS names plus "entity"; values are the selected record ids.
		Map<String,Long> filterMap = new HashMap<>(16);
		DynamicObject filterData = null;
		for (String filter : FILTERS) {
			// Each filter name is also the model field key, so the six F7 fields must exist on the
			// view's model.
			filterData = (DynamicObject) view.getModel().getValue(filter);
			if (filterData == null) {
				// In strict mode one empty F7 aborts with null; otherwise empty fields are just
				// left out of the map.
				if (isCheckBlank) {
					return null;
				}
			} else {
				filterMap.put(filter, filterData.getLong("id"));
			}
		}
		// 填报单元（无币种属性）
		Object org = view.getModel().getValue("entity");
		// Entity is always put, even as a null value, and never makes the result null, so callers
		// can tell "no entity" from "entity missing".
		filterMap.put("entity", org == null ? null : ((DynamicObject) org).getLong("id"));

		return filterMap;
	}
	
	/**
	 * Reads the six FILTERS ids from a saved selection record; a null record gives an empty map,
	 * not null.
	 */
	public static Map<String,Long> getUserSelectMap(DynamicObject param) {
		Map<String,Long> filterMap = new HashMap<>(16);
		if(param!=null) {
			// The copy spans the whole array, so all six filters are checked.
			String[] commonF7 = Arrays.copyOfRange(FILTERS, 0 , FILTERS.length);
			for(String filter : commonF7) {
				// An id of 0 means the field is unset; one unset field makes the whole result
				// null, so a partial selection is never returned.
				if(param.getLong(filter) == 0) {
					return null;
				}
				filterMap.put(filter, param.getLong(filter));
			}
		}
		return filterMap;
	}
	
	/**
	 * Writes a filter map back into the view's F7 fields; returns false for a null or empty map so
	 * callers can fall back to defaults.
	 */
	public static boolean loadFilterMapF7(IFormView view, Map<String,Long> filterMap, boolean isCheckBlank) {
		if (filterMap == null||filterMap.isEmpty()) {
			return false;
		}
		for (String filter : FILTERS) {
			if (isCheckBlank ) {
				// In strict mode the loop stops at the first missing key, and the filters before
				// it stay already set on the model.
				if (filterMap.get(filter) == null) {
					return false;
				}
			}
			view.getModel().setValue(filter, filterMap.get(filter));
		}
		// Entity is set without any check, so a null entry clears the field.
		view.getModel().setValue("entity", filterMap.get("entity"));
		return true;
	}
	
	
	/**
	 * Reuses an open guide page when its page id is already registered on the main view, otherwise
	 * opens the menu form; without an app or view it only logs.
	 */
	public static void openApp(String appId, String appNumber, String menuId, Map<String, Object> map,	IFormView myappView) {
		AppInfo app = AppMetadataCache.getAppInfo(appId);
		if (app == null || myappView == null) {
			LOGGER.error("OpenPageUtils----openApp----appId or view in map is null");
			return;
		}

		String appMainNumber = app.getHomeNum();
		IFormView mainPageView = myappView.getMainView();
		
		// Name falls back from the current locale to Chinese to the app number, so appName is
		// never blank if the app has a number.
		String appName = app.getName().getLocaleValue();
		
		if (StringUtils.isBlank(appName)) {
			appName = app.getName().getLocaleValue_zh_CN();
		}
		
		if (StringUtils.isBlank(appName)) {
			appName = app.getNumber();
		}

		// A map built here has no "formnumber", so openMenuPage will log and return for it;
		// callers that want a form opened must pass their own map.
		if(map==null) {
			map = new HashMap<>();
			map.put("view", myappView);
			map.put("appname", appName);
			map.put("appmainnumber", appMainNumber);
		}
		
        boolean isAppHome = false;
		String str = (String) map.get("pageId");
		// The "&guidemain" prefix keeps guide page ids apart from other pages; a missing pageId
		// becomes the text "null" after the prefix.
		map.put("pageId", "&guidemain" + str);
		Tab tab = (Tab) mainPageView.getControl("_submaintab_");
		// A page with this id already exists, so only the container tab is activated and the
		// action is pushed to the client instead of opening a second copy.
		if (mainPageView.getView(map.get("pageId").toString()) != null && tab != null) {
			tab.activeTab("tabpageap");
			myappView.sendFormAction(mainPageView);
			return;
		} 
		if(menuId!=null && !isAppHome) {
			openMenuPage(appId, appNumber, menuId, map);
		}
	}
	
    public static String getInitFlag(IFormView view) {
        return view.getMainView().getModel().getValue("initflag").toString();
    }
    
    /**
     * Opens the menu's form in the guide's "tabpageap" container; needs "view", "formnumber",
     * "pageId" and "menuname" in the map.
     */
    private static void openMenuPage(String appID, String appNumber, String menuid, Map<String, Object> map) {
    	IFormView view = (IFormView) map.get("view");
		if (appID == null || map.get("view") == null || map.get("formnumber") == null) {
			LOGGER.info("OpenPageUtils----openMenuPage----appID or parameter in map is error [143]");
			return;
		}
		String parameterType = "";
		// Anything other than "ListShowParameter" is treated as a plain form in showFormParameter.
		Object objParamType = map.get("parametertype");
		if(objParamType==null) {
			parameterType = "FormShowParameter";
		}else{
			parameterType = objParamType.toString();
		}
		String formNumber = map.get("formnumber").toString();
		Map<String, Object> parameter = new HashMap<>();
		Object parameterStr = map.get("parameter");
		// "parameter" is a JSON object string from the menu definition; when blank the form is
		// opened with an empty parameter map.
		if (StringUtils.isNotBlank(parameterStr)) {
			parameter = SerializationUtils.fromJsonString(parameterStr.toString(),
					Map.class);
		}

		IFormView appPageView = view;
		if (appPageView != null) {
			if (appPageView.getPageId().equalsIgnoreCase(view.getPageId())) {// 确保是同一页面
				appPageView = view;
			}
			FormShowParameter fsp = showFormParameter(formNumber, parameterType, parameter, map);
			fsp.setHasRight(true);
			fsp.setAppId(appNumber);
			fsp.setPageId(map.get("pageId").toString());
			// Menu parameters overwrite equal keys in the caller's custom parameters, and the
			// merged map replaces the one set by showFormParameter.
			Map<String, Object> params = (Map<String, Object>) map.get(CUSTOMPARAMETERS);
			if (params != null) {
				params.putAll(parameter);
				fsp.setCustomParams(params);
			}
			Map<String, Object> customMap = fsp.getCustomParams();
			if (customMap == null) {
				customMap = new HashMap<>();
			}

			// menuname is read with toString, so it must be present in the map.
			fsp.setCaption(map.get("menuname").toString());

			Boolean isAIVoiceRequest = (Boolean) customMap.get("isAIVoiceRequest");
			// 对标AI语音相关的请求，单独处理，便于全屏操作
			if(isAIVoiceRequest != null && isAIVoiceRequest) {
				// The open style's existing custom parameters are kept and only "isFullScreen" is
				// added.
				Map<String, String> openStyleCustParam = fsp.getOpenStyle().getCustParam() != null ? fsp.getOpenStyle().getCustParam() : new HashMap<>();
				openStyleCustParam.put("isFullScreen", "true");
				fsp.getOpenStyle().setCustParam(openStyleCustParam);
			}

			// appid is added last, so it overrides any "appid" coming from the menu parameters.
			customMap.put("appid", appID);
			fsp.setCustomParams(customMap);

			// 关闭回调绑定到父视图的第一个插件
			List<IFormPlugin> pluginList = appPageView.getService(FormViewPluginProxy.class).getPlugIns();
			if (pluginList != null && pluginList.size() > 0) {
				fsp.setCloseCallBack(new CloseCallBack(pluginList.get(0),"close_menupage"));
			}

			view.showForm(fsp);
		}
    }
    
    /**
	 * 根据表单任务栏的属性对象设置表单页面的参数信息
	 *
	 * @param formNumber
	 * @param parameterType
	 * @param parameter
	 * @param map
	 * @return
	 */
    private static FormShowParameter showFormParameter(String formNumber, String parameterType,Map<String, Object> parameter, Map<String, Object> map) {
        // Both branches create the parameter from the map itself; the branch only decides which
        // keys are added first ("type" and "billFormId" for lists, "formId" for forms).
        FormShowParameter sp;
        if(parameterType.equalsIgnoreCase("ListShowParameter")) {//待办代阅还是列表参数
        	parameter.put("type", "list");
        	String billFormId = (String) parameter.get("billFormId");
            if(billFormId == null) {
            	// billFormId is only filled when the form's entity is a bill type; an entity id of
            	// "empty" means the form has no entity and is skipped.
            	String entityId = FormMetadataCache.getFormConfig(formNumber).getEntityTypeId();
                if(!"empty".equalsIgnoreCase(entityId)) {
                	MainEntityType dt = EntityMetadataCache.getDataEntityType(entityId);
                    if(dt instanceof BillEntityType) {
                    	parameter.put("billFormId", formNumber);
                    }
                }
            }
            sp = FormShowParameter.createFormShowParameter(parameter); 
        }else {
        	if(parameter.get("formId")==null) {
        		parameter.put("formId", formNumber);
        	}           	
            sp = FormShowParameter.createFormShowParameter(parameter); 
        }
        // Fields are copied by reflection after creation, so map values also reach fields that the
        // factory does not read.
        setParameterValue(sp, parameter);
        // Every guide form is embedded into the "tabpageap" tab rather than opened as a new
        // window.
        sp.getOpenStyle().setShowType(ShowType.InContainer);
        sp.getOpenStyle().setTargetKey("tabpageap");  
        sp.setCustomParams(parameter);
        return sp;
    }
    
    /**
     * 将表单参数信息设置到表单页面参数对象中
     * @param showParameter
     * @param params 表单参数信息
     */
    private static void setParameterValue(FormShowParameter showParameter,Map<String, Object> params) {
        // Any reflection or parse error is logged and ends the copy, so fields later in the walk
        // keep their defaults.
        if(params != null) {
            Class<?> clazz = showParameter.getClass();
            //处理父类可能存在的字段,便利父类处理
            try {
            	exeClass(showParameter,params,clazz);
            } catch (Exception e) {
            	LOGGER.error(e);
            }
        }
    }
    
    /**
     * Recursively walks the class and each superclass up to Object, matching declared field names
     * to map keys case-insensitively and converting the value by the field's type name.
     */
    private static void exeClass(FormShowParameter showParameter,Map<String, Object> params,Class<?> clazz ) 
    		throws IllegalArgumentException, IllegalAccessException, IOException {
    	// Object ends the recursion; its fields are never touched.
    	if(clazz == Object.class) return ;
    	Field[] fields = clazz.getDeclaredFields();
		for(Field field : fields){
			// Private fields are made writable so fields without setters can be filled too.
			ReflectionUtils.makeAccessible(field);
			String paramName = field.getName();
			String type = field.getGenericType().getTypeName();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
			   String pName = entry.getKey();
			   // "status" holds a number as text, e.g. "0", which is parsed and turned into an
			   // OperationStatus.
			   if(pName.equalsIgnoreCase("status")&&paramName.equalsIgnoreCase(pName)) {
					 String paramValue = (String) entry.getValue();
					 int value = Integer.parseInt(paramValue);
					 field.set(showParameter, OperationStatus.forValue(value));
					 break;
			   }
			   // "listFilterParameter" holds a filter string that is wrapped in a new
			   // ListFilterParameter.
			   if(pName.equalsIgnoreCase("listFilterParameter")&&paramName.equalsIgnoreCase(pName)) {
				   String paramValue = (String) entry.getValue();
				   ListFilterParameter filterParameter = new ListFilterParameter();
				   filterParameter.setQFilter(paramValue);
				   field.set(showParameter, filterParameter);
					break;
			   }
			   if (!paramName.equalsIgnoreCase(pName)) {
					continue;
				}
				String paramValue = "";
				// A map value is read as a multilingual text and reduced to its current-locale
				// value; other non-String values become an empty string.
				if(entry.getValue() instanceof LinkedHashMap) {
					LinkedHashMap paramLinkedHashMap = (LinkedHashMap)entry.getValue();
					LocaleString captionName = LocaleString.fromMap(paramLinkedHashMap);
					String captionLocalName = captionName.getLocaleValue();
					paramValue = captionLocalName;
				}else if(entry.getValue() instanceof String) {
					paramValue = (String) entry.getValue();
				}
				// Types are picked by the suffix of the generic type name, e.g. a field of type
				// java.lang.Boolean with value "true" takes the boolean branch and gets
				// Boolean.TRUE.
				if (type.endsWith("Object")){
					field.set(showParameter, paramValue);
					break;
				}else if(type.endsWith("String")) {
					String className = clazz.getName();
					/**
					 * 不进行注入的判定条件
					 */
					if("kd.bos.list.ListShowParameter".equals(className)&&"CAPTION".equals(paramName))
				    {
						continue;
					}
					field.set(showParameter, paramValue);
					break;
				}else if(type.endsWith("int") || type.endsWith("Integer")) {
					// Numeric branches parse the text as-is, so an empty or non-numeric value
					// throws and stops the walk through setParameterValue's catch.
					field.set(showParameter, Integer.valueOf(paramValue));
					break;
				}else if (type.endsWith("double") || type.endsWith("Double")){
					field.set(showParameter, Double.valueOf(paramValue));
					break;
				}else if (type.endsWith("boolean") || type.endsWith("Boolean")){
					field.set(showParameter, Boolean.valueOf(paramValue));
					break;
				}else if (type.endsWith("float") || type.endsWith("Float")){
					field.set(showParameter, Float.valueOf(paramValue));
					break;
				}else if (type.endsWith("short") || type.endsWith("Short")){
					field.set(showParameter, Short.valueOf(paramValue));
					break;
				}else if (type.endsWith("long") || type.endsWith("Long")){
					field.set(showParameter, Long.valueOf(paramValue));
					break;
				}else if (type.endsWith("byte") || type.endsWith("Byte")){
					field.set(showParameter, Byte.valueOf(paramValue));
					break;
				}else if(type.endsWith("Map<java.lang.String, java.lang.Object>")){ 
					field.set(showParameter, SerializationUtils.fromJsonString(paramValue,Map.class));
					break;
				}else {
					// Any other field type is left unchanged once its key has been found.
					break;
				}
			}
		}
		// Superclass fields are processed after the subclass, so a field declared in both is set
		// on each level.
		Class<?> clazzs = clazz.getSuperclass();
		exeClass(showParameter,params,clazzs);
    }
    
    /**
     * 是否是从引导页跳转进来的表单或者引导初始化单据
     * 一般情况下由引导页页面打开的表单中自带一个from_guide_page参数，
     * 用于判别是否由引导页菜单栏打开
     * @param formView
     * @return
     */
	public static boolean isFromGuide(IFormView formView) {
		if (formView != null) {
            // Three independent signs count: the marker parameter, a guide initialisation entity,
            // or a main view two levels up whose entity is a guide page.
            boolean isHasFromGuidePageParams = formView.getFormShowParameter().getCustomParam(FROM_GUIDE_PAGE) != null ;
            boolean isGuideInitialize = formView.getEntityId().contains("bcm_guideinitialize") ;
            boolean isGuideMainView = formView.getMainView() != null && formView.getMainView().getMainView().getEntityId().contains("bcm_guide");
            return isHasFromGuidePageParams || isGuideInitialize || isGuideMainView;
        }
		return false;
	}

    public static Map<String, Object> getCommonInfo(IFormView formView){
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        String commonStr = (String) formShowParameter.getCustomParam(COMMON_GUIDE_PAGE);
        // Starts empty so that a missing serialized context falls through to the main view's
        // filters.
        Map commonInfo = new HashMap();
        if (StringUtils.isNotEmpty(commonStr)) {
            commonInfo = (Map) ObjectSerialUtil.deSerializedBytes(commonStr);
        }
        if(commonInfo.size() == 0) {
            // Non-strict read of the main view, so the result holds whatever filters are selected
            // there.
            commonInfo = getFilterMap(formView.getMainView() ,false);
        }
        return commonInfo;
    }
    
    public static void afterCreateNewData4Rpt(IFormView view){
    	// Hides the batch operation button on report forms opened from the guide.
    	if(isFromGuide(view)) {
    		view.setVisible(false, new String[] {"btn_batchoprt"});
    	}
    }
	/**
	 * 若由引导页打开
	 * 取并设置模板选择界面的参数，返回是否已设置
	 */
	public static boolean refreshBillByUserSelect4List(List<String> dimKeys, IFormView view) {
		if (isFromGuide(view)) {
			// Values are written between beginInit and endInit so they are applied as initial data
			// of the model.
			view.getModel().beginInit();
			Map<String, Object> commonInfo = getCommonInfo(view) ;
			Object model = commonInfo.get("model");
			view.getModel().setValue("model", model);
			IPageCache pageCache = view.getService(IPageCache.class);
			String modelStr = model + "";
			// The model id is cached as text under KEY_MODEL_ID and also used to cache model
			// permissions for F7 pickers.
			pageCache.put("KEY_MODEL_ID", modelStr);
			SingleMemberF7Util.cacheModelPrem(pageCache, Long.valueOf(modelStr),ModelUtil.queryApp(view));
			// Each caller-given dimension key is copied from the guide context; keys not in the
			// context are set to null.
			dimKeys.forEach(k->{
				view.getModel().setValue(k, commonInfo.get(k));
			});
	        view.getModel().endInit();
			return true;
		}
		return false;
	}
	
	/**
	 * 若由引导页打开
	 * 设置权限方案
	 * @param view
	 * @param modelid
	 * @return
	 */
	public static boolean setDefaultCslSchemeValue(IFormView view, Object modelid) {
		// Only applies when the view comes from the guide and shows the same model as the guide
		// context.
		if(isguideModel(view,modelid)) {
			Map<String, Object> commonInfo = getCommonInfo(view) ;
			view.getModel().setValue("cslscheme", commonInfo.get("cslscheme"));
			return true;
		}
		return false;
	}

	
	/**
	 * 若由引导页打开
	 * 返回填报单元
	 * @param view
	 * @return
	 */
	public static Object getEntity(IFormView view) {
		// Returns the guide's entity id, or null when not opened from the guide or no entity was
		// chosen.
		if(isFromGuide(view)) {
			Map<String, Object> commonInfo = getCommonInfo(view);
			return commonInfo.get("entity");
		}
		return null;
	}
	
	/**
	 * 是不是由引导页打开的同一个模型
	 * @param view 
	 * @param modelid
	 * @return
	 */
	public static boolean isguideModel(IFormView view, Object modelid) {
		// Compares the guide info's "model" entry with the given id.
		return isFromGuide(view) && ObjectUtils.nullSafeEquals(getCommonInfo(view).get("model"), modelid);
	}
	
	/**
	 * 是否有权限点击菜单（创建人或可见）
	 * @param entryid
	 * @return
	 */
	public static boolean hasMenuPerm(Long entryid) {
		// The user id is parsed from the request context as a number.
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		
		Set<Long> groupIds = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// The user id is added to its group ids so one "in" filter matches both direct and group
		// grants.
		groupIds.add(userId);
		// Creators always see their own menu, whatever the permission entries say.
		boolean menuIds = QueryServiceHelper.exists("bcm_guidemenu",
				QFilter.of("id = ? and creator = ?", new Object[]{entryid, userId}).toArray());
		boolean menuIds2 = QueryServiceHelper.exists("bcm_guidemenuperm",
				QFilter.of("id = ?", new Object[]{entryid})
						.and(new QFilter("guidepermentry.eusers", "in", groupIds)).toArray());
		return menuIds || menuIds2;
	}

	/**
	 * 返回用户设置的组织，引导页场景下为cslscheme中所有组织员工的根节点，无成员或无权限的除外
	 *
	 * @param userid
	 * @param modelid
	 * @param isCsl base member of operation role in csl
	 * @return
	 */
	public static String getUserSelectOrg(IFormView iFormView,long userid,long modelid,boolean isCsl, boolean isBaseMember) {
		// Outside the guide's model the plain saved user selection is used unchanged.
		if(!isguideModel(iFormView,modelid)) {
			return (String)UserSelectServiceHelper.getEntity(userid, modelid);
		}
		// getEntity is passed in so the saved selection can take the guide's entity into account.
		Object appUserSelect = UserSelectServiceHelper.getEntity(userid, modelid, GuidePageUtils::getEntity,iFormView);
		String selectnode = null;
		//user_select中有值就取值
		if(appUserSelect!=null && !StringUtils.isEmpty(appUserSelect.toString())) {
			selectnode = appUserSelect.toString();
		}else if(isFromGuide(iFormView)){
			//有引导页坐标ctx
			Object cslSchemeid = getCommonInfo(iFormView).get("cslscheme");
			// The fallback is the entity tree node directly under the root "Entity" in the guide's
			// scheme and model; with no such node the result is null.
			DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bcm_entitymembertree", "isleaf,parent", 
					new QFilter[] {
							new QFilter("cslscheme","=",cslSchemeid),
							new QFilter("parent.number","=","Entity"),
							new QFilter("model","=",modelid)});
			selectnode = org==null? null : org.getString("id");
		}
		// Only for consolidation use and a non-empty node; e.g. a leaf node 101 under parent 100
		// is replaced by 100, while a non-leaf node is kept.
		if (!StringUtil.isEmptyString(selectnode) && isCsl) {
			if (isBaseMember) {
				// When isBaseMember is set the node is first mapped to its base member, and the
				// leaf check runs on that member.
				selectnode = QueryMemberDetailsHelper.change2BaseMember(new HashSet<>(Collections.singletonList(Long.parseLong(selectnode)))).iterator().next().toString();
			}
			DynamicObject dimension = QueryServiceHelper.queryOne("bcm_entitymembertree", "isleaf,parent",
					new QFilter[]{new QFilter("id", "=", selectnode)});
			if (dimension != null) {
				selectnode = dimension.getBoolean("isleaf") ? dimension.get("parent").toString() : selectnode;
			}
		}
		return selectnode;
	}

	/**
	 * 过滤系统报表模板分类树 仅显示当前所选临时菜单下的报表
	 * @param view
	 * @param qFilter
	 * @return
	 */
	public static QFilter filterCatalogTree(IFormView view, QFilter qFilter) {
		// Narrows the template query only for guide views on the guide's model; otherwise the
		// filter is returned as given.
		if (isFromGuide(view)) {
			Map<String, Object> commonInfos = getCommonInfo(view);
			if (!ObjectUtils.nullSafeEquals(commonInfos.get("model"),
					view.getModel().getValue("model_id"))) {
				return qFilter;
			}
			// "menu" in the guide context is the id of the guide menu whose classification sets
			// the catalog root.
			Object pkid = commonInfos.get("menu");
			DynamicObject menu = BusinessDataServiceHelper.loadSingleFromCache("bcm_guidemenu",
					"classification", new QFilter("id", "=", LongUtil.toLong(pkid)).toArray());
			if (menu == null) {
				return qFilter;
			}
			QFilter filterModel = new QFilter("model", "=", commonInfos.get("model"));
			// Catalog type is the template catalog type, "0" or empty, so other catalog kinds are
			// ignored.
			QFilter typeFilter = new QFilter("catalogtype", "=", TemplateCatalogTypeEnum.TEMPLATECATALOG.getType() + "").or("catalogtype", "=", "0")
					.or("catalogtype", "is null", "0");
			DynamicObjectCollection doc = ReportListUtil.getCollection("bcm_templatecatalog", new QFilter[]{filterModel, typeFilter}, "name,parent");
			Map<String, List<Long>> templateCalogs = new HashMap<>();
			// Builds a parent-id to child-ids index, keyed by the parent as text, e.g. catalogs 11
			// and 12 under 10 give "10" -> [11, 12].
			doc.stream().forEach(p -> {
				List<Long> templateCalog = templateCalogs.get(p.getString("parent")) != null ? templateCalogs.get(p.getString("parent")) : new ArrayList<>();
				templateCalog.add(LongUtil.toLong(p.getString("id")));
				templateCalogs.put(p.getString("parent"), templateCalog);
			});
			List<Long> guideTemplates = new ArrayList<>();
			// A menu without classification starts from the first catalog under parent "0";
			// findAllTemplates then adds that root and every descendant.
			findAllTemplates(guideTemplates, templateCalogs, ObjectUtils.isEmpty(menu.getString("classification")) ? templateCalogs.get("0").get(0) : LongUtil.toLong(menu.getString("classification")));
			// Restricts the query to templates whose catalog lies in the collected subtree.
			qFilter.and("templatecatalog", "in", guideTemplates);
		}
		return qFilter;
	}

	/**
	 * 递归找出所有的子节点
	 * @param guideTemplates
	 * @param templateCalogs
	 * @param classification
	 */
	private static void findAllTemplates(List<Long> guideTemplates, Map<String, List<Long>> templateCalogs, Long classification) {
		// Adds the node before its children, e.g. root 10 with child 11 and grandchild 13 gives
		// [10, 11, 13].
		guideTemplates.add(classification);
		// Keys are text, so the Long is turned into a string for lookup; a node with no entry is a
		// leaf.
		if (templateCalogs.get(classification.toString()) != null) {
			templateCalogs.get(classification.toString()).stream().forEach(classification1 -> {
				findAllTemplates(guideTemplates, templateCalogs, classification1);
			});
		}
	}


	/**
	 * 递归找出所有的子节点
	 *
	 * @param rootMenuids
	 * @param menuids
	 */
	public static void getAllChildMenus(List<Object> rootMenuids, Set<Object> menuids) {
		// Adds the current level and then queries all of its children at once, recursing level by
		// level until a level has no children; ids found again are kept once by the set.
		menuids.addAll(rootMenuids);
		List<Object> children = QueryServiceHelper.queryPrimaryKeys("bcm_guidemenu", new QFilter("parent.id", "in", rootMenuids).toArray(), "", -1);
		if(children != null && !children.isEmpty()){
			getAllChildMenus(children ,menuids);
		}
	}

	/**
	 * 维护引导页基础数据菜单表
	 */
	public static String resetGuideMenuBaseInfos(){
		// All deletes and saves share one transaction; any exception marks it for rollback and its
		// message is returned, while null means success.
		try(TXHandle tx = TX.required()){
			try {
				String bcmAppId = getAppIdByAppNumber("cm");
				Map<Object, DynamicObject> menuBases = BusinessDataServiceHelper.loadFromCache("bcm_menubase", null);
				// Starts with every stored id; each menu that matches an id removes it, so the ids
				// left afterwards are menus no longer present.
				Set<Object> menuids = new HashSet<>(menuBases.keySet());
				AppMetadata appMetadata = AppMetaServiceHelper.loadAppMetadataById(bcmAppId, true);
				// Keeps only visible app menus with a form and a number, leaving out guide and
				// menu base forms themselves.
				List<DynamicObject> appMenus = appMetadata.getAppMenus().stream()
						.filter(appMenuElement -> !StringUtil.isEmptyString(appMenuElement.getFormNumber())
								&& !appMenuElement.getFormNumber().contains("guide")
								&& !appMenuElement.getFormNumber().contains("menubase")
								&& !StringUtil.isEmptyString(appMenuElement.getNumber())
								&& "true".equals(appMenuElement.getVisible())).map(
								appMenuElement -> createAppMenuDy(appMenuElement, menuids, menuBases, bcmAppId, false))
						.collect(Collectors.toList());
				// Analytics menus are added after the app menus and marked with the qing flag; if
				// the service gives nothing they are skipped.
				JSONArray qingMenus = getQingMenuArray(bcmAppId);
				if (qingMenus != null){
					ListIterator qingMenusListIterator = qingMenus.listIterator();
					while (qingMenusListIterator.hasNext()) {
						JSONObject qingObj = (JSONObject) qingMenusListIterator.next();
						appMenus.add(createAppMenuDy(new AppMenuElement(){{
							setId(qingObj.getString("qingMenuId"));
							setName(new LocaleString(qingObj.getString("qingMenuName")));
							setFormNumber(qingObj.getString("formNumber"));
							setNumber(qingObj.getString("formNumber"));
							setParameter(qingObj.getString("formParams"));
						}}, menuids, menuBases, bcmAppId, true));
					}
				}
				// Deletes the stale ids before saving, so updated rows are not removed.
				DeleteServiceHelper.delete("bcm_menubase", new QFilter("id", "in", menuids).toArray());
				SaveServiceHelper.save(appMenus.toArray(new DynamicObject[0]));

			}catch (Exception e){
				tx.markRollback();
				return e.getMessage();
			}
		}
		return null;
	}

	/**
	 * Fetches the app's analytics menus from the qing service and returns the "data" array; a
	 * blank key, unknown app or any failure gives null.
	 */
	private static JSONArray getQingMenuArray(String appNumber) {
		if(appNumber== null || "".equals(appNumber.trim())) return null;
		AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
		if(appInfo==null || StringUtil.isEmptyString(appInfo.getId())) return null;
		JSONArray qingMenus = null;
		try {
			Map<String, String> params = new HashMap<>();
			String appId = appInfo.getId();
			params.put("appId", appId);
			// The service returns UTF-8 JSON as bytes, which is decoded before parsing.
			byte[] result = (byte[]) DispatchServiceHelper.invokeBOSService("qing", "QingService", "doGetAppQingMenu", new Object[]{params});
			String res = new String(result, "UTF-8"); // 服务返回结果，解析json字符串
			JSONObject qingObj = JSONObject.parseObject(res); //获取json对象
			String qingMenuStr = qingObj.get("data").toString(); // 获取菜单参数
			qingMenus = JSONArray.parseArray(qingMenuStr); // 获取菜单列表

		} catch (Exception e) {
			return null;
		}
		return qingMenus;

	}

	/**
	 * 获取应用ID
	 *
	 * @param appNumber
	 * @return
	 */
	public static String getAppIdByAppNumber(String appNumber) {
		// Loads the app record by number; returns null when no app has that number.
		DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", new QFilter("number", "=", appNumber).toArray());
		return app == null ? null : app.getString("id");
	}


	/**
	 * 创建菜单基础数据
	 * @param appMenuElement
	 * @param menuids
	 * @param menuBases
	 * @param AppId
	 * @param isQingMenu	是否来自轻分析菜单（单独处理）
	 * @return
	 */
	private static DynamicObject createAppMenuDy(AppMenuElement appMenuElement, Set<Object> menuids,
												 Map<Object, DynamicObject> menuBases, String AppId, boolean isQingMenu) {
		DynamicObject menubase = null;
		//更新
		if (menuids.remove(appMenuElement.getId())) {
			menubase = menuBases.get(appMenuElement.getId());
		} else {//新增
			menubase = BusinessDataServiceHelper.newDynamicObject("bcm_menubase");
			menubase.set("id", appMenuElement.getId());
			menubase.set("menuid", appMenuElement.getId());
			menubase.set("appid", AppId);
			// Custom settings are derived from the form number only when a record is created;
			// existing records keep theirs.
			menubase.set("customsetting", GuideCustomSetEmum.getCustomsettingByFormNumber(appMenuElement.getFormNumber()));

		}
		// 区分来自轻分析的菜单，相关路径标记
		if(isQingMenu) {
			// Analytics menus always get their form parameters plus "&qing", replacing any earlier
			// setting.
			menubase.set("customsetting", appMenuElement.getParameter() + "&qing");
		}
		// Number, name and form are refreshed on every run for both new and existing records.
		menubase.set("number", appMenuElement.getNumber());
		menubase.set("name", appMenuElement.getName().getLocaleValue());

		menubase.set("formid", appMenuElement.getFormNumber());
		return menubase;
	}

	/**
	 * Builds the user selection from the guide context; each of the six values is read with
	 * toString, so the context must contain all of them.
	 */
	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView) {
		if(GuidePageUtils.isFromGuide(formView)) {
			Map<String, Object> commonInfos = GuidePageUtils.getCommonInfo(formView);
			UserSelectModel userSelect = new UserSelectModel();
			userSelect.setModel(commonInfos.get("model").toString());
			userSelect.setScene(commonInfos.get("scenario").toString());
			userSelect.setPeriod(commonInfos.get("period").toString());
			userSelect.setCurrency(commonInfos.get("currency").toString());
			userSelect.setCslScheme(commonInfos.get("cslscheme").toString());
			userSelect.setYear(commonInfos.get("year").toString());

			return userSelect;
		}
		return null;
	}

	public static String getTabPageId(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag, boolean isParent){
		// Base id is the view's page id followed by the init flag, e.g. "abc" and "1" give "abc1",
		// which is returned when there is no menu node.
		String pageId = iFormView.getPageId() + initFlag;
		if(guideMenu == null) return pageId;
		// For a parent only the parent id is returned; otherwise id, form, app and the base id are
		// joined, e.g. "m1", "f", "a" give "m1faabc1".
		return isParent ? guideMenu.get_Parentid() : guideMenu.get_Id()+guideMenu.getFormId()+guideMenu.getAppId()+pageId;
	}

	public static String getMenuPageId(GuideTreeMenu.GuideTreeMenuNode guideMenu, IFormView iFormView, String initFlag) {
		String pageId = iFormView.getPageId() + initFlag;
		if(guideMenu==null) return pageId;
		// Joins parent id, app, form and base id; app comes before form here, the reverse of
		// getTabPageId.
		return guideMenu.get_Parentid() + guideMenu.getAppId()+guideMenu.getFormId()+pageId;
	}

}
