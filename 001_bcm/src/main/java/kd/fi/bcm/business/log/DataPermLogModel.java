/*
 * Carries one data permission change as plain fields, each with a getter and setter, for writing a
 * log record. The class has no behaviour of its own. Every field starts null and keeps whatever
 * the caller sets, so a record is only as complete as the setters called before it is read.
 */
package kd.fi.bcm.business.log;

/**
 * One data permission change to log (bcm_datapermlog): model, dimension member, permission and range,
 * permission class and what it was distributed to, the operation, the user concerned and the application.
 */
public class DataPermLogModel {

    /**
     * A boxed id, so an unset model reads as null rather than zero.
     */
    private Long modelId;
    private String dimensionNumber;
    private String memberNumber;
    private String memberName;
    private String permission;
    /**
     * Kept as text, like the permission, so whatever code the caller uses is stored without
     * conversion.
     */
    private String range;
    private String permClassNumber;
    /**
     * Free text naming what the permission was distributed to, as the caller supplies it.
     */
    private String distributeObject;
    private String operation;
    /**
     * The user and application fields are independent strings; nothing here checks that a number
     * and a name belong together.
     */
    private String userNumber;
    private String userName;
    private String appNumber;

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public String getDimensionNumber() {
        return dimensionNumber;
    }

    public void setDimensionNumber(String dimensionNumber) {
        this.dimensionNumber = dimensionNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }

    public void setMemberNumber(String memberNumber) {
        this.memberNumber = memberNumber;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getPermClassNumber() {
        return permClassNumber;
    }

    public void setPermClassNumber(String permClassNumber) {
        this.permClassNumber = permClassNumber;
    }

    public String getDistributeObject() {
        return distributeObject;
    }

    public void setDistributeObject(String distributeObject) {
        this.distributeObject = distributeObject;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public void setAppNumber(String appNumber) {
        this.appNumber = appNumber;
    }
}
