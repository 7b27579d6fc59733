/*
 * Checks how the merge-org pool picks an org number from the nodes added to it. An org flagged
 * through setMergeIsPeek outranks the level and date rules in both selection modes.
 */
package kd.fi.bcm.business.invest.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class CtrlOrgPeekPoolTest {
    private static DynamicObject org(String number, int level, String created) throws Exception {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
        o.set("number", number);
        o.set("level", level);
        o.set("createtime", new SimpleDateFormat("yyyy-MM-dd").parse(created));
        return o;
    }

    @Test
    void picksByLevelThenNewestOrByNewestAndPrefersPeekEnabledOrgs() throws Exception {
        CtrlOrgPeekPool pool = CtrlOrgPeekPool.getInstance();
        pool.addMergeOrgNode(org("A", 3, "2022-01-01"));
        pool.addMergeOrgNode(org("B", 2, "2019-01-01"));
        pool.addMergeOrgNode(org("C", 2, "2021-01-01"));
        // With true the level decides first, so B and C at level 2 beat A at level 3, and C wins
        // the tie with its later 2021 date.
        assertEquals("C", pool.findLegitimacyMergeOrg(true));
        // With false only the date counts, so A from 2022 is the newest.
        assertEquals("A", pool.findLegitimacyMergeOrg(false));
        pool.setMergeIsPeek("B", true);
        assertEquals("B", pool.findLegitimacyMergeOrg(true));
        assertEquals("B", pool.findLegitimacyMergeOrg(false));
    }
}
