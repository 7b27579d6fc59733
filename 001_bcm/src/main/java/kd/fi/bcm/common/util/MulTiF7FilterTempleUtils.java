/*
 * Looks up a model's dimension by its number and, when it exists, builds the show parameters of a
 * modal multi-member picker for it. The dimension id, its number, the model id and an optional
 * filter go in as custom parameters. The dimension's name goes into the caption.
 */
package kd.fi.bcm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Show parameters of the multi-member picker of a dimension. */
public class MulTiF7FilterTempleUtils {

    /** The picker of the model's dimension (modal); null when the model has no such dimension. */
    public static FormShowParameter createMulTiF7ShowParameter(IPageCache pageCache, Long modelId, String dimNumber, Object filter) {
        DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "id,name",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", dimNumber)});
        if (dim == null) {
            return null;
        }
        FormShowParameter para = new FormShowParameter();
        // The internal company dimension gets its own picker form, and the match ignores case.
        para.setFormId("InternalCompany".equalsIgnoreCase(dimNumber) ? "bcm_mulmemberf7_tem_ic" : "bcm_mulmemberf7base_tem");
        para.setCustomParam("dimension", String.valueOf(dim.getLong("id")));
        para.setCustomParam("sign", dimNumber);
        para.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        para.setCustomParam("isUpDownBtn", true);
        // When no filter is given, the filter parameter stays unset.
        if (filter != null) {
            para.setCustomParam("filter", filter);
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "MulTiF7FilterTempleUtils_0", "fi-bcm-common"),
                dim.getString("name")));
        return para;
    }
}
