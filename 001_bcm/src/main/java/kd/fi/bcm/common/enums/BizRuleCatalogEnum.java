/*
 * Lists the preset business rule catalogs, each number equal to its constant name and paired with
 * a localized name; getNumber gives the stored number and getName resolves the display text.
 */
package kd.fi.bcm.common.enums;

/** Preset catalogs of business rules, named after the process they serve. */
public enum BizRuleCatalogEnum {
    /**
     * Constant names mix case (Normal, IRpt, EOther), and each number repeats its name exactly, so
     * numbers are case-sensitive strings matching these names.
     */
    Normal("Normal", new MultiLangEnumBridge("常规", "BizRuleCatalogEnum_0", "fi-bcm-common")),
    IRpt("IRpt", new MultiLangEnumBridge("报表", "BizRuleCatalogEnum_1", "fi-bcm-common")),
    ADJ("ADJ", new MultiLangEnumBridge("调整", "BizRuleCatalogEnum_2", "fi-bcm-common")),
    DADJ("DADJ", new MultiLangEnumBridge("明细调整", "BizRuleCatalogEnum_3", "fi-bcm-common")),
    CT("CT", new MultiLangEnumBridge("折算", "BizRuleCatalogEnum_4", "fi-bcm-common")),
    CS("CS", new MultiLangEnumBridge("合并", "BizRuleCatalogEnum_5", "fi-bcm-common")),
    CSTE("CSTE", new MultiLangEnumBridge("合并后", "BizRuleCatalogEnum_6", "fi-bcm-common")),
    PC("PC", new MultiLangEnumBridge("权益", "BizRuleCatalogEnum_7", "fi-bcm-common")),
    DEJE("DEJE", new MultiLangEnumBridge("抵销明细", "BizRuleCatalogEnum_8", "fi-bcm-common")),
    /**
     * EOE through EOther share their numbers with the elimination process numbers listed in
     * AdjustTypeEnum.ELIM and BusinessTypeEnum.
     */
    EOE("EOE", new MultiLangEnumBridge("权益抵销", "BizRuleCatalogEnum_9", "fi-bcm-common")),
    EIT("EIT", new MultiLangEnumBridge("内部交易抵销", "BizRuleCatalogEnum_10", "fi-bcm-common")),
    EICA("EICA", new MultiLangEnumBridge("往来抵销", "BizRuleCatalogEnum_11", "fi-bcm-common")),
    ECF("ECF", new MultiLangEnumBridge("现金流抵销", "BizRuleCatalogEnum_12", "fi-bcm-common")),
    EOther("EOther", new MultiLangEnumBridge("其他抵销", "BizRuleCatalogEnum_13", "fi-bcm-common")),
    BFLY("BFLY", new MultiLangEnumBridge("期初", "BizRuleCatalogEnum_14", "fi-bcm-common")),
    Tra("Tra", new MultiLangEnumBridge("转换", "BizRuleCatalogEnum_15", "fi-bcm-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    BizRuleCatalogEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Calls loadKDString on every call rather than caching the text.
     */
    public String getName() {
        return name.loadKDString();
    }
}
