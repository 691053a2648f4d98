/*
 * Unaudits comment templates. Each selected template is reset to disabled, and its auditor and
 * audit date are cleared. Templates that were enabled before are then sent through the enable or
 * disable operation with strict mode off and rights set. For an all-use template, the enable
 * operation runs on the record with id 100 instead of on the selected one.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 点评模板反审核插件
 */
public final class PmmCommentTemplateUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fLst = e.getFieldKeys();
        fLst.add("alluse");
        fLst.add("enable");
        fLst.add("auditor");
        fLst.add("auditdate");
        fLst.add("commtplclassentry.class");
        fLst.add("commtplclassentry");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 反审核，如果是启用就禁用，不是启用的就不处理
        boolean isAll = false;
        // Collects the targets of the follow-up operations. An enabled all-use template adds 100L,
        // any other enabled template adds its own id, and disabled ones add nothing. For example,
        // an enabled all-use template plus enabled template 7 gives [100, 7] with isAll true.
        List<Long> ids = new ArrayList<>(dataEntities.length);
        for (DynamicObject dynamicObject : dataEntities) {
            if (dynamicObject.getBoolean("alluse") && "1".equals(dynamicObject.getString("enable"))) {
                isAll = true;
                ids.add(100L);
            } else if (!dynamicObject.getBoolean("alluse") && "1".equals(dynamicObject.getString("enable"))) {
                ids.add(dynamicObject.getLong("id"));
            }
            // 启用状态置为禁用，清空审核人、审核日期
            dynamicObject.set("enable", "0");
            dynamicObject.set("auditor", null);
            dynamicObject.set("auditdate", null);
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ishasright", String.valueOf(true));
        // If no selected template was enabled, the fields are still reset on the entities but no
        // follow-up operation runs.
        if (ids.isEmpty()) {
            return;
        }
        // If any entity was an enabled alluse template, template 100 goes to enable; the ids added
        // by non-alluse entities go to disable.
        if (isAll) {
            // 走启用逻辑
            OperationResult operationResult = OperationServiceHelper.executeOperate("enable", "pmm_commenttemplate", new Object[] {100L}, option);
            CommonUtil.check(operationResult);
            // Every 100 entry is removed so the disable call only gets the ids of non-all-use
            // templates; [100, 7] becomes [7].
            ids.removeIf(id -> id == 100L);
        }
        if (!ids.isEmpty()) {
            // 禁用
            OperationResult operationResult = OperationServiceHelper.executeOperate("disable", "pmm_commenttemplate", ids.toArray(), option);
            CommonUtil.check(operationResult);
        }
    }
}
