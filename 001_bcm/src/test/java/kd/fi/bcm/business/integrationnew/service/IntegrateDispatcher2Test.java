/*
 * Seeds a model with org members, a scene, a year, a period, source and target products, a scheme,
 * and Year and Period member mappings. It then runs synchronous collections through
 * IntegrateDispatcher2. submitTask2 takes a batch of org and scheme pairs, and submitTask takes
 * one org with a collection of loaded schemes. Each test checks which orgs reach the callback and
 * the status of each run record in bcm_isschemeexecuterec. The first test also checks the error
 * logged in bcm_isschemecollectlog for an org the current user cannot write.
 */
package kd.fi.bcm.business.integrationnew.service;

import static kd.fi.bcm.business.Fixtures.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;

class IntegrateDispatcher2Test {
    /** A single member mapping of the scheme: the model's member of a dimension comes from that source member. */
    private static void map(DynamicObject model, DynamicObject scheme, String dim, String target, String source) {
        DynamicObject targetDim = save("bcm_dimension", "model", model.getLong("id"), "number", dim, "name", dim);
        DynamicObject sourceDim = save("bcm_isbaseentlist", "scheme", scheme.getLong("id"), "number", "src" + dim, "entitynumber", "bd_" + dim);
        DynamicObject dimMap = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMap.set("scheme", scheme.getLong("id"));
        dimMap.set("mappedtype", "1");
        dimMap.getDynamicObjectCollection("isdimmapsrcentry").addNew().set("srcdimension", sourceDim);
        dimMap.getDynamicObjectCollection("isdimmaptargentry").addNew().set("tagdimension", targetDim);
        SaveServiceHelper.save(new DynamicObject[] {dimMap});
        DynamicObject single = BusinessDataServiceHelper.newDynamicObject("bcm_issinglemap");
        single.set("schemeid", scheme.getLong("id"));
        single.set("dimmapid", dimMap.getLong("id"));
        single.set("targmembnumber", target);
        single.set("srcmembnumber", source);
        DynamicObject entry = single.getDynamicObjectCollection("issinglemapentry").addNew();
        entry.set("srcdim", sourceDim.getLong("id"));
        entry.set("srcmemnumber", source);
        entry.set("seq", 1);
        SaveServiceHelper.save(new DynamicObject[] {single});
    }

    @Test
    void aSynchronousCollectionRunsTheCallbackAfterAWritableOrgsCollectionAndFailsAnOrgWithoutWritePermission() {
        // Makes sure a request context exists, because the current user's id is written into the
        // member permission row below.
        RequestContext.getOrCreate();
        DynamicObject model = save("bcm_model", "number", "ID2_M", "name", "ID2_M");
        DynamicObject cny = save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject entity = save("bcm_dimension", "model", model.getLong("id"), "number", "Entity", "name", "Entity");
        // Both orgs are leaf members in CNY with storagetype "2"; the only difference is the
        // permission row saved below for the second.
        DynamicObject org = save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "ID2_O", "name", "Org",
                "currency", cny, "isleaf", true, "storagetype", "2");
        DynamicObject locked = save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "ID2_L", "name", "Locked",
                "currency", cny, "isleaf", true, "storagetype", "2");
        // This permission row for the current user on ID2_L is what makes that org fail with the
        // write-permission error checked at the end.
        save("bcm_memberperm", "model", model.getLong("id"), "membertype", "bcm_entitymembertree", "member", locked.getLong("id"),
                "users", RequestContext.get().getCurrUserId(), "permission", "2");
        DynamicObject scene = save("bcm_scenemembertree", "model", model, "number", "ID2_Actual");
        DynamicObject fy = save("bcm_fymembertree", "model", model, "number", "FY2026");
        DynamicObject period = save("bcm_periodmembertree", "model", model, "number", "M_M06");
        DynamicObject src = save("bcm_isproduct", "number", "EASREP", "name", "EAS report");
        DynamicObject targ = save("bcm_isproduct", "number", "NG", "name", "Consolidation");
        DynamicObject scheme = save("bcm_isscheme", "model", model, "number", "ID2_S", "name", "Scheme", "issrc", src, "istarg", targ);
        // The Currency dimension is saved without a mapping, unlike Year and Period.
        save("bcm_dimension", "model", model.getLong("id"), "number", "Currency", "name", "Currency");
        // Source member 2026 maps to FY2026, and 202606 maps to M_M06; the callback sees the
        // mapped period's number as 202606.
        map(model, scheme, "Year", "FY2026", "2026");
        map(model, scheme, "Period", "M_M06", "202606");
        // The run collects model, scene, year, period and currency as id and number pairs, plus
        // one org and scheme pair for each org to collect.
        IntegrateEntity run = new IntegrateEntity();
        run.setModel(model.getLong("id"), "ID2_M");
        run.setScene(scene.getLong("id"), "ID2_Actual");
        run.setYear(fy.getLong("id"), "FY2026");
        run.setPeriod(period.getLong("id"), "M_M06");
        run.setCurrency(cny.getLong("id"), "CNY");
        run.addOrgSchemePair(org.getLong("id"), "ID2_O", scheme.getLong("id"), "ID2_S");
        run.addOrgSchemePair(locked.getLong("id"), "ID2_L", scheme.getLong("id"), "ID2_S");
        List<String> seen = new ArrayList<>();

        // The callback gets a context whose org, scheme and mapped period pairs hold their numbers
        // in p2.
        boolean finished = IntegrateDispatcher2.submitTask2(run, true,
                ctx -> seen.add(ctx.getOrg().p2 + "/" + ctx.getSchema().p2 + "/" + ctx.getMapPeriod().p2));

        assertTrue(finished);
        // Only ID2_O reaches the callback; ID2_L fails on permission and never gets there.
        assertEquals(Collections.singletonList("ID2_O/ID2_S/202606"), seen);
        // Sorting by org number puts ID2_L's record before ID2_O's, which fixes the order of the
        // two status checks.
        DynamicObjectCollection runs = QueryServiceHelper.query("bcm_isschemeexecuterec", "org.number, collectstatus",
                new QFilter("scheme", "=", scheme.getLong("id")).toArray(), "org.number");
        // Each org gets a run record, including the one that failed.
        assertEquals(2, runs.size());
        assertEquals(String.valueOf(CollectStatusEnum.FAIL.getValue()), runs.get(0).getString("collectstatus"));
        assertEquals(String.valueOf(CollectStatusEnum.SUCCESS.getValue()), runs.get(1).getString("collectstatus"));
        // The log row is filtered by scheme and by the locked org, so it holds only that org's
        // error, the missing write permission.
        DynamicObjectCollection logs = QueryServiceHelper.query("bcm_isschemecollectlog", "error",
                new QFilter("scheme", "=", scheme.getLong("id")).and("org", "=", locked.getLong("id")).toArray());
        assertEquals("当前用户无此组织数据写入权限，无法进行操作。", logs.get(0).getString("error"));
    }

    /** The report page's collection (CslReportProcessPlugin) runs one org's schemes through submitTask. */
    @Test
    void aSynchronousCollectionOfOneOrgEndsWithItsRunRecordSucceeded() {
        // The same setup as the first test, but with one org and no permission row, so the run is
        // expected to succeed.
        RequestContext.getOrCreate();
        DynamicObject model = save("bcm_model", "number", "IDS_M", "name", "IDS_M");
        DynamicObject cny = save("bcm_currencymembertree", "model", model, "number", "CNY", "name", "Yuan");
        DynamicObject entity = save("bcm_dimension", "model", model.getLong("id"), "number", "Entity", "name", "Entity");
        DynamicObject org = save("bcm_entitymembertree", "model", model, "dimension", entity, "number", "IDS_O", "name", "Org",
                "currency", cny, "isleaf", true, "storagetype", "2");
        DynamicObject scene = save("bcm_scenemembertree", "model", model, "number", "IDS_Actual");
        DynamicObject fy = save("bcm_fymembertree", "model", model, "number", "FY2026");
        DynamicObject period = save("bcm_periodmembertree", "model", model, "number", "M_M06");
        DynamicObject src = save("bcm_isproduct", "number", "EASREP", "name", "EAS report");
        DynamicObject targ = save("bcm_isproduct", "number", "NG", "name", "Consolidation");
        DynamicObject scheme = save("bcm_isscheme", "model", model, "number", "IDS_S", "name", "Scheme", "issrc", src, "istarg", targ);
        save("bcm_dimension", "model", model.getLong("id"), "number", "Currency", "name", "Currency");
        map(model, scheme, "Year", "FY2026", "2026");
        map(model, scheme, "Period", "M_M06", "202606");
        // The schemes are passed as loaded bcm_isscheme objects rather than as ids.
        DynamicObjectCollection schemes = new DynamicObjectCollection();
        schemes.add(BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "bcm_isscheme"));
        List<String> seen = new ArrayList<>();

        // After the sync flag and the org id come the schemes, then the CNY pair in two positions,
        // the model, scene, year and period pairs, an empty set, and finally the callback.
        boolean finished = IntegrateDispatcher2.submitTask(true, org.getLong("id"), schemes, Pair.onePair(cny.getLong("id"), "CNY"),
                Pair.onePair(model.getLong("id"), "IDS_M"), Pair.onePair(scene.getLong("id"), "IDS_Actual"),
                Pair.onePair(cny.getLong("id"), "CNY"), Pair.onePair(fy.getLong("id"), "FY2026"),
                Pair.onePair(period.getLong("id"), "M_M06"), Collections.emptySet(),
                ctx -> seen.add(ctx.getOrg().p2 + "/" + ctx.getSchema().p2));

        assertTrue(finished);
        // The callback runs once, for IDS_O with scheme IDS_S.
        assertEquals(Collections.singletonList("IDS_O/IDS_S"), seen);
        DynamicObjectCollection runs = QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus",
                new QFilter("scheme", "=", scheme.getLong("id")).toArray());
        // Exactly one run record is written for the scheme, and it ends as SUCCESS.
        assertEquals(1, runs.size());
        assertEquals(String.valueOf(CollectStatusEnum.SUCCESS.getValue()), runs.get(0).getString("collectstatus"));
    }
}
