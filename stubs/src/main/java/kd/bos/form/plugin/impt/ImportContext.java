// Stand-in for the platform's ImportContext: an import's form, options, files, the bills read from each file and their logs.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;

public class ImportContext {
    private String appId;
    private String billFormId;
    private String logId;
    private final Map<String, Object> option = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Set<String> resolved = new LinkedHashSet<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public void addUrl(String url) {
        urls.add(url);
    }

    public void addBillData(String url, ImportBillData data) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.computeIfAbsent(url, k -> new ArrayList<>());
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }
}
