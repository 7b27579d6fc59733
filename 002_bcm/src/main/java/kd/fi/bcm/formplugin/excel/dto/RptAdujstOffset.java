/*
 * Holds an adjust or offset entry sent from Excel. It carries the header fields (query key, save
 * type, code, name, template code, process and balance control strings, description), a map of
 * dimension to member, and the list of entry lines. Nothing here validates the header or checks
 * that the lines balance; every field is a plain value with a getter and setter.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.List;
import java.util.Map;

/**
 * Excel 端提交的调整抵销分录
 */
public class RptAdujstOffset {
    private String queryKey;
    /**
     * A primitive int, so it reads 0 until set, and this class does not say which value means
     * which kind of save.
     */
    private int saveType;
    private String code;
    private String name;
    private String templateCode;
    private String ctxProc;
    private String balanceCtrl;
    private String description;
    /**
     * The member map has no initializer and may be null, and it is stored and returned by
     * reference.
     */
    private Map<String, String> dimMembers;
    /**
     * This list may also be null or empty, and the getter returns the same list object the setter
     * received.
     */
    private List<RptAdujstOffsetEntry> entrys;

    public String getQueryKey() {
        return queryKey;
    }

    public void setQueryKey(String queryKey) {
        this.queryKey = queryKey;
    }

    public int getSaveType() {
        return saveType;
    }

    public void setSaveType(int saveType) {
        this.saveType = saveType;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }

    public String getCtxProc() {
        return ctxProc;
    }

    public void setCtxProc(String ctxProc) {
        this.ctxProc = ctxProc;
    }

    public String getBalanceCtrl() {
        return balanceCtrl;
    }

    public void setBalanceCtrl(String balanceCtrl) {
        this.balanceCtrl = balanceCtrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(Map<String, String> dimMembers) {
        this.dimMembers = dimMembers;
    }

    public List<RptAdujstOffsetEntry> getEntrys() {
        return entrys;
    }

    public void setEntrys(List<RptAdujstOffsetEntry> entrys) {
        this.entrys = entrys;
    }
}
