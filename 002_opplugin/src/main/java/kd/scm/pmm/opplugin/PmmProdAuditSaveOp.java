/*
 * Hooks the product audit bill's save operation. It loads the fields the save needs, gives an
 * empty confirmation status a default, and registers four validators.
 */
package kd.scm.pmm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditBarcodeValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

/**
 * 商品维护保存
 */
public class PmmProdAuditSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Same list as the submit plugin minus the price, date, class, sequence and sub-entry fields;
     * billstatus is loaded here but not there.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("protocolid");
        e.getFieldKeys().add("protocolid.billno");
        e.getFieldKeys().add("protocolid.name");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.goods.number");
        // 业务类型
        e.getFieldKeys().add("biztype");
        // 同一商品多个价格区间
        e.getFieldKeys().add("protocolid.differentarea");
        // 小包装条形码
        e.getFieldKeys().add("entryentity.barcode");
        e.getFieldKeys().add("supplier");
        // 商品明细招投标计划内码
        e.getFieldKeys().add("entryentity.protocolentry.purplanid.id");
    }

    /**
     * 保存操作在确认状态为空时将其置为 E
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        for (DynamicObject info : objs) {
            // An existing status is kept, unlike unaudit and unsubmit, which set E whatever the
            // bill holds.
            if (info.get("cfmstatus") == null) {
                info.set("cfmstatus", "E");
            }
        }
    }

    /**
     * Submit's own validator is not added, so save runs only the protocol, material, uniqueness
     * and barcode checks.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmProdProtocolValidator());
        e.addValidator(new PmmMaterialValidator());
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
        e.addValidator(new PmmProdAuditBarcodeValidator());

    }
}
