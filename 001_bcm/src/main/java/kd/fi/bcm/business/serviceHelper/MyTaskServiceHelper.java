/*
 * Gives fixed select-field strings for task parameter queries: one with ids and numbers, one with
 * display names.
 */
package kd.fi.bcm.business.serviceHelper;

/**
 * Fields read from task parameters (bcm_taskparam).
 */
public class MyTaskServiceHelper {

    public static String getTaskParamSelector() {
        return "id,taskcatalog,tasktype,year.id,year.number,period.id,period.number,currency.id,currency.number";
    }

    public static String getTaskParamNameSelector() {
        return "id,year.name,period.name,currency.name";
    }
}
