/*
 * Goods audit operation. Inside the transaction, each goods record that has a material gets a
 * goods-to-material mapping, and these are saved together through ProdMatMappingServiceImpl. At
 * the end of the transaction, every product pool referenced by a goods record's protocol rows is
 * pointed back at that goods record and saved through SRMStoreDataTraceHelper.
 */
package kd.scm.pmm.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pmm.business.model.product.ProdMatMapping;
import kd.scm.pmm.business.service.impl.ProdMatMappingServiceImpl;

/**
 * <pre>
 *    商品审核的操作插件
 * </pre>
 *
 */
public class PmmGoodsAuditOp  extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) { // 准备字段
		// Protocol pools and material must be loaded for the two transaction steps below.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("protocolentry.prodpool");
		fieldKeys.add("materiel");
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 保存商品与物料的映射
		DynamicObject[] dataEntities = e.getDataEntities();
		Set<ProdMatMapping> prodMatMappings = new HashSet<ProdMatMapping>(dataEntities.length);
		for (DynamicObject dynamicObject : dataEntities) {
			// Goods without a material add no mapping.
			if(dynamicObject.getDynamicObject("materiel")!=null){
				long goodsId = dynamicObject.getLong("id");
				// "materiel_id" reads the id of the referenced material without loading the
				// material itself.
				long materialId = dynamicObject.getLong("materiel_id");
				prodMatMappings.add(new ProdMatMapping(goodsId, materialId));
			}
		}
		ProdMatMappingServiceImpl prodMatMappingService =new ProdMatMappingServiceImpl();
		// Called even when no goods had a material, in which case the set is empty.
		prodMatMappingService.saveProdMatMappingWithRes(prodMatMappings);
	}
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		addProdPoolRelate(dataEntities);
	}

	private void addProdPoolRelate(DynamicObject[] dataEntities) {
		// Keyed by pool id. If two audited goods both list pool 7, the goods processed last
		// becomes pool 7's goods.
		Map<Long, Long> prodPoolAndProdMap = new HashMap<>(dataEntities.length);

		for (DynamicObject dynamicObject : dataEntities) {
			DynamicObjectCollection protocolEntry = dynamicObject
					.getDynamicObjectCollection("protocolentry");
			for (DynamicObject entry : protocolEntry) {
				// A protocol row with an empty prodpool links no pool.
				if (entry.getDynamicObject("prodpool") != null) {
					prodPoolAndProdMap.put(entry.getDynamicObject("prodpool").getLong("id"),
							dynamicObject.getLong("id"));
				}
			}
		}

		// Only id and goods are loaded, since only goods is changed.
		DynamicObject[] prodPools = BusinessDataServiceHelper.load("pmm_prodpool", "id,goods",
				new QFilter[] {new QFilter("id", "in", prodPoolAndProdMap.keySet()) });

		for (DynamicObject prodPool : prodPools) {
			// Every loaded pool came from the map's keys, so the lookup finds a goods id.
			prodPool.set("goods_id", prodPoolAndProdMap.get(prodPool.getLong("id")));
		}

		SRMStoreDataTraceHelper.saveStoreData(prodPools);
	}

}
