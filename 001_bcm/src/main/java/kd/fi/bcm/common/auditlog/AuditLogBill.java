/*
 * Holds one audited change of a cube cell as a plain serializable bean. It records the event and
 * trace ids; the user, client IP, operation type, transaction type and time; one member object for
 * each dimension of the cell; and the old and new values. It does no checking or conversion: every
 * setter stores its argument as given, and every getter returns the stored reference. Any field
 * left unset reads as null.
 */
package kd.fi.bcm.common.auditlog;

import java.io.Serializable;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/** One audited data change: who, when, where (the members of each dimension) and the values. */
public class AuditLogBill implements Serializable {
    /**
     * Fixed at 1, so serialized bills stay readable across compatible changes to the class instead
     * of depending on a computed version id.
     */
    private static final long serialVersionUID = 1L;
    /**
     * eventId and traceId are plain strings with no format checked. The bill generates neither, so
     * callers must set them.
     */
    private String eventId;
    /**
     * Typed Object, so whatever id type the caller passes is kept as it is, with no conversion to
     * Long.
     */
    private Object dataDocId;
    private String traceId;
    /**
     * The operating user is held as a whole object rather than an id, so the log can show only
     * those of its fields that the caller loaded.
     */
    private DynamicObject userDy;
    /**
     * The client address is kept as plain text; no format is checked here.
     */
    private String ip;
    private String operateType;
    private String transactionType;
    /**
     * The Date is stored as passed, not copied, so a later change to the same Date object also
     * changes this bill's time.
     */
    private Date operateTime;
    /**
     * Each dimension member of the changed cell is held as its own object, from entity through my
     * company. Each is null until its setter is called.
     */
    private DynamicObject entityDy;
    private DynamicObject accountDy;
    private DynamicObject scenarioDy;
    private DynamicObject yearDy;
    private DynamicObject periodDy;
    private DynamicObject processDy;
    private DynamicObject currencyDy;
    private DynamicObject auditTrailDy;
    private DynamicObject changeTypeDy;
    private DynamicObject internalCompanyDy;
    private DynamicObject dataSortDy;
    private DynamicObject multiGAAPDy;
    private DynamicObject myCompanyDy;
    /**
     * Six more member objects, up to c6Dy, each set and read like the dimension members above.
     */
    private DynamicObject c1Dy;
    private DynamicObject c2Dy;
    private DynamicObject c3Dy;
    private DynamicObject c4Dy;
    private DynamicObject c5Dy;
    private DynamicObject c6Dy;
    /**
     * Old and new cell values are kept as text, so numeric and text cells share one shape. Any
     * number formatting is done by the caller before setting.
     */
    private String oldValue;
    private String newValue;
    /**
     * Typed Object, so any value the caller sets is kept as given.
     */
    private Object typeChange;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public void setDataDocId(Object dataDocId) {
        this.dataDocId = dataDocId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public DynamicObject getUserDy() {
        return userDy;
    }

    public void setUserDy(DynamicObject userDy) {
        this.userDy = userDy;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public DynamicObject getEntityDy() {
        return entityDy;
    }

    public void setEntityDy(DynamicObject entityDy) {
        this.entityDy = entityDy;
    }

    public DynamicObject getAccountDy() {
        return accountDy;
    }

    public void setAccountDy(DynamicObject accountDy) {
        this.accountDy = accountDy;
    }

    public DynamicObject getScenarioDy() {
        return scenarioDy;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public DynamicObject getYearDy() {
        return yearDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public DynamicObject getPeriodDy() {
        return periodDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public DynamicObject getProcessDy() {
        return processDy;
    }

    public void setProcessDy(DynamicObject processDy) {
        this.processDy = processDy;
    }

    public DynamicObject getCurrencyDy() {
        return currencyDy;
    }

    public void setCurrencyDy(DynamicObject currencyDy) {
        this.currencyDy = currencyDy;
    }

    public DynamicObject getAuditTrailDy() {
        return auditTrailDy;
    }

    public void setAuditTrailDy(DynamicObject auditTrailDy) {
        this.auditTrailDy = auditTrailDy;
    }

    public DynamicObject getChangeTypeDy() {
        return changeTypeDy;
    }

    public void setChangeTypeDy(DynamicObject changeTypeDy) {
        this.changeTypeDy = changeTypeDy;
    }

    public DynamicObject getInternalCompanyDy() {
        return internalCompanyDy;
    }

    public void setInternalCompanyDy(DynamicObject internalCompanyDy) {
        this.internalCompanyDy = internalCompanyDy;
    }

    public DynamicObject getDataSortDy() {
        return dataSortDy;
    }

    public void setDataSortDy(DynamicObject dataSortDy) {
        this.dataSortDy = dataSortDy;
    }

    public DynamicObject getMultiGAAPDy() {
        return multiGAAPDy;
    }

    public void setMultiGAAPDy(DynamicObject multiGAAPDy) {
        this.multiGAAPDy = multiGAAPDy;
    }

    public DynamicObject getMyCompanyDy() {
        return myCompanyDy;
    }

    public void setMyCompanyDy(DynamicObject myCompanyDy) {
        this.myCompanyDy = myCompanyDy;
    }

    public DynamicObject getC1Dy() {
        return c1Dy;
    }

    public void setC1Dy(DynamicObject c1Dy) {
        this.c1Dy = c1Dy;
    }

    public DynamicObject getC2Dy() {
        return c2Dy;
    }

    public void setC2Dy(DynamicObject c2Dy) {
        this.c2Dy = c2Dy;
    }

    public DynamicObject getC3Dy() {
        return c3Dy;
    }

    public void setC3Dy(DynamicObject c3Dy) {
        this.c3Dy = c3Dy;
    }

    public DynamicObject getC4Dy() {
        return c4Dy;
    }

    public void setC4Dy(DynamicObject c4Dy) {
        this.c4Dy = c4Dy;
    }

    public DynamicObject getC5Dy() {
        return c5Dy;
    }

    public void setC5Dy(DynamicObject c5Dy) {
        this.c5Dy = c5Dy;
    }

    public DynamicObject getC6Dy() {
        return c6Dy;
    }

    public void setC6Dy(DynamicObject c6Dy) {
        this.c6Dy = c6Dy;
    }

    public String getOldValue() {
        return oldValue;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setTypeChange(Object typeChange) {
        this.typeChange = typeChange;
    }
}
