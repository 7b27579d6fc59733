package kd.fi.bcm.common.enums;

/** How a member aggregates into its parent: 1 adds, 2 subtracts, 0 skips; sign and name are both what aggoprt stores and the cube is given. */
public enum AggOprtEnum {
    ADD("1", "1", new MultiLangEnumBridge("加", "AggOprtEnum_0", "fi-bcm-common")),
    SUBSTRACT("2", "2", new MultiLangEnumBridge("减", "AggOprtEnum_1", "fi-bcm-common")),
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
