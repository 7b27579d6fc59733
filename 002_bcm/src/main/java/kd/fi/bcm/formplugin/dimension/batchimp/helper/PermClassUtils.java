/*
 * Builds a query filter that leaves out the report templates the current user has no permission
 * for under the permission classes of a model.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.List;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * 权限类过滤
 */
public class PermClassUtils {
    private PermClassUtils() {
    }

    /** 排除当前用户在其权限类上无权限的报表模板 */
    public static QFilter getTemplatePermClassFilter(long modelId) {
        ArrayListMultimap<String, Long> permMap = PermClassEntityHelper.getPermissionMap("bcm_templateentity",
                String.valueOf(modelId), RequestContext.get().getUserId());
        // Ids filed under the no-permission index. If there are none, the multimap returns an
        // empty list.
        List<Long> noPermIds = permMap.get(DataTypeEnum.NO.getIndex());
        return new QFilter("id", "not in", noPermIds);
    }
}
