/*
 * Writes the current user's id and the current time into an object's creator and modifier fields.
 * create also calls modifi, so a new object carries both stamps, each taken from its own new
 * Date().
 */
package kd.fi.bcm.business.util;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stamps who created or last changed an object, and when.
 */
public class CommonSqlMsgUtil {

    public static void create(DynamicObject dy) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        dy.set("creator", userId);
        dy.set("createtime", new Date());
        modifi(dy);
    }

    public static void modifi(DynamicObject dy) {
        dy.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
        dy.set("modifytime", new Date());
    }
}
