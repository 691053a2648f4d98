/*
 * Gives each floor display style a string identifier, read with getVal. The five constants differ
 * only in that value.
 */
package kd.scm.pmm.business.model.mainpageconfig;

/**
 * 楼层展示方式。取值即楼层编辑界面上对应样式图片控件的标识。
 */
public enum ComponentType {

    GOODS_LIST_ONE("GoodsListOne"),

    GOODS_LIST_TWO("GoodsListTwo"),

    GOODS_LIST_THREE("GoodsListThree"),

    GOODS_LIST_FOUR("GoodsListFour"),

    GOODS_LIST_FIVE("GoodsListFive");

    private final String val;

    ComponentType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
