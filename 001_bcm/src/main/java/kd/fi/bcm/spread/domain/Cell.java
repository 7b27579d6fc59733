/*
 * A mutable sheet cell holding its position, value, formula and header dimensions, plus a
 * UserObject map of extra properties that includes the cell's dimension members. setValue records
 * any change in changeVal, which stays set until setChangeVal clears it. The
 * dimension-to-member-number map derived from the members is cached in transient fields and
 * rebuilt when the member list is replaced or its contents change; the methods that edit members
 * also drop the cache. copyFrom copies content but not position or changeVal.
 */
package kd.fi.bcm.spread.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

/** One cell of a sheet: its position, value, formula, the dimensions of a header cell and its user object. */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;
    private int row;
    private int col;
    private Object value;
    private String formula;
    private boolean mdDataDomain;
    private boolean changeVal;
    private List<IDimension> dimensions = new ArrayList<>();
    private UserObject userObject = new UserObject();
    /**
     * Transient, so after deserialization it is null and is rebuilt on first use.
     */
    private transient Map<String, String> cachedDimNumbers;
    /**
     * The member list object the cache was built from, compared by identity to notice a replaced
     * list.
     */
    private transient List<IDimMember> cachedMembers;
    /**
     * A snapshot of that list's elements, compared by equals to notice adds, removes or swaps made
     * in place.
     */
    private transient List<IDimMember> cachedMembersCopy;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public String getExcelAxis() {
        // The column is passed first, as x, then the row.
        return ExcelUtils.xy2Pos(col, row);
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value; true when it differs from the one before. */
    public boolean setValue(Object value) {
        // Change is judged with equals, so BigDecimal 1.0 replacing 1.00 counts as a change
        // because BigDecimal.equals compares scale.
        boolean changed = value == null ? this.value != null : !value.equals(this.value);
        if (changed) {
            changeVal = true;
        }
        this.value = value;
        return changed;
    }

    public Variant getVariant() {
        // Wraps the value current at this call; a later setValue replaces the reference and leaves
        // this Variant as it was.
        return new Variant(value);
    }

    public CellData getCellData() {
        return new CellData(getVariant());
    }

    public boolean isNullValue() {
        // Blank text counts as empty, but "0" does not.
        return value == null || value.toString().trim().isEmpty();
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasFormula() {
        return formula != null && !formula.trim().isEmpty();
    }

    public boolean isMdDataDomain() {
        return mdDataDomain;
    }

    public void setMdDataDomain(boolean mdDataDomain) {
        this.mdDataDomain = mdDataDomain;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    public List<IDimension> getDimensions() {
        return dimensions;
    }

    public IDimension getDimension(int index) {
        return dimensions.get(index);
    }

    public void addDimension(IDimension dimension) {
        dimensions.add(dimension);
    }

    public UserObject getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, T defaultValue) {
        Object v = userObject.get(key);
        // A missing key or a stored null gives the default. The cast is unchecked, so a stored
        // value of the wrong type fails only where the caller uses it.
        return v == null ? defaultValue : (T) v;
    }

    public void setUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public Object removeUserObject(String key) {
        return userObject.remove(key);
    }

    public void clearAllUserObject() {
        userObject.clear();
        // The members went with the map, so the derived number map is dropped too.
        cachedDimNumbers = null;
    }

    public List<IDimMember> getMemberFromUserObject() {
        return userObject.getMemberFromUserObject();
    }

    public void addDim2UserObject(IDimMember member) {
        // The member list changes, so the number map derived from it is dropped.
        userObject.getOrCreateMembers().add(member);
        cachedDimNumbers = null;
    }

    public void addDims2UserObject(List<? extends IDimMember> members) {
        userObject.getOrCreateMembers().addAll(members);
        cachedDimNumbers = null;
    }

    public void clearMembersOfUserObject() {
        userObject.remove(UserObject.MEMBERS);
        cachedDimNumbers = null;
    }

    /** Forgets what was derived from the member list, after the list was changed in place. */
    public void resetCachedMemberList() {
        cachedDimNumbers = null;
    }

    /** Dimension number -> member number of the members this cell holds. */
    public Map<String, String> getMemberFromUserObjectDimNumbers() {
        List<IDimMember> current = getMemberFromUserObject();
        // Rebuilds when there is no cache yet, the list is a different object, or the same list no
        // longer equals its snapshot. A change inside a member object that stays the same instance
        // is not noticed this way.
        if (cachedDimNumbers == null || current != cachedMembers || current != null && !current.equals(cachedMembersCopy)) {
            cachedMembers = current;
            cachedMembersCopy = current == null ? null : new ArrayList<>(current);
            Map<String, String> result = new LinkedHashMap<>();
            List<IDimMember> members = getMemberFromUserObject();
            if (members != null) {
                for (IDimMember m : members) {
                    if (m != null && m.getDimension() != null) {
                        // A later member of the same dimension overwrites an earlier one but keeps
                        // its first position: [Account:A1, Entity:E1, Account:A2] gives
                        // {Account=A2, Entity=E1}.
                        result.put(m.getDimension().getNumber(), m.getNumber());
                    }
                }
            }
            cachedDimNumbers = result;
        }
        // A copy is returned so callers such as merges with putIfAbsent cannot change the cache.
        return new LinkedHashMap<>(cachedDimNumbers);
    }

    public boolean isFloatMember() {
        // Only a stored Boolean TRUE counts; the text "true" does not.
        return Boolean.TRUE.equals(userObject.get("floatmember"));
    }

    /** The key of the extension-model row this cell shows, 0 when none. */
    public long getEXTROWPKID() {
        Object v = userObject.get("extrowpkid");
        // A Number is used directly, other values are parsed from their text ("1001" gives 1001),
        // and a missing value gives 0.
        return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString());
    }

    /** The text of this cell's members as {@link #formatDimMsg} writes it. */
    public String displayDimMsg() {
        return formatDimMsg(getMemberFromUserObject());
    }

    /** The text of this cell's members: 1 name, 2 name and number, 3 number; 0 as {@link #displayDimMsg()}. */
    public String displayDimMsg(int pattern) {
        List<IDimMember> members = getMemberFromUserObject();
        // Pattern 0, or no members, falls back to the dimension:number form, so a cell without
        // members gives "".
        if (pattern == 0 || members == null || members.isEmpty()) {
            return displayDimMsg();
        }
        StringBuilder sb = new StringBuilder();
        for (IDimMember m : members) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            if (pattern == 1) {
                sb.append(m.getName());
            } else if (pattern == 2) {
                sb.append(m.getNumber()).append(' ').append(m.getName());
            } else {
                sb.append(m.getNumber());
            }
        }
        return sb.toString();
    }

    public static String formatDimMsg(List<IDimMember> members) {
        StringBuilder sb = new StringBuilder();
        if (members != null) {
            for (IDimMember m : members) {
                if (m == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(';');
                }
                // Writes entries such as "Account:A1;Entity:E1". A member without a dimension
                // gives its number alone, and null members are skipped without a separator.
                sb.append(m.getDimension() == null ? "" : m.getDimension().getNumber() + ":").append(m.getNumber());
            }
        }
        return sb.toString();
    }

    public String getEXTColNumber() {
        Object v = userObject.get("ext_col");
        return v == null ? null : v.toString();
    }

    public void copyFrom(Cell other) {
        this.value = other.value;
        this.formula = other.formula;
        this.mdDataDomain = other.mdDataDomain;
        // New containers, so later adds or removes on one cell's dimensions or user object do not
        // show in the other; the elements themselves are shared.
        this.dimensions = new ArrayList<>(other.dimensions);
        this.userObject = new UserObject();
        this.userObject.putAll(other.userObject);
        if (other.getMemberFromUserObject() != null) {
            // The member list is copied rather than shared, so member edits on one cell do not
            // change the other's members or its derived number map.
            this.userObject.put(UserObject.MEMBERS, new ArrayList<>(other.getMemberFromUserObject()));
        }
    }

    @Override
    public String toString() {
        // The address, "=", then the value; a null value prints as "null".
        return getExcelAxis() + "=" + value;
    }

    /** A cell's content as data. */
    public static class CellData implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Variant data;

        /**
         * Holds the Variant it is given. Cell.getCellData passes a fresh one, so the snapshot does
         * not follow later setValue calls.
         */
        public CellData(Variant data) {
            this.data = data;
        }

        public Variant getData() {
            return data;
        }
    }
}
