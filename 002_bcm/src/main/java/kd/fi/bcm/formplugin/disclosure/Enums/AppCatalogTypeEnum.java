/*
 * Maps an app id to a catalog type. "far" gives FAR_CATALOG with type "2". Any other id, null
 * included, falls back to FIDM_CATALOG with type "1".
 */
package kd.fi.bcm.formplugin.disclosure.Enums;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

public enum AppCatalogTypeEnum {
    
    FIDM_CATALOG(new MultiLangEnumBridge("披露报告","AppCatalogTypeEnum_1","fi-bcm-business"), "1","fidm"),
    FAR_CATALOG(new MultiLangEnumBridge("绩效分析","AppCatalogTypeEnum_2","fi-bcm-business"), "2","far");
    private final String type;
    private final MultiLangEnumBridge bridge;
    private final String appId;
    
    AppCatalogTypeEnum(MultiLangEnumBridge bridge, String type,String appId) {
        this.type = type;
        this.bridge = bridge;
        this.appId = appId;
    }
    
    public String getName() {
        // The display name is loaded through the bridge on each call rather than stored.
        return this.bridge.loadKDString();
    }
    
    public String getType() {
        return type;
    }
    
    public String getAppId() {
        return appId;
    }
    
    /**
     * Returns a filter on the catalogtype field; for example, "far" yields catalogtype = "2" and
     * "fidm" yields catalogtype = "1".
     */
    public static QFilter getCatalogTypeQfByAppId(String appId){
        if("far".equals(appId)){
            return new QFilter("catalogtype", "=",FAR_CATALOG.getType());
        }
        return new QFilter("catalogtype", "=",FIDM_CATALOG.getType());
    }
    
    /**
     * Uses the same fallback as the filter method, so both agree for any app id.
     */
    public static AppCatalogTypeEnum getCatalogByAppId(String appId){
        if("far".equals(appId)){
            return FAR_CATALOG;
        }
        return FIDM_CATALOG;
    }
}
