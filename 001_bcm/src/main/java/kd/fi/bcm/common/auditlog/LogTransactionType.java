/*
 * Holds one audit-log transaction type as a plain serializable bean. The no-argument constructor
 * and setters let a bean mapper rebuild it, and the full constructor fills it in one step.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A kind of transaction the audit log shows: its key, its name and the forms it covers. */
public class LogTransactionType implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private String showName;
    /**
     * Starts empty, so a bean made by the no-argument constructor returns a list rather than null.
     */
    private List<String> metaEntities = new ArrayList<>();

    public LogTransactionType() {
    }

    public LogTransactionType(String key, String showName, List<String> metaEntities) {
        this.key = key;
        this.showName = showName;
        // Stores the caller's list itself, so later changes to that list show here.
        this.metaEntities = metaEntities;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public List<String> getMetaEntities() {
        return metaEntities;
    }

    public void setMetaEntities(List<String> metaEntities) {
        this.metaEntities = metaEntities;
    }
}
