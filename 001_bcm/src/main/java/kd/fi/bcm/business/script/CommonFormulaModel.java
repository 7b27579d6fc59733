package kd.fi.bcm.business.script;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.IDNumberTreeNode;

/**
 * A user-defined (X) formula: its conditions by key (script, names, template, ...); a condition keyed by a
 * dimension number holds the member number the formula fixes on that dimension.
 */
public class CommonFormulaModel implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Map<String, Object> conditions = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T getCondition(String key) {
        return (T) conditions.get(key);
    }

    public void addCondition(String key, Object value) {
        conditions.put(key, value);
    }

    public Long getDimId(String modelNumber, String dimNumber) {
        Object member = conditions.get(dimNumber);
        if (member == null) {
            return null;
        }
        IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dimNumber, member.toString());
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getId();
    }
}
