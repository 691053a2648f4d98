/*
 * Holds one category's goods as field maps. The list is created once and never replaced, and
 * callers fill it through the live list that the getter returns.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 一个商品分类及其下的商品，商品信息同 ProductObtainResult 中的商品信息
 */
public class CategoryGoods {

    private final List<Map<String, Object>> goodsList = new ArrayList<>(16);

    public List<Map<String, Object>> getGoodsList() {
        return goodsList;
    }
}
