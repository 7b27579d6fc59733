/*
 * Role edit form that writes an operation log after enable, disable and save, each with a success
 * or failure message; a successful save also calls writePermLogs first. The log subject is the
 * role's number and name, joined as "number name,".
 */
package kd.fi.bcm.formplugin.perm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class RoleEditPlugin extends CommonRoleEditPlugin   {


	
 private static final String NUMBER = "number";
 private static final String NAME = "name";
 private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

	@Override
	protected String getPageNumber() {
		return "bcm_perm_role";
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Without an operation result, the operation is logged as failed.
		Boolean success = Boolean.FALSE;
		OperationResult operationResult = e.getOperationResult();
		if(e.getOperationResult()!=null){
			success= operationResult.isSuccess();
		}
		Object number  = getModel().getDataEntity().get(RoleEditPlugin.NUMBER);
		Object name  = getModel().getDataEntity().get(RoleEditPlugin.NAME);
		// For example, number R01 and name Admin give "R01 Admin,", which fills the %s of each
		// message; a missing value prints as null.
		String remark = (number+" "+ name + ",");
		// Operation keys are compared ignoring case, and any other key writes no log.
		if ("enable".equalsIgnoreCase(e.getOperateKey())) {
			if (success) {
				writeLog(ResManager.loadKDString("启用","RoleEditPlugin_0",FI_BCM_FORMPLUGIN,new Object[0]), String.format(ResManager.loadKDString( "%s启用成功。",  "RoleEditPlugin_1",   FI_BCM_FORMPLUGIN, new Object[0]), remark));

			} else {
				writeLog(ResManager.loadKDString("启用","RoleEditPlugin_0",FI_BCM_FORMPLUGIN,new Object[0]),String.format(ResManager.loadKDString("%s启用失败。",  "RoleEditPlugin_2",FI_BCM_FORMPLUGIN,new Object[0]),remark));
			}
		}

		if ("disable".equalsIgnoreCase(e.getOperateKey())) {
			if (success) {
				writeLog(ResManager.loadKDString("禁用", "RoleEditPlugin_3",FI_BCM_FORMPLUGIN, new Object[0]), String.format(ResManager.loadKDString("%s禁用成功。", "RoleEditPlugin_4",FI_BCM_FORMPLUGIN,new Object[0]),remark));
			} else {
				writeLog(ResManager.loadKDString("禁用", "RoleEditPlugin_3",FI_BCM_FORMPLUGIN,new Object[0]), String.format(ResManager.loadKDString("%s禁用失败。", "RoleEditPlugin_5",FI_BCM_FORMPLUGIN,new Object[0]),remark));
			}
		}

		if ("save".equalsIgnoreCase(e.getOperateKey())) {
			if (success) {
				// Permission logs are written only on success, ahead of the save log entry.
				writePermLogs();
				writeLog(ResManager.loadKDString("保存", "RoleEditPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]),String.format(ResManager.loadKDString("%s保存成功。", "RoleEditPlugin_7",FI_BCM_FORMPLUGIN,new Object[0]),remark));
			} else {
				writeLog(ResManager.loadKDString("保存", "RoleEditPlugin_6",FI_BCM_FORMPLUGIN,new Object[0]), String.format(ResManager.loadKDString("%s保存失败！", "RoleEditPlugin_8",FI_BCM_FORMPLUGIN,new Object[0]),remark));
			}
		}
	}


}
