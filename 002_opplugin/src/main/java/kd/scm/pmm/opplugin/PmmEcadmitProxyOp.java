/*
 * Handles the platform access proxy operations after their transaction. clearproxy blanks the
 * proxy field and saves the records, while saveproxy saves them as they are. Both then clear the
 * access token cache in JDAccessTokenUtil.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.jd.JDAccessTokenUtil;

/**
 * 平台接入代理插件
 */
public class PmmEcadmitProxyOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("proxy");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // Any operation key other than these two leaves the records and the cache untouched.
        if ("clearproxy".equals(operationKey)) {
            for (DynamicObject data : datas) {
                data.set("proxy", "");
            }
            SaveServiceHelper.save(datas);
            JDAccessTokenUtil.clearCache();
        }
        if ("saveproxy".equals(operationKey)) {
            SaveServiceHelper.save(datas);
            JDAccessTokenUtil.clearCache();
        }
    }
}
