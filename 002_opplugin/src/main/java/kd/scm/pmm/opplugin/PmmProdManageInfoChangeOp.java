/*
 * Loads the product's status, mall status, SPU number and protocol-entry pool and protocol fields,
 * and registers PmmProdManageInfoChangeValidator for the operation.
 */
package kd.scm.pmm.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmProdManageInfoChangeValidator;

/**
 * @description 变更申请单操作插件
 */
public class PmmProdManageInfoChangeOp extends AbstractOperationServicePlugIn {
	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are loaded with the operation's data entities, which the added validator
        // then checks.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("status");
        fieldKeys.add("mallstatus");
        fieldKeys.add("spunumber");
        fieldKeys.add("protocolentry.prodpool.mallstatus");
        fieldKeys.add("protocolentry.prodpool");
        fieldKeys.add("protocolentry.protocol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class is not called here, so this validator is the only one this plugin adds.
        e.addValidator(new PmmProdManageInfoChangeValidator());
    }
}
