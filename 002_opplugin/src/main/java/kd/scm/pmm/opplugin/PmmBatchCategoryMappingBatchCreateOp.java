/*
 * Creates category-to-material-group mapping records for the first selected entity. It finds
 * enabled level-3 goods classes under the chosen goods category within the same class standard and
 * drops those that already have a mapping. It then saves one new mapping per remaining class, each
 * pointing at the entity's material group.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;

/**
 * @Description 分类折叠页商品分类批量生成映射
 **/
public final class PmmBatchCategoryMappingBatchCreateOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// pmm_categorymatmapping 商品分类物料类别映射
		DynamicObject dynamicObject = e.getDataEntities()[0];
		// 获取商品分类下启用的三级子分类中尚未建立映射的分类
		Set<Long> childClassIds = getNewClassIds(dynamicObject);
		List<DynamicObject> newDynamicObjects = new ArrayList<>(childClassIds.size());
		for (Long childClassId : childClassIds) {
			DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("pmm_categorymatmapping");
			// Each new record gets the current user as creator and the material group id of the
			// selected entity.
			newDynamicObject.set("creator", UserServiceHelper.getCurrentUserId());
			// 商品分类name=goodscategory 物料类别name=materialgroup
			newDynamicObject.set("goodscategory", childClassId);
			newDynamicObject.set("materialgroup", dynamicObject.getLong("materialgroup_id"));
			newDynamicObjects.add(newDynamicObject);
		}
		SRMStoreDataTraceHelper.saveStoreData(newDynamicObjects.toArray(new DynamicObject[0]));
	}

	/**
	 * 获取需新增映射的商品分类ID
	 */
	private Set<Long> getNewClassIds(DynamicObject dynamicObject) {
		DynamicObject goodsCategory = dynamicObject.getDynamicObject("goodscategory");
		String longnumber = goodsCategory.getString("longnumber");
		Long classStandardId = goodsCategory.getLong("standard_id");
		// Prefix match on longnumber followed by a dot, so category 01.02 matches 01.02.05 but not
		// 01.020 or 01.02 itself.
		QFilter f1 = new QFilter("longnumber", "like", longnumber + ".%");
		QFilter f2 = new QFilter("standard.id", "=", classStandardId);
		QFilter f3 = new QFilter("level", "=", 3);
		QFilter f4 = new QFilter("enable", "=", "1");
		QFilter[] qFilters = new QFilter[] { f1, f2, f3, f4 };
		Set<Long> childClassIds = new HashSet<>();
		// mdr_goodsclass 通用分类
		try (DataSet classSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mdr_goodsclass", "id",
				qFilters, "id")) {
			// Collected into a set, so each class id appears once.
			classSet.forEach(row -> childClassIds.add(row.getLong("id")));
		}
		// Removes ids that already appear as goodscategory in existing mappings, leaving only
		// unmapped classes.
		try (DataSet mappingSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_categorymatmapping",
				"goodscategory", new QFilter[] { new QFilter("goodscategory.id", "in", childClassIds) }, "id")) {
			mappingSet.forEach(row -> childClassIds.remove(row.getLong("goodscategory")));
		}
		return childClassIds;
	}
}
