/*
 * Holds one check of a configured rule's condition and converts it between three forms: the stored
 * ';'-separated text (with a parallel shown text carrying names), a row of the condition grid, and
 * stored text again through toString. Parsing tells a first row from the others by its cell count,
 * and the check method decides whether the value goes into the single-value or the multi-value
 * field. The model id is set only by parseCondition or setModelId.
 */
package kd.fi.bcm.computing.logicconfig.expression;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.rule.CheckMethodEnum;
import kd.fi.bcm.common.enums.rule.LinkSymbolEnum;

/**
 * One check of a configured rule's condition. Stored as "link|memberTree|condition|method|value|priority"
 * (the first row without link), rows joined by ';'; the shown text has the same cells as names.
 */
public class BizRuleIfCondition {

    private LinkSymbolEnum linkSymbol;
    private SysDimensionEnum dimension;
    private String conditionName;
    private String conditionNumber;
    private CheckMethodEnum method;
    private String conditionContentName;
    private String conditionContentNumber;
    private String multiConditionContentName;
    private String multiConditionContentNumber;
    private int priority;
    private long modelId;

    /** The conditions of a stored condition text, with names from the shown text when there is one. */
    public static List<BizRuleIfCondition> parseCondition(String condition, String appear, long modelId) {
        List<BizRuleIfCondition> list = new ArrayList<>();
        // Null or empty text gives an empty list, not null.
        if (condition == null || condition.isEmpty()) {
            return list;
        }
        String[] rows = condition.split(";");
        String[] appearRows = appear == null ? new String[0] : appear.split(";");
        for (int r = 0; r < rows.length; r++) {
            // Rows without any '|', such as an empty piece after a trailing ';', are skipped but
            // still use up their index r.
            if (!rows[r].contains("|")) {
                continue;
            }
            // The -1 limit keeps trailing empty cells, so a row ending in an empty priority still
            // has all its cells.
            String[] cells = rows[r].split("\\|", -1);
            // Five cells means a row without a link, read from index 0; otherwise cell 0 is the
            // link and the rest shift by one, e.g. "L|t|c|m|v|3" has six cells, so i = 1 and the
            // dimension is cells[1].
            int i = cells.length == 5 ? 0 : 1;
            BizRuleIfCondition c = new BizRuleIfCondition();
            c.linkSymbol = i == 0 ? LinkSymbolEnum.EMPTY : LinkSymbolEnum.getEnumByValue(cells[0]);
            c.dimension = SysDimensionEnum.getEnumByTreeNumber(cells[i]);
            c.conditionNumber = cells[i + 1];
            c.method = CheckMethodEnum.getEnumByValue(cells[i + 2]);
            // method must be set first, because isMultiValue decides which value field takes
            // cells[i + 3].
            if (c.isMultiValue()) {
                c.multiConditionContentNumber = cells[i + 3];
            } else {
                c.conditionContentNumber = cells[i + 3];
            }
            // An empty priority becomes 0; any other non-number throws NumberFormatException.
            c.priority = cells[i + 4].isEmpty() ? 0 : Integer.parseInt(cells[i + 4]);
            c.modelId = modelId;
            // Shown rows are matched by position, so the shown text must list its rows in the same
            // order as the stored one; a missing shown row leaves the names null.
            if (r < appearRows.length && appearRows[r].contains("|")) {
                String[] names = appearRows[r].split("\\|", -1);
                // Counting from the end picks 0 or 1 as i does, so names[j + 1] is the condition
                // name and names[j + 3] the value name.
                int j = names.length - 5;
                c.conditionName = names[j + 1];
                if (c.isMultiValue()) {
                    c.multiConditionContentName = names[j + 3];
                } else {
                    c.conditionContentName = names[j + 3];
                }
            }
            list.add(c);
        }
        return list;
    }

    /** A condition from a row of the condition grid. */
    public static BizRuleIfCondition transferFromDynamicObject(DynamicObject row) {
        BizRuleIfCondition c = new BizRuleIfCondition();
        String link = row.getString("link");
        // A null or empty link becomes EMPTY, as for the first stored row.
        c.linkSymbol = link == null || link.isEmpty() ? LinkSymbolEnum.EMPTY : LinkSymbolEnum.getEnumByValue(link);
        c.dimension = SysDimensionEnum.getEnumByTreeNumber(row.getString("main_dimension"));
        c.conditionName = row.getString("check_condition");
        c.conditionNumber = row.getString("check_condition_number");
        c.method = CheckMethodEnum.getEnumByValue(row.getString("check_method"));
        c.conditionContentName = row.getString("condition_value1");
        c.conditionContentNumber = row.getString("condition_value1_number");
        c.multiConditionContentName = row.getString("condition_value2");
        c.multiConditionContentNumber = row.getString("condition_value2_number");
        c.priority = row.getInt("priority");
        // modelId is not set here and stays 0 until setModelId is called.
        return c;
    }

    /** Include and not-include checks take a list of values, the others one value. */
    public boolean isMultiValue() {
        return method == CheckMethodEnum.INCLUDE || method == CheckMethodEnum.NOT_INCLUDE;
    }

    /** The value(s) checked. */
    public String getCheckValue() {
        String v = isMultiValue() ? multiConditionContentNumber : conditionContentNumber;
        // Never null: a missing value gives "", which toString writes as an empty cell.
        return v == null ? "" : v;
    }

    public LinkSymbolEnum getLinkSymbol() {
        return linkSymbol;
    }

    public void setLinkSymbol(LinkSymbolEnum linkSymbol) {
        this.linkSymbol = linkSymbol;
    }

    public SysDimensionEnum getDimension() {
        return dimension;
    }

    public void setDimension(SysDimensionEnum dimension) {
        this.dimension = dimension;
    }

    public String getConditionName() {
        return conditionName;
    }

    public String getConditionNumber() {
        return conditionNumber;
    }

    public void setConditionNumber(String conditionNumber) {
        this.conditionNumber = conditionNumber;
    }

    public CheckMethodEnum getMethod() {
        return method;
    }

    public void setMethod(CheckMethodEnum method) {
        this.method = method;
    }

    public String getConditionContentName() {
        return conditionContentName;
    }

    public String getConditionContentNumber() {
        return conditionContentNumber;
    }

    public void setConditionContentNumber(String conditionContentNumber) {
        this.conditionContentNumber = conditionContentNumber;
    }

    public String getMultiConditionContentName() {
        return multiConditionContentName;
    }

    public String getMultiConditionContentNumber() {
        return multiConditionContentNumber;
    }

    public void setMultiConditionContentNumber(String multiConditionContentNumber) {
        this.multiConditionContentNumber = multiConditionContentNumber;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    /** The stored row: [link|]memberTree|condition|method|value|priority. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // An EMPTY or null link writes no link cell, giving the five-cell form that parseCondition
        // reads with i = 0.
        if (linkSymbol != null && linkSymbol != LinkSymbolEnum.EMPTY) {
            sb.append(linkSymbol.getValue()).append('|');
        }
        // Null parts become empty cells; priority is always written, 0 included, and the dimension
        // cell comes from getMemberTreemodel.
        sb.append(dimension == null ? "" : dimension.getMemberTreemodel()).append('|')
                .append(conditionNumber == null ? "" : conditionNumber).append('|')
                .append(method == null ? "" : method.getValue()).append('|')
                .append(getCheckValue()).append('|')
                .append(priority);
        return sb.toString();
    }
}
