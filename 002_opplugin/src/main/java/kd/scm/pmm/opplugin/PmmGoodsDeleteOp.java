/*
 * Goods delete operation. Before the transaction it cancels the whole delete if any goods being
 * deleted appears in a mall order, an inventory adjustment or an audited listing request. These
 * are checked in that order, and only the first match is reported. Product pool references are
 * left out of the standard reference check. Instead, the pools listed on the goods' protocol rows
 * are deleted in the same transaction as the goods.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 商品删除操作插件
 */
public class PmmGoodsDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) { // 准备字段
        List<String> fieldKeys = e.getFieldKeys();
        // Protocol row pools must be loaded so beginOperationTransaction can collect their ids.
        fieldKeys.add("protocolentry.prodpool");
    }

    /**
     * 添加参数，忽略商品池的关联校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Tells the reference check to ignore references from pmm_prodpool and ent_prodpool, so
        // pools do not block the delete.
        this.getOption().setVariableValue("ignorerefentityids", "pmm_prodpool,ent_prodpool");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<ExtendedDataEntity> validExtDataEntities = e.getValidExtDataEntities();
        // Capacity is size divided by the load factor; for example, 3 valid entities give
        // (int)(3/0.75) = 4.
        List<Object> idList = new ArrayList<>((int)(validExtDataEntities.size() / 0.75));
        for (ExtendedDataEntity dataEntity : validExtDataEntities) {
            idList.add(dataEntity.getDataEntity().getPkValue());
        }

        boolean isCancel = false;

        // Matches any document that has an entry row whose goods id is among the goods being
        // deleted. Only goods that passed validation are included.
        QFilter entrygoodsIdFilter = new QFilter("entryentity.goods.id", "in", idList);
        QFilter[] filters = {entrygoodsIdFilter};

        //判断关联商城订单
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mal_order",
                "id,billno,entryentity.goods.number", filters, "entryentity.goods.number")) {
            // A set holds the goods numbers, so goods that appear on several orders are listed
            // once.
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> {
                goodNumberSet.add(row.getString("entryentity.goods.number"));
            });
            // Any match cancels the whole operation, not just the goods concerned. The message
            // lists each goods number on its own line.
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0",
                        "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联商城订单，不允许删除", "PmmGoodsDeleteOp_1",
                        "scm-pmm-opplugin", new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
                // Returning here skips the later checks, so only one reason is reported.
                return;
            }
        }
        //判断关联库存调整单
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_instock",
                "id,entryentity.goods.number", filters, "entryentity.goods.number")) {
            // Same check against inventory adjustments, using the unchanged goods filter.
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> {
                goodNumberSet.add(row.getString("entryentity.goods.number"));
            });
            // Cancels the operation and lists the goods that have inventory adjustments.
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0",
                        "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("有关联库存调整，不允许删除", "PmmGoodsDeleteOp_2",
                        "scm-pmm-opplugin", new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
                return;
            }
        }
        //判断关联上架申请单（已审核）
        entrygoodsIdFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // Uses the goods filter after it was extended with billstatus equal to audited, so listing
        // requests that are not yet audited do not block the delete.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ent_prodrequest",
                "id,entryentity.goods.number", entrygoodsIdFilter.toArray(), "entryentity.goods.number")) {
            Set<String> goodNumberSet = new HashSet<>();
            ds.forEach(row -> {
                goodNumberSet.add(row.getString("entryentity.goods.number"));
            });
            // The last check has no return; the method ends either way.
            if (goodNumberSet.size() > 0) {
                isCancel = true;
                StringBuilder msgSb = new StringBuilder();
                msgSb.append(ResManager.loadKDString("商品", "PmmGoodsDeleteOp_0",
                        "scm-pmm-opplugin", new Object[0]));
                for (String goodNumber : goodNumberSet) {
                    msgSb.append(goodNumber).append('\n');
                }
                msgSb.append(ResManager.loadKDString("已关联上架申请单，不允许删除。", "PmmGoodsDeleteOp_3",
                        "scm-pmm-opplugin", new Object[0]));
                e.setCancel(isCancel);
                e.setCancelMessage(msgSb.toString());
            }
        }
    }

    /**
     * 执行前事务处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 收集分录中的商品池id，删除对应商品池数据
        List<Long> prodPoolIdList = new ArrayList<>();
        for (DynamicObject dynamicObject : dataEntities) {
            DynamicObjectCollection protocolEntry = dynamicObject
                    .getDynamicObjectCollection("protocolentry");
            for (DynamicObject entry : protocolEntry) {
                // The pool ids collected here are deleted in the same transaction as the goods; an
                // entry without a prodpool has none to delete.
                if (entry.getDynamicObject("prodpool") != null) {
                    prodPoolIdList.add(entry.getDynamicObject("prodpool").getLong("id"));
                }
            }
        }
        // Runs even when no protocol row has a pool, in which case the filter's id list is empty.
        DeleteServiceHelper.delete("pmm_prodpool",
                new QFilter[] {new QFilter("id", "in", prodPoolIdList) });
    }
}
