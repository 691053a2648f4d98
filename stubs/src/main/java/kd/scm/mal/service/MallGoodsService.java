// Replacement for the mall app's services: MallGoodsService, copying e-commerce goods into goods management.
package kd.scm.mal.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.MalOrderUtil;

/**
 * Each e-commerce goods (pmm_mallgoods) is kept in goods management (pmm_prodmanage) under the same id: number,
 * name, barcode, model, thumbnail and source as they are, unitid as unit, group as category, priceinfo.price as
 * taxprice and price, priceinfo.mallprice as shopprice, the platform's supplier as supplier, audited and enabled.
 */
public class MallGoodsService {

    public void syncEcGoodsToGoodsManage(Set<Long> goodsIds) {
        sync(goodsIds);
    }

    /** Syncs the goods and returns those that were not yet in goods management. */
    public DynamicObject[] syncEcGoodsToGoodsManageWithResult(Set<Long> goodsIds) {
        return sync(goodsIds).toArray(new DynamicObject[0]);
    }

    private List<DynamicObject> sync(Set<Long> goodsIds) {
        List<DynamicObject> saved = new ArrayList<>();
        List<DynamicObject> added = new ArrayList<>();
        for (Long id : goodsIds) {
            DynamicObject ecGoods = BusinessDataServiceHelper.loadSingle(id, "pmm_mallgoods");
            if (ecGoods == null) {
                continue;
            }
            DynamicObject prod = BusinessDataServiceHelper.loadSingle(id, "pmm_prodmanage");
            if (prod == null) {
                prod = BusinessDataServiceHelper.newDynamicObject("pmm_prodmanage");
                prod.set("id", id);
                added.add(prod);
            }
            for (String field : new String[] {"number", "name", "barcode", "model", "thumbnail", "source"}) {
                prod.set(field, ecGoods.get(field));
            }
            prod.set("unit", ecGoods.get("unitid"));
            prod.set("category", ecGoods.get("group"));
            prod.set("taxprice", ecGoods.get("priceinfo.price"));
            prod.set("price", ecGoods.get("priceinfo.price"));
            prod.set("shopprice", ecGoods.get("priceinfo.mallprice"));
            long supplierId = MalOrderUtil.getEcSupplierId(ecGoods.getString("source"));
            prod.set("supplier", supplierId == 0L ? null : BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier"));
            prod.set("status", "C");
            prod.set("enable", "1");
            saved.add(prod);
        }
        SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        return added;
    }
}
