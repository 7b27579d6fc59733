/*
 * Deletes model templates by id. Each id is converted once as a long, for the delete and the
 * permission cleanup, and once as text, for the invalidation message. The result then reports
 * success from its error list alone.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Deletes report templates of a model that passed the delete checks: the templates, their
 * permission class assignments, and the cached template models.
 */
public final class TemplateDeleteUtil {

    private TemplateDeleteUtil() {
    }

    public static void deleteTemplates(Long modelId, List<Object> ids, List<String> numbers, OperationResult result) {
        List<Long> templateIds = new ArrayList<>(ids.size());
        List<String> idTexts = new ArrayList<>(ids.size());
        for (Object id : ids) {
            templateIds.add(LongUtil.toLong(id));
            idTexts.add(String.valueOf(id));
        }
        // The model filter limits the delete to templates of modelId, so an id that belongs to
        // another model is not deleted here.
        DeleteServiceHelper.delete("bcm_templateentity",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "in", templateIds)});
        PermClassEntityHelper.deleteEntities(templateIds, modelId);
        MQMessagePublisherServiceHelper.publishInvalidateTemplateModel(idTexts);
        // Success reflects only errors already in result, such as those left by earlier checks.
        // For example, one error row gives false even though the listed templates were deleted.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
    }
}
