/*
 * Calls ExcelSerivce directly with parameter maps shaped the way the Excel client sends them, and
 * checks the answers against database rows saved beforehand. The tests cover ad hoc analysis
 * solutions: saving, name clashes, what the user may see, axis order, deleting, and the guard on
 * other users' and other models' rows. They also cover lazy member expansion, template sort state,
 * incremental period download, org change records, saving a cube value under EC, and saving page
 * dimension selections. Each test creates its own model with a distinct number and filters by it.
 */
package kd.fi.bcm.formplugin.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.formplugin.Fixtures;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolution;
import kd.fi.bcm.formplugin.excel.dto.AdHocSolutionDimMember;
import kd.fi.bcm.formplugin.excel.dto.ExcelApiOutput;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeEffEnum;
import kd.fi.bcm.formplugin.excel.dto.OrgBizChangeRecord;
import kd.fi.bcm.formplugin.excel.dto.PeriodMemberEx;

class ExcelSerivceClientTest {
    /**
     * The registry is loaded once for the whole class, before any test saves a fixture.
     */
    @BeforeAll
    static void registry() throws Exception {
        Fixtures.loadRegistry();
    }

    /**
     * Builds a map from alternating keys and values; for example map("a", 1, "b", 2) gives {a=1,
     * b=2}. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    /**
     * Shapes a solution as saveSolution takes it. An id of 0 makes the first test get a new id
     * back, while a nonzero id names the existing row to overwrite. The number is left empty and
     * the explanation is derived from the name.
     */
    private static Map<String, Object> solution(long model, long id, String name, String scope, List<Map<String, Object>> members) {
        return map("ModelId", model, "Id", id, "Number", "", "Name", name, "Scope", scope, "Explanation", "for " + name,
                "DimMembers", members);
    }

    @Test
    void theExcelClientSavesAnAdHocSolutionWithItsAxesRefusesATakenNameListsWhatTheUserMaySeeAndDeletesIt() {
        long model = Fixtures.save("bcm_model", "number", "EAH_M").getLong("id");
        // Adding 7001 to the caller's id yields a different user, so both seeded solutions belong
        // to someone else.
        long otherUser = RequestContext.get().getCurrUserId() + 7001;
        // Scope 0 is shared and scope 1 private: of these two rows from another user, only the
        // shared one appears in the listing below.
        Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", "EAH shared", "solutionnumber", "EAH_S", "scope", "0",
                "createuserid", otherUser, "turnstatus", "1");
        Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", "EAH private", "solutionnumber", "EAH_P", "scope", "1",
                "createuserid", otherUser, "turnstatus", "1");
        // The axes are given as types 4, 2, 1; getSolutionDimMembers is expected to return them
        // ordered 1, 2, 4.
        List<Map<String, Object>> members = Arrays.asList(
                map("Type", 4, "DimensionId", 11L, "DimensionIndex", 1L, "Member", "Entity"),
                map("Type", 2, "DimensionId", 12L, "DimensionIndex", 2L, "Member", "Account"),
                map("Type", 1, "DimensionId", 13L, "DimensionIndex", 3L, "Member", "Period"));
        ExcelSerivce service = new ExcelSerivce();

        ExcelApiOutput saved = service.saveSolution(solution(model, 0L, "EAH mine", "1", members));
        assertTrue(saved.isSuccess(), saved.getMessage());
        // The data of a successful save is the new solution id, used below to read its axes and
        // delete it.
        long id = ((Number) saved.getData()).longValue();
        // Refused because the name is taken by another user's shared solution in the same model,
        // even though this one is private.
        ExcelApiOutput taken = service.saveSolution(solution(model, 0L, "EAH shared", "1", members));
        assertFalse(taken.isSuccess());
        assertEquals("方案名称已存在。", taken.getMessage());

        List<AdHocSolution> listed = service.getSolutionList(map("modelId", model));
        // The names are sorted so the check does not rely on the service's order; EAH private is
        // absent because it is another user's scope 1 row.
        assertEquals("[EAH mine, EAH shared]", listed.stream().map(AdHocSolution::getName).sorted().collect(Collectors.toList()).toString());
        List<AdHocSolutionDimMember> axes = service.getSolutionDimMembers(map("solutionId", id));
        assertEquals("1:13:Period,2:12:Account,4:11:Entity", axes.stream().map(m -> m.getType() + ":" + m.getDimensionId() + ":" + m.getMember())
                .collect(Collectors.joining(",")));

        service.deleteSolution(map("modelId", model, "solutionIds", new ArrayList<>(Collections.singletonList(id))));
        assertFalse(QueryServiceHelper.exists("bcm_analyticssoluentry", new QFilter[] {new QFilter("id", "=", id)}));
    }

    @Test
    void theExcelClientNeitherOverwritesNorDeletesAnotherUsersPrivateSolutionOrOneOfAnotherModel() {
        long model = Fixtures.save("bcm_model", "number", "EAO_M").getLong("id");
        long otherModel = Fixtures.save("bcm_model", "number", "EAO_M2").getLong("id");
        long me = RequestContext.get().getCurrUserId();
        // Private to another user: overwriting it must fail and deleting it must leave it in
        // place.
        long theirs = Fixtures.save("bcm_analyticssoluentry", "model", model, "solutionname", "EAO theirs", "scope", "1",
                "createuserid", me + 7003).getLong("id");
        // Owned by the caller but stored under another model, so a request for this model may not
        // overwrite it.
        long elsewhere = Fixtures.save("bcm_analyticssoluentry", "model", otherModel, "solutionname", "EAO elsewhere", "scope", "1",
                "createuserid", me).getLong("id");
        ExcelSerivce service = new ExcelSerivce();

        assertFalse(service.saveSolution(solution(model, theirs, "EAO taken", "0", null)).isSuccess());
        assertFalse(service.saveSolution(solution(model, elsewhere, "EAO moved", "0", null)).isSuccess());
        service.deleteSolution(map("modelId", model, "solutionIds", new ArrayList<>(Collections.singletonList(theirs))));
        // Both rows keep their original names, so neither save renamed them and the delete removed
        // nothing.
        assertEquals("[EAO elsewhere, EAO theirs]", QueryServiceHelper.query("bcm_analyticssoluentry", "solutionname",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(theirs, elsewhere))}).stream()
                .map(r -> r.getString("solutionname")).sorted().collect(Collectors.toList()).toString());
    }

    @Test
    void theExcelClientExpandsAllChildrenOfAMemberWithoutTheSiblingsWhoseNumberBeginsTheSame() {
        long model = Fixtures.save("bcm_model", "number", "EDX_M").getLong("id");
        DynamicObject dim = Fixtures.save("bcm_dimension", "model", model, "number", "Account", "membermodel", "bcm_accountmembertree");
        // A1 and A10 share the prefix A1, so a plain prefix match on longnumber A1 would also
        // catch A10 and A10!A10Y; only A1!A1X is a child of A1.
        String[][] members = {{"A1", "A1"}, {"A1X", "A1!A1X"}, {"A10", "A10"}, {"A10Y", "A10!A10Y"}};
        for (String[] m : members) {
            Fixtures.save("bcm_accountmembertree", "model", model, "dimension", dim, "number", m[0], "longnumber", m[1]);
        }
        List<Map<String, Object>> expanded = new ExcelSerivce().getMemberDataByFieldLazy(map("modelId", model, "dimensionNumber", "Account",
                "queryFields", new ArrayList<>(Collections.singletonList("number")), "parentId", 1L, "longNumber", "A1", "expandLevel", 2));
        // Only number was requested in queryFields, so each returned map is read by that key.
        assertEquals("[A1X]", expanded.stream().map(m -> m.get("number")).collect(Collectors.toList()).toString());
    }

    @Test
    void theExcelClientKnowsAModelsTemplatesAreSortedOnlyWhenTheirGroupHasACollectOrder() {
        long model = Fixtures.save("bcm_model", "number", "EGS_M").getLong("id");
        long sortedGroup = Fixtures.save("bcm_templategroup", "model", model, "number", "EGS_G1").getLong("id");
        long plainGroup = Fixtures.save("bcm_templategroup", "model", model, "number", "EGS_G2").getLong("id");
        long sorted = Fixtures.save("bcm_templateentity", "model", model, "number", "EGS_T1", "group", sortedGroup).getLong("id");
        long plain = Fixtures.save("bcm_templateentity", "model", model, "number", "EGS_T2", "group", plainGroup).getLong("id");
        // Only the first group gets a collect order (setorder 1); this difference alone separates
        // the two answers below.
        Fixtures.save("bcm_datacollectorder", "model", model, "group", sortedGroup, "setorder", "1");
        ExcelSerivce service = new ExcelSerivce();

        assertTrue(service.getModelTemplateIsSorted(map("modelId", model, "templates", Collections.singletonList(sorted))));
        assertFalse(service.getModelTemplateIsSorted(map("modelId", model, "templates", Collections.singletonList(plain))));
    }

    @Test
    void theExcelClientDownloadsOnlyThePeriodsOfTheModelChangedSinceItsLastDownload() {
        long model = Fixtures.save("bcm_model", "number", "EPD_M").getLong("id");
        long other = Fixtures.save("bcm_model", "number", "EPD_M2").getLong("id");
        Date now = new Date();
        // Modified 30 days ago (30 × 86,400,000 ms), which is before the since mark of one day
        // ago, so it is left out.
        Fixtures.save("bcm_periodmembertree", "model", model, "number", "EPD_OLD", "modifytime", new Date(now.getTime() - 86_400_000L * 30),
                "effmonth", 1, "effday", 1, "expmonth", 1, "expday", 31);
        long changed = Fixtures.save("bcm_periodmembertree", "model", model, "number", "EPD_NEW", "modifytime", now,
                "effmonth", 2, "effday", 1, "expmonth", 2, "expday", 28).getLong("id");
        // Changed now but in the other model, so it is also left out.
        Fixtures.save("bcm_periodmembertree", "model", other, "number", "EPD_ELSE", "modifytime", now);

        // The since value is passed as text in the yyyy-MM-dd HH:mm:ss pattern, one day
        // (86,400,000 ms) before now.
        String since = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now.getTime() - 86_400_000L));
        List<PeriodMemberEx> periods = new ExcelSerivce().downloadPeriodMemberEx(map("modelId", model, "modifyTime", since));
        // Only EPD_NEW qualifies; its effective and expiry fields (month 2, expiry day 28) and its
        // model id must come through.
        assertEquals(1, periods.size());
        assertEquals(changed, periods.get(0).getId());
        assertEquals(2, periods.get(0).getEffmonth());
        assertEquals(28, periods.get(0).getExpday());
        assertEquals(model, periods.get(0).getModelId());
    }

    @Test
    void theExcelClientDownloadsTheOrgChangesOfTheModelWithTheirEffectAndDirectionByPresetOrModelChangeType() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "EBC_M");
        long org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "EBC_E").getLong("id");
        long otherOrg = Fixtures.save("bcm_entitymembertree", "number", "EBC_X").getLong("id");
        // BD005 is a preset type stored with model 0, while EBC_T1 belongs to this model; each
        // carries its own change value.
        Fixtures.save("bcm_invchangetype", "model", 0L, "number", "BD005", "isdefault", true, "change", 0);
        Fixtures.save("bcm_invchangetype", "model", model, "number", "EBC_T1", "isdefault", false, "change", 1);
        // The change records are inserted with plain SQL on the bcm route, keyed by org id, each
        // with a sequence and a change type number.
        DBRoute route = new DBRoute("bcm");
        String insert = "insert into t_bcm_entitybizrecord (fid, fentityid, feffdate, fseq, fchangetype) values (?, ?, ?, ?, ?)";
        Date when = new Date();
        DB.update(route, insert, new Object[] {org, 501L, when, 1, "BD005"});
        DB.update(route, insert, new Object[] {org, 502L, when, 2, "EBC_T1"});
        // No change type has this number, and the expected output has no entry for it, so such
        // records are dropped.
        DB.update(route, insert, new Object[] {org, 503L, when, 3, "EBC_UNKNOWN"});
        // Belongs to an org saved without a model, so it must not be returned for this model.
        DB.update(route, insert, new Object[] {otherOrg, 504L, when, 1, "BD005"});

        List<OrgBizChangeRecord> records = new ExcelSerivce().downloadEntityBizChangeRecord(map("modelId", model.getLong("id")));
        // Records are sorted by seq before mapping, and the effect is looked up by ordinal in
        // OrgBizChangeEffEnum. Expected: the preset BD005 gives NextYear with direction 2, and the
        // model's EBC_T1 gives CurrentMonth with direction 1.
        assertEquals("BD005:NextYear:2,EBC_T1:CurrentMonth:1", records.stream().sorted(Comparator.comparing(OrgBizChangeRecord::getSeq))
                .map(r -> r.getChangeType() + ":" + OrgBizChangeEffEnum.values()[r.getEffType()] + ":" + r.getChangeDirect())
                .collect(Collectors.joining(",")));
        assertEquals(org, records.get(0).getOrgId().longValue());
        assertEquals(model.getLong("id"), records.get(0).getModelId().longValue());
    }

    @Test
    void theExcelClientSavesAValueGivenInTheOrgsOwnCurrencyECUnderThatOrgsCurrency() {
        DynamicObject model = Fixtures.save("bcm_model", "number", "ESV_M");
        String[] dims = {"Entity", "Currency", "Account"};
        for (int i = 0; i < dims.length; i++) {
            // dseq orders the dimensions Entity 1, Currency 2, Account 3.
            Fixtures.save("bcm_dimension", "model", model, "number", dims[i], "dseq", i + 1);
        }
        DynamicObject usd = Fixtures.save("bcm_currencymembertree", "model", model, "number", "USD");
        // The org's currency is USD; this is what EC must resolve to when the value is saved.
        Fixtures.save("bcm_entitymembertree", "model", model, "number", "ESV_E", "currency", usd);
        Map<String, String> dimsInfo = new HashMap<>();
        dimsInfo.put("Entity", "ESV_E");
        dimsInfo.put("Currency", "EC");
        dimsInfo.put("Account", "ESV_A");

        assertTrue(new ExcelSerivce().saveOlapData(map("ModelId", model.getLong("id"), "DimsInfo", dimsInfo, "Value", new BigDecimal("12.5"))));
        // The value lands under USD, and nothing is stored under the member number EC.
        assertTrue(OlapServiceHelper.hasData("ESV_M", "Currency", "USD"));
        assertFalse(OlapServiceHelper.hasData("ESV_M", "Currency", "EC"));
    }

    @Test
    void theExcelClientSavesATemplatesPageSelectionThatAddsADimensionToTheOnesAlreadySaved() {
        long model = Fixtures.save("bcm_model", "number", "EPS_M").getLong("id");
        DynamicObject currencyDim = Fixtures.save("bcm_dimension", "model", model, "number", "Currency");
        DynamicObject processDim = Fixtures.save("bcm_dimension", "model", model, "number", "Process");
        long cny = Fixtures.save("bcm_currencymembertree", "model", model, "dimension", currencyDim, "number", "CNY").getLong("id");
        long usd = Fixtures.save("bcm_currencymembertree", "model", model, "dimension", currencyDim, "number", "USD").getLong("id");
        long irpt = Fixtures.save("bcm_processmembertree", "model", model, "dimension", processDim, "number", "IRpt").getLong("id");
        long template = Fixtures.save("bcm_templateentity", "model", model, "number", "EPS_T").getLong("id");
        long org = Fixtures.save("bcm_entitymembertree", "model", model, "number", "EPS_E").getLong("id");
        // A Currency selection with member CNY already exists for this template and org; the save
        // below sends Currency USD and the new Process IRpt.
        Fixtures.save("bcm_pageselect", "template", template, "org", org, "dimension", currencyDim, "member", cny);

        ExcelApiOutput saved = new ExcelSerivce().saveTemplatePageDimension(map("entityId", org, "templateId", template, "pageDimensions",
                Arrays.asList(map("dimNumber", "Currency", "memberId", usd), map("dimNumber", "Process", "memberId", irpt))));
        assertTrue(saved.isSuccess(), saved.getMessage());
        // Expected afterwards: one row per dimension, with Currency now pointing at USD and
        // Process at IRpt, joined in dimension number order.
        assertEquals("Currency:" + usd + ",Process:" + irpt, QueryServiceHelper.query("bcm_pageselect", "dimension.number,member",
                new QFilter[] {new QFilter("template", "=", template), new QFilter("org", "=", org)}).stream()
                .map(r -> r.getString("dimension.number") + ":" + r.getLong("member")).sorted().collect(Collectors.joining(",")));
    }
}
