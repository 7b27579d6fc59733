/*
 * Models one dimension's member range inside a check formula, and converts between stored rows and
 * grouped entries in both directions. loadDynaObject groups rows by dimension id plus limit type
 * into one entry per group, then attaches a ChkMember for each row whose member is found in the
 * supplied lookup map. genDynamicObjectCollection goes the other way and writes one row per held
 * member. Entry state is kept through put/get under the keys "chkformula", "properties" and
 * "customproperties".
 */
package kd.fi.bcm.business.chkcheck.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.template.model.CustomProperty;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.business.template.model.ILoader;

/**
 * 编制范围对象
 */
public class MemberRangeEntry extends DimAndChkMemberPareEntry implements ILoader<DynamicObjectCollection, List<MemberRangeEntry>, ChkFormulaModel> {

    private static final long serialVersionUID = 1L;

    /**
     * Both member lists start empty, so addMembProperty can append without a null check.
     */
    public MemberRangeEntry(ChkFormulaModel chkFormula) {
        this.put("chkformula", chkFormula);
        this.put("properties", new ArrayList<ChkMember>());
        this.put("customproperties", new ArrayList<ChkMember>());
        this.setDataEntityNumber("bcm_chkformulasetting.memberrange");
    }

    public MemberRangeEntry(ChkFormulaModel chkFormula, Long id, int seq, Dimension dim) {
        this(chkFormula);
        this.setId(id);
        this.setSeq(seq);
        this.setDimension(dim);
    }

    public ChkFormulaModel getChkFormula() {
        return (ChkFormulaModel) this.get("chkformula");
    }

    /**
     * Returns the stored list itself, so callers that add to or remove from it change this entry's
     * members.
     */
    public List<ChkMember> getAllMembProperties() {
        return (List<ChkMember>) this.get("properties");
    }

    public void addMembProperty(ChkMember m) {
        this.getAllMembProperties().add(m);
    }

    @Override
    public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<ChkFormulaModel> chkFormulaSupplier) {
        // With the empty map supplied here, every row's member lookup yields null and the row is
        // skipped, so entries come back with no members.
        return loadDynaObject(collection, chkFormulaSupplier, new HashMap<>());
    }

    public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection collection, Supplier<ChkFormulaModel> chkFormulaSupplier, Map<String, Map<Long, DynamicObject>> memberMap) {
        // The LinkedHashMap keeps groups in the order their first row appears, and that order
        // becomes the order of the returned list.
        Map<String, MemberRangeEntry> entriesCacheBuf = new LinkedHashMap<>();
        for (DynamicObject o : collection) {
            // For example, dimension id 101 with limittype "1" gives the key "1011".
            String memRangeEntryKey = o.getDynamicObject("dimension").getLong("id") + o.getString("limittype"); /** 根据维度和限定条件区分是否是同一个维度范围对象；*/
            MemberRangeEntry entry;
            // Only the first row of a group sets the entry's id, seq and dimension; later rows of
            // the same group only contribute members.
            if ((entry = entriesCacheBuf.get(memRangeEntryKey)) == null) {
                entry = new MemberRangeEntry(chkFormulaSupplier.get());
                entry.setId(o.getLong("id"));
                entry.setSeq(o.getInt("seq"));
                Dimension d = new Dimension();
                DynamicObject dyna = o.getDynamicObject("dimension");
                loadSimpleDynamicObject(d, dyna);
                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                entry.setDimension(d);
                entriesCacheBuf.put(memRangeEntryKey, entry);
            }
            Dimension d = entry.getDimension();
            /** 创建一个成员；*/
            ChkMember m = new ChkMember();
            /** 成员为自定义属性需要特殊处理一下*/
            DynamicObject dyna = null;
            // Bound type "2" marks a custom-property member, which is looked up in the
            // "bcm_definedpropertyvalue" map instead of the dimension's member-entity map.
            if ("2".equals(o.getString("membboundtype"))) {
                Map<Long, DynamicObject> dynamicObjectMap = memberMap.get("bcm_definedpropertyvalue");
                dyna = null != dynamicObjectMap ? dynamicObjectMap.get(o.getLong("memberid")) : null;
                CustomProperty p = new CustomProperty();
                /** 自定义属性id可能是对象类型，需取其id */
                if (o.get("propertyid") instanceof DynamicObject) {
                    p.setId(o.getLong("propertyid.id"));
                } else {
                    p.setId(o.getLong("propertyid"));
                }
                m.setCustomProperty(p);
            } else {
                dyna = memberMap.containsKey(d.getMemberEntityNumber()) ? memberMap.get(d.getMemberEntityNumber()).get(o.getLong("memberid")) : null;
            }
            // The row is dropped, but the group's entry created above stays in the result even if
            // it ends with no members.
            if (dyna == null) {
                /** 找不到对应成员时直接跳过*/
                continue;
            }
            loadSimpleDynamicObject(m, dyna);
            m.setDimension(d);
            // Overrides the entity name that loadSimpleDynamicObject copied from the source, so
            // custom-property members also carry the dimension's member-entity number.
            m.setDataEntityNumber(d.getMemberEntityNumber());
            m.setMembboundtype(o.getString("membboundtype"));
            m.setLimittype(o.getString("limittype"));
            m.setScope(o.getInt("membbound"));
            entry.addMembProperty(m);
        }
        return new ArrayList<>(entriesCacheBuf.values());
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // This object is used only for its type, which sets the row type of the new collection;
        // each row is then built with newSimpleDynamicObject.
        DynamicObject dyna = this.convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        // seq restarts at 1 for every entry and follows list order, so the seq values read by
        // loadDynaObject are not carried back.
        int i = 1;
        for (ChkMember p : this.getAllMembProperties()) {
            dyna = this.newSimpleDynamicObject();
            dyna.set("dimension", this.getDimension().getId());
            // propertyid is written only for custom-property members and is otherwise left at the
            // row's default.
            if (p.getCustomProperty() != null) {
                dyna.set("propertyid", p.getCustomProperty().getId());
            }
            dyna.set("memberid", p.getId());
            dyna.set("seq", i++);
            dyna.set("membbound", p.getScope());
            dyna.set("membboundtype", p.getMembboundtype());
            dyna.set("limittype", p.getLimittype());
            coll.add(dyna);
        }
        return coll;
    }


    /**
     * Copies id, name, number and the source's entity type name onto the target; loadDynaObject
     * then sets the entity number again where it needs a different one.
     */
    protected void loadSimpleDynamicObject(DynaEntityObject target, DynamicObject source) {
        target.setId(source.getLong("id"));
        target.setName(source.getString("name"));
        target.setNumber(source.getString("number"));
        target.setDataEntityNumber(source.getDataEntityType().getName());
    }

}
