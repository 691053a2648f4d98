/*
 * Handles the product pool download. Within the transaction, each pool is set to hidden sale
 * status and invalid effect status, and its product's downloaddate is stamped with the current
 * time. After the transaction, the pmm_prodpool and ent_prodpool caches are cleared and the
 * downevent operation runs on the same pools.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.malcore.enums.ProdEffectStatusEnum;
import kd.scm.malcore.enums.SaleStatusEnum;

public class PmmProdPoolDownloadOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salestatus");
        fieldKeys.add("effectstatus");
        fieldKeys.add("protocol.id");
        fieldKeys.add("goods.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 商品池的自定义下载 ，这里将上下架状态改为 ”已隐藏“ 和 商品状态为 ”已失效“
        DynamicObject[] dataEntities = e.getDataEntities();
        // A set, so a product shared by several pools is loaded and stamped once.
        Set<Long> prodIds = new HashSet<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            dynamicObject.set("salestatus", SaleStatusEnum.HIDE.getVal());
            dynamicObject.set("effectstatus", ProdEffectStatusEnum.INVALID.getVal());
            DynamicObject goods = dynamicObject.getDynamicObject("goods");
            // A pool without goods still gets its status change; it only adds no product to stamp.
            if (goods == null){
                continue;
            }
            prodIds.add(goods.getLong("id"));
        }
        // One timestamp is shared by every product in the batch.
        Date now = TimeServiceHelper.now();
        QFilter qFilter = new QFilter("id", "in", prodIds);
        DynamicObject[] prods = BusinessDataServiceHelper.load("pmm_prodmanage", "downloaddate", qFilter.toArray());
        for (DynamicObject prod : prods) {
            prod.set("downloaddate", now);
        }
        SaveServiceHelper.save(prods);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Clears the business-data cache of both pool entity types once the status changes have
        // been made in the transaction.
        BusinessDataServiceHelper.removeCache(BusinessDataServiceHelper.newDynamicObject("pmm_prodpool").getDynamicObjectType());
        BusinessDataServiceHelper.removeCache(BusinessDataServiceHelper.newDynamicObject("ent_prodpool").getDynamicObjectType());
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            prodPoolIds.add(dataEntity.getLong("id"));
        }
        // downevent runs with ishasright true and isStrict false on the ids of all pools in this
        // operation, and its result goes to CommonUtil.check.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        CommonUtil.check(
                OperationServiceHelper.executeOperate("downevent", "pmm_prodpool", prodPoolIds.toArray(), option));
    }
}
