/*
 * Edits the bcm_issinglemap records of one scheme and mapping as a four-column sheet, built from
 * the first source dimension and the first target dimension of the mapping. loadRows copies the
 * stored numbers and names as they are. toDynamicObject requires a source number and an existing
 * target member, takes names and ids from the members it finds, and writes one issinglemapentry
 * naming the source dimension. afterCellChanged keeps the name beside an edited number in step,
 * both in the sheet model and on the client. Auto-matching fills empty targets by number or by
 * name, and template matching is refused.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
import kd.fi.bcm.spread.domain.Cell;

/**
 * Member to member relations of a single mapping (bcm_issinglemap): source number, source name, target number,
 * target name; a member number typed or picked fills the name beside it.
 */
public class SingleMemMapSheetHandel extends AbstractMemMapSheetHandel {

    private static final String ENTITY = "bcm_issinglemap";
    private static final String FIELDS = "srcmembnumber,srcmembname,targmembnumber,targmembname";
    /**
     * These indices follow the order of getColumns. afterCellChanged relies on each name column
     * sitting at its number column plus one.
     */
    private static final int SRC_NUMBER = 0;
    private static final int SRC_NAME = 1;
    private static final int TAR_NUMBER = 2;
    private static final int TAR_NAME = 3;

    public SingleMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }

    @Override
    protected List<Column> getColumns(MemAndComVO vo) {
        // Only the first dimension of each list is used. An empty list makes get(0) throw
        // IndexOutOfBoundsException.
        MemAndComVO.Node src = vo.getSourcePro().get(0);
        MemAndComVO.Node tar = vo.getTargetPro().get(0);
        // These columns lend their entity, dimension id and modelMember to the number columns,
        // which take the record's own field names as keys instead.
        Column srcCol = Column.of(src, false);
        Column tarCol = Column.of(tar, true);
        return Arrays.asList(
                new Column("srcmembnumber", ResManager.loadKDString("源成员编码", "SingleMemMapSheetHandel_0", FORMPLUGIN),
                        srcCol.entity, srcCol.dimId, srcCol.modelMember, false),
                Column.text("srcmembname", ResManager.loadKDString("源成员名称", "SingleMemMapSheetHandel_1", FORMPLUGIN), false),
                new Column("targmembnumber", ResManager.loadKDString("目标成员编码", "SingleMemMapSheetHandel_2", FORMPLUGIN),
                        tarCol.entity, tarCol.dimId, tarCol.modelMember, true),
                Column.text("targmembname", ResManager.loadKDString("目标成员名称", "SingleMemMapSheetHandel_3", FORMPLUGIN), true));
    }

    @Override
    protected String getEntityNum() {
        return ENTITY;
    }

    @Override
    protected QFilter getMappingFilter(MemAndComVO vo) {
        // There is no srctype condition here, unlike the combination sheets.
        return new QFilter("schemeid", "=", getSchemeId()).and("dimmapid", "=", vo.getMappingId());
    }

    @Override
    protected List<String[]> loadRows(MemAndComVO vo) {
        List<String[]> rows = new ArrayList<>(16);
        // No sort order is given, so rows appear in the order the query returns them.
        for (DynamicObject single : QueryServiceHelper.query(ENTITY, FIELDS, getMappingFilter(vo).toArray())) {
            rows.add(new String[]{text(single.get("srcmembnumber")), text(single.get("srcmembname")),
                    text(single.get("targmembnumber")), text(single.get("targmembname"))});
        }
        return rows;
    }

    @Override
    protected DynamicObject toDynamicObject(MemAndComVO vo, List<Column> cols, String[] row, int seq) {
        // Only the source number is required to be non-empty. The target must resolve to a member,
        // while a source with no member found is still stored with id 0.
        if (row[SRC_NUMBER].isEmpty()) {
            throw rowError(seq, ResManager.loadKDString("源成员不能为空。", "SingleMemMapSheetHandel_4", FORMPLUGIN));
        }
        // The target is checked first, so a row with a bad target fails before the source is
        // looked up.
        DynamicObject target = findMember(cols.get(TAR_NUMBER), "number", row[TAR_NUMBER]);
        if (target == null) {
            throw rowError(seq, String.format(ResManager.loadKDString("目标成员%s不存在。", "SingleMemMapSheetHandel_5", FORMPLUGIN),
                    row[TAR_NUMBER]));
        }
        DynamicObject source = findMember(cols.get(SRC_NUMBER), "number", row[SRC_NUMBER]);
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        single.set("schemeid", getSchemeId());
        single.set("dimmapid", vo.getMappingId());
        single.set("scope", MapScopeEnum.EQUALS.getIndex());
        single.set("srcmembnumber", row[SRC_NUMBER]);
        // A typed source name is kept. An empty one is filled from the source member if it was
        // found; for example, number "1001" with a blank name cell and member name "Cash" stores
        // "Cash". The target name always comes from the member, and the typed one is ignored.
        single.set("srcmembname", row[SRC_NAME].isEmpty() && source != null ? source.getString("name") : row[SRC_NAME]);
        single.set("targmembid", target.getLong("id"));
        single.set("targmembnumber", target.getString("number"));
        single.set("targmembname", target.getString("name"));
        DynamicObject entry = single.getDynamicObjectCollection("issinglemapentry").addNew();
        // Each record gets exactly one entry, with seq 1, carrying the source dimension and
        // member.
        entry.set("seq", 1);
        entry.set("srcdim", cols.get(SRC_NUMBER).dimId);
        entry.set("srcmemnumber", row[SRC_NUMBER]);
        entry.set("srcmembid", source == null ? 0L : source.getLong("id"));
        return single;
    }

    /** A member number fills the name beside it. */
    @Override
    protected void afterCellChanged(Cell cell) {
        int col = cell.getCol();
        // Edits to the name columns are left alone. Only a number edit refreshes the name beside
        // it.
        if (col != SRC_NUMBER && col != TAR_NUMBER) {
            return;
        }
        DynamicObject member = findMember(getColumns(plugin.getMemAndComVO()).get(col), "number", text(cell.getValue()));
        // An unknown or blank number clears the name cell to "" instead of leaving the old name.
        String name = member == null ? "" : member.getString("name");
        getSheet().getCell(cell.getRow(), col + 1).setValue(name);
        // The server sheet model and the client spread are both updated, so they show the same
        // name.
        new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey).updataValue(cell.getRow(), col + 1, name);
    }

    @Override
    public void autoMatchNumber(MemAndComVO memAndComVO, MappingContext mappingContext) {
        autoMatch(memAndComVO, "number", SRC_NUMBER);
    }

    @Override
    public void autoMatchNG(MemAndComVO memAndComVO, MappingContext mappingContext) {
        // Matches a target member whose name equals the row's source name cell, then writes that
        // member's number into the target number column.
        autoMatch(memAndComVO, "name", SRC_NAME);
    }

    /** Each row without a target takes the target member whose field equals the row's source cell. */
    private void autoMatch(MemAndComVO vo, String field, int srcCol) {
        List<Column> cols = getColumns(vo);
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
        invoker.setBatch(true);
        int matched = 0;
        for (int r = DATA_ROW; r < getSheet().getMaxRowCount(); r++) {
            // Rows that already have a target number are never overwritten.
            if (!text(getSheet().getCell(r, TAR_NUMBER).getValue()).isEmpty()) {
                continue;
            }
            DynamicObject target = findMember(cols.get(TAR_NUMBER), field, text(getSheet().getCell(r, srcCol).getValue()));
            if (target != null) {
                setCell(invoker, r, TAR_NUMBER, target.getString("number"));
                matched++;
            }
        }
        invoker.startToInvoke();
        // The change flag and the model cache are touched only when something matched. The count
        // notice below is shown every time, even for 0.
        if (matched > 0) {
            getSheet().putUserObject("change", true);
            plugin.cacheSpreadModel(plugin.getSpreadManager());
        }
        plugin.getView().showTipNotification(String.format(ResManager.loadKDString("已匹配%s行。", "SingleMemMapSheetHandel_6", FORMPLUGIN), matched));
    }

    @Override
    public void autoMatchTMP(MemAndComVO memAndComVO, MappingContext mappingContext, Object tmpId) {
        // Template matching only shows a notice and does not touch the sheet.
        plugin.getView().showTipNotification(ResManager.loadKDString("单一维度映射没有模板。", "SingleMemMapSheetHandel_7", FORMPLUGIN));
    }
}
