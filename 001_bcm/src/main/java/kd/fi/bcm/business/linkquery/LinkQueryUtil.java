package kd.fi.bcm.business.linkquery;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * Finds the report a data cell (its members by dimension number) is shown in, for tracing data to it.
 */
public class LinkQueryUtil {

    /**
     * The report to open for the members: organisation, template, year, period and model ids, the cell and
     * the members (numtomems); null when no template of the model shows a cell of those members. With an
     * extends model, only its templates are searched and extendnumtomems carries the members as well.
     */
    public static Map<String, Object> getLinkParam(long modelId, Map<String, String> members, Long extModelId) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode org = members.get(PresetConstant.ENTITY_DIM + "Id") != null
                ? MemberReader.findEntityMemberById(modelNumber, Long.valueOf(members.get(PresetConstant.ENTITY_DIM + "Id").split(",")[0]))
                : MemberReader.findEntityMemberByNum(modelNumber, members.get(PresetConstant.ENTITY_DIM));
        IDNumberTreeNode year = MemberReader.findFyMemberByNum(modelNumber, members.get(PresetConstant.FY_DIM));
        IDNumberTreeNode period = MemberReader.findPeriodMemberByNum(modelNumber, members.get(PresetConstant.PERIOD_DIM));
        if (org == IDNumberTreeNode.NotFoundTreeNode || year == IDNumberTreeNode.NotFoundTreeNode || period == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        QFilter filter = new QFilter("model", "=", modelId);
        if (extModelId != null && extModelId != 0L) {
            filter.and("id", "in", QueryServiceHelper.query("bcm_extmodelref", "template.id", new QFilter("extmodel.id", "=", extModelId).toArray())
                    .stream().map(r -> r.getLong("template.id")).collect(Collectors.toSet()));
        }
        for (DynamicObject t : QueryServiceHelper.query("bcm_templateentity", "id", new QFilter[]{filter}, "sequence,number")) {
            TemplateModel template = TemplateServiceHelper.getTemplateModelById(t.getLong("id"));
            String cell = findCell(template, members);
            if (cell != null) {
                Map<String, Object> param = new HashMap<>();
                param.put("entity", org.getId());
                param.put("tem", t.getLong("id"));
                param.put("fyear", year.getId());
                param.put("period", period.getId());
                param.put("model", modelId);
                param.put("cell", cell);
                param.put("numtomems", new LinkedHashMap<>(members));
                if (extModelId != null && extModelId != 0L) {
                    param.put("extendnumtomems", new LinkedHashMap<>(members));
                }
                return param;
            }
        }
        return null;
    }

    /** The axis of the first data cell of the template whose members agree with the given ones. */
    private static String findCell(TemplateModel template, Map<String, String> members) {
        if (template == null || template.getData() == null || template.getData().isEmpty()) {
            return null;
        }
        SpreadManager spread = JsonSerializerUtil.toSpreadManager(template.getData());
        String[] found = new String[1];
        spread.getBook().getSheet(0).iteratorCells(cell -> {
            if (found[0] == null && cell.isMdDataDomain() && matches(cell, members)) {
                found[0] = cell.getExcelAxis();
            }
        });
        return found[0];
    }

    private static boolean matches(Cell cell, Map<String, String> members) {
        Map<String, String> cellMembers = cell.getMemberFromUserObjectDimNumbers();
        if (cellMembers.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, String> e : cellMembers.entrySet()) {
            String wanted = members.get(e.getKey());
            if (wanted != null && !wanted.equals(e.getValue())) {
                return false;
            }
        }
        return true;
    }
}
