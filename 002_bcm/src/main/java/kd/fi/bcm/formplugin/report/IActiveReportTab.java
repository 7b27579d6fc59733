package kd.fi.bcm.formplugin.report;

/** A page of report tabs that brings one of its tabs to the front. */
public interface IActiveReportTab {

    void activeReportTab(String tab);
}
