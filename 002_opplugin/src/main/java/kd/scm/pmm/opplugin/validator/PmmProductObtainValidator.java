/*
 * Checks the settings of a product-obtaining record according to its acquisition_mode.
 * Custom-select mode needs at least one entry row. Custom-filter mode needs a filtercondition JSON
 * whose "filterRow" list is not empty. Any other mode passes without checks.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.scm.pmm.business.service.impl.AcquisitionModeEnum;

public class  PmmProductObtainValidator extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The entry rows are only required in custom-select mode; in other modes an empty list
            // is accepted.
            if(AcquisitionModeEnum.CUSTOM_SELECT.getVal().equals(dynamicObject.getString("acquisition_mode")) &&  CollectionUtils.isEmpty(entryentity)){
             this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护一行商品信息。","PmmProductObtainValidator_0", "scm-pmm-opplugin", new Object[0]));
            }

            if(AcquisitionModeEnum.CUSTOM_FILTER.getVal().equals(dynamicObject.getString("acquisition_mode"))){
                String filtercondition  = dynamicObject.getString("filtercondition");
                // A blank condition and a condition with no filter rows both produce the same
                // message key, _1.
                if(StringUtils.isBlank(filtercondition)){
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护一行过滤条件。","PmmProductObtainValidator_1", "scm-pmm-opplugin", new Object[0]));
                }else {
                    // The stored condition is parsed as a JSON object into a Map; only its
                    // "filterRow" entry is checked.
                    Map<String,Object> filterMap = ( Map<String,Object>)SerializationUtils.fromJsonString(filtercondition,Map.class);
                    if(filterMap == null || CollectionUtils.isEmpty((List)filterMap.get("filterRow"))){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请维护一行过滤条件。","PmmProductObtainValidator_1", "scm-pmm-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
