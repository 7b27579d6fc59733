/*
 * Edit-form logic for one chapter record in fidm_chapter. When the form opens, it fills model and
 * template from the custom parameters and limits the permission-class picker to the model. On
 * Save, it checks the number, and a record not opened in EDIT status gets the next sequence. After
 * a successful save it writes the permission-class assignment, returns the record id to the parent
 * view and closes the form. The sequence and duplicate lookups both scope chapters by model plus
 * template, and a missing id is matched as 0.
 */
package kd.fi.bcm.formplugin.disclosure.chapter;

import java.util.EventObject;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 报告章节基础数据编辑类
 *
 */
public class ChapterPlugin extends AbstractBaseBasicPlugIn {

	private static final String PARAM_GROUPID = "KEY_GROUP_ID";
	private static final String MODEL = "model";
	private static final String TEMPLATE = "template";
	private static final String GROUP = "group";
	private static final String SEQUENCE = "sequence";
	private static final String PERMCLASS="permclass";
	private static final String FIDMMODEL="fidmmodel";
	
	
	@Override
	public void registerListener(EventObject e) {
		// The model parameter comes first; if it is absent, the model already bound on the form is
		// used, and if neither exists the picker stays unfiltered.
		Long modelId = this.getParamModelId();
		// 未传入模型参数时取界面上的模型
		if(modelId == null && getModel().getValue("model") instanceof DynamicObject) {
			modelId = ((DynamicObject)getModel().getValue("model")).getLong("id");
		}
		// 根据模型设置权限分配规则的过滤
		if(Objects.nonNull(modelId)) {
			// FIDMMODEL is passed to the helper here and again in savePermClass, so filtering and
			// saving use the same key.
			PermClassEntityHelper.setPermClassFilter((BasedataEdit)this.getControl(PERMCLASS),modelId,FIDMMODEL);
		}
	}
	
	/**
	 * 新建数据后执行
	 *
	 */
	@Override
	public void afterCreateNewData(EventObject e){
		super.afterCreateNewData(e);

		Long modelId = getParamModelId();
		Long templateId = (Long) getFormCustomParam("templateId");
		Long groupId = (Long) getFormCustomParam(PARAM_GROUPID);
		
		// 设置模型
		if(Objects.nonNull(modelId)) {
			this.setValue(MODEL, modelId);
		}
		
		// 设置模板
		if(Objects.nonNull(templateId)) {
			this.setValue(TEMPLATE, templateId);
		}
	}
	
	private Long getParamModelId() {
		Long modelId=null;
		Object temp=getFormCustomParam("KEY_MODEL_ID");
		// An Integer parameter is widened to long; any other non-null type fails the Long cast
		// below.
		if(temp instanceof Integer){
			modelId=(long)(Integer) temp;
		}else{
			modelId = (Long) temp;
		}
		
		return modelId;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
	}
	
	/**
	 * 操作后执行
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);

		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		if(e.getSource() instanceof Save && isSuccess) {//保存成功，保存档案权限
			savePermClass();
			// The parent view gets the saved record's id as return data before this form closes.
			getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
			getView().close();
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		
		if(args.getSource() instanceof Save){
			// 校验编码的合法性
			if(!this.validateNumber()) {
				args.setCancel(true);
				return;
			}
			
			// Anything not opened in EDIT status counts as new, so its sequence is computed at
			// save time from the current maximum.
			if(!OperationStatus.EDIT.equals(parameter.getStatus())) {
				beforeAdd();
			}
		}
	}
	
	private void beforeAdd(){
		// 重新计算最大序号
		Long modelId = getParamModelId();
		Long templateId = (Long) getFormCustomParam("templateId");
		Long groupId = (Long) getFormCustomParam(PARAM_GROUPID);

		int sequence = getCurNodeSequence(modelId, templateId, groupId);
		setValue("sequence", sequence);
	}
	
	private int getCurNodeSequence(Long modelId, Long templateId, Long groupId){

		// A null model or template id is matched as 0.
		QFilter filter = new QFilter(MODEL, "=", (Objects.nonNull(modelId) ? modelId : 0));
		filter.and(TEMPLATE, "=", (Objects.nonNull(templateId) ? templateId : 0));

		// Sorting by sequence descending with a limit of 1 fetches only the current maximum; for
		// example, a maximum of 7 gives 8, and no rows gives 1.
		DynamicObjectCollection list = QueryServiceHelper.query(this.getClass().getName(),
				"fidm_chapter", "sequence", new QFilter[] {filter}, "sequence desc",
				1);
		if (CollectionUtils.isEmpty(list)) {
			return 1;
		}
		DynamicObject maxSeqDynObj = list.iterator().next();
		return maxSeqDynObj.getInt("sequence") + 1;
	
	}
	
	/**
	 * 保存主实体档案权限分配
	 */
	private void savePermClass() {
		// TX.required joins the running transaction or starts one; a failure is shown to the user
		// and the transaction is marked for rollback rather than rethrown.
		try(TXHandle tx = TX.required()) {
			try {
				PermClassEntityHelper.savePermClass(getModel().getDataEntity(), FIDMMODEL);
			} catch (Exception ex) {
				this.getView().showErrorNotification(ex.getMessage());
				tx.markRollback();
			}
		}
	}
	
	/**
	 * 校验编码的合法性
	 */
	private boolean validateNumber() {
		String number = (String) this.getValue("number");
		if (StringUtils.isNotEmpty(number)) {
			// 限制编码包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符
			String regEx = "^(?!_)[-a-zA-Z0-9_.]+$";
			// The lookahead rejects a leading underscore, and the character class allows only
			// ASCII letters, digits, '-', '_' and '.'; for example, 'A-1.2' passes and '_A' fails.
			Pattern pattern = Pattern.compile(regEx);
			Matcher matcher = pattern.matcher(number);
			String showMsg = String.format(
					ResManager.loadKDString(
							"%s: “编码” 不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
							"ChapterPlugin_1", "fi-bcm-formplugin", new Object[0]),
					number);
			if (!matcher.matches()) {
				this.getView().showTipNotification(showMsg);
				return false;
			}
			// 不能以‘.’或‘-’开头，不能包含连续的‘.’
			if (number.contains("..") || number.startsWith(".") || number.startsWith("-")) {
				// The regex still accepts 'a..b', '.a' and '-a', so these are rejected here with
				// the same message.
				this.getView().showTipNotification(showMsg);
				return false;
			}

		}
		
		// An empty number skips the format checks but still goes through the duplicate check
		// below.
		Long pkId = null;
		if (this.getView().getFormShowParameter() instanceof BillShowParameter) {
			pkId = (Long) ((BillShowParameter) this.getView().getFormShowParameter()).getPkId();
		}
		Long modelId = (((DynamicObject) this.getValue("model")).getLong("id"));
		DynamicObject templateDyn = (DynamicObject) this.getValue("template");
		Long templateId = Objects.nonNull(templateDyn) ? (templateDyn.getLong("id")) : null;
		// fidm_chapter:过滤条件：模型、模板一致
		QFilter filter = new QFilter(MODEL, "=", (Objects.nonNull(modelId) ? modelId : 0));
		// Numbers must be unique per model and template; when a pk id is present it is excluded,
		// so re-saving a record does not count itself.
		filter.and(TEMPLATE, "=", (Objects.nonNull(templateId) ? templateId : 0));
		filter.and("number", "=", number);
		if (Objects.nonNull(pkId)) {
			filter.and("id", "!=", pkId);
		}
		DynamicObject countDyna = QueryServiceHelper.queryOne("fidm_chapter", "count(id) num", new QFilter[] { filter });
		// A count(id) query returns a single row, so its num is read directly.
		int count = countDyna.getInt("num");
		if (count > 0) {
			this.getView().showTipNotification(String
					.format(ResManager.loadKDString("%s: “编码” 已存在。", "ChapterPlugin_0", "fi-bcm-formplugin", new Object[0]), number));
			return false;
		}

		return true;
	}
}
