/*
 * Handles saving goods records. A validator is registered first. Before the save, records coming
 * from a batch import get a number from the code rule. Records not yet stored are marked enabled
 * with the current time.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.scm.pmm.opplugin.validator.PmmGoodsUseSaveValidator;

/**
 * 商品保存操作服务插件
 *
 */
public class PmmGoodsUseSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PmmGoodsUseSaveValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// Import mode depends only on whether the batchimport variable is present on the operation
		// option, not on its value.
		boolean impFlag = this.getOption().containsVariable("batchimport");
		if (dataEntities != null && dataEntities.length > 0) {
			// The entity name from the first record is used for every record, both for the code
			// rule and for the existence check.
			String entityKey = dataEntities[0].getDynamicObjectType().getName();
			for (DynamicObject dyn : dataEntities) {
				if (impFlag) {// 导入
					String number = CodeRuleServiceHelper.getNumber(entityKey, dyn, dyn.getString("createorg_id"));
					// If the code rule returns a blank number, the imported number is left as it
					// was.
					if (StringUtils.isNotBlank(number)) {
						dyn.set("number", number);
					}
				}
				// A record whose id is not yet stored counts as new. Only new records get enable
				// "1" and the current enable time, so a re-save keeps its existing values.
				boolean exists = QueryServiceHelper.exists(entityKey, dyn.getLong("id"));
				if (!exists) {
					dyn.set("enable", "1");
					dyn.set("enabletime", TimeServiceHelper.now());
				}
			}
		}
	}
}
