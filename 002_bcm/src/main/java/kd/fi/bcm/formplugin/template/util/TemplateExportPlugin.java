/*
 * Loads each given template id of the given entity and keeps only the ids that load and build a
 * template model of modelId. The kept models are serialized together as one array, and that text
 * is stored as a temporary file whose url is returned. Ids that load nothing and templates of
 * another model are dropped without notice, so the file can hold fewer templates than ids passed,
 * or none at all.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/** Exports templates as the file TemplateImportPlugin reads: the serialized array of their template models. */
public class TemplateExportPlugin {

    private static final int TIMEOUT_SECONDS = 5000;

    /** Writes the templates of the ids (of the model) to a temporary file; its download url. */
    public String export(String entity, long modelId, Object[] templateIds, String fileNamePrefix) throws IOException {
        // Sized for the case where every id is kept.
        List<TemplateModel> models = new ArrayList<>(templateIds.length);
        for (Object id : templateIds) {
            DynamicObject dy = BusinessDataServiceHelper.loadSingle(id, entity);
            TemplateModel model = dy == null ? null : TemplateModel.genTemplateModelBy(dy);
            if (model != null && model.getModelId() == modelId) {
                models.add(model);
            }
        }
        String content = ObjectSerialUtil.toByteSerialized(models.toArray(new TemplateModel[0]));
        // The name is the prefix, then the local time from year down to second as 14 digits, then
        // .txt. Two exports with the same prefix in the same second get the same name.
        String fileName = fileNamePrefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".txt";
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The text is stored as UTF-8 bytes. The stream is closed once the cache has taken the
        // content, and an IOException from the cache or from closing reaches the caller.
        try (InputStream in = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8))) {
            return cache.saveAsUrl(fileName, in, TIMEOUT_SECONDS);
        }
    }
}
