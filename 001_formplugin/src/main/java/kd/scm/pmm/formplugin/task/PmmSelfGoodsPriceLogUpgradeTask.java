/*
 * Scheduled job that runs the self-goods price-log upgrade once per execution and passes in the
 * current time from TimeServiceHelper.now(). Start and end markers are logged around the call.
 */
package kd.scm.pmm.formplugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.pmm.business.service.PmmSelfGoodsUpgradeService;

/**
 *
 *历史协议商品价格日志版本升级
 */
public class PmmSelfGoodsPriceLogUpgradeTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(kd.scm.pmm.formplugin.task.PmmSelfGoodsPriceLogUpgradeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("kd.scm.pmm.formplugin.task.PmmSelfGoodsPriceLogUpgradeTask execute start ---------");
        // A failure is logged and rethrown, so the schedule records the run as failed.
        try {
            PmmSelfGoodsUpgradeService service = new PmmSelfGoodsUpgradeService();
            // The service gets the run's current time as its only input.
            service.selfGoodsUpgradeExecuteService(TimeServiceHelper.now());
        } catch (Exception e) {
            log.error(ExceptionUtil.getStackTrace(e));
            throw e;
        }
        // This end marker is reached only when the upgrade returns normally, because a failure is
        // rethrown above.
        log.info("kd.scm.pmm.formplugin.task.PmmSelfGoodsPriceLogUpgradeTask execute end ---------");
    }
}
