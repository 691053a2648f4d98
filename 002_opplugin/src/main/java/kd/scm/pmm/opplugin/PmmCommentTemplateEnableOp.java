/*
 * Enables comment templates. It loads the fields the enable validator needs and registers that
 * validator. Inside the transaction, if any selected template is an all-use template, it switches
 * off a template that is already enabled and all-use, so the new one replaces it instead of
 * sitting beside it.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.store.SRMStoreDataTraceHelper;
import kd.scm.pmm.opplugin.validator.PmmCommentTemplateEnableValidator;

/**
 * 点评模板启用插件
 */
public final class PmmCommentTemplateEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the number as well as the all-use, enable and class entry fields that the disable
        // plugin loads.
        List<String> fLst = e.getFieldKeys();
        fLst.add("number");
        fLst.add("alluse");
        fLst.add("enable");
        fLst.add("commtplclassentry.class");
        fLst.add("commtplclassentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PmmCommentTemplateEnableValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // A single all-use template in the batch is enough to trigger the lookup, so the loop
        // stops at the first one found.
        boolean containAll = false;
        for (DynamicObject dynamicObject : dynamicObjects) {
            if (dynamicObject.getBoolean("alluse")) {
                containAll = true;
                break;
            }
        }
        if (containAll) {
            // Enable and all-use are matched as the strings "1" here, and only one existing record
            // is loaded and reset.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and(new QFilter("alluse", "=", "1"));
            DynamicObject old = BusinessDataServiceHelper.loadSingle("pmm_commenttemplate", "id,enable", qFilter.toArray());
            if (old != null) {
                // The old template is written back to "0" before the selected templates are
                // enabled, and is stored through the SRM store trace helper instead of a plain
                // save.
                old.set("enable", "0");
                SRMStoreDataTraceHelper.saveStoreData(new DynamicObject[] { old });
            }
        }
    }
}
