/*
 * Sends a multi-currency calculation request to the remote service once per organization, reusing
 * one context.
 */
package kd.fi.bcm.business.allinone.dispatch;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.msservice.MsServiceHelper;

public class McCalculateDispatcher extends AbstractMcDispatcher {
    @Override
    public void doDispatchService(ExecuteContext ctx) {
        // Without an "orgs" custom parameter the context's own org is used alone.
        List<SimpleItem> orgs = parseCustomParams(ctx);
        if(orgs.isEmpty()){
            orgs.add(ctx.getOrg());
        }
        // The same context is changed for each org, so after the loop it holds the last one.
        orgs.forEach(t -> {
            ctx.setOrg(t);
            MsServiceHelper.invokeMcCalculateService(ctx.toString());
        });
        orgs.clear();
    }

    /**
     * Parses "id,number" pairs separated by semicolons; "101,A;102,B" gives two items.
     */
    private List<SimpleItem> parseCustomParams(ExecuteContext ctx) {
        List<SimpleItem> results = new ArrayList<>(10);
        String orgstr = ctx.get("orgs");
        if(orgstr != null){
            String[] orgsarr = orgstr.split(";");
            for(String org: orgsarr){
                String [] orgarr = org.split(",");
                results.add(SimpleItem.newOne(Long.parseLong(orgarr[0]), orgarr[1]));
            }
        }
        return results;
    }
}
