/*
 * Builds the ORM filters that decide which consolidation models a form may list, and fills year
 * and period drop-downs for one model. queryApp reads the current application from the view's show
 * parameter. getModelQfilterByApp turns that application into a ReportType condition.
 * getModelFilter and getModelFilters then add conditions on model id from the upgrade status and
 * the user's model and function permissions. Several steps call or on an existing QFilter without
 * keeping the return value, so they depend on or widening that filter in place.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.util.DynamicEnum;
import kd.fi.bcm.common.util.PeriodUtils;

/*
 * 模型过滤条件需要按当前页面的application区分
 */
public class ModelUtil {
	private static final String RPT = "rpt";
	private static final String APP_HOME = "apphome";
	private static final String REPORT_TYPE = "ReportType";
	private static final String PARENTFORMID = "parentFormId";

	// 需要同时加载合并模型的表单
	public static final Set<String> CM_VIEW_LIST = Sets.newHashSet("bcm_report_list","bcm_report_search",
			"bcm_user_assignperm","bcm_user_assignrole","bcm_systemperm_report","bcm_roleorguser",
			"report_card_financialdata","perm_user_assigndisfun","bcm_functionperm_log","bcm_chkspeechlist",
			"bcm_datacollection","bcm_analyticssolutiondata");

	/**
	 * Maps a page's entity id to the entity id used for the role-model lookup in addSpecialFilter.
	 * Pages not listed here use their own id.
	 */
	private static final Map<String, String> PAGE_MAP = new HashMap<>(10);

	static {
		PAGE_MAP.put("bcm_query_mainpage", "bcm_dimensionmanager");
		PAGE_MAP.put("bcm_bdmapping", "bcm_dimensionmanager");
		PAGE_MAP.put("bcm_sycndimensionmember", "bcm_dimensionmanager");
		PAGE_MAP.put("bcm_showprogress", "bcm_mergecontrollist");
		PAGE_MAP.put("bcm_mergeoperationlog", "bcm_mergecontrollist");
		PAGE_MAP.put("bcm_analyticssolutionlist", "bcm_analyticssolutiondata");
		PAGE_MAP.put("bcm_extendsmodel_list", "bcm_dimensionmanager");
	}

	/**
	 * 当前的页面appId
	 */
	public static ApplicationTypeEnum queryApp(IFormView view) {
		// When the show parameter has no app id the result is CM. Otherwise the enum is looked up
		// by the app number as given.
		ApplicationTypeEnum application = ApplicationTypeEnum.CM;

		FormShowParameter fsp = view.getFormShowParameter();
		String appnumber = fsp.getAppId();

		if (StringUtils.isEmpty(appnumber)) {
			return application;
		} else {
			return ApplicationTypeEnum.getEnumByNumber(appnumber);
		}
	}

	/**
	 * 获取过滤 有权限的模型集合，升级中的模型不被显示
	 */
	public static List<QFilter> getModelFilter(IFormView view) {
		// The application's ReportType filter is always the first element. The id conditions added
		// below are separate list entries, so together they narrow the result.
		QFilter qf = getModelQfilterByApp(view);
		List<QFilter> modelQFilters = new ArrayList<QFilter>();
		modelQFilters.add(qf);
		// With no parent view only the application filter is returned.
		if (view.getParentView() != null) {

			// 过滤升级中的模型
			if (!"bcm_card_myvalue".equals(view.getParentView().getEntityId())
					&& !"bcm_upgrademanage".equals(view.getParentView().getEntityId())) {
				// Limits ids to the set from UpgradeStatusUtil.getUpgradesModelIds. The condition
				// is not added when the parent is the card value page or the upgrade management
				// page.
				QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
				modelQFilters.add(upgradedid);

			}

			// 当前用户有权限的模型集合
			if ("bcm_user_assignperm".equals(view.getParentView().getEntityId())) {
				// When the parent is the user permission assignment page, only the user's
				// permitted model ids apply and no function-permission condition is added.
				Set<Long> ids = MemberPermHelper.getLimitedModelListByUser();
				modelQFilters.add(new QFilter("id", "in", ids));
			} else {
				QFilter superid = null;
				// A parentFormId custom parameter makes the permitted-model lookup use that form
				// id and the current application. Without it, the no-argument lookup is used.
				if (view.getFormShowParameter().getCustomParams().containsKey(PARENTFORMID))
					superid = new QFilter("id", "in", MemberPermHelper
							.getLimitedModelListByUser((String) view.getFormShowParameter().getCustomParam(PARENTFORMID), queryApp(view)));
				else
					superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());

				// 维度设置 不鉴权，直接返回模型权限即可
				if ("bcm_memberperm_view".equals(view.getEntityId())) {
					// On the member permission view, the model-permission condition ends the list
					// and the function permission is not consulted.
					modelQFilters.add(superid);
					return modelQFilters;
				}

				// These are the models on which the user holds an effective function permission
				// for this entity in this application.
				QFilter haspermid = new QFilter("id", "in", BcmFunPermissionHelper.getEffectiveByPermModel(view.getEntityId(),queryApp(view)));

				// 加上角色直接配置的模型
				addSpecialFilter(view.getEntityId(), superid, view);
				// Pages in CM_VIEW_LIST also accept models that the user's roles grant under the
				// CM application. These are added to superid as an alternative.
				if (CM_VIEW_LIST.contains(view.getEntityId())) {
					QFilter perRoleIds = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId())
									, "bcm_model", ApplicationTypeEnum.CM, view.getEntityId(), "47150e89000000ac"));
					superid.or(perRoleIds);
				}
				// The final id condition is superid, already widened by the role conditions, or
				// haspermid.
				modelQFilters.add(superid.or(haspermid));

			}
		}
		return modelQFilters;
	}

	// 系统角色特殊菜单要特殊处理
	private static void addSpecialFilter(String entryId, QFilter superId, IFormView view) {
		// The PAGE_MAP substitution changes only the local entryId used for the role lookup, not
		// the caller's value.
		if (PAGE_MAP.containsKey(entryId))
			entryId = PAGE_MAP.get(entryId);

		QFilter roleIds = new QFilter("id", "in", BcmFunPermissionHelper.getRoleModel(Long.parseLong(RequestContext.get().getUserId()),
				"bcm_model", queryApp(view), entryId, "47150e89000000ac"));
		superId.or(roleIds);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static List<QFilter> getModelFilters(IFormView view) {
		// Appends to the list the model control already holds, or to a new list when it has none,
		// and returns that same list.
		List<QFilter> qFilterList = ((BasedataEdit) view.getControl("model")).getQFilters();
		if (qFilterList == null)
			qFilterList = new ArrayList<>(16);

		QFilter qf = getModelQfilterByApp(view);
		if (RPT.equals(view.getFormShowParameter().getAppId())) {
			// For the rpt app, models with ReportType 1 are accepted besides the application
			// filter.
			qf = qf.or(REPORT_TYPE, "=", "1");
		}

		List<QFilter> modelQFilters = new ArrayList<QFilter>(2);
		modelQFilters.add(qf);

		QFilter upgradedid = new QFilter("id", "in", UpgradeStatusUtil.getUpgradesModelIds());
		modelQFilters.add(upgradedid);

		QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
		modelQFilters.add(superid);

		qFilterList.addAll(modelQFilters);
		return qFilterList;
	}

	/**
	 * 根据模型id 获取该模型下的财年下拉数据
	 */
	public static List<ComboItem> getFYComboItemByCurrentModel(Object modelId) {
		// Years come from the model's year tree, restricted to numbers starting with FY and
		// ordered by dseq.
		QFilter qcf = new QFilter("model", "=", modelId);
		qcf.and("number", "like", "FY%");

		DynamicObjectCollection mcs = QueryServiceHelper.query("bcm_fymembertree",
				"number", new QFilter[] { qcf }, "dseq");
		List<ComboItem> items = new ArrayList<>();
		List<String[]> keysAndValues = new ArrayList<>(mcs.size());
		// True for any language other than simplified or traditional Chinese. Those languages get
		// no localized year suffix.
		boolean language = !(Lang.get().equals(Lang.zh_CN) || Lang.get().equals(Lang.zh_TW));

		for (int i = 0; i < mcs.size(); i++) {
			// Drops the two-letter prefix. For example FY2024 gives the value 2024, shown as 2024
			// plus the localized year suffix in Chinese.
			String number = mcs.get(i).getString("number").substring(2);
			keysAndValues.add(new String[] { language ? number : number + ResManager.loadKDString("年", "ModelUtil_0", "fi-bcm-formplugin", new Object[0]), number });
		}
		keysAndValues.forEach(new DynamicEnum(items));
		return items;
	}

	/**
	 * 根据当前模型 获取该模型下的期间下拉数据
	 */
	public static List<ComboItem> getPeriodComboItemByModel(Object modelId) {
		List<ComboItem> items = new ArrayList<>();
		List<String[]> keysAndValues = new ArrayList<>();
		QFilter qcf = new QFilter("model", "=", modelId);
		// Month, quarter and half-year members are matched by prefix and sorted by number. Each
		// name is paired with the short value from getPeriodValue.
		QFilter qcf2 = new QFilter("number", "like", "M_M%");
		qcf2.or("number", "like", "Q_Q%");
		qcf2.or("number", "like", "HF_HF%");
		DataSet ds = QueryServiceHelper.queryDataSet("bcm", "bcm_periodmembertree", "number,name",
				new QFilter[] { qcf, qcf2 }, "number");
		try {
			Iterator<Row> iter = ds.iterator();
			while(iter.hasNext()) {
				Row row = iter.next();
				keysAndValues.add(new String[] { row.getString("name"), getPeriodValue(row.getString("number")) });
			}
		} finally {
			// Closing in finally releases the DataSet even when reading a row fails.
			ds.close();
		}

		keysAndValues.forEach(new DynamicEnum(items));
		return items;
	}

	/**
	 * Builds the value from the second part of PeriodUtils.splitPeriod, dropping one leading zero.
	 * For example, if that part is 03, a Q_Q number gives Q3 and an M_M number gives 3.
	 */
	private static String getPeriodValue(String number) {
		String pre = "";
		if (number.startsWith("Q_Q"))
			pre = "Q";
		else if (number.startsWith("HF_HF"))
			pre = "HF";

		String temp = PeriodUtils.splitPeriod(number)[1];
		if (temp.startsWith("0"))
			temp = temp.substring(1);
		return pre + temp;
	}

	/**
	 * 获取模型的过滤条件，根据当前页面应用区分
	 */
	public static QFilter getModelQfilterByApp(IFormView view) {
		ApplicationTypeEnum application = queryApp(view);
		// Applications not named in the switch keep this filter on their own OIndex.
		QFilter qcf = new QFilter(REPORT_TYPE, "=", application.getOIndex());
		switch (application) {
		case RPT:
			// RPT starts from the report admin model filter. It also takes CM models when this
			// page or its parent page is in CM_VIEW_LIST, or when the parent's entity id passes
			// the APP_HOME test.
			qcf = BcmFunPermissionHelper.getRptAdminModelQFilter();
			IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
			if (CM_VIEW_LIST.contains(view.getEntityId()) || (parentView != null && (CM_VIEW_LIST.contains(parentView.getEntityId()) || APP_HOME.contains(parentView.getEntityId())))) {
				// 这些页面同时加载合并模型
				qcf.or(new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex()));
			}
			break;
		case IEP:
			// IEP lists CM models.
			qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.CM.getOIndex());
			break;
		case BGM:
			// BGM lists BGMD models.
			qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
			break;
		case EB:
			qcf = new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex());
			break;
		case BGC:
		case BGBD:
			// BGC and BGBD accept both EB and BGMD models.
			qcf =new QFilter(REPORT_TYPE, "=", ApplicationTypeEnum.EB.getOIndex()).or(REPORT_TYPE, "=", ApplicationTypeEnum.BGMD.getOIndex());
			break;
		}
		return qcf;
	}

}
