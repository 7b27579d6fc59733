/*
 * Extends the SQLBuilder of a cube catalog with the settings for a query on extended data:
 * group-by and order-by field lists, a sort direction flag, the entity, model and extended model
 * numbers, and name mappings from fields to columns, from fields to dimensions, and from short
 * numbers to numbers and columns. The class only holds these values and does no work of its own;
 * whatever builds the query reads them back through the getters.
 */
package kd.fi.bcm.business.sql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.Pair;

/**
 * A query on the extended data of a model: adds grouping, ordering and the mapping of dimensions
 * and fields to the table columns.
 */
public class ExtSQLBuilder extends SQLBuilder {

    /**
     * Fields accumulate in call order across addGroupby calls, duplicates included, until
     * clearGroupby empties the list.
     */
    private final List<String> groupby = new ArrayList<>();
    private final List<String> orderby = new ArrayList<>();
    /**
     * The sort direction is a plain int that stays 0 until set; setAsc does not check its value.
     */
    private int asc;
    private String entityname;
    private String modelnumber;
    private String extmodelnumber;
    /**
     * All four maps start empty and are replaced, not copied, by their setters. The getters hand
     * out the live map, so callers can add entries in place.
     */
    private Map<String, String> fieldMappedForCols = new HashMap<>();
    private Map<String, String> fieldMappedForDims = new HashMap<>();
    private Map<String, String> shortnumbermaps = new HashMap<>();
    private Map<String, String> shortmapsToCol = new HashMap<>();
    /**
     * Stays null until setMultiRow is called, and holds two string arrays whose meaning this class
     * does not fix.
     */
    private Pair<String[], String[]> multiRow;

    public ExtSQLBuilder(String cubecatalog) {
        super(cubecatalog);
    }

    public void addGroupby(String... fields) {
        for (String f : fields) {
            groupby.add(f);
        }
    }

    public String[] getGroupby() {
        // Returns a new array on each call, so changing it leaves the builder's list untouched.
        return groupby.toArray(new String[0]);
    }

    public void clearGroupby() {
        groupby.clear();
    }

    public void addOrderby(String... fields) {
        for (String f : fields) {
            orderby.add(f);
        }
    }

    public String[] getOrderby() {
        return orderby.toArray(new String[0]);
    }

    public void clearOrderby() {
        orderby.clear();
    }

    public int getAsc() {
        return asc;
    }

    public void setAsc(int asc) {
        this.asc = asc;
    }

    public String getEntityname() {
        return entityname;
    }

    public void setEntityname(String entityname) {
        this.entityname = entityname;
    }

    public String getModelnumber() {
        return modelnumber;
    }

    public void setModelnumber(String modelnumber) {
        this.modelnumber = modelnumber;
    }

    public String getExtmodelnumber() {
        return extmodelnumber;
    }

    public void setExtmodelnumber(String extmodelnumber) {
        this.extmodelnumber = extmodelnumber;
    }

    public Map<String, String> getFieldMappedForCols() {
        return fieldMappedForCols;
    }

    public void setFieldMappedForCols(Map<String, String> fieldMappedForCols) {
        this.fieldMappedForCols = fieldMappedForCols;
    }

    public Map<String, String> getFieldMappedForDims() {
        return fieldMappedForDims;
    }

    public void setFieldMappedForDims(Map<String, String> fieldMappedForDims) {
        this.fieldMappedForDims = fieldMappedForDims;
    }

    public Map<String, String> getShortnumbermaps() {
        return shortnumbermaps;
    }

    public void setShortnumbermaps(Map<String, String> shortnumbermaps) {
        this.shortnumbermaps = shortnumbermaps;
    }

    public Map<String, String> getShortmapsToCol() {
        return shortmapsToCol;
    }

    public void setShortmapsToCol(Map<String, String> shortmapsToCol) {
        this.shortmapsToCol = shortmapsToCol;
    }

    public Pair<String[], String[]> getMultiRow() {
        return multiRow;
    }

    public void setMultiRow(Pair<String[], String[]> multiRow) {
        this.multiRow = multiRow;
    }
}
