/*
 * Decides whether the first selected product-audit bill may be resubmitted. Its confirmation
 * status must be "C" or "D", and its origin must not be "1". The goods ids to re-apply are then
 * checked against pmm_prodpool: with status "C" only rows whose entryresult is "0" count, and with
 * "D" every row with goods counts. Bills without a linked protocol go to resubmitNoProtocolCheck
 * and the others to resubmitProtocolCheck. Every branch returns after its first error, so a run
 * adds at most one message, always on the first data entity.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 重新申请商品，单据校验：校验是否可以重新申请
 */
public class PmmProdAuditResubmitValidator extends AbstractValidator {

    /**
     * Adds the bill, protocol and entry fields read by validate and the two checks to the
     * properties requested for validation.
     */
    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        propertys.add("cfmstatus");
        propertys.add("protocolid.id");
        propertys.add("protocolid.protocolstatus");
        propertys.add("biztype");
        propertys.add("origin");
        propertys.add("protocolstatus");
        propertys.add("entryentity.goods");
        propertys.add("entryentity.entryresult");
        return propertys;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only dataEntities[0] is examined; any further selected bills are neither read nor
        // flagged.
        if (dataEntities.length > 0) {
            DynamicObject info = dataEntities[0].getDataEntity();
            DynamicObjectCollection entryCol = info.getDynamicObjectCollection("entryentity");
            Set<Long> goodIds = new HashSet<>(1024);
            String cfmStatus = info.getString("cfmstatus");
            // Any status other than "C" or "D", including none, stops here with the single-bill
            // message.
            if (!"C".equals(cfmStatus) && !"D".equals(cfmStatus)) {
                String msg = ResManager.loadKDString("仅支持选择一条需重新修改的申请单重新提交申请。",
                        "PmmProdAuditResubmitValidator_0", "scm-pmm-opplugin");
                this.addErrorMessage(dataEntities[0], msg);
                return;
            }
            String origin = info.getString("origin");
            // Runs after the status check, so a bill failing both gets only the status message.
            if (origin.equals("1")) {
                String msg = ResManager.loadKDString("该数据为供应商端发起，采购端不可操作重新申请。",
                        "PmmProdAuditResubmitValidator_1", "scm-pmm-opplugin");
                this.addErrorMessage(dataEntities[0], msg);
                return;
            }
            // For status "C", only rows whose entryresult is "0" are re-applied; for "D", below,
            // all rows with goods are.
            if ("C".equals(cfmStatus)) {
                for (DynamicObject row : entryCol) {
                    String result = row.getString("entryresult");
                    // Rows without goods are skipped before goods.id is read, and a zero goods id
                    // is also left out.
                    if (null == row.get("goods")) {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    if ("0".equals(result) && 0 != good) {
                        goodIds.add(good);
                    }
                }
            }
            if ("D".equals(cfmStatus)) {
                for (DynamicObject row : entryCol) {
                    if (null == row.get("goods")) {
                        continue;
                    }
                    long good = row.getLong("goods.id");
                    if (0 != good) {
                        goodIds.add(good);
                    }
                }
            }
            // A protocol reference with id 0 is handled the same as no protocol at all.
            if (null == info.get("protocolid") || info.getLong("protocolid.id") == 0) {
                //无协议存在情况的校验
                resubmitNoProtocolCheck(goodIds, info);
            } else {//关联协议存在情况的校验
                resubmitProtocolCheck(goodIds, info);
            }
        }
    }

    /**
     * 无关联协议的重新申请校验
     */
    private void resubmitNoProtocolCheck(Set<Long> goodIds, DynamicObject info) {
        // When no goods ids were collected, nothing is queried and the bill passes.
        if (goodIds.size() > 0) {
            QFilter qFilter1 = new QFilter("goods", "in", goodIds);
            String biztype = info.getString("biztype");
            DynamicObjectCollection goodPools = QueryServiceHelper.query("pmm_prodpool", "id,mallstatus,protocol", qFilter1.toArray());
            for (DynamicObject goodPool : goodPools) {
                // Any pool record linked to a protocol fails the bill; for biztype "2" the message
                // instead points to creating a delisting bill by hand.
                if (goodPool.getLong("protocol") != 0) {
                    String msg = ResManager.loadKDString("部分商品已关联协议，不支持快速申请，请发起关联协议的上架申请流程。",
                            "PmmProdAuditResubmitValidator_2", "scm-pmm-opplugin");
                    if ("2".equals(biztype)) {
                        msg = ResManager.loadKDString("部分商品已关联协议，不支持重新申请，请手工新增下架申请单。",
                                "PmmProdAuditResubmitValidator_3", "scm-pmm-opplugin");
                    }
                    this.addErrorMessage(getDataEntities()[0], msg);
                    return;
                }
                String mallStatus = goodPool.getString("mallstatus");
                // For biztype "1" a record already SOLD or UNSOLD blocks; for "2" a record in
                // neither state blocks; other biztypes reach neither branch and face only the
                // protocol check.
                if ("1".equals(biztype) && (MallStatusEnum.SOLD.getVal().equals(mallStatus) || MallStatusEnum.UNSOLD.getVal().equals(mallStatus))) {
                    String msg = ResManager.loadKDString("部分商品已上架，不支持快速申请。",
                            "PmmProdAuditResubmitValidator_4", "scm-pmm-opplugin");
                    this.addErrorMessage(getDataEntities()[0], msg);
                    return;
                }
                if ("2".equals(biztype) && !MallStatusEnum.SOLD.getVal().equals(mallStatus) && !MallStatusEnum.UNSOLD.getVal().equals(mallStatus)) {
                    String msg = ResManager.loadKDString("部分商品已下架，不支持快速申请。",
                            "PmmProdAuditResubmitValidator_5", "scm-pmm-opplugin");
                    this.addErrorMessage(getDataEntities()[0], msg);
                    return;
                }
            }
        }
    }

    /**
     * 有关联协议的重新申请校验
     */
    private void resubmitProtocolCheck(Set<Long> goodIds, DynamicObject info) {
        long protocolid = info.getLong("protocolid.id");
        String biztype = info.getString("biztype");
        String protocolStatus = info.getString("protocolid.protocolstatus");
        // The protocol status matters only for biztype "1", and it is checked before any query.
        if ("1".equals(biztype) && ("C".equals(protocolStatus) || "D".equals(protocolStatus))) {
            String msg = ResManager.loadKDString("商城协议已失效/已终止，无法快速申请。",
                    "PmmProdAuditResubmitValidator_6", "scm-pmm-opplugin");
            this.addErrorMessage(getDataEntities()[0], msg);
            return;
        }
        // Only pool records of these goods under this bill's own protocol are considered.
        QFilter qFilter1 = new QFilter("goods", "in", goodIds);
        qFilter1.and(new QFilter("protocol", "=", protocolid));
        // Biztype "1" looks for records already in SOLD or UNSOLD state, and any other biztype for
        // records in neither state; one hit is enough to fail.
        if ("1".equals(biztype)) {
            qFilter1.and(new QFilter("mallstatus", "=", MallStatusEnum.SOLD.getVal()).or("mallstatus", "=", MallStatusEnum.UNSOLD.getVal()));
        } else {
            qFilter1.and(new QFilter("mallstatus", "!=", MallStatusEnum.SOLD.getVal()).and("mallstatus", "!=", MallStatusEnum.UNSOLD.getVal()));
        }
        DynamicObjectCollection goodPools = QueryServiceHelper.query("pmm_prodpool", "id", qFilter1.toArray());
        if (goodPools.size() > 0) {
            String msg = ResManager.loadKDString("部分商品已关联协议并上架，无法快速申请。",
                    "PmmProdAuditResubmitValidator_7", "scm-pmm-opplugin");
            if ("2".equals(biztype)) {
                msg = ResManager.loadKDString("部分商品已下架，无法快速申请。",
                        "PmmProdAuditResubmitValidator_8", "scm-pmm-opplugin");
            }
            this.addErrorMessage(getDataEntities()[0], msg);
            return;
        }
    }

}
