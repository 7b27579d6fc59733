package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.MembSettingBaseDetail;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.Domain;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * Reads the members of a report's sheet: the filter (view point, page and filter dimensions) and the
 * row and column members of its areas.
 */
public class SpreadMemUtil {

    /** The sheet of the template (its stored spread). */
    public static SpreadManager querySpreadManager(long templateId) {
        TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
        return (SpreadManager) ObjectSerialUtil.deSerializedBytes(template.getData());
    }

    /** The member the sheet's filter holds for the dimension, null when the filter has none. */
    public static String getMemFromFilter(SpreadManager sm, String dimNumber) {
        FilterView filter = sm.getFilter();
        for (Domain domain : new Domain[]{filter.getViewPointDomain(), filter.getPageDomain(), filter.getFilterDomain()}) {
            if (domain != null && domain.containsDimension(dimNumber)) {
                List<IDimMember> members = domain.getDimension(dimNumber).getMembers();
                if (!members.isEmpty()) {
                    return members.get(0).getNumber();
                }
            }
        }
        return null;
    }

    /** Per area of the template, the members of the asked dimensions on its rows and columns. */
    public static List<Map<String, Set<String>>> analysisMemberFromSheet(SpreadManager sm, TemplateModel template, String[] dims) {
        Set<String> asked = new HashSet<>(Arrays.asList(dims));
        List<Map<String, Set<String>>> result = new ArrayList<>();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            Map<String, Set<String>> members = new HashMap<>();
            List<MembSettingBaseDetail> details = new ArrayList<>(area.getRowDimEntries());
            details.addAll(area.getColDimEntries());
            for (MembSettingBaseDetail d : details) {
                String dim = d.getDimension().getNumber();
                if (asked.contains(dim)) {
                    for (Member m : d.getMembers()) {
                        members.computeIfAbsent(dim, k -> new HashSet<>()).add(m.getNumber());
                    }
                }
            }
            result.add(members);
        }
        return result;
    }

    /** The fixed and the floating dimensions of an area's base points. */
    public static Pair<Set<String>, Set<String>> getFixAndFloatDimByPositionInfo(PositionInfo position) {
        Set<String> fixed = new HashSet<>();
        Set<String> floating = new HashSet<>();
        for (BasePointInfo bp : position.getBasePoints()) {
            for (BasePointInnerLineInfo line : bp.getBasePointInnerLineInfo()) {
                IDimension dim = line.getDimension();
                (line.isFloated() ? floating : fixed).add(dim.getNumber());
            }
        }
        return Pair.onePair(fixed, floating);
    }
}
