/*
 * After commit, clears the BusinessDataServiceHelper cache for the entity types of pmm_prodpool
 * and ent_prodpool; blank objects are created only to obtain each type.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description: 商城售卖商品发布
 */
public class PmmProdPoolSoldPublishOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        BusinessDataServiceHelper.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_prodpool").getDynamicObjectType());
        BusinessDataServiceHelper.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_prodpool").getDynamicObjectType());
    }
}
