/*
 * Function-permission form plugin that supplies an entity name and the cm and rpt applications to
 * the common function-permission logic.
 */
package kd.fi.bcm.formplugin.disclosure.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.RowClickEvent;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.perm.CommonFunPermPlugin;

/**
 * 信披功能权限表单插件
 */
public class FidmFunPermPlugin extends CommonFunPermPlugin {

    @Override
    protected String getEntityName() {
        return "DIM_DM_MODEL";
    }

    @Override
    protected List<String> getAppIds() {
        String cm = AppMetadataCache.getAppInfo("cm").getId();
        String rpt = AppMetadataCache.getAppInfo("rpt").getId();
        ArrayList<String> appIds = new ArrayList<>();
        appIds.add(cm);
        appIds.add(rpt);
        return appIds;
    }

    /**
     * The argument is compared with the cm application's id. An equal value returns the cm app
     * number; any other value returns the rpt app number.
     */
    @Override
    protected String getAppIdByAppNum(String appNum) {
        String appId = ApplicationTypeEnum.CM.appnum;
        String cmNum = AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.appnum).getId();
        if (!cmNum.equals(appNum)) {
            appId = ApplicationTypeEnum.RPT.appnum;
        }
        return appId;
    }

    /**
     * Re-enables btn_addnode, btn_delnode and delete_org after the base row-click handling.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode", "delete_org"});
    }

}
