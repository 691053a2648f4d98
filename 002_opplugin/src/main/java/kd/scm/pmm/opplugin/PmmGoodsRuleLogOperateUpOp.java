/*
 * Mark-online operation on rule monitoring logs. It loads the business identity, channel, goods,
 * goods master, goods number and processing status fields, and registers
 * PmmGoodsRuleLogOperateUpValidator to check them. No field is changed in this class.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmGoodsRuleLogOperateUpValidator;

/**
 * 标记上线
 *
 */
public class PmmGoodsRuleLogOperateUpOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("supplier");//业务身份
		e.getFieldKeys().add("platform");//平台渠道
		e.getFieldKeys().add("goodsid");//商品
		e.getFieldKeys().add("goodspool");//商品主档信息
		e.getFieldKeys().add("goodsnum");//商品编码
		e.getFieldKeys().add("dealstatus");//处理状态
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new PmmGoodsRuleLogOperateUpValidator());
	}
	
}
