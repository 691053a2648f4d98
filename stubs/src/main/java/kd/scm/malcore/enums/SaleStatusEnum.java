// Replacement for the mall-core library: who may buy goods of the pool (salestatus).
package kd.scm.malcore.enums;

public enum SaleStatusEnum {

    SALE("A"),
    UNSALE("B"),
    PARTSALE("C"),
    HIDE("D");

    private final String val;

    SaleStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
