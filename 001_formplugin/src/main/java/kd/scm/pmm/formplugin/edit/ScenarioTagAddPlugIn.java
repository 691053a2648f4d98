/*
 * Runs a dialog that adds, renames or deletes one scenario tag and reports the outcome to the
 * opening form through returnDataToParent. The opener's custom parameters decide the mode: tagid
 * and tagname mean an existing tag, and tagnames lists names that are already taken. For tagadd,
 * beforeDoOperation first rejects a duplicate name, then afterDoOperation submits a
 * pmm_scenariotag record and closes the dialog. Remove either asks for confirmation, which
 * confirmCallBack answers, or signals at once. This plugin deletes nothing itself; it only returns
 * isdeletetag for the parent to act on.
 */
package kd.scm.pmm.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ScenarioTagAddPlugIn extends AbstractFormPlugin {
    
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "tagadd":
                // The tag is saved and the dialog closed only when tagadd and the tag's submit
                // succeeded, so a tagadd cancelled by checkTag or a failed submit keeps the dialog
                // open for correction.
                if (args.getOperationResult().isSuccess()) {
                    // saveTag also returns true when the name was not changed, so in that case the
                    // dialog closes without submitting anything or returning any data.
                    if (saveTag()) {
                        this.getView().close();
                    }
                }
                break;
            case "remove":
                remove();
                break;
            default:
                break;
        }
    }
    
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "tagadd":
                // checkTag may cancel tagadd, and only this hook can stop the operation before it
                // runs.
                checkTag(args);
                break;
            default:
                break;
        }
    }
    
    /**
     * 新建事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map customParams = getView().getFormShowParameter().getCustomParams();
        // Edit mode needs both tagid and tagname; the current name is prefilled so that checkTag
        // and saveTag can tell whether it changed.
        if (customParams.get("tagid") != null && customParams.get("tagname") != null) {
            String tagname = customParams.get("tagname").toString();
            this.getModel().setValue("tag", tagname);
        } else {
            // A new tag has nothing to delete yet, so the remove button is disabled.
            this.getView().setEnable(false, "btn_remove");
        }
    }
    
    
    private void remove() {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a tagid there is no existing tag, so remove does nothing and shows no message.
        if (customParams.get("tagid") == null) {
            return;
        }
        // A confirmation is shown only when hasGoods is the string "true"; a tag without goods is
        // signalled for deletion at once.
        if (customParams.get("hasGoods") != null && "true".equals(customParams.get("hasGoods").toString())) {
            String msg = ResManager.loadKDString("该标签下已存在商品，将一并删除，确认要删除吗?", "ScenarioTagAddPlugIn_0",
                    "scm-pmm-formplugin");
            // The callback id "deletetag" must match the id checked in confirmCallBack, or the
            // answer is ignored.
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletetag"));
        } else {
            Map map = new HashMap(16);
            map.put("isdeletetag", "true");
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("deletetag".equals(e.getCallBackId())) {
            // Only a result value of "Yes" sends the deletion signal; any other answer leaves the
            // dialog open and returns nothing.
            if ("Yes".equals(e.getResultValue())) {
                Map map = new HashMap(16);
                map.put("isdeletetag", "true");
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        }
    }
    
    
    /**
     * Passes an unchanged name before the duplicate check, so a tagnames list that holds the
     * current name does not block a plain save. A null tag value skips both checks. Matching uses
     * exact, case-sensitive String equality: with tagnames [A, B], typing "B" cancels and "b"
     * passes.
     */
    private void checkTag(BeforeDoOperationEventArgs e) {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.getModel().getValue("tag") != null && customParams.get("tagname") != null
            && customParams.get("tagname").toString().equals(this.getModel().getValue("tag").toString())) {
            return;
        }
        List tagnameList = (List) customParams.get("tagnames");
        if (this.getModel().getValue("tag") != null && tagnameList != null
            && tagnameList.contains(this.getModel().getValue("tag").toString())) {
            String msg = ResManager.loadKDString("同一个场景下面标签名称不能重复，请修改标签名称。",
                    "ScenarioTagAddPlugIn_1", "scm-pmm-formplugin");
            this.getView().showTipNotification(msg);
            // Cancelling stops tagadd, so the dialog stays open with the tip shown for the user to
            // change the name.
            e.setCancel(true);
            e.setCancelMessage(msg);
        }
    }
    
    
    /**
     * Returns true without saving when the name is unchanged. Otherwise it loads the tag by tagid
     * (edit) or creates a new one, then submits it. It returns the submit's success, which
     * afterDoOperation uses to decide whether to close.
     */
    private boolean saveTag() {
        Map customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.getModel().getValue("tag") != null && customParams.get("tagname") != null
            && customParams.get("tagname").toString().equals(this.getModel().getValue("tag").toString())) {
            return true;
        }
        Map returnmap = new HashMap(16);
        DynamicObject tag = null;
        if (customParams.get("tagid") != null) {
            // tagid is parsed with Long.parseLong, so a value that is not numeric throws
            // NumberFormatException here.
            tag = BusinessDataServiceHelper.loadSingle(Long.parseLong(customParams.get("tagid").toString()),
                    "pmm_scenariotag");
            returnmap.put("isedittag", "true");
            // This tagid is overwritten below with the submitted primary key when the submit
            // succeeds.
            returnmap.put("tagid", customParams.get("tagid"));
            returnmap.put("tagname", this.getModel().getValue("tag"));
        } else {
            tag = BusinessDataServiceHelper.newDynamicObject("pmm_scenariotag");
        }
        tag.set("name", this.getModel().getValue("tag"));
        // Every saved tag, new or edited, is stored with enable set to "1".
        tag.set("enable", "1");
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("isStrict", String.valueOf(false));
        option.setVariableValue("ignoreValidation", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        OperationResult submitResult =
            OperationServiceHelper.executeOperate("submit", "pmm_scenariotag", new DynamicObject[] {tag}, option);
        // On a failed submit nothing is returned; its message is shown and the dialog stays open.
        if (submitResult.isSuccess()) {
            returnmap.put("name", this.getModel().getValue("tag"));
            // Exactly one object is submitted, so the first success id is that tag's key.
            returnmap.put("tagid", submitResult.getSuccessPkIds().get(0));
            // isaddtag is set for edits too, so the parent gets both isedittag and isaddtag for a
            // renamed tag.
            returnmap.put("isaddtag", "true");
            this.getView().returnDataToParent(returnmap);
        } else {
            this.getView().showErrorNotification(submitResult.getMessage());
        }
        return submitResult.isSuccess();
    }
    
    
    
    
    
    
}
