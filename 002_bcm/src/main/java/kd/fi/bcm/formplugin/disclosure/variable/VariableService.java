/*
 * Static helpers for the fidm_disc_variable entity used by form plugins. They list variables as
 * flat tree nodes by model and scope, open the edit form for chapter variables, and show the
 * delete confirmation. They also load and copy a chapter's variables and check whether a dataset
 * references a variable. Scope "1" marks the variables shown by VariableListPlugin and scope "2"
 * marks chapter variables, matching the "varscop" value sent to the edit form. The close and
 * confirm callback ids set here reach the calling plugin, which must handle them;
 * VariableListPlugin calls isVariableUsed before its own delete.
 */
package kd.fi.bcm.formplugin.disclosure.variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * 披露变量数据查询相关
 */
public class VariableService {
	private final static String MODELID = "model";
	private final static String closedcallback_add_variable = "dm_disc_variable_close";
	/**
	 * Differs from the id VariableListPlugin uses for its own delete confirm.
	 */
	private final static String callbackid_del_confirm = "callbackid_delVar_confirm";
	public static final String KEY_DISC_MODEL_ID = "DISC_MODEL_ID";
	public static final String VAR_SCOP = "varscop";
	public static final String VAR_CHAPTERID = "chapterid";

	/**
	 * 获取全局变量数据
	 */
	public static List<Map<String, String>> getVariableTreeList(Long modelId) {
		return getDBTreeList(modelId, "1", null);
	}

	/**
	 * 获取章节变量数据
	 */
	public static List<Map<String, String>> getChapterTreeList(Long modelId, Long chapterId) {
		return getDBTreeList(modelId, "2", chapterId);
	}

	/**
	 * 查询变量列表
	 */
	private static List<Map<String, String>> getDBTreeList(Long modelId, String scope, Long chapterId) {
		// A null model id is queried as 0.
		QFilter filter = new QFilter(MODELID, "=", Objects.nonNull(modelId) ? modelId : 0L);
		filter.and("scope", "=", scope);//chapter section
		if (chapterId != null) {
			filter.and(VAR_CHAPTERID, "=", chapterId);
		}
		DynamicObjectCollection gv_list = QueryServiceHelper.query("fidm_disc_variable",
				"id,name,number,defaultvalue", new QFilter[]{ filter });
		// Each variable becomes a flat node with parentid "0" and text equal to its name, e.g. id
		// 7, number V1, name Rate gives {id 7, number V1, name Rate, parentid 0, text Rate}.
		List<Map<String, String>> treeList = new ArrayList<>(gv_list.size());
		for (DynamicObject chapter : gv_list) {
			String number = chapter.getString("number");
			String name = chapter.getString("name");
			Map<String, String> treeNode = new HashMap<>();
			treeNode.put("id", chapter.get("id").toString());
			treeNode.put("number", number);
			treeNode.put("name", name);
			treeNode.put("parentid", "0");
			treeNode.put("text", treeNode.get("name"));
			treeList.add(treeNode);
		}
		return treeList;
	}

	/**
	 * 新增、编辑变量
	 */
	public static void openVariableEditView(AbstractFormPlugin plugin, String id, String modelId, Long chapterId) {

		Map<String, Object> openParameter = new HashMap<>(16);
		openParameter.put("formId", "fidm_disc_variable");
		openParameter.put("pkId", id);

		FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
		// A null id opens the form for a new variable, otherwise the given variable is edited.
		formShowParameter.setStatus(Objects.isNull(id) ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		formShowParameter.setCustomParam(KEY_DISC_MODEL_ID, modelId);
		// Scope "2" and the chapter id tell the edit form that it handles a chapter variable.
		formShowParameter.setCustomParam(VAR_SCOP, "2");
		formShowParameter.setCustomParam(VAR_CHAPTERID, chapterId);
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		if (Objects.isNull(id)) {
			formShowParameter.setCaption(ResManager.loadKDString("\u53d8\u91cf\u65b0\u589e", "VariableListPlugin_11", "fi-bcm-formplugin", new Object[0]));
		}else {
			formShowParameter.setCaption(ResManager.loadKDString("\u53d8\u91cf\u7f16\u8f91", "VariableListPlugin_5", "fi-bcm-formplugin", new Object[0]));
		}

		// The plugin's closedCallBack receives action id dm_disc_variable_close, the same id
		// VariableListPlugin checks.
		formShowParameter.setCloseCallBack(new CloseCallBack(plugin, closedcallback_add_variable));
		plugin.getView().showForm(formShowParameter);
	}

	/**
	 * 确认删除
	 */
	public static void showDelVarConfirmView(AbstractFormPlugin plugin, String focusId) {
		//查询删除变量数据
		if (focusId == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("\u5148\u9009\u4e2d\u8282\u70b9\u518d\u5220\u9664\u3002", "VariableListPlugin_12", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// "0" is the parentid getDBTreeList gives every node, so it stands for the root, which
		// cannot be deleted.
		if ("0".equals(focusId)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u65e0\u6cd5\u5220\u9664\u3002", "VariableListPlugin_13", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		// parseLong throws on a non-numeric id.
		Long id = Long.parseLong(focusId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id,
				"fidm_disc_variable");
		if (dynamicObject == null) {
			plugin.getView().showTipNotification(
					ResManager.loadKDString("\u6240\u9009\u6570\u636e\u5df2\u5220\u9664\uff0c\u8bf7\u5237\u65b0\u5217\u8868\u6570\u636e\u540e\u518d\u64cd\u4f5c\u3002", "VariableListPlugin_6", "fi-bcm-formplugin"));
			return;
		}
		//校验被使用情况
		Pair<Boolean, String> isVariableUsed = isVariableUsed(id);
		// A variable in use by a dataset gets the tip from isVariableUsed instead of a confirm.
		if (isVariableUsed.p1) {
			plugin.getView().showTipNotification(isVariableUsed.p2);
			return;
		}
		// Nothing is deleted here; the plugin must act on callbackid_delVar_confirm in its
		// confirmCallBack.
		plugin.getView().showConfirm(
				String.format(
						ResManager.loadKDString("\u60a8\u6b63\u5728\u5220\u9664\u7f16\u7801\u4e3a\u201c%1$s\u201d\uff0c\u540d\u79f0\u4e3a\u201c%2$s\u201d\u7684\u7ae0\u8282\u53d8\u91cf\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "VariableListPlugin_14",
								"fi-bcm-formplugin", new Object[0]),
						dynamicObject.getString("number"), dynamicObject.getString("name")),
				MessageBoxOptions.YesNo, new ConfirmCallBackListener(callbackid_del_confirm, plugin));
	}

	/**
	 * 查询变量列表
	 */
	public static DynamicObject[] queryChapterVariables(Long chapterId) {
		// Returns null, not an empty array, for a missing or zero chapter id, so callers must
		// check.
		if (chapterId == null || chapterId == 0L) {
			return null;
		}
		QFilter filter = new QFilter(VAR_CHAPTERID, "=", chapterId);
		filter.and("scope", "=", "2");
		// Loads only the listed fields for scope "2" variables of the chapter.
		return BusinessDataServiceHelper.load("fidm_disc_variable", "id,number,name,valuetype,defaultvalue", filter.toArray());
	}

	/**
	 * 复制变量
	 */
	public static void copyChapterVariables(Long toChapterId, Long[] variableIds) {
		// Nothing is copied for a missing or zero target chapter or an empty id list.
		if(toChapterId==null || toChapterId==0L){
		    return;
        }
        if(variableIds==null || variableIds.length==0){
            return;
        }
		DynamicObjectType objectType = EntityMetadataCache.getDataEntityType("fidm_disc_variable");
		DynamicObject[] dyns = BusinessDataServiceHelper.load(variableIds, objectType);
		DynamicObject[] copyDyns = new DynamicObject[dyns.length];
		for (int i = 0; i < dyns.length; i++) {
			// Clones each loaded variable so that the copies, not the sources, are changed and
			// saved.
			copyDyns[i] = (DynamicObject) OrmUtils.clone(dyns[i], false, true);
		}
		for (DynamicObject copyDyn : copyDyns) {
			// Each copy is moved to the target chapter, with the current user and time as creator
			// and create date and the modifier fields reset; its other fields keep the source
			// values.
			copyDyn.set(VAR_CHAPTERID, toChapterId);
			copyDyn.set("creator", Long.parseLong(RequestContext.get().getUserId()));
			copyDyn.set("createdate", TimeServiceHelper.now());
			copyDyn.set("modifier", 0L);
			copyDyn.set("modifydate", null);
		}
		// Saves all copies in one call.
		SaveServiceHelper.save(copyDyns);
	}

	/**
	 * 变量是否被引用
	 */
	public static Pair<Boolean, String> isVariableUsed(Long id) {
		// Any fidm_dataset_variable row pointing at this variable counts as a use; the dataset
		// name and number of the returned row fill the message.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("fidm_dataset_variable"
				, "dataset.number,dataset.name", new QFilter[]{ new QFilter("variable.id", "=", id) });
		if (dynamicObject == null) {
			// An unused variable gives (false, "").
			return Pair.onePair(false,"");
		}
		return Pair.onePair(true, String.format(ResManager.loadKDString("\u53d8\u91cf\u5df2\u88ab\u6570\u636e\u96c6 %1$s(%2$s)\u4f7f\u7528\uff0c\u4e0d\u53ef\u5220\u9664\u3002",
				"VariableEditPlugin_11", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("dataset.name")
				, dynamicObject.getString("dataset.number")));
	}


}
