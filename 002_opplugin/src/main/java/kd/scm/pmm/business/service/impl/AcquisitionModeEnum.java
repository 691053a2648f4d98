/*
 * The obtain service compares only against CUSTOM_SELECT; any other acquisition_mode value, null
 * included, runs the filter path.
 */
package kd.scm.pmm.business.service.impl;

/**
 * 商品获取方案的获取方式
 */
public enum AcquisitionModeEnum {

    /** 自定义选择：取方案分录中指定的商品 */
    CUSTOM_SELECT("1"),

    /** 自定义过滤：按方案的范围和过滤条件取商品 */
    CUSTOM_FILTER("2");

    private final String val;

    AcquisitionModeEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
