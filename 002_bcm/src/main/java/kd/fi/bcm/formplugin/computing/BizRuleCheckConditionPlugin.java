/*
 * Builds the conditions once, when the class loads, as a list of nine maps, each holding a stored
 * number and a localised name. The list is wrapped unmodifiable, so callers cannot add or remove
 * conditions, though the HashMaps inside it stay mutable.
 */
package kd.fi.bcm.formplugin.computing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The check conditions (bcm_checkcondition) a business rule row can test on a member: number and name of each. */
public class BizRuleCheckConditionPlugin extends AbstractFormPlugin {

    /** The fixed conditions, by number (as stored in the rule) and shown name. */
    public static final List<Map<String, String>> ENTITYLIST;

    static {
        // Capacity 9 matches the nine conditions added below, and the order they are added in is
        // the order callers read them.
        List<Map<String, String>> list = new ArrayList<>(9);
        list.add(condition("number", ResManager.loadKDString("成员编码", "BizRuleCheckConditionPlugin_0", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("properties", ResManager.loadKDString("自定义属性", "BizRuleCheckConditionPlugin_1", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("aggOprt", ResManager.loadKDString("汇总方式", "BizRuleCheckConditionPlugin_2", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("storageType", ResManager.loadKDString("存储类型", "BizRuleCheckConditionPlugin_3", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("isIC", ResManager.loadKDString("内部往来组织", "BizRuleCheckConditionPlugin_4", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("isDependent", ResManager.loadKDString("独立法人公司", "BizRuleCheckConditionPlugin_5", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("controlOrg", ResManager.loadKDString("控股组织", "BizRuleCheckConditionPlugin_6", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("EC", ResManager.loadKDString("默认币", "BizRuleCheckConditionPlugin_7", "fi-bcm-formplugin", new Object[0])));
        list.add(condition("PC", ResManager.loadKDString("母币", "BizRuleCheckConditionPlugin_8", "fi-bcm-formplugin", new Object[0])));
        // The names are loaded once in this static block, so they keep the language in effect when
        // the class first loaded.
        ENTITYLIST = Collections.unmodifiableList(list);
    }

    /**
     * Each condition map holds just the two keys "number" and "name", hence capacity 2.
     */
    private static Map<String, String> condition(String number, String name) {
        Map<String, String> map = new HashMap<>(2);
        map.put("number", number);
        map.put("name", name);
        return map;
    }
}
