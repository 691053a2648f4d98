/*
 * Save operation for goods category to material group mappings. It loads the goods category fields
 * it needs and registers PmmCategoryMatMappingSaveValidator. Just before the transaction, it
 * copies each record's goods category standard id into the record's own standard field.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.pmm.opplugin.validator.PmmCategoryMatMappingSaveValidator;

/**
 * @Description 新建商品明细关联信息对应--保存操作插件
 */
public final class PmmCategoryMatMappingSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The goods category standard id is loaded here because beginOperationTransaction reads it
        // from each entity.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("goodscategory.id");
        fieldKeys.add("goodscategory.number");
        fieldKeys.add("goodscategory.name");
        fieldKeys.add("goodscategory.level");
        fieldKeys.add("goodscategory.standard.id");
        fieldKeys.add("standard");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PmmCategoryMatMappingSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject goodscategory = dynamicObject.getDynamicObject("goodscategory");
            // The mapping's standard is set from its goods category on every entity, replacing any
            // standard value already on the record.
            dynamicObject.set("standard", goodscategory.getLong("standard_id"));
        }
    }
}
