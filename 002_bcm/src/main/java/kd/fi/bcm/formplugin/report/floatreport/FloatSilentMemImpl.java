/*
 * Turns free-text float values into real dimension members in two phases that share state only
 * through cell user objects. While values are entered, setTempMember marks a cell with a temp
 * DimMember whose name, number and third field are all the entered text, and stores the float line
 * on the cell. When the report is saved, checkAndSaveMember collects the temp members of sheet 0
 * by line. For each line it reuses members that already have the same name and creates the rest
 * under the line's add-to member. It then rewrites every temp member with the real number and id
 * and removes the line marker from each cell.
 */
package kd.fi.bcm.formplugin.report.floatreport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Silent float members: a float value that names no member gets a temporary member (named by the
 * value) that is created under the line's add-to member when the report is saved.
 */
public class FloatSilentMemImpl {

    /**
     * Key of the cell user object that holds the BasePointInnerLineInfo; checkAndSaveMember uses
     * it to find marked cells and removes it from every cell at the end.
     */
    private static final String SILENTLINE = "silentmemline";

    /** Puts a temporary member named input on the cell; false where the line has no add-to member. */
    public static boolean setTempMember(BasePointInnerLineInfo bn, Cell cell, Pair<String, String> dim, String input) {
        // With no line or no add-to member there is no parent to create the member under, so any
        // members on the cell are cleared and false is returned; a null cell only affects whether
        // the cell is touched, not the result.
        if (bn == null || bn.getMemberAddOf() == null) {
            if (cell != null) {
                cell.clearMembersOfUserObject();
            }
            return false;
        }
        if (cell != null) {
            // The dimension is built from the pair (p1, p2) and the line dimension's uqCode, which
            // checkAndSaveMember later uses as the entity to query and save in.
            DimMember temp = new DimMember(input, input, input, new Dimension(dim.p1, dim.p2, bn.getDimension().getUqCode()));
            temp.setTemp(true);
            cell.addDim2UserObject(temp);
            // Storing the line is what marks the cell for checkAndSaveMember.
            cell.setUserObject(SILENTLINE, bn);
        }
        return true;
    }

    /** Creates the temporary members of the sheet (an existing member of the same name is reused). */
    public static void checkAndSaveMember(long modelId, SpreadManager sm) {
        // A LinkedHashMap keeps lines in the order their first marked cell is met, and grouping by
        // line keeps members of different dimensions and parents apart.
        Map<BasePointInnerLineInfo, List<DimMember>> temps = new LinkedHashMap<>();
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            BasePointInnerLineInfo line = (BasePointInnerLineInfo) cell.getUserObject(SILENTLINE);
            if (line == null || cell.getMemberFromUserObject() == null) {
                return;
            }
            for (IDimMember m : cell.getMemberFromUserObject()) {
                // Only members still flagged temp are collected, so members resolved by an earlier
                // save are not created again.
                if (m instanceof DimMember && m.isTemp()) {
                    temps.computeIfAbsent(line, k -> new ArrayList<>()).add((DimMember) m);
                }
            }
        });
        for (Map.Entry<BasePointInnerLineInfo, List<DimMember>> entry : temps.entrySet()) {
            BasePointInnerLineInfo line = entry.getKey();
            String dimNumber = line.getDimension().getNumber();
            String entity = line.getDimension().getUqCode();
            List<String> names = new ArrayList<>();
            for (DimMember m : entry.getValue()) {
                // Names are deduplicated so several cells with the same value yield one member;
                // cells "A", "B", "A" give names [A, B].
                if (!names.contains(m.getName())) {
                    names.add(m.getName());
                }
            }
            Map<String, DynamicObject> byName = new HashMap<>();
            // Looks up members of this model and dimension that already carry one of the names;
            // putIfAbsent keeps the first row when several rows share a name.
            DynamicObjectCollection exist = QueryServiceHelper.query(entity, "id,number,name", new QFilter[]{
                    new QFilter("model", "=", modelId), new QFilter("dimension.number", "=", dimNumber), new QFilter("name", "in", names)});
            for (DynamicObject obj : exist) {
                byName.putIfAbsent(obj.getString("name"), obj);
            }
            // Only names with no existing member remain; with names [A, B] and A already present,
            // this leaves [B].
            names.removeAll(byName.keySet());
            if (!names.isEmpty()) {
                IDimMember addOf = line.getMemberAddOf();
                DynamicObject addOfObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(addOf.getId()), entity);
                // One number per new name comes from the coding rule of the add-to member, and
                // numbers[i] is paired with names.get(i).
                String[] numbers = CodeRuleUtil.getDimensionNumber(entity, addOfObj, names.size());
                LinkedHashMap<String, String> newMembers = new LinkedHashMap<>(names.size());
                for (int i = 0; i < names.size(); i++) {
                    newMembers.put(numbers[i], names.get(i));
                }
                Long parent = addOf.getId();
                // For the user-defined member tree the parent is resolved by
                // FloatLogicImpl.getRealParent from the add-to number and add position; for any
                // other entity the add-to member's id is the parent.
                if ("bcm_userdefinedmembertree".equalsIgnoreCase(entity)) {
                    parent = FloatLogicImpl.getRealParent(modelId, entity, dimNumber, addOf.getNumber(), line.getAddPositionEnum());
                }
                // Saved rows go into byName so the loop below finds both reused and newly created
                // members.
                for (DynamicObject obj : FloatLogicImpl.saveMember(modelId, dimNumber, newMembers, parent, line.getAddPositionEnum().getVal())) {
                    byName.put(obj.getString("name"), obj);
                }
            }
            // Every collected member, including duplicates of a name, takes the number and id of
            // the row with its name and loses its temp flag.
            for (DimMember m : entry.getValue()) {
                DynamicObject obj = byName.get(m.getName());
                m.setNumber(obj.getString("number"));
                m.setId(obj.getLong("id"));
                m.setTemp(false);
            }
        }
        // The marker is removed from all cells so that a later save does not process these cells
        // again.
        sm.getBook().getSheet(0).iteratorCells(cell -> cell.removeUserObject(SILENTLINE));
    }
}
