/*
 * Holds static queries for the dimension forms. isAddGeneralFY checks a fiscal-year member and its
 * parent to decide whether a year member may be added under it. getParentid looks up a member id
 * by number within a model. getpks loads the whole entity member tree and collects a node together
 * with all its descendants through the recursive queryAllChildNodeList. queryFYFirstDay reads a
 * model's fiscal-year start settings.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 维度相关的数据接口
 *
 */
public class DimensionUtil {

    /**
     * 判断 id 对应的财年成员下面是否可以增加年成员
     */
    public static boolean isAddGeneralFY(String algoKey, String actionName, long id) {
        String selectFields = "parent,number";
        QFilter fdimenId = new QFilter("id", "=", id);
        QFilter[] filters = new QFilter[]{fdimenId};
        // The algoKey is passed through only as the query's identifying key, and the empty string
        // means no sort order.
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree", selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            String number = dcs.get(0).getString("number");
            // A member numbered "Year" may always take a new year, without the parent being looked
            // up.
            if ("Year".equals(number)) {
                return true;
            }
            selectFields = "number,level";
            // The second query reads the parent row, so from here on "level" is the parent's
            // level.
            fdimenId = new QFilter("id", "=", LongUtil.toLong(dcs.get(0).get("parent")));
            filters = new QFilter[]{fdimenId};
            dcs = QueryServiceHelper.query(algoKey, "bcm_fymembertree", selectFields, filters, "");
            if (dcs != null && dcs.size() == 1) {
                int level = dcs.get(0).getInt("level");
                if (level == 1) {
                    // In this branch "number" is still the member's own number. Example: a member
                    // "AllYear" under a level-1 parent gives false for baritemaddsub and true for
                    // baritemaddlevel.
                    if ("baritemaddsub".equals(actionName)) {
                        return !"AllYear".equals(number);
                    } else if ("baritemaddlevel".equals(actionName) && "AllYear".equals(number)) {
                        return true;
                    }
                } else if (level == 2) {
                    // Under a level-2 parent the test switches to the parent's own number. A
                    // parent numbered "FY..." or "AllYear" gives false.
                    number = dcs.get(0).getString("number");
                    return !number.startsWith("FY") && !"AllYear".equals(number);
                }

            }
        }
        // Also reached when either lookup does not return exactly one row, or when the parent's
        // level is neither 1 nor 2.
        return false;
    }


    /**
     * Returns the id as a string, or "" when the number matches no row or several rows in the
     * model. The model string is converted with LongUtil.toLong.
     */
    public static String getParentid(String model, String entityform, String number, String algoNmae) {
        String parentid = "";
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(model));
        QFilter[] filters = new QFilter[]{filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoNmae, entityform, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            parentid = dcs.get(0).getString("id");
        }
        return parentid;
    }


    /**
     * Returns nodeId first, followed by its descendants in depth-first order.
     */
    public static List<String> getpks(String nodeId, String algoName) {
        // 获取所有节点
        DynamicObjectCollection dcs = QueryServiceHelper.query(algoName, "bcm_entitymembertree", "id,parent", null, null);
        List<Map<String, String>> treeList = new ArrayList<>();
        for (DynamicObject dynamicObject : dcs) {
            Map<String, String> map = new HashMap<>();
            map.put("id", String.valueOf(dynamicObject.get(0)));
            // String.valueOf turns a null parent into the text "null", so a root row's parent
            // never equals a real id.
            map.put("parent", String.valueOf(dynamicObject.get(1)));
            treeList.add(map);
        }
        List<String> allnodelist = new ArrayList<>();
        allnodelist.add(nodeId);
        return queryAllChildNodeList(nodeId, treeList, allnodelist);

    }

    /**
     * Appends to allnodelist and returns the same list. Each recursive call rescans the whole
     * treeList, so the cost grows with node count times descendant count.
     */
    public static List<String> queryAllChildNodeList(String nodeid, List<Map<String, String>> treeList, List<String> allnodelist) {
        for (Map<String, String> treeNode : treeList) {
            if (treeNode.get("parent").equals(nodeid)) {
                allnodelist.add(treeNode.get("id"));
                queryAllChildNodeList(treeNode.get("id"), treeList, allnodelist);
            }
        }
        return allnodelist;
    }

    /**
     * 获取模型的起始财年、年初月份和起始期间
     *
     * @param className 查询标识
     * @param modelId   模型id
     */
    public static DynamicObjectCollection queryFYFirstDay(String className, long modelId) {
        String selectFields = "startfy,beginyearofmonth,beginperiod";
        QFilter filter1 = new QFilter("id", "=", modelId);
        QFilter[] filters = new QFilter[]{filter1};
        // The query is filtered by the model id, so the collection holds that model's row or is
        // empty.
        return QueryServiceHelper.query(className, "bcm_model", selectFields, filters, "");
    }
}
