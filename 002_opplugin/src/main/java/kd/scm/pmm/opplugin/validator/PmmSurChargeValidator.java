/*
 * Blocks deleting a surcharge scheme that goods still use. For each entity being checked, it
 * queries pmm_prodmanage for records whose surchargeid matches the scheme id. If any are found, it
 * adds a message naming the scheme number.
 */
package kd.scm.pmm.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附加费方案删除时校验
 *
 */

public class PmmSurChargeValidator extends AbstractValidator {
    public void validate(){
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            StringBuilder errorMsg = new StringBuilder();

            DynamicObject dyo = dataEntity.getDataEntity();
            Long id = dyo.getLong("id");
            String number = dyo.getString("number");

            //删除时校验
            if(checkAlloted(id)){
                // MessageFormat fills {0} with the scheme number after the localized text is
                // loaded.
                errorMsg.append(MessageFormat.format(ResManager.loadKDString("方案{0}在商品上存在引用，不能删除","PmmSurChargeValidator_0", "scm-ent-opplugin", new Object[0]),number));
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString());
            }
        }
    }

    /**
     * 校验方案是否被商品引用
     */
    private boolean checkAlloted(Long id) {
        // The id is passed as text to a "match" filter on surchargeid, so the check depends on how
        // that field stores the scheme ids.
        QFilter filters = new QFilter("surchargeid", "match", String.valueOf(id));
        DynamicObjectCollection dyoCol = QueryServiceHelper.query("pmm_prodmanage", "id,supplier", new QFilter[]{filters});
        // One referencing record is enough to block the delete.
        if(dyoCol.size() > 0){
            return true;
        }
        return false;
    }
}
