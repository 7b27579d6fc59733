/*
 * Checks that the version page looks up manifest text through the DebugMetadataService registered
 * for the chosen app and puts each key on its own line. Two DebugMetadata objects are registered
 * under the app ids "cm" and "svp". Queries are then run with the form's default app and jar, with
 * another app and jar, and with a jar neither app knows.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.bos.web.DispatchServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;

class ShowVersionViewPluginTest {
    /** The application's metadata service as the version page calls it: jar name to manifest text. */
    public static class DebugMetadata {
        /**
         * Keyed by jar name; each value is the manifest text for that jar.
         */
        final Map<String, String> jars = new HashMap<>();

        /**
         * Returns null for a jar name that was never put, which the page shows as "no message".
         */
        public String getJarInfo(String jarName) {
            return jars.get(jarName);
        }
    }

    @Test
    void theVersionPageShowsEachManifestKeyOfTheAskedJarOnItsOwnLine() throws Exception {
        Fixtures.loadRegistry();
        DebugMetadata cm = new DebugMetadata();
        cm.jars.put("fi-bcm-formplugin", "Manifest-Version: 1.0 BuildNum: 42 CommitId: abc");
        DebugMetadata other = new DebugMetadata();
        other.jars.put("fi-other", "Branch: main Release: 7");
        DispatchServiceHelper.register("cm", "DebugMetadataService", cm);
        DispatchServiceHelper.register("svp", "DebugMetadataService", other);
        BaseView view = Host.open("ShowVersionViewPlugin");

        // No app or jar is set before this query, yet the expected text is cm's
        // "fi-bcm-formplugin" entry, so the form's defaults must select that app and jar.
        Host.itemClick(view, "toolbarap", "query");
        // A newline is inserted before each key and the spaces from the source text stay:
        // "Manifest-Version: 1.0 BuildNum: 42 CommitId: abc" becomes "\nManifest-Version: 1.0
        // \nBuildNum: 42 \nCommitId: abc".
        assertEquals("\nManifest-Version: 1.0 \nBuildNum: 42 \nCommitId: abc", view.getModel().getValue("version"));

        Host.setValue(view, "appid", "svp", -1);
        Host.setValue(view, "jarname", "fi-other", -1);
        Host.itemClick(view, "toolbarap", "query");
        assertEquals("\nBranch: main \nRelease: 7", view.getModel().getValue("version"));

        Host.setValue(view, "jarname", "fi-missing", -1);
        Host.itemClick(view, "toolbarap", "query");
        assertEquals("no message", view.getModel().getValue("version"));
    }
}
