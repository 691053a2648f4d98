// Replacement for the SCM common library: the e-commerce platforms a mall can open, by their stored value.
package kd.scm.common.ecapi.enums;

public enum EcPlatformEnum {

    ECPLATFORM_SELF("1", "自营商城"),
    ECPLATFORM_JD("2", "京东"),
    ECPLATFORM_SUNING("3", "苏宁"),
    ECPLATFORM_ZKH("4", "震坤行"),
    ECPLATFORM_XFS("5", "鑫方盛");

    private final String val;
    private final String name;

    EcPlatformEnum(String val, String name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name;
    }

    /** The platform stored under this value, or null for an unknown value. */
    public static EcPlatformEnum fromVal(String val) {
        for (EcPlatformEnum e : values()) {
            if (e.val.equals(val)) {
                return e;
            }
        }
        return null;
    }
}
