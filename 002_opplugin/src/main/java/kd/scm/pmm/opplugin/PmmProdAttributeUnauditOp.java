/*
 * Unaudit operation plugin for product attributes: it asks the framework to load the supplier
 * field and registers PmmProdAttributeUnauditValidator after the base class's validators.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdAttributeUnauditValidator;

/**    
 *    商品属性反审核操作插件类
 */
public class PmmProdAttributeUnauditOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		 e.getFieldKeys().add("supplier");
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmProdAttributeUnauditValidator());
	}	
}
