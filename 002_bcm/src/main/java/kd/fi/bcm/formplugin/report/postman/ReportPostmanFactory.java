package kd.fi.bcm.formplugin.report.postman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/** Makes the postman for a report list row or for a report given by its dimension members. */
public class ReportPostmanFactory {

    private ReportPostmanFactory() {
    }

    /** For a row of the report list (entity, template, scenario (the row's "scene"), year, period, currency, model). */
    public static AbstractReportPostman getReportPostman(boolean isSortByEntity, DynamicObject row) {
        if (isSortByEntity) {
            return new ReportPostmanByEntity(row.get("entity.id"), row.get("scene.id"), yearOf(row),
                    row.get("period.id"), row.get("currency.id"), row.get("model.id"));
        }
        return new ReportPostmanByTemplate(row.get("template.id"), row.get("scene.id"), yearOf(row),
                row.get("period.id"), row.get("currency.id"), row.get("model.id"));
    }

    /** The row's year: the report list keeps it as "fyear", other rows as "year". */
    private static Object yearOf(DynamicObject row) {
        return row.getDataEntityType().getProperties().containsKey("fyear.id") ? row.get("fyear.id") : row.get("year.id");
    }

    /**
     * For one report of a template and organisation, saved or not, from the keys "entity", "tem",
     * "scene", "fyear", "period", "currency" and "model".
     */
    public static AbstractReportPostman getReportPostmanNoReport(boolean isSortByEntity, Map<String, ?> param) {
        AbstractReportPostman postman;
        if (isSortByEntity) {
            postman = new ReportPostmanByEntity(param.get("entity"), param.get("scene"), param.get("fyear"),
                    param.get("period"), param.get("currency"), param.get("model"));
            postman.addPair(param.get("tem"), null);
        } else {
            postman = new ReportPostmanByTemplate(param.get("tem"), param.get("scene"), param.get("fyear"),
                    param.get("period"), param.get("currency"), param.get("model"));
            postman.addPair(param.get("entity"), null);
        }
        return postman;
    }
}
