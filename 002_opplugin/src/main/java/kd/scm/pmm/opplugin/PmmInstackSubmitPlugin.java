/*
 * Handles submitting stock-in bills. It declares the header and entry fields to load, including
 * each goods' status, and registers PmmInstackSubmitValidator so those values are on the entities
 * it receives.
 */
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
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Entry fields use the entryentity. prefix. The key entryentity.goods.status reaches into
		// the referenced goods record rather than the entry.
		List<String> fields = e.getFieldKeys();
		fields.add("billno");
		fields.add("supplier");
		fields.add("bizpartner");
		fields.add("biztype");
		fields.add("entryentity.goods");
		fields.add("entryentity.goods.status");
		fields.add("entryentity.qty");
		fields.add("entryentity.newqty");
		fields.add("entryentity.availableqty");
		fields.add("entryentity.currentqty");
		fields.add("entryentity.unit");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new PmmInstackSubmitValidator());
	}
}
