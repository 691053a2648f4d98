/*
 * Declares the fields the comment template submit operation loads and registers the submit
 * validator that checks them. These are the info entry's module, its group and the group number,
 * and the class entry's class id.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmCommentTemplateSubmitValidator;

/**
 * 点评模板提交插件
 */
public final class PmmCommentTemplateSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The entry collections are added alongside their nested paths so the entry rows
        // themselves are loaded with the referenced values.
        List<String> fLst = e.getFieldKeys();
        fLst.add("alluse");
        fLst.add("commtplinfoentry");
        fLst.add("commtplinfoentry.module");
        fLst.add("commtplinfoentry.module.group");
        fLst.add("commtplinfoentry.module.group.number");
        fLst.add("commtplclassentry.class.id");
        fLst.add("commtplclassentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmCommentTemplateSubmitValidator());
    }
}
