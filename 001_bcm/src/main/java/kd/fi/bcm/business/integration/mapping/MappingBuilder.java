/*
 * Builds and saves the preset mappings for one scheme in a single pass over a mapping property.
 * First each product may create its dimension records. The stored single mappings are then read so
 * that pairs already present are not repeated. Finally single, default and combination records are
 * built in that order and saved in one batch. The only state is the context, which is read and
 * never changed.
 */
package kd.fi.bcm.business.integration.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Creates the preset dimension mappings (bcm_isdimmap) of a scheme from its mapping property:
 * single mappings (type 1) from onemappings, source and target default mappings (types 3 and 2) from
 * the default rows and one combination mapping (type 4) from combinemappings. Rows of the property
 * name the model dimension first. Dimensions that cannot be found and single mappings that exist
 * already are skipped.
 */
public class MappingBuilder {
    /**
     * Entity of every mapping record built and queried here.
     */
    private static final String DIM_MAP = "bcm_isdimmap";

    /**
     * Supplies the scheme, both products, the optional property and the direction.
     */
    private final MappingContext context;

    private MappingBuilder(MappingContext context) {
        this.context = context;
    }

    /**
     * No caching: each call wraps the given context in a new builder.
     */
    public static MappingBuilder getInstance(MappingContext context) {
        return new MappingBuilder(context);
    }

    /**
     * Returns the records it saved, or an empty array without calling save when nothing was built.
     */
    public DynamicObject[] buildPreData() {
        DynamicObject scheme = context.getScheme();
        // A property set on the context wins; otherwise the factory picks one from the two
        // products.
        MappingProperty property = context.getProperty() != null ? context.getProperty()
                : MappingPropertyFactory.getInstance(context.getSource(), context.getTarget());
        IProduct source = context.getSource();
        IProduct target = context.getTarget();
        // Must run before any dimId lookup, since lookups for products other than the model filter
        // by scheme and find nothing until those records exist.
        source.preOutEntityData(scheme);
        target.preOutEntityData(scheme);
        // For row {"ChangeType","AccessType"}: with srcNg true the source is ChangeType and the
        // target AccessType; with false they swap.
        boolean srcNg = context.isSrcNg();

        // Keys look like "101->205" (source id, target id); the set also catches a pair repeated
        // within this run, since add returns false the second time.
        Set<String> existing = existingSingles(scheme);
        List<DynamicObject> maps = new ArrayList<>(8);
        // Pre-incremented below, so with getSeq() 0 the records get 1, 2, 3 and numbers such as
        // "1_1", "3_2".
        int seq = property.getSeq();
        for (String[] row : property.getOnemappings()) {
            String srcNum = srcNg ? row[0] : row[1];
            String tagNum = srcNg ? row[1] : row[0];
            Long srcId = dimId(source, scheme, srcNum);
            Long tagId = dimId(target, scheme, tagNum);
            // Skipping before ++seq means skipped rows leave no gap in the sequence.
            if (srcId == null || tagId == null || !existing.add(srcId + "->" + tagId)) {
                continue;
            }
            DynamicObject map = newMap(scheme, "1", ++seq, srcNum + "-" + tagNum);
            addSrc(map, source, srcId);
            addTag(map, target, tagId);
            maps.add(map);
        }
        // Default source rows always look up row[0] on the source product whatever the direction,
        // and use row[1] as the name when present.
        for (String[] row : property.getDefaultsrcmappings()) {
            Long srcId = dimId(source, scheme, row[0]);
            if (srcId != null) {
                DynamicObject map = newMap(scheme, "3", ++seq, row.length > 1 ? row[1] : row[0]);
                addSrc(map, source, srcId);
                maps.add(map);
            }
        }
        // Same shape for the target side, saved as type 2.
        for (String[] row : property.getDefaulttargetmappings()) {
            Long tagId = dimId(target, scheme, row[0]);
            if (tagId != null) {
                DynamicObject map = newMap(scheme, "2", ++seq, row.length > 1 ? row[1] : row[0]);
                addTag(map, target, tagId);
                maps.add(map);
            }
        }
        if (property.getCombinemappings().length > 0) {
            // Fixed sequence 100000, so its number is always "4_100000", whatever getSeq returns.
            DynamicObject map = newMap(scheme, "4", 100000, "combine");
            for (String[] row : property.getCombinemappings()) {
                Long srcId = dimId(source, scheme, srcNg ? row[0] : row[1]);
                Long tagId = dimId(target, scheme, srcNg ? row[1] : row[0]);
                // A dimension missing on one side is dropped while its partner is still added.
                if (srcId != null) {
                    addSrc(map, source, srcId);
                }
                if (tagId != null) {
                    addTag(map, target, tagId);
                }
            }
            // Kept only if both sides got at least one dimension. Unlike single mappings, it is
            // not compared with stored records.
            if (!map.getDynamicObjectCollection("isdimmapsrcentry").isEmpty()
                    && !map.getDynamicObjectCollection("isdimmaptargentry").isEmpty()) {
                maps.add(map);
            }
        }
        if (maps.isEmpty()) {
            return new DynamicObject[0];
        }
        DynamicObject[] toSave = maps.toArray(new DynamicObject[0]);
        // One save call for every record built.
        SaveServiceHelper.save(toSave);
        return toSave;
    }

    /**
     * Collects "source id->target id" keys from the scheme's stored type 1 mappings, using only
     * the first row of each side. It ignores records with an empty side or a null dimension.
     */
    private static Set<String> existingSingles(DynamicObject scheme) {
        Set<String> keys = new HashSet<>(16);
        for (DynamicObject map : MappingService.queryDimmapping(new QFilter("scheme", "=", scheme.getPkValue()).and("mappedtype", "=", "1").toArray())) {
            DynamicObjectCollection src = map.getDynamicObjectCollection("isdimmapsrcentry");
            DynamicObjectCollection tag = map.getDynamicObjectCollection("isdimmaptargentry");
            if (!src.isEmpty() && !tag.isEmpty() && src.get(0).getDynamicObject("srcdimension") != null
                    && tag.get(0).getDynamicObject("tagdimension") != null) {
                keys.add(src.get(0).getDynamicObject("srcdimension").getLong("id") + "->" + tag.get(0).getDynamicObject("tagdimension").getLong("id"));
            }
        }
        return keys;
    }

    /** Id of a product's dimension by number: a model dimension or a dimension record of the scheme. */
    private static Long dimId(IProduct product, DynamicObject scheme, String number) {
        // A null number yields null, which callers treat as a dimension that cannot be found.
        if (number == null) {
            return null;
        }
        QFilter filter = new QFilter("number", "=", number);
        // Model dimensions are scoped by the scheme's model, and a scheme without one filters on
        // 0; other products' dimensions are scoped by the scheme itself.
        if (product instanceof NGProduct) {
            DynamicObject model = scheme.getDynamicObject("model");
            filter.and("model", "=", model == null ? 0L : model.getPkValue());
        } else {
            filter.and("scheme", "=", scheme.getPkValue());
        }
        DynamicObject dim = QueryServiceHelper.queryOne(product.getDimEntity(), "id", filter.toArray());
        // queryOne returns a single match or null; only the id is read.
        return dim == null ? null : dim.getLong("id");
    }

    /**
     * Number is type plus sequence, e.g. type "3" and seq 2 give "3_2".
     */
    private static DynamicObject newMap(DynamicObject scheme, String mappedType, int seq, String name) {
        DynamicObject map = BusinessDataServiceHelper.newDynamicObject(DIM_MAP);
        map.set("scheme", scheme);
        map.set("mappedtype", mappedType);
        map.set("sequence", seq);
        map.set("number", mappedType + "_" + seq);
        map.set("name", name);
        return map;
    }

    private static void addSrc(DynamicObject map, IProduct product, Long dimId) {
        // Each call appends a row, which is how a combination mapping gathers several source
        // dimensions.
        DynamicObject row = map.getDynamicObjectCollection("isdimmapsrcentry").addNew();
        row.set("srcdimension", dimId);
        row.set("srcdimtype", product.getDimEntity());
        row.set("srcbyfrom", product.byFrom());
    }

    private static void addTag(DynamicObject map, IProduct product, Long dimId) {
        // Mirror of addSrc for the target entry.
        DynamicObject row = map.getDynamicObjectCollection("isdimmaptargentry").addNew();
        row.set("tagdimension", dimId);
        row.set("tagdimtype", product.getDimEntity());
        row.set("tagbyfrom", product.byFrom());
    }
}
