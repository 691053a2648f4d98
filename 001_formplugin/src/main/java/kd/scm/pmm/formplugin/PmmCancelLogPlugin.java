/*
 * Handles the confirm button of a dialog that cancels pmm_goodsrulelog records. beforeDoOperation
 * first checks that the user holds the required permission on pmm_goodsrulelog in the pmm app, and
 * then that a cancel reason was entered. If either check fails, it shows an error and cancels the
 * operation. afterDoOperation then calls confirm. confirm reads the record ids passed in the show
 * parameters and runs "operatecancel" on them with a message built from the reason and the user
 * name. It then closes the dialog.
 */
package kd.scm.pmm.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PmmCancelLogPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("confirm".equals(operateKey)) {
            // The permission check is made per application, so it needs the id of the pmm app.
            String appId = AppMetadataCache.getAppInfo("pmm").getId();
            // 作废原因
            Object cancelReason = this.getModel().getValue("cancelreason");
            // Permission is checked before the reason, so a user without the right sees only the
            // permission error, even if the reason is also blank.
            boolean isPer = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()), appId,
                    "pmm_goodsrulelog", "4/BI8I=LMU5J");
            // 没有权限不让操作
            if (!isPer) {
                String msg = ResManager.loadKDString("无“商品监控日志”的“人工处理”权限，请联系管理员。", "PmmCancelLogPlugin_2", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);
                // The operation is already cancelled, so the reason check is skipped.
                return;
            }
            // The reason is a text field, which reads "" until typed and may be null once cleared;
            // both are refused here too.
            if (cancelReason == null || StringUtils.isEmpty(String.valueOf(cancelReason))) {
                String msg = ResManager.loadKDString("作废原因不能为空。", "PmmCancelLogPlugin_0", "scm-pmm-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                args.setCancel(true);

            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("confirm".equals(operateKey)) {
            confirm();
        }
    }

    private void confirm() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // If the dialog was opened without "ids", confirm does nothing and the dialog stays open.
        if (null != customParams.get("ids")) {
            // "ids" is a JSON array string. Each element is turned into a long through its string
            // form, so both 123 and "123" become 123L. A non-numeric element throws
            // NumberFormatException.
            List<Object> ids = (List<Object>) SerializationUtils.fromJsonString(String.valueOf(customParams.get("ids")), List.class);
            List<Long> logIds = new ArrayList<>(16);
            for (Object id : ids) {
                logIds.add(Long.parseLong(String.valueOf(id)));
            }

            String userName = RequestContext.get().getUserName();
            Object cancelReason = this.getModel().getValue("cancelreason");
            // {0} and {1} are filled in order. For example, reason "expired" from user "u1" gives
            // the text with "expired" after the reason label and "u1" after the canceller label.
            String msg = ResManager.loadKDString("作废原因：{0};作废人：{1}", "PmmCancelLogPlugin_1", "scm-pmm-formplugin", new Object[]{cancelReason, userName});
            OperateOption option = OperateOption.create();
            // The option values are passed as strings. The built message reaches the operation
            // under the key "msg".
            option.setVariableValue("ishasright", String.valueOf(true));
            option.setVariableValue("isStrict", String.valueOf(false));
            option.setVariableValue("msg", msg);
            // All ids are cancelled in one call, and the dialog then closes whatever the operation
            // returns.
            OperationServiceHelper.executeOperate("operatecancel", "pmm_goodsrulelog", logIds.toArray(), option);
            this.getView().close();
        }
    }
}
