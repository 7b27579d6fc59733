/*
 * Extends the single-member picker to tune its controls for particular parent forms and to check
 * the selected tree row before returning it. On creation it hides the datasource control under a
 * bcm_invelimtemplate parent unless audit-trail members are picked, and enables cslscheme only for
 * three parent forms. On confirm, no selection just closes the view. Otherwise, unless the parent
 * is fidm_disc_variable, non-leaf rows face parent-specific rules, leaf rows are checked for
 * shared and calculated members, and audit-trail picks need datasource 3 before the base class
 * returns the choice.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.SingleMemberF7Plugin;

public class SingleMemberf74RatePlugin extends SingleMemberF7Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String memberModel = (String) this.getFormCustomParam("entity");
        if ("bcm_invelimtemplate".equals(getView().getParentView().getEntityId()) && !"bcm_audittrialmembertree".equals(memberModel)) {
            getView().setVisible(false, "datasource");
        }
        // Disabling first and re-enabling only for the listed parents leaves cslscheme disabled
        // under every other parent.
        getView().setEnable(false, "cslscheme");
        if ("bcm_memberdefaultval".equals(getView().getFormShowParameter().getParentFormId())
        		|| "fidm_disc_variable".equals(getView().getFormShowParameter().getParentFormId())
        		|| "bcm_dataperm_report".equals(getView().getFormShowParameter().getParentFormId())) {
            getView().setEnable(true, "cslscheme");
        }
    }

    @Override
    protected void exitAndReturn(IDataModel iDataModel) {
        int row = iDataModel.getEntryCurrentRowIndex("treeentryentity");
        DynamicObject selectedRow = iDataModel.getEntryRowEntity("treeentryentity", row);
        if (null == selectedRow) {
            getView().close();
        } else {
            boolean isLeaf = selectedRow.getBoolean("isleaf");
            String memberModel = (String) this.getFormCustomParam("entity");
            // Under a fidm_disc_variable parent all checks are skipped, so leaf and non-leaf rows
            // alike are returned.
            if (!"fidm_disc_variable".equals(getView().getFormShowParameter().getParentFormId())) {
                if (!isLeaf) {
                	// A non-leaf row under bcm_memberdefaultval is rejected only when the parent's
                	// cached menu is bcm_adjustoffset_entry and the member model is not the entity
                	// tree; any parent other than those handled here and bcm_dataperm_report also
                	// rejects it.
                	if ("bcm_memberdefaultval".equals(getView().getFormShowParameter().getParentFormId())) {
                		 String menu = getView().getParentView().getPageCache().get("menu");
                		 if ("bcm_adjustoffset_entry".equals(menu) && !"bcm_entitymembertree".equals(memberModel)) {
                			 throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin"));
                		 }
                	} else if ("bcm_invchangecase".equals(getView().getParentView().getFormShowParameter().getFormId())) {
                		Map<String, Object> customParam = (Map<String, Object>)getView().getFormShowParameter().getCustomParam("customData");
                	    Integer dimsize = (Integer) customParam.get("dimsize");
                        Integer col = (Integer) customParam.get("col");
                		// For bcm_invchangecase, col 1 with dimsize 3 rejects the row, while col 3
                		// with dimsize 3 allows it unless the account tree is used.
                		if ((col != null && dimsize != null && col < dimsize) || "bcm_accountmembertree".equals(memberModel)) {
	                		throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin"));
	                	}
                		
                	} else if (!"bcm_dataperm_report".equals(getView().getFormShowParameter().getParentFormId())) {
                		//数据权限报表
                		throw new KDBizException(ResManager.loadKDString("请选择明细节点。", "SingleMemberf74RatePlugin_0", "fi-bcm-formplugin"));
                	}
                } else {
                    // The member record is loaded by the row's memberid from the entity named in
                    // the "entity" parameter.
                    DynamicObject source = BusinessDataServiceHelper.loadSingle(memberModel, "copyfrom.id, copyfrom.isleaf,iscaltype", new QFBuilder("id", "=", selectedRow.getLong("memberid")).toArray());
                    // A nonzero copyfrom id marks a shared member; it is refused when its storage
                    // member is not a leaf, and a missing record skips this check.
                    if(source != null && source.getLong("copyfrom.id") != 0L && !source.getBoolean("copyfrom.isleaf")) {
                        throw new KDBizException(ResManager.loadKDString("该成员是共享成员，其存储型成员为非明细成员，不能选择。", "SingleMemberf74RatePlugin_1", "fi-bcm-formplugin"));
                    }

                    if("bcm_accountmembertree".equals(memberModel) && source != null && source.getBoolean("iscaltype")){
                        throw new KDBizException(ResManager.loadKDString("不能选择计算类科目", "SingleMemberf74RatePlugin_2", "fi-bcm-formplugin"));
                    }
                }

                // This audit-trail check runs for leaf and non-leaf rows alike, after the rules
                // above.
                if ("bcm_invelimtemplate".equals(getView().getParentView().getEntityId()) && "bcm_audittrialmembertree".equals(memberModel) && !"3".equals(selectedRow.getString("datasource"))) {
                	 throw new KDBizException(ResManager.loadKDString("只能选择数据来源是分录调整的审计线索。", "SingleMemberf74RatePlugin_3", "fi-bcm-formplugin"));
                }
            }
            super.exitAndReturn(iDataModel);
        }
    }
}
