/*
 * Describes a member, or a value of a custom property, together with a range, and expands it into
 * member tree nodes. resolve is the single path behind matchItems and isMatched. For a plain
 * member it finds the node in the model's tree and picks the nodes around it by range code. For a
 * custom value it walks the property's value tree in memory, then queries the members holding any
 * of the chosen values. Nothing is cached, so every call resolves again. equals and hashCode
 * ignore the model and both numbers, while genKey includes the model.
 */
package kd.fi.bcm.business.permission.cache;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member of a dimension (or, when custom, a value of a custom property) taken with a range such as
 * "itself and all children"; it resolves to the members the range covers.
 */
public class MembBaseItem implements Serializable {

    private static final long serialVersionUID = 1L;
    public final String entity;
    /**
     * Either a number or numeric text; resolve parses it through toString.
     */
    public final Object id;
    public final String longnumber;
    public final String number;
    public final RangeEnum range;
    public final boolean isCustom;
    public final Object modelId;

    public MembBaseItem(String entity, Object id, String longnumber, String number, RangeEnum range, boolean isCustom, Object modelId) {
        this.entity = entity;
        this.id = id;
        this.longnumber = longnumber;
        this.number = number;
        this.range = range;
        this.isCustom = isCustom;
        this.modelId = modelId;
    }

    public MembBaseItem(String entity, Object id, String longnumber, String number, int range, boolean isCustom, Object modelId) {
        this(entity, id, longnumber, number, RangeEnum.getRangeByVal(range), isCustom, modelId);
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public RangeEnum getRange() {
        return range;
    }

    /** Hands each member the range covers (id, number) to the consumer. */
    public void matchItems(Consumer<SimpleItem> consumer) {
        for (IDNumberTreeNode node : resolve()) {
            consumer.accept(SimpleItem.newOne(node.getId(), node.getNumber()));
        }
    }

    /** Whether the member of that id lies in the range. */
    public boolean isMatched(Object memberId) {
        // A null id is never in range and is rejected without resolving.
        if (memberId == null) {
            return false;
        }
        // Ids are compared as text, so a Long 7 and the string "7" match.
        String key = memberId.toString();
        // The whole range is resolved and scanned on each call, so repeated checks against one
        // item repeat the tree or database work.
        for (IDNumberTreeNode node : resolve()) {
            if (String.valueOf(node.getId()).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private List<IDNumberTreeNode> resolve() {
        // Without a range or an id the item covers no members.
        if (range == null || id == null) {
            return Collections.emptyList();
        }
        if (isCustom) {
            return resolveCustom();
        }
        IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, Long.valueOf(id.toString()));
        if (node == null || node == IDNumberTreeNode.NotFoundTreeNode) {
            return Collections.emptyList();
        }
        return inRange(node, range.getValue(), node.isLeaf());
    }

    /** The members of the range around a node, as the distribution ranges define them. */
    private static List<IDNumberTreeNode> inRange(IDNumberTreeNode node, int range, boolean asLeaf) {
        List<IDNumberTreeNode> result = new ArrayList<>();
        // Codes: 10 the node itself, 20 its children, 30 both, 40 all descendants, 50 the node and
        // all descendants, 60 its brothers, 70 the node and its brothers, 90 leaf descendants, 110
        // non-leaf descendants; any other code gives an empty list. For a node with children A and
        // B, where A has child C, 50 gives the node, A, B and C, 90 gives B and C, and 110 gives
        // A.
        switch (range) {
            case 10:
                result.add(node);
                break;
            case 30:
                result.add(node);
                result.addAll(node.getChildren());
                break;
            case 20:
                result.addAll(node.getChildren());
                break;
            case 50:
                result.add(node);
                result.addAll(node.getAllChildren());
                break;
            case 40:
                result.addAll(node.getAllChildren());
                break;
            case 70:
                result.add(node);
                result.addAll(node.getBrother());
                break;
            case 60:
                result.addAll(node.getBrother());
                break;
            case 90:
                // Only descendants are filtered, so the node itself is never included, even when
                // it is a leaf.
                node.getAllChildren().stream().filter(IDNumberTreeNode::isLeaf).forEach(result::add);
                break;
            case 110:
                node.getAllChildren().stream().filter(c -> !c.isLeaf()).forEach(result::add);
                break;
            default:
                break;
        }
        return result;
    }

    /** The members holding a value of the custom property in the range around the given value. */
    private List<IDNumberTreeNode> resolveCustom() {
        // The value is read first to learn its property and, through propertyid.propertyn, the
        // member column that holds values of that property.
        DynamicObject value = QueryServiceHelper.queryOne("bcm_definedpropertyvalue", "id,propertyid,propertyid.propertyn",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(id.toString()))});
        if (value == null) {
            return Collections.emptyList();
        }
        String field = value.getString("propertyid.propertyn");
        Set<Long> valueIds = new HashSet<>();
        // Every value of the property is loaded at once, so the tree walk below needs no further
        // queries.
        Collection<DynamicObject> values = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,parentid",
                new QFilter[]{new QFilter("propertyid", "=", value.get("propertyid"))});
        long self = Long.parseLong(id.toString());
        int r = range.getValue();
        // These are the codes that include the value itself.
        if (r == 10 || r == 30 || r == 50 || r == 70) {
            valueIds.add(self);
        }
        Set<Long> children = new HashSet<>();
        for (DynamicObject v : values) {
            // Direct children are the values whose parentid is this value.
            if (v.getLong("parentid") == self) {
                children.add(v.getLong("id"));
            }
        }
        // Codes 60 and 70 take no brothers on this path: 70 keeps only the value itself and 60
        // ends empty.
        if (r == 20 || r == 30) {
            valueIds.addAll(children);
        } else if (r == 40 || r == 50 || r == 90 || r == 110) {
            // Walks down one level at a time. With value 1 having children 2 and 3, and 3 having
            // child 4, code 40 gives {2, 3, 4} and code 50 gives {1, 2, 3, 4}. Codes 90 and 110
            // take every descendant value, with no leaf filter.
            Set<Long> level = children;
            while (!level.isEmpty()) {
                valueIds.addAll(level);
                Set<Long> next = new HashSet<>();
                for (DynamicObject v : values) {
                    // Values already collected are skipped, so a loop in parentid still ends the
                    // walk.
                    if (level.contains(v.getLong("parentid")) && !valueIds.contains(v.getLong("id"))) {
                        next.add(v.getLong("id"));
                    }
                }
                level = next;
            }
        }
        // Returning early avoids querying with an empty "in" list.
        if (valueIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<IDNumberTreeNode> result = new ArrayList<>();
        // Picks the model's members whose property column holds one of the values; any member the
        // tree cannot find is dropped.
        for (DynamicObject m : QueryServiceHelper.query(entity, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter(field, "in", valueIds)})) {
            IDNumberTreeNode node = MemberReader.findMemberById(modelId, entity, m.getLong("id"));
            if (node != null && node != IDNumberTreeNode.NotFoundTreeNode) {
                result.add(node);
            }
        }
        return result;
    }

    /** A key of this range (entity, member, range, custom, model), followed by the suffix when given. */
    public String genKey(Object suffix) {
        // For entity "E", id 5, range code 10, not custom, model 7 and suffix "x", this gives
        // "E|5|10|false|7|x"; a null range leaves an empty slot.
        return entity + "|" + id + "|" + (range == null ? "" : range.getValue()) + "|" + isCustom + "|" + modelId
                + (suffix == null ? "" : "|" + suffix);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MembBaseItem)) {
            return false;
        }
        MembBaseItem other = (MembBaseItem) o;
        // Ids are compared as text and the model is left out, so items from two models with the
        // same entity, id, range and flag are equal even though their genKey values differ.
        return Objects.equals(entity, other.entity) && Objects.equals(String.valueOf(id), String.valueOf(other.id))
                && range == other.range && isCustom == other.isCustom;
    }

    @Override
    public int hashCode() {
        // Uses the same four values as equals, with the id as text, so equal items hash alike.
        return Objects.hash(entity, String.valueOf(id), range, isCustom);
    }
}
