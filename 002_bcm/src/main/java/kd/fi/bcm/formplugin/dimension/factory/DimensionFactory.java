/*
 * Picks the action class for member operations by entity id: the extend-structure entity gets
 * ExtendsAction, and every other entity gets DimemberBaseAction. Two static methods cover general
 * actions and cut/paste actions; the latter also pass the model id and a scheme id.
 */
package kd.fi.bcm.formplugin.dimension.factory;

import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.action.ExtendsAction;

/**
 * 维度成员操作的校验动作：扩展维（特征主数据）成员用扩展维动作，其余维度用通用动作
 */
public class DimensionFactory {
    /**
     * Entity id that routes a call to ExtendsAction.
     */
    private static final String EXTEND_ENTITY = "bcm_structofextend";

    /**
     * Private constructor: the class offers only static methods.
     */
    private DimensionFactory() {
    }

    public static DimemberBaseAction getDimesionMemberAction(String id, String dimensionNumber, String entityId, String actionId) {
        if (EXTEND_ENTITY.equals(entityId)) {
            // The fifth ExtendsAction argument is passed as null here.
            return new ExtendsAction(id, dimensionNumber, entityId, actionId, null);
        }
        return new DimemberBaseAction(id, dimensionNumber, entityId, actionId);
    }

    /** 剪切/粘贴的校验动作；组织整合方案在校验时另行传入 */
    public static DimemberBaseAction getMemberCutAction(String id, String dimensionNumber, String entityId, String actionId,
                                                        String modelId, Long schemeId) {
        if (EXTEND_ENTITY.equals(entityId)) {
            // A null scheme id becomes 0L for ExtendsAction. DimemberBaseAction receives no scheme
            // id at all.
            return new ExtendsAction(id, dimensionNumber, entityId, actionId, modelId, schemeId == null ? 0L : schemeId);
        }
        return new DimemberBaseAction(id, dimensionNumber, entityId, actionId, modelId);
    }
}
