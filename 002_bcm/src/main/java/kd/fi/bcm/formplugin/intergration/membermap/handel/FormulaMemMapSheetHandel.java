/*
 * Reuses the combination-mapping sheet but stores its rows with srctype 2, and puts a single
 * formula column where the parent puts one column per source dimension. Each row's formula cell is
 * saved as an entry of isgroupsrcexprentry, and loading shows the first such entry back in that
 * column.
 */
package kd.fi.bcm.formplugin.intergration.membermap.handel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.intergration.scheme.ISDimMemberAndComSettingPlugin;

/**
 * Formulas of a combination mapping (bcm_isgroupmap, srctype 2): the template, one column per target dimension,
 * then the expression that gives their value.
 */
public class FormulaMemMapSheetHandel extends GroupMemMapSheetHandel {

    public FormulaMemMapSheetHandel(ISDimMemberAndComSettingPlugin plugin, String spreadKey) {
        super(plugin, spreadKey);
    }

    @Override
    protected String getSrcType() {
        return "2";
    }

    @Override
    protected void addSourceColumns(MemAndComVO vo, List<Column> cols) {
        cols.add(Column.text("expressions", ResManager.loadKDString("取数公式", "FormulaMemMapSheetHandel_0", FORMPLUGIN), false));
    }

    @Override
    protected void addSource(DynamicObject group, Column col, String value, int seq) {
        // An empty formula fails the whole row with its seq. The text is stored as typed, with no
        // member lookup.
        if (value.isEmpty()) {
            throw rowError(seq, ResManager.loadKDString("取数公式不能为空。", "FormulaMemMapSheetHandel_1", FORMPLUGIN));
        }
        group.getDynamicObjectCollection("isgroupsrcexprentry").addNew().set("expressions", value);
    }
}
