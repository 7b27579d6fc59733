/*
 * Edits the bcm_isgroupmap rows of one scheme, mapping and srctype as a sheet: the template number
 * first, then the target dimension columns, then whatever addSourceColumns adds. loadRows flattens
 * each stored row, in dseq order, into a map keyed by "t"+dimension, "s"+dimension or the column
 * key, so the column list alone decides the cell order. toDynamicObject goes the other way: it
 * resolves template and target numbers into ids and hands every other cell to addSource.
 * Subclasses override getSrcType, addSourceColumns and addSource to keep another kind of row in
 * the same entity. Matching by number or name is refused, and matching by template fills the empty
 * template cells of filled rows.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.integration.MapScopeEnum;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;

/**
 * Member combinations of a combination mapping (bcm_isgroupmap, srctype 1): the template, one column per target
 * dimension, then one per source dimension; each row is one combination, in dseq order.
 */
public class GroupMemMapSheetHandel extends AbstractMemMapSheetHandel {

    protected static final String ENTITY = "bcm_isgroupmap";
    protected static final String TEMPLATE = "bcm_templateentity";
    /**
     * Index of the template cell. getColumns always puts the template column first, and the loops
     * over member cells start just after it.
     */
    protected static final int TEMPLATE_COL = 0;

    public GroupMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }

    /** The srctype of the rows this sheet edits. */
    protected String getSrcType() {
        return "1";
    }

    @Override
    protected List<Column> getColumns(MemAndComVO vo) {
        List<Column> cols = new ArrayList<>(8);
        // The template column has no dimension id and is not a target, so loadRows finds its value
        // by key. The member loops skip it by starting after TEMPLATE_COL.
        cols.add(new Column("templateid.number", ResManager.loadKDString("模板编码", "GroupMemMapSheetHandel_0", FORMPLUGIN),
                TEMPLATE, null, true, false));
        vo.getTargetPro().forEach(dim -> cols.add(Column.of(dim, true)));
        addSourceColumns(vo, cols);
        return cols;
    }

    protected void addSourceColumns(MemAndComVO vo, List<Column> cols) {
        vo.getSourcePro().forEach(dim -> cols.add(Column.of(dim, false)));
    }

    @Override
    protected String getEntityNum() {
        return ENTITY;
    }

    @Override
    protected QFilter getMappingFilter(MemAndComVO vo) {
        // The srctype condition keeps combination rows (1) and formula rows (2) of the same
        // mapping apart, so each sheet loads only its own kind.
        return new QFilter("schemeid", "=", getSchemeId()).and("dimmapid", "=", vo.getMappingId()).and("srctype", "=", getSrcType());
    }

    @Override
    protected List<String[]> loadRows(MemAndComVO vo) {
        // Columns are rebuilt from vo, so cells follow the mapping's current dimensions. A stored
        // entry whose dimension is not in the list lands in the map but is never read.
        List<Column> cols = getColumns(vo);
        List<String[]> rows = new ArrayList<>(16);
        for (DynamicObject group : BusinessDataServiceHelper.load(ENTITY, "dseq,templateid,isgrouptargmapentry,isgroupsrcmapentry,isgroupsrcexprentry",
                getMappingFilter(vo).toArray(), "dseq asc")) {
            Map<String, String> values = new HashMap<>(16);
            DynamicObject template = group.getDynamicObject("templateid");
            values.put(cols.get(TEMPLATE_COL).key, template == null ? "" : template.getString("number"));
            for (DynamicObject t : group.getDynamicObjectCollection("isgrouptargmapentry")) {
                // The prefixes keep a target and a source of the same dimension apart. For
                // example, dimension 42 gives "t42" as a target and "s42" as a source.
                values.put("t" + t.getLong("tardimension"), t.getString("tarmembnumber"));
            }
            for (DynamicObject s : group.getDynamicObjectCollection("isgroupsrcmapentry")) {
                values.put("s" + s.getLong("srcdimension"), s.getString("srcmembnumber"));
            }
            if (!group.getDynamicObjectCollection("isgroupsrcexprentry").isEmpty()) {
                // Only the first expression entry is shown. The formula subclass adds one per row,
                // since it has a single formula column.
                values.put("expressions", group.getDynamicObjectCollection("isgroupsrcexprentry").get(0).getString("expressions"));
            }
            String[] row = new String[cols.size()];
            for (int c = 0; c < cols.size(); c++) {
                Column col = cols.get(c);
                // A column without a dimension id is looked up by its key. Any other column builds
                // the same prefixed key used above, so a dimension with no stored member reads
                // null.
                row[c] = text(values.get(col.dimId == null ? col.key : (col.target ? "t" : "s") + col.dimId));
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    protected DynamicObject toDynamicObject(MemAndComVO vo, List<Column> cols, String[] row, int seq) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        group.set("schemeid", getSchemeId());
        group.set("dimmapid", vo.getMappingId());
        group.set("srctype", getSrcType());
        // dseq takes the seq passed in, and loadRows sorts by dseq asc, so rows reload in that
        // order.
        group.set("dseq", seq);
        // A blank template is allowed. A template number that is given must exist, or the row
        // fails.
        if (!row[TEMPLATE_COL].isEmpty()) {
            DynamicObject template = findMember(cols.get(TEMPLATE_COL), "number", row[TEMPLATE_COL]);
            if (template == null) {
                throw rowError(seq, String.format(ResManager.loadKDString("模板%s不存在。", "GroupMemMapSheetHandel_1", FORMPLUGIN),
                        row[TEMPLATE_COL]));
            }
            group.set("templateid", template.getLong("id"));
        }
        for (int c = TEMPLATE_COL + 1; c < cols.size(); c++) {
            Column col = cols.get(c);
            if (col.target) {
                // Every target cell must resolve to a member. The stored number is the member's
                // own number, not the typed text.
                DynamicObject member = findMember(col, "number", row[c]);
                if (member == null) {
                    throw rowError(seq, String.format(ResManager.loadKDString("%1$s的目标成员%2$s不存在。", "GroupMemMapSheetHandel_2", FORMPLUGIN),
                            col.caption, row[c]));
                }
                DynamicObject entry = group.getDynamicObjectCollection("isgrouptargmapentry").addNew();
                entry.set("tardimension", col.dimId);
                entry.set("tarmember", member.getLong("id"));
                entry.set("tarmembnumber", member.getString("number"));
            } else {
                // Non-target cells go to addSource, which the formula subclass overrides to store
                // an expression instead of a member.
                addSource(group, col, row[c], seq);
            }
        }
        return group;
    }

    /** A source cell of the row; a combination needs every source member (* for all). */
    protected void addSource(DynamicObject group, Column col, String value, int seq) {
        if (value.isEmpty()) {
            throw rowError(seq, String.format(ResManager.loadKDString("%s的源成员不能为空。", "GroupMemMapSheetHandel_3", FORMPLUGIN), col.caption));
        }
        // Unlike a target, a source number that finds no member is still stored, with member id 0
        // and the typed text. The scope is always EQUALS.
        DynamicObject member = findMember(col, "number", value);
        DynamicObject entry = group.getDynamicObjectCollection("isgroupsrcmapentry").addNew();
        entry.set("srcdimension", col.dimId);
        entry.set("srcmember", member == null ? 0L : member.getLong("id"));
        entry.set("srcmembnumber", value);
        entry.set("scope", MapScopeEnum.EQUALS.getIndex());
    }

    @Override
    public void autoMatchNumber(MemAndComVO memAndComVO, MappingContext mappingContext) {
        plugin.getView().showTipNotification(ResManager.loadKDString("组合映射不支持自动匹配。", "GroupMemMapSheetHandel_4", FORMPLUGIN));
    }

    @Override
    public void autoMatchNG(MemAndComVO memAndComVO, MappingContext mappingContext) {
        // Matching by name gives the same refusal notice as matching by number.
        autoMatchNumber(memAndComVO, mappingContext);
    }

    @Override
    public void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpId) {
        // An id that finds no template returns silently and leaves the sheet as it is.
        DynamicObject template = QueryServiceHelper.queryOne(TEMPLATE, "number", new QFilter("id", "=", tmpId).toArray());
        if (template == null) {
            return;
        }
        List<Column> cols = getColumns(memAndComVO);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        // In batch mode the cell updates collect in the invoker and go to the client together at
        // startToInvoke.
        invoker.setBatch(true);
        boolean changed = false;
        // A row counts as filled if any cell after the template is non-empty. Only filled rows
        // with an empty template are set. For example, a row with a target member and a blank
        // template gets the number; a row already holding a template keeps it; an all-blank row is
        // skipped.
        for (int r = DATA_ROW; r < getSheet().getMaxRowCount(); r++) {
            boolean filled = false;
            for (int c = TEMPLATE_COL + 1; c < cols.size() && !filled; c++) {
                filled = !text(getSheet().getCell(r, c).getValue()).isEmpty();
            }
            if (filled && text(getSheet().getCell(r, TEMPLATE_COL).getValue()).isEmpty()) {
                setCell(invoker, r, TEMPLATE_COL, template.getString("number"));
                changed = true;
            }
        }
        invoker.startToInvoke();
        // The change flag and the cached spread model are updated only when at least one template
        // cell was written.
        if (changed) {
            getSheet().putUserObject("change", true);
            plugin.cacheSpreadModel(plugin.getSpreadManager());
        }
    }
}
