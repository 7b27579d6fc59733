/*
 * Defines the two catalog types, the report template catalog stored as "1" and the performance
 * analysis catalog stored as "2", and maps an app id to one of them either as an enum constant or
 * as a catalogtype query filter.
 */
package kd.fi.bcm.business.disclosure.enums;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * desc: 报告模板分类类型：1 报告模板分类 2 绩效分析分类
 *
 */
public enum DiscTemplateCatalogTypeEnum {

    TMPL_CATALOG(new MultiLangEnumBridge("报告模板分类", "DiscTemplateCatalogTypeEnum_1", "fi-bcm-business"), "1"),
    FAR_CATALOG(new MultiLangEnumBridge("绩效分析分类", "DiscTemplateCatalogTypeEnum_2", "fi-bcm-business"), "2");

    private final String type;

    private final MultiLangEnumBridge bridge;

    DiscTemplateCatalogTypeEnum(MultiLangEnumBridge bridge, String type) {
        this.type = type;
        this.bridge = bridge;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    /**
     * Reads the text through LanguageUtil, using the bridge's description, resource id and system
     * type, while getName loads it through the bridge itself.
     */
    public Object getLanguageName() {
        return LanguageUtil.getValue(bridge.getDescription(), bridge.getResourceID(), bridge.getSystemType());
    }

    public String getType() {
        return type;
    }

    /**
     * Only the app id "far" selects type "2". Every other id, null included, falls back to the
     * template catalog "1", since "far".equals(null) is false.
     */
    public static QFilter getCatalogTypeQfByAppId(String appId) {
        if ("far".equals(appId)) {
            return new QFilter("catalogtype", "=", FAR_CATALOG.getType());
        }
        return new QFilter("catalogtype", "=", TMPL_CATALOG.getType());
    }

    public static DiscTemplateCatalogTypeEnum getCatalogByAppId(String appId) {
        if ("far".equals(appId)) {
            return FAR_CATALOG;
        }
        return TMPL_CATALOG;
    }

}
