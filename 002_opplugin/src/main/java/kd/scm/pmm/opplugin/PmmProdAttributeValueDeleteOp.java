/*
 * Delete operation plugin for product attribute values that adds
 * PmmProdAttributeValueCheckValidator to the operation's validator list.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdAttributeValueCheckValidator;

/**
 * 商品属性值单据删除操作插件类
 */
public class PmmProdAttributeValueDeleteOp extends AbstractOperationServicePlugIn {
	
	
	/**
	 * 添加操作校验器
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new PmmProdAttributeValueCheckValidator());
	}
}
