package kd.fi.bcm.formplugin.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;

/**
 * Lookup (F7) data of report cells: members of float dimensions and the enum items of enum-type
 * cells and extension columns.
 */
public class CellEventService {

    /** Sends the members of the float dimension an extension area's column stands for; false when the cell is no such column. */
    public static boolean extFloatF7LookUpData(LookUpDataArgs args, AbstractMultiReportPlugin plugin, SpreadManager spread,
            String spreadKey, IClientViewProxy proxy) {
        PositionInfo posInfo = spread.getInAreaPositionByXY(args.getR(), args.getC());
        if (posInfo == null || posInfo.getExtendInfo() == null) {
            return false;
        }
        String dimNumber = plugin.getExtColNumber(args.getR(), args.getC());
        for (FloatDimInfo floatdim : posInfo.getExtendInfo().getFloatdims()) {
            if (floatdim.getDimension().getNumber().equals(dimNumber)) {
                setFloatLookUpMembers(args, plugin, spreadKey, proxy, dimNumber, floatdim.getDynaMembScopes());
                return true;
            }
        }
        return false;
    }

    /** Sends the members of the dimension matching the typed text, limited to the scopes when there are any. */
    public static void setFloatLookUpMembers(LookUpDataArgs args, AbstractMultiReportPlugin plugin, String spreadKey,
            IClientViewProxy proxy, String dimNumber, List<DynaMembScopeInfo> scopes) {
        long modelId = plugin.getModelId();
        String entityNum = MemberReader.getEntityNumberByDim(modelId, dimNumber);
        QFilter scopeFilter = TemplateFloatUtil.getFloatQFilter(modelId, MemberReader.getDimensionIdByNum(modelId, dimNumber),
                scopes, dimNumber);
        SpreadUtils.spreadF7lookUpData(proxy, spreadKey, entityNum, dimNumber, args, modelId, scopeFilter, null, null);
    }

    /** The enum item names of an extension column of the group. */
    public static List<Object> getExtColEnumItems(long modelId, String extGroup, String headCol) {
        List<Object> items = new ArrayList<>(16);
        long enumItemId = getExtColEnumItemId(modelId, extGroup, headCol);
        if (enumItemId != 0L) {
            for (DynamicObject value : EnumItemServiceHelper.queryEnumValue(Collections.singleton(enumItemId))) {
                items.add(value.getString("name"));
            }
        }
        return items;
    }

    /**
     * The lookup data ([id, number, name] rows, r, c) of the enum items of the cell that match the typed text: of its
     * enum-type member for a data cell, of its extension column otherwise. Empty when there are none.
     */
    public static Map<String, Object> setEnumValues(long modelId, SpreadManager spread, IPageCache pageCache, LookUpDataArgs args) {
        Map<String, Object> data = new HashMap<>(4);
        Cell cell = spread.getBook().getSheet(0).getCell(args.getR(), args.getC());
        long enumItemId = 0L;
        if (cell.isMdDataDomain()) {
            if (DataTypeEnum.ENUMTP == CellDataTypeUtil.getCellDataType(modelId, cell, pageCache, spread, new HashMap<>())) {
                enumItemId = getMemberEnumItemId(modelId, cell, spread);
            }
        } else {
            PositionInfo posInfo = spread.getInAreaPositionByXY(args.getR(), args.getC());
            if (posInfo != null && posInfo.getExtendInfo() != null) {
                enumItemId = getExtColEnumItemId(modelId, posInfo.getExtendInfo().getExtGroup(),
                        spread.getExtHeadCol2(args.getR(), args.getC()));
            }
        }
        if (enumItemId == 0L) {
            return data;
        }
        String search = args.getValue() == null ? "" : args.getValue().trim();
        List<Object> rows = new ArrayList<>(16);
        for (DynamicObject value : EnumItemServiceHelper.queryEnumValue(Collections.singleton(enumItemId))) {
            String number = value.getString("number");
            String name = value.getString("name");
            if (search.isEmpty() || (number != null && number.contains(search)) || (name != null && name.contains(search))) {
                rows.add(Arrays.asList(value.getString("id"), number, name));
            }
        }
        if (!rows.isEmpty()) {
            data.put("data", rows);
            data.put("r", args.getR());
            data.put("c", args.getC());
        }
        return data;
    }

    private static long getExtColEnumItemId(long modelId, String extGroup, String headCol) {
        DynamicObject field = QueryServiceHelper.queryOne("bcm_structofextend", "enumitem.id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("number", "=", headCol), new QFilter("parent.number", "=", extGroup)});
        return field == null ? 0L : field.getLong("enumitem.id");
    }

    /** The enum item of the first enum-type member among the cell's own and the report's view point and page members. */
    private static long getMemberEnumItemId(long modelId, Cell cell, SpreadManager spread) {
        Map<String, String> members = new LinkedHashMap<>(cell.getMemberFromUserObjectDimNumbers());
        CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spread).forEach(members::putIfAbsent);
        for (Map.Entry<String, String> e : members.entrySet()) {
            String entityNum = MemberReader.getEntityNumberByDim(modelId, e.getKey());
            if (entityNum == null) {
                continue;
            }
            QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("number", "=", e.getValue())};
            DynamicObject member = QueryServiceHelper.queryOne(entityNum, "datatype", filters);
            if (member != null && DataTypeEnum.ENUMTP.getOIndex().equals(member.getString("datatype"))) {
                DynamicObject item = QueryServiceHelper.queryOne(entityNum, "enumitem.id", filters);
                if (item != null && item.getLong("enumitem.id") != 0L) {
                    return item.getLong("enumitem.id");
                }
            }
        }
        return 0L;
    }
}
