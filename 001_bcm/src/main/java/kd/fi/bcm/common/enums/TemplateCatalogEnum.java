package kd.fi.bcm.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/** Preset template catalogs. */
public enum TemplateCatalogEnum {
    ROOT("root", "root", "0", new MultiLangEnumBridge("全部", "TemplateCatalogEnum_0", "fi-bcm-common")),
    PRTADJUST("PRTADJUST", "root!PRTADJUST", "1", new MultiLangEnumBridge("调整模板", "TemplateCatalogEnum_1", "fi-bcm-common")),
    INVELIM("INVELIM", "root!INVELIM", "2", new MultiLangEnumBridge("投资抵销模板", "TemplateCatalogEnum_2", "fi-bcm-common")),
    MERGE_WP("MERGE_WP", "root!MERGE_WP", "3", new MultiLangEnumBridge("合并底稿", "TemplateCatalogEnum_3", "fi-bcm-common")),
    INNERTRADE("INNERTRADE", "root!INNERTRADE", "4", new MultiLangEnumBridge("内部交易模板", "TemplateCatalogEnum_4", "fi-bcm-common"));

    private final String number;
    private final String longnumber;
    private final String templatetype;
    private final MultiLangEnumBridge name;

    TemplateCatalogEnum(String number, String longnumber, String templatetype, MultiLangEnumBridge name) {
        this.number = number;
        this.longnumber = longnumber;
        this.templatetype = templatetype;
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

    public String getLocaleName() {
        return name.loadKDString();
    }

    /** The catalogs of paper templates. */
    public static List<TemplateCatalogEnum> getPaperCatalog() {
        return Arrays.asList(MERGE_WP, INNERTRADE);
    }

    /** Ids of the model's preset catalogs (all but the root). */
    public static Set<Long> getInnerTemplateCatalogIds(Object modelId) {
        List<String> numbers = new ArrayList<>();
        for (TemplateCatalogEnum e : values()) {
            if (e != ROOT) {
                numbers.add(e.number);
            }
        }
        Set<Long> ids = new HashSet<>();
        QueryServiceHelper.query("bcm_templatecatalog", "id", new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)),
                new QFilter("number", "in", numbers)}).forEach(d -> ids.add(d.getLong("id")));
        return ids;
    }
}
