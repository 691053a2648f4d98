/*
 * Validates goods usage records on save. During batch import it rejects usage numbers repeated
 * within the batch. For every row it rejects a chosen use-type group whose level is not 3.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 商品用途校验（保存时）
 */
public class PmmGoodsUseSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] rows = getDataEntities();
        // The flag is set only when the operation option carries the batchimport variable, so
        // ordinary saves skip the duplicate check.
        boolean impFlag = getOption().containsVariable("batchimport");
        List<String> numberList = new ArrayList<>(5);
        for (ExtendedDataEntity rowData : rows) {

            DynamicObject dynamicObject = rowData.getDataEntity();
            // 导入时校验用途编码是否重复
            if (impFlag) {
                String number = dynamicObject.getString("number");
                // The first row with a number is kept and each later row repeating it gets the
                // error. For example, the numbers A, B, A flag only the third row.
                if (numberList.contains(number)) {
                    addErrorMessage(rowData,
                            MessageFormat.format(
                            ResManager.loadKDString("“用途编码” 值 “{0}” 已重复，请输入其他值。",
                            "PmmGoodsUseSaveValidator_1", "scm-pmm-opplugin", new Object[] {}), number));
                } else {
                    numberList.add(number);
                }
            }

            QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong("group_id"));
            // Runs one query per row. If no group row is found, dyn is null and the row passes the
            // level check.
            DynamicObject dyn = QueryServiceHelper.queryOne("pmm_use_type", "id,level", qFilter.toArray());
            if (dyn != null && dyn.getInt("level") != 3) {
                addErrorMessage(rowData,
                        ResManager.loadKDString("请选择全部分类或三级分类维护商品用途。",
                        "PmmGoodsUseSaveValidator_0", "scm-pmm-opplugin", new Object[] {}));
            }

        }
    }
}
