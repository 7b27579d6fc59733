/*
 * Reads and updates disclosure model records in fidm_model and resolves the bcm or epm model that
 * a disclosure model refers to. The constructor is private and the class holds no state, so it is
 * used only through its static methods.
 */
package kd.fi.bcm.business.disclosure;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class DiscModelService {
    private DiscModelService() {
    }

    /**
     * 批量查询披露模型
     *
     * @param primaryKeyValues
     * @return key:value ----id:DynamicObject
     */
    public static Map<Long, DynamicObject> getDiscModelStatus(Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // primaryKeyValues must not be null, since its length sizes the map, and ids without a
        // record are simply absent from the result.
        Map<Long, DynamicObject> result = new HashMap<>(primaryKeyValues.length);
        DynamicObject[] dos = BusinessDataServiceHelper.load("fidm_model", "id,name,number,status", qfBuilder.toArray());
        for (DynamicObject object : dos) {
            result.put(object.getLong("id"), object);
        }
        return result;

    }

    /**
     * 修改披露模型状态
     *
     * @param isEnable
     * @param primaryKeyValues
     */
    public static void updateDiscModelStatus(String isEnable, Object[] primaryKeyValues) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", primaryKeyValues);
        // Only records whose status differs from isEnable are loaded and saved, so records already
        // in that status are not saved again.
        qfBuilder.add("status", "!=", isEnable);
        DynamicObject[] dos = BusinessDataServiceHelper.load("fidm_model", "id,number,name,status", qfBuilder.toArray());
        Arrays.stream(dos).forEach(p -> p.set("status", isEnable));
        SaveServiceHelper.save(dos);
    }

    /**
     * 通过披露模型获取bcm/epm模型对象
     *
     * @param discId 披露模型
     */
    public static DynamicObject getDMmodelFormDisc(Long discId) {
        DynamicObject dmmodel = BusinessDataServiceHelper.loadSingle(discId, "fidm_model");
        if (Objects.isNull(dmmodel)) {
            return null;
        }
        // modeltype "1" loads the linked model from bcm_model and "2" from epm_model; any other
        // type returns the fidm_model record itself.
        if (Objects.equals("1", dmmodel.getString("modeltype"))) {
            return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "bcm_model");
        }
        if (Objects.equals("2", dmmodel.getString("modeltype"))) {
            return BusinessDataServiceHelper.loadSingle(dmmodel.getLong("model.id"), "epm_model");
        }
        return dmmodel;
    }
}
