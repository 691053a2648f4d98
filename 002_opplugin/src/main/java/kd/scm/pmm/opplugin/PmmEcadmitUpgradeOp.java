/*
 * Upgrade service for e-commerce authorization data. beforeExecuteSqlWithResult returns an
 * UpgradeResult marked "warning" and successful, whose try block only sets localized log messages.
 * If an exception occurs, the result is marked failed, the error is logged and a KDBizException is
 * thrown. The deprecated static upgrade returns true.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 电商授权数据升级服务
 */
public class PmmEcadmitUpgradeOp implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PmmEcadmitUpgradeOp.class);


    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to "warning" before any step runs and stays that way on success.
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("开始执行电商授权数据升级",
                "PmmEcadmitUpgradeOp_0", "scm-mal-opplugin", new Object[0]));

            result.setSuccess(true);
            result.setLog(pProcessInfo.append(ResManager.loadKDString("电商授权数据升级完毕",
                "PmmEcadmitUpgradeOp_1", "scm-mal-opplugin", new Object[0])).toString());
        } catch (Exception e) {
            // The exception message becomes the error info. That same text is then used as the
            // KDBizException message, so callers see the original cause.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("电商授权数据升级执行异常",
                "PmmEcadmitUpgradeOp_2", "scm-mal-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            throw new KDBizException(result.getErrorInfo());
        }
        return result;
    }

    @Deprecated
    public static boolean upgrade(String dbKey, StringBuilder pProcessInfo) {
        return true;
    }

}
