/*
 * Backfills product-to-material mapping data on products during a database upgrade, in three
 * phases run by upgrade. It reads mapping rows from t_mal_prodmatmapping on the pur route: first
 * the rows with a nonzero category, then the rows with a nonzero goods id. It batch-updates
 * t_mal_prod on the route built from dbKey, and finally marks '0' every product not already marked
 * '1'. Progress and error text build up in one shared StringBuilder, which
 * beforeExecuteSqlWithResult turns into the upgrade log or error info. Each phase runs in its own
 * new transaction, and a failure rolls back that phase and stops the remaining ones.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 商品管理物料关系升级类
 */
public class PmmProdMatMappingUpgradeOp implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PmmProdMatMappingUpgradeOp.class);

    /**
     * Upgrade hook entry; the result's success flag mirrors upgrade's return value. Any exception
     * escaping upgrade, such as one from the mapping queries, which have no catch of their own, is
     * logged and rethrown as KDBizException. That exception carries the progress text gathered so
     * far plus the exception message.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");

        StringBuilder pProcessInfo = new StringBuilder();// 进度条信息
        try {
            result.setLog(ResManager.loadKDString("开始执行商品管理物料关系数据升级", "PmmProdMatMappingUpgradeOp_0", "scm-pmm-opplugin"));
            boolean upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // Runs on both outcomes, so a failed upgrade still gets the completion message
            // appended after its error lines.
            result.setLog(pProcessInfo.append(ResManager.loadKDString("商品管理物料关系数据升级完毕","PmmProdMatMappingUpgradeOp_1", "scm-pmm-opplugin")).toString());
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("商品管理物料关系数据升级执行异常","PmmProdMatMappingUpgradeOp_2", "scm-pmm-opplugin");
            logger.warn(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    /**
     * Returns true only when all three update phases finish. It returns false at the first phase
     * whose statement throws, after appending the localized failure text and the exception message
     * to pProcessInfo. An empty mapping list skips that phase's batch but still lets the final
     * status update run.
     */
    public static boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // 查询所有的商品分类映射
        StringBuilder categoryQuerySql = new StringBuilder("select fid,fgoodsid,fcategory,fmaterialid ");
        categoryQuerySql.append("From t_mal_prodmatmapping ");
        categoryQuerySql.append("Where fcategory != 0");
        int categorySize = 0;
        List<Object[]> params = new ArrayList<>();
        // Mappings are always read through the pur route whatever dbKey is; dbKey only selects
        // where the updates run.
        try (DataSet dataSet = DB.queryDataSet(PmmProdMatMappingUpgradeOp.class.getName(), DBRoute.of("pur"),
                categoryQuerySql.toString())) {
            for (Row categoryMatMappingDyn : dataSet){
                // Each parameter row is {mapping id, category}, matching the two placeholders of
                // categorySql. The mapping id goes into fprodmatmappingid and the category into
                // the fclassid filter, so one mapping row can update every product of that class.
                Object[] param = new Object[2];
                Object category = categoryMatMappingDyn.getLong("fcategory");
                long id = categoryMatMappingDyn.getLong("fid");
                param[0] = id;
                param[1] = category;
                params.add(param);
                categorySize ++;
            }
        }
        pProcessInfo.append(ResManager.loadKDString("获取商品分类总数量：", "PmmProdMatMappingUpgradeOp_3", "scm-pmm-opplugin")).append(categorySize).append("\n");
        DBRoute dbRoute = new DBRoute(dbKey);

        String categorySql = "update t_mal_prod set fprodmatmappingid = ?, fprodmatmappingstatus = '1', fprodmatmappingtype = 'category' where fclassid = ?";
        if (!params.isEmpty()) {
            // requiresNew gives this batch its own transaction; markRollback in the catch undoes
            // only this phase, not work done by an earlier phase.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    String msg = ResManager.loadKDString("开始更新商品分类下的物料关系", "PmmProdMatMappingUpgradeOp_5", "scm-pmm-opplugin");
                    pProcessInfo.append(msg).append(categorySize).append("\n");
                    DB.executeBatch(dbRoute, categorySql, params);
                } catch (Exception batchException) {
                    String msg = ResManager.loadKDString("更新商品分类下的物料关系异常", "PmmProdMatMappingUpgradeOp_6", "scm-pmm-opplugin");
                    pProcessInfo.append(msg).append(batchException.getMessage()).append(categorySize).append("\n");
                    handle.markRollback();
                    return false;
                }
            }
        }

        int goodsSize = 0;
        // 查询所有的商品映射
        StringBuilder goodQuerySql = new StringBuilder("select fid,fgoodsid,fcategory,fmaterialid ");
        goodQuerySql.append("From t_mal_prodmatmapping ");
        goodQuerySql.append("Where fgoodsid != 0");
        List<Object[]> goodparams = new ArrayList<>();
        try (DataSet dataSet = DB.queryDataSet(PmmProdMatMappingUpgradeOp.class.getName(), DBRoute.of("pur"),
                goodQuerySql.toString())) {
            for (Row goodMatMappingDyn : dataSet){
                Object[] goodparam = new Object[2];
                Object goods = goodMatMappingDyn.getLong("fgoodsid");
                long id = goodMatMappingDyn.getLong("fid");
                goodparam[0] = id;
                goodparam[1] = goods;
                goodparams.add(goodparam);
                goodsSize ++;
            }
        }
        String msg = ResManager.loadKDString("获取商品对应表中商品总数：", "PmmProdMatMappingUpgradeOp_4", "scm-pmm-opplugin");
        pProcessInfo.append(msg).append(goodsSize).append("\n");

        // Runs after the category phase, so a product covered by both kinds of mapping ends with
        // the goods one. For example, product 5 in class 9, with mapping 100 for category 9 and
        // mapping 200 for goods 5, first gets 100/'category' and then 200/'prod'.
        String goodsql = "update t_mal_prod set fprodmatmappingid = ?, fprodmatmappingstatus = '1', fprodmatmappingtype = 'prod' where fid = ?";
        if (!goodparams.isEmpty()) {
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    String msg1 = ResManager.loadKDString("开始更新商品下的物料关系", "PmmProdMatMappingUpgradeOp_7", "scm-pmm-opplugin");
                    pProcessInfo.append(msg1).append(goodsSize).append("\n");
                    DB.executeBatch(dbRoute, goodsql, goodparams);
                } catch (Exception goodsBatchException) {
                    String msg1 = ResManager.loadKDString("更新商品下的物料关系异常", "PmmProdMatMappingUpgradeOp_8", "scm-pmm-opplugin");
                    pProcessInfo.append(msg1).append(goodsBatchException.getMessage()).append(goodsSize).append("\n");
                    handle.markRollback();
                    return false;
                }
            }
        }
        // Every product the two phases did not set to '1' is marked '0', so this must run last. It
        // is not skipped when both mapping lists are empty.
        String goodUnMappingSql = "update t_mal_prod set fprodmatmappingstatus = '0' where fprodmatmappingstatus <> '1'";
        try (TXHandle handle = TX.requiresNew()) {
            try {
                String msg1 = ResManager.loadKDString("开始更新不存在物料关系的商品", "PmmProdMatMappingUpgradeOp_9", "scm-pmm-opplugin");
                pProcessInfo.append(msg1).append("\n");
                DB.execute(dbRoute, goodUnMappingSql);
            } catch (Exception unMappingException) {
                String msg2 = ResManager.loadKDString("更新不存在物料关系的商品异常", "PmmProdMatMappingUpgradeOp_10", "scm-pmm-opplugin");
                pProcessInfo.append(msg2).append(unMappingException.getMessage()).append("\n");
                handle.markRollback();
                return false;
            }
        }
        return true;
    }
}
