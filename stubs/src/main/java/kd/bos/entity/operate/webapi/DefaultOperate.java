// Stand-in for the platform's default web API operation: saves the rows' data entities to the store.
package kd.bos.entity.operate.webapi;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DefaultOperate extends AbstractOperateWebApi {
    /** The saved objects' ids are the result's data. */
    @Override
    protected ApiResult execute(String formId, DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
        return ApiResult.success(Arrays.stream(dataEntities).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
