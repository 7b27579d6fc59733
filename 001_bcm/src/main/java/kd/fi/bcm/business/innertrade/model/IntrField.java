/*
 * Describes one column of inner-trade data: its number, display name, the database field it reads,
 * its data type, enumeration values, conversion type, merge-side formula with its evaluation
 * order, and read-only and join-key flags. COMMON_FIELDS holds two fixed text columns, one for the
 * organisation and one for its counterparty, both read-only join keys, with display names loaded
 * from the resource bundle. IntrMergeContext keys merge fields by their number and sorts formula
 * fields by formulaSeq. toString dumps every field by reflection so field lists can be logged.
 */
package kd.fi.bcm.business.innertrade.model;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.enums.MetricDatatypeEnum;
import kd.fi.bcm.common.util.ToStringHelper;

/**
 * @Description 内部交易字段实体
 */
public class IntrField implements Serializable {

    /**
     * Built once when the class loads and shared by every caller. Each entry uses the flag
     * constructor, so its id, enum values, conversion type and formula stay null.
     */
    public static final List<IntrField> COMMON_FIELDS = Lists.newArrayList(
            new IntrField("entity", ResManager.loadKDString("组织", "IntrField_01","fi-bcm-business"), "entity", MetricDatatypeEnum.TEXT.index,Boolean.TRUE, Boolean.TRUE),
            new IntrField("internalcompany", ResManager.loadKDString("往来组织", "IntrField_02","fi-bcm-business"), "internalcompany", MetricDatatypeEnum.TEXT.index,Boolean.TRUE, Boolean.TRUE)
    );

    private static final long serialVersionUID = 2634726246786307550L;
    /**
     * 字段ID
     */
    private Long id;
    /**
     * 字段编码
     */
    private String number;
    /**
     * 字段名称
     */
    private String name;
    /**
     * 绑定数据库字段
     */
    private String boundField;
    /**
     * 字段类型
     */
    private String dataType;
    /**
     * 枚举值
     */
    private List<Object> eunmList;
    /**
     * 转换类型
     */
    private String converType;
    /**
     *  合并方公式
     */
    private String formula;

    /**
     * Sets the evaluation order of formula fields. IntrMergeContext sorts the fields that have a
     * non-blank formula ascending by this value, so any such field needs it set: a null here makes
     * that sort throw.
     */
    private Integer formulaSeq;

    /**
     * 是否只读
     */
    private boolean isReadOnly = false;

    /**
     * 关联字段
     */
    private boolean isJoinKey = false;

    /**
     * Constructor for configured fields. isReadOnly and isJoinKey keep their false defaults, and
     * formula and formulaSeq stay null until their setters are called.
     */
    public IntrField(Long id, String number, String name, String boundField, String dataType, List<Object> eunmList,String converType) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.boundField = boundField;
        this.dataType = dataType;
        this.eunmList = eunmList;
        this.converType = converType;
    }

    /**
     * Constructor for fixed columns such as COMMON_FIELDS. It leaves id, enum list and conversion
     * type null.
     */
    public IntrField(String number, String name, String boundField, String dataType,boolean isReadOnly,boolean isJoinKey) {
        this.number = number;
        this.name = name;
        this.boundField = boundField;
        this.dataType = dataType;
        this.isReadOnly = isReadOnly;
        this.isJoinKey = isJoinKey;
    }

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

    public String getConverType() {
        return converType;
    }

    public void setConverType(String converType) {
        this.converType = converType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBoundField() {
        return boundField;
    }

    public void setBoundField(String boundField) {
        this.boundField = boundField;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void setEunmList(List<Object> eunmList) {
        this.eunmList = eunmList;
    }

    public List<Object> getEunmList() {
        return eunmList;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public Integer getFormulaSeq() {
        return formulaSeq;
    }

    public void setFormulaSeq(Integer formulaSeq) {
        this.formulaSeq = formulaSeq;
    }

    public boolean isJoinKey() {
        return isJoinKey;
    }

    public void setJoinKey(boolean joinKey) {
        isJoinKey = joinKey;
    }

    @Override
    public String toString() {
        // The reflection-based output lists every field, and this text is what the seller, buyer
        // and merge field log lines in IntrMergeContext print.
        return ToStringHelper.reflectionToString(this);
    }
}
