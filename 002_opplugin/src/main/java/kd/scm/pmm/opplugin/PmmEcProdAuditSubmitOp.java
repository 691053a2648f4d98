/*
 * Declares the fields the product publish application submit operation loads, which are the
 * business type and each entry's goods id, and registers the validator that checks them before
 * submission.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmEcProdAuditValidator;

/**
 * 操作插件：产品发布申请提交校验插件
 */
public class PmmEcProdAuditSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PmmEcProdAuditValidator());
    }
}
