// Replacement for the mall-core library: the listing status of goods in the mall (mallstatus).
package kd.scm.malcore.enums;

public enum MallStatusEnum {

    /** Waiting to be listed. */
    UNSOLD("A"),
    /** On sale. */
    SOLD("B"),
    /** Taken off sale. */
    SOLDOUT("C");

    private final String val;

    MallStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
