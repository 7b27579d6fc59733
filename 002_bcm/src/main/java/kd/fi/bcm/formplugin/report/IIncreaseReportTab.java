package kd.fi.bcm.formplugin.report;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/** A page of report tabs that opens the reports a postman brings as further tabs. */
public interface IIncreaseReportTab {

    void increaseReportTab(AbstractReportPostman postman);
}
