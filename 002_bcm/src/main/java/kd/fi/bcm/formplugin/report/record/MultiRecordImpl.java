package kd.fi.bcm.formplugin.report.record;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.report.ReportType;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/** The report type of a report record, taken from the process member of the report's spread. */
public class MultiRecordImpl {
    private static final String CSTE = "CSTE";

    private MultiRecordImpl() {
    }

    /** CSTE reports are those whose process member is CSTE; all others are normal. */
    public static String getReportType(SpreadManager sm) {
        return CSTE.equals(SpreadMemUtil.getMemFromFilter(sm, DimTypesEnum.PROCESS.getNumber()))
                ? ReportType.CSTE.index : ReportType.NORMAL.index;
    }

    /** Matches the records of the report's type; records with an empty type count as normal. */
    public static QFilter getReportTypeFilter(SpreadManager sm) {
        String type = getReportType(sm);
        QFilter filter = new QFilter("reporttype", QCP.equals, type);
        return ReportType.NORMAL.index.equals(type) ? filter.or(new QFilter("reporttype", QCP.equals, "")) : filter;
    }
}
