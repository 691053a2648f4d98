/*
 * Checks templates about to be enabled so that no product class is claimed by two templates, first
 * inside the submitted batch and then against templates already enabled in the database. One pass
 * over the batch fills two maps. The classes still left in classIdAndDyn after that pass become
 * the filter of a single query, and each query hit removes its class so it is reported once.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description 评价模板启用校验器
 *
 */
public class PmmCommentTemplateEnableValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Maps a class id to the template that first used it, until a batch clash on that class
		// removes it. The keys left here are the classes looked up in the database.
		Map<Long, ExtendedDataEntity> classIdAndDyn = new HashMap<>(dataEntities.length);
		// 记录本批次中每个分类首次出现所在的模板，用于校验同批次启用的模板之间是否存在重复分类
		Map<Long, ExtendedDataEntity> containClassIds = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			if (dataEntity.getBoolean("alluse") || "1".equals(dataEntity.getString("enable"))) {
				// 作用范围为全部商品，或者状态为启用，不进行校验
				continue;
			}
			DynamicObjectCollection classEntry = dataEntity.getDynamicObjectCollection("commtplclassentry");
			for (DynamicObject entry : classEntry) {
				DynamicObject classDyn = entry.getDynamicObject("class");
				long classId = classDyn.getLong("id");
				String classNumber = classDyn.getString("number");
				ExtendedDataEntity firstExtend = containClassIds.get(classId);
				// Example: templates T1 and T2 both list class C. T2 gets an error naming T1, and
				// removing C here gives T1 its mirror error only on the first clash, so a third
				// template with C does not repeat T1's message. A class listed twice in one
				// template also lands here, naming that template itself.
				if (firstExtend != null) {
					// 同组已提交的数据已存在相同的分类
					this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
							"商品分类【{0}】已被模板【{1}】占用，无法启用。请排除重复分类再重试。", "PmmCommentTemplateEnableValidator_0",
							"scm-pmm-opplugin", classNumber, firstExtend.getDataEntity().getString("number")));
					// 让同组关联的正在提交数据也抛出异常，因为此分类已被【自己】占用，无法提交
					if (classIdAndDyn.remove(classId) != null) {
						this.addErrorMessage(firstExtend, ResManager.loadKDString(
								"商品分类【{0}】已被模板【{1}】占用，无法启用。请排除重复分类再重试。", "PmmCommentTemplateEnableValidator_0",
								"scm-pmm-opplugin", classNumber, dataEntity.getString("number")));
					}
				} else {
					// 同组提交的数据用到的所有分类
					classIdAndDyn.put(classId, extendedDataEntity);
					containClassIds.put(classId, extendedDataEntity);
				}
			}
		}
		QFilter qFilter = new QFilter("enable", "=", "1");
		qFilter.and("commtplclassentry.class.id", "in", classIdAndDyn.keySet());
		// 完成校验需要的属性
		String properties = "id,number,commtplclassentry.class.id class,commtplclassentry.class.number classnumebr";
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_commenttemplate",
				properties, qFilter.toArray(), "id")) {
			dataSet.forEach(row -> {
				// Rows come ordered by id, so when several enabled templates hold a class the
				// first by id is named, and later rows find nothing to remove.
				ExtendedDataEntity ownerEntity = classIdAndDyn.remove(row.getLong("class"));
				if (ownerEntity != null) {
					this.addErrorMessage(ownerEntity, ResManager.loadKDString("商品分类【{0}】已被模板【{1}】占用。",
							"PmmCommentTemplateEnableValidator_1", "scm-pmm-opplugin",
							row.getString("classnumebr"), row.getString("number")));
				}
			});
		}
		// classIdAndDyn剩下的无法匹配的数据表示不存在相同分类的商品在提交关联，则可以自由提交
	}

}
