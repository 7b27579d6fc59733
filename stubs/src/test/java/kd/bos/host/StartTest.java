// Checks the start's command loop: a registered list form opens with its plug-in, and a toolbar item click reaches it.
package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;

class StartTest {
    static final List<String> HEARD = new ArrayList<>();

    public static class ItemPlugin extends AbstractListPlugin {
        @Override
        public void afterBindData(EventObject e) {
            HEARD.add("afterBindData");
        }

        @Override
        public void itemClick(ItemClickEvent evt) {
            HEARD.add(evt.getItemKey());
            getView().showMessage("clicked " + evt.getItemKey());
        }
    }

    @Test
    void toolbarItemClickReachesTheListPlugIn() throws Exception {
        Start.loadRegistry(new StringReader("{\"forms\": [\n"
                + "{\"id\":\"test_itemlist\",\"kind\":\"list\",\"plugins\":[\"kd.bos.host.StartTest$ItemPlugin\"]}\n]}"));
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Start start = new Start(new PrintStream(buf, true, "UTF-8"));
        start.run(new BufferedReader(new StringReader("open test_itemlist\nitem toolbarap tbl_refresh\nclose\nquit\n")));

        assertEquals(2, HEARD.size(), HEARD.toString());
        assertEquals("tbl_refresh", HEARD.get(1));
        String out = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(out.contains("> message: clicked tbl_refresh"), out);
        assertTrue(out.contains("(no open form)"), out);
    }
}
