/*
 * Handles unaudit of purchase protocols: it registers an unaudit validator, loads the status
 * fields, and clears confirmstatus and protocolstatus on each bill before the transaction so that
 * the bills are saved with both fields empty.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pmm.opplugin.validator.PmmProtocolUnAuditValidator;

/**
 * @Description 采购协议反审核op
 */
public class PmmProtocolUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("issrm");
		e.getFieldKeys().add("protocolstatus");
		e.getFieldKeys().add("confirmstatus");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("prosource");

	}

	/**
	 * Runs inside the operation, so the null statuses are written in the same save as the unaudit.
	 * Any earlier status value is discarded, whatever it was.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject obj : dataEntities) {
			// 反审核后状态清空
			obj.set("confirmstatus", null);
			obj.set("protocolstatus", null);
		}

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmProtocolUnAuditValidator());
	}

}
