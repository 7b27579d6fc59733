/*
 * Models a preset member and the members below it as an in-memory tree that is built first and
 * then written to the database. addChild fills in a child's number, name, long number, level,
 * sequence, model and dimension from its parent. actionSaveTreeMemAndOlap then saves the member,
 * can add it to the cube, and recurses into the children with the saved parent id. Set the model
 * and dimension on the root first: the setters push them to existing children, and addChild copies
 * them to new ones.
 */
package kd.fi.bcm.business.dimension.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.enums.DimEntityNumEnum;

/**
 * A preset member of a dimension with the members below it, saved into the dimension's member tree
 * and the model's cube.
 */
public abstract class AbstractDimensionMemTree {

    private final String dimensionNumber;
    private DynamicObject model;
    private DynamicObject dimension;
    private String number;
    private String name;
    private String longnumber;
    /**
     * 0 marks a root member. Children get their parent's saved id while saving.
     */
    private Long parent = 0L;
    private int dseq;
    /**
     * The root is level 1, and each child is its parent's level plus one.
     */
    private int level = 1;
    private final List<AbstractDimensionMemTree> children = new ArrayList<>();

    protected AbstractDimensionMemTree(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    /** The member tree entity of the dimension. */
    protected String getEntityNumber() {
        // A dimension with no tree entity of its own falls back to the user-defined member tree.
        String entity = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        return entity == null || entity.isEmpty() ? "bcm_userdefinedmembertree" : entity;
    }

    public DynamicObject getModel() {
        return model;
    }

    public void setModel(DynamicObject model) {
        this.model = model;
        children.forEach(c -> c.setModel(model));
    }

    public void setDimension(DynamicObject dimension) {
        this.dimension = dimension;
        children.forEach(c -> c.setDimension(dimension));
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLongnumber(String longnumber) {
        this.longnumber = longnumber;
    }

    public void setParent(Long parent) {
        this.parent = parent;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public List<AbstractDimensionMemTree> getChildren() {
        return children;
    }

    /** Adds a member below this one. */
    protected void addChild(AbstractDimensionMemTree child, String number, String name) {
        child.setNumber(number);
        child.setName(name);
        // The long number joins ancestor numbers with "!". For example, a root P with child M_Q1
        // and grandchild M_M01 gives M_Q1 the long number P!M_Q1 and M_M01 the long number
        // P!M_Q1!M_M01.
        child.setLongnumber((longnumber == null ? this.number : longnumber) + "!" + number);
        child.level = level + 1;
        // The sequence is 1-based in insertion order, so the third child added gets 3.
        child.setDseq(children.size() + 1);
        child.setModel(model);
        child.setDimension(dimension);
        children.add(child);
    }

    /** Saves this member (and, when asked, its children below it), adding each to the cube when asked. */
    public void actionSaveTreeMemAndOlap(boolean toOlap, boolean withChildren) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject(getEntityNumber());
        member.set("model", model);
        member.set("dimension", dimension);
        member.set("number", number);
        // The name and long number fall back to the number when unset, as happens for a root.
        member.set("name", name == null ? number : name);
        member.set("longnumber", longnumber == null ? number : longnumber);
        member.set("parent", parent);
        member.set("dseq", dseq);
        member.set("level", level);
        // isleaf reflects only the children present now, so add children before saving.
        member.set("isleaf", children.isEmpty());
        member.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{member});
        if (toOlap) {
            // The model must be set here, because the cube is addressed by the model's number.
            OlapServiceHelper.addMember(model.getString("number"), dimensionNumber, number);
        }
        if (withChildren) {
            for (AbstractDimensionMemTree child : children) {
                // Each child is saved after its parent so that it can point to the parent's
                // generated primary key.
                child.setParent((Long) member.getPkValue());
                child.actionSaveTreeMemAndOlap(toOlap, true);
            }
        }
    }
}
