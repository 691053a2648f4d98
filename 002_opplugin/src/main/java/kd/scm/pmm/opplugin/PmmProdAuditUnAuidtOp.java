/*
 * Loads cfmstatus and billstatus and, before the operation transaction, overwrites cfmstatus on
 * each bill being unaudited. This is the same reset the unsubmit plugin performs.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 反审核时将确认状态置为 E
 */
public class PmmProdAuditUnAuidtOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            // No condition is checked, so any status, including null, ends as E.
            info.set("cfmstatus", "E");
        }
    }
}
