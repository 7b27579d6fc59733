// Stand-in for the platform's BillOperationStatus: the state a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
