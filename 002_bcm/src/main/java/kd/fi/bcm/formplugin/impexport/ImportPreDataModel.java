/*
 * Caches the base data that an import looks up, so each import row resolves numbers without
 * querying again. Entries are grouped under an entity|field key and map each number to its id and
 * dimension object. Dimension objects are loaded once for each id and then shared. Organisations
 * are stored under one fixed key by long number, and each organisation's currency is kept in a
 * separate map.
 */
package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.Pair;

/**
 * The base data an import refers to, loaded in advance: per entity and field, number -> (id, dimension);
 * organisations by long number, and each organisation's default currency member.
 */
public class ImportPreDataModel {
    /**
     * This is the one shared pair returned for every missing number, with id 0 and no dimension.
     */
    public static final Pair<Long, DynamicObject> EMPTY_BASEDATA = Pair.onePair(0L, null);
    private static final String ORG = "bcm_entitymembertree";

    private final Long model;
    /**
     * Keys are joined as entity + "|" + field; for example, put("e","f","001",5L,9L) stores "001"
     * -> (5, dimension 9) under "e|f".
     */
    private final Map<String, Map<String, Pair<Long, DynamicObject>>> data = new HashMap<>(16);
    private final Map<String, DynamicObject> orgCurrency = new HashMap<>(16);
    private final Map<Long, DynamicObject> dimensions = new HashMap<>(16);

    public ImportPreDataModel(Long model) {
        this.model = model;
    }

    public Long getModel() {
        return model;
    }

    public void put(String entity, String field, String number, Long id, Long dimId) {
        // A later put with the same entity, field and number replaces the earlier pair, and the
        // inner map keeps numbers in the order they were first put.
        data.computeIfAbsent(entity + "|" + field, k -> new LinkedHashMap<>(16)).put(number, Pair.onePair(id, getDimension(dimId)));
    }

    /** An organisation by its long number (root!...!org). */
    public void putOrg(String longNumber, Long id, Long dimId) {
        // Uses ORG as both entity and field, so organisations sit under the key
        // "bcm_entitymembertree|bcm_entitymembertree".
        put(ORG, ORG, longNumber, id, dimId);
    }

    public Pair<Long, DynamicObject> get(String entity, String field, String number) {
        Pair<Long, DynamicObject> found = rowNumberAndId(entity, field).get(number);
        // The result is never null; a number that was never put returns EMPTY_BASEDATA.
        return found == null ? EMPTY_BASEDATA : found;
    }

    public Map<String, Pair<Long, DynamicObject>> rowNumberAndId(String entity, String field) {
        Map<String, Pair<Long, DynamicObject>> row = data.get(entity + "|" + field);
        // For a known key this returns the live inner map, but for an unknown key it returns a new
        // empty map, so anything put into that map is not kept.
        return row == null ? new LinkedHashMap<>(0) : row;
    }

    public DynamicObject getOrgCurrency(String orgNumber) {
        return orgCurrency.get(orgNumber);
    }

    public void addOrgCurrency(String orgNumber, DynamicObject currency) {
        orgCurrency.put(orgNumber, currency);
    }

    private DynamicObject getDimension(Long dimId) {
        // A null or 0 dimension id gives null without any load.
        if (dimId == null || dimId == 0L) {
            return null;
        }
        // computeIfAbsent stores nothing when the load returns null, so a missing dimension is
        // looked up again on its next use.
        return dimensions.computeIfAbsent(dimId, id -> BusinessDataServiceHelper.loadSingleFromCache(id, "bcm_dimension"));
    }
}
