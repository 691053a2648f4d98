package kd.scm.pmm.business.service;

import java.util.List;

import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;

/**
 * 商品库存服务（库存账 pmm_inventory）
 */
public interface GoodsInventoryService {

    /**
     * 查询每个商品的实时库存：有库存账的商品给出现有量和锁定量；没有库存账的商品视为无限库存。
     */
    List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skuList);

    /**
     * 按库存调整单把商品现有量改为调整后的数量，可用量随之重算；没有库存账的商品新建库存账。
     */
    void modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam);
}
