/*
 * Prepares the submit of a product change request. It loads the product, the confirmation status
 * and each entry row's field name and product, and leaves every check to
 * PmmProdChangeManageSubmitValidator.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdChangeManageSubmitValidator;

/**
 * 商品变更申请 提交 op
 */
public class PmmProdChangeManageSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("prod");
        fieldKeys.add("cfmstatus");
        fieldKeys.add("entryentity.fieldname");
        fieldKeys.add("entryentity.prod");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // This is the submit's only check, and the plugin changes no data.
        e.addValidator(new PmmProdChangeManageSubmitValidator());
    }
}
