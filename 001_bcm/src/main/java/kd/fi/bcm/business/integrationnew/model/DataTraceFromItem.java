package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;

/**
 * One source of a traced value: its sequence s in the expression, its description d and value v.
 */
public class DataTraceFromItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer s;
    private String d;
    private String v;

    public Integer getS() {
        return s;
    }

    public void setS(Integer s) {
        this.s = s;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
