/*
 * Holds the fields shared by dimensions on the Excel side: id, number, name, short number,
 * sequence, a system-dimension flag and modify time, each stored as given.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * 维度（Excel 端）
 */
public abstract class AbstractDimension {
    /**
     * Nullable Long, so an unset dimension id reads as null.
     */
    private Long id;
    private String number;
    private String name;
    private String shortNumber;
    /**
     * An int here, while members keep dseq as a long.
     */
    private int dseq;
    private boolean sysDimension;
    /**
     * Stored by reference, so mutating the Date that was passed in or returned changes this
     * object.
     */
    private Date modifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShortNumber() {
        return shortNumber;
    }

    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public int getDseq() {
        return dseq;
    }

    public void setDseq(int dseq) {
        this.dseq = dseq;
    }

    public boolean isSysDimension() {
        return sysDimension;
    }

    public void setSysDimension(boolean sysDimension) {
        this.sysDimension = sysDimension;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
