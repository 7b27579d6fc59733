/*
 * Loads page and viewpoint dimension rows read in bulk for several templates at once and hands the
 * built entries to their templates. Each row's template is found through a map from row id to
 * template id supplied by the caller. Member id, name and number are fetched with one query per
 * member model rather than per template, then copied into the entries of every template whose rows
 * name that member. Page entries of every template are finally sorted by seq, while viewpoint
 * entries keep row order.
 */
package kd.fi.bcm.business.template.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TemplateModelEntry {
    /**
     * Splits page dimension rows across several templates. pageEntryMap maps a row id to a
     * template id, and every row id must be present there, because unboxing a missing value throws
     * NullPointerException. One entry is built per dimension id and template, owned by that
     * template.
     */
    public static void setPageDimisionEntry(DynamicObjectCollection t, Map<Long, TemplateModel> templateModelMap,Map<Long,Long> pageEntryMap) {
        //对查询的数据进行拆分，拆分页面维度详情中的成员信息
        Map<Long, PageDimensionEntry> dimMap = new LinkedHashMap<>();
        // templateDimMap goes from template id to dimension id to entry, so a dimension used by
        // two templates gets one entry in each. dimMap keeps only the first such entry per
        // dimension and serves to group dimensions by member model.
        Map<Long, Map<Long, PageDimensionEntry>> templateDimMap = new LinkedHashMap<>();
        Map<Long, List<Long>> dimtoMembMap = new LinkedHashMap<>();
        // membToEntryMap lists, for each member id, the ids of all rows naming it across
        // templates; the member loop below uses it to reach every template.
        Map<Long, List<Long>> membToEntryMap = new LinkedHashMap<>();
        Map<Long, Integer> membMaptoScope = new LinkedHashMap<>();
        //成员模型与维度id的映射
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();

        for(DynamicObject o : t){
            DynamicObject dyna = o.getDynamicObject("pagedimension");
            long id = dyna.getLong("id");
            //获取pageDimisionEntry对应的模板
            long templateId = pageEntryMap.get(o.getLong("id"));
            TemplateModel template = templateModelMap.get(templateId);
            // When the same dimension appears again in one template, the row only adds its member,
            // and the entry keeps the seq of its first row.
            if(!templateDimMap.computeIfAbsent(templateId, k -> new LinkedHashMap<>()).containsKey(id)) {
                Dimension d = new Dimension();
                PageDimensionEntry e = new PageDimensionEntry(template);
                PageDimensionEntry entry = e;
                entry.setSeq(o.getInt("seq"));
                entry.setId(id);
                d.loadSimpleDynamicObject(dyna);
                entry.setDimension(d);

                d.setDataEntityNumber(dyna.getDataEntityType().getName());
                d.setMemberEntityNumber(dyna.getString("membermodel"));
                d.setFieldmapped(dyna.getString("fieldmapped"));
                dimMap.putIfAbsent(id, e);
                templateDimMap.get(templateId).put(id, e);
                // A dimension saved with no members still belongs to its template.
                template.getPageDimensionEntries().add(e);
            }
            if(!membToEntryMap.containsKey(o.getLong("pagemembid"))){
                membToEntryMap.put(o.getLong("pagemembid"), new ArrayList<>());
            }
            membToEntryMap.get(o.getLong("pagemembid")).add(o.getLong("id"));
            if(!dimtoMembMap.containsKey(id)){
                dimtoMembMap.put(id, new ArrayList<>());
            }
            // dimtoMembMap gathers member ids across all templates, so a member used by two
            // templates appears twice in its dimension's list.
            dimtoMembMap.get(id).add(o.getLong("pagemembid"));
            // The scope of each row, as templates may take the same member with different scopes.
            membMaptoScope.put(o.getLong("id"), o.getInt("membbound"));
        }

        String memberEnityNumber = "";
        // Groups the distinct dimension ids by member model so each model is queried once for all
        // templates together.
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
        }

        List<Long> memberIdList = new ArrayList<>();
        String selectFields = "id,name,number";
        Iterator<Map.Entry<String, List<Long>>> memberEntityIt = memberEntityMap.entrySet().iterator();
        while (memberEntityIt.hasNext()){
            Map.Entry<String, List<Long>> memberEntity = memberEntityIt.next();
            memberEnityNumber = memberEntity.getKey();
            List<Long> dimIdList = memberEntity.getValue();
            // Collects the member ids of every dimension on this model; the list sits outside the
            // loop so the lambda can use it, and it is cleared after each model.
            dimIdList.forEach(p->{
                List<Long> temp = dimtoMembMap.get(p);
                memberIdList.addAll(temp);
            });
            // Ids the query does not return get no Member, so entries keep only the members that
            // were found.
            DynamicObjectCollection dyMemberEntityCol = QueryServiceHelper.query(memberEnityNumber, selectFields, new QFilter[]{new QFilter("id", "in", memberIdList)});
            for (DynamicObject item : dyMemberEntityCol) {
                Long memberId = item.getLong("id");
                // Example: member 11 named by row 100 of template A and row 200 of template B
                // gives entryIdList [100, 200], and each template's own entry for the dimension
                // receives a Member with that row's scope.
                List<Long> entryIdList = membToEntryMap.get(memberId);
                // The dimension is the first one, in insertion order, whose list holds the member
                // id.
                Long dimId =getMapKeyOfSpecialValue(dimtoMembMap,memberId);
                PageDimensionEntry entry = dimMap.get(dimId);
                // Each row that names the member adds a new Member to its template's entry, which
                // is already in that template's list.
                for (Long entryId : entryIdList) {
                    long templateId = pageEntryMap.get(entryId);
                    TemplateModel template = templateModelMap.get(templateId);
                    PageDimensionEntry tplEntry = templateDimMap.get(templateId).get(dimId);
                    Member m = new Member();
                    m.setDimension(tplEntry.getDimension());
                    m.setScope(membMaptoScope.get(entryId));
                    m.loadSimpleDynamicObject(item);
                    m.setDataEntityNumber(tplEntry.getDimension().getMemberEntityNumber());
                    tplEntry.getMembers().add(m);
                    if (!template.getPageDimensionEntries().contains(tplEntry)) {
                        template.getPageDimensionEntries().add(tplEntry);
                    }
                }
            }
            memberIdList.clear();
        }

        //按seq对各模板的PageDimisionEntry重新排序
        for (TemplateModel item : templateModelMap.values()) {
            List<PageDimensionEntry> entries = item.getPageDimensionEntries();
            entries.sort(new Comparator<PageDimensionEntry>() {
                @Override
                public int compare(PageDimensionEntry o1, PageDimensionEntry o2) {
                    return o1.getSeq() - o2.getSeq();
                }
            });
        }

    }

    public static void setViewPointDimisionEntry(DynamicObjectCollection t, Map<Long, TemplateModel> templateModelMap,Map<Long,Long> viewPointEntryMap) {
        //对查询的数据进行拆分，拆分视点维度详情中的成员信息
        Map<String, List<Long>> memberEntityMap = new LinkedHashMap<>();
        Map<Long,List<ViewPointDimensionEntry>> viewPointDimEntityMap = new LinkedHashMap<>();
        for(DynamicObject o : t){
            Dimension d = new Dimension();
            DynamicObject dyna = o.getDynamicObject("viewdimension");
            long templateId = viewPointEntryMap.get(o.getLong("id"));
            TemplateModel template = templateModelMap.get(templateId);
            // Every row becomes its own entry carrying the row id and is added to its template in
            // row order; viewpoint rows are not grouped by dimension.
            ViewPointDimensionEntry entry = new ViewPointDimensionEntry(template);
            entry.setId(o.getLong("id"));
            entry.setSeq(o.getInt("seq"));
            d.loadSimpleDynamicObject(dyna);
            d.setDataEntityNumber(dyna.getDataEntityType().getName());
            d.setMemberEntityNumber(dyna.getString("membermodel"));
            d.setFieldmapped(dyna.getString("fieldmapped"));
            entry.setDimension(d);
            // Member ids are grouped by member model for one query per model; an id named by
            // several rows is listed once for each row.
            if(!memberEntityMap.containsKey(d.getMemberEntityNumber())){
                memberEntityMap.put(d.getMemberEntityNumber(), new ArrayList<>());
            }
            memberEntityMap.get(d.getMemberEntityNumber()).add(o.getLong("viewmembid"));

            // The Member starts with only its dimension and entity number; name and number are
            // filled after the query and stay unset when the query does not return the id.
            Member m = new Member();
            m.setDimension(d);
            m.setDataEntityNumber(d.getMemberEntityNumber());
            entry.setMember(m);
            template.getViewPointDimensionEntries().add(entry);
            // Keyed by member id. Every row's entry that names the member gets name and number
            // filled.
            viewPointDimEntityMap.computeIfAbsent(o.getLong("viewmembid"), k -> new ArrayList<>()).add(entry);
        }

        String entryMember = "";
        String selectFields = "id,name,number";
        Iterator<Map.Entry<String, List<Long>>> it = memberEntityMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, List<Long>> entryMemberEntry = it.next();
            entryMember = entryMemberEntry.getKey();
            List<Long> viewMembIdList = entryMemberEntry.getValue();
            QFilter filterEntryMember = new QFilter("id", "in", viewMembIdList);
            // One query per member model, filtered on the ids collected for that model, reading
            // id, name and number.
            DynamicObjectCollection dyEntryMemberCol = QueryServiceHelper.query(entryMember, selectFields, filterEntryMember.toArray());
            for (DynamicObject item : dyEntryMemberCol) {
                Long entryMemberId = item.getLong("id");
                // Every entry listed under the returned id is filled, whichever template owns it.
                for (ViewPointDimensionEntry entry : viewPointDimEntityMap.get(entryMemberId)) {
                    Member m = entry.getMember();
                    m.loadSimpleDynamicObject(item);
                    m.setDataEntityNumber(entry.getDimension().getMemberEntityNumber());
                }
            }
        }
    }

    /**
     * Linear scan in insertion order over dimtoMembMap that returns the first dimension whose list
     * contains the value, or 0 when none does; each call walks the lists again.
     */
    private static Long getMapKeyOfSpecialValue(Map<Long,List<Long>> dimtoMembMap, Long value){
        //通过成员memId获取到对应的dimId
        for (Map.Entry<Long, List<Long>> entry : dimtoMembMap.entrySet()){
            List<Long> tempValueList = entry.getValue();
            if (tempValueList.contains(value)){
                return entry.getKey();
            }
        }
        return 0L;
    }
}
