// Replacement for the mall-core library: whether goods of the pool are in effect (effectstatus).
package kd.scm.malcore.enums;

public enum ProdEffectStatusEnum {

    INVALID("B");

    private final String val;

    ProdEffectStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
