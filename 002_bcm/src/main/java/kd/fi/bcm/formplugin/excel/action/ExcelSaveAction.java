/*
 * Handles two Excel-client writes. execute turns the posted data cells into one OLAP CellSet,
 * saves it into the model's cube and then writes an operation log entry. updateReportStatus
 * changes the status of the listed reports through ReportServiceHelper and counts as successful
 * when no messages come back.
 */
package kd.fi.bcm.formplugin.excel.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.common.CellSet;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.excel.AbstractExcelAction;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;

/**
 * Excel 端保存报表数据、修改报表状态
 */
public class ExcelSaveAction extends AbstractExcelAction {
    /**
     * The resource module from which every loadKDString text of this class is read.
     */
    private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    public ExcelSaveAction() {
    }

    public ExcelSaveAction(Map<String, Object> param) {
        super(param);
    }

    /**
     * 保存报表数据到多维模型：fixDimCells 为各数据单元格（memberCross 为 "维度.成员" 以分号连接，value 为值），
     * 其余维度取报表上下文（组织、年、期间、情景、币种）及 extraDimensions
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object execute() {
        List<Map<String, Object>> cells = (List<Map<String, Object>>) param.get("fixDimCells");
        // With no cells to save, success is returned without touching the cube or the log.
        if (cells == null || cells.isEmpty()) {
            return new ExcelApiOutput(true);
        }
        // The context dimensions come first, in this order, and then the extra dimensions. A cell
        // takes these members for every dimension its memberCross does not name.
        Map<String, String> context = new LinkedHashMap<>(16);
        context.put(PresetConstant.ENTITY_DIM, getEntityNumber());
        context.put(PresetConstant.FY_DIM, getYearNumber());
        context.put(PresetConstant.PERIOD_DIM, getPeriodNumber());
        context.put(PresetConstant.SCENE_DIM, getScenarioNumber());
        context.put(PresetConstant.CURRENCY_DIM, getCurrencyNumber());
        if (getExtraDimensions() != null) {
            getExtraDimensions().forEach((dim, member) -> context.put(dim, String.valueOf(member)));
        }
        List<Map<String, String>> coordinates = new ArrayList<>(cells.size());
        Set<String> dims = new LinkedHashSet<>(context.keySet());
        for (Map<String, Object> cell : cells) {
            Map<String, String> coordinate = new LinkedHashMap<>(context);
            // Each part is split at its first dot, so "D1.m1;D2.a.b" gives D1 → m1 and D2 → a.b. A
            // part with no dot, or starting with a dot, is ignored. A missing memberCross gives
            // the text "null", which has no dot, so the cell keeps the context members only.
            for (String member : String.valueOf(cell.get("memberCross")).split(";")) {
                int dot = member.indexOf('.');
                if (dot > 0) {
                    coordinate.put(member.substring(0, dot), member.substring(dot + 1));
                }
            }
            // The dimension list is the union over all cells, in first-seen order. A cell that
            // lacks one of these dimensions gets a null member for it below.
            dims.addAll(coordinate.keySet());
            coordinates.add(coordinate);
        }
        String money = FacTabFieldDefEnum.FIELD_MONEY.getField();
        String[] dimArray = dims.toArray(new String[0]);
        SaveCommandInfo info = new SaveCommandInfo();
        info.setMeasures(new String[]{money});
        info.setDimensions(dimArray);
        CellSet cellSet = new CellSet(dimArray, new String[]{money});
        cellSet.setFromQuery(false);
        // The coordinates were added in the same order as the cells, so index i pairs each cell's
        // value with its own coordinate.
        for (int i = 0; i < cells.size(); i++) {
            Map<String, String> coordinate = coordinates.get(i);
            String[] members = new String[dimArray.length];
            for (int j = 0; j < dimArray.length; j++) {
                members[j] = coordinate.get(dimArray[j]);
            }
            cellSet.set(members, money, cells.get(i).get("value"));
        }
        // All cells are saved in one call to the model's cube. The success log is written only
        // after saveData returns.
        OlapServiceHelper.saveData(info, cellSet, QueryDimensionServiceHelper.getModelNumber(getModelId()));
        String opName = ResManager.loadKDString("保存数据", "ExcelSaveAction_0", FI_BCM_FORMPLUGIN);
        ExcelActionHelper.writeLog(opName, String.format(ResManager.loadKDString("%s成功", "ExcelSaveAction_1", FI_BCM_FORMPLUGIN), opName), getModelId(), "bcm_report_list");
        return new ExcelApiOutput(true);
    }

    /**
     * 修改报表状态：reportIds 的报表改为 status（报表状态编码）；返回是否成功及各报表的提示
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> updateReportStatus(Map<String, Object> param) {
        // reportIds must be present; it is copied before being turned into an array.
        List<Object> reportIds = new ArrayList<>((List<Object>) param.get("reportIds"));
        // status is the report status code sent as text and mapped to its enum.
        ReportStatusEnum status = ReportStatusEnum.getStatusEnumBy(String.valueOf(param.get("status")));
        List<String> messages = ReportServiceHelper.updateReportStatus(status, reportIds.toArray());
        Map<String, Object> result = new HashMap<>(4);
        // Success means no messages came back, whether null or empty. The messages are passed
        // through unchanged for the client to show per report.
        result.put("success", messages == null || messages.isEmpty());
        result.put("messages", messages);
        return result;
    }
}
