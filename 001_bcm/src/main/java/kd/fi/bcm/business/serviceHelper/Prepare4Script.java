/*
 * Rewrites a script so its agg, attribute and remove calls go through scriptAgg and outline
 * objects, then adds a ScriptAgg built from the connection and outline to the context.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Map;

import kd.bos.olap.dataSources.OlapConnection;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.computing.datasource.ScriptAgg;

public class Prepare4Script {

    public static String beforeExcute(String script, Map<String, Object> context, OlapConnection conn) {
        script = script.replaceAll("agg", "scriptAgg.agg");
        script = script.replaceAll("attribute", "outline.searchAttribute");
        script = script.replaceAll("remove", "outline.searchRemove");
        // The outline must already be in the context under "outline"; the four-argument overload
        // stores it there first.
        IOutline ot = (IOutline) context.get("outline");
        context.put("scriptAgg", new ScriptAgg(conn, ot));
        return script;
    }

    public static String beforeExcute(String script, Map<String, Object> params, OlapConnection conn, IOutline ot) {
        params.put("outline", ot);
        return beforeExcute(script, params, conn);
    }
}
