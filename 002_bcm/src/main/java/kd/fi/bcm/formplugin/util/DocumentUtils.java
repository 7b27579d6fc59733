package kd.fi.bcm.formplugin.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;

/**
 * Permissions of the current user on the documents (bcm_docmodel) of a model, given through the
 * documents' permission classes.
 */
public final class DocumentUtils {
    private static final String DOC_ENTITY = "bcm_docmodel";

    private DocumentUtils() {
    }

    /** The ids of the documents on which the user holds one of the permissions. */
    public static Collection<Long> getPermIds(long modelId, DataTypeEnum... types) {
        ArrayListMultimap<String, Long> perms = PermClassEntityHelper.getPermissionMapBatch(DOC_ENTITY, String.valueOf(modelId),
                RequestContext.get().getUserId());
        Set<Long> ids = new LinkedHashSet<>();
        for (DataTypeEnum type : types) {
            ids.addAll(perms.get(type.getIndex()));
        }
        return ids;
    }
}
