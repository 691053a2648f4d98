/*
 * Upgrade step that sets the creating organization on one row of t_mal_commentstrategy and one row
 * of t_mal_commenttemplate to the root organization's id. beforeExecuteSqlWithResult wraps upgrade
 * and marks the result successful when it returns true. On any exception it records the message,
 * logs it and rethrows it as KDBizException. upgrade looks up the root org id, falling back to a
 * query and then to a constant, and runs two parameterized updates on the route named by
 * dbRouteKey.
 */
package kd.scm.pmm.opplugin.upgrade;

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
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 商品评价增加创建组织，将旧的数据填充
 *
 */
public class PmmCommentOrgUpgradeService implements IUpgradeService {

	private static Log logger = LogFactory.getLog(PmmCommentOrgUpgradeService.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(final String ver, final String iteration, final String dbRouteKey,final String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		result.setEl("warning");
		StringBuilder pProcessInfo = new StringBuilder();
		try {
			result.setLog(ResManager.loadKDString("开始执行商品评价创建组织升级", "PmmCommentOrgUpgradeService_0",
					"scm-pmm-opplugin"));
			boolean upgradeResult = this.upgrade(dbRouteKey, pProcessInfo);
			if (upgradeResult) {
				result.setSuccess(true);
			} else {
				result.setSuccess(false);
				result.setErrorInfo(pProcessInfo.toString());
			}
			result.setLog(ResManager.loadKDString("执行商品评价创建组织升级结束", "PmmCommentOrgUpgradeService_1",
					"scm-pmm-opplugin"));
		} catch (Exception e) {
			// If upgrade got far enough, pProcessInfo already holds the root org id, so the error
			// text shows that id followed by the exception message.
			result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
			result.setSuccess(false);
			String errorInfo = ResManager.loadKDString("执行商品评价创建组织升级异常", "PmmCommentOrgUpgradeService_2",
					"scm-pmm-opplugin");
			logger.warn(errorInfo, e);
			// Rethrowing means no result object is returned on failure; the caller sees only the
			// exception.
			throw new KDBizException(result.getErrorInfo());
		}
		return result;
	}

	private boolean upgrade(final String dbRouteKey, StringBuilder pProcessInfo) {
		DBRoute dbRoute = new DBRoute(dbRouteKey);
		Long rootOrgId = null;
		try {
			rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		} catch (Exception e) {
			// When the org service throws, the id is read directly from t_org_structure on the sys
			// route.
			DBRoute sysDbRoute = new DBRoute("sys");
			String sqlStr = "select forgid from t_org_structure where fparentid = 0 and fviewid = 15";
			try (DataSet ds = DB.queryDataSet("PmmCommentOrgUpgradeService.upgrade", sysDbRoute, sqlStr, null)){
				for (Row row : ds) {
					// If the query returns several rows, the last one wins; no rows leaves the id
					// null.
					rootOrgId = row.getLong("forgid");
				}
			} 
		}
		// A zero id is treated the same as a missing one and replaced by the constant.
		if (rootOrgId == null || rootOrgId == 0L) {
			rootOrgId = 100000L;
		}
		pProcessInfo.append("PmmCommentOrgUpgradeService rootOrgId:").append(rootOrgId);
		Object[] param = new Object[1];
		param[0] = rootOrgId;
		// Both updates share the same one-element parameter array holding the root org id.
		DB.execute(dbRoute, "update t_mal_commentstrategy set fcreateorgid = ? where fid = 1692788541291215872", param);
		DB.execute(dbRoute, "update t_mal_commenttemplate set fcreateorgid = ? where fid = 100", param);
		return true;
	}

}
