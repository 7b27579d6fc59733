package kd.fi.bcm.formplugin;

/**
 * A plug-in that writes operation logs: the business entity and app the log is filed under, and
 * how a log entry is written.
 */
public interface IOperationLog {

    String getBizEntityNumber();

    String getBizAppId();

    void writeLog(String opName, String opDescriotion);
}
