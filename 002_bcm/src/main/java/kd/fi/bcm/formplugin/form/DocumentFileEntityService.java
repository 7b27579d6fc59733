/*
 * Loads the document folders and files of one model that the current user may see, and splits them
 * into two groups by type. Users without root permission on the model also get the ids from
 * DocumentUtils.getPermIds excluded. The rows are read in level then sequence order and keep that
 * order within each group.
 */
package kd.fi.bcm.formplugin.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.formplugin.util.DocumentUtils;

/** The documents of a model's document management (bcm_docmodel) that the current user may see. */
public class DocumentFileEntityService {

    /**
     * These two constants are the only keys of the returned map, and both keys are always present.
     */
    public static final String FOLDER = "folder";
    public static final String FILE = "file";

    /** The model's folders (type 1) under "folder" and files (type 0) under "file", by level and sequence. */
    public static Map<String, DynamicObjectCollection> getDocumentFileEntity(long modelId) {
        // Every query is limited to the given model.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        // The user id is parsed as a long, so an id that is not numeric throws
        // NumberFormatException here.
        if (!MemberPermHelper.ifUserHasRootPermByModel(Long.parseLong(RequestContext.get().getUserId()), String.valueOf(modelId))) {
            qf.and(new QFilter("id", QCP.not_in, DocumentUtils.getPermIds(modelId, DataTypeEnum.NO)));
        }
        DynamicObjectCollection docs = QueryServiceHelper.query("bcm_docmodel",
                "id,name,type,parentid,level,fseq,url,description,createtime,creator", new QFilter[]{qf}, "level asc, fseq asc");
        // Both collections are added before the loop, so a model with no documents yields two
        // empty collections rather than missing keys.
        Map<String, DynamicObjectCollection> result = new HashMap<>(4);
        result.put(FOLDER, new DynamicObjectCollection());
        result.put(FILE, new DynamicObjectCollection());
        for (DynamicObject doc : docs) {
            // Only a type of exactly "1" counts as a folder; any other type, including null, goes
            // under FILE.
            result.get("1".equals(doc.getString("type")) ? FOLDER : FILE).add(doc);
        }
        return result;
    }
}
