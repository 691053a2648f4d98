/*
 * Keeps each goods category linked to at most one category-to-material mapping. validate first
 * refuses a second record of the same category within the batch. It then queries the stored
 * mappings for the batch's categories and refuses a record whose category already has a stored
 * mapping with a different id. addLinkedError builds the shared message with the category number
 * and name.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** 
 * 商品分类物料分类关联表保存校验器
 */
public class PmmCategoryMatMappingSaveValidator extends AbstractValidator {

    @SuppressWarnings("deprecation")
    @Override
    public void validate() {

        // 批量查询校验
        // The first record of each category is checked against the stored mappings below; a later
        // record of the same category in the batch is refused here.
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<Long, ExtendedDataEntity>(
                this.dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // putIfAbsent returns the earlier entity when the category was already seen, so the
            // later one is refused and the map keeps the first.
            if (idAndDynMap.putIfAbsent(dynamicObject.getLong("goodscategory_id"), extendedDataEntity) != null) {
                addLinkedError(extendedDataEntity, dynamicObject.getString("goodscategory.number"),
                        dynamicObject.getString("goodscategory.name"));
            }
        }

        // Fields are aliased so rows can be read as goodscategory, number and name;
        // try-with-resources closes the data set.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                "pmm_categorymatmapping",
                "id,goodscategory.id goodscategory,goodscategory.number number,goodscategory.name name",
                new QFilter[] {
                        new QFilter("goodscategory.id", "in", idAndDynMap.keySet()) }, "id")) {
            dataSet.forEach(row -> {
                ExtendedDataEntity extendedDataEntity = idAndDynMap
                        .get(row.getLong("goodscategory"));
                // A stored row with the same id is the record itself being saved again, so only a
                // different id counts as a conflict.
                if (extendedDataEntity != null && extendedDataEntity.getDataEntity().getLong("id") != row
                        .getLong("id").longValue()) {
                    addLinkedError(extendedDataEntity, row.getString("number"), row.getString("name"));
                }
            });
        }
    }

    private void addLinkedError(ExtendedDataEntity extendedDataEntity, String number, String name) {
        addErrorMessage(extendedDataEntity,
                ResManager.loadKDString(
                        "商品分类[分类编码:{0},分类名称:{1}]已关联物料分类，无法关联其他物料分类。",
                        "PmmCategoryMatMappingSaveValidator_0",
                        "scm-pmm-opplugin", new Object[] { number, name }));
    }

}
