/*
 * Attaches each audited product pool to its product, then fires the sold operation for pools
 * already in the mall's SOLD state. Inside the operation transaction, pools are grouped by goods
 * id, the matching pmm_prodmanage products are loaded, each pool is appended as a protocolentry
 * row, and the products are saved. A protocol-less first entry displaced by a pool that has a
 * protocol is afterwards deleted as a pool. After the transaction, pools whose mallstatus is SOLD
 * are passed to the pmm_prodpool sold operation.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * description: 商品池审核
 */
public class PmmProdPoolAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(PmmProdPoolAuditOp.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are read later: goods_id when grouping, protocol in the entry loop, and
        // mallstatus after the transaction. They must therefore be loaded with the operation's
        // entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("goods.id");
        fieldKeys.add("protocol.id");
        fieldKeys.add("mallstatus");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 将商品池信息更新到商品的分录里
        DynamicObject[] dataEntities = e.getDataEntities();
        addProdEntry(dataEntities);
    }
    private void addProdEntry(DynamicObject[] prodPoolDynArray) {
        //将当前审核的商品池加入对应的商品分录中
        Map<Long, List<DynamicObject>> prodIdAndPoolsMap = new HashMap<>(prodPoolDynArray.length);
        for (DynamicObject prodPoolDyn : prodPoolDynArray) {
            List<DynamicObject> prodPools = prodIdAndPoolsMap.computeIfAbsent(prodPoolDyn.getLong("goods_id"),
                    k -> new ArrayList<>(prodPoolDynArray.length));
            prodPools.add(prodPoolDyn);
        }
        DynamicObject[] prodDynArray = BusinessDataServiceHelper.load("pmm_prodmanage",
                "id,status,isprotocolprod,protocolentry.prodpool,protocolentry.protocol",
                new QFilter[]{new QFilter("id", "in", prodIdAndPoolsMap.keySet())});
        List<Long> deleteProdPoolIdList = new ArrayList<>(prodDynArray.length);
        for (DynamicObject prodDyn : prodDynArray) {
            // Not null here, since products are loaded only by the map's keys.
            List<DynamicObject> prodPoolDynList = prodIdAndPoolsMap.get(prodDyn.getLong("id"));
            for (DynamicObject prodPoolDyn : prodPoolDynList) {
                // 有协议的商品池审核时，移除首行无协议的旧商品池分录，并删除该旧商品池
                DynamicObjectCollection prodProtocolEntry = prodDyn.getDynamicObjectCollection("protocolentry");
                // Checked per pool. For example, entries [pool A without protocol] plus audited
                // pool B with protocol P queue A for deletion and leave [B/P]. A pool without a
                // protocol is simply appended.
                if (prodPoolDyn.getDynamicObject("protocol") != null && !prodProtocolEntry.isEmpty() && prodProtocolEntry.get(0).getDynamicObject("protocol") == null) {
                    deleteProdPoolIdList.add(prodProtocolEntry.get(0).getLong("prodpool_id"));
                    prodProtocolEntry.remove(0);
                }

                DynamicObject newProdProtocolEntry = prodProtocolEntry.addNew();
                newProdProtocolEntry.set("prodpool", prodPoolDyn);
                // 协议商品
                DynamicObject protocol = prodPoolDyn.getDynamicObject("protocol");
                if (protocol != null){
                    // isprotocolprod is only ever set to true here, never reset.
                    prodDyn.set("isprotocolprod", true);
                }
                newProdProtocolEntry.set("protocol", protocol);
            }
        }
        SRMStoreDataTraceHelper.saveStoreData(prodDynArray);
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // Displaced pools are deleted with ishasright true and isStrict false. A failed delete is
        // only logged, so the audit and the product save still stand.
        if (!deleteProdPoolIdList.isEmpty()) {
            OperationResult operationResult =
                    OperationServiceHelper.executeOperate("delete", "pmm_prodpool", deleteProdPoolIdList.toArray(), option);
            if (!operationResult.isSuccess()) {
                logger.warn(ExceptionUtil.getErrorInfoDetails(operationResult.getAllErrorOrValidateInfo()));
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 商城状态为 SOLD 的商品池自动执行已售操作
        uploadedProdSoldPublish(dataEntities);
    }

    private void uploadedProdSoldPublish(DynamicObject[] prodPoolDynArray){
        List<Long> prodSoldProdIds = new ArrayList<>(prodPoolDynArray.length);
        for (DynamicObject dynamicObject : prodPoolDynArray) {
            String mallStatus = dynamicObject.getString("mallstatus");
            if (MallStatusEnum.SOLD.getVal().equals(mallStatus)) {
                prodSoldProdIds.add(dynamicObject.getLong("id"));
            }
        }
        if (prodSoldProdIds.isEmpty()) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // The sold operation uses the same ishasright and isStrict options, and its result goes to
        // CommonUtil.check.
        CommonUtil.check(OperationServiceHelper.executeOperate("sold", "pmm_prodpool", prodSoldProdIds.toArray(), option));
    }
}
