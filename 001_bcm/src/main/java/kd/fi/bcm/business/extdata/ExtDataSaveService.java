/*
 * Builds and saves extended-data records from an EDSaveComInfo. Each value row becomes a new
 * record with a freshly generated id, and each update-map entry overwrites an existing record
 * loaded by primary key. Both paths share the same filling logic: a row's Object[] holds the
 * column values first, then the dimension values starting at offset cols.length. Rows whose column
 * values are all null or empty are dropped before saving. The target entity depends on the group
 * type, and the owning org string is written to every record and used as a delete filter. Each
 * save or delete runs in its own new transaction and surfaces failures as EDSaveException.
 */
package kd.fi.bcm.business.extdata;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.exception.EDSaveException;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.GlobalIdUtil;

import org.apache.commons.lang3.StringUtils;

public class ExtDataSaveService {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ExtDataSaveService.class);

    /**
     * Process numbers for which getOwnedOrg prefixes the org with its parent org number.
     */
    public static final List<String> processByAdj = Lists.newArrayList("ADJ", "CADJ", "CCADJ", "EJE");

    /**
     * New rows and updates are collected into one list and written by a single save call, so they
     * commit or roll back together.
     */
    public void saveData(EDSaveComInfo saveComInfo) {

        String extendEntity = getExtendEntity(saveComInfo);
        List<Object[]> saveComInfoValues = saveComInfo.getValue();
        //key=主键，价值是值
        Map<Long, Object[]> updateValues = saveComInfo.getUpdateValues();
        List<DynamicObject> extendDatas = new ArrayList<>(saveComInfoValues.size());
        //新增才有生成id
        long[] ids = GlobalIdUtil.genGlobalLongIds(saveComInfoValues.size());
        final String ownedOrg = getOwnedOrg(saveComInfo);
        final String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        for (int i = 0; i < saveComInfoValues.size(); i++) {
            DynamicObject data = BusinessDataServiceHelper.newDynamicObject(extendEntity);
            data.set("id", ids[i]);
            data.set("sid", saveComInfo.getSrcStr() + "_" + ids[i]);
            data.set("modelnumber", saveComInfo.getShowNumber());
            data.set("extendsgroup", saveComInfo.getExtGroup());
            data.set("datamodel", saveComInfo.getDatamodel());
            //增加组织维度，用于权限
            data.set("org", ownedOrg);
            // The fixed dimensions are written first and "process" is set after them, so the
            // switched process value wins if a fixed dimension maps to that same field.
            fillFixedDimensionData(data, saveComInfo);
            data.set("process", ExtDataQueryService.getSwitchProcess(process));
            fillDimsData(data, saveComInfo, i);
            // A row is kept only when at least one column value is non-empty.
            boolean isfillColsSuccess = fillColsData(data, saveComInfo, i);
            if (isfillColsSuccess) {
                extendDatas.add(data);
            }
        }

        // Only records that still exist come back; update keys with no matching record are skipped
        // below, and updates leave id, sid and the fixed dimensions as stored.
        DynamicObject[] dys = BusinessDataServiceHelper.load(updateValues.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(extendEntity));
        //更新
        if (dys != null && dys.length > 0) {
            final Map<Long, DynamicObject> id2Dys = Arrays.stream(dys).collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
            for (Map.Entry<Long, Object[]> rowEntry : updateValues.entrySet()) {
                DynamicObject data = id2Dys.get(rowEntry.getKey());
                if (data == null) {
                    continue;
                }
                data.set("modelnumber", saveComInfo.getShowNumber());
                data.set("extendsgroup", saveComInfo.getExtGroup());
                data.set("datamodel", saveComInfo.getDatamodel());
                //增加组织维度，用于权限
                data.set("org", ownedOrg);
                //不回写的维度，不做处理
                //不回写的字段，不做处理
                fillDimsData(data, saveComInfo, rowEntry.getValue());
                boolean isfillColsSuccess = fillColsData(data, saveComInfo, rowEntry.getValue());
                if (isfillColsSuccess) {
                    extendDatas.add(data);
                }
            }
        }

        //执行保存
        save(extendEntity, extendDatas.toArray(new DynamicObject[0]));
    }

    /**
     * getOwnedOrg runs before the process value in the fixed-dimension map is replaced, so the
     * adjustment-prefix decision uses the raw process; the replacement changes the caller's
     * saveComInfo, which later users of that object will see.
     */
    public int deleteDataBySaveInfo(EDSaveComInfo saveComInfo) {
        String extendEntity = getExtendEntity(saveComInfo);
        final String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        final String ownedOrg = getOwnedOrg(saveComInfo);
        QFilter qFilter = new QFilter("modelnumber", "=", saveComInfo.getShowNumber()).and("datamodel", "=",
                saveComInfo.getDatamodel()).and("org", "=", ownedOrg);
        //过程维身份切换
        saveComInfo.getfixedDimension().put(DimTypesEnum.PROCESS.getNumber(), ExtDataQueryService.getSwitchProcess(process));
        // For each fixed dimension, and() is called on the same filter with that dimension's sign
        // from SysDimensionEnum as the field name.
        saveComInfo.getfixedDimension().forEach((number, value) ->
                qFilter.and(SysDimensionEnum.getEnumByNumber(number).getSign(), "=", value));
        return delete(extendEntity, new QFilter[] {qFilter});
    }

    /**
     * Deletes by primary key only; saveComInfo serves just to choose the entity.
     */
    public int deleteDataBySaveInfo(Collection<Long> pkIds, EDSaveComInfo saveComInfo) {
        final String extendEntity = getExtendEntity(saveComInfo);
        QFilter qFilter = new QFilter("id", "in", pkIds);
        return delete(extendEntity, new QFilter[] {qFilter});
    }

    private String getExtendEntity(EDSaveComInfo saveComInfo) {
        // Only a group type equal to the COMMON index selects bcm_extenddata; any other value,
        // including null, selects bcm_extenddata_bus.
        return ExtendDimGroupType.COMMON.getIndex().equals(saveComInfo.getGrouptype()) ? "bcm_extenddata" : "bcm_extenddata_bus";
    }

    /**
     * Example: process "ADJ", org "E01" and parent "P01" give "P01_E01"; without a parent on the
     * info, the parent is looked up in the org tree by model number; non-adjustment processes
     * return the org unchanged.
     */
    public static String getOwnedOrg(EDSaveComInfo saveComInfo) {
        final String process = saveComInfo.getfixedDimension().get(DimTypesEnum.PROCESS.getNumber());
        final String org = saveComInfo.getfixedDimension().get(DimTypesEnum.ENTITY.getNumber());
        if ("Entity".equals(org)) {
            throw new EDSaveException("org is can not be Entity!");
        }
        if (processByAdj.contains(process)) {
            if (saveComInfo.getParentOrg() != null) {
                return saveComInfo.getParentOrg() + "_" + org;
            }
            String parentOrgBaseNumber = TreeStructureServiceHelper.getParentOrgBaseNumber(saveComInfo.getModelNum(), org);
            return parentOrgBaseNumber + "_" + org;
        } else {
            return org;
        }
    }

    private void fillFixedDimensionData(DynamicObject data, EDSaveComInfo saveComInfo) {
        saveComInfo.getfixedDimension().forEach((number, value) ->
                data.set(SysDimensionEnum.getEnumByNumber(number).getSign(), value));
    }

    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        fillDimsData(data, saveComInfo, values);
    }

    private void fillDimsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        //可能为空
        if (saveComInfo.getDims() == null || saveComInfo.getDims().length == 0) return;
        // Dimension values are read in the map's iteration order starting at cols.length, e.g.
        // with 3 columns and 5 values the dims get values[3] and values[4]; the map must have no
        // more entries than the values left after the columns.
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForDims(saveComInfo.getDims());
        //维度值排在字段值之后
        int i = saveComInfo.getCols().length;
        if (i >= values.length) return;
        //挨个字段赋值
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            data.set(entity.getValue(), values[i++]);
        }
    }

    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, int valueIndex) {
        Object[] values = saveComInfo.getValue().get(valueIndex);
        return fillColsData(data, saveComInfo, values);
    }

    /**
     * Every mapped field is set even when this returns false; the result is true once any value is
     * non-null with a non-empty string form, e.g. {null, "", 5} gives true.
     */
    private boolean fillColsData(DynamicObject data, EDSaveComInfo saveComInfo, Object[] values) {
        boolean fillSuccess = Boolean.FALSE;
        //可能为空
        if (saveComInfo.getCols() == null || saveComInfo.getCols().length == 0) {
            return fillSuccess;
        }
        Map<String, String> fieldMapped = saveComInfo.getFieldMappedForCols(saveComInfo.getCols());
        // Column values sit at indexes 0 to cols.length-1, matched to fields in the map's
        // iteration order.
        int i = 0;
        //挨个字段赋值
        for (Map.Entry<String, String> entity : fieldMapped.entrySet()) {
            Object value = values[i++];
            //日期字段传入整数时置空，否则不能保存
            if (entity.getValue().contains("dateext") && value instanceof Integer) {
                value = null;
            }
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                fillSuccess = Boolean.TRUE;
            }
            data.set(entity.getValue(), value);
        }
        return fillSuccess;
    }

    /**
     * The entity type comes from a new empty instance; on failure the new transaction is marked
     * for rollback, the cause is logged, and a generic EDSaveException is thrown.
     */
    private void save(String extendEntity, DynamicObject[] extendDatas) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                BusinessDataWriter.save(BusinessDataServiceHelper.newDynamicObject(extendEntity).getDynamicObjectType(), extendDatas);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Save Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", message));
            }
        }
    }

    /**
     * Returns the deleted-row count from BusinessDataWriter.delete, using the same rollback, log
     * and rethrow handling as save.
     */
    private int delete(String extendEntity, QFilter[] qFilters) {
        try (TXHandle th = TX.requiresNew()) {
            try {
                return BusinessDataWriter.delete(extendEntity, qFilters);
            } catch (Exception e) {
                th.markRollback();
                String message = "Extend Data Delete Error.";
                logger.error(message, e);
                throw new EDSaveException(new ErrorCode("", message));
            }
        }
    }

}
