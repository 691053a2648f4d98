/*
 * Adds a "selfupgrade" toolbar action to a business-rule list that dispatches a real-time job
 * running the class named in setTaskClassname, routed to the same service app as this form.
 * Completion is signalled through the "taskcloseback" close callback, which shows a success
 * notification.
 */
package kd.scm.pmm.formplugin.list;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 业务规则个性化相关
 */
public class PmmOperateruleList extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        if ("selfupgrade".equals(itemKey)) {
            // 采购价格库升级
            JobInfo jobInfo = new JobInfo();
            // 使用相同的appId作为路由
            String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
            jobInfo.setAppId(routeAppId);
            jobInfo.setJobType(JobType.REALTIME); // 实时任务
            jobInfo.setName(ResManager.loadKDString("数据升级中", "PmmOperateruleList_0", "scm-pmm-formplugin"));
            // Each click gets a fresh random job id, so repeated upgrades are dispatched as
            // separate jobs.
            jobInfo.setId(UUID.randomUUID().toString());
            jobInfo.setTaskClassname("kd.scm.pmm.formplugin.task.PmmSelfGoodsPriceLogUpgradeTask");
            Map<String,Object> params = new HashMap<>();
            jobInfo.setParams(params);
            // 执行完任务后回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
            clientJobInfo.setCloseCallBack(closeCallBack);
            // The job form cannot be moved to the background, so the user waits until it closes.
            clientJobInfo.setCanBackground(false);
            JobForm.dispatch(clientJobInfo, getView());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("taskcloseback".equals(closedCallBackEvent.getActionId())) {
            // Shown whenever a close arrives with this action id; 5000 is passed as the display
            // duration.
            getView().showSuccessNotification(ResManager.loadKDString("升级成功。","PmmOperateruleList_1", "scm-pmm-formplugin"),5000);
        }
    }


}
