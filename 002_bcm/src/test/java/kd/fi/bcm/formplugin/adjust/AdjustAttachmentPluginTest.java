/*
 * Checks that the adjustment attachment dialog loads the attachments stored for a bill and makes
 * the store match its panel when OK is clicked. The bill is found by bill type bcm_rptadjust, the
 * "pkId" custom parameter and the panel key attachmentpanelap. The first case removes one of two
 * stored files and uploads a new one. The second checks that clicking OK a second time, with
 * nothing changed, leaves the stored attachment as it was.
 */
package kd.fi.bcm.formplugin.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.host.FormSpec;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class AdjustAttachmentPluginTest {
    /**
     * Stores an attachment row for bill 900 on panel attachmentpanelap, whose uid is the given
     * text and whose file name is that text plus ".txt".
     */
    private static void stored(String uid) {
        Fixtures.save("bos_attachment", "fbilltype", "bcm_rptadjust", "finterid", "900", "fattachmentpanel", "attachmentpanelap",
                "fnumber", uid, "fattachmentname", uid + ".txt");
    }

    @Test
    void okKeepsTheRemainingAttachmentsDropsTheRemovedAndStoresTheUploaded() {
        stored("a1");
        stored("a2");
        Host.register(new FormSpec("bcm_adjustattachment").addPlugin(AdjustAttachmentPlugin.class.getName())
                .addControl("attachmentpanelap", AttachmentPanel.class.getName()).addControl("btnok", Button.class.getName()));
        FormShowParameter p = Host.showParameter("bcm_adjustattachment");
        p.setCustomParam("pkId", 900L);
        BaseView view = Host.open(p, null);
        AttachmentPanel panel = view.getControl("attachmentpanelap");
        // Both rows stored above are loaded into the panel when the form opens.
        assertEquals(2, panel.getAttachmentData().size());

        // Removes the second loaded item. Because a1 is what remains after OK, that item is a2.
        panel.fireRemove(new Object[] {panel.getAttachmentData().get(1)});
        Map<String, Object> upload = new HashMap<>();
        upload.put("uid", "n1");
        upload.put("name", "n1.txt");
        upload.put("type", "txt");
        // The upload's url points at the bytes put in the temp file cache, so OK has content to
        // store for n1.
        upload.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("n1.txt", "abc".getBytes(StandardCharsets.UTF_8), 60));
        panel.fireUpload(new Object[] {upload});
        Host.click(view, "btnok");

        // Uids are sorted so the check does not depend on the order the store returns them in.
        List<String> uids = AttachmentServiceHelper.getAttachments("bcm_rptadjust", 900L, "attachmentpanelap").stream()
                .map(a -> (String) a.get("uid")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList("a1", "n1"), uids);
        // OK also shows a success message, which is matched by its prefix only.
        assertTrue(view.drainShown().stream().anyMatch(s -> s.startsWith("success: ")));
    }

    @Test
    void aSecondOkKeepsTheAttachmentTheFirstOkStored() {
        Host.register(new FormSpec("bcm_adjustattachment").addPlugin(AdjustAttachmentPlugin.class.getName())
                .addControl("attachmentpanelap", AttachmentPanel.class.getName()).addControl("btnok", Button.class.getName()));
        FormShowParameter p = Host.showParameter("bcm_adjustattachment");
        // Bill 901 keeps these attachments apart from the 900 rows of the other case.
        p.setCustomParam("pkId", 901L);
        BaseView view = Host.open(p, null);
        Map<String, Object> upload = new HashMap<>();
        upload.put("uid", "s1");
        upload.put("name", "s1.txt");
        upload.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("s1.txt", "abc".getBytes(StandardCharsets.UTF_8), 60));
        ((AttachmentPanel) view.getControl("attachmentpanelap")).fireUpload(new Object[] {upload});
        Host.click(view, "btnok");
        // These are the ids after the first OK. The second OK must neither delete this row nor
        // store it again under a new id.
        List<Object> first = AttachmentServiceHelper.getAttachments("bcm_rptadjust", 901L, "attachmentpanelap").stream()
                .map(a -> a.get("id")).collect(Collectors.toList());
        Host.click(view, "btnok");

        assertEquals(1, first.size());
        assertEquals(first, AttachmentServiceHelper.getAttachments("bcm_rptadjust", 901L, "attachmentpanelap").stream()
                .map(a -> a.get("id")).collect(Collectors.toList()));
    }
}
