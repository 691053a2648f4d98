/*
 * Makes enabling a channel configuration exclusive. Only one record may be selected, and every
 * configuration that is currently enabled is set to "0" and saved before the selected one is
 * enabled.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 频道配置单据启用校验
 */
public class PmmCompConfigOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("enable");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		if (e.getOperationKey().equals("enable")) {
			DynamicObject[] selectDyns = e.getDataEntities();
			// Selecting two or more records cancels the operation before anything is loaded or
			// changed.
			if (selectDyns.length > 1) {
				e.setCancelMessage(ResManager.loadKDString("请选择一条数据", "PmmCompConfigOp_0", "scm-pmm-opplugin"));
				e.setCancel(true);
				return;
			}

			// 批量取消所有频道的启用
			DynamicObject[] dyns = BusinessDataServiceHelper.load("pmm_compconfig", "enable",
					new QFilter[] { new QFilter("enable", "=", "1") });
			for (DynamicObject dyn : dyns) {
				dyn.set("enable", "0");
			}
			// The reset records are saved here, ahead of the enable transaction, so the selected
			// record is the only one the operation then marks enabled.
			SaveServiceHelper.save(dyns);
		}
	}
}
