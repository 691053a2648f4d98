/*
 * Callers fill the map returned by getGoodsObjMap directly, and getSize counts distinct goods ids,
 * which the obtain service checks against the limit.
 */
package kd.scm.pmm.business.model.product;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 商品获取结果：按获取顺序排列的商品信息，以商品id为键。
 * 每个商品信息含 goodsid、name、number、source（平台）、source_name、suppliername、unitname、
 * thumbnail、price、classid、classname。
 */
public class ProductObtainResult {

    private final Map<Long, Map<String, Object>> goodsObjMap = new LinkedHashMap<>(16);

    public Map<Long, Map<String, Object>> getGoodsObjMap() {
        return goodsObjMap;
    }

    /**
     * 获取到的商品数量
     */
    public int getSize() {
        return goodsObjMap.size();
    }
}
