/*
 * Reads and rewrites per-goods inventory rows. Both methods first batch-load rows through
 * loadInventoryMap keyed by goods id. The query returns one entry per distinct goods and treats a
 * missing row as unlimited stock; the modify path overwrites on-hand quantity, recomputes
 * available quantity from the locked quantity, creates missing rows, and saves everything in one
 * call.
 */
package kd.scm.pmm.business.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.common.util.PmmServiceUtil;

/**
 * 商品库存服务：库存账 pmm_inventory 每个商品一行，qty 现有量，lockedqty 锁定量，availableqty 可用量。
 */
public class GoodsInventoryServiceImpl implements GoodsInventoryService {

    private static final String PMM_INVENTORY = "pmm_inventory";

    @Override
    public List<GoodsInventory> queryGoodsInventory(List<GoodsInventoryHandleSku> skuList) {
        // Ids are collected in input order, duplicates included; the loop below walks a
        // LinkedHashSet of them, so ids 5, 7, 5 give two results, for 5 and then 7.
        List<Long> goodsIds = new ArrayList<>(skuList.size());
        for (GoodsInventoryHandleSku sku : skuList) {
            goodsIds.add(sku.getGoodsId());
        }
        Map<Long, DynamicObject> inventoryMap = loadInventoryMap(goodsIds);
        List<GoodsInventory> goodsInventories = new ArrayList<>(skuList.size());
        for (Long goodsId : new LinkedHashSet<>(goodsIds)) {
            DynamicObject inventory = inventoryMap.get(goodsId);
            GoodsInventory goodsInventory = new GoodsInventory();
            goodsInventory.setGoodsId(goodsId);
            // 没有库存账的商品不限库存，现有量和锁定量都记为0
            goodsInventory.setUnlimited(inventory == null);
            goodsInventory.setCurrentQty(inventory == null ? BigDecimal.ZERO : inventory.getBigDecimal("qty"));
            goodsInventory.setLockedQty(inventory == null ? BigDecimal.ZERO : inventory.getBigDecimal("lockedqty"));
            goodsInventories.add(goodsInventory);
        }
        return goodsInventories;
    }

    @Override
    public void modifyGoodsCurrentInventoryQty(GoodsInventoryHandleParam goodsInventoryHandleParam) {
        // 同一商品出现多次时以最后一行为准
        Map<Long, GoodsInventoryHandleSku> goodsIdAndSkuMap = new LinkedHashMap<>(16);
        for (GoodsInventoryHandleOrder order : goodsInventoryHandleParam.getGoodsInventoryHandleOrderList()) {
            for (GoodsInventoryHandleSku sku : order.getSkuList()) {
                goodsIdAndSkuMap.put(sku.getGoodsId(), sku);
            }
        }
        // With nothing to adjust there is no query and no save call.
        if (goodsIdAndSkuMap.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> inventoryMap = loadInventoryMap(new ArrayList<>(goodsIdAndSkuMap.keySet()));
        List<DynamicObject> inventories = new ArrayList<>(goodsIdAndSkuMap.size());
        for (Map.Entry<Long, GoodsInventoryHandleSku> entry : goodsIdAndSkuMap.entrySet()) {
            GoodsInventoryHandleSku sku = entry.getValue();
            DynamicObject inventory = inventoryMap.get(entry.getKey());
            // A goods with no row gets a new one built from the SKU: goods loaded from
            // pmm_prodmanage, unit, class, supplier and partner set as references, and locked
            // quantity set to zero so available quantity equals the new quantity.
            if (inventory == null) {
                inventory = BusinessDataServiceHelper.newDynamicObject(PMM_INVENTORY);
                inventory.set("goods", BusinessDataServiceHelper.loadSingle(sku.getGoodsId(), "pmm_prodmanage"));
                inventory.set("unit", PmmServiceUtil.ref("bd_measureunits", sku.getUnit()));
                inventory.set("goodsclass", PmmServiceUtil.ref("mdr_goodsclass", sku.getCategory()));
                inventory.set("supplier", PmmServiceUtil.ref("bd_supplier", sku.getSupplier()));
                inventory.set("bizpartner", PmmServiceUtil.ref("bd_bizpartner", sku.getBizpartner()));
                inventory.set("lockedqty", BigDecimal.ZERO);
            }
            BigDecimal qty = sku.getQty() == null ? BigDecimal.ZERO : sku.getQty();
            inventory.set("qty", qty);
            // Available quantity is the new on-hand quantity minus the row's existing locked
            // quantity, e.g. qty 10 with 3 locked gives 7. A null SKU quantity counts as 0.
            inventory.set("availableqty", qty.subtract(inventory.getBigDecimal("lockedqty")));
            inventories.add(inventory);
        }
        // All new and changed rows go to a single SaveServiceHelper.save call after the loop.
        SaveServiceHelper.save(inventories.toArray(new DynamicObject[0]));
    }

    /**
     * Loads rows whose goods is in the list and keys them by goods.id; if two rows share a goods,
     * the one loaded later replaces the earlier in the map. The field list includes everything the
     * modify path writes back.
     */
    private Map<Long, DynamicObject> loadInventoryMap(List<Long> goodsIds) {
        DynamicObject[] inventories = BusinessDataServiceHelper.load(PMM_INVENTORY,
                "id,goods,qty,lockedqty,availableqty,unit,goodsclass,supplier,bizpartner",
                new QFilter("goods", "in", goodsIds).toArray());
        Map<Long, DynamicObject> inventoryMap = new HashMap<>(inventories.length);
        for (DynamicObject inventory : inventories) {
            inventoryMap.put(inventory.getLong("goods.id"), inventory);
        }
        return inventoryMap;
    }
}
