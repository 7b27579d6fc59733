package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.common.enums.WorkPaperTypeEnum;
import kd.fi.bcm.formplugin.workingpaper.model.Column4Cache;

/** Helpers of working paper templates: preset column types, row dimension members. */
public class WorkPaperUtil {

    /** The preset type of a column: by its number (also as "number@type" of a user-defined paper), else by its header; null for a column of its own. */
    public static WorkPaperTypeEnum getWorkPaperTypeEnum(Column4Cache column) {
        String number = column.getNumber();
        if (number != null) {
            for (WorkPaperTypeEnum e : WorkPaperTypeEnum.values()) {
                if (number.equals(e.getNumber()) || number.endsWith("@" + e.getNumber())) {
                    return e;
                }
            }
        }
        return column.getHeaderName() == null ? null : WorkPaperTypeEnum.getEnumByName(column.getHeaderName());
    }

    /** The preset column types the columns do not hold yet. */
    public static List<WorkPaperTypeEnum> filterPreWorkEnum(List<Column4Cache> columns) {
        Set<WorkPaperTypeEnum> used = new HashSet<>();
        for (Column4Cache column : columns) {
            WorkPaperTypeEnum e = getWorkPaperTypeEnum(column);
            if (e != null) {
                used.add(e);
            }
        }
        List<WorkPaperTypeEnum> result = new ArrayList<>();
        for (WorkPaperTypeEnum e : WorkPaperTypeEnum.values()) {
            if (!used.contains(e)) {
                result.add(e);
            }
        }
        return result;
    }

    /** The members a row dimension entry stands for: each of its members expanded by its range, in order, once each. */
    public static List<Member> analyzRowEntryMember(RowDimensionEntry entry, long modelId) {
        Dimension dim = entry.getDimension();
        String entity = dim.getMemberEntityNumber();
        Set<Long> ids = new LinkedHashSet<>();
        for (Member m : entry.getMembers()) {
            new MembRangeItem(entity, m.getId(), m.getNumber(), m.getScope(), false, modelId).matchItems(item -> ids.add(item.getId()));
        }
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id,number,name", new QFilter("id", "in", ids).toArray())) {
            rows.put(row.getLong("id"), row);
        }
        List<Member> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            if (row != null) {
                Member member = new Member();
                member.setId(id);
                member.setNumber(row.getString("number"));
                member.setName(row.getString("name"));
                member.setDimension(dim);
                member.setDataEntityNumber(entity);
                result.add(member);
            }
        }
        return result;
    }
}
