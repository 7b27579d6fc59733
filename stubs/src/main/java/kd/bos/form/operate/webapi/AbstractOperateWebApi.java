// Stand-in for the platform's AbstractOperateWebApi: an operation run through the web API on rows of data of a form.
package kd.bos.form.operate.webapi;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

public abstract class AbstractOperateWebApi {
    /** Maps each row onto a new object of the form's entity and runs the operation on them. */
    public ApiResult invoke(String formId, List<Map<String, Object>> rows) {
        DynamicObject[] objs = new DynamicObject[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = new RowMapper(formId, rows.get(i)).map();
        }
        return execute(formId, objs);
    }

    protected abstract ApiResult execute(String formId, DynamicObject[] dataEntities);
}
