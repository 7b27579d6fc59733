/*
 * Both helpers cast the hyperlink event source to BillList and read its focused row's primary key.
 * One returns that key. The other queries the list's own entity by that id for the fields the
 * caller names.
 */
package kd.fi.bcm.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 列表超链接单击事件帮助类
 *
 */
public class BillListHyperLinkClickUtil {
    /**
     * 根据当前单击id读取动态对象, 需要自行指定查询字段
     * @param args  当前点击事件args
     * @param selectFields 要查询的实体字段
     * @return 动态对象
     */
    public static DynamicObject getDynamicObjectFromEvt(HyperLinkClickArgs args, String selectFields) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        list.getFocusRowPkId();
        QFilter filter = new QFilter("id", "=",list.getFocusRowPkId());
        // The entity to query is taken from the list's entity type, so callers pass field names
        // only.
        return QueryServiceHelper.queryOne(list.getEntityType().getName(), selectFields, new QFilter[]{filter});
    }

    /**
     * 获取当前列表焦点行的主键id
     * @param args  当前点击事件args
     * @return 当前列表焦点id
     */
    public static Object getObjectPkIdFromEvt(HyperLinkClickArgs args) {
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        return list.getFocusRowPkId();
    }
}
