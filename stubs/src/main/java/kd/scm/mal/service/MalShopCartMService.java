// Replacement for the mall app's services: MalShopCartMService, the current user's shopping cart (mal_shopcart rows).
package kd.scm.mal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A cart line: user, org, goods (id), goodsnumber, platform, qty; one line per user, goods and platform. */
public class MalShopCartMService {

    /** Adds each {goodsId, qty, goodsNumber, platform} to the cart; goods already there get the quantity added. */
    public List<DynamicObject> batchAddToCart(List<Map<String, Object>> lines) {
        RequestContext context = RequestContext.getOrCreate();
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> line : lines) {
            long goodsId = Long.parseLong(String.valueOf(line.get("goodsId")));
            String platform = line.get("platform") == null ? "" : String.valueOf(line.get("platform"));
            BigDecimal qty = DynamicObject.toBigDecimal(line.get("qty"));
            QFilter filter = new QFilter("user", "=", context.getCurrUserId()).and(new QFilter("goods", "=", goodsId))
                    .and(new QFilter("platform", "=", platform));
            DynamicObject cart = saved.stream().filter(c -> c.getLong("goods") == goodsId && c.getString("platform").equals(platform))
                    .findFirst().orElse(BusinessDataServiceHelper.loadSingle("mal_shopcart", "qty", filter.toArray()));
            if (cart == null) {
                cart = BusinessDataServiceHelper.newDynamicObject("mal_shopcart");
                cart.set("user", context.getCurrUserId());
                cart.set("org", context.getOrgId());
                cart.set("goods", goodsId);
                cart.set("goodsnumber", line.get("goodsNumber"));
                cart.set("platform", platform);
            }
            cart.set("qty", cart.getBigDecimal("qty").add(qty));
            if (!saved.contains(cart)) {
                saved.add(cart);
            }
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return saved;
    }
}
