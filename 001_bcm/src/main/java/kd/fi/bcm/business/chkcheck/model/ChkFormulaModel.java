/*
 * A check formula setting kept as a map of field name to value, loaded from and written back to
 * its entity object. The one-argument loadDynaObj2Model gathers the ids of the members that the
 * memberrange and mapdim rows name, grouped by member entity. It reads them with one cache query
 * per entity and hands the result to the two-argument overload. That overload copies the header
 * fields, builds the member range entries and the template list, and keeps the scheme collection.
 * genDynamicObject goes the other way: it gives an unsaved model (id 0) a global id, then writes
 * the header fields and the memberrange rows into a new entity object.
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * A check formula setting (bcm_chkformulasetting): header fields kept in the map under their field names,
 * the templates it applies to, the consolidation schemes, and its member ranges (memberrange) and
 * dimension mappings (mapdim).
 */
public class ChkFormulaModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;
    /**
     * Only these fields are copied between the entity object and the map, in both directions; a
     * field of the entity missing here is neither loaded nor written.
     */
    private static final String[] HEADER_FIELDS = {"id", "number", "name", "model", "org", "template", "lformulatemp",
        "rformulatemp", "leftformula", "rightformula", "comparetype", "allowamount", "chkeffecttype", "description", "status",
        "umtemp", "tempmatchrule", "isdistcslscheme", "islink", "rangetxt", "periodtxt", "fixdimtxt", "vfixdimtxt",
        "mfixdimtxt", "createtime"};
    /** Keys held in the map that are not fields of the entity. */
    private static final String[] NOT_STORED = {"edit", "effectivedata", "memberrange", "mapdim", "multitemplate", "mulcslscheme"};

    /**
     * Id 0 marks a setting not yet given an id, which genDynamicObject tests; the empty lists let
     * the list getters and addMemberRangeEntries work before any load.
     */
    public ChkFormulaModel() {
        setDataEntityNumber("bcm_chkformulasetting");
        put("id", 0L);
        put("memberrange", new ArrayList<MemberRangeEntry>());
        put("mapdim", new ArrayList<MemberRangeEntry>());
        put("multitemplate", new ArrayList<MultiTemplateModel>());
        put("mulcslscheme", new DynamicObjectCollection());
    }

    /**
     * True only for the keys in NOT_STORED; the comparison uses equals, so any key that is not one
     * of those strings gives false.
     */
    @Override
    protected boolean isIncludeField(Object key) {
        for (String k : NOT_STORED) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }

    private String str(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /**
     * A Boolean is taken as it is; any other value counts as true only when its text is "1" or
     * "true" in any case, so "TRUE" or the Integer 1 give true, while "0", "yes" or null give
     * false.
     */
    private boolean bool(String key) {
        Object v = get(key);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    /** Loads the setting with its member ranges, reading the members they name. */
    public void loadDynaObj2Model(DynamicObject dyna) {
        // Sets remove duplicate ids, so a member named by several rows is read once.
        Map<String, java.util.Set<Long>> ids = new java.util.HashMap<>();
        for (String entry : new String[]{"memberrange", "mapdim"}) {
            if (!dyna.containsProperty(entry)) {
                continue;
            }
            for (DynamicObject row : dyna.getDynamicObjectCollection(entry)) {
                DynamicObject dim = row.getDynamicObject("dimension");
                // A row of bound type "2" names a custom property value, so its id goes under
                // bcm_definedpropertyvalue; other rows go under their dimension's member entity,
                // and a row with neither is skipped.
                String entity = "2".equals(row.getString("membboundtype")) ? "bcm_definedpropertyvalue"
                        : dim == null ? null : dim.getString("membermodel");
                if (entity != null) {
                    ids.computeIfAbsent(entity, k -> new java.util.HashSet<>()).add(row.getLong("memberid"));
                }
            }
        }
        Map<String, Map<Long, DynamicObject>> memberMap = new java.util.HashMap<>();
        ids.forEach((entity, set) -> {
            Map<Long, DynamicObject> members = new java.util.HashMap<>();
            // Members are keyed by the id of the loaded object, so ids the query does not find are
            // simply absent from the map.
            BusinessDataServiceHelper.loadFromCache(entity, "id,number,name", new QFilter[]{new QFilter("id", "in", set)})
                    .forEach((k, v) -> members.put(v.getLong("id"), v));
            memberMap.put(entity, members);
        });
        loadDynaObj2Model(dyna, memberMap);
    }

    /** Loads the setting with its member ranges, whose members are taken from memberMap (entity -> id -> member). */
    public void loadDynaObj2Model(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap) {
        // Any model built from a stored object counts as being edited.
        setEdit(true);
        for (String field : HEADER_FIELDS) {
            if (dyna.containsProperty(field)) {
                Object v = dyna.get(field);
                // A referenced object such as model or org is kept as its id, matching the long
                // getters; fields the object lacks keep their current values.
                put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
            }
        }
        if (dyna.containsProperty("memberrange")) {
            // Member ranges and mappings are replaced only when the object carries them; otherwise
            // the lists already held stay.
            put("memberrange", new MemberRangeEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("memberrange"), () -> this, memberMap));
        }
        if (dyna.containsProperty("mapdim")) {
            put("mapdim", new MemberRangeEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("mapdim"), () -> this, memberMap));
        }
        List<MultiTemplateModel> templates = new ArrayList<>();
        if (dyna.containsProperty("multitemplate")) {
            for (DynamicObject row : dyna.getDynamicObjectCollection("multitemplate")) {
                Object base = row.get("fbasedataid");
                // Rows whose template is not a loaded object are skipped rather than stored with a
                // zero id.
                if (base instanceof DynamicObject) {
                    DynamicObject t = (DynamicObject) base;
                    MultiTemplateModel m = new MultiTemplateModel(t.getLong("id"), t.getString("number"));
                    m.setBasetype(t.getDynamicObjectType());
                    templates.add(m);
                }
            }
        }
        // Unlike the member ranges, the template list is always replaced, so loading an object
        // without multitemplate leaves it empty.
        put("multitemplate", templates);
        if (dyna.containsProperty("mulcslscheme")) {
            put("mulcslscheme", dyna.getDynamicObjectCollection("mulcslscheme"));
        }
    }

    /** The setting as a new object of its entity: header fields and member range rows. */
    public DynamicObject genDynamicObject() {
        // The new id is stored on the model too, so a second call reuses it instead of generating
        // another.
        if (getId() == 0) {
            setId(GlobalIdUtil.genGlobalLongId());
        }
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(getDataEntityNumber());
        for (String field : HEADER_FIELDS) {
            Object v = get(field);
            // Null values are left out, so the new object keeps its defaults for them.
            if (v != null) {
                dy.set(field, v);
            }
        }
        DynamicObjectCollection rows = dy.getDynamicObjectCollection("memberrange");
        // One counter starting at 1 is handed to every entry in turn, not a fresh one per entry.
        AtomicInteger seq = new AtomicInteger(1);
        for (MemberRangeEntry entry : getMemberRangeEntries()) {
            // Only the memberrange entries are written here; the mapdim entries are not turned
            // into rows by this method.
            for (DynamicObject row : entry.genDynamicObjectCollection(dy, seq)) {
                // A row already in the collection is not added twice.
                if (!rows.contains(row)) {
                    rows.add(row);
                }
            }
        }
        return dy;
    }

    /** A filter on this setting's model and the given condition. */
    public QFilter and(QFilter filter) {
        // The model condition is the outer filter, for example model = 5 and the given one.
        return new QFilter("model", "=", getModelId()).and(filter);
    }

    public long getModelId() {
        return getLong("model");
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public long getOrg() {
        return getLong("org");
    }

    public void setOrg(long org) {
        put("org", org);
    }

    public long getTemplate() {
        return getLong("template");
    }

    public void setTemplate(long template) {
        put("template", template);
    }

    public String getLformulatemp() {
        return str("lformulatemp");
    }

    public String getLeftformula() {
        return str("leftformula");
    }

    public String getRightformula() {
        return str("rightformula");
    }

    public double getAllowamount() {
        String v = str("allowamount");
        // Missing or empty text gives 0; otherwise the text is parsed, so a stored 100.0 gives
        // 100.0, and text that is not a number throws NumberFormatException.
        return v == null || v.isEmpty() ? 0D : Double.parseDouble(v);
    }

    public void setAllowamount(double allowamount) {
        put("allowamount", allowamount);
    }

    public String getChkeffecttype() {
        return str("chkeffecttype");
    }

    public void setChkeffecttype(String chkeffecttype) {
        put("chkeffecttype", chkeffecttype);
    }

    public String getDescription() {
        return str("description");
    }

    public void setDescription(String description) {
        put("description", description);
    }

    public boolean getUmtemp() {
        return bool("umtemp");
    }

    public void setUmtemp(boolean umtemp) {
        put("umtemp", umtemp);
    }

    public String getTempMatchRule() {
        return str("tempmatchrule");
    }

    public void setTempMatchRule(String tempMatchRule) {
        put("tempmatchrule", tempMatchRule);
    }

    public boolean isDistcslscheme() {
        return bool("isdistcslscheme");
    }

    public void setIsdistcslscheme(boolean isdistcslscheme) {
        put("isdistcslscheme", isdistcslscheme);
    }

    public boolean isLink() {
        return bool("islink");
    }

    public void setIsLink(boolean isLink) {
        put("islink", isLink);
    }

    public boolean isEdit() {
        return bool("edit");
    }

    public void setEdit(boolean edit) {
        put("edit", edit);
    }

    public void setCreateTime(Date createTime) {
        put("createtime", createTime);
    }

    public void setRangeTxt(String rangeTxt) {
        put("rangetxt", rangeTxt);
    }

    public void setPeriodTxt(String periodTxt) {
        put("periodtxt", periodTxt);
    }

    public void setFixDimTxt(String fixDimTxt) {
        put("fixdimtxt", fixDimTxt);
    }

    public void setVFixDimTxt(String vFixDimTxt) {
        put("vfixdimtxt", vFixDimTxt);
    }

    public void setMFixDimTxt(String mFixDimTxt) {
        put("mfixdimtxt", mFixDimTxt);
    }

    @SuppressWarnings("unchecked")
    public List<MemberRangeEntry> getMemberRangeEntries() {
        // The cast holds only while "memberrange" still holds the list that the constructor or
        // loadDynaObj2Model stored.
        return (List<MemberRangeEntry>) get("memberrange");
    }

    public void addMemberRangeEntries(MemberRangeEntry entry) {
        getMemberRangeEntries().add(entry);
    }

    @SuppressWarnings("unchecked")
    public List<MemberRangeEntry> getMapdim() {
        return (List<MemberRangeEntry>) get("mapdim");
    }

    @SuppressWarnings("unchecked")
    public List<MultiTemplateModel> getMultiTemplate() {
        return (List<MultiTemplateModel>) get("multitemplate");
    }

    public void setMultiTemplate(List<MultiTemplateModel> multiTemplate) {
        put("multitemplate", multiTemplate);
    }

    public DynamicObjectCollection getMulCslscheme() {
        // After a load this is the collection read from the object; without a load it is the empty
        // one the constructor created.
        return (DynamicObjectCollection) get("mulcslscheme");
    }

    public void setMulCslscheme(DynamicObjectCollection mulCslscheme) {
        put("mulcslscheme", mulCslscheme);
    }
}
