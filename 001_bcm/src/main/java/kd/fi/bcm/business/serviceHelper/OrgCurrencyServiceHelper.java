/*
 * Looks up organisation (entity) member rows along with their currency fields, and resolves each
 * organisation's currency to a row of the currency member tree. The currency getters first load an
 * organisation row, then pass it to currencyOf, which reads currency.id from the row and queries
 * the currency tree. The Throw variants turn a null currency into a KDBizException, and the parent
 * variants load the organisation first and then its parent through parent.id. getTheDateCurrency
 * queries the organisation rows and then, for a given date, overwrites each row's currency fields
 * with the matching currency change record.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The currency of an entity (organisation) member: bcm_entitymembertree.currency, a currency member.
 */
public class OrgCurrencyServiceHelper {

    private static final String ORG = "bcm_entitymembertree";
    private static final String CURRENCY = "bcm_currencymembertree";
    /**
     * Every organisation query fetches these fields. currencyOf reads currency.id, the parent
     * lookup reads parent.id, and atDate overwrites the four currency fields, so none of these can
     * be dropped.
     */
    private static final String ORG_FIELDS = "id,number,name,longnumber,isleaf,level,storagetype,model,model.id,model.number,"
            + "parent,parent.id,parent.number,currency,currency.id,currency.number,currency.name";

    public static DynamicObject getOrgById(long orgId, Object year, Object periodId) {
        // Returns the single row whose id matches, or null when no row does.
        return QueryServiceHelper.queryOne(ORG, ORG_FIELDS, new QFilter("id", "=", orgId).toArray());
    }

    /** The organisation of the model with the number. */
    public static DynamicObject getOrgById(long modelId, String orgNumber, Object year, Object period) {
        return QueryServiceHelper.queryOne(ORG, ORG_FIELDS,
                new QFilter("model", "=", modelId).and("number", "=", orgNumber).toArray());
    }

    public static DynamicObject getOrgModelAndCurrency(long orgId, Object year, Object periodId) {
        return getOrgById(orgId, year, periodId);
    }

    public static DynamicObject getParentOrgModelAndCurrency(long orgId, Object year, Object periodId) {
        DynamicObject org = getOrgById(orgId, year, periodId);
        // A root organisation has parent.id 0, so both a root and an unknown organisation return
        // null instead of querying for id 0.
        return org == null || org.getLong("parent.id") == 0L ? null : getOrgById(org.getLong("parent.id"), year, periodId);
    }

    private static DynamicObject currencyOf(DynamicObject org) {
        // A currency.id of 0 means no currency is set. The Throw variants turn this null into an
        // exception.
        if (org == null || org.getLong("currency.id") == 0L) {
            return null;
        }
        return QueryServiceHelper.queryOne(CURRENCY, "id,number,name", new QFilter("id", "=", org.getLong("currency.id")).toArray());
    }

    public static DynamicObject getCurrencyDynById(long orgId, Object year, Object periodId) {
        return currencyOf(getOrgById(orgId, year, periodId));
    }

    public static DynamicObject getCurrencyDynByIdThrow(long orgId, Object year, Object periodId) {
        DynamicObject currency = getCurrencyDynById(orgId, year, periodId);
        if (currency == null) {
            // Loads the localized message under key OrgCurrencyServiceHelper_0 of the
            // fi-bcm-business resources.
            throw new KDBizException(ResManager.loadKDString("组织未设置币种。", "OrgCurrencyServiceHelper_0", "fi-bcm-business"));
        }
        return currency;
    }

    public static DynamicObject getParentCurrencyDynByIdThrow(long orgId, Object year, Object periodId) {
        // Three cases end here with null: a missing organisation, a root with no parent, and a
        // parent without a currency. All three raise the same exception.
        DynamicObject currency = currencyOf(getParentOrgModelAndCurrency(orgId, year, periodId));
        if (currency == null) {
            throw new KDBizException(ResManager.loadKDString("上级组织未设置币种。", "OrgCurrencyServiceHelper_1", "fi-bcm-business"));
        }
        return currency;
    }

    /** Currency of the merge node: the parent's currency (isPc) or the node's own. */
    public static DynamicObject getAdjustCurrencyDynByDc(long mergeId, Object yearId, Object periodId, boolean isPc) {
        // Unlike the Throw variants, this returns null when the chosen node has no currency. For
        // example, isPc on a root gives null.
        return isPc ? currencyOf(getParentOrgModelAndCurrency(mergeId, yearId, periodId)) : getCurrencyDynById(mergeId, yearId, periodId);
    }

    public static DynamicObject getCurrencyDyn(String number, long modelId) {
        return QueryServiceHelper.queryOne(CURRENCY, "id,number,name",
                new QFilter("model", "=", modelId).and("number", "=", number).toArray());
    }

    public static DynamicObject getOrgCurrency(QFilter[] filters, Object modelId, Object year, Object period) {
        return QueryServiceHelper.queryOne(ORG, ORG_FIELDS, filters);
    }

    public static DynamicObjectCollection getOrgsCurrency(QFilter[] filters, Object year, Object periodId) {
        return QueryServiceHelper.query(ORG, ORG_FIELDS, filters);
    }

    public static DynamicObjectCollection getOrgsAndParentCurrency(QFilter[] filters, Object year, Object periodId) {
        // Adds parent.currency.number, so each row carries its parent's currency number next to
        // its own.
        return QueryServiceHelper.query(ORG, ORG_FIELDS + ",parent.currency.number", filters);
    }

    /** The organisations with the currency in force at the date (see {@link #atDate}). */
    public static DynamicObjectCollection getTheDateCurrency(Collection<Long> orgIds, Date date) {
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG, ORG_FIELDS, new QFilter("id", "in", orgIds).toArray());
        // Each row is changed in place, and the same collection is returned.
        orgs.forEach(org -> atDate(org, date));
        return orgs;
    }

    public static DynamicObject getTheDateCurrency(Long orgId, Date date) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, ORG_FIELDS, new QFilter("id", "=", LongUtil.toLong(orgId)).toArray());
        if (org != null) {
            // A missing organisation comes back as null without any date lookup.
            atDate(org, date);
        }
        return org;
    }

    /**
     * Puts on the organisation row the currency of its first currency change record in force at the date
     * (effective on or before it, expiring on or after it or never), as AdjustSheetHandler.resolveEc reads
     * the records; without a date or such a record the row keeps the organisation's currency.
     */
    private static void atDate(DynamicObject org, Date date) {
        if (date == null) {
            return;
        }
        // Loads the member record again because the currency change entries are not among
        // ORG_FIELDS. This costs one load per organisation row.
        DynamicObject member = BusinessDataServiceHelper.loadSingle(org.get("id"), ORG,
                "id,currencychangerds.currencyeffdate,currencychangerds.currencyexpdate,currencychangerds.currencyrds");
        if (member == null) {
            return;
        }
        // Entries are scanned in stored order and the first match wins. Both bounds are inclusive
        // and compared in milliseconds. Example: entries Jan 1 with no expiry, then Mar 1 to Jun
        // 30, with date Apr 15: both match, so the Jan 1 entry's currency is used.
        member.getDynamicObjectCollection("currencychangerds").stream()
                .filter(r -> r.getDate("currencyeffdate") != null && r.getDynamicObject("currencyrds") != null
                        && r.getDate("currencyeffdate").getTime() <= date.getTime()
                        && (r.getDate("currencyexpdate") == null || r.getDate("currencyexpdate").getTime() >= date.getTime()))
                .findFirst().ifPresent(r -> {
                    DynamicObject currency = r.getDynamicObject("currencyrds");
                    // Sets both currency and currency.id, so readers of either key see the new
                    // currency.
                    org.set("currency", currency.getPkValue());
                    org.set("currency.id", currency.getPkValue());
                    org.set("currency.number", currency.getString("number"));
                    org.set("currency.name", currency.getString("name"));
                });
    }
}
