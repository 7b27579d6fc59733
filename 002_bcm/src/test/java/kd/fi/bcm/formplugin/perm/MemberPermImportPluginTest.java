/*
 * Calls the import plugin's queryImportBasedata directly with a prepared row and search result,
 * then checks the flag it leaves in the page cache. The row names the Entity dimension. The search
 * result also holds an account member, whose member type does not hold that dimension.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.BasedataItem;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.operate.webapi.RowMapper;
import kd.bos.host.Host;
import kd.bos.mvc.base.BaseView;
import kd.fi.bcm.formplugin.Fixtures;

class MemberPermImportPluginTest {
    /** A searched item whose fixed hash sets its place in the search result. */
    private static BasedataItem item(String entity, String number, int hash) {
        // Equality comes from BasedataItem, and only hashCode is replaced.
        return new BasedataItem(entity, "number", number) {
            @Override
            public int hashCode() {
                return hash;
            }
        };
    }

    @Test
    void aRowWhoseMemberTypeDoesNotHoldItsDimensionIsMarkedAlsoWhenTheDimensionItemComesLater() throws Exception {
        Fixtures.loadRegistry();
        String u = "MPI" + System.nanoTime();
        Object model = Fixtures.save("bcm_model", "number", u, "shownumber", u);
        Fixtures.save("bcm_dimension", "model", model, "number", "Entity");
        Fixtures.save("bcm_accountmembertree", "model", model, "number", "A001");
        Map<String, Object> row = new HashMap<>();
        row.put("model", new JSONObject(Collections.singletonMap("shownumber", u)));
        row.put("dimension", new JSONObject(Collections.singletonMap("number", "Entity")));
        QueryImportBasedataEventArgs e = new QueryImportBasedataEventArgs(new RowMapper("bcm_memberperm", row));
        // Hashes 1 and 2 place the account member before the Entity dimension item in the search
        // result, so the dimension item is met after the member.
        e.getSearchResult().put(item("bcm_accountmembertree", "A001", 1), new ArrayList<>(Collections.singletonList(1L)));
        e.getSearchResult().put(item("bcm_dimension", "Entity", 2), new ArrayList<>(Collections.singletonList(1L)));
        BaseView view = Host.open("MemberPermImportPlugin");

        // The call runs inside a request of the opened view, so the plugin reads and writes that
        // view's page cache.
        Host.inRequest(view, () -> ((MemberPermImportPlugin) view.getPlugIns().get(0)).queryImportBasedata(e));
        // The value "1" under isNotImportType is the mark that the row's member type does not hold
        // its dimension.
        assertEquals("1", view.getPageCache().get("isNotImportType"));
    }
}
