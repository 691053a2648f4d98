/*
 * Groups obtained goods into CategoryGoods for the mall main page. The private constructor leaves
 * the static helper as the only entry point.
 */
package kd.scm.pmm.business.model.mainpageconfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.scm.pmm.business.model.product.ProductObtainResult;

/**
 * 商城首页配置的取数辅助
 */
public final class MainPageConfig {

    private MainPageConfig() {
    }

    /**
     * 把获取到的商品按商品分类归集。分类按其第一个商品出现的先后排列，分类内保持获取顺序。
     *
     * @param productObtainResult 商品获取结果
     * @param groupByCategory true 时每个分类一组；false 时全部商品归为一组（分类id为0）
     */
    public static List<CategoryGoods> getCategoryGoods(ProductObtainResult productObtainResult, boolean groupByCategory) {
        Map<Long, CategoryGoods> categoryGoodsMap = new LinkedHashMap<>(16);
        for (Map<String, Object> goods : productObtainResult.getGoodsObjMap().values()) {
            Object classId = goods.get("classid");
            // A classid that is missing or not a Number falls into category 0, as do all goods
            // when groupByCategory is false. For example, classids 5L, 7 and 5L in turn give two
            // groups: category 5 with two goods, then category 7 with one.
            long categoryId = groupByCategory && classId instanceof Number ? ((Number) classId).longValue() : 0L;
            categoryGoodsMap.computeIfAbsent(categoryId, k -> new CategoryGoods()).getGoodsList().add(goods);
        }
        // The LinkedHashMap keeps groups in first-seen order. An empty goods map yields an empty
        // list.
        return new ArrayList<>(categoryGoodsMap.values());
    }
}
