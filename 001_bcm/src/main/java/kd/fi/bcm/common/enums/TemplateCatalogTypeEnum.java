package kd.fi.bcm.common.enums;

import java.util.Arrays;
import kd.bos.orm.query.QFilter;

/** Kinds of template catalogs, as stored in catalogtype. */
public enum TemplateCatalogTypeEnum {
    TEMPLATECATALOG('1'),
    WPCATALOG('2'),
    ADJCATALOG('3'),
    PAPERTEMPLATELOG('4');

    private final char type;

    TemplateCatalogTypeEnum(char type) {
        this.type = type;
    }

    public char getType() {
        return type;
    }

    /** Catalogs of report templates: of the template type, of type "0" or with no type (as GuidePageUtils reads them). */
    public static QFilter getTemplateCalcog() {
        return new QFilter("catalogtype", "in", Arrays.asList(String.valueOf(TEMPLATECATALOG.type), "0"))
                .or("catalogtype", "is null", null);
    }

    public static QFilter getNoTemplateCalcog() {
        return new QFilter("catalogtype", "not in", Arrays.asList(String.valueOf(TEMPLATECATALOG.type), "0"));
    }

    public static QFilter getPaperTemplateCatalogFilter() {
        return new QFilter("catalogtype", "=", String.valueOf(PAPERTEMPLATELOG.type));
    }
}
