/*
 * For unaudit of a combined product approval, loads the bill status and enable fields and
 * registers PmmProdCombineApproveUnAuditValidator. No data is changed by this plugin.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdCombineApproveUnAuditValidator;

/**
 * 商品合并审批反审核
 */
public class PmmProdCombineApproveUnAuditOp extends AbstractOperationServicePlugIn {
    /**
     * Both constants serve only as keys added to the load list in onPreparePropertys.
     */
    private static final String BILLSTATUS = "billstatus";
    private static final String ENABLE = "enable";

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add(BILLSTATUS);
        fieldKeys.add(ENABLE);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // This is the unaudit's only check from this plugin.
        e.addValidator(new PmmProdCombineApproveUnAuditValidator());
    }
}
