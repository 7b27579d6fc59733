/*
 * Holds the settings of one dimension-member import: the model and dimension records, the member
 * tree entity name, the import mode, the application id, a model-manager flag, the map of new
 * member numbers and the dry-run flag. Every field is final. ImportContextHolder keeps an instance
 * so that static helpers can read these values.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;

/**
 * 维度成员导入上下文：体系、维度、成员树实体、导入方式、应用及本次新增的成员编码
 */
public class DimensionImportContext {
    private final DynamicObject importModel;
    private final DynamicObject importDimension;
    private final String entityName;
    private final ImportOperateType importType;
    private final String appId;
    private final boolean isModelManager;
    /**
     * The map is stored and returned as passed in, so the creator and every reader share the same
     * instance and see each other's changes.
     */
    private final Map<String, String> newMembNums;
    private final boolean dryRun;

    public DimensionImportContext(DynamicObject importModel, DynamicObject importDimension, String entityName,
                                  ImportOperateType importType, String appId, boolean isModelManager,
                                  Map<String, String> newMembNums, Boolean dryRun) {
        this.importModel = importModel;
        this.importDimension = importDimension;
        this.entityName = entityName;
        this.importType = importType;
        this.appId = appId;
        this.isModelManager = isModelManager;
        this.newMembNums = newMembNums;
        // A null dryRun counts as false.
        this.dryRun = Boolean.TRUE.equals(dryRun);
    }

    public DynamicObject getImportModel() {
        return importModel;
    }

    public DynamicObject getImportDimension() {
        return importDimension;
    }

    public String getEntityName() {
        return entityName;
    }

    public ImportOperateType getImportType() {
        return importType;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isModelManager() {
        return isModelManager;
    }

    public Map<String, String> getNewMembNums() {
        return newMembNums;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /**
     * True only when appId equals the CM application number; a null appId gives false.
     */
    public boolean isCM() {
        return ApplicationTypeEnum.CM.appnum.equals(appId);
    }
}
