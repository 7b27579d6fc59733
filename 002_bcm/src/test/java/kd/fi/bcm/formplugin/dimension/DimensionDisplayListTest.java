/*
 * Drives the DimensionDisplayList form end to end against saved fixture data, checking both the
 * messages it shows and what ends up stored. Each test saves a fresh model whose number ends in
 * System.nanoTime(), builds its dimensions and member trees with Fixtures.save, and then calls
 * open(). open() reads the shared model field, so each test must assign model before calling it. A
 * tree node click picks the dimension whose members fill the treeentryentity grid, and a toolbar
 * click then runs the action. childOf reaches any form that the action opened, and results are
 * read back through rowOf, scenarios, accountsInOrder and the query helpers.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class DimensionDisplayListTest {
    /**
     * Holds the model of the running test. Each test assigns it first, because open() and
     * scenarios() both read its primary key.
     */
    private DynamicObject model;

    /**
     * Loads the form registry before each open, then opens DimensionDisplayList in the cm app. The
     * current model's key goes to the form as the string custom parameter KEY_MODEL_ID, so model
     * must already be saved.
     */
    private BaseView open() throws Exception {
        Fixtures.loadRegistry();
        FormShowParameter p = Host.showParameter("DimensionDisplayList");
        p.setAppId("cm");
        p.setCustomParam("KEY_MODEL_ID", model.getPkValue().toString());
        return Host.open(p, null);
    }

    /**
     * Returns the first open view whose show parameter names this view's page id as its parent
     * page, which is the form that a toolbar action opened from view. If the action opened
     * nothing, findFirst().get() throws NoSuchElementException and the test fails there.
     */
    private static BaseView childOf(BaseView view) {
        return Host.views().stream().filter(v -> view.getPageId().equals(v.getFormShowParameter().getParentPageId())).findFirst().get();
    }

    /**
     * Scans the entry rows in the order the model holds them and returns the index of the first
     * row whose number field matches. That index is the form selectRows takes. A missing number
     * fails the test with an AssertionError carrying the number, instead of returning -1 into a
     * selection.
     */
    private static int rowOf(BaseView view, String entry, String number) {
        List<DynamicObject> rows = view.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (number.equals(rows.get(i).getString("number"))) {
                return i;
            }
        }
        throw new AssertionError(number);
    }

    /**
     * Collects the numbers of every scenario member stored for the current model. The query's
     * order argument sorts them by number, and the expected list in the import test relies on that
     * sort.
     */
    private List<String> scenarios() {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject m : QueryServiceHelper.query("bcm_scenemembertree", "number", new QFilter("model", "=", model.getPkValue()).toArray(), "number")) {
            numbers.add(m.getString("number"));
        }
        return numbers;
    }

    @Test
    void systemImportRefusesYearAndCreatesThePickedPresetScenariosOnceGivingTheQuarterlyOneTheQuarters() throws Exception {
        // The model is saved with isdetailtoqrt true. The quarterly preset's period list is
        // checked against it at the end.
        model = Fixtures.save("bcm_model", "number", "DDL_M" + System.nanoTime(), "isdetailtoqrt", true);
        DynamicObject year = Fixtures.save("bcm_dimension", "model", model, "number", "Year", "name", "Year", "issysdimension", true,
                "membermodel", "bcm_fymembertree", "dseq", 1);
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Scenario", "name", "Scenario", "issysdimension", true,
                "membermodel", "bcm_scenemembertree", "dseq", 2);
        // Sets up a Scenario root with one existing ARPT leaf under it. ARPT is picked again in
        // the import, yet the result must still hold it only once.
        DynamicObject root = Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "Scenario",
                "longnumber", "Scenario", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        Fixtures.save("bcm_scenemembertree", "model", model, "dimension", dim, "number", "ARPT", "name", "Actual",
                "longnumber", "Scenario!ARPT", "parent", root, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2");
        // Saves two Q_ periods and one M_ period. The final sceneperiod check expects exactly q1
        // then q2, leaving M_M01 out.
        DynamicObject q1 = Fixtures.save("bcm_periodmembertree", "model", model, "number", "Q_Q1");
        DynamicObject q2 = Fixtures.save("bcm_periodmembertree", "model", model, "number", "Q_Q2");
        Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01");
        BaseView view = open();
        TreeView tree = view.getControl("treeviewap");

        // Year is a system dimension, but import is refused for it. A tip is shown instead of a
        // child form opening.
        tree.fireTreeNodeClick(null, year.getPkValue());
        Host.itemClick(view, "toolbarap", "baritemsysimp");
        assertTrue(view.drainShown().contains("tip: 只有Scenario、外部组织以及自定义维度可以通过系统导入创建成员。"));

        // On the Scenario dimension, the same toolbar item opens bcm_import_scenario as a child of
        // the list.
        tree.fireTreeNodeClick(null, dim.getPkValue());
        Host.itemClick(view, "toolbarap", "baritemsysimp");
        BaseView imp = childOf(view);
        assertEquals("bcm_import_scenario", imp.getFormShowParameter().getFormId());
        // Pressing OK with no rows selected shows a tip and leaves the import form open.
        Host.click(imp, "btn_ok");
        assertTrue(imp.drainShown().contains("tip: 请选择要引入的情景成员。"));
        assertFalse(imp.isClosed());

        ((EntryGrid) imp.getControl("entryentity")).selectRows(new int[] {rowOf(imp, "entryentity", "ARPT"), rowOf(imp, "entryentity", "MRPT"), rowOf(imp, "entryentity", "QRPT"), rowOf(imp, "entryentity", "FA")});
        // ARPT, MRPT, QRPT and FA were selected from the import form's list, and OK now closes the
        // form. Only ARPT had been saved beforehand.
        Host.click(imp, "btn_ok");
        assertTrue(imp.isClosed());
        // The expected list is sorted by number. ARPT appears once even though it was picked
        // again, FA and QRPT are new, MRPT is absent although it was picked, and Scenario is the
        // root.
        assertEquals(Arrays.asList("ARPT", "FA", "QRPT", "Scenario"), scenarios());
        // Loads QRPT with its sceneperiod collection, so the name, the long number under the root
        // and the assigned periods can all be checked.
        DynamicObject qrpt = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,name,longnumber,sceneperiod",
                new QFilter("model", "=", model.getPkValue()).and("number", "=", "QRPT").toArray());
        assertEquals("季报", qrpt.getString("name"));
        assertEquals("Scenario!QRPT", qrpt.getString("longnumber"));
        List<Object> periods = new ArrayList<>();
        // A sceneperiod row's fbasedataid may hold the loaded base-data object or only its key.
        // Both forms are reduced to the key so the list compares against primary keys.
        for (DynamicObject p : qrpt.getDynamicObjectCollection("sceneperiod")) {
            periods.add(p.get("fbasedataid") instanceof DynamicObject ? ((DynamicObject) p.get("fbasedataid")).getPkValue() : p.get("fbasedataid"));
        }
        // Order matters here: Q_Q1 must come before Q_Q2, and M_M01 must not appear.
        assertEquals(Arrays.asList(q1.getPkValue(), q2.getPkValue()), periods);
        // The grid is refreshed to four rows: the root, ARPT, FA and QRPT.
        assertEquals(4, view.getModel().getEntryRowCount("treeentryentity"));
    }

    @Test
    void aPeriodAScenarioAppliesToIsKeptAndAnotherIsDeletedOnceConfirmed() throws Exception {
        model = Fixtures.save("bcm_model", "number", "DDD_M" + System.nanoTime());
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Period", "name", "Period", "issysdimension", true,
                "membermodel", "bcm_periodmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", dim, "number", "Period", "name", "Period",
                "longnumber", "Period", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        DynamicObject q1 = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", dim, "number", "Q_Q1", "name", "Q1",
                "longnumber", "Period!Q_Q1", "parent", root, "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2");
        DynamicObject m1 = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", dim, "number", "M_M01", "name", "Jan",
                "longnumber", "Period!M_M01", "parent", root, "level", 2, "isleaf", true, "dseq", 2, "storagetype", "2");
        // QRPT is built and saved directly so that its one sceneperiod row points at q1. This
        // makes Q_Q1 a period that a scenario applies to, while M_M01 is referenced by none.
        DynamicObject qrpt = BusinessDataServiceHelper.newDynamicObject("bcm_scenemembertree");
        qrpt.set("model", model);
        qrpt.set("number", "QRPT");
        qrpt.getDynamicObjectCollection("sceneperiod").addNew().set("fbasedataid", q1);
        SaveServiceHelper.save(new DynamicObject[] {qrpt});
        BaseView view = open();
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        TreeEntryGrid grid = view.getControl("treeentryentity");

        // Deleting Q_Q1 is refused with a tip, because the member (or a member below it) has
        // applicable periods set.
        grid.selectRows(rowOf(view, "treeentryentity", "Q_Q1"));
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("tip: 成员或者下级成员已设置适用期间，删除失败。"));

        // Selecting the Period root together with its child M_M01 spans two levels. This raises an
        // OK/Cancel confirmation keyed delete_checksuperiors, and answering Cancel deletes
        // nothing.
        grid.selectRows(new int[] {rowOf(view, "treeentryentity", "Period"), rowOf(view, "treeentryentity", "M_M01")});
        Host.itemClick(view, "toolbarap", "baritemdel");
        assertTrue(view.drainShown().contains("confirm (OKCancel, delete_checksuperiors): 所删除的内容，涉及跨层级，请确认是否继续删除！"));
        Host.answer(view, MessageBoxResult.Cancel);

        // M_M01 alone opens the bcm_dimensiondeltip form, and the member still exists while that
        // form is open. Only after the form returns Yes and closes is the success message shown,
        // and only then is M_M01 gone.
        grid.selectRows(rowOf(view, "treeentryentity", "M_M01"));
        Host.itemClick(view, "toolbarap", "baritemdel");
        BaseView tip = childOf(view);
        assertEquals("bcm_dimensiondeltip", tip.getFormShowParameter().getFormId());
        assertTrue(QueryServiceHelper.exists("bcm_periodmembertree", m1.getPkValue()));
        tip.returnDataToParent(MessageBoxResult.Yes);
        Host.close(tip);
        assertTrue(view.drainShown().contains("success: 删除成功。"));
        assertFalse(QueryServiceHelper.exists("bcm_periodmembertree", m1.getPkValue()));
        // Q_Q1 survives its refused delete.
        assertTrue(QueryServiceHelper.exists("bcm_periodmembertree", q1.getPkValue()));
        // Two grid rows remain: the Period root and Q_Q1.
        assertEquals(2, view.getModel().getEntryRowCount("treeentryentity"));
    }

    /**
     * Lists the numbers of the account members directly under parent, ordered by dseq. That is the
     * stored sibling order the up and down items change.
     */
    private List<String> accountsInOrder(DynamicObject parent) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject m : QueryServiceHelper.query("bcm_accountmembertree", "number,dseq", new QFilter("parent", "=", parent.getPkValue()).toArray(), "dseq")) {
            numbers.add(m.getString("number"));
        }
        return numbers;
    }

    @Test
    void aMemberMovesAmongItsSiblingsButNotPastTheFirstNorAPresetPeriod() throws Exception {
        model = Fixtures.save("bcm_model", "number", "DDM_M" + System.nanoTime());
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        // Saves three sibling accounts under the root with dseq 0, 1 and 2, so the starting order
        // is DDM_A, DDM_B, DDM_C.
        for (String[] a : new String[][] {{"DDM_A", "0"}, {"DDM_B", "1"}, {"DDM_C", "2"}}) {
            Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", a[0], "name", a[0], "parent", root,
                    "longnumber", "Account!" + a[0], "level", 2, "isleaf", true, "dseq", Integer.parseInt(a[1]), "storagetype", "2");
        }
        // Adds a second dimension, Period, whose root and M_M01 leaf are both saved with
        // issysmember 1. M_M01 is the preset member tried at the end.
        DynamicObject period = Fixtures.save("bcm_dimension", "model", model, "number", "Period", "name", "Period", "issysdimension", true,
                "membermodel", "bcm_periodmembertree", "dseq", 2);
        DynamicObject periods = Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "Period", "name", "Period",
                "longnumber", "Period", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2", "issysmember", 1);
        Fixtures.save("bcm_periodmembertree", "model", model, "dimension", period, "number", "M_M01", "name", "Jan", "parent", periods,
                "longnumber", "Period!M_M01", "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2", "issysmember", 1, "isadjust", false);
        BaseView view = open();
        TreeView tree = view.getControl("treeviewap");
        tree.fireTreeNodeClick(null, dim.getPkValue());
        TreeEntryGrid grid = view.getControl("treeentryentity");

        // Moving DDM_C up swaps it with DDM_B, so storage reads A, C, B. The grid selection
        // follows DDM_C to its new row instead of staying on the old index.
        grid.selectRows(rowOf(view, "treeentryentity", "DDM_C"));
        Host.itemClick(view, "toolbarap", "baritemup");
        assertEquals(Arrays.asList("DDM_A", "DDM_C", "DDM_B"), accountsInOrder(root));
        assertEquals(rowOf(view, "treeentryentity", "DDM_C"), grid.getSelectRows()[0]);
        // DDM_A is already first among its siblings. Moving it up only shows a tip, and the stored
        // order stays A, C, B.
        grid.selectRows(rowOf(view, "treeentryentity", "DDM_A"));
        Host.itemClick(view, "toolbarap", "baritemup");
        assertTrue(view.drainShown().contains("tip: 当前行已经是该层次第一行。"));
        assertEquals(Arrays.asList("DDM_A", "DDM_C", "DDM_B"), accountsInOrder(root));

        // Switching the tree to the Period dimension reloads the grid with its members.
        tree.fireTreeNodeClick(null, period.getPkValue());
        grid.selectRows(rowOf(view, "treeentryentity", "M_M01"));
        // Moving the preset period M_M01 down is refused with a tip.
        Host.itemClick(view, "toolbarap", "baritemdowm");
        assertTrue(view.drainShown().contains("tip: 期间的预置成员不允许上移、下移。"));
    }

    @Test
    void aCutMemberIsPastedWithItsSubtreeUnderAnotherButNotUnderItself() throws Exception {
        model = Fixtures.save("bcm_model", "number", "DDC_M" + System.nanoTime());
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        // Builds the tree root > DDC_A > DDC_A1 and root > DDC_B > DDC_B1. Both DDC_A and DDC_B
        // are saved as non-leaf.
        DynamicObject a = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DDC_A", "name", "A", "parent", root,
                "longnumber", "Account!DDC_A", "level", 2, "isleaf", false, "dseq", 1, "storagetype", "2");
        DynamicObject a1 = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DDC_A1", "name", "A1", "parent", a,
                "longnumber", "Account!DDC_A!DDC_A1", "level", 3, "isleaf", true, "dseq", 1, "storagetype", "2");
        DynamicObject b = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DDC_B", "name", "B", "parent", root,
                "longnumber", "Account!DDC_B", "level", 2, "isleaf", false, "dseq", 2, "storagetype", "2");
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DDC_B1", "name", "B1", "parent", b,
                "longnumber", "Account!DDC_B!DDC_B1", "level", 3, "isleaf", true, "dseq", 1, "storagetype", "2");
        BaseView view = open();
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        TreeEntryGrid grid = view.getControl("treeentryentity");

        // Pasting before anything has been cut only shows a tip asking for a cut first.
        grid.selectRows(rowOf(view, "treeentryentity", "DDC_B"));
        Host.itemClick(view, "toolbarap", "baritempaste");
        assertTrue(view.drainShown().contains("tip: 请先剪切维度成员。"));
        // After DDC_A is cut, pasting while DDC_A itself is still selected is refused. A member
        // cannot be pasted under itself or its own descendants.
        grid.selectRows(rowOf(view, "treeentryentity", "DDC_A"));
        Host.itemClick(view, "toolbarap", "baritemcut");
        Host.itemClick(view, "toolbarap", "baritempaste");
        assertTrue(view.drainShown().contains("tip: 不可粘贴到自身成员及其下级成员下。"));

        // Pasting onto DDC_B asks for confirmation, and Yes moves DDC_A under it.
        grid.selectRows(rowOf(view, "treeentryentity", "DDC_B"));
        Host.itemClick(view, "toolbarap", "baritempaste");
        Host.answer(view, MessageBoxResult.Yes);
        // DDC_A's parent, long number and level are rebuilt for the new place. Its level goes from
        // 2 to 3, which is DDC_B's 2 plus 1, and its long number becomes DDC_B's path plus !DDC_A.
        DynamicObject movedA = BusinessDataServiceHelper.loadSingle(a.getPkValue(), "bcm_accountmembertree");
        assertEquals("DDC_B", movedA.getString("parent.number"));
        assertEquals("Account!DDC_B!DDC_A", movedA.getString("longnumber"));
        assertEquals(3, movedA.getInt("level"));
        // The child DDC_A1 moves with its parent. Its long number is rebuilt along the new path,
        // and its level rises from 3 to 4.
        DynamicObject movedA1 = BusinessDataServiceHelper.loadSingle(a1.getPkValue(), "bcm_accountmembertree");
        assertEquals("Account!DDC_B!DDC_A!DDC_A1", movedA1.getString("longnumber"));
        assertEquals(4, movedA1.getInt("level"));
    }

    /** Add share (bcm_sharinglist): the picked member is shared under the label member picked on the right; the share is stored under it. */
    @Test
    void aMemberIsSharedUnderTheLabelMemberPickedOnTheRight() throws Exception {
        // The model is saved with reporttype 1.
        model = Fixtures.save("bcm_model", "number", "DSH_M" + System.nanoTime(), "reporttype", "1");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "name", "Account", "issysdimension", true,
                "membermodel", "bcm_accountmembertree", "dseq", 1);
        DynamicObject root = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "Account", "name", "Account",
                "longnumber", "Account", "level", 1, "isleaf", false, "dseq", 0, "storagetype", "2");
        Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DSH_A3", "name", "Inventory", "parent", root,
                "longnumber", "Account!DSH_A3", "level", 2, "isleaf", true, "dseq", 1, "storagetype", "2", "aggoprt", "1");
        // The memo member is saved with storagetype 1, while the inventory member uses 2.
        DynamicObject memo = Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", "DSH_A9", "name", "Memo",
                "parent", root, "longnumber", "Account!DSH_A9", "level", 2, "isleaf", true, "dseq", 2, "storagetype", "1", "aggoprt", "1");
        BaseView view = open();
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        // Add share opens a child form of the list. In that form, DSH_A3 is selected in the grid
        // and the memo member is clicked in the right tree by its id string.
        Host.itemClick(view, "toolbarap", "baritemaddshare");
        BaseView share = childOf(view);
        ((TreeEntryGrid) share.getControl("treeentryentity")).selectRows(rowOf(share, "treeentryentity", "DSH_A3"));
        ((TreeView) share.getControl("treeright")).fireTreeNodeClick(null, memo.getString("id"));
        // btngo is clicked before bar_add, in that order, on the share form.
        Host.click(share, "btngo");
        Host.click(share, "bar_add");
        // The share is checked as a stored account member of this model numbered DSH_A3 whose
        // parent is the memo member.
        assertTrue(QueryServiceHelper.exists("bcm_accountmembertree", new QFilter[] {new QFilter("model", "=", model.getPkValue()),
                new QFilter("number", "=", "DSH_A3"), new QFilter("parent", "=", memo.getPkValue())}));
    }

    /** The Entity dimension's organisation view (barorgview: bcm_dimensionorgview): year, period and scheme picked, it shows the scheme's tree. */
    @Test
    void theOrganisationViewShowsTheTreeOfTheSchemePicked() throws Exception {
        model = Fixtures.save("bcm_model", "number", "DOV_M" + System.nanoTime(), "reporttype", "1");
        // Saves a bcm_modelperm record for the model whose entry lists the current request user,
        // before the form is opened.
        DynamicObject admin = Fixtures.save("bcm_modelperm", "model", model);
        admin.getDynamicObjectCollection("modelpermentry").addNew().set("eusers", kd.bos.context.RequestContext.get().getCurrUserId());
        SaveServiceHelper.save(new DynamicObject[] {admin});
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Entity", "name", "Entity", "issysdimension", true,
                "membermodel", "bcm_entitymembertree", "dseq", 0);
        // Saves an enabled scheme with nodetype 1. Both entity members reference it through their
        // cslscheme field.
        DynamicObject scheme = Fixtures.save("bcm_cslscheme", "model", model, "number", "DefaultScheme", "name", "Default", "nodetype", "1",
                "isenable", true);
        DynamicObject root = Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "Entity", "name", "Entity",
                "level", 1, "isleaf", false, "longnumber", "Entity", "storagetype", "2", "cslscheme", scheme);
        Fixtures.save("bcm_entitymembertree", "model", model, "dimension", dim, "number", "DOV_A", "name", "North Co", "parent", root,
                "level", 2, "isleaf", true, "longnumber", "Entity!DOV_A", "dseq", 1, "storagetype", "2", "cslscheme", scheme);
        // Keeps only the keys of one year and one period member, which are the values entered in
        // the organisation view's fields.
        Object year = Fixtures.save("bcm_fymembertree", "model", model, "number", "FY2024", "name", "2024", "isleaf", true).getPkValue();
        Object period = Fixtures.save("bcm_periodmembertree", "model", model, "number", "M_M01", "name", "Jan", "isleaf", true).getPkValue();
        BaseView view = open();
        ((TreeView) view.getControl("treeviewap")).fireTreeNodeClick(null, dim.getPkValue());
        Host.itemClick(view, "toolbarap", "barorgview");
        BaseView orgView = childOf(view);
        // Sets year, period and scheme in that order, each with row index -1.
        Host.setValue(orgView, "year", year, -1);
        Host.setValue(orgView, "period", period, -1);
        Host.setValue(orgView, "cslscheme", scheme.getPkValue(), -1);
        // The tree control's text form must list DOV_A as its number followed by its name. The
        // assertion message prints the whole tree text if it does not.
        String tree = orgView.getControl("tree").toString();
        assertTrue(tree.contains("DOV_A North Co"), tree);
    }
}
