// Stand-in for the business platform: whether a bill opens to add, edit or view.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT
}
