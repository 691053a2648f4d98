/*
 * Checks the purchase organization scope of a protocol. Records with differentarea on, or with
 * purmode "1", are skipped. Every other record needs at least one entryentity row, and each row
 * must have orgname set.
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
public class PmmProtocolOrgEntryValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            if(dynamicObject.getBoolean("differentarea") || "1".equals(dynamicObject.getString("purmode"))){//差异化区域定价或采购模式为1时无需校验
            	continue;
            }
            DynamicObjectCollection entryCol = dynamicObject.getDynamicObjectCollection("entryentity");
            // An empty list gives a single error and no row checks; otherwise each row without
            // orgname gets its own error.
            if(entryCol.size() == 0){
            	String msg = ResManager.loadKDString("采购组织范围不能为空", "PmmProtocolOrgEntryValidator_0", "scm-pmm-opplugin");
            	this.addErrorMessage(extendedDataEntity, msg);
            }else{
            	for(DynamicObject row : entryCol){
            		 if(null == row.getDynamicObject("orgname")){
            			int seq = row.getInt("seq");
            			// loadKDString fills {0} with the row's seq, so a message points to the
            			// exact row.
            			String msg = ResManager.loadKDString("采购组织范围第{0}行不能为空", "PmmProtocolOrgEntryValidator_1", "scm-pmm-opplugin", new Object[]{seq});
            			this.addErrorMessage(extendedDataEntity, msg);
            		 }
            	}
            }
        }
    }

}
