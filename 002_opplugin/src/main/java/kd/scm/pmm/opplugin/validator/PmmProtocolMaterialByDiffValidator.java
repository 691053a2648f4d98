/*
 * Rejects a protocol that has differentarea switched on while its entryentity1 list has no rows,
 * adding one error per such record.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 协议组织保存或提交操作校验器
 *
 */
public class PmmProtocolMaterialByDiffValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCols = dynamicObject.getDynamicObjectCollection("entryentity1");// 协议清单分录
            // With differentarea off, an empty list passes here. PmmProtocolMaterialValidator
            // skips records with differentarea on, so the two validators split records by this
            // flag.
            if (dynamicObject.getBoolean("differentarea") && entryCols.size() == 0) {
                String msg = ResManager.loadKDString("已开启分组织定价参数，协议清单不允许为空。", "PmmProtocolMaterialByDiffValidator_0", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }


}
