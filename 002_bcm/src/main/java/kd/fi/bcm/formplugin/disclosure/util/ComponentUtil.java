/*
 * Fills a saved report component with figures from the cube. getComponentWithData loads the
 * component's serialized sheet and selected area and rebuilds the spread of its report template.
 * It builds a dimension context from the template's common members, overridden by the requested
 * entity, year, period, scene and currency, and hands both to fillData. fillData walks the
 * template cells inside the area and groups the data cells by their ordered dimension list. It
 * runs one OLAP query per group on the model's cube and writes each value into the component sheet
 * at the cell's offset from the area start.
 */
package kd.fi.bcm.formplugin.disclosure.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/** Report components (bcm_component_info): a saved area of a report template, filled with the data of a report context. */
public class ComponentUtil {
    /**
     * The single measure queried for every cell.
     */
    private static final String MEASURE = FacTabFieldDefEnum.FIELD_MONEY.getField();

    /**
     * The component's sheet with the data cells of its area read from the cube for the given model, entity,
     * year, period, scene and currency ids: "sheet", "sheets_columns" (the template's column settings),
     * "sheets_area_start" and "sheets_area_end" (x, y of the area's corners in the template).
     */
    public static Map<String, Object> getComponentWithData(Map<String, Long> params) {
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject component = BusinessDataServiceHelper.loadSingle(params.get("component"), "bcm_component_info");
        Sheet sheet = (Sheet) SerializationUtils.deSerializeFromBase64(component.getString("slice"));
        // selectedarea holds two cell positions joined by ':'. pos2XY turns each into {x, y}, and
        // fillData reads index 0 as the column and index 1 as the row.
        String[] area = component.getString("selectedarea").split(":");
        int[] startXY = ExcelUtils.pos2XY(area[0]);
        int[] endXY = ExcelUtils.pos2XY(area[1]);
        Object template = component.get("template");
        // The template property may come back as a loaded object or as a raw id; both paths yield
        // the template id.
        long templateId = template instanceof DynamicObject ? ((DynamicObject) template).getLong("id") : Long.parseLong(String.valueOf(template));
        TemplateModel templateModel = TemplateServiceHelper.getTemplateModelById(templateId);
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(templateModel.getRptData());
        Long modelId = params.get("model");
        String modelNumber = MemberReader.findModelNumberById(modelId);
        // The common members are copied into an insertion-ordered map, so putMember can override
        // them per dimension without touching the spread's own data.
        Map<String, String> context = new LinkedHashMap<>(MDDataHandleService.getCommonMembers(sm));
        // Each of the five dimensions is overridden only when its id resolves to a member.
        // Otherwise the template's common member for that dimension, if it has one, stays in the
        // context.
        putMember(context, PresetConstant.ENTITY_DIM, MemberReader.findEntityMemberById(modelId, params.get("entity")));
        putMember(context, PresetConstant.FY_DIM, MemberReader.findFyMemberById(modelId, params.get("year")));
        putMember(context, PresetConstant.PERIOD_DIM, MemberReader.findPeriodMemberById(modelId, params.get("period")));
        putMember(context, PresetConstant.SCENE_DIM, MemberReader.findScenaMemberById(modelId, params.get("scene")));
        putMember(context, PresetConstant.CURRENCY_DIM, MemberReader.findCurrencyMemberById(modelId, params.get("currency")));
        // Only the first sheet of the template spread is read; its cells give the members, and the
        // component sheet receives the values.
        fillData(sm.getBook().getSheet(0), sheet, startXY, endXY, modelNumber, context);
        result.put("sheet", sheet);
        result.put("sheets_columns", getColumns(templateModel.getSpreadJson()));
        result.put("sheets_area_start", startXY);
        result.put("sheets_area_end", endXY);
        return result;
    }

    /**
     * A null member leaves the context unchanged.
     */
    private static void putMember(Map<String, String> context, String dim, IDNumberTreeNode member) {
        if (member != null) {
            context.put(dim, member.getNumber());
        }
    }

    /** Reads each data cell of the area from the cube and sets the value on the component sheet at its offset. */
    private static void fillData(Sheet templateSheet, Sheet sheet, int[] startXY, int[] endXY, String modelNumber, Map<String, String> context) {
        // The key is the ordered list of dimension names of a cell's coordinates. Cells with the
        // same list share one cube query.
        Map<List<String>, List<Cell>> cellsByDims = new LinkedHashMap<>();
        Map<Cell, Map<String, String>> coordinatesOf = new LinkedHashMap<>();
        templateSheet.iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], cell -> {
            // Cells that are not data cells, and data cells with no bound members, get no value.
            if (!cell.isMdDataDomain() || cell.getMemberFromUserObject() == null) {
                return;
            }
            // The cell's own members replace context members of the same dimension. Dimensions new
            // to the context are appended at the end, so cells that add different dimensions fall
            // into different groups.
            Map<String, String> coordinates = new LinkedHashMap<>(context);
            coordinates.putAll(cell.getMemberFromUserObjectDimNumbers());
            coordinatesOf.put(cell, coordinates);
            cellsByDims.computeIfAbsent(new ArrayList<>(coordinates.keySet()), k -> new ArrayList<>()).add(cell);
        });
        try (OlapConnection connection = new OlapConnection(modelNumber)) {
            for (Map.Entry<List<String>, List<Cell>> e : cellsByDims.entrySet()) {
                // Per dimension, this collects the union of members across the group's cells. The
                // query therefore covers every combination of them, and each cell later picks out
                // its own coordinate.
                Map<String, Set<String>> members = new LinkedHashMap<>();
                for (Cell cell : e.getValue()) {
                    coordinatesOf.get(cell).forEach((d, m) -> members.computeIfAbsent(d, k -> new LinkedHashSet<>()).add(m));
                }
                List<DimensionFilterItem> filters = new ArrayList<>();
                members.forEach((d, m) -> filters.add(new DimensionFilterItem(d, m)));
                // The connection is closed by try-with-resources even when a query throws.
                CellSet set = new OlapCommand(connection).ExecuteCellSet(e.getKey().toArray(new String[0]), new String[]{MEASURE}, filters);
                for (Cell cell : e.getValue()) {
                    // The coordinate map's key order equals the group key, because the key list
                    // was built from that same map. Its values are therefore in the dimension
                    // order the CellSet was queried with.
                    Object value = set.get(coordinatesOf.get(cell).values().toArray(new String[0]), MEASURE);
                    // The target is relative to the area start. For example, an area starting at
                    // template row 3, column 1 puts a cell at row 5, column 2 into row 2, column 1
                    // of the component sheet.
                    sheet.getCell(cell.getRow() - startXY[1], cell.getCol() - startXY[0]).setValue(value);
                }
            }
        }
    }

    /** The "columns" settings of the first sheet of the template's spread JSON; null when it has none. */
    private static JSONArray getColumns(String spreadJson) {
        // A null or empty spread JSON returns null before any decompression.
        if (spreadJson == null || spreadJson.isEmpty()) {
            return null;
        }
        JSONObject sheets = JSONObject.parseObject(JsonSerializerUtil.uncompress(spreadJson)).getJSONObject("sheets");
        if (sheets == null || sheets.isEmpty()) {
            return null;
        }
        // Whatever sheet the "sheets" object yields first is used. getJSONArray returns null when
        // that sheet has no "columns" key.
        return ((JSONObject) sheets.values().iterator().next()).getJSONArray("columns");
    }
}
