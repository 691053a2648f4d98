/*
 * Hooks the submit operation of the product audit bill. It registers five validators and lists the
 * header, entry, sub-entry and referenced-record fields to load with the bill. The plugin writes
 * no data itself, so every submit check comes from the registered validators.
 */
package kd.scm.pmm.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.scm.pmm.opplugin.validator.PmmMaterialValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditBarcodeValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditProtocolUniqueValidator;
import kd.scm.pmm.opplugin.validator.PmmProdAuditSubmitValidator;
import kd.scm.pmm.opplugin.validator.PmmProdProtocolValidator;

public class PmmProdAuditProtoclSubmitPlugin extends AbstractOperationServicePlugIn {
    /**
     * Submit adds PmmProdAuditSubmitValidator first. The other four validators are the same ones
     * the save plugin registers.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PmmProdAuditSubmitValidator());
        e.addValidator(new PmmProdProtocolValidator());
        e.addValidator(new PmmMaterialValidator());
        e.addValidator(new PmmProdAuditProtocolUniqueValidator());
        e.addValidator(new PmmProdAuditBarcodeValidator());

    }

    /**
     * Fields not listed here may be absent from the entities the operation handles. Dotted keys
     * pull entry and sub-entry fields and referenced fields such as the protocol's status and the
     * goods number and thumbnail.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("cfmstatus");
        e.getFieldKeys().add("protocolid");
        e.getFieldKeys().add("entryentity.goods");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("entryentity.class");
        e.getFieldKeys().add("entryentity.taxprice");
        e.getFieldKeys().add("entryentity.protocolentry");
        e.getFieldKeys().add("protocolid.billno");
        e.getFieldKeys().add("protocolid.name");
        e.getFieldKeys().add("protocolid.protocolstatus");
        e.getFieldKeys().add("entryentity.goods.name");
        e.getFieldKeys().add("entryentity.goods.number");
        e.getFieldKeys().add("entryentity.goods.thumbnail");
        e.getFieldKeys().add("entryentity.priceeffectdate");
        e.getFieldKeys().add("entryentity.priceinvaliddate");
        e.getFieldKeys().add("subentryentity.qtyfrom");
        e.getFieldKeys().add("subentryentity.qtyto");
        e.getFieldKeys().add("entryentity.seq");
        // 价格类型
        e.getFieldKeys().add("entryentity.pricetype");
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


}
