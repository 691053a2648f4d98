/*
 * Holds constant names shared by the organisation purchase package code; the class cannot be
 * instantiated.
 */
package kd.scm.pmm.common.consts;

/**
 * 组织采购套餐的常量
 */
public final class PmmOrgPackageSelectionConstant {

    /** 操作参数：列表上勾选的套餐商品id，逗号分隔；加入购物车时只加这些商品 */
    public static final String SELECTED_GOODSIDS = "selectedGoodsIds";

    private PmmOrgPackageSelectionConstant() {
    }
}
