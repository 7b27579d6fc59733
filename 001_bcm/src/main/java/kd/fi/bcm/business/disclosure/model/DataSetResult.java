package kd.fi.bcm.business.disclosure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集执行列结果
 */
public class DataSetResult {
    public DataSetResult() {
    }

    /**
     * Measures are added first, then group dimensions, then order dimensions, whatever the
     * parameter order. Nulls are kept, so the lists always hold 2 measures, 2 groups and 3 orders.
     */
    public DataSetResult(String measure1, String measure2, String orderDim1, String orderDim2, String orderDim3, String groupDim1, String groupDim2) {
        addMeasureList(measure1);
        addMeasureList(measure2);
        addGroupList(groupDim1);
        addGroupList(groupDim2);
        addOrderList(orderDim1);
        addOrderList(orderDim2);
        addOrderList(orderDim3);
    }

    /**
     * Field initializers run before the constructor body, so the lists exist when the add calls
     * run.
     */
    private List<String> orderList= new ArrayList<>();
    private List<String> groupList= new ArrayList<>();
    private List<String> measureList= new ArrayList<>();

    public final void addGroupList(String groupStr){
        groupList.add(groupStr);
    }
    public final void addOrderList(String orderStr){
        orderList.add(orderStr);
    }
    public final void addMeasureList(String measureStr){
        measureList.add(measureStr);
    }

    public List<String> getOrderList() {
        return orderList;
    }

    public List<String> getGroupList() {
        return groupList;
    }

    public List<String> getMeasureList() {
        return measureList;
    }

    /**
     * The output order is measures, orders, then groups, each followed by ':'. For example:
     * "m1:m2:o1:o2:o3:g1:g2:". Null entries print as "null".
     */
    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        for (String str : measureList){
            sb.append(str).append(":");
        }
        for (String str : orderList){
            sb.append(str).append(":");
        }
        for (String str : groupList){
            sb.append(str).append(":");
        }
        return sb.toString();
    }
}
