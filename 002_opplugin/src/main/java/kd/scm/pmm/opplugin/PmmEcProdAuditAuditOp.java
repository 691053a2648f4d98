/*
 * Carries out the effects of auditing product publish applications. Goods ids are gathered from
 * each application's entry rows and split by business type into an upload set and a download set.
 * Each set is mapped to its mall goods status records, which are sent through the mallupload or
 * malldownload operation. A failed sub-operation throws, which stops the audit with that
 * sub-operation's message.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 操作插件：产品发布申请审核插件
 */
public class PmmEcProdAuditAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the business type and each entry's goods id are needed to build the two id sets.
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        // The sets drop goods repeated on several entries or applications. The same goods can land
        // in both sets if upload and download applications for it are audited in one batch.
        Set<Long> uploadGoodsIdSet = new HashSet<>(1024);
        Set<Long> downloadGoodsIdSet = new HashSet<>(1024);

        for (DynamicObject dataEntity : dataEntities) {
            String biztype = dataEntity.getString("biztype");
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                long goodsId = entry.getLong("goods.id");
                // Type "1" marks upload and "2" marks download; an application of any other type
                // adds nothing here.
                if ("1".equals(biztype)) {
                    uploadGoodsIdSet.add(goodsId);
                }
                if ("2".equals(biztype)) {
                    downloadGoodsIdSet.add(goodsId);
                }
            }
        }

        // Both nested operations get these options: strict mode off and the has-right flag set to
        // true.
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // 商品上传
        if (!uploadGoodsIdSet.isEmpty()) {
            Set<Long> uploadStatusIdSet = new HashSet<>(1024);
            // A goods id can match several status records, and all their ids are collected; the
            // data set is closed by try-with-resources.
            try (DataSet uploadDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status", "id", new QFilter[] { new QFilter("mallgoods.id", "in", uploadGoodsIdSet) },
                    null)) {
                for (Row row : uploadDs) {
                    uploadStatusIdSet.add(row.getLong("id"));
                }
                // The upload runs before the download. It is called even if no status record
                // matched, in which case it gets an empty id array.
                OperationResult uploadResult = OperationServiceHelper.executeOperate("mallupload",
                        "pbd_mallgoods_status", uploadStatusIdSet.toArray(), option);
                check(uploadResult);
            }
        }
        // 商品下载
        if (!downloadGoodsIdSet.isEmpty()) {
            Set<Long> downloadStatusIdSet = new HashSet<>(1024);
            try (DataSet downloadDs = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(),
                    "pbd_mallgoods_status", "id",
                    new QFilter[] { new QFilter("mallgoods.id", "in", downloadGoodsIdSet) }, null)) {
                for (Row row : downloadDs) {
                    downloadStatusIdSet.add(row.getLong("id"));
                }
                OperationResult downloadResult = OperationServiceHelper.executeOperate("malldownload",
                        "pbd_mallgoods_status", downloadStatusIdSet.toArray(), option);
                check(downloadResult);
            }
        }
    }

    /**
     * 操作结果检验，失败时抛出异常
     *
     * @param operationResult
     */
    private void check(OperationResult operationResult) {
        // Uses the first detailed error or validation message, and falls back to the result's
        // overall message when there are none.
        if (!operationResult.isSuccess()) {
            if (operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                throw new KDBizException(operationResult.getMessage());
            } else {
                throw new KDBizException(operationResult.getAllErrorOrValidateInfo().get(0).getMessage());
            }
        }
    }
}
