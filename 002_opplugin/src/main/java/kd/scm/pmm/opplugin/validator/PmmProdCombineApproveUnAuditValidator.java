/*
 * Allows unaudit of a combined product only when its bill status equals the audited value from
 * BillStatusEnum and its enable field is the string "1". Every other entity gets an error message.
 */
package kd.scm.pmm.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.enums.BillStatusEnum;

/**
 * PmmProdCombineApprove反审核操作的校验器插件
 *
 * @see AbstractValidator
 */
public class PmmProdCombineApproveUnAuditValidator extends AbstractValidator {

    private static final String BILLSTATUS = "billstatus";
    private static final String ENABLE = "enable";

    /**
     * 实体校验器：PmmProdCombineApprove
     *
     * @see AbstractValidator#validate()
     */
    @Override
    public void validate() {

        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (final ExtendedDataEntity extendedDataEntity : dataEntities) {
            // 获取单据头对象
            final DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // Failing either condition is enough, so an audited product whose enable value is
            // anything other than "1" is rejected as well.
            if (!BillStatusEnum.AUDIT.getVal().equals(dynamicObject.getString(BILLSTATUS)) || !"1".equals(dynamicObject.getString(ENABLE))) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持对已审核且可用的组合商品进行反审核。", "PmmProdCombineApproveUnAuditValidator_0", "scm-pmm-opplugin"));
            }
        }

    }
}
