/*
 * Holds a column's name and its position index, both fixed at construction; toString prints them,
 * e.g. "idx:2 name:amount".
 */
package kd.fi.bcm.business.extdata.sql;

/**
 * 表列
 */
public class EDColumn {
    
    private String name;
    
    private int colIndex;
    
    public EDColumn(String name, int colIndex) {
        this.name = name;
        this.colIndex = colIndex;
    }

    public String getMdName() {
        return name;
    }

    public int getColIndex() {
        return colIndex;
    }
    
    @Override
    public String toString() {
        return String.format("idx:%d name:%s", colIndex, name);
    }

}
