/*
 * Validates product change bills on submit through a chain of checks. The first loop skips bills
 * that already have a confirm status, keys the rest by product id, and flags products that have
 * several bills in the batch. Later queries check, in order: open change bills, mall orders, open
 * listing requests, listing status and SPU selection. A product that fails one of these queries is
 * removed from prodIdAndDyns, so the queries after it no longer include that product.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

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
import kd.scm.malcore.util.prodinfochange.MalProdInfoChangeUtil;

/**
 * PmmProdChangeManage 提交操作的校验器插件
 *
 * @see AbstractValidator
 */
public class PmmProdChangeManageSubmitValidator extends AbstractValidator {
    /**
     * 实体校验器：PmmProdChangeManageSubmitValidator
     *
     * @see AbstractValidator#validate()
     */
    @Override
    public void validate() {
        // checkMalOrderDyns holds only products whose change needs the mall order check.
        // prodIdAndDyns holds the first bill per product and shrinks as checks fail.
        Map<Long, ExtendedDataEntity> checkMalOrderDyns = new HashMap<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> prodIdAndDyns = new HashMap<>(dataEntities.length);
        Set<Long> hasMessageProdIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // 已有确认状态的单据不参与校验
            if (StringUtils.isNotBlank(dynamicObject.getString("cfmstatus"))) {
                continue;
            }
            long prodId = dynamicObject.getLong("prod_id");
            String prodNumber = dynamicObject.getDynamicObject("prod").getString("number");
            // A later bill for the same product gets the error, and the first bill gets it too,
            // but only once, because hasMessageProdIds.add returns true only the first time. With
            // three bills for one product, each of the three gets one message.
            if (prodIdAndDyns.containsKey(prodId)) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。", "PmmProdChangeManageSubmitValidator_0", "scm-pmm-opplugin"), prodNumber));
                if (hasMessageProdIds.add(prodId)) {
                    // The first bill stays in prodIdAndDyns for the later queries but leaves the
                    // mall order check.
                    checkMalOrderDyns.remove(prodId);
                    addErrorMessage(prodIdAndDyns.get(prodId), String.format(ResManager.loadKDString("不允许对商品%s的多个变更单同时进行提交操作。", "PmmProdChangeManageSubmitValidator_0", "scm-pmm-opplugin"), prodNumber));
                }
            } else {
                prodIdAndDyns.put(prodId, extendedDataEntity);
                // Only bills for which this utility returns true are checked against mall orders
                // later.
                if (MalProdInfoChangeUtil.checkChangeFieldInfluenceMalOrder(extendedDataEntity.getDataEntity())) {
                    checkMalOrderDyns.put(prodId, extendedDataEntity);
                }
            }
        }
        QFilter qFilterChangeOrder = new QFilter("prod", "in", prodIdAndDyns.keySet());
        qFilterChangeOrder.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        DynamicObjectCollection prodChangeManages = QueryServiceHelper.query("pmm_prodchange_manage", "prod.id prod,prod.number prodnumber", qFilterChangeOrder.toArray());
        for (DynamicObject prodChangeManage : prodChangeManages) {
            String msg = ResManager.loadKDString("该商品%s存在未完结的变更单，无法发起新的信息变更。", "PmmProdChangeManageSubmitValidator_1", "scm-pmm-opplugin");
            // remove returns null for a product already dropped, so a product with several open
            // change bills still gets this message once.
            ExtendedDataEntity changeDyn = prodIdAndDyns.remove(prodChangeManage.getLong("prod"));
            if (changeDyn != null) {
                addErrorMessage(changeDyn, String.format(msg, prodChangeManage.getString("prodnumber")));
            }
        }
        // Keys of checkMalOrderDyns are not pruned when a product fails the previous check. The
        // remove on prodIdAndDyns below is what keeps such a product from getting a second
        // message.
        QFilter qFilter = new QFilter("entryentity.goods", "in", checkMalOrderDyns.keySet());
        DynamicObjectCollection malOrders = QueryServiceHelper.query("mal_order", "entryentity.goods goods", qFilter.toArray());
        for (DynamicObject malOrder : malOrders) {
            // One row per order entry: a product already removed (by an earlier row or step) is skipped.
            ExtendedDataEntity orderDyn = prodIdAndDyns.remove(malOrder.getLong("goods"));
            if (orderDyn != null) {
                addErrorMessage(orderDyn, ResManager.loadKDString("商品已关联订单，部分信息不能修改，无法提交。", "PmmProdChangeManageSubmitValidator_2", "scm-pmm-opplugin"));
            }
        }
        // Only products still in prodIdAndDyns are checked for listing requests with cfmstatus A
        // or E.
        QFilter qFilterProdRequest = new QFilter("entryentity.goods", "in", prodIdAndDyns.keySet());
        qFilterProdRequest.and("cfmstatus", "in", Arrays.asList("A", "E"));
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("ent_prodrequest", "entryentity.goods goods", qFilterProdRequest.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            ExtendedDataEntity requestDyn = prodIdAndDyns.remove(prodRequest.getLong("goods"));
            if (requestDyn != null) {
                addErrorMessage(requestDyn, ResManager.loadKDString("存在未完结的上下架申请，不允许提交。", "PmmProdChangeManageSubmitValidator_3", "scm-pmm-opplugin"));
            }
        }
        QFilter qFilterProd = new QFilter("id", "in", prodIdAndDyns.keySet());
        // Restricts the query to products without a protocol whose mall status is neither the sold
        // nor the unsold value.
        qFilterProd.and("protocolentry.protocol", "is null", 0L);
        qFilterProd.and("mallstatus", "not in", Arrays.asList(MallStatusEnum.SOLD.getVal(), MallStatusEnum.UNSOLD.getVal()));
        DynamicObjectCollection prods = QueryServiceHelper.query("ent_prodmanage", "id,spunumber", qFilterProd.toArray());
        for (DynamicObject prod : prods) {
            // A product with an SPU number passes this check and stays in the map for the SPU
            // query.
            if (StringUtils.isNotBlank(prod.getString("spunumber"))) {
                continue;
            }
            // The entity is read before removal so that the message attaches to the bill for this
            // product.
            addErrorMessage(prodIdAndDyns.get(prod.getLong("id")), ResManager.loadKDString("商品上架状态不是已上架/待上架，不允许提交。", "PmmProdChangeManageSubmitValidator_4", "scm-pmm-opplugin"));
            prodIdAndDyns.remove(prod.getLong("id"));
        }
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", prodIdAndDyns.keySet());
        spuQFilter.and("status", "!=", "E");
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        // The DataSet is sorted by SPU id and closed by try-with-resources. Because of the remove,
        // only the first matching SPU in id order is named for a product.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_spu", "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")
        ) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity extendedDataEntity = prodIdAndDyns.remove(row.getLong("goods"));
                if (extendedDataEntity != null) {
                    String msg = ResManager.loadKDString("商品已被SPU【%s】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。", "PmmProdChangeManageSubmitValidator_5", "scm-pmm-opplugin");
                    addErrorMessage(extendedDataEntity, String.format(msg, number));
                }
            });
        }
    }
}
