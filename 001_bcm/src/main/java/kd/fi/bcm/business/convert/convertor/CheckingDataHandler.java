package kd.fi.bcm.business.convert.convertor;

import com.google.common.collect.HashMultimap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.ICheckContext;
import kd.fi.bcm.business.util.EntityVersioningUtil;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Helpers for converting reconciliation data: organizations are compared by their long numbers
 * (numbers from the root joined by '!'), and data is converted along the path to the common parent.
 */
public class CheckingDataHandler {
    private static final String SPLIT = "!";
    private static final String ORG = "bcm_entitymembertree";

    private CheckingDataHandler() {
    }

    /** Long number of the nearest common parent of two organizations: "R!A!B" and "R!A!C" give "R!A". */
    public static String getTheSameParentLongNum(String longNum1, String longNum2) {
        if (longNum1 == null || longNum2 == null) {
            return longNum1 == null ? longNum2 : longNum1;
        }
        String[] a = longNum1.split(SPLIT);
        String[] b = longNum2.split(SPLIT);
        int n = 0;
        while (n < a.length && n < b.length && a[n].equals(b[n])) {
            n++;
        }
        return String.join(SPLIT, Arrays.copyOfRange(a, 0, n));
    }

    /**
     * The conversion path from a parent down to an organization below it, numbers joined by '!':
     * parent "R!A" and org "R!A!B!C" give "A!B!C". An org not below the parent gives its own number.
     */
    public static String trans2CvtPath(String parentLongNum, String orgLongNum) {
        String[] org = orgLongNum.split(SPLIT);
        int start = parentLongNum == null || parentLongNum.isEmpty() ? org.length - 1 : parentLongNum.split(SPLIT).length - 1;
        if (start < 0 || start >= org.length || !(orgLongNum.equals(parentLongNum) || orgLongNum.startsWith(parentLongNum + SPLIT))) {
            start = org.length - 1;
        }
        return String.join(SPLIT, Arrays.copyOfRange(org, start, org.length));
    }

    /** Long numbers of the organizations with the given numbers; a shared org has several. */
    public static HashMultimap<String, String> queryEntiyLongNumber(Set<String> orgNumbers, ICheckContext ctx) {
        HashMultimap<String, String> result = HashMultimap.create();
        if (orgNumbers == null || orgNumbers.isEmpty()) {
            return result;
        }
        QFBuilder qf = new QFBuilder("model", "=", ctx.getModel().p1);
        qf.add("number", "in", orgNumbers);
        for (DynamicObject dy : QueryServiceHelper.query(ORG, "number,longnumber", qf.toArray())) {
            result.put(dy.getString("number"), dy.getString("longnumber"));
        }
        return result;
    }

    /** Currency number of each organization, by long number, as valid in the year and period. */
    public static Map<String, String> queryEntityCurrencyByLongNum(Collection<String> longNumbers, Long modelId, Long yearId, Long periodId) {
        Map<String, String> result = new HashMap<>(16);
        if (longNumbers == null || longNumbers.isEmpty()) {
            return result;
        }
        QFBuilder qf = new QFBuilder("model", "=", modelId);
        qf.add("longnumber", "in", longNumbers);
        DynamicObjectCollection orgs = QueryServiceHelper.query(ORG, "id,number,longnumber,parent,currency.number", qf.toArray());
        if (yearId != null && periodId != null) {
            EntityVersioningUtil.filterVersionOrgTree(orgs, modelId, yearId, periodId);
        }
        for (DynamicObject dy : orgs) {
            result.put(dy.getString("longnumber"), dy.getString("currency.number"));
        }
        return result;
    }
}
