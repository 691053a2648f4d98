/*
 * Sets fpricetype to 'B' on t_mal_protocolprodpool rows whose fid occurs in more than one
 * t_mal_poolladderentry row. upgrade first counts pool rows with fplatform '1' and a blank or 'A'
 * fpricetype, and stops when there are none. It then scans the ladder entries for repeated fid
 * values and passes them in pages of Page_Index_Max to updateProdPoolTable2B.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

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
 * 商品池定价类型升级：有多条档期价格分录的商品池商品更新定价类型为B
 * */
public class PmmProdPoolPricetypeUpgradeService implements IUpgradeService {
	private static Log logger = LogFactory.getLog(PmmProdPoolPricetypeUpgradeService.class);
	private static int Page_Index_Max = 5000;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		boolean upgradeResult;
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			// 记录开始商品池升级。
			result.setLog("start upgrad prodpool");
			upgradeResult = upgrade(dbKey,pProcessInfo);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				// 设置升级失败。
				result.setSuccess(false);
				// 设置错误信息。
				result.setErrorInfo(pProcessInfo.toString());
			}
			// 记录结束商品池升级。
			result.setLog("end upgrad prodpool");
			return result;
		} catch (Exception e) {
			// 设置错误信息。
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			// 设置升级失败。
			result.setSuccess(false);
			// 记录错误日志。
			logger.warn("end upgrad prodpool", e);
			// 使升级失败
			throw new KDBizException(result.getErrorInfo());
		}
	}
	
	private boolean upgrade(String dbKey,StringBuilder pProcessInfo) {
		
		DBRoute dbRoute = new DBRoute(dbKey);
		// 商城2B商品池商品查询
		String countSql = "select count(fid) id from t_mal_protocolprodpool where fplatform = '1' and fpricetype in (' ','A')";
		int prodCount = 0;
		try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdPoolPricetyoeUpgradeService",
				dbRoute, countSql)) {
			// A count query without grouping returns exactly one row, so the first row is read
			// directly.
			prodCount = ((Number) dataSet.next().get("id")).intValue();
		}
		pProcessInfo.append("prodpoolQty=").append(prodCount).append("\n");
		// The count only decides whether to go on; the later update filters by fid alone, not by
		// fplatform or fpricetype.
		if(prodCount==0) {
			return true;
		}
		
		// 商城商品池档期价格分录中商品查询，出现多次的商品单独记录
		List<Long>  prodpoolLadEntryIds = new ArrayList<>(1024);
		String prodEntrySql = "select fid from t_mal_poolladderentry";
		List<Long>  prodpoolLadEntryIds2B = new ArrayList<>(1024);
		// Entries are read through the "pur" route, while the count and the update use the route
		// built from dbKey.
		try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdPoolPricetyoeUpgradeService",
				DBRoute.of("pur"), prodEntrySql)) {
			for (Row prodDyn : dataSet) {
				Long poolId = prodDyn.getLong("fid");
				// An id is added to the 2B list on its second occurrence and is not added again.
				// For example, fids 7, 7, 7, 9 give [7]. Third and later occurrences fall into the
				// else branch and are appended to the first list again, which does not change the
				// result.
				if(prodpoolLadEntryIds.contains(poolId) && !prodpoolLadEntryIds2B.contains(poolId)) {
					prodpoolLadEntryIds2B.add(poolId);
				}else {
					prodpoolLadEntryIds.add(poolId);
				}
			}
		}
		pProcessInfo.append("prodpoolLadEntryIds2B=").append(prodpoolLadEntryIds2B.size()).append("\n");
		if(prodpoolLadEntryIds2B.size()==0) {
			return true;
		}
		
		// 有多条档期价格分录的商品更新定价类型为B
		// 分批次更新数据
		int pageCount = prodpoolLadEntryIds2B.size() / Page_Index_Max;
		if (prodpoolLadEntryIds2B.size() % Page_Index_Max != 0) {
			pageCount = pageCount + 1;
		}
		for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
			List<Long> prodPoolIds;
			if ((pageIndex + 1) * Page_Index_Max > prodpoolLadEntryIds2B.size()) {
				prodPoolIds = prodpoolLadEntryIds2B.subList(pageIndex * Page_Index_Max, prodpoolLadEntryIds2B.size());
			} else {
				prodPoolIds = prodpoolLadEntryIds2B.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
			}
			if(prodPoolIds.size()<=0) {
				continue;
			}
			updateProdPoolTable2B(dbRoute, prodPoolIds);
		}
		return true;
	}
	
	/**
	 * Sends one parameterized update per id in a single batch call.
	 */
	private void updateProdPoolTable2B(DBRoute dbRoute,List<Long> prodPoolIds) {
		List<Object[]> prodPoolParamIds = new ArrayList<>(1024);
		for(Long id : prodPoolIds) {
			prodPoolParamIds.add(new Object[] {id});
		}
		String updateSql = "update t_mal_protocolprodpool set fpricetype = 'B' where fid = ?";
		DB.executeBatch(dbRoute, updateSql, prodPoolParamIds);
	}
}
