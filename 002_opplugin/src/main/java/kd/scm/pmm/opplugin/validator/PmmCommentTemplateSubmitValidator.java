/*
 * Checks a comment template on submit, but only when its status is "A". It first counts the
 * commtplinfoentry rows per component group number, then checks that a non-global template has at
 * least one class row. Each check stops at its first broken rule, so a template gets at most one
 * message from the row rules, and the class check runs only when those rules all pass.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * Description 评价模板提交校验器
 *
 */
public class PmmCommentTemplateSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			if ("A".equals(dataEntity.getString("status")) && this.checkInfoEntryValid(extendedDataEntity)) {
				this.checkClassEntryValid(extendedDataEntity);
			}
		}

	}

	/**
	 * Returns false after adding the message of the first failing rule. It returns true when there
	 * are at most ten rows and the counts fit: at most one picture row, one to five star rows,
	 * exactly one level row, at most one label row, and at most five text and five score rows.
	 */
	private boolean checkInfoEntryValid(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		DynamicObjectCollection infoEntry = dataEntity.getDynamicObjectCollection("commtplinfoentry");
		// 最多允许录入10个维度
		if (infoEntry.size() > 10) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("最多可维护10行分录。", "PmmCommentTemplateSubmitValidator_0",
							"scm-pmm-opplugin"));
			return false;
		}
		// A fresh map for each template, so counts never carry over between templates.
		Map<String, Integer> countMap = this.getCountMap();
		// 按组件所属分组编码统计各类型组件的行数
		for (DynamicObject entry : infoEntry) {
			DynamicObject module = entry.getDynamicObject("module");
			// A row with no module counts toward the ten-row limit but toward no type.
			if (module != null) {
				DynamicObject group = module.getDynamicObject("group");
				// A group number outside the six seeded types makes get return null, and count +
				// 1 then throws a NullPointerException.
				String type = group.getString("number");
				Integer count = countMap.get(type);
				countMap.put(type, count + 1);
			}
		}
		// 评价维度仅需要维护一次的组件-图片
		if (countMap.get(ProdCommentTypeEnum.PICTURE.getVal()) > 1) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度仅可维护一行附件类型的组件。", "PmmCommentTemplateSubmitValidator_1",
							"scm-pmm-opplugin"));
			return false;
		}
		// 评价维度至少维护一行星级组件-星级
		if (countMap.get(ProdCommentTypeEnum.STARS.getVal()) == 0) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度至少维护一行星级组件。", "PmmCommentTemplateSubmitValidator_2",
							"scm-pmm-opplugin"));
			return false;
		}
		// 评价维度必填维护一次的组件-等级
		if (countMap.get(ProdCommentTypeEnum.LEVEL.getVal()) != 1) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度必录一行“评价等级”，请维护。",
							"PmmCommentTemplateSubmitValidator_3", "scm-pmm-opplugin"));
			return false;
		}
		// 评价维度仅需要维护一次的组件-标签
		if (countMap.get(ProdCommentTypeEnum.LABEL.getVal()) > 1) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度仅可维护一行标签类型的组件。", "PmmCommentTemplateSubmitValidator_6",
							"scm-pmm-opplugin"));
			return false;
		}
		// 评价维度最多5行维护的组件-文本框
		if (countMap.get(ProdCommentTypeEnum.TEXT.getVal()) > 5) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度最多仅可维护五行文本框类型的组件。", "PmmCommentTemplateSubmitValidator_7",
							"scm-pmm-opplugin"));
			return false;
		}
		// 评价维度最多5行维护的组件-星级
		if (countMap.get(ProdCommentTypeEnum.STARS.getVal()) > 5) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度最多仅可维护五行星级类型的组件。", "PmmCommentTemplateSubmitValidator_8",
							"scm-pmm-opplugin"));
			return false;
		}
		// 评价维度最多5行维护的组件-数值
		if (countMap.get(ProdCommentTypeEnum.SCORE.getVal()) > 5) {
			this.addErrorMessage(extendedDataEntity,
					ResManager.loadKDString("评价维度最多仅可维护五行数值打分类型的组件。", "PmmCommentTemplateSubmitValidator_9",
							"scm-pmm-opplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Seeds all six types with zero, so every lookup in the checks above finds a number rather
	 * than null.
	 */
	private Map<String, Integer> getCountMap() {
		HashMap<String, Integer> typeAndNumMap = new HashMap<>(8);
		typeAndNumMap.put(ProdCommentTypeEnum.STARS.getVal(), 0);
		typeAndNumMap.put(ProdCommentTypeEnum.SCORE.getVal(), 0);
		typeAndNumMap.put(ProdCommentTypeEnum.TEXT.getVal(), 0);
		typeAndNumMap.put(ProdCommentTypeEnum.LABEL.getVal(), 0);
		typeAndNumMap.put(ProdCommentTypeEnum.PICTURE.getVal(), 0);
		typeAndNumMap.put(ProdCommentTypeEnum.LEVEL.getVal(), 0);
		return typeAndNumMap;
	}

	/**
	 * Templates with alluse set need no class rows. For the others, a null or empty collection
	 * adds the error and returns false.
	 */
	private boolean checkClassEntryValid(ExtendedDataEntity extendedDataEntity) {
		DynamicObject dataEntity = extendedDataEntity.getDataEntity();
		if (!dataEntity.getBoolean("alluse")) {
			// 非全局评价模板必须维护商品分类
			DynamicObjectCollection classEntry = dataEntity.getDynamicObjectCollection("commtplclassentry");
			if (classEntry == null || classEntry.isEmpty()) {
				this.addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("请至少维护一行商品分类。", "PmmCommentTemplateSubmitValidator_10",
								"scm-pmm-opplugin"));
				return false;
			}
		}
		return true;
	}

}
