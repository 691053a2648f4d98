/*
 * Decides whether each goods may be un-audited. Local checks run first: a goods passes only if its
 * origin is 2, it has no SPU number, and its protocol entries have neither a protocol nor a pool
 * in sold or unsold mall status. Passing goods go into idAndDynMap. Three database checks then
 * drain that map in order: open listing applications in pmm_prodaudit, SPU mappings in pmm_spu
 * whose status is not E, and any pmm_prodchange_manage record. Each check removes the goods it
 * flags, so a goods gets at most one error from these queries.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 反审校验器
 */
public class PmmGoodsUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Keyed by goods id so that query rows can be routed back to their entity. Removing an
        // entry after its error leaves each later query only the goods still clear.
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if (!"2".equals(dynamicObject.getString("origin"))) {
                // 不能反审核供应商维护的商品。
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("不能反审核供应商维护的商品。", "PmmGoodsUnAuditValidator_3", "scm-pmm-opplugin",
                                new Object[0]));
            } else {
                // 是否关联SPU：否，{允许反审核；是，不允许反审核}
                if (!StringUtils.isNotBlank(dynamicObject.getString("spunumber"))) {
                    DynamicObjectCollection protocolEntry =
                            dynamicObject.getDynamicObjectCollection("protocolentry");
                    // 存在协议：是，{不允许反审核；否，允许反审核}
                    for (DynamicObject entry : protocolEntry) {
                        // 商品已关联协议，不允许反审核。
                        DynamicObject protocol = entry.getDynamicObject("protocol");
                        // The first entry that has a protocol ends the scan, which gives one error
                        // per goods.
                        if (protocol != null) {
                            addErrorMessage(dataEntity,
                                    ResManager.loadKDString("商品已关联协议，不允许反审核。", "PmmGoodsUnAuditValidator_0",
                                            "scm-pmm-opplugin", new Object[0]));
                            break;
                        }
                        DynamicObject prodPool = entry.getDynamicObject("prodpool");
                        // An entry without a product pool has no sale status to check.
                        if (prodPool != null && (MallStatusEnum.SOLD.getVal().equals(prodPool.getString("mallstatus"))
                                || MallStatusEnum.UNSOLD.getVal().equals(prodPool.getString("mallstatus")))) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("商品待上架/已上架，不允许反审核。",
                                    "PmmGoodsUnAuditValidator_1", "scm-pmm-opplugin", new Object[0]));
                            break;
                        }
                        // Each passing entry repeats this put on the same key. A goods with an
                        // empty protocolentry never reaches this line, so none of the queries
                        // below check it. An entry that passes before a later failing entry still
                        // leaves the goods in the map.
                        idAndDynMap.put(dynamicObject.getLong("id"), dataEntity);
                    }
                } else {
                    //已关联SPU，不允许反审核
                    addErrorMessage(dataEntity, ResManager.loadKDString("商品已关联SPU，不允许反审核。",
                            "PmmGoodsUnAuditValidator_4", "scm-pmm-opplugin", new Object[0]));
                }
            }
        }
        // Returning early avoids running queries with an empty in filter when nothing passed the
        // local checks.
        if (idAndDynMap.isEmpty()) {
            return;
        }

        // 商品状态为已发起申请重新上架/已发起申请上架不允许反审核
        QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
        // Only audit rows with cfmstatus A or E count as open applications.
        qFilter.and(new QFilter("cfmstatus", "=", "A").or("cfmstatus", "=", "E"));
        DynamicObjectCollection prodAudits = QueryServiceHelper.query("pmm_prodaudit",
                "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject prodAudit : prodAudits) {
            // remove returns null for a goods already flagged, so a goods found in several audit
            // rows is reported once.
            ExtendedDataEntity dataEntity = idAndDynMap.remove(prodAudit.getLong("goods"));
            if (dataEntity != null) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("商品已发起上架申请，不允许反审核，请走商品信息变更流程。",
                                "PmmGoodsUnAuditValidator_2", "scm-pmm-opplugin", new Object[0]));
            }
        }
        if (idAndDynMap.isEmpty()) {
            return;
        }
        // 校验商品是否关联spu
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
        spuQFilter.and("status", "!=", "E");
        // Rows are ordered by SPU id, so when several SPUs map one goods, the message shows the
        // first row's number.
        DataSet spuDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_spu",
                "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id");
        try {
            spuDataSet.forEach(row -> {
                ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("goods"));
                // 已关联SPU
                if (dataEntity != null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("商品已被SPU【{0}】关联，不允许反审核。",
                                    "PmmGoodsUnAuditValidator_5", "scm-pmm-opplugin", new Object[] {row.getString("number")}));
                }
            });
        } finally {
            // The DataSet is closed even when a row handler throws.
            if (spuDataSet != null) {
                spuDataSet.close();
            }
        }
        if (idAndDynMap.isEmpty()) {
            return;
        }

        //商品在商品变更管理存在数据，不允许反审核
        QFilter infoChangeQFilter = new QFilter("prod","in",idAndDynMap.keySet());
        DataSet prodChangeDataSet =QueryServiceHelper.queryDataSet(this.getClass().getName(),"pmm_prodchange_manage",
                "id,prod", infoChangeQFilter.toArray(), null);
        try{
            prodChangeDataSet.forEach(row -> {
                ExtendedDataEntity dataEntity = idAndDynMap.remove(row.getLong("prod"));
                // 已关联商品变更管理单
                if (dataEntity != null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("商品已关联商品变更管理单，不允许反审核。",
                                    "PmmGoodsUnAuditValidator_6", "scm-pmm-opplugin", new Object[] {}));
                }
            });
        }finally {
            if(prodChangeDataSet != null){
                prodChangeDataSet.close();
            }
        }
    }
}
