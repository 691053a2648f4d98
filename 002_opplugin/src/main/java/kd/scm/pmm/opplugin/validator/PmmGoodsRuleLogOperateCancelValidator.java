/*
 * Allows a manual void of goods rule log entries only while their dealstatus is A. Every other
 * entity gets an error that names its goods number. preparePropertys adds the fields that validate
 * reads, so they are loaded before validation runs.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 手工作废校验
 *
 */
public class PmmGoodsRuleLogOperateCancelValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // The parent's property set is kept and extended, so the fields it already requires stay
        // loaded.
        Set<String> propertys = super.preparePropertys();
        propertys.add("dealstatus");
        propertys.add("goodsnum");
        propertys.add("result");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String dealstatus = dataEntity.getString("dealstatus");
            String goodsnum = dataEntity.getString("goodsnum");
            if (!"A".equals(dealstatus)) {
                String msg = ResManager.loadKDString("商品{0}已处理，无需再发起手工作废。", "PmmGoodsRuleLogOperateCancelValidator_0", "scm-pmm-opplugin", new Object[] { goodsnum });
                // Status C gets the already-voided message; any other status that is not A keeps
                // the already-handled message.
                if ("C".equals(dealstatus)) {
                    msg = ResManager.loadKDString("商品{0}已作废，无需再发起手工作废。", "PmmGoodsRuleLogOperateCancelValidator_1", "scm-pmm-opplugin", new Object[] { goodsnum });
                }
                this.addErrorMessage(extendedDataEntity, msg);
            }
        }
    }
}
