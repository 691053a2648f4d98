/*
 * Stops the channel configuration enable operation when it would push the number of enabled
 * channels above ten. It counts the records already enabled in pmm_compconfig and adds the number
 * selected. If the total is too high, it cancels the whole operation with a message instead of
 * enabling part of the batch.
 */
package kd.scm.pmm.opplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 频道配置启用插件
 */
public class PmmCompConfigEnableOp extends AbstractOperationServicePlugIn {
    /**
     * 最多启用的频道数
     */
    private static final int MAX_ENABLE_COUNT = 10;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("enable");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the enable key is checked, so other operations bound to this plugin pass straight
        // through.
        if (e.getOperationKey().equals("enable")) {
            DynamicObject[] selectDyns = e.getDataEntities();
            DynamicObjectCollection query = QueryServiceHelper.query("pmm_compconfig", "enable",
                    new QFilter[]{new QFilter("enable", "=", true)});
            // Example: 8 already enabled plus 3 selected gives 11, which is above 10 and cancels;
            // 8 plus 2 gives 10 and is allowed.
            int enableCount = selectDyns.length + query.size();
            if (enableCount > MAX_ENABLE_COUNT) {
                e.setCancelMessage(MessageFormat.format(ResManager.loadKDString(
                        "最多只能启用10个频道。", "PmmCompConfigEnableOp_0", "scm-pmm-opplugin"), query.size()));
                e.setCancel(true);
            }
        }

    }
}
