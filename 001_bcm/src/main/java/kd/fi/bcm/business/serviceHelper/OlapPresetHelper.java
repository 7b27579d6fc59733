package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The number a member has in the cube: an entity member below another entity is stored as
 * "parent_member", the way the cube tells an organisation's place in several structures apart.
 */
public class OlapPresetHelper {

    private static final String ENTITY = "bcm_entitymembertree";

    public static String getDeriveNum(DynamicObject member, String parentNumber) {
        String number = member.getString("number");
        boolean isEntity = ENTITY.equals(member.getDataEntityType().getName());
        return isEntity && parentNumber != null && !parentNumber.isEmpty() ? parentNumber + "_" + number : number;
    }

    /** The cube number of an entity member from its long number ("root!parent!member"). */
    public static String getDeriveNum(String longNumber) {
        String[] parts = longNumber.split("!");
        return parts.length < 2 ? parts[0] : parts[parts.length - 2] + "_" + parts[parts.length - 1];
    }
}
