/*
 * Pairs the two merge task kinds with the string codes "1" and "2" and a localized label.
 */
package kd.fi.bcm.common.enums;

/** Kinds of merge tasks. */
public enum MergeTaskTypeEnum {
    OneKeyMerge("1", new MultiLangEnumBridge("一键合并", "MergeTaskTypeEnum_0", "fi-bcm-common")),
    CheckUp("2", new MultiLangEnumBridge("勾稽检查", "MergeTaskTypeEnum_1", "fi-bcm-common"));

    private final String code;
    private final MultiLangEnumBridge text;

    MergeTaskTypeEnum(String code, MultiLangEnumBridge text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    /**
     * Loads the text through the bridge again on each call instead of caching it on the constant.
     */
    public String getText() {
        return text.loadKDString();
    }
}
