/*
 * Backfills the fplatform and fecgoodsid columns of t_mal_prodmatmapping from t_mal_prod.
 * beforeExecuteSqlWithResult wraps the run in an UpgradeResult. The public upgrade collects the
 * distinct non-zero fgoodsid values and cuts them into sets of at most 1000. The private upgrade
 * looks up each set's fsource values and issues two batched updates. The StringBuilder passed
 * along records progress and becomes the error text on failure.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 商品映射 fplatform和fecgoodsid 字段兼容
 * */
public class PmmProdMatMappingUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PmmProdMatMappingUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        boolean upgradeResult;
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // 记录开始商品映射升级。
            result.setLog("start upgrade pmm_prodmatmapping");
            // Any exception from the queries or updates is caught below, added to the progress
            // text in the result, and rethrown as KDBizException so the upgrade step fails.
            upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                // 设置升级失败。
                result.setSuccess(false);
                // 设置错误信息。
                result.setErrorInfo(pProcessInfo.toString());
            }
            // 记录结束商城商品升级。
            result.setLog("end upgrade mallgoods");
            return result;
        } catch (Exception e) {
            // 设置错误信息。
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            // 设置升级失败。
            result.setSuccess(false);
            // 记录错误日志。
            logger.warn("end upgrade mallgoods", e);
            // 使升级失败
            throw new KDBizException(result.getErrorInfo());
        }
    }

    public boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        // 分批次更新数据
        String sql = "select fgoodsid from t_mal_prodmatmapping where fgoodsid != 0";
        // A set is used so that a goods id shared by several mapping rows lands in exactly one
        // batch and is looked up once.
        Set<String> goodsIdSet = new HashSet<>(1024);
        try (DataSet goodsMappingDs = getDataSet(dbRoute, sql)) {
            for (Row row : goodsMappingDs) {
                goodsIdSet.add(row.getString("fgoodsid"));
            }
        }
        pProcessInfo.append("fgoodsid total：").append(goodsIdSet.size());
        if (goodsIdSet.isEmpty()) {
            return true;
        }
        Set<String> tempGoodsIdSet = new HashSet<>(1024);
        for (String goodsId : goodsIdSet) {
            // Fills the batch up to 1000 ids. The id that would be the 1001st first flushes the
            // full batch, then starts the next one. With 2500 ids this gives batches of 1000, 1000
            // and 500, and the last batch is flushed after the loop.
            if (tempGoodsIdSet.size() < 1000) {
                tempGoodsIdSet.add(goodsId);
                continue;
            }
            upgrade(dbRoute, tempGoodsIdSet);
            tempGoodsIdSet.clear();
            tempGoodsIdSet.add(goodsId);
        }
        if (!tempGoodsIdSet.isEmpty()) {
            upgrade(dbRoute, tempGoodsIdSet);
        }
        return true;
    }

    /**
     * Handles one batch. An id with no row in t_mal_prod gets no map entry, so its mapping rows
     * are left unchanged.
     */
    private void upgrade(DBRoute dbRoute, Set<String> goodsIdSet) {
        Map<Long, String> goodsId2PlatformMap = new HashMap<>(1024);
        // The ids are fgoodsid values read from the database and are joined straight into the IN
        // list; the batch limit keeps that list at 1000 ids or fewer.
        String queryGoodsSql = "select fid,fsource from t_mal_prod where fid in (" + StringUtils.join(goodsIdSet.toArray(), ",") + ")";
        try (DataSet goodsDs = getDataSet(dbRoute, queryGoodsSql)) {
            for (Row row : goodsDs) {
                goodsId2PlatformMap.put(row.getLong("fid"), row.getString("fsource"));
            }
            // Each product yields an fplatform pair (fsource, fid). Only products whose fsource is
            // not "1" also yield an fecgoodsid pair (fid, fid), which sets fecgoodsid equal to
            // fgoodsid; a null fsource counts as not "1".
            List<Object[]> updatePlatformParams = new ArrayList<>(goodsId2PlatformMap.size());
            List<Object[]> updateEcGoodsParams = new ArrayList<>(goodsId2PlatformMap.size());
            for (Map.Entry<Long, String> entry : goodsId2PlatformMap.entrySet()) {
                Object[] updatePlatformParam = new Object[2];
                updatePlatformParam[0] = entry.getValue();
                updatePlatformParam[1] = entry.getKey();
                updatePlatformParams.add(updatePlatformParam);
                //fsource为1的商品不更新fecgoodsid
                if (!"1".equals(entry.getValue())) {
                    Object[] updateEcGoodsParam = new Object[2];
                    updateEcGoodsParam[0] = entry.getKey();
                    updateEcGoodsParam[1] = entry.getKey();
                    updateEcGoodsParams.add(updateEcGoodsParam);
                }

            }
            //先更新fplatform
            if (!updatePlatformParams.isEmpty()) {
                // Both updates match on fgoodsid, so every mapping row that points at the product
                // is changed.
                String updatePlatformSql = "update t_mal_prodmatmapping set fplatform = ? where fgoodsid = ?";
                updateBatch(dbRoute, updatePlatformSql, updatePlatformParams);
            }
            //再更新fecgoodsid
            if (!updateEcGoodsParams.isEmpty()) {
                String updateEcGoodsSql = "update t_mal_prodmatmapping set fecgoodsid = ? where fgoodsid = ?";
                updateBatch(dbRoute, updateEcGoodsSql, updateEcGoodsParams);
            }
        }
    }

    /**
     * Runs the statement once for each parameter array in the list.
     */
    private void updateBatch(DBRoute dbRoute, String updateSql, List<Object[]> paramsList) {
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

    /**
     * Each query is keyed by the trace id of the current request.
     */
    private DataSet getDataSet(DBRoute dbRoute, String sql) {
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }
}
