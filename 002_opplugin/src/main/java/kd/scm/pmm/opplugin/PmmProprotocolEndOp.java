/*
 * Ends purchase protocols and takes their goods off sale in the product pool. Before the
 * transaction, each protocol's status is set to "E". After commit, the pool rows that reference
 * these protocols and are UNSOLD or SOLD are collected and passed to the download operation on
 * pmm_prodpool. A failed download is only written to the log and does not fail the end operation.
 */
package kd.scm.pmm.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.ExceptionUtil;
import kd.scm.malcore.enums.MallStatusEnum;

public class PmmProprotocolEndOp extends AbstractOperationServicePlugIn {
    private static final Log log = LogFactory.getLog(PmmProprotocolEndOp.class.getName());

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("protocolstatus");// 协议状态
        fieldKeys.add("confirmstatus");// 确认状态
        fieldKeys.add("id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dyn : dataEntities) {
            dyn.set("protocolstatus", "E");
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> idSet = new HashSet<Long>(1024);
        for (DynamicObject info : dataEntities) {
            idSet.add(info.getLong("id"));
        }

        // Skips the query entirely when the batch has no entities.
        if (idSet.size() > 0) {
            QFilter qFilter = new QFilter("protocol", "in", idSet);
            // The or is built inside the argument of and, which gives protocol in ids AND
            // (mallstatus UNSOLD OR SOLD); pool rows in any other mall status are left untouched.
            qFilter.and(new QFilter("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()).or("mallstatus", "=", MallStatusEnum.SOLD.getVal()));

            Set<Long> downloadPoolsIDs = new HashSet<Long>(1024);
            DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter.toArray());
            for (DynamicObject prodPool : prodPools) {
                downloadPoolsIDs.add(prodPool.getLong("id"));
            }
            log.info("downloadPoolsIDs=" + downloadPoolsIDs);
            // Returns without calling download when no pool row matches.
            if (downloadPoolsIDs.isEmpty()) {
                return;
            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            option.setVariableValue("ishasright", "true");
            // 协议结束后下架商品池中的商品
            OperationResult downloadResult = OperationServiceHelper.executeOperate("download", "pmm_prodpool", downloadPoolsIDs.toArray(), option);
            // Errors and validation messages are merged into one detail string and only logged, so
            // the method still returns normally.
            if (!downloadResult.isSuccess()) {
                String msg = ExceptionUtil.getErrorInfoDetails(downloadResult.getAllErrorOrValidateInfo());
                log.error(msg);
            }
        }


    }


}
