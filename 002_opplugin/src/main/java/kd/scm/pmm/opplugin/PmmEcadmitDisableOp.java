/*
 * Disables platform access records by setting their open status to "3" inside the operation
 * transaction. The open status is loaded first so it can be written.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 平台接入禁用插件
 */
public class PmmEcadmitDisableOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fields = e.getFieldKeys();
        fields.add("openstatus");
    }

    /**
     * 已禁用
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject bill : dynamicObjects) {
            // Every selected record gets the same value whatever its current status, and no other
            // field is touched.
            bill.set("openstatus", "3");
        }
    }
}
