package kd.fi.bcm.spread.model.dao;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

/**
 * Reads, saves and clears the extension-model data of a spread's extension areas. An area's header row
 * (the row above it) names each column's field ("ext_col"); its float dimensions come from the cells'
 * members, the other dimensions from the spread's common members.
 */
public class ExtDataHandleService {

    private final Map<String, String> message = new LinkedHashMap<>();
    private final List<String> mergeMessage = new ArrayList<>();
    private List<Long> delExtIds = new ArrayList<>();

    /** The extension data of each extension area for the spread's common members and fixed float members, with the float dimensions' values. */
    public static Map<PositionInfo, EDResultSet> queryExtData(SpreadManager sm, String modelNumber, IRelaMembSupplier<String, String> orgSupplier) {
        Map<PositionInfo, EDResultSet> result = new LinkedHashMap<>();
        Map<String, String> common = commonMembers(sm, orgSupplier);
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = p.getExtendInfo();
            if (ext == null) {
                continue;
            }
            EdQueryComInfo query = new EdQueryComInfo(modelNumber, ext.getExtGroup(), ext.getExtModelNumber());
            common.forEach((dim, member) -> query.addDimFilter(dim, member));
            for (FloatDimInfo f : ext.getFloatdims()) {
                if (f.isFixMember()) {
                    query.addDimFilter(f.getDimension().getNumber(), f.getMember().getNumber());
                }
            }
            query.setExtselects(ext.getCols().toArray(new String[0]));
            query.setDimselects(ext.getFloatDimNums().toArray(new String[0]));
            result.put(p, ExtDataServiceHelper.queryData(query));
        }
        return result;
    }

    /**
     * Deletes the extension data of the common members of each extension area. An area referring to a disabled
     * extension model is noted in {@link #getMessage()}; one whose entity is not a leaf is only noted in
     * {@link #getMergeMessage()}, since its data is cleared on the lower single companies.
     */
    public void clearExtData(SpreadManager sm, String modelNumber, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, String> common = commonMembers(sm, orgSupplier);
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = p.getExtendInfo();
            if (ext == null) {
                continue;
            }
            if (isDisabled(ext.getExtModelNumber())) {
                message.put(p.getAreaRange(), ext.getExtModelNumber());
            }
            String entity = common.get(PresetConstant.ENTITY_DIM);
            IDNumberTreeNode node = entity == null ? null : MemberReader.findMemberByNumber(modelNumber, PresetConstant.ENTITY_DIM, entity);
            if (node != null && !node.isLeaf()) {
                mergeMessage.add(p.getAreaRange());
                continue;
            }
            EDSaveComInfo info = new EDSaveComInfo(modelNumber, ext.getExtGroup(), ext.getExtModelNumber());
            info.setFixDim(new LinkedHashMap<>(common));
            ExtDataServiceHelper.deleteDataBySaveInfo(info);
        }
    }

    /**
     * Deletes the rows marked deleted, then saves each extension area's rows: a row already stored
     * ("extrowpkid") is updated, a new row with some value is added.
     */
    public void saveExtData(SpreadManager sm, String modelNumber, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, String> common = commonMembers(sm, orgSupplier);
        Sheet sheet = sm.getBook().getSheet(0);
        for (PositionInfo p : sm.getAreaManager().getPostionInfoSet()) {
            ExtendInfo ext = p.getExtendInfo();
            if (ext == null || p.getFirstRow() == 0) {
                continue;
            }
            EDSaveComInfo info = new EDSaveComInfo(modelNumber, ext.getExtGroup(), ext.getExtModelNumber());
            info.setFixDim(new LinkedHashMap<>(common));
            if (!delExtIds.isEmpty()) {
                ExtDataServiceHelper.deleteDataBySaveInfo(delExtIds, info);
            }
            List<String> floatDims = ext.getFloatDimNums();
            Map<String, Integer> colOf = new LinkedHashMap<>();
            int startCol = p.getRange().getX_start();
            for (int c = startCol; c < startCol + p.getColSize(); c++) {
                Object field = sheet.getCell(p.getFirstRow() - 1, c).getUserObject("ext_col");
                if (field != null && ext.getCols().contains(field.toString())) {
                    colOf.put(field.toString(), c);
                }
            }
            String[] cols = colOf.keySet().toArray(new String[0]);
            info.setCols(cols);
            info.setDims(floatDims.toArray(new String[0]));
            for (int r = p.getFirstRow(); r < p.getFirstRow() + p.getRowSize(); r++) {
                Object[] values = new Object[cols.length];
                boolean hasValue = false;
                long pk = 0L;
                Map<String, String> rowMembers = new LinkedHashMap<>();
                for (int i = 0; i < cols.length; i++) {
                    Cell cell = sheet.getCell(r, colOf.get(cols[i]));
                    values[i] = cell.getValue();
                    hasValue |= cell.getValue() != null;
                    pk = pk != 0L ? pk : cell.getEXTROWPKID();
                    rowMembers.putAll(cell.getMemberFromUserObjectDimNumbers());
                }
                String[] dimValues = new String[floatDims.size()];
                for (int i = 0; i < dimValues.length; i++) {
                    dimValues[i] = rowMembers.get(floatDims.get(i));
                }
                if (pk != 0L) {
                    info.putUpdateValues(pk, values, dimValues);
                } else if (hasValue) {
                    info.addValue(values, dimValues);
                }
            }
            ExtDataServiceHelper.saveData(info);
        }
        delExtIds = new ArrayList<>();
    }

    public void setDelExtIds(List<Long> delExtIds) {
        this.delExtIds = delExtIds == null ? new ArrayList<>() : delExtIds;
    }

    /** Area range -> number of the disabled extension model it refers to. */
    public Map<String, String> getMessage() {
        return message;
    }

    /** The ranges of the areas whose data can only be cleared on the lower single companies. */
    public List<String> getMergeMessage() {
        return mergeMessage;
    }

    private static boolean isDisabled(String extModelNumber) {
        DynamicObject model = QueryServiceHelper.queryOne("bcm_extendsmodel", "enable",
                new QFilter("number", "=", extModelNumber).toArray());
        return model != null && !"1".equals(model.getString("enable"));
    }

    private static Map<String, String> commonMembers(SpreadManager sm, IRelaMembSupplier<String, String> orgSupplier) {
        Map<String, String> common = MDDataHandleService.getCommonMembers(sm);
        String entity = common.get(PresetConstant.ENTITY_DIM);
        if (orgSupplier != null && entity != null) {
            common.put(PresetConstant.ENTITY_DIM, orgSupplier.access(entity));
        }
        return common;
    }
}
