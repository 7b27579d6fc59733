package kd.fi.bcm.business.integration.mapping;

import java.util.HashMap;
import java.util.Map;

/** The strategy of a mapped type; types 1 to 4 share their instances, an unknown type edits like a single mapping. */
public class DimMappingTypeStrategyFactory {
    private static final Map<String, DimMappingTypeStrategy> STRATEGIES = new HashMap<>(8);

    static {
        for (String type : new String[]{"1", "2", "3", "4"}) {
            STRATEGIES.put(type, new DimMappingTypeStrategy(type));
        }
    }

    private DimMappingTypeStrategyFactory() {
    }

    public static DimMappingTypeStrategy getInstance(String mappedType) {
        return STRATEGIES.getOrDefault(mappedType == null ? "1" : mappedType, STRATEGIES.get("1"));
    }
}
