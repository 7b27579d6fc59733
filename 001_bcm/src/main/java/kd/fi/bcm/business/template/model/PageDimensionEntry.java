/*
 * Holds one page dimension of a template with its member list, and converts between that form and
 * the rows of the template's page member entry. genDynamicObjectCollection writes one row per
 * member, or a single member-less row, with seq values drawn from a counter shared with the
 * caller. loadDynaObject does the reverse. It groups rows by dimension, then fetches member id,
 * name and number once per member model, from the thread cache "dim-mem" when one is set or by a
 * query otherwise. It attaches each member to its dimension's entry and returns the entries sorted
 * by seq.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 设置-页面-页面维度列表-页面维度
 *
 */
public class PageDimensionEntry extends BaseEntry implements ILoader<DynamicObjectCollection, List<PageDimensionEntry>, TemplateModel> {
    private static final long serialVersionUID = 1L;

    public PageDimensionEntry(TemplateModel template) {
        super(template);
        // The member list lives under the key "members"; getMembers and loadDynaObject add to this
        // same list, and isIncludeField accepts the key.
        put("members", new ArrayList());
        setDataEntityNumber("bcm_templateentity.pagemembentry");
    }

    public List<Member> getMembers() {
        return (List) get("members");
    }

    @Override
    protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
        // Used only for its type: the new collection takes the entry's object type and the given
        // parent, and each row below is a fresh object.
        DynamicObject dyna = convert2SimpleDynamicObject();
        DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(), parent);
        for (Member m : getMembers()) {
            dyna = newSimpleDynamicObject();
            dyna.set("pagedimension", getDimension().getId());
            dyna.set("pagemembid", m.getId());
            // seq comes from the shared counter, so numbering continues across entries; with the
            // counter at 5 and members A and B, the rows get seq 5 and 6 and the counter is left
            // at 7.
            dyna.set("seq", incrementer.getAndIncrement());
            dyna.set("membbound", m.getScope());
            coll.add(dyna);
        }
        // A dimension with no members still writes one row with a null member and a fixed bound of
        // 10, so the dimension itself is stored.
        if(getMembers().isEmpty()){
            dyna = newSimpleDynamicObject();
            dyna.set("pagedimension", getDimension().getId());
            dyna.set("pagemembid", null);
            dyna.set("seq", incrementer.getAndIncrement());
            dyna.set("membbound", 10);
            coll.add(dyna);
        }
        return coll;
    }

    @Override
    public List<PageDimensionEntry> loadDynaObject(DynamicObjectCollection rows, Supplier<TemplateModel> templateSupplier) {

        // dimMap keeps one entry per dimension id in first-seen row order, and dimtoMembMap lists
        // the member id of every row under its dimension. membMaptoScope is keyed by member id
        // alone, so when one member appears in several rows the last row's bound wins.
        Map<Long, PageDimensionEntry> dimMap = new LinkedHashMap<>();
        Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<>();
        Map<Long, Integer> membMaptoScope = new LinkedHashMap<>();
        //成员模型与维度id的映射
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        for(DynamicObject o : rows){
            DynamicObject dyna = o.getDynamicObject("pagedimension");
            long id = dyna.getLong("id");

            // Only the first row of a dimension builds its entry, so the entry's seq is that row's
            // seq and later rows only add member ids.
            if(!dimMap.containsKey(id)) {
                Dimension d = new Dimension();
                PageDimensionEntry e = new PageDimensionEntry(templateSupplier.get());
                PageDimensionEntry entry = e;
                entry.setSeq(o.getInt("seq"));
                entry.setId(id);
                d.loadSimpleDynamicObject(dyna);
                entry.setDimension(d);

                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                dimMap.put(id, e);
            }
            if(!dimtoMembMap.containsKey(id)){
                dimtoMembMap.put(id, new ArrayList<>());
            }
            dimtoMembMap.get(id).add(o.getLong("pagemembid"));
            //构建memb维度成员与scope的关系
            membMaptoScope.put(o.getLong("pagemembid"), o.getInt("membbound"));
        }

        String memberEnityNumber = "";
        List<PageDimensionEntry> entries = new ArrayList<>(dimMap.size());
        //临时存储维度id与页面维度详情的映射关系
        Map<Long, PageDimensionEntry> pageDimensionEntryMap = new LinkedHashMap<>(dimMap.size());
        // Groups dimension ids by member model so each model is read once below, and indexes
        // entries by dimension id for handing out members.
        Iterator<Map.Entry<Long, PageDimensionEntry>> it = dimMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<Long, PageDimensionEntry> e = it.next();
            PageDimensionEntry entry = e.getValue();

            memberEnityNumber = entry.getDimension().getMemberEntityNumber();
            Long dimId = entry.getDimension().getId();
            if(!memberEntityMap.containsKey(memberEnityNumber)){
                memberEntityMap.put(memberEnityNumber, new ArrayList<>());
            }
            memberEntityMap.get(memberEnityNumber).add(dimId);
            entries.add(entry);

            pageDimensionEntryMap.put(dimId, entry);
        }
        // Only the returned list is sorted; pageDimensionEntryMap points at the same entry
        // objects, so members added later show up in the sorted entries.
        entries.sort(new Comparator<PageDimensionEntry>() {
            @Override
            public int compare(PageDimensionEntry o1, PageDimensionEntry o2) {
                return o1.getSeq() - o2.getSeq();
            }
        });

        List<Long> memberIdList = new ArrayList<>();
        String selectFields = "id,name,number";
        // When present, the cache map is keyed by the model number, a '|' and the member id, such
        // as "M|11"; when absent, every model is queried.
        Map<String, DynamicObject> map = (Map<String, DynamicObject>)ThreadCache.get("dim-mem");
        Iterator<Map.Entry<String, List<Long>>> memberEntityIt = memberEntityMap.entrySet().iterator();
        while (memberEntityIt.hasNext()){
            Map.Entry<String, List<Long>> memberEntity = memberEntityIt.next();
            memberEnityNumber = memberEntity.getKey();
            List<Long> dimIdList = memberEntity.getValue();
            // memberIdList joins the member ids of all dimensions sharing this model, in dimension
            // order. With dimension 1 [11, 12] and dimension 2 [21] on model M it becomes [11, 12,
            // 21], and one lookup serves both. It is declared outside the loop so the lambda can
            // use it, and it is cleared after each model.
            dimIdList.forEach(p->{
                List<Long> temp = dimtoMembMap.get(p);
                memberIdList.addAll(temp);
            });
            //有线程缓存时从缓存取成员，否则查询成员模型
            DynamicObjectCollection dyMemberEntityCol =  null;
            if (map != null){
                dyMemberEntityCol = new DynamicObjectCollection();
                for (Long memId : memberIdList) {
                    // Id 0 is skipped, and ids missing from the cache are dropped, just as ids the
                    // query does not return are.
                    if (memId != 0 && map.get(memberEnityNumber+'|'+memId)!= null ) {
                        dyMemberEntityCol.add(map.get(memberEnityNumber+'|'+memId));
                    }
                }
            }else {
                dyMemberEntityCol = QueryServiceHelper.query(memberEnityNumber, selectFields, new QFilter[]{new QFilter("id", "in", memberIdList)});
            }

            Map<Long,DynamicObject> objmaps = new HashMap<>();
            dyMemberEntityCol.forEach(o -> objmaps.put(o.getLong("id"),o));
            // Walking memberIdList rather than the result keeps each dimension's members in row
            // order; ids with no fetched object are skipped.
            for (Long mid : memberIdList) {
                DynamicObject item = objmaps.get(mid);
                if(item == null)
                    continue;
                Long memberId = item.getLong("id");
                //按memb返回对应的dimId
                Long dimId = getDimToMemberDimId(dimtoMembMap, memberId);
                PageDimensionEntry entry = pageDimensionEntryMap.get(dimId);
                Member m = new Member();
                m.setDimension(entry.getDimension());
                m.setScope(membMaptoScope.get(memberId));
                m.loadSimpleDynamicObject(item);
                m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
                entry.getMembers().add(m);
            }
            memberIdList.clear();
        }

        return entries;
    }


    /**
     * Linear scan in insertion order that returns the first dimension whose member list holds the
     * value, or 0 when none does. A member id listed under two dimensions is therefore assigned to
     * the earlier one.
     */
    private static Long getDimToMemberDimId(Map<Long, List<Long>> dimtoMembMap, Long value){
        //通过成员memId获取到对应的dimId
        for (Map.Entry<Long, List<Long>> entry : dimtoMembMap.entrySet()){
            List<Long> tempValueList = entry.getValue();
            if (tempValueList.contains(value)){
                return entry.getKey();
            }
        }
        return 0L;
    }

    @Override
    protected boolean isIncludeField(Object key) {
        return super.isIncludeField(key) || "members".equals(key) || "dimension".equals(key);
    }
}
