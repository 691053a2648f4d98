// Replacement for the mall app's services: MalPlaceOrderMService, checking goods before an order is placed.
package kd.scm.mal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * Self-run goods (platform "1" or none) are read from pmm_prodmanage, others from pmm_mallgoods. A goods must be
 * stored and enabled and its quantity above 0; the goods of one order may come from at most maxSupplierCount
 * suppliers (the supplier of e-commerce goods is their platform). Stock is not checked here.
 */
public class MalPlaceOrderMService {

    /** {"errorInfos": [message, ...]}, empty when every goods may be ordered. */
    public Map<String, Object> validateGoods(List<Map<String, Object>> goodsLines, long orgId, Map<Object, Object> option) {
        List<String> errors = new ArrayList<>();
        Set<String> suppliers = new HashSet<>();
        for (Map<String, Object> line : goodsLines) {
            String platform = line.get("platform") == null ? "" : String.valueOf(line.get("platform"));
            boolean self = platform.isEmpty() || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform);
            DynamicObject goods = BusinessDataServiceHelper.loadSingle(line.get("goodsId"), self ? "pmm_prodmanage" : "pmm_mallgoods");
            Object number = line.get("number");
            if (goods == null) {
                errors.add(String.format("商品%s不存在。", number));
                continue;
            }
            if (!goods.getBoolean("enable")) {
                errors.add(String.format("商品%s已禁用。", number));
            }
            if (DynamicObject.toBigDecimal(line.get("qty")).signum() <= 0) {
                errors.add(String.format("商品%s的数量必须大于0。", number));
            }
            suppliers.add(self ? "supplier:" + goods.getLong("supplier") : "platform:" + platform);
        }
        Object max = option == null ? null : option.get("maxSupplierCount");
        if (max != null && suppliers.size() > Integer.parseInt(String.valueOf(max))) {
            errors.add(String.format("一次下单的商品最多来自%s个供应商。", max));
        }
        Map<String, Object> result = new HashMap<>();
        result.put("errorInfos", errors);
        return result;
    }
}
