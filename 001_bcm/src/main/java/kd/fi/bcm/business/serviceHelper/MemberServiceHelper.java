/*
 * Adds a filter that excludes shared-storage members to member queries, so only base members come
 * back.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * Queries the base members of a member tree: the members that are not shared copies of another.
 */
public class MemberServiceHelper {

    /**
     * A storage type other than SHARE marks a base member.
     */
    private static QFilter baseFilter() {
        return new QFilter("storagetype", "!=", StorageTypeEnum.SHARE.index);
    }

    public static DynamicObjectCollection queryBaseMember(String entity, String fields, QFilter[] filters) {
        // The caller's filters are copied into an array one slot longer, so two filters give
        // three; null filters leave only the base filter.
        QFilter[] all = new QFilter[filters == null ? 1 : filters.length + 1];
        if (filters != null) {
            System.arraycopy(filters, 0, all, 0, filters.length);
        }
        all[all.length - 1] = baseFilter();
        return QueryServiceHelper.query(entity, fields, all);
    }

    public static DynamicObject getBaseMember(String entity, String fields, QFilter filter) {
        // queryOne gets exactly the caller's filter plus the base filter.
        return QueryServiceHelper.queryOne(entity, fields, new QFilter[]{filter, baseFilter()});
    }

    public static DynamicObjectCollection getAllBaseMember(String entity, String fields, long modelId) {
        return queryBaseMember(entity, fields, new QFilter("model", "=", modelId).toArray());
    }
}
