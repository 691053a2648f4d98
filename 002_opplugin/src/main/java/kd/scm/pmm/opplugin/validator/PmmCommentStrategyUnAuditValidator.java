/*
 * Decides which comment strategies may be un-audited. Each entity is first checked on its own: it
 * must be audited, must not have enable set to 0, and must not be preset. Those that pass are
 * gathered by id and are then rejected if any pmm_commenttemplate row refers to them through its
 * strategy field.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 评价策略反审核校验器
 */
public class PmmCommentStrategyUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<Long, ExtendedDataEntity> idAndDynMap = new HashMap<>(this.dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            // A strategy that is audited but disabled fails this first test. Only the first
            // failing rule adds an error to an entity.
            if (!BillStatusEnum.AUDIT.getVal().equals(dynamicObject.getString("status"))
                    || "0".equals(dynamicObject.getString("enable"))) {
                // 仅支持对已审核且可用的评价策略进行反审核
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("仅支持对已审核且可用的评价策略进行反审核操作。"
                        , "PmmCommentStrategyUnAuditValidator_0", "scm-pmm-opplugin"));
            } else if (dynamicObject.getBoolean("ispreset")) {
                // 预置策略不允许反审核
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("预置策略不允许反审核。"
                        , "PmmCommentStrategyUnAuditValidator_1", "scm-pmm-opplugin"));
            } else {
                // 以策略引用次数判断，>0 不允许反审核
                idAndDynMap.put(dynamicObject.getLong("id"), extendedDataEntity);
            }
        }
        // When every entity failed the local checks, no template query runs.
        if (!idAndDynMap.isEmpty()) {
            QFilter qFilter = new QFilter("strategy.id", "in", idAndDynMap.keySet());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_commenttemplate",
                    "id,strategy", qFilter.toArray(), "id")) {
                // 移除其中已被模板引用的
                dataSet.forEach(row -> {
                    // Removing the id means a strategy used by several templates gets one error.
                    // Ids left in the map after the loop pass validation.
                    ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(row.getLong("strategy"));
                    if (extendedDataEntity != null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("评价策略已被使用，无法反审核。"
                                , "PmmCommentStrategyUnAuditValidator_2", "scm-pmm-opplugin"));
                    }
                });
            }
        }
    }
}
