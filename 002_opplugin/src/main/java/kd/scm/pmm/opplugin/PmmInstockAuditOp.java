/*
 * Audits stock-in bills by sending their quantities to GoodsInventoryService inside the operation
 * transaction. Each bill becomes one handle order, labelled with entity pmm_instock and operation
 * name submit. Each order holds one SKU per entry line, carrying the goods, newqty, unit, category
 * and the bill's supplier and bizpartner. All orders go out in a single
 * modifyGoodsCurrentInventoryQty call, after every bill has been converted.
 */
package kd.scm.pmm.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.malcore.domain.GoodsInventoryHandleOrder;
import kd.scm.malcore.domain.GoodsInventoryHandleParam;
import kd.scm.malcore.domain.GoodsInventoryHandleSku;
import kd.scm.pmm.business.service.GoodsInventoryService;
import kd.scm.pmm.business.service.PmmBusinessServiceFactory;

/**
 * 
 * 库存审核服务 kd.scm.pmm.opplugin.PmmInstockAuditOp
 *
 */
public class PmmInstockAuditOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The entryentity.unit key makes unit_id readable on each entry. The entryentity.goods key
		// provides the goods id, number and category_id read below.
		List<String> fields = e.getFieldKeys();
		fields.add("billno");
		fields.add("supplier");
		fields.add("bizpartner");
		fields.add("biztype");
		fields.add("entryentity.goods");
		fields.add("entryentity.qty");
		fields.add("entryentity.newqty");
		fields.add("entryentity.availableqty");
		fields.add("entryentity.unit");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		GoodsInventoryHandleParam goodsInventoryHandleParam = new GoodsInventoryHandleParam();
		// The list is sized to the bill count because exactly one order is added per bill.
		List<GoodsInventoryHandleOrder> goodsInventoryHandleOrders = new ArrayList<>(dataEntities.length);
		for (DynamicObject dynamicObject : dataEntities) {
			GoodsInventoryHandleOrder goodsInventoryHandleOrder = new GoodsInventoryHandleOrder();
			goodsInventoryHandleOrder.setBillNo(dynamicObject.getString("billno"));
			goodsInventoryHandleOrder.setEntityName("pmm_instock");
			goodsInventoryHandleOrder.setOperationName("submit");
			DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
			List<GoodsInventoryHandleSku> goodsInventoryHandleSkus = new ArrayList<>(entryEntity.size());
			for (DynamicObject entry : entryEntity) {
				GoodsInventoryHandleSku goodsInventoryHandleSku = new GoodsInventoryHandleSku();
				// Every entry needs goods set, because getLong on a null goods would throw and
				// stop the audit.
				DynamicObject goods = entry.getDynamicObject("goods");
				// The SKU quantity comes from newqty, not qty. For example, an entry with qty 50
				// and newqty 20 sends 20.
				BigDecimal newqty = entry.getBigDecimal("newqty");
				goodsInventoryHandleSku.setGoodsId(goods.getLong("id"));
				goodsInventoryHandleSku.setGoodsNumber(goods.getString("number"));
				goodsInventoryHandleSku.setQty(newqty);
				// The unit and category are passed as ids read from the reference fields' _id
				// values.
				goodsInventoryHandleSku.setUnit(entry.getLong("unit_id"));
				goodsInventoryHandleSku.setCategory(entry.getDynamicObject("goods").getLong("category_id"));
				// The supplier and bizpartner come from the bill header, so every SKU of one bill
				// carries the same pair.
				goodsInventoryHandleSku.setSupplier(dynamicObject.getLong("supplier_id"));
				goodsInventoryHandleSku.setBizpartner(dynamicObject.getLong("bizpartner_id"));
				goodsInventoryHandleSkus.add(goodsInventoryHandleSku);
			}
			goodsInventoryHandleOrder.setSkuList(goodsInventoryHandleSkus);
			goodsInventoryHandleOrders.add(goodsInventoryHandleOrder);
		}
		goodsInventoryHandleParam.setGoodsInventoryHandleOrderList(goodsInventoryHandleOrders);
		// This single call covers all bills and runs within the operation transaction.
		PmmBusinessServiceFactory.serviceOf(GoodsInventoryService.class).modifyGoodsCurrentInventoryQty(goodsInventoryHandleParam);
	}
}
