/*
 * Pairs each preset consolidation scheme with its stored number, such as "DefaultScheme", and a
 * multilingual label. getName loads the label text through loadKDString on each call; there is no
 * lookup from number to scheme.
 */
package kd.fi.bcm.common.enums;

/** Preset consolidation schemes. */
public enum CslSchemeEnum {
    Default("DefaultScheme", new MultiLangEnumBridge("默认方案", "CslSchemeEnum_0", "fi-bcm-common")),
    DefaultRate("DefaultRateScheme", new MultiLangEnumBridge("默认汇率方案", "CslSchemeEnum_1", "fi-bcm-common"));

    private final String number;
    private final MultiLangEnumBridge name;

    CslSchemeEnum(String number, MultiLangEnumBridge name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }
}
