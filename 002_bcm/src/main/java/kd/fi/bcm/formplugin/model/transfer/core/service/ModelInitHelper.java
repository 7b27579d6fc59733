/*
 * Post-import setup for a model, made of two independent static steps. The first collects the
 * users named in the model's permission entries, adds the current request user unless in unit-test
 * mode, and grants each of them the model's root function permission. The second walks the model's
 * dimensions and creates each dimension's member numbers in the OLAP cube named after the model
 * number.
 */
package kd.fi.bcm.formplugin.model.transfer.core.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.BcmFunPermissionHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * 体系导入后的初始化：体系管理员功能权限、多维模型
 */
public class ModelInitHelper {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private ModelInitHelper() {
    }

    /** 体系管理员（及非单元测试时的当前用户）授予体系根功能权限 */
    public static void initModelFunctionPermission(long modelId, boolean unitTestFlag) {
        // The set drops users that appear in several entries or match the current user, so each
        // user is granted once, in query order.
        Set<String> userIds = new LinkedHashSet<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bcm_modelperm", "modelpermentry.eusers", new QFilter("model.id", "=", modelId).toArray())) {
            long userId = row.getLong("modelpermentry.eusers");
            // A 0 user id is skipped.
            if (userId != 0L) {
                userIds.add(String.valueOf(userId));
            }
        }
        if (!unitTestFlag) {
            userIds.add(RequestContext.get().getUserId());
        }
        for (String userId : userIds) {
            BcmFunPermissionHelper.addRootPermByUser(String.valueOf(modelId), userId);
        }
    }

    /** 无多维数据备份时，按体系各维度成员建立多维模型成员 */
    public static void initOLAPBase(long modelId) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "number", new QFilter("id", "=", modelId).toArray());
        // The cube is named by the model number, which ModelInputComponent sets to the target show
        // number when one is given.
        String cube = model.getString("number");
        for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel", new QFilter("model.id", "=", modelId).toArray())) {
            String memberEntity = dim.getString("membermodel");
            // A dimension with a null or empty member entity has no members to create.
            if (memberEntity == null || memberEntity.isEmpty()) {
                continue;
            }
            String[] numbers = QueryServiceHelper.query(memberEntity, "number", new QFilter("model.id", "=", modelId).toArray())
                    .stream().map(x -> x.getString("number")).toArray(String[]::new);
            // No OLAP call is made for a dimension whose member entity holds no rows for this
            // model.
            if (numbers.length > 0) {
                OlapServiceHelper.batchCreateDimensionMembers(cube, dim.getString("number"), numbers);
            }
        }
    }
}
