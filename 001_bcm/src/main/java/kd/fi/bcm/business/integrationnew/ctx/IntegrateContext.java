/*
 * Holds the fixed coordinates of one run and, on first request, builds the scheme's mapping parts
 * (dimension items, dimension relation, combine and formula groups), each through a new
 * MappedModelBuilder and cached in its own field. Results, template ids and custom parameters are
 * mutable collections that callers fill during the run. The mapped org, year, period and currency
 * stay null until a caller sets them.
 */
package kd.fi.bcm.business.integrationnew.ctx;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.integrationnew.model.MappedModelBuilder;
import kd.fi.bcm.business.integrationnew.model.mapped.DimMappedRelation;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedDimItem;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedGroup;
import kd.fi.bcm.business.integrationnew.model.mapped.MappedRow;
import kd.fi.bcm.business.integrationnew.model.value.ValueList;
import kd.fi.bcm.business.util.TemplateUtils;
import kd.fi.bcm.common.Pair;

/**
 * The integration run context; the mapping model is built from the scheme on first use.
 */
public class IntegrateContext implements IIntegrateContext {

    private final Pair<Long, String> model;
    private final Pair<Long, String> schema;
    private final Pair<Long, String> currency;
    private final Pair<Long, String> fy;
    private final Pair<Long, String> period;
    private final Pair<Long, String> org;
    /**
     * Templates the caller restricted the run to; null when the six-argument constructor is used.
     */
    private final Set<Long> selectedTemplateIds;
    private Set<Long> allVersionTemplateIds;
    private final Map<String, Object> customParams = new HashMap<>(32);
    /**
     * LinkedHashMap keeps mapped rows in the order their values were first put.
     */
    private final Map<MappedRow, ValueList> result = new LinkedHashMap<>(64);
    /**
     * Filled by callers through getTemplateIds; nothing in this class adds to it.
     */
    private final Set<Long> templateIds = new HashSet<>(16);
    /**
     * dimItems and the three fields after it are null until their getter first runs. After that
     * the cached object is returned for the rest of the context's life.
     */
    private Map<Long, MappedDimItem> dimItems;
    private DimMappedRelation mappedRelation;
    private List<MappedGroup> combineMappedGroup;
    private List<MappedGroup> formulaMappedGroup;
    private Pair<Long, String> mapOrg;
    private Pair<Long, String> mapFy;
    private Pair<Long, String> mapPeriod;
    private Pair<Long, String> mapCurrency;

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> schema, Pair<Long, String> currency,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org) {
        // Passing null for the templates makes getAllVersionTemplateIds report the run as not
        // limited.
        this(model, schema, currency, fy, period, org, null);
    }

    public IntegrateContext(Pair<Long, String> model, Pair<Long, String> schema, Pair<Long, String> currency,
            Pair<Long, String> fy, Pair<Long, String> period, Pair<Long, String> org, Set<Long> templateIds) {
        this.model = model;
        this.schema = schema;
        this.currency = currency;
        this.fy = fy;
        this.period = period;
        this.org = org;
        this.selectedTemplateIds = templateIds;
    }

    @Override
    public Pair<Long, String> getModel() {
        return model;
    }

    @Override
    public Pair<Long, String> getSchema() {
        return schema;
    }

    @Override
    public Pair<Long, String> getCurrency() {
        return currency;
    }

    @Override
    public Pair<Long, String> getFy() {
        return fy;
    }

    @Override
    public Pair<Long, String> getPeriod() {
        return period;
    }

    @Override
    public Pair<Long, String> getOrg() {
        return org;
    }

    @Override
    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    @Override
    public void putCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @Override
    public MappedDimItem getMappedDimItemById(long id) {
        if (dimItems == null) {
            // The whole dimension model is built on the first lookup, so later calls are plain map
            // reads.
            dimItems = new MappedModelBuilder(this).buildMappedDimModel();
        }
        MappedDimItem item = dimItems.get(id);
        // An unknown id is never returned as null: the exception names the scheme number
        // (schema.p2) and the requested id.
        if (item == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("集成方案[%1$s]找不到维度[%2$s]。",
                    "IntegrateContext_0", "fi-bcm-business"), schema.p2, id));
        }
        return item;
    }

    @Override
    public DimMappedRelation getMappedRelation() {
        if (mappedRelation == null) {
            // Built by its own builder instance, separately from dimItems, so asking for both runs
            // two builds.
            mappedRelation = new MappedModelBuilder(this).buildDimMappedRelation();
        }
        return mappedRelation;
    }

    @Override
    public List<MappedGroup> getCombineMappedGroup() {
        if (combineMappedGroup == null) {
            combineMappedGroup = new MappedModelBuilder(this).buildCombineMappedGroup();
        }
        return combineMappedGroup;
    }

    @Override
    public List<MappedGroup> getFormulaMappedGroup() {
        if (formulaMappedGroup == null) {
            formulaMappedGroup = new MappedModelBuilder(this).buildFormulaMappedGroup();
        }
        return formulaMappedGroup;
    }

    @Override
    public Map<Long, DimMappedRelation.DimAndDefValRela> getTargetDefaultValsMap() {
        // Triggers the relation build if it hasn't run yet; the returned map is the relation's
        // own, not a copy.
        return getMappedRelation().getTargetDefaultVals();
    }

    @Override
    public Map<Long, DimMappedRelation.DimAndDefValRela> getSourceDefaultValsMap() {
        return getMappedRelation().getSourceDefaultVals();
    }

    @Override
    public Map<MappedRow, ValueList> getResult() {
        // Live map: callers add rows directly and see each other's entries.
        return result;
    }

    @Override
    public Set<Long> getTemplateIds() {
        return templateIds;
    }

    @Override
    public Set<Long> getAllVersionTemplateIds() {
        // An empty selection is treated like none, returning null rather than an empty set.
        if (selectedTemplateIds == null || selectedTemplateIds.isEmpty()) {
            return null;
        }
        if (allVersionTemplateIds == null) {
            // The expansion is computed once and copied into a HashSet, so later changes to the
            // selected set are not reflected.
            allVersionTemplateIds = new HashSet<>(TemplateUtils.getAllVersionTemplateIds(selectedTemplateIds));
        }
        return allVersionTemplateIds;
    }

    @Override
    public Pair<Long, String> getMapOrg() {
        return mapOrg;
    }

    @Override
    public void setMapOrg(Pair<Long, String> mapOrg) {
        this.mapOrg = mapOrg;
    }

    @Override
    public Pair<Long, String> getMapFy() {
        return mapFy;
    }

    @Override
    public void setMapFy(Pair<Long, String> mapFy) {
        this.mapFy = mapFy;
    }

    @Override
    public Pair<Long, String> getMapPeriod() {
        return mapPeriod;
    }

    @Override
    public void setMapPeriod(Pair<Long, String> mapPeriod) {
        this.mapPeriod = mapPeriod;
    }

    @Override
    public Pair<Long, String> getMapCurrency() {
        return mapCurrency;
    }

    @Override
    public void setMapCurrency(Pair<Long, String> mapCurrency) {
        this.mapCurrency = mapCurrency;
    }
}
