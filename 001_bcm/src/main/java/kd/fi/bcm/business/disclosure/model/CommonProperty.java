package kd.fi.bcm.business.disclosure.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.fi.bcm.business.disclosure.enums.DataPatternEnum;
import kd.fi.bcm.common.Pair;

/**
 * Holds the display and data settings of one module: size, dataset and filters, dimension members,
 * variable values, number format and table cell settings.
 */
public class CommonProperty {
    private String title;
    private int width;
    private int height;
    private String alignment = "2";
    private String dataLabel = "0";
    /**
     * 数据集id
     */
    private long datasetId;

    /**
     * 数据集过滤项
     */
    private List<DatasetFilterItem> datasetFilterItems;

    /**
     * 维度信息
     */
    private Map<String, Pair<Long,String> > dimInfos = new HashMap<>(16);

    //<var id,value>
    private Map<String, Object> varParams = new HashMap<>();

    private List<Map<String,String>> reportDims = new ArrayList<>();

    private Long varDatasetId;

    private boolean appearAxis;

    /**
     * 数字格式
     */
    private final Map<String, String> dataPattern = new HashMap<>(4);

    /**
     * 列表单元类型
     */
    private String columntype = "1";

    /**
     * 列表单元格宽度占比
     */
    private BigDecimal widthrate = new BigDecimal("1.0");

    public CommonProperty() {
    }
    public CommonProperty(String title, int width, int height, long datasetId, List<DatasetFilterItem> datasetFilterItems) {
        this.title = title;
        this.width = width;
        this.height = height;
        this.datasetId = datasetId;
        this.datasetFilterItems = datasetFilterItems;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * getDatesetFilterItems and getDatasetFilterItems read and write the same field.
     */
    public List<DatasetFilterItem> getDatesetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatesetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    public Map<String, Pair<Long, String>> getDimInfos() {
        return dimInfos;
    }

    /**
     * A null map is accepted. getDimInfos then returns null until addDimInfo recreates the map.
     */
    public void setDimInfos(Map<String, Pair<Long, String>> dimInfos) {
        this.dimInfos = dimInfos;
    }

    /**
     * Keyed by dimension number, so a second call for the same dimension replaces the earlier
     * member.
     */
    public void addDimInfo(String dimNumber, Long memId, String memNum){
        if(dimInfos == null){
            dimInfos = new HashMap<>(16);
        }
        dimInfos.put(dimNumber,new Pair<>(memId,memNum));
    }
    public Map<String, Object> getVarParams() {
        return varParams;
    }

    public void setVarParams(Map<String, Object> varParams) {
        this.varParams = varParams;
    }

    /**
     * Entries are copied into the final map, so later changes to the caller's map are not seen. A
     * null map throws from putAll.
     */
    public void setDataPattern(Map<String, String> map){
        this.dataPattern.clear();
        this.dataPattern.putAll(map);
    }

    /**
     * The number type defaults to "1".
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth ,String currencysign){
        this.setDataPattern(unit,decimal,thousandth,currencysign,"1");
    }

    /**
     * The map is cleared first so keys from an earlier pattern do not survive. Values are stored
     * as strings; for example, decimal 2 and thousandth true become "2" and "true", and the
     * getters parse them back.
     */
    public void setDataPattern(String unit, int decimal, boolean thousandth ,String currencysign,String numbertype){
        if(dataPattern.size() != 0){
            dataPattern.clear();
        }
        dataPattern.put("unit",unit);
        dataPattern.put("decimal", String.valueOf(decimal));
        dataPattern.put("thousandth", String.valueOf(thousandth));
        dataPattern.put("currencysign", currencysign);
        dataPattern.put("numbertype", numbertype);
    }

    /**
     * An empty pattern means defaults: unit YUAN, 2 decimals, no thousands separator, an empty
     * currency sign and number type "1". A map set through setDataPattern(Map) without "unit"
     * returns null here.
     */
    public String getUnit(){
        if(dataPattern.size() == 0){
            return DataPatternEnum.YUAN.getType();
        }
        return dataPattern.get("unit");
    }

    public String getUnitName(){
        if(dataPattern.size() == 0){
            return DataPatternEnum.YUAN.getName();
        }
        return DataPatternEnum.getDataPatternByType(dataPattern.get("unit")).getName();
    }

    /**
     * A non-empty pattern without "decimal" makes parseInt throw NumberFormatException.
     */
    public int getDecimal(){
        if(dataPattern.size() == 0){
            return 2;
        }
        return Integer.parseInt(dataPattern.get("decimal"));
    }

    /**
     * parseBoolean yields false for a missing value or any text other than "true", ignoring case.
     */
    public boolean getThousandth(){
        if(dataPattern.size() == 0){
            return false;
        }
        return Boolean.parseBoolean(dataPattern.get("thousandth"));
    }

    public String getCurrencysign(){
        if(dataPattern.size() == 0){
            return "";
        }
        return Objects.nonNull(dataPattern.get("currencysign")) ? dataPattern.get("currencysign") : "";
    }

    public String getNumbertype() {
        if(dataPattern.size() == 0){
            return "1";
        }
        return Objects.nonNull(dataPattern.get("numbertype")) ? dataPattern.get("numbertype") : "1";
    }

    public List<DatasetFilterItem> getDatasetFilterItems() {
        return datasetFilterItems;
    }

    public void setDatasetFilterItems(List<DatasetFilterItem> datasetFilterItems) {
        this.datasetFilterItems = datasetFilterItems;
    }

    /**
     * This returns the live map, so changes to it affect every format getter.
     */
    public Map<String, String> getDataPattern() {
        return dataPattern;
    }

    public Long getVarDatasetId() {
        return varDatasetId;
    }

    public void setVarDatasetId(Long varDatasetId) {
        this.varDatasetId = varDatasetId;
    }

    public String getAlignment() {
        return alignment;
    }

    public void setAlignment(String alignment) {
        this.alignment = alignment;
    }

    public String getDataLabel() {
        return dataLabel;
    }

    public void setDataLabel(String dataLabel) {
        this.dataLabel = dataLabel;
    }

    public void setReportDims(List<Map<String,String>> reportDims) {
        this.reportDims = reportDims;
    }

    public List<Map<String,String>> getReportDims() {
        return reportDims;
    }

    public boolean isAppearAxis() {
        return appearAxis;
    }

    public void setAppearAxis(boolean appearAxis) {
        this.appearAxis = appearAxis;
    }

    public void setColumntype(String columntype) {
        this.columntype = columntype;
    }

    public String getColumntype() {
        return columntype;
    }

    public void setWidthrate(BigDecimal widthrate) {
        this.widthrate = widthrate;
    }

    public BigDecimal getWidthrate() {
        return widthrate;
    }
}
