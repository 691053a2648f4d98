/*
 * Cancel operation on rule monitoring logs. Inside the transaction it sets result to "3" on every
 * selected log and writes the option variable msg, supplied by the caller, into remark.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 设置同步结果并记录备注
 *
 */
public class PmmGoodsRuleLogOperateCancelOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("dealstatus");//处理状态
		e.getFieldKeys().add("result");//同步结果
		e.getFieldKeys().add("goodsnum");//商品编码
		e.getFieldKeys().add("remark");//备注
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		String msg = this.getOption().getVariableValue("msg");
		for(DynamicObject info : dataEntities){
			// Result is overwritten whatever its earlier value, and every log in the batch gets
			// the same remark.
			info.set("result", "3");
			info.set("remark", msg);
		}
	}
	
}
