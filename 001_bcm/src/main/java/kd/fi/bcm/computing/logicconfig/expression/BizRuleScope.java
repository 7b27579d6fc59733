/*
 * Turns a rule's stored scope text, or a row of the scope grid, into scope objects, and toString
 * writes each one back as a "dim|include|exclude" row. Both factories fill in the member numbers
 * first. They then derive the display names from those numbers through showName, which looks each
 * number up in the model's member cache. The names are never written back into the stored row.
 * Only these factories set the names, since the class has no setters for them.
 */
package kd.fi.bcm.computing.logicconfig.expression;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * The members of one dimension a configured rule runs on, and those it leaves out. Stored as
 * "dim|include|exclude" with members "number@range" joined by ','; scopes joined by ';'.
 */
public class BizRuleScope {

    private String dimension;
    /**
     * Comma-joined "number@range" members as stored; the matching name field holds their display
     * text.
     */
    private String includeNumber;
    /**
     * Display text derived once when the object is built; changing includeNumber later through its
     * setter leaves this value as it was.
     */
    private String includeName;
    private String excludeNumber;
    private String excludeName;

    public static List<BizRuleScope> parseScope(String scope, long modelId) {
        List<BizRuleScope> list = new ArrayList<>();
        if (scope == null || scope.isEmpty()) {
            return list;
        }
        // split drops trailing empty pieces, so a final ';' adds no row, and rows without '|' are
        // skipped. For example, "Entity|A@10,B|C;junk;Account||" gives two scopes, Entity and
        // Account.
        for (String row : scope.split(";")) {
            if (!row.contains("|")) {
                continue;
            }
            // The limit -1 keeps empty trailing cells, so "Account||" yields three cells with
            // empty include and exclude rather than one cell; cells past the third are ignored.
            String[] cells = row.split("\\|", -1);
            BizRuleScope s = new BizRuleScope();
            s.dimension = cells[0];
            s.includeNumber = cells.length > 1 ? cells[1] : "";
            s.excludeNumber = cells.length > 2 ? cells[2] : "";
            s.includeName = showName(modelId, s.dimension, s.includeNumber);
            s.excludeName = showName(modelId, s.dimension, s.excludeNumber);
            list.add(s);
        }
        return list;
    }

    /** A scope from a row of the scope grid. */
    public static BizRuleScope transferFromDynamicObject(DynamicObject row, long modelId) {
        BizRuleScope s = new BizRuleScope();
        s.dimension = row.getString("dimension");
        s.includeNumber = row.getString("include_number");
        s.excludeNumber = row.getString("exclude_number");
        s.includeName = row.getString("include");
        s.excludeName = row.getString("exclude");
        // Names already in the grid row win; only empty ones are rebuilt from the numbers.
        if (s.includeName == null || s.includeName.isEmpty()) {
            s.includeName = showName(modelId, s.dimension, s.includeNumber);
        }
        if (s.excludeName == null || s.excludeName.isEmpty()) {
            s.excludeName = showName(modelId, s.dimension, s.excludeNumber);
        }
        return s;
    }

    /** "name" or "name的range" for each "number@range", as the grid shows them. */
    private static String showName(long modelId, String dim, String members) {
        // Null or empty members give "" without touching the member cache.
        if (members == null || members.isEmpty()) {
            return "";
        }
        String modelNumber = MemberReader.findModelNumberById(modelId);
        StringBuilder sb = new StringBuilder();
        for (String m : members.split(",")) {
            // A member without '@' gets the default range passed below; a non-numeric range makes
            // parseInt throw NumberFormatException.
            String[] parts = m.split("@");
            IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, parts[0]);
            // A number not found in the cache, or a member with no name, shows its number instead.
            String name = node == null || node.getName() == null ? parts[0] : node.getName();
            RangeEnum.buildScopeShowName(sb, name, parts.length > 1 ? Integer.parseInt(parts[1]) : RangeEnum.VALUE_10.getValue());
        }
        // Cuts the last character off the built text; when nothing was built the result is "".
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    public String getDimension() {
        return dimension;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public String getIncludeNumber() {
        return includeNumber;
    }

    public void setIncludeNumber(String includeNumber) {
        this.includeNumber = includeNumber;
    }

    public String getIncludeName() {
        return includeName;
    }

    public String getExcludeNumber() {
        return excludeNumber;
    }

    public void setExcludeNumber(String excludeNumber) {
        this.excludeNumber = excludeNumber;
    }

    public String getExcludeName() {
        return excludeName;
    }

    @Override
    public String toString() {
        // Null numbers print as empty cells so the row parses back with parseScope; e.g. dimension
        // Entity, include null and exclude "C" give "Entity||C".
        return dimension + "|" + (includeNumber == null ? "" : includeNumber) + "|" + (excludeNumber == null ? "" : excludeNumber);
    }
}
