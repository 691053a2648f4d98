package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmInstackSubmitValidator;

/**
 * 
 * 库存提交服务 kd.scm.pmm.opplugin.PmmInstackSubmitPlugin
 *
 */
public class PmmInstackSubmitPlugin extends AbstractOperationServicePlugIn {
	/**
	 * These fields are loaded for the submit validator, and any key removed here is not available
	 * to it.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> filds = e.getFieldKeys();
		filds.add("billno");
		filds.add("supplier");
		filds.add("bizpartner");
		filds.add("biztype");
		filds.add("entryentity.goods");
		filds.add("entryentity.goods.status");
		filds.add("entryentity.qty");
		filds.add("entryentity.newqty");
		filds.add("entryentity.availableqty");
		filds.add("entryentity.currentqty");
		filds.add("entryentity.unit");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new PmmInstackSubmitValidator());
	}
}
