/*
 * Declares the fields the comment template disable operation must load, and registers the
 * validator that checks each selected template before it is disabled.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmCommentTemplateDisableValidator;

/**
 * 点评模板停用插件
 */
public final class PmmCommentTemplateDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator needs the all-use flag, the enable status and the class entries with their
        // class, so these keys are added to the set loaded on each entity.
        List<String> fLst = e.getFieldKeys();
        fLst.add("alluse");
        fLst.add("enable");
        fLst.add("commtplclassentry.class");
        fLst.add("commtplclassentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmCommentTemplateDisableValidator());
    }
}
