package kd.fi.bcm.formplugin.report;

/** The multi-tab report page of a task: the kinds of components its tabs show. */
public class MultiTabReportProcess4TaskPlugin {

    public enum ComponentType {
        RICHTXT
    }
}
