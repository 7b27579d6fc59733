package kd.fi.bcm.formplugin.analytics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;

/**
 * Traces a value of the Excel client down the clicked dimension: the children of the cell's member in that
 * dimension, each with its value for the cell's other members.
 */
public class DataTraceApiHelper {

    /**
     * Rows (number, name, parent, level, isleaf, fmoney, rate) for the children of memberMap's member of
     * clickDimNumber; with isContainSon their descendants follow each child, level by level; without unfoldAllRow
     * only members that hold a value are listed. rate is the share of the traced value fMoney when that is a
     * number other than zero.
     */
    public List<Map<String, Object>> getDataTraceChilds(long modelId, String clickDimNumber, Map<String, Object> memberMap,
            Object fMoney, boolean isContainSon, boolean unfoldAllRow) {
        String modelNumber = MemberReader.findModelNumberById(modelId);
        IDNumberTreeNode member = MemberReader.findMemberByNumber(modelNumber, clickDimNumber,
                String.valueOf(memberMap.get(clickDimNumber)));
        BigDecimal total = fMoney == null || "".equals(fMoney.toString()) ? null : new BigDecimal(fMoney.toString());
        List<Map<String, Object>> rows = new ArrayList<>(16);
        addChildren(rows, modelNumber, clickDimNumber, memberMap, member, 1, total, isContainSon, unfoldAllRow);
        return rows;
    }

    private void addChildren(List<Map<String, Object>> rows, String modelNumber, String dim, Map<String, Object> memberMap,
            IDNumberTreeNode parent, int level, BigDecimal total, boolean isContainSon, boolean unfoldAllRow) {
        List<IDNumberTreeNode> children = parent.getChildren();
        if (children == null || children.isEmpty()) {
            return;
        }
        Map<String, BigDecimal> values = queryValues(modelNumber, dim, memberMap, children);
        for (IDNumberTreeNode child : children) {
            BigDecimal value = values.get(child.getNumber());
            if (value == null && !unfoldAllRow) {
                continue;
            }
            Map<String, Object> row = new LinkedHashMap<>(8);
            row.put("number", child.getNumber());
            row.put("name", child.getName());
            row.put("parent", parent.getNumber());
            row.put("level", level);
            row.put("isleaf", child.isLeaf());
            row.put("fmoney", value);
            row.put("rate", value == null || total == null || total.signum() == 0 ? null
                    : value.divide(total, 4, RoundingMode.HALF_UP));
            rows.add(row);
            if (isContainSon) {
                addChildren(rows, modelNumber, dim, memberMap, child, level + 1, total, true, unfoldAllRow);
            }
        }
    }

    private Map<String, BigDecimal> queryValues(String modelNumber, String dim, Map<String, Object> memberMap,
            List<IDNumberTreeNode> members) {
        SQLBuilder sql = new SQLBuilder(modelNumber);
        sql.addSelectField(dim);
        sql.addMeasures(FacTabFieldDefEnum.FIELD_MONEY.getField());
        for (Map.Entry<String, Object> e : memberMap.entrySet()) {
            if (!e.getKey().equals(dim) && e.getValue() != null) {
                sql.addFilter(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        String[] numbers = new String[members.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = members.get(i).getNumber();
        }
        sql.addFilter(dim, numbers);
        Map<String, BigDecimal> values = new HashMap<>(16);
        MDResultSet rs = OlapServiceHelper.queryData(sql);
        while (rs.next()) {
            BigDecimal value = rs.getBigDecimal(FacTabFieldDefEnum.FIELD_MONEY.getField());
            if (value != null) {
                values.merge(rs.getString(dim), value, BigDecimal::add);
            }
        }
        return values;
    }
}
