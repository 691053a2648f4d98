/*
 * Blocks disabling a comment template that is both enabled (enable equal to "1") and flagged
 * alluse, adding one error per such template. Templates in any other state pass without a message.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description 评价模板停用校验器
 *
 */
public class PmmCommentTemplateDisableValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			// 启用中的全局评价模板，不允许停用
			if ("1".equals(dataEntity.getString("enable")) && dataEntity.getBoolean("alluse")) {
				// The message tells the user to enable another global template instead of
				// disabling this one.
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("请启用其他全局评价模板，当前模板会自动禁用。",
								"PmmCommentTemplateDisableValidator_0", "scm-pmm-opplugin"));
			}
		}

	}

}
