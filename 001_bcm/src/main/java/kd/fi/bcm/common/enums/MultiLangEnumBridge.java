/*
 * Holds the default text, resource id and system type that ResManager needs to look up a
 * translated string. Enums keep one bridge per constant and call loadKDString from their label
 * getters.
 */
package kd.fi.bcm.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/** A text of an enum with its resource id, loaded in the user's language when read. */
public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    /**
     * Looks the text up on each call, so getDescription gives the fixed default text while this
     * gives the translated one.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
