package kd.fi.bcm.common.enums;

/** How a member aggregates into its parent: name is what aggoprt stores, sign the operator the cube uses (skipped members store and use "0"). */
public enum AggOprtEnum {
    ADD("+", "1", new MultiLangEnumBridge("加", "AggOprtEnum_0", "fi-bcm-common")),
    SUBSTRACT("-", "2", new MultiLangEnumBridge("减", "AggOprtEnum_1", "fi-bcm-common")),
    SKIP("0", "0", new MultiLangEnumBridge("忽略", "AggOprtEnum_2", "fi-bcm-common"));

    public final String sign;
    public final String name;
    public final MultiLangEnumBridge description;

    AggOprtEnum(String sign, String name, MultiLangEnumBridge description) {
        this.sign = sign;
        this.name = name;
        this.description = description;
    }

    public String getSign() {
        return sign;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description.loadKDString();
    }

    public static AggOprtEnum getAggOprtEnumByname(String name) {
        for (AggOprtEnum e : values()) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        return ADD;
    }
}
