/*
 * Runs a form that copies a consolidation model inside this environment, copies it to a remote
 * environment, or exports it. The job can cover the whole model or only chosen dimensions,
 * business rules, reconciliation, report and elimination templates, plus any checked bcm_ content
 * boxes. Choosing a source model fills the multi-select lists and caches the full dimension and
 * business-rule id lists in the page cache, and selection changes are pushed back to those full
 * lists where linked content needs them. Clicking OK validates the input, collects the chosen ids
 * and may ask to overwrite an existing local target. It then runs the job in the background, while
 * a progress bar polls the cached progress and restores the buttons at 100 or on failure (-1).
 */
package kd.fi.bcm.formplugin.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.ModelUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferHelper;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferParam;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProcessService;
import kd.fi.bcm.formplugin.model.transfer.ModelTransferProgress;
import kd.fi.bcm.formplugin.model.transfer.core.ModelCheckInfo;
import kd.fi.bcm.formplugin.model.transfer.core.ModelTransferType;
import kd.fi.bcm.formplugin.model.transfer.core.TransferMsgUtils;
import kd.fi.bcm.formplugin.model.transfer.core.service.ModelTransferServiceValidator;

/**
 * 模型数据拷贝和迁移插件
 */
public class BcmModelCopyAndTransferPlugin extends AbstractBaseFormPlugin implements ProgresssListener {

	/**
	 * Values of the modelgroup radio: "1" is local copy, "2" is remote copy and "10" is export. In
	 * itemClick any other value is mapped to export, and in validation it is checked as remote
	 * copy.
	 */
	private static final String COPY_RADIO_VAL = "1";
	private static final String TRANSFER_RADIO_VAL = "2";
	private static final String EXPORT_RADIO_VAL = "10";
	private static final String TYPE_RADIO_GROUP = "typeradiogroup";
	/**
	 * The typeradiogroup value for whole-model mode. Any other value is partial mode, where only
	 * the chosen multi-select ids and checked boxes are passed on.
	 */
	private static final String ALL_RADIO_VAL = "4";
	private static final String IS_DATA_BOX = "isdatabox";
	private static final String MODEL_GROUP = "modelgroup";
	private static final String TG_MODEL = "tgmodel";
	private static final String ACCOUNT_ID = "accountid";
	/**
	 * Every form field whose key starts with this prefix is treated as a boolean content checkbox
	 * by getSingleSelVal, clearCheckVal and propertyChanged.
	 */
	private static final String PREFIX = "bcm_";
	private static final String BUTTON_OK = "buttonok";
	private static final String BUTTON_EXIT = "btnexit";
	private static final String MODEL_NAME = "modelname";
	private static final String DOMAIN_URL = "domainurl";
	private static final String DIMENSION_MUL = "dimensionmul";
	private static final String RECONCILE_MUL = "reconcilemul";
	private static final String INVELIM_MUL = "invelimmul";
	private static final String REPORT_FORM_MUL = "reportformmul";
	private static final String BUSINESS_MUL = "businessmul";
	/**
	 * Page-cache keys for the serialized full id lists of the current source model's dimensions
	 * and linked business rules. linkDimensionMul and validationModelAndBusiness compare the
	 * user's selections against these lists.
	 */
	private static final String MODEL_IDS_KYE = "model_ids_kye";
	private static final String RULE_IDS_KYE = "RULE_ids_kye";
	private static final String MODEL = "model";
	/**
	 * The target model code must be one or more ASCII letters, digits or underscores. For example
	 * "GRP_01" passes and "GRP-01" fails.
	 */
	private static final String REGEX = "^[0-9a-zA-Z_]{1,}$";
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmModelCopyAndTransferPlugin.class);
	/**
	 * Page-cache key for the target code saved on OK. deleteModel reads and removes it after the
	 * overwrite confirmation.
	 */
	private static final String TG_MODEL_NUMBER = "tgModelNumber";
	private static final String PROGRESSBARAP = "progressbarap";
	private static final String FILTER_ENTITY="filterentity";
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String ISMANAGER="ISMANAGER";
	private static final String PARENTFORMID = "parentFormId";
	private static final String ENCRYPT_EXP="encryptexp";
	private static final String SECRET_KEY="secretkey";
	/**
	 * Both patterns are applied with matches() over the whole key, so together they require at
	 * least one letter and at least one digit somewhere in it.
	 */
	private static final String REGEX_PASS_Z=".*[a-zA-Z].*";
	private static final String REGEX_PASS_S=".*[0-9].*";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String name = beforeF7SelectEvent.getProperty().getName();
		// Only the source-model picker is restricted. Its list is limited to the model ids that
		// MemberPermHelper returns for the current user's application and parent form, and the
		// manager flag is passed to the list as a custom parameter.
		if (MODEL.equals(name)) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Stays empty when the form was opened without a parentFormId custom parameter, and
			// that empty id is then used for both permission lookups.
			String billFormId = "";
			if(getView() != null && getView().getFormShowParameter().getCustomParams().containsKey(PARENTFORMID)){
				billFormId = (String) getView().getFormShowParameter().getCustomParam(PARENTFORMID);
			}
			ApplicationTypeEnum application = ModelUtil.queryApp(getView());
			showParameter.setCustomParam(ISMANAGER, MemberPermHelper.isManager(application, billFormId));
			Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser(billFormId,application);
			// The list is filtered with an id "in" condition over the returned set.
			QFilter qFilter = new QFilter("id", "in", modelIds);
			List<QFilter> qFilters = new ArrayList<>(16);
			qFilters.add(qFilter);
			beforeF7SelectEvent.setCustomQFilters(qFilters);
		}
	}

	/**
	 * 绑定进度条
	 *
	 * @param progressEvent 进度条
	 */
	@Override
	public void onProgress(ProgressEvent progressEvent) {
		// Polls the progress that the background job caches on the view. Nothing happens until
		// such an entry exists.
		ProgressBar progressbarap = getControl("progressbarap");
		ModelTransferProgress progressData = ModelTransferProgress.fromCache(this.getView());
		if (Objects.nonNull(progressData)) {
			int percent = progressData.getPercent();
			String message = progressData.getMessage();
			// -1 marks failure: the bar is reset to 0, the message is shown, the bar is stopped
			// and hidden, and OK and exit are enabled again so the user can retry.
			if (percent == -1) {
				progressEvent.setProgress(0);
				this.getView().showErrorNotification(message);
				progressbarap.stop();
				this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
				this.getView().setEnable(Boolean.TRUE, new String[]{"buttonok", "btnexit"});
			} else {
				progressEvent.setProgress(percent);
				// Only exactly 100 counts as finished. Other percentages just move the bar.
				if (percent == 100) {
					this.getView().showSuccessNotification(message);
					progressbarap.stop();
					String modelExportUrl = getPageCache().get("ModelExportUrl");
					// After an export, a file path may be waiting under ModelExportUrl. It is
					// turned into a client download action against attachment/download.do and then
					// removed, so a later run does not download it again.
					if (StringUtils.isNotEmpty(modelExportUrl)){
						this.getClientViewProxy().addAction("download", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path=" + modelExportUrl);
						getPageCache().remove("ModelExportUrl");
					}
					this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap"});
					this.getView().setEnable(Boolean.TRUE, new String[]{"buttonok", "btnexit"});
				}
			}
		}
	}

	/**
	 * 创建 默认值
	 *
	 * @param e 创建事件
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Defaults are set first, so the preselection and feature switch below override them.
		setDefault();
		// The progress bar and encryption fields start hidden. setVisibleofEncryptexp shows the
		// encryption toggle only in export mode.
		this.getView().setVisible(Boolean.FALSE, new String[]{"progressbarap","encryptexp","secretkey"});
		Long modelIdParam = (Long) this.getView().getFormShowParameter().getCustomParam("modelIdParam");
		// modelIdParam is looked up as the id of a bcm_modelperm record. That record's model
		// reference supplies the source model, whose lists are built before the model and its name
		// are set on the form.
		if (modelIdParam != null) {
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bcm_modelperm", MODEL,
					new QFilter("id", "=", modelIdParam).toArray());
			DynamicObject model = dynamicObject.getDynamicObject(MODEL);
			long id = model.getLong("id");
			String name = model.getString("name");
			builderMul(model);
			this.getModel().setValue(MODEL, id);
			this.getModel().setValue(MODEL_NAME, name);
		}
		// When the CMMultiModel feature is present, the local copy option and its panel are hidden
		// and the group is switched from the default copy to export.
		if (BlackListUtils.hasFeatureInCm("CMMultiModel")){
			this.getView().setVisible(false,new String[]{"copyradio","cpmodelpanel"});
			this.getModel().setValue(MODEL_GROUP, EXPORT_RADIO_VAL);
		}
		// 绑定过滤方案元数据
		bindDataOfFilterentity();
	}

	/**
	 * 注册 监听器
	 *
	 * @param e EventObject
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		// onProgress runs only because the plugin registers itself on the progress bar here. The
		// toolbar listener feeds itemClick.
		ProgressBar progressbarap = this.getControl("progressbarap");
		progressbarap.addProgressListener(this);
	}

	/**
	 * 按钮点击事件
	 *
	 * @param evt ItemClickEvent
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		String value = this.getModel().getValue(MODEL_GROUP).toString();
		// 确定
		if (BUTTON_OK.equals(itemKey)) {
			StringBuilder sbl = new StringBuilder();
			// validation returns true at the first failed rule and leaves its single message in
			// sbl.
			if (validation(sbl)){
				this.getView().showTipNotification(sbl.toString());
				return;
			}
			Map<String, Set<Long>> ids = new HashMap<>(16);
			getMulboxVal(ids);
			getSingleSelVal(ids);
			// In whole-model mode the selections are still collected but are not checked. In
			// partial mode at least one list or checkbox must be chosen, and linked lists must be
			// complete.
			boolean bool = ALL_RADIO_VAL.equals(this.getModel().getValue(TYPE_RADIO_GROUP).toString());
			if (!bool) {
				if (ids.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个操作内容！", "BcmModelCopyAndTransferPlugin_0",
							FI_BCM_FORMPLUGIN, new Object[0]));
					return;
				}
				boolean check=validationModelAndBusiness(ids);
				if (check) return;
			}
			// Any group value other than "1" or "2" becomes EXPORT.
			ModelTransferType transferType;
			switch (value) {
				case COPY_RADIO_VAL:
					transferType = ModelTransferType.LOCAL_COPY;
					break;
				case TRANSFER_RADIO_VAL:
					transferType = ModelTransferType.REMOTE_COPY;
					break;
				default:
					transferType = ModelTransferType.EXPORT;
			}
			String tgModelNumber = this.getModel().getValue(TG_MODEL).toString();
			// The code is cached so that deleteModel can find the model to overwrite after the
			// confirmation dialog returns.
			getPageCache().put(TG_MODEL_NUMBER,tgModelNumber);
			ModelTransferServiceValidator validator =
					new ModelTransferServiceValidator(transferType,tgModelNumber, null);
			ModelCheckInfo checkInfo = validator.validateRepeatModel();
			// A code clash stops the run only for local copy. There the user is asked whether to
			// overwrite, and confirmCallBack continues the run; remote copy and export go straight
			// on.
			if (!checkInfo.getErrors().isEmpty()
					&& ModelTransferType.LOCAL_COPY.toString().equals(transferType.toString())){
				this.getView().showConfirm(ResManager.loadKDString("编码已经存在，是否覆盖原有体系，如果覆盖则会删除对应的配置及数据记录，是否继续？", "BcmModelCopyAndTransferPlugin_17",
						FI_BCM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener("bcmModelCopyAndTransfer", this));
				return;
			}
			modelCopyAndTransfer(value);
		}
	}

	@SuppressWarnings("unchecked")
	private void getSingleSelVal(Map<String, Set<Long>> ids) {
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		allFields.forEach((key, prop) -> {
			if (key.startsWith(PREFIX)) {
				Boolean value = (Boolean) this.getModel().getValue(key);
				if (value)
					ids.put(key, null);
			}
		});
	}

	/**
	 * Turns each non-empty multi-select value, a comma-separated id string, into an id set under
	 * the entity key it refers to. Empty lists add no entry, so the map holds only content the
	 * user actually chose.
	 */
	private void getMulboxVal(Map<String, Set<Long>> ids) {
		String dimensionmul = (String) this.getModel().getValue(DIMENSION_MUL);
		if (StringUtils.isNotEmpty(dimensionmul)) {
			List<String> list = new ArrayList<>(Arrays.asList(dimensionmul.split(",")));
			ids.put("bcm_dimension", parseListToSet(list));
		}
		String businessmul = (String) this.getModel().getValue(BUSINESS_MUL);
		if (StringUtils.isNotEmpty(businessmul)) {
			List<String> list = Arrays.asList(businessmul.split(","));
			ids.put("bcm_bizruleentity", parseListToSet(list));
		}
		String reconcilemul = (String) this.getModel().getValue(RECONCILE_MUL);
		if (StringUtils.isNotEmpty(reconcilemul)) {
			List<String> list = Arrays.asList(reconcilemul.split(","));
			ids.put("bcm_checktmpl", parseListToSet(list));
		}
		String reportformmul = (String) this.getModel().getValue(REPORT_FORM_MUL);
		if (StringUtils.isNotEmpty(reportformmul)) {
			List<String> list = Arrays.asList(reportformmul.split(","));
			ids.put("bcm_templateentity", parseListToSet(list));
		}
		String invelimmul = (String) this.getModel().getValue(INVELIM_MUL);
		if (StringUtils.isNotEmpty(invelimmul)) {
			List<String> list = Arrays.asList(invelimmul.split(","));
			ids.put("bcm_invelimtemplate", parseListToSet(list));
		}
	}

	/**
	 * mulbox转set集合
	 *
	 * @param list String字符串List
	 * @return Set Long
	 */
	private Set<Long> parseListToSet(List<String> list) {
		// Empty pieces are dropped because the multi-select values carry leading commas. For
		// example ",101,102," split on "," gives ["", "101", "102"], which becomes {101, 102}. A
		// non-numeric piece makes parseLong throw NumberFormatException.
		long[] longs = list.stream().filter(StringUtils::isNotEmpty).mapToLong(Long::parseLong).toArray();
		Set<Long> set = new HashSet<>(16);
		for (long aLong : longs) {
			set.add(aLong);
		}
		return set;
	}

	/**
	 * 导出体系
	 *
	 * @param modelId      模型id
	 * @param bool         是全选所有方案还是只选择某些方案
	 * @param ids          某些方案集合
	 * @param secretkey    导出秘钥
	 * @param filterEntityNum 	导出过滤方案编码
	 */
	private void exportModel(long modelId, boolean bool, Map<String, Set<Long>> ids, String secretkey,String filterEntityNum){
		// In whole-model mode the data box decides whether OLAP data is exported and the filter
		// scheme number is used. In partial mode OLAP data stays off, the chosen ids are passed
		// and the filter number is empty.
		boolean isTransferOlapData=false;
		ModelTransferParam modelTransferParam;
		if (bool) {
			boolean bol = Boolean.parseBoolean(this.getModel().getValue(IS_DATA_BOX).toString());
			if (bol) {
				isTransferOlapData = true;
			}
			modelTransferParam = ModelTransferParam.buildForExport(modelId, isTransferOlapData, null, secretkey,filterEntityNum);
		} else {
			modelTransferParam = ModelTransferParam.buildForExport(modelId, isTransferOlapData, ids, secretkey,"");
		}
		// Runs inside the background task started by modelCopyAndTransfer. The success log entry
		// is written only once transferOnLocal returns without throwing.
		ModelTransferProcessService.transferOnLocal(modelTransferParam, this.getView());
		String modelName = (String) this.getModel().getValue(MODEL_NAME);
		String logs = String.format("%s,%s%s", modelName, OpItemEnum.EXPORT.getName(), ResultStatusEnum.SUCCESS.getName());
		this.writeLog(OpItemEnum.EXPORTRADIO.getName(), logs);
	}

	/**
	 * 2.转移体系
	 */
	private void transferModel(long modelId, boolean bool, Map<String, Set<Long>> ids,String filterEntityNum) {
		// Reads the remote target, address, data center and login from the form. This runs inside
		// the background task started by modelCopyAndTransfer.
		String targetmodelNumber = this.getModel().getValue(TG_MODEL).toString();
		String targetmodelName = ((OrmLocaleValue) this.getModel().getValue("tgmodelname")).getLocaleValue();
		String domainurl = this.getModel().getValue(DOMAIN_URL).toString();
		String accountid = this.getModel().getValue(ACCOUNT_ID).toString();
		// 远程登录IM账号（手机号码）
		String loginmobile = this.getModel().getValue("loginmobile").toString();
		// 远程登录密码
		String password = this.getModel().getValue("password").toString();
		// A failed login is reported through the progress (-1), which shows it and restores the
		// buttons, and stops without starting the transfer.
		try {
			ModelTransferHelper.getLoginToken(domainurl, accountid, loginmobile, password);
		} catch (KDBizException e) {
			new ModelTransferProgress(-1, TransferMsgUtils.loginRemoteFailed()).cache(this.getView());
			return;
		}
		boolean isTransferOlapData = false;
		// forceconsistent is passed through to the remote copy parameters in both modes.
		boolean isForceMetaConsistent = Boolean.parseBoolean(this.getModel().getValue("forceconsistent").toString());
		ModelTransferParam modelTransferParam;
		// Uses the same split by mode as exportModel. OLAP data follows the data box only in
		// whole-model mode, and in partial mode the chosen ids replace the filter scheme.
		if (bool) {
			boolean bol = Boolean.parseBoolean(this.getModel().getValue(IS_DATA_BOX).toString());
			if (bol) {
				isTransferOlapData = true;
			}
			modelTransferParam = ModelTransferParam.buildForRemoteCopy(modelId, targetmodelNumber, targetmodelName, isTransferOlapData, domainurl, accountid, loginmobile, password, null, isForceMetaConsistent,filterEntityNum);
		} else {
			modelTransferParam = ModelTransferParam.buildForRemoteCopy(modelId, targetmodelNumber, targetmodelName, isTransferOlapData, domainurl, accountid, loginmobile, password, ids, isForceMetaConsistent,"");
		}
		// The log entry is written only after transferOnLocal returns without throwing.
		ModelTransferProcessService.transferOnLocal(modelTransferParam, this.getView());
		String modelName = (String) this.getModel().getValue(MODEL_NAME);
		String logs = String.format("%s,%s%s", modelName, OpItemEnum.TRANSFER.getName(), ResultStatusEnum.SUCCESS.getName());
		this.writeLog(OpItemEnum.TRANSFERADIO.getName(), logs);
	}

	/**
	 * 1.复制体系
	 */
	private void copyModel(long modelId, boolean bool, Map<String, Set<Long>> ids,String filterEntityNum) {
		// 目标体系编码号
		String tgModelNumber = this.getModel().getValue(TG_MODEL).toString();
		// 目标体系名称
		String tgModelName = ((OrmLocaleValue) this.getModel().getValue("tgmodelname")).getLocaleValue();
		// In whole-model mode the data box decides OLAP data and the filter scheme applies. In
		// partial mode true is passed for OLAP data, together with the chosen ids and an empty
		// filter.
		boolean isTransferOlapData = false;
		ModelTransferParam modelTransferParam;
		if (bool) {
			boolean bol = Boolean.parseBoolean(this.getModel().getValue(IS_DATA_BOX).toString());
			if (bol) {
				isTransferOlapData = true;
			}
			modelTransferParam = ModelTransferParam.buildForLocalCopy(modelId, tgModelNumber, tgModelName, isTransferOlapData, null,filterEntityNum);
		} else {
			modelTransferParam = ModelTransferParam.buildForLocalCopy(modelId, tgModelNumber, tgModelName, true, ids,"");
		}
		// The copy log entry follows the same pattern as export and transfer: it is written only
		// once transferOnLocal returns.
		ModelTransferProcessService.transferOnLocal(modelTransferParam, this.getView());
		String modelName = (String) this.getModel().getValue(MODEL_NAME);
		String logs = String.format("%s,%s%s", modelName, OpItemEnum.COPY.getName(), ResultStatusEnum.SUCCESS.getName());
		this.writeLog(OpItemEnum.COPYRADIO.getName(), logs);
	}

	/**
	 * 验证方案选择是否需要全选 方案
	 *
	 * @param mapIds mapIds
	 */
	private boolean validationModelAndBusiness(Map<String, Set<Long>> mapIds){
		// Returns true after showing a tip when linked content is chosen without the full lists it
		// depends on. Map entries that are missing count as empty here.
		Set<Long> checkIds = Optional.ofNullable(mapIds.get("bcm_checktmpl")).orElse(Collections.emptySet());
		Set<Long> formTempIds = Optional.ofNullable(mapIds.get("bcm_templateentity")).orElse(Collections.emptySet());
		Set<Long> invelimIds = Optional.ofNullable(mapIds.get("bcm_invelimtemplate")).orElse(Collections.emptySet());
		Set<Long> ruleSet=mapIds.get("bcm_bizruleentity");
		// bol is true when any reconciliation, report or elimination template is chosen.
		boolean bol = (!checkIds.isEmpty()) || (!formTempIds.isEmpty()) || (!invelimIds.isEmpty()) ;
		String modelIds = getPageCache().get(MODEL_IDS_KYE);
		if (modelIds!=null&&StringUtils.isNotEmpty(modelIds)){
			List<Long> ids =  (List<Long>) ObjectSerialUtil.deSerializedBytes(modelIds);
			Set<Long> set=mapIds.get("bcm_dimension");
			boolean b1=(ruleSet!=null&&(!ruleSet.isEmpty()));
			// Fails when dependent content is chosen with no dimensions, or when the chosen
			// dimension count differs from the cached full count. For example, a model with 5
			// dimensions and 3 chosen gives 3 != 5 and fails. With no dimensions chosen, 0 != 5
			// fails as well, so partial mode needs every dimension whenever the model has any.
			if (((bol||b1)&&set==null)||(ids.size()!=(set==null?0:set.size()))){
                this.getView().showTipNotification(
                        ResManager.loadKDString("由于业务关联关系，请全选维度列表！", "BcmModelCopyAndTransferPlugin_2", FI_BCM_FORMPLUGIN,
                                new Object[0]));
				return true;
			}
		}
		// Templates also need every linked business rule, but only when some rules are chosen. A
		// null ruleSet skips this check.
		if (bol){
			String ruleIds = getPageCache().get(RULE_IDS_KYE);
			if (ruleIds!=null&&StringUtils.isNotEmpty(ruleIds)){
				List<Long> ids =  (List<Long>) ObjectSerialUtil.deSerializedBytes(ruleIds);
                if (ruleSet != null && (ids.size() != ruleSet.size())) {
                    this.getView().showTipNotification(ResManager.loadKDString("由于业务关联关系，请全选业务规则列表！",
                            "BcmModelCopyAndTransferPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
                    return true;
                }
			}
		}
		return false;
	}

	/**
	 * 操作之前进行必输验证
	 * @param sbl StringBuilder
	 * @return 验证结果
	 */
	private boolean validation(StringBuilder sbl){
		// Checks the required fields for the current mode in order and stops at the first failure,
		// appending one message. A return of true means the input is invalid.
		String value = this.getModel().getValue(MODEL_GROUP).toString();
		DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
		Boolean encryptExp=(Boolean)this.getModel().getValue(ENCRYPT_EXP);
		if (model == null) {
			sbl.append(ResManager.loadKDString("源体系不能为空!", "BcmModelCopyAndTransferPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
			return true;
		}
		// For local copy, the target code must be present, match REGEX and differ from the
		// source's shownumber, and the target name must be present.
		if (COPY_RADIO_VAL.equals(value)) {
			Object tgModel = this.getModel().getValue(TG_MODEL);
			String tgmodelname = ((OrmLocaleValue) this.getModel().getValue("tgmodelname")).getLocaleValue();
			if (tgModel==null||StringUtils.isEmpty(tgModel.toString())){
				sbl.append(ResManager.loadKDString("目标体系不能为空！", "BcmModelCopyAndTransferPlugin_5", FI_BCM_FORMPLUGIN,new Object[0]));
				return true;
			}
			// 目标体系编码不能包含特殊字符
			String str=tgModel.toString();
			Pattern pattern = Pattern.compile(REGEX);
			Matcher matcher = pattern.matcher(str);
			if (!matcher.matches()){
				sbl.append(ResManager.loadKDString("目标体系编码不可包含数字，字母和下划线以外的字符！", "BcmModelCopyAndTransferPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			// 目标体系名称不能为空
			if (StringUtils.isEmpty(tgmodelname)){
				sbl.append(ResManager.loadKDString("目标体系名不能为空！", "BcmModelCopyAndTransferPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			String modelNumber = model.getString("shownumber");
			String tgModelNumber = this.getModel().getValue(TG_MODEL).toString();
			if (tgModelNumber.equals(modelNumber)) {
				sbl.append(ResManager.loadKDString("目标体系与原体系编码不能相同，请修改后再次执行！", "BcmModelCopyAndTransferPlugin_16", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
		}else if (EXPORT_RADIO_VAL.equals(value)){
			// An export without encryption needs nothing beyond the source model.
			if (!encryptExp){
				return false;
			}
			String secretKey=(String)this.getModel().getValue(SECRET_KEY);
			if (StringUtils.isEmpty(secretKey)){
                sbl.append(ResManager.loadKDString("加密导出时，密码不能为空。", "BcmModelCopyAndTransferPlugin_18",
                        FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			// Key rules: exactly 6 characters, including at least one letter and one digit.
			// "abc123" passes, "abcdef" fails the digit check and "ab12" fails the length check.
			if (secretKey.length()!=6){
                sbl.append(ResManager.loadKDString("加密密码必须是6位数，请修改后重新操作。",
                        "BcmModelCopyAndTransferPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			Pattern pattern_z = Pattern.compile(REGEX_PASS_Z);
			Pattern pattern_s = Pattern.compile(REGEX_PASS_S);
			Matcher matcher_z = pattern_z.matcher(secretKey);
			Matcher matcher_s = pattern_s.matcher(secretKey);
			if (!(matcher_z.matches()&&matcher_s.matches())){
                sbl.append(ResManager.loadKDString("加密密码必须包含数字和字母。", "BcmModelCopyAndTransferPlugin_19",
                        FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
		} else {
			// Remote copy (any other group value): the target code, target name, address, data
			// center, mobile number and password must all be non-empty, checked in that order.
			Object targetmodel = this.getModel().getValue(TG_MODEL);
			String targetmodelname = ((OrmLocaleValue) this.getModel().getValue("tgmodelname")).getLocaleValue();
			Object domainurl = this.getModel().getValue(DOMAIN_URL);
			Object loginmobile = this.getModel().getValue("loginmobile");
			Object accountid = this.getModel().getValue(ACCOUNT_ID);
			Object password = this.getModel().getValue("password");
			if (targetmodel==null||StringUtils.isEmpty(targetmodel.toString())){
				sbl.append(ResManager.loadKDString("目标环境体系不能为空！", "BcmModelCopyAndTransferPlugin_8", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			if (StringUtils.isEmpty(targetmodelname)){
				sbl.append(ResManager.loadKDString("目标环境体系名称不能为空！", "BcmModelCopyAndTransferPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			if (domainurl==null||StringUtils.isEmpty(domainurl.toString())){
				sbl.append(ResManager.loadKDString("目标环境地址不能为空！", "BcmModelCopyAndTransferPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			if (accountid==null||StringUtils.isEmpty(accountid.toString())){
				sbl.append(ResManager.loadKDString("数据中心不能为空！", "BcmModelCopyAndTransferPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			if (loginmobile==null||StringUtils.isEmpty(loginmobile.toString())){
				sbl.append(ResManager.loadKDString("远程登录手机号不能为空！", "BcmModelCopyAndTransferPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
			if (password==null||StringUtils.isEmpty(password.toString())){
                sbl.append(ResManager.loadKDString("远程登录密码不能为空！", "BcmModelCopyAndTransferPlugin_21",
                        FI_BCM_FORMPLUGIN, new Object[0]));
				return true;
			}
		}
		return false;
	}

	/**
	 * 根据网址填写数据中心控件值
	 *
	 * @param domainUrl 网址
	 */
	private void setDataCenterValue(String domainUrl) {
		try {
			List<ComboItem> comboItems = new ArrayList<>(16);
			// Each pair from the target site becomes a combo item, with p1 as its value and p2 as
			// its caption.
			List<Pair<String, String>> pairs = ModelTransferHelper.listSiteAccounts(domainUrl);
			for (Pair<String, String> pair : pairs) {
				ComboItem comboItem = new ComboItem();
				comboItem.setCaption(new LocaleString(pair.p2));
				comboItem.setValue(pair.p1);
				comboItems.add(comboItem);
			}
			ComboEdit comboEdit = this.getControl(ACCOUNT_ID);
			comboEdit.setComboItems(comboItems);
		} catch (Exception e) {
			this.getView().showTipNotification(ResManager.loadKDString("数据中心获取失败，请检查目标环境地址是否正确。", "BcmModelCopyAndTransferPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
		}
	}

	/**
	 * 设置默认值
	 */
	private void setDefault() {
		// Defaults: local copy, data box checked and whole-model mode.
		this.getModel().setValue(MODEL_GROUP, "1");
		this.getModel().setValue(IS_DATA_BOX, true);
		this.getModel().setValue(TYPE_RADIO_GROUP, "4");
	}

	/**
	 * 控件值变化
	 *
	 * @param e PropertyChangedArgs
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyVal = e.getProperty().getName();
		switch (propertyVal) {
			// Choosing a new source model (triggered by the name field) rebuilds every list and
			// clears all selections and checkboxes.
			case MODEL_NAME:
				DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL);
				builderMul(model);
				break;
			case DOMAIN_URL:
				String domainUrl = this.getModel().getValue(DOMAIN_URL).toString();
				setDataCenterValue(domainUrl);
				break;
			// Changing the business rules forces the dimension list back to complete whenever its
			// count differs from the cached one.
			case BUSINESS_MUL:
				linkDimensionMul(DIMENSION_MUL,MODEL_IDS_KYE);
				break;
			// Changing any template list forces both the dimension list and the business rule list
			// back to complete.
			case RECONCILE_MUL:
			case REPORT_FORM_MUL:
			case INVELIM_MUL:
				linkDimensionMul(DIMENSION_MUL,MODEL_IDS_KYE);
				linkDimensionMul(BUSINESS_MUL,RULE_IDS_KYE);
				break;
			// There is no break here. After the encryptexp visibility is set, control falls into
			// the ENCRYPT_EXP case, so the secret key's visibility and required flag follow the
			// current encryptexp value.
			case MODEL_GROUP:
				setVisibleofEncryptexp();
			case ENCRYPT_EXP:
				Boolean value = (Boolean) this.getModel().getValue(ENCRYPT_EXP);
				// secretkey is visible and required only while encryptexp is checked.
				getView().setVisible(value,new String[]{SECRET_KEY});
				if (value){
					FieldEdit secretKey = getView().getControl(SECRET_KEY);
					secretKey.setMustInput(true);
				}else{
					FieldEdit secretKey = getView().getControl(SECRET_KEY);
					secretKey.setMustInput(false);
				}
				break;
			default:
				break;
		}
		// Checking or unchecking any bcm_ box also forces the dimension list back to complete.
		if (propertyVal.startsWith(PREFIX))
			linkDimensionMul(DIMENSION_MUL,MODEL_IDS_KYE);
	}

	/**
	 * 构造模型下维度列表、各类型方案列表
	 *
	 * @param model 模型信息
	 */
	private void builderMul(DynamicObject model) {
		// With no model selected, the lists stay as they are.
		if (model == null)
			return;
		// The old cached id lists are dropped first, so a previous model's ids are never compared
		// with new selections. The dimension and business rule loaders below write fresh lists.
		String modelIds = getPageCache().get(MODEL_IDS_KYE);
		if (StringUtils.isNotEmpty(modelIds)){
			getPageCache().remove(MODEL_IDS_KYE);
		}
		String ruleIds = getPageCache().get(RULE_IDS_KYE);
		if (StringUtils.isNotEmpty(ruleIds)){
			getPageCache().remove(RULE_IDS_KYE);
		}
		Long modelId = model.getLong("id");
		// Values and checkboxes are cleared before the combo items are replaced.
		clearMulVal();
		clearCheckVal();
		setDimensionComboItem(modelId);
		setReconcileComboItem(modelId);
		setInvelimComboItem(modelId);
		setReportFormComboItem(modelId);
		setBusRuleComboItem(modelId);
	}
	/**
	 * 判断关联维度、业务规则筛选框填值  是否符合联动要求
	 *
	 */
	private void linkDimensionMul( String mul,String cacheKey) {
		// Compares the number of ids chosen in the given multi-select with the cached full list
		// and, on any difference, selects the whole list. For example, with a cache of [11, 12,
		// 13] and a value of ",11,", one id is chosen, 1 != 3, and the value becomes ",11,12,13,".
		// Only counts are compared, and nothing happens when no list is cached.
		Object value=this.getModel().getValue(mul);
		List<String> list=new ArrayList<>();
		if (value != null) {
			list= Arrays.stream(value.toString().split(",")).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
		}
		String s = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(s))return;
		List<Long> idSet = (List<Long>) ObjectSerialUtil.deSerializedBytes(s);
		if (list.size()!=idSet.size()){
			// The leading comma matches the format that parseListToSet and this method split on.
			StringBuilder sb=new StringBuilder(",");
			idSet.forEach(key->sb.append(key).append(','));
			this.getModel().setValue( mul,sb.toString());
		}
	}
	/**
	 * 清空mul类数据
	 */
	private void clearMulVal(){
		// Resets all five multi-selects. The combo item lists are rebuilt afterwards by the
		// loaders in builderMul.
		Arrays.asList(BUSINESS_MUL, REPORT_FORM_MUL, INVELIM_MUL, RECONCILE_MUL, DIMENSION_MUL).forEach(
				mul -> this.getModel().setValue(mul, null));
	}

	/**
	 * 清空复选框
	 */
	@SuppressWarnings("unchecked")
	private void clearCheckVal() {
		// Unchecks every bcm_ checkbox field, which is the same set that getSingleSelVal reads.
		Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
		allFields.forEach((key, prop) -> {
			if (key.startsWith(PREFIX)) {
				this.getModel().setValue(key, false);
			}
		});
	}

	/**
	 * 设置维度值
	 *
	 * @param modelId 体系id
	 */
	private void setDimensionComboItem(Long modelId) {
		// Dimensions are ordered by dseq. Their full id list is cached under MODEL_IDS_KYE for the
		// completeness checks.
		String selectFields = "id,name,number,shortnumber,membermodel,issysdimension,dseq";
		QFilter fmodelId = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelId};
		String orderBys = "dseq";
		DynamicObjectCollection bcmDimension = QueryServiceHelper.query("bcm_dimension",
				selectFields, filters, orderBys);
		List<Long> idSet = new ArrayList<>(16);
		bcmDimension.forEach(dy -> idSet.add(dy.getLong("id")));
		getPageCache().put(MODEL_IDS_KYE, ObjectSerialUtil.toByteSerialized(idSet));
		setMulCombo(bcmDimension,DIMENSION_MUL);
	}
	/**
	 * 设置对账方案
	 *
	 * @param modelId 体系id
	 */
	private void setReconcileComboItem(Long modelId) {
		// Lists every reconciliation scheme of the model. No id list is cached for it.
		String selectFields = "id,name,number";
		QFilter fmodelId = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelId};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checktmpl", selectFields, filters);
		setMulCombo(dynamicObjects,RECONCILE_MUL);
	}
	/**
	 * 设置投资消元方案
	 *
	 * @param modelId 体系id
	 */
	private void setInvelimComboItem(Long modelId) {
		// Elimination templates select billno instead of number, but only id and name reach the
		// combo.
		String selectFields = "id,name,billno";
		QFilter fmodelId = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelId};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_invelimtemplate", selectFields, filters);
		setMulCombo(dynamicObjects,INVELIM_MUL);
	}

	/**
	 * 设置个别报表
	 *
	 * @param modelId 体系id
	 */
	private void setReportFormComboItem(Long modelId) {
		String selectFields = "id,name,number";
		QFilter fmodelId = new QFilter("model", "=", modelId);
		// Only templates with templatetype "0" are listed.
		QFilter ftemplatetype = new QFilter("templatetype", "=",
				"0");
		QFilter[] filters = {fmodelId, ftemplatetype};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_templateentity", selectFields, filters);
		setMulCombo(dynamicObjects,REPORT_FORM_MUL);
	}

	/**
	 * 设置业务规则
	 *
	 * @param modelId 体系id
	 */
	private void setBusRuleComboItem(Long modelId) {
		// 根据模型
		String selectFields = "bizrule";
		// Business rules are limited to those referenced by this model's bcm_bizrulealloprocess
		// rows. Their id, number and name are then loaded from bcm_bizruleentity, and the
		// resulting ids are cached under RULE_IDS_KYE.
		QFilter fmodelId = new QFilter("model", "=", modelId);
		QFilter[] filters = {fmodelId};
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_bizrulealloprocess", selectFields,
				filters);
		Set<Long> idSet = new HashSet<>();
		// 业务规则 id
		dynamicObjects.forEach(dy -> idSet.add(dy.getLong("bizrule")));

		fmodelId.and(new QFilter("id", "in", idSet));
		DynamicObjectCollection ruleDatas = QueryServiceHelper.query("bcm_bizruleentity", "id,number,name", fmodelId.toArray());
        List<Long> list = new ArrayList<>(16);
		ruleDatas.forEach(dy->list.add(dy.getLong("id")));
		getPageCache().put(RULE_IDS_KYE,ObjectSerialUtil.toByteSerialized(list));
		setMulCombo(ruleDatas, BUSINESS_MUL);
	}

	/**
	 * 根据集合给复选框赋值
	 *
	 * @param bcmDimension 维度合集
	 * @param control      控件名称
	 */
	private void setMulCombo(DynamicObjectCollection bcmDimension, String control) {
		// The selection is cleared before the items are replaced, so no value points at an item
		// that is gone.
		this.getModel().setValue(control, null);
		List<ComboItem> comboItems = new ArrayList<>(16);
		MulComboEdit comboEdit = this.getControl(control);
		// Null or empty input leaves an empty item list.
		if (bcmDimension == null || bcmDimension.isEmpty()) {
			comboEdit.setComboItems(comboItems);
			return;
		}
		for (DynamicObject dynamicObject : bcmDimension) {
			// Each row's id becomes the item value and its name the caption, which is why the
			// selected values are id strings.
			String number = dynamicObject.getString("id");
			String name = dynamicObject.getString("name");
			ComboItem comboItem = new ComboItem();
			comboItem.setCaption(new LocaleString(name));
			comboItem.setValue(number);
			comboItems.add(comboItem);
		}
		comboEdit.setComboItems(comboItems);
	}

	/**
	 * 注册事件的回调方法
	 *
	 * @param mbce MessageBoxClosedEvent
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String value = this.getModel().getValue(MODEL_GROUP).toString();
		String callBackId = mbce.getCallBackId();
		// Only the overwrite prompt answered with Yes continues. Any other answer or callback id
		// does nothing.
		if ("bcmModelCopyAndTransfer".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
			String tgModelNumber = this.getModel().getValue(TG_MODEL).toString();
			// Overwriting requires a model permission entry for the current user on the existing
			// target.
			if (!isHaveDeletePerm(tgModelNumber)){
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString(
                                "当前用户没有原体系 %s 的管理权，无法覆盖，请联系管理员处理！",
                                "BcmModelCopyAndTransferPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]),
                        tgModelNumber));
				return;
			}
			// The existing target is force-deleted first. If that fails, its message is shown and
			// the copy does not start.
			Map<String, String> resultMap=deleteModel();
			String result = resultMap.get("result");
			if ("fail".equals(result)){
				this.getView().showTipNotification(resultMap.get("msg"));
				return;
			}
			modelCopyAndTransfer(value);
		}
	}

	private void modelCopyAndTransfer(String value) {
		// The selections are collected again here because this method is also reached from
		// confirmCallBack, which has no ids of its own.
		Map<String, Set<Long>> ids = new HashMap<>(16);
		getMulboxVal(ids);
		getSingleSelVal(ids);
		// 源体系
		DynamicObject dynamic = (DynamicObject) this.getModel().getValue(MODEL);
		Boolean isSecret=(Boolean) this.getModel().getValue("encryptexp");
		// The key is sent only when encrypted export is checked; otherwise an empty string is
		// sent.
		String secretkey=isSecret ?(String) this.getModel().getValue("secretkey"):"";
		//过滤方案号码
		Object filter_entity = this.getModel().getValue(FILTER_ENTITY);
		// With no filter scheme selected, an empty number is passed.
		String filterEntityNum=filter_entity==null?"":filter_entity.toString();
		long modelId = dynamic.getLong("id");
		boolean bool = ALL_RADIO_VAL.equals(this.getModel().getValue(TYPE_RADIO_GROUP).toString());
		ProgressBar progressbarap = this.getControl(PROGRESSBARAP);
		switch (value) {
			case COPY_RADIO_VAL:
				// Each branch starts the bar at 0, shows it and disables OK and exit before the
				// job runs in the background. onProgress enables them again at 100 or -1.
				progressbarap.start();
				progressbarap.setPercent(0);
				this.getView().setVisible(Boolean.TRUE, new String[]{PROGRESSBARAP});
				this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_OK, BUTTON_EXIT});
				BatchProcessHelper.handleAsync(() -> copyModel(modelId, bool, ids,filterEntityNum));
				break;

			case TRANSFER_RADIO_VAL:
				progressbarap.start();
				progressbarap.setPercent(0);
				this.getView().setVisible(Boolean.TRUE, new String[]{PROGRESSBARAP});
				this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_OK, BUTTON_EXIT});
				BatchProcessHelper.handleAsync(() -> transferModel(modelId, bool, ids,filterEntityNum));
				break;

			case EXPORT_RADIO_VAL:
				progressbarap.start();
				progressbarap.setPercent(0);
				this.getView().setVisible(Boolean.TRUE, new String[]{PROGRESSBARAP});
				this.getView().setEnable(Boolean.FALSE, new String[]{BUTTON_OK, BUTTON_EXIT});
				BatchProcessHelper.handleAsync(() -> exportModel(modelId, bool, ids,secretkey,filterEntityNum));
				break;
			default:
				break;
		}

	}

	/**
	 * 根据编码删除体系
	 */
	private Map<String, String> deleteModel() {
		Map<String,String> resultMap=new HashMap<>();
		// Uses the code cached at OK time and removes it, so each confirmation consumes it once.
		String tgModelNumber=getPageCache().get(TG_MODEL_NUMBER);
		getPageCache().remove(TG_MODEL_NUMBER);
		DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id",
				new QFilter("shownumber", "=", tgModelNumber).toArray());
		Set<Long> idSet = new HashSet<>(16);
		idSet.add(modelDy.getLong("id"));
		OperateOption op = OperateOption.create();
		String appId = this.getView().getFormShowParameter().getAppId();
		op.setVariableValue("appnumber", appId);
		// Runs the modelforcedel operation with the app id set as appnumber. An empty result
		// message counts as success.
		OperationResult executeOperate = OperationServiceHelper.executeOperate("modelforcedel", "bcm_model",
				idSet.toArray(), op);
		if (executeOperate.getMessage() == null || executeOperate.getMessage().isEmpty()) {
			String number = this.getModel().getValue(TG_MODEL).toString();
			writeLog(ResManager.loadKDString("删除", "ModelDistributeListPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]),
					String.format(ResManager.loadKDString("%s，删除成功", "ModelDistributeListPlugin_26",
							FI_BCM_FORMPLUGIN, new Object[0]), number + " " + number));
			resultMap.put("result","success");
		} else {
			List<IOperateInfo> error = executeOperate.getAllErrorOrValidateInfo();
			// The first error or validation entry is preferred over the general message.
			String errorMeg = error.isEmpty() ? executeOperate.getMessage() : error.get(0).getMessage();
			resultMap.put("result","fail");
			resultMap.put("msg",errorMeg);
			String number = this.getModel().getValue(TG_MODEL).toString();
			writeLog(ResManager.loadKDString("删除", "ModelDistributeListPlugin_27", FI_BCM_FORMPLUGIN, new Object[0]),
					String.format(ResManager.loadKDString("%s，删除成功", "ModelDistributeListPlugin_26",
							FI_BCM_FORMPLUGIN, new Object[0]), number + " " + number));
		}
		return resultMap;
	}

	/**
	 * 是否拥有对当前体系的删除权限
	 *
	 * @param tgModelNumber 体系编码
	 * @return 是否拥有权限
	 */
	private boolean isHaveDeletePerm(String tgModelNumber){
		// True when a bcm_modelperm row for the target model has the current user among its entry
		// users. Otherwise false.
		DynamicObject modelDy = QueryServiceHelper.queryOne("bcm_model", "id",
				new QFilter("shownumber", "=", tgModelNumber).toArray());
		QFilter qfmodel=new QFilter("model", "=", modelDy.get("id"));
		QFilter qfuser=new QFilter("modelpermentry.eusers","=", Long.valueOf(RequestContext.get().getUserId()));
		DynamicObject doc = QueryServiceHelper.queryOne("bcm_modelperm", "modelpermentry.id", new QFilter[]{qfmodel, qfuser});
		if (doc!=null) return true;
		return false;
	}
	@SuppressWarnings("all")
	private void setVisibleofEncryptexp(){
		// The encryption toggle is shown only in export mode. Leaving export hides both the toggle
		// and the key.
		String  value = (String)this.getModel().getValue(MODEL_GROUP);
		if (EXPORT_RADIO_VAL.equals(value)){
			this.getView().setVisible(true,new String[]{"encryptexp"});
		}else{
			this.getView().setVisible(false,new String[]{"encryptexp","secretkey"});
		}
	}

	private void bindDataOfFilterentity(){
		// Lists every filter scheme, using its number as the value and its name as the caption.
		// When there are none, the combo items are left untouched.
		DynamicObject[] filerMetas = BusinessDataServiceHelper.load("bcm_modelfiltermetaname", "id,number,name", null);
		if (filerMetas==null||filerMetas.length==0)return;
		ComboEdit comboEdit = this.getControl(FILTER_ENTITY);
		List<ComboItem> items =new ArrayList<>();
		Arrays.stream(filerMetas).forEach(n->items.add(new ComboItem(new LocaleString(n.getString("name")), n.getString("number"))));
		comboEdit.setComboItems(items);
	}
}
