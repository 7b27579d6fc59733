/*
 * Describes the preset template catalogs. Each one carries its number, a dotted long number that
 * places it under root, the template type of its templates, its parent's number and a catalog type
 * char matching TemplateCatalogTypeEnum. getPaperCatalog picks the paper catalogs, and
 * getInnerTemplateCatalogIds queries the catalogs of a model that sit at or under the internal
 * trade long number.
 */
package kd.fi.bcm.common.enums;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/** Preset template catalogs: number, long number ("." separated), the template type of their templates, parent and catalog type. */
public enum TemplateCatalogEnum {
    /**
     * Each long number is the parent's long number plus "." and the catalog's number, for example
     * "root.INVELIM"; ROOT stands alone with parent "0".
     */
    ROOT("root", "root", "0", "0", '4', new MultiLangEnumBridge("全部", "TemplateCatalogEnum_0", "fi-bcm-common")),
    PRTADJUST("PRTADJUST", "root.PRTADJUST", "1", "root", '3', new MultiLangEnumBridge("调整模板", "TemplateCatalogEnum_1", "fi-bcm-common")),
    INVELIM("INVELIM", "root.INVELIM", "2", "root", '4', new MultiLangEnumBridge("投资抵销模板", "TemplateCatalogEnum_2", "fi-bcm-common")),
    MERGE_WP("MERGE_WP", "root.MERGE_WP", "3", "root", '2', new MultiLangEnumBridge("合并底稿", "TemplateCatalogEnum_3", "fi-bcm-common")),
    INNERTRADE("INNERTRADE", "root.INNERTRADE", "4", "root", '4', new MultiLangEnumBridge("内部交易模板", "TemplateCatalogEnum_4", "fi-bcm-common"));

    private final String number;
    private final String longnumber;
    private final String templatetype;
    private final String parent;
    private final char type;
    private final MultiLangEnumBridge name;

    TemplateCatalogEnum(String number, String longnumber, String templatetype, String parent, char type, MultiLangEnumBridge name) {
        this.number = number;
        this.longnumber = longnumber;
        this.templatetype = templatetype;
        this.parent = parent;
        this.type = type;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongnumber() {
        return longnumber;
    }

    public String getTemplatetype() {
        return templatetype;
    }

    public String getParent() {
        return parent;
    }

    public char getType() {
        return type;
    }

    public String getLocaleName() {
        return name.loadKDString();
    }

    /** The catalog's name in the default language. */
    public String getName() {
        // Unlike getLocaleName, this loads no translation and returns the raw description given to
        // the bridge.
        return name.getDescription();
    }

    public String getResourceId() {
        return name.getResourceID();
    }

    /** The preset catalogs of paper templates. */
    public static List<TemplateCatalogEnum> getPaperCatalog() {
        // Arrays.asList returns a fixed-size list, so adding to the result throws
        // UnsupportedOperationException.
        return Arrays.asList(INVELIM, INNERTRADE);
    }

    /** Ids of the model's paper template catalogs of internal trade (the preset one and those below it). */
    public static Set<Long> getInnerTemplateCatalogIds(Object modelId) {
        // Matches the preset long number itself or anything starting with "root.INNERTRADE.", so
        // sub-catalogs count but a sibling such as "root.INNERTRADEX" does not.
        QFilter catalogs = new QFilter("longnumber", "=", INNERTRADE.longnumber).or("longnumber", "like", INNERTRADE.longnumber + ".%");
        Set<Long> ids = new HashSet<>();
        // Converts the model id with LongUtil.toLong before filtering, then collects one id per
        // matching row; the set drops duplicates and is empty when nothing matches.
        QueryServiceHelper.query("bcm_papertemplatecatalog", "id", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                catalogs}).forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }
}
