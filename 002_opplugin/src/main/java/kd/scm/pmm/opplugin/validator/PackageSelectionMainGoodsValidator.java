/*
 * Limits how many enabled package selections may name the same goods on a primary entry. validate
 * first tallies, per goods id, the primary entries across the batch. It then adds the count of
 * primary entries already stored in audited (status C), enabled package selections. Finally it
 * walks the batch again and flags every entity whose primary goods total exceeds six.
 * preparePropertys makes sure the entry goods and the primary flag are loaded before validate
 * reads them.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 套餐选用设置-每个商品最多关联6个采购套餐
 */
public class PackageSelectionMainGoodsValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		Set<String> propertys = super.preparePropertys();
		propertys.add("number");
		propertys.add("name");
		propertys.add("entryentity.goods");
		propertys.add("entryentity.goods.id");
		propertys.add("entryentity.goods.number");
		propertys.add("entryentity.goods.name");
		propertys.add("entryentity.isprimary");
		return propertys;
	}

	@Override
	public void validate() {
		// Per goods id, this holds the running count of primary entries, from the batch and then
		// from storage; mainGoodsIds feeds the IN filter of the query.
		Map<Long, Integer> goodsmap = new HashMap<>(this.dataEntities.length);
		Set<Long> mainGoodsIds = new HashSet<>(this.dataEntities.length);
		for(ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject info = extendedDataEntity.getDataEntity();
			
			DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
			Long mainGoods = null;
			
			
			for(DynamicObject entry : entryentitys) {
				// Only entries flagged primary with goods set are counted, and each such entry
				// adds one, so two primary entries in one entity both count.
				if(entry.getBoolean("isprimary") && entry.getDynamicObject("goods") != null) {
					mainGoods = entry.getLong("goods.id");
					mainGoodsIds.add(mainGoods);
					if (goodsmap.get(mainGoods) != null) {
						goodsmap.put(mainGoods, goodsmap.get(mainGoods) + 1);
					} else {
						goodsmap.put(mainGoods, 1);
					}
				}
			}
		}
		
		// 查询数据库中已有的此商品的数量
		QFilter filter = new QFilter("status", "=", "C");
		filter.and("enable", "=", "1");
		filter.and("entryentity.isprimary", "=", true);
		filter.and("entryentity.goods.id", "in", mainGoodsIds);
		
		DataSet ds = null;
		DataSet groupds = null;
		try {
			// Grouping by goods id gives one row per goods with its number of matching stored
			// entries, which is added onto the batch tally; both data sets are closed in the
			// finally block.
			ds = QueryServiceHelper.queryDataSet("PackageSelectionMainGoodsValidator", "pmm_packageselection", "entryentity.goods.id", new QFilter[] {filter}, null);
			// gorupby存在数据库游标，需要及时关闭
			groupds = ds.groupBy(new String[]{"entryentity.goods.id" }).count("count").finish();

			while(groupds.hasNext()) {
				Row row = groupds.next();
				
				Long mainGoods = row.getLong("entryentity.goods.id");
				if (goodsmap.get(mainGoods) != null) {
					goodsmap.put(mainGoods, goodsmap.get(mainGoods) + row.getInteger("count"));
				} else {
					goodsmap.put(mainGoods, row.getInteger("count"));
				}
			}
		} finally {
			if(ds != null) {
				ds.close();
			}
			if(groupds != null) {
				groupds.close();
			}
		}
		
		

		
		for(ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject info = extendedDataEntity.getDataEntity();
			
			DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
			Long mainGoods = null;
			for(DynamicObject entry : entryentitys) {
				mainGoods =  entry.getLong("goods.id");

				if(entry.getBoolean("isprimary") && mainGoods != null && goodsmap.get(mainGoods) != null) {
					
					
					// Example: five stored plus two in the batch gives 7 and fails, while exactly
					// six passes; the error is added once per matching primary entry of the
					// entity.
					int count = goodsmap.get(mainGoods);
					
					if (count > 6) {
						String error = ResManager.loadKDString("一个主商品最多只能设置6个可用采购套餐，请修改商品信息或禁用相关套餐。","PackageSelectionMainGoodsValidator_0","scm-pmm-opplugin",new Object[0]);
						this.addErrorMessage(extendedDataEntity, error);
					}
				}
			}
		}
	}
}
