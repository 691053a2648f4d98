/*
 * Builds a map from each attribute value's id to its entity and queries pmm_spu sale attribute
 * entries for any of those ids. It then adds an error to each value that is referenced.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 查询商品属性内容是否被SPU内容引用，引用不可删除
 */
public class PmmProdAttributeValueCheckValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 被校验的商品属性内容ID与数据实体的映射
        Map<Long, ExtendedDataEntity> idAndDynMap = Stream.of(dataEntities)
                .collect(Collectors.toMap(e -> e.getDataEntity().getLong("id"), e -> e));

        // 构造QFilter，查询被引用的商品属性内容
        QFilter qFilter = new QFilter("saleattributeentry.saleatrvalueentry.saleprodattributevalue", "in", idAndDynMap.keySet());
        // Returns one row per matching value entry, read back through the alias value.
        DynamicObjectCollection spus = QueryServiceHelper
                .query("pmm_spu", "saleattributeentry.saleatrvalueentry.saleprodattributevalue value", qFilter.toArray());

        // 被引用的商品属性内容提示不可删除，校验未通过
        for (DynamicObject spu : spus) {
            // Using remove instead of get means a value referenced by several SPU rows gets only
            // one error, because later rows for it find nothing in the map.
            ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(spu.getLong("value"));
            if (extendedDataEntity != null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品属性内容已关联商品SPU，不允许删除。",
                        "PmmProdAttributeValueCheckValidator_0", "scm-pmm-opplugin"));
            }
        }
    }
}
