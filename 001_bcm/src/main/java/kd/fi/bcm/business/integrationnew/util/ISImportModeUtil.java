package kd.fi.bcm.business.integrationnew.util;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * The import mode of an integration scheme (bcm_isimportmode): merge, or replace the data of the
 * dimension the target lacks, which is filled with the scheme's target default members.
 */
public class ISImportModeUtil {

    private ISImportModeUtil() {
    }

    /** The scheme's import mode code; merge import when none is set. */
    public static String getImportModeByScheme(Long schemeId) {
        DynamicObject mode = QueryServiceHelper.queryOne("bcm_isimportmode", "importmode",
                new QFilter("scheme", "=", schemeId).toArray());
        return mode == null || mode.getString("importmode") == null ? ISImpModeEnum.MERGEIMPORT.getCode()
                : mode.getString("importmode");
    }

    /** For replace import: "dimension|member;member;" of the lacking dimension, else empty. */
    public static String getImportModeDimMem(Long schemeId) {
        Map<Pair<String, String>, Set<Pair<String, String>>> lack = getTarLackDimMember(schemeId);
        if (lack == null || lack.isEmpty()) {
            return "";
        }
        Map.Entry<Pair<String, String>, Set<Pair<String, String>>> first = lack.entrySet().iterator().next();
        return first.getKey().p1 + "|" + first.getValue().stream().map(p -> p.p1).collect(Collectors.joining(";")) + ";";
    }

    /**
     * For a replace-import scheme: the lacking dimension (number, name) to its target default
     * members (number, name); null when the scheme merges.
     */
    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(Long schemeId) {
        DynamicObject mode = QueryServiceHelper.queryOne("bcm_isimportmode", "importmode,dimension.number,dimension.name",
                new QFilter("scheme", "=", schemeId).and("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode()).toArray());
        if (mode == null) {
            return null;
        }
        String dimNumber = mode.getString("dimension.number");
        DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_isdimmap",
                "isdimmaptargentry,isdimmaptargentry.tagdimension,isdimmaptargdefval,isdimmaptargdefval.targetmemnum,isdimmaptargdefval.tagmemb",
                new QFilter("scheme", "=", schemeId).and("mappedtype", "=", "2").toArray());
        Map<Pair<String, String>, Set<Pair<String, String>>> result = new LinkedHashMap<>(2);
        Set<Pair<String, String>> members = new LinkedHashSet<>();
        getTarLackDimDefEntry(maps, dimNumber).ifPresent(entry -> {
            for (DynamicObject def : entry.getDynamicObjectCollection("isdimmaptargdefval")) {
                DynamicObject memb = def.getDynamicObject("tagmemb");
                members.add(Pair.onePair(def.getString("targetmemnum"), memb == null ? def.getString("targetmemnum") : memb.getString("name")));
            }
        });
        result.put(Pair.onePair(dimNumber, mode.getString("dimension.name")), members);
        return result;
    }

    /** The target default entry of the dimension among the default-value mappings. */
    public static Optional<DynamicObject> getTarLackDimDefEntry(DynamicObject[] tarLackDimMaps, String dimensionNum) {
        return Arrays.stream(tarLackDimMaps)
                .flatMap(map -> map.getDynamicObjectCollection("isdimmaptargentry").stream())
                .filter(entry -> dimensionNum != null && dimensionNum.equals(entry.getString("tagdimension.number")))
                .findFirst();
    }
}
