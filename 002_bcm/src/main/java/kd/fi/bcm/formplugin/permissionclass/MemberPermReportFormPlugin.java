/*
 * Drives the filter panel of a report that shows data-permission results for a chosen model (体系),
 * dimension member type, optional member, and either a user or a group. On form creation the last
 * model the user picked is restored, but only if the user is permitted on it. loadDimension then
 * fills the member-type combo and caches each dimension number with its "id:name" in the page
 * cache. Changing the model or the member type clears the fields that depend on it. A click on the
 * member field opens a single-member F7, and its result comes back through closedCallBack. Before
 * a query, verifyQuery caches the model id and beforeQuery resolves the member type id and name
 * into custom parameters; the export log reads that cached model id.
 */
package kd.fi.bcm.formplugin.permissionclass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.AccountMemberUtil;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.business.util.UpgradeStatusUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * @description 数据权限取数报表
 */
public class MemberPermReportFormPlugin extends AbstractReportFormPlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, BasedataFuzzySearchListener, BCMBaseFunction {

	private static final String MODEL = "model";
	private static final String ID = "id";
	private static final String GROUP = "group";
	private static final String USER = "user";
	private static final String ORG = "org";
	private static final String MEMBERTYPE = "membertype";
	/**
	 * Page-cache key for a JSON map from dimension number to "id:name". loadDimension writes it,
	 * and beforeQuery and extendsHandler read it.
	 */
	private static final String DIMENSIONMAP = "dimensionMap";
	private static final String NUMBER = "number";
	private static final String NAME = "name";
	private static final String MEMBER = "member";
	private static final String ENTITY = "entity";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	/**
	 * Field that holds the chosen member's number, not its id. It is "0" when the typed name does
	 * not match a member and "" when the member is cleared.
	 */
	private static final String MEMBERRID = "memberid";
	private static final String ENTITY1 = "Entity";
	private static final String ACCOUNT = "Account";
	private static final String SCENARIO = "Scenario";
	private static final String YEAR = "Year";
	private static final String PERIOD = "Period";
	private static final String PROCESS = "Process";
	private static final String CURRENCY = "Currency";
	private static final String AUDITTRAIL = "AuditTrail";
	private static final String CHANGETYPE = "ChangeType";
	private static final String DATASORT = "DataSort";
	private static final String MULTIGAAP = "MultiGAAP";
	private static final String MYCOMPANY = "MyCompany";
	private static final String INTERNALCOMPANY = "InternalCompany";
	/**
	 * Field whose value "1" selects the user field and "2" selects the group field.
	 */
	private static final String QUERYSELECT = "queryselect";
	private static final String ISUSERMODEL = "isUserModel";
	private static final String ISINCLUDEALLSUB = "isIncludeAllSub";
	private static final String DIMTYPE = "dimtype";
	private static final String DIM_BCM_MODEL = "DIM_BCM_MODEL";

	private static final String DSEQ = "dseq";
	private static final String F7MAPFIELDS = "f7MapFields";
	/**
	 * Action id given to the member F7, which closedCallBack matches to take the selection.
	 */
	private static final String CELLF7 = "cellF7";
	private static final String ISCALTYPE = "iscaltype";
	private static final String FIELDMAPPED = "fieldmapped";
	private static final String ISLEAF = "isleaf";
	private static final String RPT = "rpt";

	private static final String REPORTTYPE = "ReportType";
	private static final String EXPORTEXCEL = "exportexcel";
	/**
	 * Separates id and name in cached values, so id 1001 and name "Entity" are stored as
	 * "1001:Entity".
	 */
	private static final String SPLIT_KEY = ":";
	private static final String DATAPERMLOG = "datapermlog";
	private static final String BCM_DATAPERM_LOG = "bcm_dataperm_log";

	@Override
	public void registerListener(EventObject e) {
		// Model and user F7s are routed to beforeF7Select, the member field to click, and the
		// "toolbarap" toolbar to itemClick.
		BasedataEdit basedataEdit = this.getControl(MODEL);
		basedataEdit.addBeforeF7SelectListener(this);
		BasedataEdit basedataEditUser = this.getControl(USER);
		basedataEditUser.addBeforeF7SelectListener(this);
		addClickListeners(new String[]{MEMBER});
		addItemClickListeners(new String[]{"toolbarap"});
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		FilterInfo filterInfo = queryParam.getFilter();
		// A query needs a member type and a model; if either is missing it is stopped with a tip,
		// and nothing is cached.
		if (filterInfo.getString(MEMBERTYPE) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("维度成员类型不能为空。", "MemberPermReportFormPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		} else if (filterInfo.getString(MODEL) == null) {
			this.getView().showTipNotification(ResManager.loadKDString("体系不能为空。", "MemberPermReportFormPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		} else {
			// The model filter value is a DynamicObject, and only its id is cached, as a string.
			// afterDoOperation later reads it for the export log.
			this.getPageCache().put(MODEL, ((DynamicObject) filterInfo.getValue(MODEL)).getString(ID));
			this.getPageCache().put(MEMBERTYPE, filterInfo.getString(MEMBERTYPE));
			return super.verifyQuery(queryParam);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// memberid only carries the number behind the displayed member name, so the user never
		// sees it.
		this.getView().setVisible(Boolean.FALSE, new String[]{MEMBERRID});
		String modelId = null;
		// 判断操作用户
		if ("1".equals(this.getModel().getValue(QUERYSELECT))) {
			// With queryselect "1" only the user field shows and with "2" only the group field;
			// any other value leaves visibility as the form defines it.
			this.getView().setVisible(Boolean.FALSE, new String[]{GROUP});
			this.getView().setVisible(Boolean.TRUE, new String[]{USER});
		} else if ("2".equals(this.getModel().getValue(QUERYSELECT))) {
			this.getView().setVisible(Boolean.TRUE, new String[]{GROUP});
			this.getView().setVisible(Boolean.FALSE, new String[]{USER});
		}

		ModelUtil.queryApp(this.getView());

		// Model ids the current user is limited to in this application; setCopy is the set used
		// for the membership test below.
		Set<Long> set = MemberPermHelper.getLimitedModelListByUser(kd.fi.bcm.business.util.ModelUtil.queryApp(getView()), true);
		Set<Long> setCopy = new HashSet<>(set.size());
		setCopy.addAll(set);

		// When permitted models exist, the remembered model is restored but dropped unless
		// permitted. For example, a saved "1001" against the set {2002} gives null. With no
		// permitted models, a null selection is saved instead.
		if (set.size() > 0) {
			modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL);
			if (Objects.nonNull(modelId)) {
				Long modelID = Long.parseLong(modelId);
				if (!setCopy.contains(modelID))
					modelId = null;
			}
		} else {
			UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
		}
		// The model is set even when null, but the member-type combo is loaded only for a real id.
		getModel().setValue(MODEL, modelId);
		if (modelId != null) {
			this.loadDimension(Long.parseLong(modelId));
		}
	}

	private void clearValue(String[] tags) {
		// Sets each named field to null, in array order.
		for (String tag : tags) {
			this.getModel().setValue(tag, null);
		}
	}

	/**
	 * 对成员进行检查，看是否该维度下是否存在该成员
	 *
	 * @param memberType 维度
	 * @param membernum  成员的编码
	 * @param memberName 成员名称
	 */
	private boolean checkMember(String memberType, String membernum, String memberName) {
		// Looks the number up in the cached member tree of the current model, where id -1 means
		// not found. A match needs the exact name too, so number "E01" named "Head office" fails
		// for the text "Head Office".
		IDNumberTreeNode member = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), memberType, membernum);
		if (member.getId() == -1L) {
			return false;
		}
		if (member.getName().equals(memberName)) {
			return true;
		}
		return false;
	}

	/**
	 * 当点击全局菜单里面的数据权限日志时跳转到数据权限日志界面
	 *
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		if (DATAPERMLOG.equals(key)) {
			IFormView mainPageView = getView().getMainView();
			IFormView parentView = getView().getParentView();
			// The log page id is this report's page id plus the log form id, so each report page
			// opens at most one log tab and reuses it later.
			String pageId = getView().getPageId() + BCM_DATAPERM_LOG;
			// If the tab is not open in the main view, it is opened as a new main tab in
			// "_submaintab_" of the parent view, and sendFormAction pushes that command to the
			// parent.
			if (mainPageView.getView(pageId) == null) {
				FormShowParameter form = new FormShowParameter();
				form.setFormId(BCM_DATAPERM_LOG);
				form.setPageId(pageId);
				form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				form.getOpenStyle().setTargetKey("_submaintab_");
				parentView.showForm(form);
				getView().sendFormAction(parentView);
			} else {
				// If the log tab is already open, it is activated rather than opened a second
				// time.
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				getView().sendFormAction(childFormView);
			}
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		switch (propertyName) {
		case MODEL:
			Object model = this.getModel().getValue(MODEL);
			// A new model needs the member-type combo rebuilt (emptied when the model is cleared).
			// User, member type and member are also cleared, so that no choice from the old model
			// is left.
			if (!"".equals(model) && model != null) {
				Long modelid = ((DynamicObject) model).getLong(ID);
				loadDimension(modelid);
				this.clearValue(new String[]{USER, MEMBERTYPE, MEMBERRID, MEMBER});

			} else {
				loadDimension(null);
				this.clearValue(new String[]{USER, MEMBERTYPE, MEMBERRID, MEMBER});
			}
			break;
		case MEMBERTYPE:
			// A new member type invalidates the chosen member and its number.
			this.clearValue(new String[]{MEMBER, MEMBERRID});
			break;
		case MEMBER:
			Object memberValue = this.getModel().getValue(MEMBER);
			String memberName = memberValue == null ? null : memberValue.toString();
			String membernum = "";
			// Clearing the member text also clears the stored number to "".
			if (memberName == null || "".equals(memberName)) {
				this.getModel().setValue(MEMBERRID, "");
			} else {
				// The stored number normally comes from the F7 callback. If there is none, the
				// lookup runs with an empty number.
				Object obmemberid = this.getModel().getValue(MEMBERRID);
				if (obmemberid != null) {
					String obmemberidStr = String.valueOf(obmemberid);
					if (!StringUtil.isEmptyString(obmemberidStr)) {
						membernum = obmemberidStr;
					}
				}
				// Without a chosen member type the typed name cannot be matched to a member.
				Object memberTypeValue = this.getModel().getValue(MEMBERTYPE);
				String memberType = memberTypeValue == null ? null : memberTypeValue.toString();
				// A failed match marks the member as "0". For example, a member picked as
				// "E01"/"Head office" whose text is then edited to "Branch" ends up with memberid
				// "0".
				if (memberType == null || !this.checkMember(memberType, membernum, memberName)) {
					this.getModel().setValue(MEMBERRID, "0");
				}
			}
			break;
		case QUERYSELECT:
			// The option that gets hidden also has its value cleared, so the user and group fields
			// never both carry a value into the query.
			String querySelectValue = this.getModel().getValue(QUERYSELECT).toString();
			this.getView().setVisible(StringUtil.equals("2", querySelectValue), new String[]{GROUP});
			this.getView().setVisible(StringUtil.equals("1", querySelectValue), new String[]{USER});
			if (StringUtil.equals("2", querySelectValue)) {
				this.getModel().setValue(USER, null);
			} else if (StringUtil.equals("1", querySelectValue)) {
				this.getModel().setValue(GROUP, null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 取数之前增加参数设置
	 *
	 * @param queryParam
	 */
	public void beforeQuery(ReportQueryParam queryParam) {
		// Member type id and name come from the cached map when loadDimension has run. Otherwise
		// they are queried by model and number, from bcm_dimension_ext for the Extends dimension
		// and from bcm_dimension for all others.
		String dimensionMapStr = getPageCache().get(DIMENSIONMAP);
		String number = queryParam.getFilter().getString(MEMBERTYPE);
		String idAndName;
		if (StringUtils.isNotEmpty(dimensionMapStr)) {
			Map<String, String> dimensionMap = JSON.parseObject(dimensionMapStr, new TypeReference<Map<String, String>>() {
			});
			idAndName = dimensionMap.get(number);
		} else {
			QFilter modelFilter = new QFilter(MODEL + "." + ID, "=", ((DynamicObject) queryParam.getFilter().getValue(MODEL)).getLong(ID));
			QFilter numberFilter = new QFilter(NUMBER, "=", number);
			QFilter[] filters = new QFilter[]{modelFilter, numberFilter};
			String selectFields = "id,name";
			DynamicObject dy;
			if (DimEntityNumEnum.EXTENDS.getNumber().equals(number)) {
				dy = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
			} else {
				dy = QueryServiceHelper.queryOne("bcm_dimension", selectFields, filters);
			}
			// The queried row is joined in the same "id:name" format as the cache, so both paths
			// split alike below.
			idAndName = new StringJoiner(SPLIT_KEY).add(dy.getString(ID)).add(dy.getString(NAME)).toString();
		}
		// For "1001:Entity", s[0] is "1001" and becomes memberTypeId, and s[1] is "Entity" and
		// becomes memberTypeName.
		String[] s = idAndName.split(SPLIT_KEY);
		Map<String, Object> customParam = new HashMap<>(1);
		customParam.put("memberTypeId", s[0]);
		customParam.put("memberTypeName", s[1]);
		// isUserModel passes the queryselect value, "1" or "2", to the query side.
		customParam.put(ISUSERMODEL, this.getModel().getValue(QUERYSELECT).toString());
		queryParam.setCustomParam(customParam);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

		switch (beforeF7SelectEvent.getProperty().getName()) {
		case MODEL:
			ListShowParameter showParameter1 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// The model list shows only models that pass all conditions built by getModelFilter.
			List<QFilter> qFilterList1 = this.getModelFilter();
			showParameter1.setListFilterParameter(new ListFilterParameter(qFilterList1, null));
			break;
		case "user":
			// The user list depends on the model, so opening it with no model is cancelled with a
			// tip.
			if (getModel().getValue(MODEL) == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择体系。", "MemberPermReportFormPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
				beforeF7SelectEvent.setCancel(true);
			} else {
				// isIncludeAllSub is passed to the user list as true.
				beforeF7SelectEvent.getFormShowParameter().setCustomParam(ISINCLUDEALLSUB, Boolean.TRUE);
				ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> qFilterList = ((BasedataEdit) this.getControl("user")).getQFilters();
				if (qFilterList == null) {
					qFilterList = new ArrayList<>(16);
				}
				// Restricts the user list to users that hold permissions on the selected model,
				// keeping any filters already set on the control.
				QFilter qf = new QFilter("id", QCP.in, getPermUserIdByModelId(Long.parseLong(((DynamicObject) getModel().getValue(MODEL)).getString(ID))));
				qFilterList.add(qf);

				showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
			}
			break;
		default:
			break;
		}
	}

	private Set<Object> getPermUserIdByModelId(Long modelid) {
		// Collects users from two sources. The first is perm_userperm rows whose org is the model
		// with dimtype DIM_BCM_MODEL. The second is perm_userrole rows whose org is the model.
		// Both feed one set, so a user found in both appears once.
		QFBuilder qb = new QFBuilder(ORG, "=", modelid);
		qb.add(new QFilter(DIMTYPE, QCP.equals, DIM_BCM_MODEL));
		String selectField = "org,user";
		DynamicObjectCollection records = QueryServiceHelper.query("perm_userperm", selectField,
				qb.toArray());
		QFBuilder qfBuilder = new QFBuilder(ORG, "=", modelid);
		DynamicObjectCollection roleUser = QueryServiceHelper.query("perm_userrole", selectField, qfBuilder.toArray());
		Set<Object> ids = DynamicObjectCollectionUtil.getFieldSet(records, USER);
		ids.addAll(DynamicObjectCollectionUtil.getFieldSet(roleUser, USER));
		return ids;
	}

	/**
	 * 内置维度参数设置
	 *
	 * @param modelID
	 */
	private void loadDimension(Long modelID) {
		// Rebuilds the combo from scratch. For a model id, it lists that model's bcm_dimension
		// rows ordered by dseq, skips MyCompany, and then appends the extension dimension if one
		// exists. Each item shows the name and stores the number. For a null id the combo is
		// emptied and the cached map is left as it was.
		ComboEdit comboEdit = this.getControl(MEMBERTYPE);
		List<ComboItem> data = new ArrayList<>(16);
		if (modelID != null) {
			QFilter fdimenId = new QFilter(MODEL+"."+ID, "=", modelID);
			QFilter[] filters = new QFilter[]{fdimenId};
			DynamicObjectCollection dimensionCollection = QueryServiceHelper.query("bcm_dimension", "number,name,id,ishide", filters, DSEQ);
			Map<String, String> dimensionMapNow = new HashMap<>(dimensionCollection.size());
			for (DynamicObject dimension : dimensionCollection) {
				if (Objects.equals(dimension.getString(NUMBER),DimEntityNumEnum.MYCOMPANY.getNumber()))
					continue;
				dimensionMapNow.put(dimension.getString(NUMBER), new StringJoiner(SPLIT_KEY).add(dimension.getString(ID)).add(dimension.getString(NAME)).toString());
				data.add(new ComboItem(new LocaleString(dimension.getString(NAME)), dimension.getString(NUMBER)));
			}
			String selectFields = "id,name,number,dseq";
			// queryOne takes a single extension row, so at most one extension item is added,
			// always last.
			DynamicObject result = QueryServiceHelper.queryOne("bcm_dimension_ext", selectFields, filters);
			if(Objects.nonNull(result)){
				dimensionMapNow.put(result.getString(NUMBER), new StringJoiner(SPLIT_KEY).add(result.getString(ID)).add(result.getString(NAME)).toString());
				data.add(new ComboItem(new LocaleString(result.getString(NAME)), result.getString(NUMBER)));
			}
			// The map is cached as JSON, so later requests on the page can resolve a number to
			// "id:name" without querying again.
			this.getView().getPageCache().put(DIMENSIONMAP, JSON.toJSONString(dimensionMapNow));
		}
		comboEdit.setComboItems(data);
	}

	@Override
	public void click(EventObject evt)
	{
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (MEMBER.equals(key)) {
			// Adds to the main entity any F7 fields listed in the page cache that it does not yet
			// have, before the F7 setup below.
			this.bindCtrlMapping();
			//key:基础资料编码  value:选择的成员类型
			Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
			// "entity" is registered with type NOLEAF before initSingleMemberF7 runs.
			asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
			this.initSingleMemberF7(map);
			Object membertype = this.getModel().getValue(MEMBERTYPE);
			// The member F7 depends on the dimension, so without a member type only a tip is
			// shown. Otherwise the F7 opens for that dimension number with row 0.
			if (membertype == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择成员类型。", "MemberPermReportFormPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
			} else {
				String dimensionNumber = (String) this.getModel().getValue("membertype");
				spreadF7Click(0, dimensionNumber);
			}
		}
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		// Lets the shared F7 helper interfaces act on this form.
		return this;
	}

	private void bindCtrlMapping() {
		// f7MapFields is a ";"-separated list of field keys; when it is empty or missing nothing
		// is added.
		String f7MapFields = getPageCache().get(F7MAPFIELDS);
		if (StringUtils.isEmpty(f7MapFields)) {
			return;
		}
		String[] fields = f7MapFields.split(";");
		MainEntityType mainEntityType = this.getModel().getDataEntityType();
		DataEntityPropertyCollection props = mainEntityType.getProperties();
		for (String field : fields) {
			if (!props.containsKey(field)) {
				// A missing key becomes a basedata F7 in "fieldsetpanelap". Its entity number is
				// the key with its last "_" suffix removed.
				DataEntityUtils.addBasedataF7ToMainEntity(this.getControl("fieldsetpanelap"), mainEntityType, field,
						unpackEntityNumber(field), this.getModel(), this.getView());
			}
		}
	}

	private String unpackEntityNumber(String f7Key) {
		// Keeps the text before the last underscore, so "bcm_entity_f7" gives "bcm_entity". Keys
		// are expected to contain an underscore.
		return f7Key.substring(0, f7Key.lastIndexOf('_'));
	}

	/**
	 * 点击面页中的F7弹窗
	 *
	 * @param row    行数
	 * @param number 维度编码
	 */
	public void spreadF7Click(int row, String number) {
		// The extension dimension lives in another entity, so it takes its own path.
		if (Objects.equals(DimEntityNumEnum.EXTENDS.getNumber(), number)) {
			extendsHandler();
			return;
		}
		QFilter numberFilter = new QFilter(NUMBER, "=", number);
		// The dimension is loaded by current model and number. If no row exists, nothing opens.
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension", "id,number,name,dseq,membermodel,fieldmapped", new QFilter[]{new QFilter(MODEL, "=", this.getModelId()), numberFilter});
		if (dimObj == null) {
			return;
		}
		// Builds a leaf-only single-member F7 with action id cellF7, whose callback class is this
		// one, so closedCallBack receives the pick.
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), getModel(), this.getModelId(), Long.valueOf(dimObj.getLong(ID)), CELLF7, null, true, SingleF7TypeEnum.LEAF);
		f7.setF7title(ResManager.loadKDString("成员选择", "MemberPermReportFormPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		f7.setCallBackClassName(this.getClass().getName());
		// dimObj goes in as the event's value. beforeSingleMemberF7Select reads its number and
		// fieldmapped to choose a filter before the F7 opens.
		BeforeF7SelectEvent evt = new BeforeF7SelectEvent(f7, row, dimObj);
		beforeSingleMemberF7Select(evt);
		f7.click();
	}

	private void extendsHandler() {
		long id;
		String dimensionMapStr = getView().getPageCache().get(DIMENSIONMAP);
		// The extension dimension id is the part before ":" of its cached "id:name"; without the
		// cache it is loaded by model and the number "Extends".
		if (StringUtils.isNotEmpty(dimensionMapStr)) {
			Map dimensionMap = JSON.parseObject(dimensionMapStr, Map.class);
			String s = dimensionMap.get(DimEntityNumEnum.EXTENDS.getNumber()).toString();
			id = Long.parseLong(s.split(SPLIT_KEY)[0]);
		} else {
			QFilter numberFilter = new QFilter(NUMBER, QCP.equals, "Extends");
			QFilter modelFilter = new QFilter(MODEL, QCP.equals, getModelId());
			DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension_ext", "id", new QFilter[]{modelFilter, numberFilter});
			id = dimObj.getLong(ID);
		}
		// Unlike spreadF7Click, this F7 opens with no call to beforeSingleMemberF7Select, so it
		// gets no custom filter.
		BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBaseDataEditSingleMemberF7(getView(), getModel(), this.getModelId(), id, CELLF7, null, Boolean.TRUE, SingleF7TypeEnum.LEAF, Boolean.TRUE);
		f7.setF7title(ResManager.loadKDString("成员选择", "MemberPermReportFormPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
		f7.setCallBackClassName(this.getClass().getName());
        f7.click();
	}

	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Object source = beforeF7SelectEvent.getSource();
		// Acts only on single-member F7s whose event value is a dimension row.
		if (source instanceof BasedataEditSingleMemberF7) {
			Object originalValue = beforeF7SelectEvent.getOriginalValue();
			if (originalValue instanceof DynamicObject) {
				DynamicObject orgVal = (DynamicObject) originalValue;
				String dimNumber = orgVal.getString(NUMBER);
				// Account members flagged iscaltype are excluded from the list.
				if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
					BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
					f7.setCustomFilter(new QFilter(ISCALTYPE, "=", Boolean.FALSE));
				} else if (SysDimensionEnum.Currency.getNumber().equals(dimNumber)) {
					BasedataEditSingleMemberF7 f = (BasedataEditSingleMemberF7) source;
				}
				else {
					String fieldmapped = orgVal.getString(FIELDMAPPED);
					// Among mapped dimensions, or those with fieldmapped set, only InterCompany is
					// filtered, to leaf members (isleaf "1"); the rest are unfiltered.
					if (AccountMemberUtil.dimMapNumbers.contains(dimNumber) || StringUtils.isNotEmpty(fieldmapped)) {
						BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) source;
						QFilter dimMapFilter =  null;
						if(DimTypesEnum.INTERCOMPANY.getNumber().equals(dimNumber)){
							dimMapFilter = new QFilter(ISLEAF, QCP.equals, "1");
						}
						if(dimMapFilter != null) f7.setCustomFilter(dimMapFilter);
					}
				}
			}
		}
	}

	/**
	 * 可以获取弹窗返回的值进行相关操作
	 *
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
	String actionId = closedCallBackEvent.getActionId();
		// Only the member F7 is handled here, and a cancelled F7 with no return data leaves both
		// fields as they were.
		if (CELLF7.equals(actionId)) {
			DynamicObject returnData = (DynamicObject) closedCallBackEvent.getReturnData();
			if (returnData != null) {
				// The number is set before the name so that propertyChanged on member already sees
				// the new number and checkMember matches it, instead of marking "0".
				this.getModel().setValue(MEMBERRID, returnData.getString(NUMBER));
				this.getModel().setValue(MEMBER, returnData.getString(NAME));
			}
		}
	}

	/**
	 * 拿到系统启用中的体系和权限上面的体系的交集
	 *
	 * @return
	 */
	private List<QFilter> getModelFilter() {
		// Starts from any filters already set on the model control.
		List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
		if (qFilterList == null) {
			qFilterList = new ArrayList<>(16);
		}
		// 获取系统启用的模型
		QFilter qf = kd.fi.bcm.business.util.ModelUtil.getModelQfilterByApp(getView());
		// Three conditions are added: models enabled for the application, models whose upgrade is
		// complete, and models the user is permitted on. Each added condition narrows the list
		// further.
		List<QFilter> modelQFilters = new ArrayList<>(2);
		modelQFilters.add(qf);
		// 过滤升级没完成的体系
		QFilter upgradedid = new QFilter("id", QCP.in, UpgradeStatusUtil.getUpgradesModelIds());
		modelQFilters.add(upgradedid);
		// 过滤权限上设置的体系
		QFilter superid = new QFilter(ID, QCP.in,MemberPermHelper.getLimitedModelListByUser());
		modelQFilters.add(superid);
		qFilterList.addAll(modelQFilters);
		return qFilterList;
	}

	public void afterQuery(ReportQueryParam queryParam) {
		// A successful query is logged against the model id, and only when a model is selected.
		if (this.getModel().getValue(MODEL) != null) {
			OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.QUERY.getName(),
					OpItemEnum.QUERY.getName() + ResultStatusEnum.SUCCESS.getName(), ((DynamicObject) getModel().getValue(MODEL)).getLong(ID));
		}
	}

	@Override
	public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {

	}

	@Override
	public void afterSpreadEventHandle(EventConstant.ActionName actionName) {

	}
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String key = args.getOperateKey();
		// An Excel export is logged against the model id that verifyQuery cached, so this log
		// relies on a query having passed verifyQuery on this page first.
		if (kd.fi.bcm.fel.common.StringUtils.equals(EXPORTEXCEL, key)) {
			OperationLogUtil.writeOperationLog(this.getView(), OpItemEnum.EXPORTEXCEL.getName(),
					OpItemEnum.EXPORTEXCEL.getName() + ResultStatusEnum.SUCCESS.getName(), Long.valueOf(getPageCache().get(MODEL)));
		}
	}
}
