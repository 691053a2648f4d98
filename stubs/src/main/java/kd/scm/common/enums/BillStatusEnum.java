// Replacement for the SCM common library: the status of a bill (billstatus/status field values).
package kd.scm.common.enums;

public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C"),
    CLOSED("D"),
    CANCELED("E");

    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
