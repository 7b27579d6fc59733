/*
 * Represents a stored report template. Header values live in the inherited key-value map under the
 * names in HEADER_FIELDS, while area, page, view point, page property and filter entries are kept
 * in separate lists. loadDynaObj2Model fills the map from a stored object, reducing referenced
 * objects to ids except the catalog and the permission class, and then builds each entry list from
 * its collection. genDynamicObject reverses this and first gives a new template its id. The
 * getters convert tolerantly, so Boolean, Integer or String values set earlier all read back.
 */
package kd.fi.bcm.business.template.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.RangeModel;

/**
 * A report template (bcm_templateentity): the header fields kept in the map, the areas with their row
 * and column dimensions, the page, view point, page property and filter dimensions.
 */
public class TemplateModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /** The enabled state of a template, stored in its status field. */
    public enum TplStatus {
        /**
         * The stored values are the strings "0" and "1".
         */
        DISABLE("0"), ENABLE("1");

        private final String statuValue;

        TplStatus(String statuValue) {
            this.statuValue = statuValue;
        }

        public String getStatuValue() {
            return statuValue;
        }

        public static TplStatus of(String value) {
            // Only the exact string "1" maps to ENABLE; null, "0" and any other text give DISABLE.
            return ENABLE.statuValue.equals(value) ? ENABLE : DISABLE;
        }
    }

    /**
     * Both loaders and genDynamicObject walk this list. It is also the selector from
     * getSimpleModelSeleter, so a query using it fetches what the loaders read.
     */
    private static final String[] HEADER_FIELDS = {"id", "number", "name", "model", "templatecatalog", "spreadjson",
        "rptdata", "data", "rptspreadjson", "description", "usage", "accountreclass", "dataunit", "versionstatus",
        "varbase", "varjson", "versiondescription", "versionnumber", "sequence", "effectivedate", "expiringdate",
        "createtime", "modifytime", "issavebydim", "isoldtemplate", "isfintemplate", "autocalculate", "allowaddic",
        "isonlyread", "isshowdescription", "iscirculardefine", "ischeckstatus", "isdefaulthasauth", "creator",
        "modifier", "createorg", "mergenode", "group", "status", "templatetype", "permclass", "rank", "uncheckentity"};

    /**
     * Getters return these live lists, so a caller that adds or removes entries changes what
     * genDynamicObject writes.
     */
    private List<AreaRangeEntry> areaRangeEntries = new ArrayList<>();
    private List<PageDimensionEntry> pageDimensionEntries = new ArrayList<>();
    private List<ViewPointDimensionEntry> viewPointDimensionEntries = new ArrayList<>();
    private List<PageDimPropEntry> pagePropEntries = new ArrayList<>();
    private List<FilterDimensionEntry> filterDimensionEntries = new ArrayList<>();
    /**
     * Transient, so not serialized; type is taken again from the stored object on each load.
     */
    private transient DynamicObjectType type;
    private transient DynamicObjectType basetype;

    public TemplateModel() {
        setDataEntityNumber("bcm_templateentity");
    }

    public static String getSimpleModelSeleter() {
        // Gives the comma-joined field list, "id,number,name,model,..." in HEADER_FIELDS order,
        // for use as a query selector.
        return String.join(",", HEADER_FIELDS);
    }

    public static TemplateModel genTemplateModelBy(DynamicObject dyna) {
        // Runs the full load, so entry lists are built as well as header fields.
        TemplateModel model = new TemplateModel();
        model.loadDynaObj2Model(dyna);
        return model;
    }

    public List<AreaRangeEntry> getAreaRangeEntries() {
        return areaRangeEntries;
    }

    public List<PageDimensionEntry> getPageDimensionEntries() {
        return pageDimensionEntries;
    }

    public List<ViewPointDimensionEntry> getViewPointDimensionEntries() {
        return viewPointDimensionEntries;
    }

    public List<PageDimPropEntry> getPagePropEntries() {
        return pagePropEntries;
    }

    public List<FilterDimensionEntry> getFilterDimensionEntries() {
        return filterDimensionEntries;
    }

    public void setTemplateFilterDimensionEntry(List<FilterDimensionEntry> entries) {
        // Stores the caller's list itself, so later changes to it show up in the model.
        this.filterDimensionEntries = entries;
    }

    /** The areas of the template that share at least one cell with the range (such as "B3:D5"). */
    public List<AreaRangeEntry> findOverlapAreaByAreas(String range) {
        List<AreaRangeEntry> overlaps = new ArrayList<>();
        // A null or empty range gives an empty list without parsing anything.
        if (range == null || range.isEmpty()) {
            return overlaps;
        }
        RangeModel selected = new RangeModel(range);
        for (AreaRangeEntry e : areaRangeEntries) {
            // Areas with no stored range are skipped rather than parsed.
            if (e.getAreaRange() == null || e.getAreaRange().isEmpty()) {
                continue;
            }
            RangeModel area = new RangeModel(e.getAreaRange());
            // Two closed intervals overlap when each start is at most the other's end, tested on
            // both axes, so shared edges count. On x, area 4..6 and selection 2..4 overlap at 4,
            // while area 5..6 and selection 2..4 do not.
            if (area.getX_start() <= selected.getX_end() && selected.getX_start() <= area.getX_end()
                    && area.getY_start() <= selected.getY_end() && selected.getY_start() <= area.getY_end()) {
                overlaps.add(e);
            }
        }
        return overlaps;
    }

    public AreaRangeEntry findAreaByArea(String area) {
        for (AreaRangeEntry e : areaRangeEntries) {
            // Exact string match on the stored range, and the first match wins. A null argument
            // never matches, so the result is null.
            if (area != null && area.equals(e.getAreaRange())) {
                return e;
            }
        }
        return null;
    }

    public TemplateCatalog getTemplateCatalog() {
        return (TemplateCatalog) get("templatecatalog");
    }

    public void setTemplateCatalog(TemplateCatalog catalog) {
        put("templatecatalog", catalog);
    }

    public TplStatus getStatus() {
        Object status = get("status");
        // Null when the field is absent; otherwise the string form of the value is mapped by
        // TplStatus.of.
        return status == null ? null : TplStatus.of(status.toString());
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public Integer getTemplateType() {
        Object t = get("templatetype");
        // Missing or empty values read as 0. Otherwise the value is parsed from its string form,
        // so both an int set here and the String written by genDynamicObject read back;
        // non-numeric text throws NumberFormatException.
        return t == null || t.toString().isEmpty() ? 0 : Integer.valueOf(t.toString());
    }

    public void setTemplateType(int templateType) {
        put("templatetype", templateType);
    }

    /** The permission class as a JSON object (id, number, name). */
    public Object getPermClass() {
        // On load only loadDynaObj2Model fills this field; the simple loader leaves it as it was.
        return get("permclass");
    }

    public void setPermClass(Object permClass) {
        put("permclass", permClass);
    }

    public DynamicObjectType getType() {
        return type;
    }

    public void setType(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getBasetype() {
        return basetype;
    }

    public void setBasetype(DynamicObjectType basetype) {
        this.basetype = basetype;
    }

    public String getSpreadJson() {
        return (String) get("spreadjson");
    }

    public void setSpreadJson(String value) {
        put("spreadjson", value);
    }

    public String getRptData() {
        return (String) get("rptdata");
    }

    public void setRptData(String value) {
        put("rptdata", value);
    }

    public String getData() {
        return (String) get("data");
    }

    public void setData(String value) {
        put("data", value);
    }

    public String getRptSpreadJson() {
        return (String) get("rptspreadjson");
    }

    public void setRptSpreadJson(String value) {
        put("rptspreadjson", value);
    }

    public String getDescription() {
        return (String) get("description");
    }

    public void setDescription(String value) {
        put("description", value);
    }

    public String getUsage() {
        return (String) get("usage");
    }

    public void setUsage(String value) {
        put("usage", value);
    }

    public String getAccountreclass() {
        return (String) get("accountreclass");
    }

    public void setAccountreclass(String value) {
        put("accountreclass", value);
    }

    public String getDataUnit() {
        return (String) get("dataunit");
    }

    public void setDataUnit(String value) {
        put("dataunit", value);
    }

    public String getVersionStatus() {
        return (String) get("versionstatus");
    }

    public void setVersionStatus(String value) {
        put("versionstatus", value);
    }

    public String getVarBase() {
        return (String) get("varbase");
    }

    public void setVarBase(String value) {
        put("varbase", value);
    }

    public String getVarJson() {
        return (String) get("varjson");
    }

    public void setVarJson(String value) {
        put("varjson", value);
    }

    public String getVersionDescription() {
        return (String) get("versiondescription");
    }

    public void setVersionDescription(String value) {
        put("versiondescription", value);
    }

    public BigDecimal getVersionNumber() {
        return (BigDecimal) get("versionnumber");
    }

    public void setVersionNumber(BigDecimal value) {
        put("versionnumber", value);
    }

    public Integer getSequence() {
        return (Integer) get("sequence");
    }

    public void setSequence(Integer value) {
        put("sequence", value);
    }

    public Date getEffectiveDate() {
        return (Date) get("effectivedate");
    }

    public void setEffectiveDate(Date value) {
        put("effectivedate", value);
    }

    public Date getExpiringDate() {
        return (Date) get("expiringdate");
    }

    public void setExpiringDate(Date value) {
        put("expiringdate", value);
    }

    public Date getCreateTime() {
        return (Date) get("createtime");
    }

    public void setCreateTime(Date value) {
        put("createtime", value);
    }

    public Date getModifyTime() {
        return (Date) get("modifytime");
    }

    public void setModifyTime(Date value) {
        put("modifytime", value);
    }

    public boolean isSaveByDim() {
        // True for Boolean.TRUE or any value whose string form is "1", such as Integer 1 or "1".
        // An absent field gives String.valueOf(null), which is "null", so it reads false. The flag
        // getters below follow the same rule.
        return Boolean.TRUE.equals(get("issavebydim")) || "1".equals(String.valueOf(get("issavebydim")));
    }

    public void setSaveByDim(Boolean value) {
        put("issavebydim", value);
    }

    public boolean isOldTemplate() {
        return Boolean.TRUE.equals(get("isoldtemplate")) || "1".equals(String.valueOf(get("isoldtemplate")));
    }

    public void setIsOldTemplate(Boolean value) {
        put("isoldtemplate", value);
    }

    public boolean isFinTemplate() {
        return Boolean.TRUE.equals(get("isfintemplate")) || "1".equals(String.valueOf(get("isfintemplate")));
    }

    public void setIsFinTemplate(Boolean value) {
        put("isfintemplate", value);
    }

    public boolean isAutoCalculate() {
        return Boolean.TRUE.equals(get("autocalculate")) || "1".equals(String.valueOf(get("autocalculate")));
    }

    public void setAutoCalculate(Boolean value) {
        put("autocalculate", value);
    }

    public boolean isAllowaddic() {
        return Boolean.TRUE.equals(get("allowaddic")) || "1".equals(String.valueOf(get("allowaddic")));
    }

    public void setAllowaddic(Boolean value) {
        put("allowaddic", value);
    }

    public boolean getIsOnlyRead() {
        return Boolean.TRUE.equals(get("isonlyread")) || "1".equals(String.valueOf(get("isonlyread")));
    }

    public void setIsOnlyRead(Boolean value) {
        put("isonlyread", value);
    }

    public boolean getIsShowDescription() {
        return Boolean.TRUE.equals(get("isshowdescription")) || "1".equals(String.valueOf(get("isshowdescription")));
    }

    public void setIsShowDescription(Boolean value) {
        put("isshowdescription", value);
    }

    public boolean getIsCircularDefine() {
        return Boolean.TRUE.equals(get("iscirculardefine")) || "1".equals(String.valueOf(get("iscirculardefine")));
    }

    public void setIsCircularDefine(Boolean value) {
        put("iscirculardefine", value);
    }

    public boolean getIsCheckStatus() {
        return Boolean.TRUE.equals(get("ischeckstatus")) || "1".equals(String.valueOf(get("ischeckstatus")));
    }

    public void setIsCheckStatus(Boolean value) {
        put("ischeckstatus", value);
    }

    public boolean getIsDefaultHasAuth() {
        return Boolean.TRUE.equals(get("isdefaulthasauth")) || "1".equals(String.valueOf(get("isdefaulthasauth")));
    }

    public void setIsDefaultHasAuth(Boolean value) {
        put("isdefaulthasauth", value);
    }

    public long getModelId() {
        return getLong("model");
    }

    public void setModelId(long value) {
        put("model", value);
    }

    public long getCreatorId() {
        return getLong("creator");
    }

    public void setCreatorId(long value) {
        put("creator", value);
    }

    public long getModifierId() {
        return getLong("modifier");
    }

    public void setModifierId(long value) {
        put("modifier", value);
    }

    public long getCreateOrgId() {
        return getLong("createorg");
    }

    public void setCreateOrgId(long value) {
        put("createorg", value);
    }

    public long getMergeId() {
        return getLong("mergenode");
    }

    public void setMergeId(long value) {
        put("mergenode", value);
    }

    public long getGroup() {
        return getLong("group");
    }

    public void setGroup(long value) {
        put("group", value);
    }

    /** The dimensions a user must pick when opening the template (field rank, numbers separated by ","). */
    public List<String> getRank() {
        List<String> rank = new ArrayList<>();
        Object v = get("rank");
        if (v != null) {
            // Blank pieces are dropped and the rest trimmed: "a, ,b " gives [a, b], and a missing
            // field gives an empty list.
            for (String s : v.toString().split(",")) {
                if (!s.trim().isEmpty()) {
                    rank.add(s.trim());
                }
            }
        }
        return rank;
    }

    /** The rank dimensions of the template's model, in the order of the model. */
    public List<DynamicObject> getRankDim() {
        List<DynamicObject> dims = new ArrayList<>();
        List<String> rank = getRank();
        // Makes no query when rank is empty. Otherwise it fetches this model's dimensions whose
        // number is in rank, ordered by dseq, not by their order in rank. Numbers with no matching
        // dimension are absent from the result.
        if (!rank.isEmpty()) {
            dims.addAll(kd.bos.servicehelper.QueryServiceHelper.query("bcm_dimension", "id,number,name",
                    new kd.bos.orm.query.QFilter("model", "=", getModelId()).and("number", "in", rank).toArray(), "dseq"));
        }
        return dims;
    }

    public String getUnCheckEntity() {
        return (String) get("uncheckentity");
    }

    public void setUnCheckEntity(String unCheckEntity) {
        put("uncheckentity", unCheckEntity);
    }

    /** Reads only the header fields of a stored template. */
    public void loadDynaObj2SimpleModel(DynamicObject dyna) {
        for (String field : HEADER_FIELDS) {
            // Fields the object does not carry leave the map untouched, so a narrow selector
            // overwrites only what it fetched.
            if (dyna.containsProperty(field)) {
                Object v = dyna.get(field);
                // Only an object-valued catalog is wrapped; any other catalog value falls to the
                // else branch and is stored as is.
                if ("templatecatalog".equals(field) && v instanceof DynamicObject) {
                    TemplateCatalog catalog = new TemplateCatalog();
                    catalog.loadSimpleDynamicObject((DynamicObject) v);
                    put(field, catalog);
                } else if (!"permclass".equals(field)) {
                    put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
                }
            }
        }
        // Entry lists are not touched, so a model loaded this way keeps whatever entries it
        // already had.
        type = dyna.getDynamicObjectType();
    }

    /** Reads the header fields and the entries of a stored template. */
    public void loadDynaObj2Model(DynamicObject dyna) {
        for (String field : HEADER_FIELDS) {
            if (!dyna.containsProperty(field)) {
                continue;
            }
            Object v = dyna.get(field);
            // Unlike the simple loader, a catalog value that is not an object is not stored at
            // all.
            if ("templatecatalog".equals(field)) {
                if (v instanceof DynamicObject) {
                    TemplateCatalog catalog = new TemplateCatalog();
                    catalog.loadSimpleDynamicObject((DynamicObject) v);
                    put(field, catalog);
                }
            } else if ("permclass".equals(field)) {
                // Kept as a JSON object with id, number and name; genDynamicObject later writes
                // back only its id.
                if (v instanceof DynamicObject) {
                    com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject();
                    DynamicObject pc = (DynamicObject) v;
                    json.put("id", pc.getLong("id"));
                    json.put("number", pc.getString("number"));
                    json.put("name", pc.getString("name"));
                    put(field, json);
                }
            } else {
                // Other referenced objects collapse to their id: a model object with id 42 is
                // stored as 42.
                put(field, v instanceof DynamicObject ? ((DynamicObject) v).getLong("id") : v);
            }
        }
        type = dyna.getDynamicObjectType();
        // The area list is reset even when its collection is missing. The other lists are replaced
        // only when their collection is present and otherwise keep earlier content.
        areaRangeEntries = new ArrayList<>();
        if (dyna.containsProperty("areapositionentry")) {
            for (DynamicObject area : dyna.getDynamicObjectCollection("areapositionentry")) {
                // Each area entry gets this template as its owner before it reads its row.
                AreaRangeEntry entry = new AreaRangeEntry(this);
                entry.loadDynaObject(area);
                areaRangeEntries.add(entry);
            }
        }
        if (dyna.containsProperty("pagemembentry")) {
            // The PageDimensionEntry built here only serves to call loadDynaObject. Its result
            // replaces the list, and the supplier returns this template.
            pageDimensionEntries = new PageDimensionEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("pagemembentry"), () -> this);
        }
        if (dyna.containsProperty("viewpointmembentry")) {
            // The list is reset, then the rows go to a static helper. It receives a map from this
            // template's id to this template and a map from every row id to that id. Nothing is
            // assigned from the call. getId runs after the header loop has put the stored id.
            viewPointDimensionEntries = new ArrayList<>();
            DynamicObjectCollection rows = dyna.getDynamicObjectCollection("viewpointmembentry");
            java.util.Map<Long, TemplateModel> self = new java.util.HashMap<>();
            java.util.Map<Long, Long> rowToTemplate = new java.util.HashMap<>();
            self.put(getId(), this);
            rows.forEach(r -> rowToTemplate.put(r.getLong("id"), getId()));
            TemplateModelEntry.setViewPointDimisionEntry(rows, self, rowToTemplate);
        }
        if (dyna.containsProperty("pagepropentry")) {
            pagePropEntries = new PageDimPropEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("pagepropentry"), () -> this);
        }
        if (dyna.containsProperty("filtermembentry")) {
            filterDimensionEntries = new FilterDimensionEntry(this).loadDynaObject(dyna.getDynamicObjectCollection("filtermembentry"), () -> this);
        }
    }

    /** The template as a stored object: header fields and every entry; a new template gets its id and type here. */
    public DynamicObject genDynamicObject() {
        // A template whose id is 0 gets a fresh global id before the header fields are copied.
        if (getId() == 0) {
            setId(GlobalIdUtil.genGlobalLongId());
        }
        // With no type set, getTemplateType yields 0 and the string "0" is stored, so the written
        // row carries a type.
        if (get("templatetype") == null) {
            put("templatetype", String.valueOf(getTemplateType()));
        }
        // The object is created fresh, so fields outside HEADER_FIELDS and the entry collections
        // keep the entity's defaults.
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(getDataEntityNumber());
        for (String field : HEADER_FIELDS) {
            Object v = get(field);
            // Null values are skipped, leaving the new object's default for that field.
            if (v != null) {
                if (v instanceof com.alibaba.fastjson.JSONObject) {
                    // A JSON value such as the permission class is written as its id; a model
                    // object such as the catalog is written as its getId.
                    v = ((com.alibaba.fastjson.JSONObject) v).getLong("id");
                }
                dy.set(field, v instanceof DynaEntityObject ? ((DynaEntityObject) v).getId() : v);
            }
        }
        // One counter, starting at 1, is passed to every area in turn, so whatever each area takes
        // from it continues where the previous one stopped. pageSeq does the same across page
        // entries.
        AtomicInteger areaSeq = new AtomicInteger(1);
        // Area entries receive dy itself and any return value is ignored, while the collections
        // that page entries return are appended to pagemembentry.
        areaRangeEntries.forEach(e -> e.genDynamicObjectCollection(dy, areaSeq));
        AtomicInteger pageSeq = new AtomicInteger(1);
        DynamicObjectCollection pages = dy.getDynamicObjectCollection("pagemembentry");
        pageDimensionEntries.forEach(e -> pages.addAll(e.genDynamicObjectCollection(dy, pageSeq)));
        DynamicObjectCollection views = dy.getDynamicObjectCollection("viewpointmembentry");
        // View point, page property and filter entries each add one row built by their own
        // genDynamicObject, in list order.
        viewPointDimensionEntries.forEach(e -> views.add(e.genDynamicObject()));
        DynamicObjectCollection props = dy.getDynamicObjectCollection("pagepropentry");
        pagePropEntries.forEach(e -> props.add(e.genDynamicObject()));
        DynamicObjectCollection filters = dy.getDynamicObjectCollection("filtermembentry");
        filterDimensionEntries.forEach(e -> filters.add(e.genDynamicObject()));
        return dy;
    }
}
