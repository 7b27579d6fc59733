/*
 * Edit form for one scheme catalog entry, opened from a parent form. In add-new status it copies
 * "model" and "parent" from the custom parameters into the record and marks the data unchanged. In
 * edit status it locks the number field once data is loaded. After a save succeeds, it passes the
 * saved primary keys back to the parent, closes itself and writes an application log tied to the
 * record's model.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * module :数据集成--集成方案--方案目录
 * @Description 负责 方案目录 新增 编辑功能
 */
@Deprecated
public class SchemeCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog{


	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 1.新增时带入体系和上级目录
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		if(OperationStatus.ADDNEW.equals(status)) {
			Map<String,Object> map = this.getView().getFormShowParameter().getCustomParams();
			this.getModel().setValue("model", map.get("model"));
			this.getModel().setValue("parent", map.get("parent"));
		}else if(OperationStatus.EDIT.equals(status)) {
			
		}
		// The prefilled model and parent are marked as unchanged, so that they do not count as
		// user edits on the new record.
		this.getModel().setDataChanged(false);
		
	}
	/**
	 * 2.保存返回父页面，回写数据id
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Results go back to the parent only for Save operations whose validation passed. Other
		// operations and failed saves leave the form open.
		if(e.getSource() instanceof Save && isSuccess) {//保存成功后回传并记录日志
			this.getView().returnDataToParent(ids);
			getView().close();
			// The number is read after close() from this form's model to build the log
			// description.
			writeLog(ResManager.loadKDString("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", new Object[0]),
					String.format(ResManager.loadKDString("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin", new Object[0]),
							getModel().getValue("number")));
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		if(OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
			// The number cannot be changed once the entry exists. It stays editable only when
			// adding.
			this.getView().setEnable(false, "number");
		}
	}

	@Override
	public String getBizEntityNumber() {
		return this.getModel().getDataEntityType().getName();
	}

	@Override
	public String getBizAppId() {
		return this.getView().getFormShowParameter().getAppId();
	}

	@Override
	public void writeLog(String opName, String opDescriotion) {
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// The log is attributed to the record's model id. This needs "model" to be set, since the
		// value is cast to DynamicObject and read without a null check.
		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion,
				((DynamicObject) this.getModel().getValue("model")).getLong("id"), getBizEntityNumber());
		logService.addLog(logInfo);
	}
}
