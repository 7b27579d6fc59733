package kd.fi.bcm.business.integrationnew.model;

import java.io.Serializable;
import java.util.List;

/**
 * Where a collected value came from (stored as JSON): its value m, the expression d over its
 * items, the operator symbol it is combined with, and the items df.
 */
public class DataTraceFrom implements Serializable {

    private static final long serialVersionUID = 1L;

    private String m;
    private String d;
    private String symbol;
    private List<DataTraceFromItem> df;

    public String getM() {
        return m;
    }

    public void setM(String m) {
        this.m = m;
    }

    public String getD() {
        return d;
    }

    public void setD(String d) {
        this.d = d;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public List<DataTraceFromItem> getDf() {
        return df;
    }

    public void setDf(List<DataTraceFromItem> df) {
        this.df = df;
    }
}
