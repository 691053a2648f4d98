/*
 * Checks each inventory row before import, adding a log entry and returning false at the first
 * failed check. The goods number must exist in pmm_prodmanage. The supplier number must have at
 * least one goods record. No pmm_inventory record may already use that goods number. One goods
 * record must match both the supplier and goods number. When all checks pass, the goods category,
 * unit and bizpartner ids from that record are written into the row's data.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存引入校验
 *
 */
public class PmmInventoryImport implements IImportPlugin {

	@Override
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option,
			List<ImportLogger.ImportLog> importlogs) {

		// The flag stays true only when every check passes. The early returns exit with false
		// directly.
		boolean flag = true;

		Object goods = data.get("goods");
		Object supplier = data.get("supplier");
		// Both the goods and supplier values are cast to maps read by their "number" key. A value
		// of another type throws ClassCastException.
		Map<String, Object> goodsMap = (Map<String, Object>) goods;

		// 1、先判断该商品是否存在
		DynamicObject query = QueryServiceHelper.queryOne("pmm_prodmanage", "id",
				new QFilter[] { new QFilter("number", "=", goodsMap.get("number")) });

		// This check matches the goods number alone, across all suppliers.
		if (null == query) {
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
					ResManager.loadKDString("商品不存在", "PmmInventoryImport_2", "scm-pmm-opplugin"));
			importlogs.add(importLog);
			flag = false;
			return flag;
		}

		Map<String, Object> supplierMap = (Map<String, Object>) supplier;
		// This matches any goods of that supplier, whatever its number. The pairing of the two is
		// checked only later, by checkGoods.
		DynamicObject queryOne = QueryServiceHelper.queryOne("pmm_prodmanage", "id",
				new QFilter[] { new QFilter("supplier.number", "=", supplierMap.get("number")) });
		if (null == queryOne) {
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
					ResManager.loadKDString("您的公司未注册商品", "PmmInventoryImport_3", "scm-pmm-opplugin"));
			importlogs.add(importLog);
			flag = false;
			return flag;
		}
		// 2.1、第一次校验，该商品是否已经在库存中存在
		Set<Long> pkIds = checkGoodsInv(goods);

		DynamicObject goodsFull = null;
		// Any existing inventory record with this goods number blocks the row, whoever the
		// supplier.
		if (pkIds.size() > 0) {
			ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
					ResManager.loadKDString("本商品已经在库存列表存在，请使用库存调整修改库存量", "PmmInventoryImport_0", "scm-pmm-opplugin"));
			importlogs.add(importLog);
			flag = false;
			return flag;
		} else {
			// 2.2、校验该商品是否已经认证注册过
			goodsFull = checkGoods(goods, supplier);
			// The result is null when the goods number and supplier each exist, but not on the
			// same goods record.
			if (null != goodsFull) {
				// 赋值商品分类
				Map<String, Object> goodsclass = new HashMap<>(1);
				// Each reference is written as a one-entry map holding only the id.
				goodsclass.put("id", goodsFull.get("category.id"));
				data.put("goodsclass", goodsclass);

				Map<String, Object> unit = new HashMap<>(1);
				unit.put("id", goodsFull.get("unit.id"));
				data.put("unit", unit);

				Map<String, Object> bizpartner = new HashMap<>(1);
				bizpartner.put("id", goodsFull.get("bizpartner.id"));
				data.put("bizpartner", bizpartner);
			} else {
				ImportLogger.ImportLog importLog = new ImportLogger.ImportLog("id",
						ResManager.loadKDString("系统中没有该商品或者您的公司未注册该商品，不允许引入库存", "PmmInventoryImport_1", "scm-pmm-opplugin"));
				importlogs.add(importLog);
				flag = false;
			}
		}

		return flag;
	}

	// 按供应商编码和商品编码查找商品
	private DynamicObject checkGoods(Object goods, Object supplier) {
		Map<String, Object> goodsMap = (Map<String, Object>) goods;
		Map<String, Object> supplierMap = (Map<String, Object>) supplier;
		// String.valueOf turns a missing supplier number into the text "null", which then matches
		// no supplier.
		QFilter qFilter = new QFilter("supplier.number", "=", String.valueOf(supplierMap.get("number")));
		qFilter.and(new QFilter("number", "=", goodsMap.get("number")));
		List<Long> pkIds = new ArrayList<>(1);
		// The query is ordered by id and limited to one row, so the lowest matching id is the one
		// loaded in full.
		DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_prodmanage", "pmm_prodmanage",
				"id", new QFilter[] { qFilter }, "id", 1);
		try (dataSet) {
			dataSet.forEach(row -> pkIds.add(row.getLong("id")));
		}
		DynamicObject prod = null;
		if (pkIds.size() > 0) {
			// The full record is loaded so that the category, unit and bizpartner can be read from
			// it.
			prod = BusinessDataServiceHelper.loadSingle(pkIds.get(0), "pmm_prodmanage");
		}

		return prod;
	}

	/**
	 * 确认商品在库存明细中是否已经存在
	 */
	private Set<Long> checkGoodsInv(Object goods) {
		Map<String, Object> goodsMap = (Map<String, Object>) goods;
		// Inventory is matched by goods number only, not by supplier.
		QFilter qFilter = new QFilter("goods.number", "=", goodsMap.get("number"));
		Set<Long> pkIds = new HashSet<>();
		DataSet dataSet = QueryServiceHelper.queryDataSet("pmm_inventory", "pmm_inventory",
				"id", new QFilter[] { qFilter }, "id");
		try (dataSet) {
			dataSet.forEach(row -> pkIds.add(row.getLong("id")));
		}
		return pkIds;
	}

}
