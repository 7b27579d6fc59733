/*
 * Opens the app home page for a user who is kept out of the superuser list and has view rights on
 * adjustment entries in models 71, 72 and 73. It then checks that opening the page gave that user
 * the adjustment list view right once, on model 71, and that a second open adds no further right.
 * The superuser setting is restored in the finally block even when an assertion fails.
 */
package kd.fi.bcm.formplugin.AppHome;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.host.Permissions;
import kd.bos.host.Settings;
import kd.fi.bcm.formplugin.Fixtures;

class BcmAppHomePluginTest {
    private static final String VIEW = "47150e89000000ac";

    @Test
    void openingTheHomePageGivesAUserWithoutTheAdjustmentListRightItOnTheFirstModelOfHisFirstEntryPageRight() throws Exception {
        Fixtures.loadRegistry();
        long me = RequestContext.get().getCurrUserId();
        String superUsers = Settings.getSuperUsers();
        Settings.set("superusers", "");
        try {
            String app = AppMetadataCache.getAppInfo("bcm").getId();
            Permissions.grant(me, "DIM_BCM_MODEL", 71L, app, "bcm_rptadjustentry_merge", VIEW);
            Permissions.grant(me, "DIM_BCM_MODEL", 72L, app, "bcm_rptadjustentry_merge", VIEW);
            Permissions.grant(me, "DIM_BCM_MODEL", 73L, app, "bcm_rptadjustentry_offset", VIEW);
            FormShowParameter p = Host.showParameter("bcm_apphome");
            p.setAppId("bcm");

            Host.open(p, null);

            // Exactly one list right exists, and it is on model 71, the first model of the first
            // entry-page right granted above.
            assertEquals(1, Permissions.find(me, "DIM_BCM_MODEL", null, app, "bcm_rptadjust_list", VIEW).size());
            assertEquals(1, Permissions.find(me, "DIM_BCM_MODEL", 71L, app, "bcm_rptadjust_list", VIEW).size());
            Host.open(p, null);
            // With no dimension, model or permission item filter, still one grant is found, so the
            // second open added nothing.
            assertEquals(1, Permissions.find(me, null, null, app, "bcm_rptadjust_list", null).size());
        } finally {
            Settings.set("superusers", superUsers);
        }
    }
}
