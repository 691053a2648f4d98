/*
 * Validates inventory adjustment bills on submit. Each entry's goods is checked for existence and
 * audited status, then turned into a GoodsInventoryHandleSku carrying the new quantity. Maps link
 * each goods id back to its bill, its sku and the saved current quantity. The inventory service
 * returns live inventory for those skus. For each goods, the new quantity must not fall below the
 * locked quantity, and the live current quantity must equal the saved one. Unlimited-inventory
 * goods take their locked quantity from submitted mal_order lines instead.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.domain.GoodsInventory;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 库存调整单提交校验
 */
public class PmmInstackSubmitValidator extends AbstractValidator {


    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // All three maps are keyed by goods id, so when the same goods appears on more than one
        // entry or bill the last one overwrites earlier ones, while skuList keeps every entry.
        Map<Long, ExtendedDataEntity> goodsIdAndDynMap = new HashMap<>(extendedDataEntities.length);
        Map<Long, GoodsInventoryHandleSku> goodsIdAndQtyMap = new HashMap<>(extendedDataEntities.length);
        Map<Long, BigDecimal> goodsIdAndCurrentQtyMap = new HashMap<>(extendedDataEntities.length);
        List<GoodsInventoryHandleSku> skuList = new ArrayList<>(extendedDataEntities.length);

        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryentity){
                DynamicObject goods = entry.getDynamicObject("goods");
                if(goods == null){
                    // 部分商品已被删除，请重新选择。
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("部分商品已被删除，请重新选择。", "PmmInstackSubmitValidator_1",
                            "scm-pmm-opplugin", new Object[] { }));
                    // Skips to the next entry so that no sku is built from a missing goods.
                    continue;

                }
                // 商品{0}数据状态不是已审核，不能进行库存调整。
                if(!BillStatusEnum.AUDIT.getVal().equals(goods.getString("status"))){
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}数据状态不是已审核，不能进行库存调整。",
                            "PmmInstackSubmitValidator_2", "scm-pmm-opplugin",
                            new Object[] { goods.getString("number") }));
                }
                // goods_id is read from the entry rather than from the goods object, and it keys
                // all the maps below.
                long goodsId = entry.getLong("goods_id");

                GoodsInventoryHandleSku sku = new GoodsInventoryHandleSku();
                sku.setGoodsId(goodsId);
                sku.setGoodsNumber(goods.getString("number"));
                sku.setQty(entry.getBigDecimal("newqty"));
                skuList.add(sku);

                goodsIdAndDynMap.put(goodsId, extendedDataEntity);
                goodsIdAndQtyMap.put(goodsId, sku);
                goodsIdAndCurrentQtyMap.put(goodsId, entry.getBigDecimal("currentqty"));
            }

        }

        //1、调整后数量，不能小于“已锁定”数量
        GoodsInventoryService service = PmmBusinessServiceFactory.serviceOf(GoodsInventoryService.class);
        List<GoodsInventory> goodsInventories = service.queryGoodsInventory(skuList);
        // Unlimited goods are collected so their locked quantity can come from the order query
        // instead of the service.
        List<Long> noInventoryGoodsIds =
                goodsInventories.stream().filter(GoodsInventory::isUnlimited).map(GoodsInventory::getGoodsId).collect(Collectors.toList());

        //无限库存的商品，用已提交的领用单数据校验
        Map<Long, BigDecimal> goodsIdAndMalOrderQtyMap = new HashMap<>(noInventoryGoodsIds.size());
        QFilter qFilter = new QFilter("entryentity.goods", "in", noInventoryGoodsIds);
        // Only orders in submitted status are counted.
        qFilter.and("billstatus", "=", BillStatusEnum.SUBMIT.getVal());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order",
                "entryentity.goods goods,entryentity.qty qty", qFilter.toArray(), null)) {
            // Sums qty per goods across all matching order lines; for example, lines of 3 and 2
            // for one goods give 5.
            dataSet.forEach(row -> {
                BigDecimal qty = goodsIdAndMalOrderQtyMap.getOrDefault(row.getLong("goods"), BigDecimal.ZERO);
                qty = qty.add(row.getBigDecimal("qty"));
                goodsIdAndMalOrderQtyMap.put(row.getLong("goods"), qty);
            });
        }

        for (GoodsInventory goodsInventory : goodsInventories) {
            GoodsInventoryHandleSku sku = goodsIdAndQtyMap.get(goodsInventory.getGoodsId());
            ExtendedDataEntity extendedDataEntity = goodsIdAndDynMap.get(goodsInventory.getGoodsId());

            BigDecimal lockedQty;
            if (goodsInventory.isUnlimited()) {
                // A goods with no submitted order lines gets zero here, so any non-negative new
                // quantity passes.
                lockedQty = goodsIdAndMalOrderQtyMap.getOrDefault(goodsInventory.getGoodsId(), BigDecimal.ZERO);
            } else {
                lockedQty = goodsInventory.getLockedQty();
            }

            // For example, a new quantity of 4 against a locked quantity of 5 fails, and 5 passes
            // because equality is allowed. A failing goods skips the current-quantity check.
            if (sku.getQty().compareTo(lockedQty) < 0) {
                // 商品{0}调整后的数量必须大于等于库存锁定量。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}调整后数量须>=锁定库存量。",
                        "PmmInstackSubmitValidator_0", "scm-pmm-opplugin", new Object[] {sku.getGoodsNumber()}));
                continue;
            }

            //2、实时判断当前库存 与已保存 currentqty 必须一致
            BigDecimal currentqty = goodsIdAndCurrentQtyMap.get(goodsInventory.getGoodsId());
            // compareTo ignores scale, so 10 and 10.00 match. Any other difference is reported as
            // the current stock having changed since the bill was saved.
            if(goodsInventory.getCurrentQty().compareTo(currentqty) != 0){
                // 商品{0}现有库存量发生变化，请重新调整
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}现有库存量发生变化，请重新调整。",
                        "PmmInstackSubmitValidator_3", "scm-pmm-opplugin", new Object[] {sku.getGoodsNumber()}));

            }

        }

    }
}
