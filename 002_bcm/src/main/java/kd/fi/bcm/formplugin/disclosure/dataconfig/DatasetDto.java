/*
 * Data holder for one dataset configuration that also turns its fields into a localized one-line
 * description. buildDetails picks the layout from type: '1' shows the expression, measure value
 * and default-value label, and '2' shows the expression, value, group-by, order-by and top count.
 * Any other type gives an empty string. The groupBy and orderBy setters store comma lists with
 * blank entries removed, and value() trims a comma off each end, so the description shows tidy
 * lists. The static helpers convert between the stored default-value codes '1' and '3' and their
 * localized labels.
 */
package kd.fi.bcm.formplugin.disclosure.dataconfig;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class DatasetDto {
    private Long discmodelId;
    private String type;
    private Long id;
    private String number;
    private Object name;
    private String dataSrcType;
    private Long dataSrcId;

    private Long extendsModelId;// 继承模型ID
    private String extendsModelNumber;//继承模型编码
    
    private String expression;
    /**
     * 度量编码
     */
    private String value;
    /**
     * The code '1' maps to the 不区分 label, and any other code maps to the 合计值 label;
     * getDefValueName() treats null or empty as '3'.
     */
    private String defValue;
    private String groupBy;
    private String orderBy;
    private String asc;
    /**
     * Null or 0 means no top limit and is shown as blank in the description.
     */
    private Integer top;

    private String scope;
    
    private Long chapterId;// 章节id

    public String buildDetails(String type) {
        if ("1".equals(type)) {
            return String.format(ResManager.
                            loadKDString("维度组合='%1$s', 度量值='%2$s', 缺省值='%3$s'",
                                    "DatasetDto_0", "fi-bcm-formplugin"),
                    this.getExpression(), this.value(), this.getDefValueName());
        } else if ("2".equals(type)) {
            return String.format(ResManager.loadKDString("维度组合='%1$s', 度量值='%2$s', 分组字段='%3$s', 排序字段='%4$s', 前几数据='%5$s'",
                            "DatasetDto_1", "fi-bcm-formplugin"), this.getExpression(), this.value(),
                    this.getGroupBy(), this.getOrderBy(), this.getTopValue());
        }
        return "";
    }

    /**
     * Splits on commas and keeps only pieces that are not blank, so 'a,, ,b' becomes 'a,b'. Kept
     * pieces are not trimmed, so 'a, b' stays 'a, b'. Null or empty input gives ''.
     */
    private String getFilteredBy(String bys) {
        if (StringUtils.isNotEmpty(bys)) {
            String[] all = bys.split(",");
            return Arrays.stream(all).filter(s -> StringUtils.isNotEmpty(s) && StringUtils.isNotEmpty(s.trim())).collect(Collectors.joining(","));
        }
        return "";
    }

    public String buildDetails() {
        return buildDetails(this.type);
    }

    /**
     * A case-insensitive match against the localized 不区分 label gives '1'; every other name,
     * including null, gives '3'.
     */
    public static String getDefValueByName(String name) {
        if (ResManager.loadKDString("不区分", "DatasetDto_2", "fi-bcm-formplugin"
        ).equalsIgnoreCase(name)) {
            return "1";
        }
        return "3";
    }

    public static String getDefValueName(String defValue) {
        if ("1".equals(defValue)) {
            return ResManager.loadKDString("不区分",
                    "DatasetDto_2", "fi-bcm-formplugin");
        }
        return ResManager.loadKDString("合计值",
                "DatasetDto_3", "fi-bcm-formplugin");
    }

    public String getDefValueName() {
        String defValue = this.getDefValue();
        // A missing code defaults to '3', which shows as the 合计值 label.
        if (defValue == null || defValue.isEmpty()) {
            defValue = "3";
        }
        return getDefValueName(defValue);
    }

    private String getTopValue() {
        if (this.getTop() == null || this.getTop() == 0) {
            return "";
        }
        return this.getTop() + "";
    }

    /**
     * Removes at most one leading and one trailing comma: ',a,b,' becomes 'a,b', but ',,a' becomes
     * ',a'. Null or empty gives ''.
     */
    public String value() {
        String value = this.getValue();

        if (value == null || value.isEmpty()) {
            return "";
        }

        if (value.startsWith(",")) {
            value = value.substring(1);
        }

        if (value.endsWith(",")) {
            value = value.substring(0, value.length() - 1);
        }

        return value;
    }

    public Long getDiscmodelId() {
        return discmodelId;
    }

    public void setDiscmodelId(Long discmodelId) {
        this.discmodelId = discmodelId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    @JsonIgnore
    public Object getName() {
        return name;
    }

    public void setName(Object name) {
        this.name = name;
    }

    public String getDataSrcType() {
        return dataSrcType;
    }

    public void setDataSrcType(String dataSrcType) {
        this.dataSrcType = dataSrcType;
    }

    public Long getDataSrcId() {
        return dataSrcId;
    }

    public void setDataSrcId(Long dataSrcId) {
        this.dataSrcId = dataSrcId;
    }

    public Long getExtendsModelId() {
        return extendsModelId;
    }

    public void setExtendsModelId(Long extendsModelId) {
        this.extendsModelId = extendsModelId;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public String getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(String groupBy) {
        // The list is cleaned on write, so getGroupBy never returns blank entries, and a null
        // argument is stored as ''.
        this.groupBy = getFilteredBy(groupBy);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = getFilteredBy(orderBy);
    }

    public String getAsc() {
        return asc;
    }

    public void setAsc(String asc) {
        this.asc = asc;
    }

    public Integer getTop() {
        return top;
    }

    public void setTop(Integer top) {
        this.top = top;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

	public Long getChapterId() {
		return chapterId;
	}

	public void setChapterId(Long chapterId) {
		this.chapterId = chapterId;
	}

	public String getExtendsModelNumber() {
		return extendsModelNumber;
	}

	public void setExtendsModelNumber(String extendsModelNumber) {
		this.extendsModelNumber = extendsModelNumber;
	}

}
