/*
 * When product change bills are confirmed as disagreed, sets each bill's confirmation status to
 * "C". It also records the current user, the current time and, if the operation option carries
 * one, an opinion. All bills are then saved together after the operation transaction.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 商品确认后不同意单据操作插件
 */
public class PmmProdManageChangeCfmDisagreeOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("cfmopinion");
        fieldKeys.add("cfm");
        fieldKeys.add("cfmdate");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] tempObjs = e.getDataEntities();
        // All bills are updated in memory first, then written in one save.
        for (DynamicObject obj : tempObjs) {
            confirm(obj);
        }
        SaveServiceHelper.save(tempObjs);
    }

    private void confirm(DynamicObject changeBillObj) {
        changeBillObj.set("cfmstatus", "C");
        // The opinion comes from the operation option's "opinion" variable. Without that variable,
        // cfmopinion is left unchanged.
        if (this.getOption().containsVariable("opinion")) {
            changeBillObj.set("cfmopinion", getOption().getVariableValue("opinion"));
        }
        // The user and date are set on every bill, whether or not an opinion was given.
        changeBillObj.set("cfm", RequestContext.get().getCurrUserId());
        changeBillObj.set("cfmdate", TimeServiceHelper.now());
    }
}
