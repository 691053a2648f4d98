/*
 * Upgrade step that recomputes locked and available inventory quantities from order entries.
 * upgrade reads all inventory rows, and all orders whose fbillstatus is 'B', through the pur
 * route. It then sums the entry quantities of those orders per goods id. It writes the locked
 * quantity and the available quantity (inventory qty minus locked) back to t_mal_inventory, in
 * batches, on the route named by dbRouteKey. Each empty intermediate result ends the run early as
 * a success with a note in pProcessInfo.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 订单锁库存
 * 
 */
public class PmmInventoryLockQtyUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(PmmCommentOrgUpgradeService.class);

	/**
	 * Maximum number of update rows sent in one executeBatch call.
	 */
	private static int Page_Index_Max = 5000;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbRouteKey,final String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog("start upgrade inventory lock qty");
			boolean upgradeResult = this.upgrade(dbRouteKey, pProcessInfo);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog("end upgrade inventory lock qty");
		} catch (Exception e) {
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			logger.warn("end upgrade inventory lock qty", e);
			throw new KDBizException(result.getErrorInfo());
		}
		return result;
	}

	private boolean upgrade(final String dbRouteKey, StringBuilder pProcessInfo) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		String inventorySql = "select fgoodsid,fqty from t_mal_inventory";
		Map<Long, BigDecimal> goodsIdAndQtyMap = new HashMap<>();
		List<Long> goodsIds = new ArrayList<>();
		try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmInventoryLockQtyUpgradeService",
				DBRoute.of("pur"), inventorySql)){
			for(Row inventoryDyn : dataSet) {
				// If inventory has several rows for one goods id, the map keeps the last quantity,
				// while the id list gets the id more than once.
				goodsIdAndQtyMap.put(inventoryDyn.getLong("fgoodsid"),inventoryDyn.getBigDecimal("fqty"));
				goodsIds.add(inventoryDyn.getLong("fgoodsid"));
			}
		}
		if(goodsIdAndQtyMap.isEmpty()) {
			pProcessInfo.append("goodsIdAndQtyMap Empty");
			return true;
		}
		String malOrderSql = "select fid from t_mal_order where fbillstatus = 'B'";
		List<Long> malOrderIds = new ArrayList<>();
		try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmInventoryLockQtyUpgradeService",
				DBRoute.of("pur"), malOrderSql)){
			for(Row orderRow : dataSet) {
				malOrderIds.add(orderRow.getLong("fid"));
			}
		}	
		if(malOrderIds.isEmpty()) {
			pProcessInfo.append("malOrderIds Empty");
			return true;
		}
		// The IN lists are built by joining ids with commas; order ids 5 and 7 give "fid in
		// (5,7)". The earlier empty checks ensure neither list is empty.
		StringBuilder malOrderEntrySql = new StringBuilder("select fgoodsid,fqty from t_mal_orderentry where fid in (");
		for (int i = 0;i < malOrderIds.size();i++) {
			Long id = malOrderIds.get(i);
			malOrderEntrySql.append(id);
			if (!(i == malOrderIds.size() - 1)) {
				malOrderEntrySql.append(",");
			}
		}
		malOrderEntrySql.append(") and fgoodsid in (");
		for (int i = 0;i < goodsIds.size();i++) {
			Long id = goodsIds.get(i);
			malOrderEntrySql.append(id);
			if (!(i == goodsIds.size() - 1)) {
				malOrderEntrySql.append(",");
			}
		}
		malOrderEntrySql.append(")");
		Map<Long, BigDecimal> malOrderGoodsIdsAndQty = new HashMap<>();
		try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmInventoryLockQtyUpgradeService",
				DBRoute.of("pur"), malOrderEntrySql.toString())){
			for(Row malOrder : dataSet) {
				// Quantities of all matching entries for the same goods are added up. For example,
				// entries of 30 and 20 give a locked quantity of 50.
				BigDecimal qty = malOrderGoodsIdsAndQty.getOrDefault(malOrder.getLong("fgoodsid"), BigDecimal.ZERO);
				qty = qty.add(malOrder.getBigDecimal("fqty"));
				malOrderGoodsIdsAndQty.put(malOrder.getLong("fgoodsid"),qty);
			}
		}
		if(malOrderGoodsIdsAndQty.isEmpty()) {
			pProcessInfo.append("malOrderGoodsIdsAndQty Empty");
			return true;
		}
		List<Object[]> updateParamList = new ArrayList<>();
		// Only goods that appear in some matching order entry are updated; other inventory rows
		// keep their stored values.
		malOrderGoodsIdsAndQty.forEach((goodsId, lockedQty) -> {
			Object[] updateParam = new Object[3];
			BigDecimal qty = goodsIdAndQtyMap.get(goodsId);
			// Available is the inventory quantity minus the locked sum. For example, 100 minus 50
			// leaves 50, and the result can go negative when orders exceed stock.
			BigDecimal availableQty = qty.subtract(lockedQty);
			updateParam[0] = lockedQty;
			updateParam[1] = availableQty;
			updateParam[2] = goodsId;
			updateParamList.add(updateParam);
		});
		// Ceiling division: 12001 rows give 12001/5000 = 2, and the remainder 2001 adds a third
		// page.
		int pageCount = updateParamList.size() / Page_Index_Max;
		if (!((updateParamList.size() % Page_Index_Max) == 0)) {
			pageCount += 1;
		}
		pProcessInfo.append("pageSize ").append(pageCount);
		for (int pageIndex = 0;pageIndex < pageCount;pageIndex++) {
			List<Object[]> updateParamSubList;
			// Only the last page can be shorter. With 12001 rows, page 2 covers indices 10000 to
			// 12001.
			if ((pageIndex + 1) * Page_Index_Max > updateParamList.size()) {
				updateParamSubList = updateParamList.subList(pageIndex * Page_Index_Max,updateParamList.size());
			} else {
				updateParamSubList = updateParamList.subList(pageIndex * Page_Index_Max,(pageIndex+1) * Page_Index_Max);
			}
			if (updateParamSubList.isEmpty()) {
			} else {
				this.updateInventoryTable(dbRoute, updateParamSubList);
			}
		}
		return true;
	}

	private void updateInventoryTable(DBRoute dbRoute,List<Object[]> updateParamSubList) {
		String updateSql = "update t_mal_inventory set flockedqty = ?,favailableqty = ? where fgoodsid = ?";
		// Runs the update once per parameter array, in the order locked qty, available qty, goods
		// id.
		DB.executeBatch(dbRoute,updateSql,updateParamSubList);
	}
}
