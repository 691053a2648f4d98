/*
 * Loads goods rows for display from two sources, self-run goods in pmm_prodmanage and platform
 * goods in pbd_mallgoods, into one map keyed by goods id. Both public entry points funnel into
 * putGoods, which queries one entity and adds rows without replacing those already present.
 */
package kd.scm.pmm.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品取数工具：自营商品取自 pmm_prodmanage，电商平台商品取自 pbd_mallgoods
 */
public final class PmmGoodsUtil {

    /** 默认取数字段：平台、价格、图片、型号、供应商名称 */
    private static final String SELF_SELECTOR = "id,number,name,model,source platform,shopprice price,thumbnail picture,"
            + "supplier.name suppliername";

    /**
     * Platform goods have no supplier name column, and their price comes from the price entry, so
     * one goods can yield several rows.
     */
    private static final String MALL_SELECTOR = "id,number,name,model,source platform,priceinfo.price price,mainpic picture";

    private PmmGoodsUtil() {
    }

    /**
     * 按默认字段取商品，字段为 id、number、name、model、platform、price、picture、suppliername（仅自营）
     */
    public static Map<Long, DynamicObject> getGoodsDynMap(List<Long> selfGoodsIds, List<Long> ecGoodsIds) {
        // Uses the two default selectors above.
        return getGoodsDynMap(selfGoodsIds, ecGoodsIds, SELF_SELECTOR, MALL_SELECTOR);
    }

    /**
     * 按给定字段取商品，以商品id为键；某类商品的id或字段为空时不取该类商品。
     * 字段中须含 id；电商平台商品按价格分录查出多行时取第一行。
     */
    public static Map<Long, DynamicObject> getGoodsDynMap(List<Long> selfGoodsIds, List<Long> ecGoodsIds,
            String selfSelector, String mallSelector) {
        Map<Long, DynamicObject> goodsMap = new HashMap<>(16);
        // Self-run goods are added first, so when an id appears in both lists the pmm_prodmanage
        // row is kept.
        putGoods(goodsMap, "pmm_prodmanage", selfGoodsIds, selfSelector);
        putGoods(goodsMap, "pbd_mallgoods", ecGoodsIds, mallSelector);
        return goodsMap;
    }

    private static void putGoods(Map<Long, DynamicObject> goodsMap, String entityName, List<Long> goodsIds,
            String selector) {
        if (goodsIds == null || goodsIds.isEmpty() || StringUtils.isBlank(selector)) {
            return;
        }
        for (DynamicObject goods : QueryServiceHelper.query(entityName, selector,
                new QFilter("id", "in", goodsIds).toArray())) {
            // putIfAbsent keeps the first row per id; for example, three price rows for goods 8
            // leave only the first row the query returns.
            goodsMap.putIfAbsent(goods.getLong("id"), goods);
        }
    }
}
