/*
 * Holds one area of a template sheet: its range and start position are stored as map fields, and
 * its row, column and extended-column entries are held in separate lists.
 * genDynamicObjectCollection writes the area as a new row of the parent's areapositionentry, and
 * the row and column dimension entries write into that new row. loadDynaObject does the reverse
 * and replaces the row and column lists from the stored row. The extended columns are neither
 * written nor loaded by these two methods.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 模板-设置-区域：an area of the template sheet (areaposition, startposition) with its row and
 * column dimensions (a row of areapositionentry).
 */
public class AreaRangeEntry extends DynaEntryObject {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so after Java deserialization this final field is null.
     */
    private final transient TemplateModel template;
    /**
     * The child lists are fields and not map entries, so they stay out of
     * convert2SimpleDynamicObject and the map's toString.
     */
    private final List<RowDimensionEntry> rowDimEntries = new ArrayList<>();
    private final List<ColDimensionEntry> colDimEntries = new ArrayList<>();
    private final List<ColDimensionEntryExt> colDimEntriesExt = new ArrayList<>();

    public AreaRangeEntry(TemplateModel template) {
        this.template = template;
        // The last segment, areapositionentry, names the row type that getSimpleType builds.
        setDataEntityNumber("bcm_templateentity.areapositionentry");
    }

    public TemplateModel getTemplate() {
        return template;
    }

    public String getAreaRange() {
        return (String) get("areaposition");
    }

    public void setAreaRange(String areaRange) {
        put("areaposition", areaRange);
    }

    public String getStartPosition() {
        return (String) get("startposition");
    }

    public void setStartPosition(String startPosition) {
        put("startposition", startPosition);
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }

    public List<ColDimensionEntryExt> getColDimEntriesExt() {
        return colDimEntriesExt;
    }

    public void addRowDimEntry(RowDimensionEntry entry) {
        rowDimEntries.add(entry);
    }

    public void addColDimEntry(ColDimensionEntry entry) {
        colDimEntries.add(entry);
    }

    public void addColDimEntryExt(ColDimensionEntryExt entry) {
        colDimEntriesExt.add(entry);
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        DynamicObjectCollection coll = parent.getDynamicObjectCollection("areapositionentry");
        DynamicObject area = newSimpleDynamicObject();
        area.set("areaposition", getAreaRange());
        area.set("startposition", getStartPosition());
        // The incrementer is shared by sibling areas. getAndIncrement gives this area the current
        // value and advances it, so three areas written from 1 get seq 1, 2 and 3.
        area.set("seq", incrementer.getAndIncrement());
        // Each counter starts at 1 within this area. Column members are numbered across all column
        // entries, so two column dimensions with 2 members and 0 members get seq 1 and 2, then 3
        // for the placeholder row.
        AtomicInteger rowSeq = new AtomicInteger(1);
        rowDimEntries.forEach(r -> r.genDynamicObjectCollection(area, rowSeq));
        AtomicInteger colSeq = new AtomicInteger(1);
        colDimEntries.forEach(c -> c.genDynamicObjectCollection(area, colSeq));
        // The area is added to the parent only after its child entries have been written into it.
        coll.add(area);
        return coll;
    }

    /** Loads the area's row and column dimensions from its stored row. */
    public void loadDynaObject(DynamicObject area) {
        setId(area.getLong("id"));
        setSeq(area.getInt("seq"));
        setAreaRange(area.getString("areaposition"));
        setStartPosition(area.getString("startposition"));
        // The lists are cleared first so that loading twice does not duplicate entries.
        rowDimEntries.clear();
        // The new entry only serves as a loader. The supplier returns this, so every loaded entry
        // is owned by this area.
        rowDimEntries.addAll(new RowDimensionEntry(this).loadDynaObject(area.getDynamicObjectCollection("rowmembdetail"), () -> this));
        colDimEntries.clear();
        colDimEntries.addAll(new ColDimensionEntry(this).loadDynaObject(area.getDynamicObjectCollection("colmembdetail"), () -> this));
    }
}
