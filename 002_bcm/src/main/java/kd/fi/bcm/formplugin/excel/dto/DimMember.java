/*
 * Adds an int scope, 0 until set, to the shared member fields; Dimension.addMember accepts only
 * this subtype.
 */
package kd.fi.bcm.formplugin.excel.dto;

/**
 * 维度成员，scope 为成员范围
 */
public class DimMember extends AbstractDimMember {
    private int scope;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
