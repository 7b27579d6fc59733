package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.common.collect.HashMultimap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo;
import kd.fi.bcm.spread.model.IDimMember;

/** Helpers for collect formulas of a report: float placeholders ("@dim"), their member combinations and formula rows. */
public class AnalysisFormulaUtil {

    private static final Pattern FLOAT_PARAM = Pattern.compile("@([\\w.]+)");

    /** Told, for each accounting-dimension value, the assistant data found for it (null when none) with its dimension and value. */
    @FunctionalInterface
    public interface AssgrpConsumer {
        void accept(DynamicObject assDyn, String glDim, String value);
    }

    /** Collects the float placeholders of the formula: p1 gets each placeholder as written ("@dim"), p2 its dimension. */
    public static void generateFloatAcctDy(String formula, Pair<List<String>, List<String>> pair) {
        if (formula == null) {
            return;
        }
        Matcher m = FLOAT_PARAM.matcher(formula);
        while (m.find()) {
            if (!pair.p1.contains(m.group())) {
                pair.p1.add(m.group());
                pair.p2.add(m.group(1));
            }
        }
    }

    /** Adds to result every combination taking one value of each list of dimValue, from list index on. */
    public static void descartes(List<List<String>> dimValue, List<List<String>> result, int index, List<String> current) {
        if (index >= dimValue.size()) {
            if (!dimValue.isEmpty()) {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        for (String v : dimValue.get(index)) {
            current.add(v);
            descartes(dimValue, result, index + 1, current);
            current.remove(current.size() - 1);
        }
    }

    /**
     * For each accounting dimension and value, "dim-value" -> the numbers of the assistant data whose
     * number or cnumber is that value (bd_assistantdata_detail), or the value itself when there is none;
     * the consumer, when given, is told each pair.
     */
    public static HashMultimap<String, String> getAssgrpMapValue(Map<String, Set<String>> glDimToValues, AssgrpConsumer consumer) {
        HashMultimap<String, String> result = HashMultimap.create();
        for (Map.Entry<String, Set<String>> e : glDimToValues.entrySet()) {
            String glDim = e.getKey();
            for (String value : e.getValue()) {
                QFilter filter = new QFilter("number", "=", value).or("cnumber", "=", value);
                List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("bd_assistantdata_detail", "id,number,cnumber",
                        filter.toArray()));
                if (rows.isEmpty()) {
                    result.put(glDim + "-" + value, value);
                    if (consumer != null) {
                        consumer.accept(null, glDim, value);
                    }
                }
                for (DynamicObject row : rows) {
                    result.put(glDim + "-" + value, row.getString("number"));
                    if (consumer != null) {
                        consumer.accept(row, glDim, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * The collect formulas of a spread as rows like those of bcm_intergration_entity: for each data cell with a
     * formula its template, "datafrom", "dimkey"/"membkey" (dimension and member numbers joined by '|'), "currency",
     * "cellid" and, for a cell of a float area, "floatarea"; with onlyWithMembers, cells without members are left out.
     */
    public static List<DynamicObject> getFormulaDyo(SpreadManager sm, long templateId, String currency, boolean onlyWithMembers) {
        List<DynamicObject> rows = new ArrayList<>();
        if (sm == null) {
            return rows;
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.hasFormula() || onlyWithMembers && (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().isEmpty())) {
                return;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bcm_intergration_entity");
            DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bcm_templateentity");
            template.set("id", templateId);
            row.set("template", template);
            row.set("datafrom", cell.getFormula());
            row.set("currency", currency);
            List<String> dims = new ArrayList<>();
            List<String> membs = new ArrayList<>();
            if (cell.getMemberFromUserObject() != null) {
                for (IDimMember m : cell.getMemberFromUserObject()) {
                    dims.add(m.getDimension().getNumber());
                    membs.add(m.getNumber());
                }
            }
            row.set("dimkey", String.join("|", dims));
            row.set("membkey", String.join("|", membs));
            Object cid = cell.getUserObject("cid");
            if (cid != null) {
                row.set("cellid", cid);
            }
            PositionInfo p = sm.getInAreaPositionByXY(cell.getRow(), cell.getCol());
            if (p != null && p.isFloatPosition()) {
                row.set("floatarea", p.getAreaRange());
            }
            rows.add(row);
        });
        return rows;
    }

    /** Dimension number -> member numbers of the float scopes (each member with its range) of the template's area with this range. */
    public static Map<String, Set<String>> getFloatDimmembMap(Long templateId, String floatArea) {
        Map<String, Set<String>> result = new LinkedHashMap<>();
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "data,model.number", new QFilter("id", "=", templateId).toArray());
        if (template == null) {
            return result;
        }
        SpreadManager sm = JsonSerializerUtil.toSpreadManager(template.getString("data"));
        if (sm == null) {
            return result;
        }
        PositionInfo p = sm.getAreaManager().searchStorePositionInfo(floatArea);
        if (p == null) {
            return result;
        }
        String modelNumber = template.getString("model.number");
        for (BasePointInfo bp : p.getBasePoints()) {
            for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                if (!line.isFloated()) {
                    continue;
                }
                String dim = line.getDimension().getNumber();
                Set<String> members = result.computeIfAbsent(dim, k -> new LinkedHashSet<>());
                for (DynaMembScopeInfo scope : line.getDynaMembScopes()) {
                    members.addAll(expand(modelNumber, dim, scope.getMember().getNumber(), scope.getRangeId()));
                }
            }
        }
        return result;
    }

    /** The numbers of the members a member with a range stands for (itself, children, descendants, siblings, leaves). */
    private static List<String> expand(String modelNumber, String dim, String number, int range) {
        List<String> numbers = new ArrayList<>();
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, number);
        if (node == null || node.getId() == null || node.getId() == -1L) {
            numbers.add(number);
            return numbers;
        }
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        switch (range) {
            case 20:
                nodes.addAll(node.getChildren());
                break;
            case 30:
                nodes.add(node);
                nodes.addAll(node.getChildren());
                break;
            case 40:
                nodes.addAll(node.getAllChildren());
                break;
            case 50:
                nodes.add(node);
                nodes.addAll(node.getAllChildren());
                break;
            case 60:
                nodes.addAll(node.getBrother());
                break;
            case 70:
                nodes.add(node);
                nodes.addAll(node.getBrother());
                break;
            case 90:
                for (IDNumberTreeNode n : node.getAllChildren()) {
                    if (n.isLeaf()) {
                        nodes.add(n);
                    }
                }
                if (node.isLeaf()) {
                    nodes.add(node);
                }
                break;
            default:
                nodes.add(node);
        }
        for (IDNumberTreeNode n : nodes) {
            numbers.add(n.getNumber());
        }
        return numbers;
    }
}
