package kd.fi.bcm.formplugin.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;

/**
 * The member tree loads a node's children when it is expanded; the ids of the expanded nodes are
 * kept in the page cache ("expendIds") so the tree can be opened again the same way after a reload.
 */
public final class VirtualLoadingUtil {
    private static final String EXPENDIDS = "expendIds";

    private VirtualLoadingUtil() {
    }

    @SuppressWarnings("unchecked")
    public static void cacheExpendIds(IFormView view, long nodeId) {
        String cached = view.getPageCache().get(EXPENDIDS);
        Set<Long> ids = cached == null ? new LinkedHashSet<>() : (Set<Long>) SerializationUtils.deSerializeFromBase64(cached);
        ids.add(nodeId);
        view.getPageCache().put(EXPENDIDS, SerializationUtils.serializeToBase64(ids));
    }
}
