/*
 * Checks goods-use expense mappings before save. Each mapping must sit under a goods class of
 * level 3, and its last entry tier must have a zero upper bound. Its tiers must not repeat an
 * expense item, and no other stored mapping may have the same goods use and class. Class levels
 * are loaded with one mdr_goodsclass query before the per-entity loop. Entities that pass the tier
 * checks are indexed by a gooduse_id_group_id key, and one final pmm_goods_expense query flags
 * each key that is already taken.
 */
package kd.scm.pmm.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品用途费用项目维护校验器
 * 
 */
public class PmmGoodsExpenseSaveValidator extends AbstractValidator {

	/**
	 * 校验逻辑单元
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		List<Long> goodUses = new ArrayList<>(dataEntities.length);
		Set<Long> groups = new HashSet<>(dataEntities.length);
		Map<String, List<ExtendedDataEntity>> goodUseAndDynsMap = new HashMap<>(dataEntities.length);
		List<Long> expenseIds = new ArrayList<>(dataEntities.length);

		// 商品分类ID与分类级次
		Map<Long, Integer> classIdAndLevelMap = new HashMap<>(dataEntities.length);
		for (ExtendedDataEntity rowData : dataEntities) {
			DynamicObject dynamicObject = rowData.getDataEntity();
			Long currentNodeId = dynamicObject.getLong("group_id");
			// Each class id starts with a null level, so a class the query does not return keeps
			// null and fails the level check below.
			classIdAndLevelMap.put(currentNodeId, null);
		}
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mdr_goodsclass",
				"id,parent,level", new QFilter("id", QCP.in, classIdAndLevelMap.keySet()).toArray(), "id")) {
			dataSet.forEach(row -> {
				classIdAndLevelMap.put(row.getLong("id"), row.getInteger("level"));
			});
		} 

		for (ExtendedDataEntity rowData : dataEntities) {
			DynamicObject dynamicObject = rowData.getDataEntity();

			Long currentNodeId = dynamicObject.getLong("group_id");
			Integer level = classIdAndLevelMap.get(currentNodeId);
			// The level error does not stop the tier and duplicate checks, so one entity can
			// collect several messages.
			if (level == null || level != 3) {
				this.addErrorMessage(rowData, ResManager.loadKDString("仅支持在商品三级分类下维护用途的映射关系。",
						"PmmGoodsExpenseSaveValidator_4", "scm-pmm-opplugin", new Object[0]));
			}
			// 控制费用项目不允许相同
			DynamicObjectCollection dynList = dynamicObject.getDynamicObjectCollection("entryentity");
			List<Long> expenseitem = new ArrayList<>(3);
			boolean valid = true;
			// An empty entryentity has no last tier to check.
			DynamicObject endEntry = dynList.isEmpty() ? null : dynList.get(dynList.size() - 1);
			String controltype = dynamicObject.getString("controltype");
			// controltype 0 bounds the tiers by priceto, and any other value bounds them by qtyto.
			// The last tier must hold zero there: tiers ending with priceto 0 pass, while tiers
			// ending with 100 go to the else branch.
			String name = "0".equals(controltype) ? "priceto" : "qtyto";
			if (endEntry == null || BigDecimal.ZERO.compareTo(endEntry.getBigDecimal(name)) == 0) {

				for (DynamicObject dyn : dynList) {
					Long expenseid = dyn.getLong("expenseitem_id");
					// An expense item id that appears in any two tiers fails the entity and keeps
					// it out of the stored-duplicate check.
					if (expenseitem.contains(expenseid)) {
						this.addErrorMessage(rowData,
								ResManager.loadKDString("不同的控制条件，费用项目不允许相同，请重新选择。",
										"PmmGoodsExpenseSaveValidator_2", "scm-pmm-opplugin", new Object[0]));
						valid = false;
						break;
					} else {
						expenseitem.add(expenseid);
					}
				}
				if (valid) {

					goodUses.add(dynamicObject.getLong("gooduse_id"));
					// The key joins the goods use and class ids, for example 8_3. Entities that
					// share a key are listed together, so one stored hit flags all of them.
					List<ExtendedDataEntity> extendedDataEntities = goodUseAndDynsMap
							.computeIfAbsent(
									dynamicObject.getString("gooduse_id") + "_" + dynamicObject.getString("group_id"),
									k -> new ArrayList<>());
					extendedDataEntities.add(rowData);
					groups.add(dynamicObject.getLong("group_id"));
					expenseIds.add(dynamicObject.getLong("id"));
				}
			} else {
				String msg = "0".equals(controltype)
						? ResManager.loadKDString("最后一行单价至需为空，否则部分情况下无法获取费用项目。",
								"PmmGoodsExpenseSaveValidator_5", "scm-pmm-opplugin", new Object[0])
						: ResManager.loadKDString("最后一行金额至需为空，否则部分情况下无法获取费用项目。",
								"PmmGoodsExpenseSaveValidator_6", "scm-pmm-opplugin", new Object[0]);
				this.addErrorMessage(rowData, msg);
			}

		}

		QFilter qFilter = new QFilter("gooduse", QCP.in, goodUses);
		qFilter.and("group", QCP.in, groups);
		// The ids of the entities being saved are excluded, so a mapping that is saved again does
		// not clash with its own stored row.
		qFilter.and("id", QCP.not_in, expenseIds);

		try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_goods_expense",
				"gooduse,group", qFilter.toArray(), "gooduse")) {

			dataSet.forEach(row -> {
				List<ExtendedDataEntity> extendedDataEntities = goodUseAndDynsMap
						.remove(row.getString("gooduse") + "_" + row.getString("group"));
				if (extendedDataEntities != null && !extendedDataEntities.isEmpty()) {
					// 命中
					extendedDataEntities.forEach(entity -> {
						this.addErrorMessage(entity,
								ResManager.loadKDString("该商品分类下已存在该商品用途，请重新选择。", "PmmGoodsExpenseSaveValidator_3",
										"scm-pmm-opplugin", new Object[0]));
					});
				}
			});
		} 
	}
}
