package kd.fi.bcm.business.dimension.basedata;

import java.io.Serializable;

/**
 * A member picked in the multi-member selector, with the scope (range) it is taken with; pid is the
 * property of a custom (property value) pick.
 */
public class MultiF7Result implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private long pid;
    private String name;
    private String number;
    private int scope;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
