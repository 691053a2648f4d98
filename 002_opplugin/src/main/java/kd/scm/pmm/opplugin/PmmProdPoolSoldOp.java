/*
 * Hands a product pool batch on to the salestatusset operation once this operation's transaction
 * has committed. onPreparePropertys loads the same sale-status fields as the status-setting
 * plugin, though this class never reads them.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * @description 采购商品池设置售卖
 */
public class PmmProdPoolSoldOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salestatus");
        fieldKeys.add("isgoodvisible");
        fieldKeys.add("entryentity.orgname");
        fieldKeys.add("protocol");
        fieldKeys.add("protocolentry");
        fieldKeys.add("mallstatus");
        fieldKeys.add("goods");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The ids of every entity in the batch are collected with no mall status filter and sent
        // with ishasright and isStrict passed as strings.
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Long> prodPoolIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            prodPoolIds.add(dataEntity.getLong("id"));
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        // The operation result goes to CommonUtil.check instead of being ignored.
        CommonUtil.check(OperationServiceHelper.executeOperate("salestatusset", "pmm_prodpool", prodPoolIds.toArray(), option));
    }
}
