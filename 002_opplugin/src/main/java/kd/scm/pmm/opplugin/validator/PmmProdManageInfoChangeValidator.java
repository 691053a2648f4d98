/*
 * Checks product records before a change operation and rejects them in three stages. Records whose
 * status is not the audited value get an error at once, and the rest are kept in a map keyed by
 * id. That map feeds a query on pmm_prodaudit for bills with cfmstatus A or E, and then a dataset
 * query on pmm_spu for SPUs whose status is not E and whose mapping row is not confirmed as B.
 * Each stage removes the ids it flags from the map, so a record gets at most one error, and the
 * SPU query only sees records that passed the earlier stages.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * @ClassName : PmmProdManageInfoChangeValidator
 * @Description : 合作伙伴商品数据保存时的校验：
 *              1.商品未审核，不允许操作变更；
 *              2.商品存在未完结上架申请单，不允许操作变更；
 *              3.已为SPU选中，不允许操作变更；
 **/
public class PmmProdManageInfoChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Holds only audited records that no check has flagged yet; later stages both read and
        // shrink it.
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 1.商品未审核，不允许操作变更；
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            String status = dynamicObject.getString("status");
            if (!BillStatusEnum.AUDIT.getVal().equals(status)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("未审核的数据无需走变更，请直接修改。",
                        "PmmProdManageInfoChangeValidator_0", "scm-pmm-opplugin"));
                // Skipping the put keeps an unaudited record out of both queries, so it never gets
                // a second error.
                continue;
            }
            idAndDynMap.put(dynamicObject.getLong("id"), dataEntity);
        }
        // 查询存在上架申请中的数据，存在，则无法修改商品中心字段
        QFilter qFilter = new QFilter("entryentity.goods", "in", idAndDynMap.keySet());
        qFilter.and(new QFilter("cfmstatus", "in", Arrays.asList("A", "E")));
        // Each result row is one bill entry, so a bill listing three products yields three rows
        // sharing one billno.
        DynamicObjectCollection prodRequests = QueryServiceHelper.query("pmm_prodaudit", "billno,entryentity.goods goods", qFilter.toArray());
        for (DynamicObject prodRequest : prodRequests) {
            String billno = prodRequest.getString("billno");
            // Removing rather than reading means only the first matching bill is reported for a
            // product; later rows for the same product find null and are ignored.
            ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(prodRequest.getLong("goods"));
            if (extendedDataEntity != null) {
                String msg = ResManager.loadKDString("存在未完结的上架申请单:%s，不允许发起变更。",
                        "PmmProdManageInfoChangeValidator_1", "scm-pmm-opplugin");
                this.addErrorMessage(extendedDataEntity, String.format(msg, billno));
            }
        }
        // 2.已为SPU选中，不允许操作变更
        QFilter spuQFilter = new QFilter("spuskumapentry.goods", "in", idAndDynMap.keySet());
        spuQFilter.and("status", "!=", "E");
        // SPU确认状态非“不选用”
        spuQFilter.and("spuskumapentry.confirmstatus", "!=", "B");
        // The try block closes the DataSet. Rows are ordered by id, so when several SPUs select
        // one product, the SPU reported is the one met first in that order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_spu", "id,number,spuskumapentry.goods goods", spuQFilter.toArray(), "id")) {
            dataSet.forEach(row -> {
                String number = row.getString("number");
                ExtendedDataEntity goodsEntity = idAndDynMap.remove(row.getLong("goods"));
                if (goodsEntity != null) {
                    String spuMsg = ResManager.loadKDString("商品已被SPU【%s】选中，不能变更。请先取消选中或完成SPU确认流程再发起变更。",
                            "PmmProdManageInfoChangeValidator_2", "scm-pmm-opplugin");
                    this.addErrorMessage(goodsEntity, String.format(spuMsg, number));
                }
            });
        }
    }
}
