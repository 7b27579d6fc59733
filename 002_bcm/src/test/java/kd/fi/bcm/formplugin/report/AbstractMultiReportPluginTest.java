/*
 * Builds a one-area float sheet in memory and gives two cells of that area the same Account
 * member. It puts the sheet into an anonymous AbstractMultiReportPlugin through its spread field.
 * It then calls the private duplicate check by reflection and expects true.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;
import kd.fi.bcm.spread.model.DimMember;
import kd.fi.bcm.spread.model.Dimension;

/** The report page's check for float items entered twice before a dynamic report is saved. */
class AbstractMultiReportPluginTest {

    @Test
    void twoColumnsOfAColumnFloatAreaHoldingTheSameMemberAreReportedAsDuplicateFloatItems() throws Exception {
        SpreadManager sm = new SpreadManager("R", null);
        PositionInfo area = new PositionInfo("B2", "B2:C3");
        // The base point covers the same B2:C3 range as the area; the inner line below ties it to
        // the Account dimension.
        BasePointInfo base = new BasePointInfo("B2:C3", 1);
        Dimension account = new Dimension("Account", "Account", "Account");
        base.addBasePointInnerLineInfo(new BasePointInnerLineInfo(base, account, true));
        area.getBasePoints().add(base);
        sm.getAreaManager().addArea(area, null, null);
        // Both cells carry the identical member A001 of one Account dimension, so the two columns
        // repeat one float item.
        sm.getBook().getSheet(0).getCell(1, 1).addDim2UserObject(new DimMember("Cash", "A001", "Cash", account));
        sm.getBook().getSheet(0).getCell(1, 2).addDim2UserObject(new DimMember("Cash", "A001", "Cash", account));
        // The instance initializer sets the plugin's spread field before any plugin method can
        // read it.
        AbstractMultiReportPlugin plugin = new AbstractMultiReportPlugin() {
            {
                spread = sm;
            }
        };
        // The plugin gets a view opened under the fixture parent before the check runs.
        plugin.setView(Fixtures.openParent());
        // The check is private, so it is looked up and made accessible before invoke.
        Method check = AbstractMultiReportPlugin.class.getDeclaredMethod("checkExistsReappearCross");
        check.setAccessible(true);

        assertTrue((Boolean) check.invoke(plugin));
    }
}
