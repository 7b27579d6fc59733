/*
 * Works out, for each dimension of a template's model, whether it lies on area rows, on area
 * columns or is general, and caches that list in the page under "allPoint". setDefaultValue caches
 * members for each general dimension's sign: the template's own view point or page members, or
 * else a default member. fillBack2TemplateModel reads those caches and rebuilds one view point or
 * page entry per general dimension. The import and check paths work out placement straight from
 * the template and model, without the page cache. The "allPoint" list is built once per page
 * cache, so later area changes do not show in it while that entry is present.
 */
package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.ColDimensionEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.template.model.PageDimensionEntry;
import kd.fi.bcm.business.template.model.RowDimensionEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.template.DefaultDimSettingEnum;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;

/**
 * The dimensions of a template outside its areas (view point and page dimensions): their defaults, kept in the
 * page cache under the dimension's sign (lower-case number) as a JSON list of id, scope, number and name, and
 * their filling back into the template model.
 */
public class TemplateDimSettingUtil {

    /**
     * Page cache key of the serialized placement list built by pointEntries.
     */
    private static final String ALL = "allPoint";
    private static final String GENERAL = "general";
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String PANEL = "panel";
    private static final String ENTITY = "entity";
    private static final String NUMBER = "number";
    private static final String SCOPE = "scope";
    /**
     * Scope meaning the member alone. A single cached member with this scope becomes a view point
     * entry; any other scope makes a page entry. It is also the range used when the dimension's
     * entity has no default setting.
     */
    private static final int SELF = 10;

    /**
     * The data entity number is fixed to bcm_dimension whatever the source type. The optional
     * fields are copied only when the object's type declares them, so objects queried with fewer
     * fields still convert.
     */
    public static Dimension convertDynaObj2Dimension(DynamicObject dy) {
        Dimension dim = new Dimension();
        dim.loadSimpleDynamicObject(dy);
        dim.setDataEntityNumber("bcm_dimension");
        if (dy.getDataEntityType().getProperties().containsKey("membermodel")) {
            dim.setMemberEntityNumber(dy.getString("membermodel"));
        }
        if (dy.getDataEntityType().getProperties().containsKey("fieldmapped")) {
            dim.setFieldmapped(dy.getString("fieldmapped"));
        }
        if (dy.getDataEntityType().getProperties().containsKey("shortnumber")) {
            dim.setShortNumber(dy.getString("shortnumber"));
        }
        return dim;
    }

    public static Member convertDynaObj2Member(DynamicObject dy) {
        Member member = new Member();
        member.loadSimpleDynamicObject(dy);
        // Unlike dimensions, a member takes its entity number from the object's own type name.
        member.setDataEntityNumber(dy.getDataEntityType().getName());
        return member;
    }

    public static Member convertMemberTree2Member(IDNumberTreeNode node, String entityNumber) {
        Member member = new Member();
        member.setId(node.getId());
        member.setNumber(node.getNumber());
        member.setName(node.getName());
        member.setDataEntityNumber(entityNumber);
        return member;
    }

    public static DynamicObject loadMemberObject(String entity, Object id) {
        // The id is parsed from its text, so the Long 12 and the String "12" both query id 12,
        // while non-numeric text throws NumberFormatException.
        return QueryServiceHelper.queryOne(entity, "id,number,name", new QFilter("id", "=", Long.valueOf(id.toString())).toArray());
    }

    /** Dimension numbers laid on the rows or columns of the template's areas. */
    private static Set<String> areaDims(TemplateModel template) {
        // Collects dimensions that count as already placed, for the import and check paths and for
        // pointEntries.
        Set<String> dims = new HashSet<>();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            for (RowDimensionEntry e : area.getRowDimEntries()) {
                dims.add(e.getDimension().getNumber());
            }
            for (ColDimensionEntry e : area.getColDimEntries()) {
                dims.add(e.getDimension().getNumber());
            }
        }
        // Without saving by dimension, account and change type count as placed even when no area
        // lists them.
        if (!template.isSaveByDim()) {
            dims.add(DimTypesEnum.ACCOUNT.getNumber());
            dims.add(DimTypesEnum.CHANGETYPE.getNumber());
        }
        return dims;
    }

    /** The dimensions of the template's model with their panel (general, or row/col when the areas hold them), cached in the page. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, String>> getPointEntry(AbstractTemplateBasePlugin page, TemplateModel template) {
        IPageCache cache = page.getPageCache();
        if (cache.get(ALL) != null) {
            // Values come back as strings, because pointEntries put every value as a string.
            return (List<Map<String, String>>) SerializationUtils.fromJsonString(cache.get(ALL), List.class);
        }
        List<Map<String, String>> all = pointEntries(template);
        cache.put(ALL, SerializationUtils.toJsonString(all));
        return all;
    }

    private static List<Map<String, String>> pointEntries(TemplateModel template) {
        Set<String> rowDims = new HashSet<>();
        Set<String> colDims = new HashSet<>();
        for (AreaRangeEntry area : template.getAreaRangeEntries()) {
            area.getRowDimEntries().forEach(e -> rowDims.add(e.getDimension().getNumber()));
            area.getColDimEntries().forEach(e -> colDims.add(e.getDimension().getNumber()));
        }
        Set<String> areaDims = areaDims(template);
        List<Map<String, String>> all = new ArrayList<>();
        for (DynamicObject dim : QueryDimensionServiceHelper.getDimensionBaseInfos(template.getModelId())) {
            String number = dim.getString(NUMBER);
            Map<String, String> map = new HashMap<>(16);
            map.put("id", String.valueOf(dim.getLong("id")));
            map.put("name", dim.getString("name"));
            map.put(ENTITY, dim.getString("membermodel"));
            // The sign is the member cache key, so "Entity" stores its members under "entity".
            map.put("sign", number.toLowerCase(Locale.ENGLISH));
            map.put("seq", String.valueOf(dim.getInt("dseq")));
            map.put(NUMBER, number);
            map.put("shortnumber", dim.getString("shortnumber"));
            // Row beats column. A dimension on the rows of one area and the columns of another
            // gets "row". Account and change type, when forced in by areaDims without being on any
            // area, also get "row", so they never count as general.
            map.put(PANEL, rowDims.contains(number) ? ROW : colDims.contains(number) ? COL : areaDims.contains(number) ? ROW : GENERAL);
            all.add(map);
        }
        return all;
    }

    private static void cacheMembers(IPageCache cache, String sign, List<Map<String, String>> members) {
        cache.put(sign, SerializationUtils.toJsonString(members));
    }

    private static Map<String, String> memberMap(DynamicObject m, int scope) {
        Map<String, String> map = new HashMap<>(4);
        map.put("id", String.valueOf(m.getLong("id")));
        map.put(SCOPE, String.valueOf(scope));
        map.put(NUMBER, m.getString(NUMBER));
        map.put("name", m.getString("name"));
        return map;
    }

    /** Caches the member of that number (with its range) as the value of the dimension field sign; nothing when the model lacks it. */
    public static void initDefaultValue(String sign, String entity, String number, int range, AbstractTemplateBasePlugin page, TemplateModel template) {
        List<String> numbers = new ArrayList<>(1);
        numbers.add(number);
        // The lookup map is keyed by number. When the model has no such member, nothing is cached
        // and any earlier value under sign stays.
        DynamicObject m = QueryDimensionServiceHelper.getMemberMapByNumber(template.getModelId(), numbers, entity).get(number);
        if (m == null) {
            return;
        }
        List<Map<String, String>> members = new ArrayList<>(1);
        members.add(memberMap(m, range));
        cacheMembers(page.getPageCache(), sign, members);
    }

    private static String defaultNumber(Map<String, String> map, String bizAppId) {
        // Defaults are tried in order: the entity's setting for the app, then the multigaap and
        // datasort signs, then short number plus "None". For example, short number "IC" gives
        // "ICNone".
        DefaultDimSettingEnum setting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get(ENTITY), bizAppId);
        if (setting != null) {
            return setting.getNumber();
        }
        if ("multigaap".equals(map.get("sign"))) {
            return "PRCGAAP";
        }
        if ("datasort".equals(map.get("sign"))) {
            return "Actual";
        }
        return map.get("shortnumber") + "None";
    }

    private static int defaultRange(Map<String, String> map, String bizAppId) {
        DefaultDimSettingEnum setting = DefaultDimSettingEnum.getDefaultDimSettingEnumByEntity(map.get(ENTITY), bizAppId);
        // With no setting, the range is SELF, so the default member later fills back as a view
        // point member.
        return setting == null ? SELF : setting.getRange();
    }

    /**
     * Caches the value of each general dimension of the template: its view point member or page members, else
     * the default member of the dimension.
     */
    public static void setDefaultValue(AbstractTemplateBasePlugin page, TemplateModel template, IFormView view, boolean fromWP) {
        IPageCache cache = page.getPageCache();
        for (Map<String, String> map : getPointEntry(page, template)) {
            // Dimensions on rows or columns take their members from the areas, so they get no
            // cached value here.
            if (!GENERAL.equals(map.get(PANEL))) {
                continue;
            }
            String number = map.get(NUMBER);
            String sign = map.get("sign");
            List<Map<String, String>> members = new ArrayList<>();
            // found is set when the template names the dimension at all. A view point entry
            // without a member then caches an empty list rather than a default, and that fills
            // back as an entry with no member.
            boolean found = false;
            for (ViewPointDimensionEntry e : template.getViewPointDimensionEntries()) {
                if (e.getDimension() != null && number.equals(e.getDimension().getNumber())) {
                    found = true;
                    if (e.getMember() != null) {
                        members.add(memberMap(e.getMember(), SELF));
                    }
                }
            }
            // A dimension named both as view point and page collects members from both, view point
            // first.
            for (PageDimensionEntry e : template.getPageDimensionEntries()) {
                if (e.getDimension() != null && number.equals(e.getDimension().getNumber())) {
                    found = true;
                    for (Member m : e.getMembers()) {
                        members.add(memberMap(m, m.getScope()));
                    }
                }
            }
            if (found) {
                cacheMembers(cache, sign, members);
            } else {
                // Neither entry kind names the dimension, so its default member is cached with the
                // default range.
                initDefaultValue(sign, map.get(ENTITY), defaultNumber(map, page.getBizAppId()), defaultRange(map, page.getBizAppId()), page, template);
            }
        }
    }

    /**
     * Members already in the template keep their own scope, except view point members, which the
     * caller passes as SELF.
     */
    private static Map<String, String> memberMap(Member m, int scope) {
        Map<String, String> map = new HashMap<>(4);
        map.put("id", String.valueOf(m.getId()));
        map.put(SCOPE, String.valueOf(scope));
        map.put(NUMBER, m.getNumber());
        map.put("name", m.getName());
        return map;
    }

    /** Fills the cached values of the template's general dimensions back into it. */
    public static void fillBack2TemplateModel(AbstractTemplateBasePlugin page, TemplateModel template, boolean fromWP) {
        List<Map<String, String>> general = new ArrayList<>();
        // Only general dimensions are written back; area dimensions are left as the areas hold
        // them.
        for (Map<String, String> map : getPointEntry(page, template)) {
            if (GENERAL.equals(map.get(PANEL))) {
                general.add(map);
            }
        }
        handlePageEntryFilltoTemplateModel(template, general, page);
    }

    private static Dimension dimension(Map<String, String> map, long modelId) {
        DynamicObject dy = QueryDimensionServiceHelper.getMsgByNumberIgnoreCase(modelId, map.get(NUMBER));
        return dy == null ? null : convertDynaObj2Dimension(dy);
    }

    /**
     * Puts each dimension of the list into the template with the members cached for its sign: one member of its
     * own range as a view point dimension, several members or a wider range as a page dimension.
     */
    @SuppressWarnings("unchecked")
    public static void handlePageEntryFilltoTemplateModel(TemplateModel template, List<Map<String, String>> general, AbstractTemplateBasePlugin page) {
        for (Map<String, String> map : general) {
            // A missing cache entry gives an empty list, which fill turns into a view point entry
            // without a member.
            String json = page.getPageCache().get(map.get("sign"));
            List<Map<String, Object>> members = json == null ? new ArrayList<>()
                    : (List<Map<String, Object>>) SerializationUtils.fromJsonString(json, List.class);
            // The dimension is looked up by number, ignoring case. When the model no longer has
            // it, the dimension is skipped and its existing entries stay untouched.
            Dimension dim = dimension(map, template.getModelId());
            if (dim == null) {
                continue;
            }
            fill(template, dim, map, members);
        }
    }

    private static void fill(TemplateModel template, Dimension dim, Map<String, String> map, List<Map<String, Object>> members) {
        // Removing the dimension from both entry lists first leaves exactly one entry for it after
        // each call. This is how a dimension moves between view point and page as its member count
        // or scope changes.
        template.getViewPointDimensionEntries().removeIf(e -> e.getDimension() != null && dim.getNumber().equals(e.getDimension().getNumber()));
        template.getPageDimensionEntries().removeIf(e -> e.getDimension() != null && dim.getNumber().equals(e.getDimension().getNumber()));
        // The seq is the dimension's dseq from pointEntries; 0 when absent.
        int seq = map.get("seq") == null ? 0 : Integer.parseInt(map.get("seq"));
        // Since && binds before ||, these cases follow. Two members of scope 10 make a page entry.
        // One member of scope 10 makes a view point entry. One member with any other scope makes a
        // page entry. No members make a view point entry without a member.
        if (members.size() > 1 || members.size() == 1 && Integer.parseInt(members.get(0).get(SCOPE).toString()) != SELF) {
            PageDimensionEntry entry = new PageDimensionEntry(template);
            entry.setDimension(dim);
            entry.setSeq(seq);
            for (Map<String, Object> m : members) {
                entry.getMembers().add(member(m, dim));
            }
            template.getPageDimensionEntries().add(entry);
        } else {
            ViewPointDimensionEntry entry = new ViewPointDimensionEntry(template);
            entry.setDimension(dim);
            entry.setSeq(seq);
            if (!members.isEmpty()) {
                entry.setMember(member(members.get(0), dim));
            }
            template.getViewPointDimensionEntries().add(entry);
        }
    }

    private static Member member(Map<String, Object> m, Dimension dim) {
        Member member = new Member();
        // Values from JSON may be numbers or strings, so each one is read through toString before
        // parsing.
        member.setId(Long.parseLong(m.get("id").toString()));
        member.setNumber(String.valueOf(m.get(NUMBER)));
        member.setName(String.valueOf(m.get("name")));
        member.setScope(Integer.parseInt(m.get(SCOPE).toString()));
        member.setDimension(dim);
        // The member's entity comes from the dimension, not from the cached map.
        member.setDataEntityNumber(dim.getMemberEntityNumber());
        return member;
    }

    /** Gives an imported template a view point entry with the default member for each general dimension it lacks. */
    public static void fillBack2TemplateModelForImport(TemplateModel template, ApplicationTypeEnum app, String bizAppId, Map<String, DynamicObject> sysDimension) {
        Set<String> present = areaDims(template);
        // Any dimension that already has an area, view point or page place is left as imported;
        // only missing general dimensions get a default.
        template.getViewPointDimensionEntries().forEach(e -> present.add(e.getDimension().getNumber()));
        template.getPageDimensionEntries().forEach(e -> present.add(e.getDimension().getNumber()));
        for (Map<String, String> map : pointEntries(template)) {
            if (!GENERAL.equals(map.get(PANEL)) || present.contains(map.get(NUMBER))) {
                continue;
            }
            DynamicObject dimDy = sysDimension.get(map.get(NUMBER));
            // The caller's system dimension object is preferred; otherwise the dimension is
            // queried from the model by number.
            Dimension dim = dimDy == null ? dimension(map, template.getModelId()) : convertDynaObj2Dimension(dimDy);
            if (dim == null) {
                continue;
            }
            // The placement list's entity fills in when the converted dimension carries no member
            // entity.
            if (dim.getMemberEntityNumber() == null) {
                dim.setMemberEntityNumber(map.get(ENTITY));
            }
            List<String> numbers = new ArrayList<>(1);
            String number = defaultNumber(map, bizAppId);
            numbers.add(number);
            DynamicObject m = QueryDimensionServiceHelper.getMemberMapByNumber(template.getModelId(), numbers, map.get(ENTITY)).get(number);
            List<Map<String, Object>> members = new ArrayList<>(1);
            if (m != null) {
                // The map is copied into a String-to-Object map to match fill's parameter type. A
                // default member that is not found leaves the list empty, so the dimension gets a
                // view point entry without a member.
                members.add(new HashMap<>(memberMap(m, defaultRange(map, bizAppId))));
            }
            fill(template, dim, map, members);
        }
    }

    /** Whether every dimension of the model has its place in the template (areas, view point or page). */
    public static boolean checkDimension(AbstractTemplateBasePlugin page, TemplateModel template) {
        Set<String> present = areaDims(template);
        template.getViewPointDimensionEntries().forEach(e -> present.add(e.getDimension().getNumber()));
        template.getPageDimensionEntries().forEach(e -> present.add(e.getDimension().getNumber()));
        // Page property entries also count as placed here, while the import path does not read
        // them.
        template.getPagePropEntries().forEach(e -> present.add(e.getDimension().getNumber()));
        for (DynamicObject dim : QueryDimensionServiceHelper.getDimensionBaseInfos(template.getModelId())) {
            // Returns false at the first model dimension with no place; a model with no dimensions
            // gives true.
            if (!present.contains(dim.getString(NUMBER))) {
                return false;
            }
        }
        return true;
    }
}
