/*
 * Fills in a zero creation organization (fcreateorgid) on t_mal_prod_a rows, using the
 * organization from a t_mal_supenter entry with fcfmstatus 'B' for the product's supplier. upgrade
 * collects the zero-org ids in fid order and hands them to batchDeal in pages of Page_Index_Max.
 * batchDeal keeps products with a non-zero supplier and fsource '1' and maps each such supplier to
 * an organization. updateSql and executeUpdateSql then update that page's products supplier by
 * supplier. Every read goes through the "pur" route, while the update goes through the route built
 * from dbKey.
 */
package kd.scm.pmm.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 商品主档创建组织升级：按已确认的供应商入驻组织回填创建组织
 */
public class PmmProdOrgUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PmmProdOrgUpgradeService.class);
    /**
     * Page size for the product ids; it is also used to size the working lists.
     */
    private static int Page_Index_Max = 5000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        boolean upgradeResult;
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            // 记录开始商品管理创建组织升级。
            result.setLog(ResManager.loadKDString("开始执行商品管理创建组织升级", "PmmProdOrgUpgradeService_0", "scm-pmm-opplugin", new Object[0]));
            // Exceptions are caught below, logged with a localized message, and rethrown as
            // KDBizException carrying the progress text plus the exception message, which fails
            // the upgrade step.
            upgradeResult = upgrade(dbKey, pProcessInfo);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                // 设置升级失败。
                result.setSuccess(false);
                // 设置错误信息。
                result.setErrorInfo(pProcessInfo.toString());
            }
            // 记录结束商品管理创建组织升级。
            result.setLog(ResManager.loadKDString("执行商品管理创建组织升级结束", "PmmProdOrgUpgradeService_1", "scm-pmm-opplugin", new Object[0]));
            return result;
        } catch (Exception e) {
            // 设置错误信息。
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            // 设置升级失败。
            result.setSuccess(false);
            // 记录错误日志。
            String errorInfo = ResManager.loadKDString("执行商品管理创建组织升级异常", "PmmProdOrgUpgradeService_2", "scm-pmm-opplugin", new Object[0]);
            logger.warn(errorInfo, e);
            // 使升级失败
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        // This route is used only by the final update in executeUpdateSql; every query in this
        // class reads through DBRoute.of("pur") instead.
        DBRoute dbRoute = new DBRoute(dbKey);
        //查询商品主档数据中 创建组织 为0的数据
        List<Long> prodIds = new ArrayList<>();
        // Ordering by fid makes each page a contiguous ascending range of ids.
        String prodASql = "select fid from t_mal_prod_a where fcreateorgid = 0 order by fid";
        try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdOrgUpgradeService", DBRoute.of("pur"), prodASql)) {
            for (Row row : dataSet) {
                prodIds.add(row.getLong("fid"));
            }
        }
        if (prodIds.isEmpty()) {
            return true;
        }
        // 分批次更新数据
        int pageCount = prodIds.size() / Page_Index_Max;
        if (prodIds.size() % Page_Index_Max != 0) {
            pageCount = pageCount + 1;
        }
        for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
            List<Long> pageProdIds;
            // The last page stops at the end of the list; for 12000 ids, page 2 covers indexes
            // 10000 to 11999. subList returns views into prodIds, which is not modified while they
            // are used.
            if ((pageIndex + 1) * Page_Index_Max > prodIds.size()) {
                pageProdIds = prodIds.subList(pageIndex * Page_Index_Max, prodIds.size());
            } else {
                pageProdIds = prodIds.subList(pageIndex * Page_Index_Max, (pageIndex + 1) * Page_Index_Max);
            }
            if (pageProdIds.isEmpty()) {
                continue;
            }
            //根据A 查询商品、商品 过滤供应商为0 和渠道不为1商品数据
            batchDeal(pageProdIds, pProcessInfo, dbRoute);
        }
        return true;
    }

    /**
     * Narrows one page to products that have a supplier and fsource '1', then looks up
     * organizations for those suppliers. It returns without updating when either lookup finds
     * nothing.
     */
    private void batchDeal(List<Long> pageProdIds, StringBuilder pProcessInfo, DBRoute dbRoute) {
        StringBuilder prodSql = new StringBuilder("select fid,fsupplierid from t_mal_prod where fid in (");
        for (int i = 0; i < pageProdIds.size(); i++) {
            Long prodId = pageProdIds.get(i);
            prodSql.append(prodId);
            if (i != pageProdIds.size() - 1) {
                prodSql.append(",");
            }
        }
        prodSql.append(") AND fsupplierid != 0 AND fsource = '1'");
        // Supplier ids are collected per product row, so a supplier with many products appears
        // many times in the IN list of the next query.
        List<Long> supplierIds = new ArrayList<>(Page_Index_Max * 2);
        //最终要更新的ID
        List<Long> prodIdBatchList = new ArrayList<>(Page_Index_Max * 2);
        try (DataSet prodDataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdOrgUpgradeService", DBRoute.of("pur"), prodSql.toString())) {
            for (Row row : prodDataSet) {
                supplierIds.add(row.getLong("fsupplierid"));
                prodIdBatchList.add(row.getLong("fid"));
            }
        }
        if (supplierIds.isEmpty()) {
            return;
        }
        StringBuilder supEnterSql = new StringBuilder("select forgid,fsupplierid from t_mal_supenter where fcfmstatus = 'B' " + "AND fsupplierid in (");
        for (int i = 0; i < supplierIds.size(); i++) {
            Long supId = supplierIds.get(i);
            supEnterSql.append(supId);
            if (i != supplierIds.size() - 1) {
                supEnterSql.append(",");
            }
        }
        supEnterSql.append(")");
        // If a supplier has several qualifying entries, the last row read overwrites the earlier
        // ones, leaving one organization per supplier.
        Map<Long, Long> supAndOrgMap = new HashMap<>(64);
        try (DataSet supEnterDataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdOrgUpgradeService", DBRoute.of("pur"), supEnterSql.toString())) {
            for (Row row : supEnterDataSet) {
                supAndOrgMap.put(row.getLong("fsupplierid"), row.getLong("forgid"));
            }
        }
        if (supAndOrgMap.isEmpty()) {
            return;
        }
        // The logged count is the number of products kept by the filter, not the number of rows
        // the updates actually change.
        pProcessInfo.append("update prodId size:").append(prodIdBatchList.size()).append("\n");
        updateSql(supAndOrgMap, dbRoute, pProcessInfo, prodIdBatchList);
    }

    /**
     * The select is built once, with the page's product ids written inline and the supplier left
     * as a bound parameter. It is then run for each supplier in the map.
     */
    private void updateSql(Map<Long, Long> supAndOrgMap, DBRoute dbRoute, StringBuilder pProcessInfo, List<Long> prodIdBatchSubList) {
        StringBuilder prodSql = new StringBuilder("select fid from t_mal_prod where fsupplierid = ? AND fid in (");
        for (int i = 0; i < prodIdBatchSubList.size(); i++) {
            Long id = prodIdBatchSubList.get(i);
            prodSql.append(id);
            if (i != prodIdBatchSubList.size() - 1) {
                prodSql.append(",");
            }
        }
        prodSql.append(")");
        for (Map.Entry<Long, Long> entry : supAndOrgMap.entrySet()) {
            Long supplier = entry.getKey();
            Long org = entry.getValue();
            pProcessInfo.append("update supplier:").append(supplier).append("\n");
            pProcessInfo.append("update org:").append(org).append("\n");
            executeUpdateSql(prodSql, supplier, org, dbRoute);
        }
    }

    /**
     * Finds which of the page's products belong to this supplier and sets their fcreateorgid to
     * that supplier's organization.
     */
    private void executeUpdateSql(StringBuilder prodSql, Long supplier, Long org, DBRoute dbRoute) {
        List<Long> updateIds = new ArrayList<>(Page_Index_Max * 2);
        Object[] prodParams = new Object[1];
        prodParams[0] = supplier;
        try (DataSet dataSet = DB.queryDataSet("kd.scm.pmm.opplugin.upgrade.PmmProdOrgUpgradeService", DBRoute.of("pur"), prodSql.toString(), prodParams)) {
            for (Row row : dataSet) {
                updateIds.add(row.getLong("fid"));
            }
        }
        StringBuilder updateSql = new StringBuilder("update t_mal_prod_a set fcreateorgid = ? where fid in (");
        for (int i = 0; i < updateIds.size(); i++) {
            Long id = updateIds.get(i);
            updateSql.append(id);
            if (i != updateIds.size() - 1) {
                updateSql.append(",");
            }
        }
        // The fcreateorgid = 0 guard leaves rows that already have a creation organization
        // unchanged.
        updateSql.append(") AND fcreateorgid = 0");
        Object[] param = new Object[1];
        param[0] = org;
        DB.execute(dbRoute, updateSql.toString(), param);
    }
}
