package kd.fi.bcm.business.model;

import kd.fi.bcm.common.enums.UserSelectEntryTypeEnum;

/**
 * A row of a user's selection: its type and the data kept for it.
 */
public class UserSelectEntryModel {

    private String entityId;
    private String data;
    private UserSelectEntryTypeEnum type;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public UserSelectEntryTypeEnum getType() {
        return type;
    }

    public void setType(UserSelectEntryTypeEnum type) {
        this.type = type;
    }
}
