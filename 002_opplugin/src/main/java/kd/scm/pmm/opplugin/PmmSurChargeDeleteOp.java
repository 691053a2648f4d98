/*
 * Delete operation for surcharge records: it asks the platform to load the number and id fields
 * and registers PmmSurChargeValidator to check the records being deleted.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmSurChargeValidator;

/***
 * @discription 附加费删除服务
 */
public class PmmSurChargeDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fields = e.getFieldKeys();
        fields.add("number");
        fields.add("id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmSurChargeValidator());
    }


}
