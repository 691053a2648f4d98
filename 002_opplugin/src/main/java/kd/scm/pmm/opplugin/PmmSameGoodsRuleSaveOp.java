/*
 * Supports saving same-kind goods rules by loading the header switches and entry fields for the
 * rule groups and registering one validator. No hook of its own changes data.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmSameGoodsRuleSaveValidator;

/**
 * @Description 同类商品保存预处理op
 */
public class PmmSameGoodsRuleSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Keys come in groups: the same-kind flag with the entry rule; the price-monitor flag with its
	 * threshold type, threshold, control type and auto-down fields; the compare-price flag with
	 * the matching set; and the goods-monitor flag. All are loaded so the validator has them.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("issamekind");
		e.getFieldKeys().add("entryentity.samerule");

		e.getFieldKeys().add("ispricesameprice");
		e.getFieldKeys().add("entryentity.monitorpricerule.thresholdtype");
		e.getFieldKeys().add("entryentity.monitorsamethreshold");
		e.getFieldKeys().add("entryentity.monitorcontroltype");
		e.getFieldKeys().add("entryentity.monitorissameautodown");

		e.getFieldKeys().add("iscomparesameprice");
		e.getFieldKeys().add("entryentity.pricerule.thresholdtype");
		e.getFieldKeys().add("entryentity.samethreshold");
		e.getFieldKeys().add("entryentity.controltype");
		e.getFieldKeys().add("entryentity.issameautodown");

		e.getFieldKeys().add("isgoodsmonitor");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmSameGoodsRuleSaveValidator());
	}

}
