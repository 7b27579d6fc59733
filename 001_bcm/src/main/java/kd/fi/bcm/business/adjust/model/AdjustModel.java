/*
 * Holds one adjustment as a map of header values keyed by field name plus two ordered lists of
 * dimension-member pairs, and converts it to and from the platform's stored object.
 * loadDynaObj2Model flattens a stored object into the map: references become ids, the template
 * catalog becomes a nested object and the permission class becomes JSON. It then rebuilds both
 * entry lists by querying dimensions and members. genDynamicObject walks the same map back into a
 * new stored object and lets each entry append its own row with a running sequence. The typed
 * getters and setters are thin views over the shared map, so a load overwrites values set earlier
 * for the same fields.
 */
package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * One adjustment (bcm_rptadjust): the header fields kept in the map under their field names, the
 * common dimensions (commembentry), the spread dimensions (spreadmembentry) and the sheet data.
 * Adjustment templates (RptAdjustTemplateModel) have the same shape in another entity.
 */
public class AdjustModel extends DynaEntityObject {

    private static final long serialVersionUID = 1L;

    /**
     * Reassigned, not cleared, by loadDynaObj2Model, so a list obtained from a getter before a
     * load keeps the old entries.
     */
    private List<CommDimensionEntry> commDimensionEntries = new ArrayList<>();
    private List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>();

    /**
     * Defaults the entity number so genDynamicObject creates an adjustment; subclasses pass their
     * own entity through the protected constructor.
     */
    public AdjustModel() {
        this("bcm_rptadjust");
    }

    protected AdjustModel(String entityNumber) {
        setDataEntityNumber(entityNumber);
    }

    /**
     * A protected hook that subclasses also use, as AdjustTemplateModel does for its owner
     * organisation.
     */
    protected long getLongValue(String key) {
        return getLong(key);
    }

    /**
     * Null and empty text read as 0; any other non-numeric text makes Integer.parseInt throw
     * NumberFormatException. For example "3" gives 3, while "x" fails.
     */
    protected int getIntValue(String key) {
        Object v = get(key);
        return v == null || "".equals(v.toString()) ? 0 : Integer.parseInt(v.toString());
    }

    public List<CommDimensionEntry> getCommDimensionEntries() {
        return commDimensionEntries;
    }

    public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
        return spreadDimensionEntries;
    }

    public void addCommDimensionEntries(CommDimensionEntry entry) {
        commDimensionEntries.add(entry);
    }

    public void addSpreadDimensionEntries(SpreadDimensionEntry entry) {
        spreadDimensionEntries.add(entry);
    }

    public long getModelId() {
        return getLong("model");
    }

    public void setModelId(long modelId) {
        put("model", modelId);
    }

    public String getDescription() {
        Object v = get("description");
        return v == null ? null : v.toString();
    }

    public void setDescription(String description) {
        put("description", description);
    }

    /** The serialized spread model of the sheet. */
    public String getData() {
        return (String) get("data");
    }

    public void setData(String data) {
        put("data", data);
    }

    public String getSpreadJson() {
        return (String) get("spreadjson");
    }

    public void setSpreadJson(String spreadJson) {
        put("spreadjson", spreadJson);
    }

    /** The stored status; a new entry, not yet saved, is temporarily saved (TEMPSAVE). */
    public String getStatus() {
        Object v = get("status");
        return v == null ? RptAdjustStatusEnum.TEMPSAVE.status() : v.toString();
    }

    public void setStatus(String status) {
        put("status", status);
    }

    /** The permission class as id/number/name JSON. */
    public Object getPermClass() {
        return get("permclass");
    }

    /**
     * A loaded reference is reduced to its id, number and name, each as text, in JSON. Anything
     * else, including an existing JSONObject or null, is stored unchanged; genDynamicObject later
     * writes back only the id.
     */
    public void setPermClass(Object permClass) {
        if (permClass instanceof DynamicObject) {
            DynamicObject dy = (DynamicObject) permClass;
            JSONObject json = new JSONObject();
            json.put("id", dy.getString("id"));
            json.put("number", dy.getString("number"));
            json.put("name", dy.getString("name"));
            put("permclass", json);
        } else {
            put("permclass", permClass);
        }
    }

    /**
     * Returns null when the catalog is held as a plain id, as after setTemplatecatalog;
     * getTemplatecatalog gives the id in either form.
     */
    public DynaEntityObject getTemplateCatalog() {
        Object catalog = get("templatecatalog");
        return catalog instanceof DynaEntityObject ? (DynaEntityObject) catalog : null;
    }

    public void setTemplateCatalog(DynaEntityObject catalog) {
        put("templatecatalog", catalog);
    }

    public void setTemplateType(String templateType) {
        put("templatetype", templateType);
    }

    public Date getCreateTime() {
        return (Date) get("createtime");
    }

    public void setCreateTime(Date createTime) {
        put("createtime", createTime);
    }

    public long getCreatorId() {
        return getLong("creator");
    }

    public void setCreatorId(long creatorId) {
        put("creator", creatorId);
    }

    public void setModifierId(long modifierId) {
        put("modifier", modifierId);
    }

    public void setModifyTime(Date modifyTime) {
        put("modifytime", modifyTime);
    }

    public String getBussnesstype() {
        return (String) get("bussnesstype");
    }

    public void setBussnesstype(String bussnesstype) {
        put("bussnesstype", bussnesstype);
    }

    public int getJournaltype() {
        return getIntValue("journaltype");
    }

    public void setJournaltype(int journaltype) {
        put("journaltype", journaltype);
    }

    public int getBalancetype() {
        return getIntValue("balancetype");
    }

    public void setBalancetype(int balancetype) {
        put("balancetype", balancetype);
    }

    public String getLinkCreateType() {
        return (String) get("linkcreatetype");
    }

    public void setLinkCreateType(String linkCreateType) {
        put("linkcreatetype", linkCreateType);
    }

    public String getMultiplecurrency() {
        Object v = get("multiplecurrency");
        // The value may be a stored boolean or already text: true maps to "1" and false to "0", so
        // callers always compare against text.
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v == null ? null : v.toString();
    }

    public void setMultiplecurrency(String multiplecurrency) {
        put("multiplecurrency", multiplecurrency);
    }

    public long getCvtBeforeCurrencyId() {
        return getLong("cvtbeforecurrency");
    }

    public void setCvtBeforeCurrencyId(long currencyId) {
        put("cvtbeforecurrency", currencyId);
    }

    public String getProcess() {
        return (String) get("process");
    }

    public void setProcess(String process) {
        put("process", process);
    }

    public long getScenarioId() {
        return getLong("scenario");
    }

    public void setScenarioId(long scenarioId) {
        put("scenario", scenarioId);
    }

    public long getMergeId() {
        return getLong("mergenode");
    }

    public void setMergeId(long mergeId) {
        put("mergenode", mergeId);
    }

    /** Reads the header fields and both dimension entries of a stored object. */
    public void loadDynaObj2Model(DynamicObject dyna) {
        for (IDataEntityProperty property : dyna.getDataEntityType().getProperties()) {
            String field = property.getName();
            Object v = dyna.get(field);
            // Collections are skipped because the two dimension entries are rebuilt below; any
            // other collection is not kept in the map.
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            // The permission class goes through setPermClass so that a reference becomes the
            // id/number/name JSON.
            if ("permclass".equals(field)) {
                setPermClass(v);
            } else if ("templatecatalog".equals(field) && v instanceof DynamicObject) {
                DynaEntityObject catalog = new DynaEntityObject();
                catalog.loadSimpleDynamicObject((DynamicObject) v);
                // The entity name is taken from the reference itself, so the nested catalog
                // records whichever entity the field points to.
                catalog.setDataEntityNumber(((DynamicObject) v).getDataEntityType().getName());
                put(field, catalog);
            } else if (v instanceof DynamicObject) {
                put(field, ((DynamicObject) v).getLong("id"));
            } else {
                put(field, v);
            }
        }
        // Fresh lists are built so that a second load does not append to the entries of the first.
        commDimensionEntries = new ArrayList<>();
        for (DynamicObject row : dyna.getDynamicObjectCollection("commembentry")) {
            CommDimensionEntry entry = new CommDimensionEntry(this);
            loadEntry(entry, row, "comdimension", "commembid");
            entry.setNumber(entitySign(entry, row.getString("comentitysign")));
            commDimensionEntries.add(entry);
        }
        spreadDimensionEntries = new ArrayList<>();
        for (DynamicObject row : dyna.getDynamicObjectCollection("spreadmembentry")) {
            SpreadDimensionEntry entry = new SpreadDimensionEntry(this);
            loadEntry(entry, row, "spreaddimension", "spreadmembid");
            entry.setNumber(entitySign(entry, row.getString("spreadentitysign")));
            spreadDimensionEntries.add(entry);
        }
    }

    /** The stored entity sign, else (a generated entry stores none) the entry dimension's member entity. */
    private static String entitySign(DimAndMemberPareEntry entry, String sign) {
        // For example, a row with an empty sign whose dimension's member entity is bcm_mergenode
        // gets that name. A row with no dimension keeps the stored sign even when it is empty, and
        // a stored non-empty sign is always kept.
        return (sign == null || sign.isEmpty()) && entry.getDimension() != null ? entry.getDimension().getMemberEntityNumber() : sign;
    }

    private void loadEntry(DimAndMemberPareEntry entry, DynamicObject row, String dimField, String membField) {
        entry.setId(row.getLong("id"));
        entry.setSeq(row.getInt("seq"));
        Object dimValue = row.get(dimField);
        // The dimension column may hold a loaded reference or only an id. With only an id, the
        // dimension is read from bcm_dimension with the fields the code below needs.
        DynamicObject dimDy = dimValue instanceof DynamicObject ? (DynamicObject) dimValue
                : (dimValue == null ? null : QueryServiceHelper.queryOne("bcm_dimension", "id,number,name,membermodel,fieldmapped,dseq",
                        new QFilter("id", "=", Long.valueOf(dimValue.toString())).toArray()));
        // A null dimension, or an id with no bcm_dimension record, leaves the entry with only id
        // and seq, and no member is looked up.
        if (dimDy == null) {
            return;
        }
        Dimension dim = new Dimension();
        dim.loadSimpleDynamicObject(dimDy);
        dim.setDataEntityNumber("bcm_dimension");
        dim.setMemberEntityNumber(dimDy.getString("membermodel"));
        dim.setFieldmapped(dimDy.getString("fieldmapped"));
        entry.setDimension(dim);
        Object membValue = row.get(membField);
        // The member id may come from a reference, from text or from an empty value; null and
        // empty text count as 0, meaning no member.
        long membId = membValue instanceof DynamicObject ? ((DynamicObject) membValue).getLong("id")
                : (membValue == null || "".equals(membValue.toString()) ? 0L : Long.parseLong(membValue.toString()));
        // The member is queried in the entity named by the dimension's membermodel, so there is no
        // lookup without both a member id and a member entity. An id with no record leaves the
        // member unset.
        if (membId != 0L && dim.getMemberEntityNumber() != null) {
            DynamicObject membDy = QueryServiceHelper.queryOne(dim.getMemberEntityNumber(), "id,number,name",
                    new QFilter("id", "=", membId).toArray());
            if (membDy != null) {
                Member member = new Member();
                member.setDimension(dim);
                member.loadSimpleDynamicObject(membDy);
                member.setDataEntityNumber(dim.getMemberEntityNumber());
                entry.setMember(member);
            }
        }
    }

    /** The model as a new stored object: header fields and both dimension entries. */
    public DynamicObject genDynamicObject() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(getDataEntityNumber());
        for (Map.Entry<String, Object> e : entrySet()) {
            Object v = e.getValue();
            // Nested values are flattened so that each field gets a plain value: the catalog
            // becomes its id, and the permission JSON becomes its id field read as a number.
            if (v instanceof DynaEntityObject) {
                v = ((DynaEntityObject) v).getId();
            } else if (v instanceof JSONObject) {
                v = ((JSONObject) v).getLong("id");
            }
            dy.set(e.getKey(), v);
        }
        // Each list gets its own counter starting at 1. CommDimensionEntry writes that counter as
        // seq, so common rows are numbered 1, 2, 3 in list order, regardless of the seq read at
        // load.
        AtomicInteger comSeq = new AtomicInteger(1);
        commDimensionEntries.forEach(e -> e.genDynamicObjectCollection(dy, comSeq));
        AtomicInteger spreadSeq = new AtomicInteger(1);
        spreadDimensionEntries.forEach(e -> e.genDynamicObjectCollection(dy, spreadSeq));
        return dy;
    }

    public long getYearId() {
        return getLongValue("year");
    }

    public void setYearId(long yearId) {
        put("year", yearId);
    }

    public long getPeriodId() {
        return getLongValue("period");
    }

    public void setPeriodId(long periodId) {
        put("period", periodId);
    }

    public long getAudittrail() {
        return getLongValue("audittrail");
    }

    public void setAudittrail(long audittrail) {
        put("audittrail", audittrail);
    }

    /**
     * Boxes the primitive from getLongValue, so the result is never null.
     */
    public Long getBelongOrg() {
        return getLongValue("belongorg");
    }

    public void setBelongOrg(long belongOrg) {
        put("belongorg", belongOrg);
    }

    public long getCheckrecordId() {
        return getLongValue("checkrecord");
    }

    public String getEntrySource() {
        return (String) get("entrysource");
    }

    public void setEntrySource(String entrySource) {
        put("entrysource", entrySource);
    }

    public long getLinkagelinksourceId() {
        return getLongValue("linkagelinksource");
    }

    public void setLinkagelinksourceId(long linkagelinksourceId) {
        put("linkagelinksource", linkagelinksourceId);
    }

    public void setCheckStatus(String checkStatus) {
        put("checkstatus", checkStatus);
    }

    public void setInputMode(String inputMode) {
        put("inputmode", inputMode);
    }

    public void setIsContinuous(String isContinuous) {
        put("iscontinuous", isContinuous);
    }

    public void setUpdatecycle(String updatecycle) {
        put("updatecycle", updatecycle);
    }

    public void setModifyStatus(String modifyStatus) {
        put("modifystatus", modifyStatus);
    }

    /** The id of the template catalog the adjustment was made from. */
    public long getTemplatecatalog() {
        Object catalog = get("templatecatalog");
        // The catalog may be a nested object after a load or a plain id after setTemplatecatalog;
        // both cases yield the id.
        return catalog instanceof DynaEntityObject ? ((DynaEntityObject) catalog).getId() : getLong("templatecatalog");
    }

    /** The merge node is kept in the spread (one column per row) instead of a common dimension. */
    public boolean isMergeinspread() {
        // Tests the entity sign stored as each spread entry's number; the result is false when
        // there are no spread entries.
        return getSpreadDimensionEntries().stream().anyMatch(e -> "bcm_mergenode".equals(e.getNumber()));
    }


    public String getUpdatecycle() {
        Object v = get("updatecycle");
        return v == null ? null : v.toString();
    }

    /** How the adjustment was created (ElimRptAdjSourceTypeEnum value, as text). */
    public String getSourceType() {
        Object v = get("sourcetype");
        return v == null ? null : v.toString();
    }

    public void setSourceType(String sourceType) {
        put("sourcetype", sourceType);
    }

    /** Sets the template catalog by id, given as text ("0" for none). */
    public void setTemplatecatalog(String catalogId) {
        // Null or empty text stores 0; any other text must parse as a long, or
        // NumberFormatException is thrown. The value is stored as a plain Long, so
        // getTemplateCatalog returns null afterwards.
        put("templatecatalog", catalogId == null || catalogId.isEmpty() ? 0L : Long.parseLong(catalogId));
    }

    public void setSubmitterId(long userId) {
        put("submitter", userId);
    }

    public void setSubmitTime(java.util.Date time) {
        put("submittime", time);
    }

    public void setCancelSubmitterId(long userId) {
        put("cancelsubmitter", userId);
    }

    public void setCancelSubmitTime(java.util.Date time) {
        put("cancelsubmittime", time);
    }

    public void setReviewerId(long userId) {
        put("reviewer", userId);
    }

    public void setReviewTime(java.util.Date time) {
        put("reviewtime", time);
    }

    public void setRatifierId(long userId) {
        put("ratifier", userId);
    }

    public void setRatifyTime(java.util.Date time) {
        put("ratifytime", time);
    }

    public void setCallBackerId(long userId) {
        put("callbacker", userId);
    }

    public void setCallBackTime(java.util.Date time) {
        put("callbacktime", time);
    }
}
