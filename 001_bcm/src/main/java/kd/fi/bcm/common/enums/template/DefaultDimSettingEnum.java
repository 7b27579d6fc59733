package kd.fi.bcm.common.enums.template;

/** Default member (and range) a new working paper takes for a dimension, by its member entity. */
public enum DefaultDimSettingEnum {
    INTERCOMPANY("bcm_icmembertree", "ICNone", 10),
    MYCOMPANY("bcm_mycompanymembertree", "MCNone", 10),
    AUDITTRIAL("bcm_audittrialmembertree", "ATTotal", 10),
    CHANGETYPE("bcm_changetypemembertree", "CTNone", 10);

    private final String entity;
    private final String number;
    private final int range;

    DefaultDimSettingEnum(String entity, String number, int range) {
        this.entity = entity;
        this.number = number;
        this.range = range;
    }

    public String getEntity() {
        return entity;
    }

    public String getNumber() {
        return number;
    }

    public int getRange() {
        return range;
    }

    /** The default of the member entity, or null when it has none. */
    public static DefaultDimSettingEnum getDefaultDimSettingEnumByEntity(String entity, String appId) {
        for (DefaultDimSettingEnum e : values()) {
            if (e.entity.equals(entity)) {
                return e;
            }
        }
        return null;
    }
}
