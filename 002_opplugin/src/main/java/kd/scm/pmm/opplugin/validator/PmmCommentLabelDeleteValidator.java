/*
 * Blocks deletion of audited comment labels that are still referenced, adding an error to each
 * such label. Audited entities are kept in one map keyed by numeric id and another keyed by id
 * text. pmm_commentmodule rows in the LABEL group are checked first against the numeric ids, then
 * pmm_commentmanage entry content is checked against the id texts that remain.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.malcore.enums.ProdCommentTypeEnum;

/**
 * 评价标签删除校验器：已审核且已被引用的标签不允许删除
 */
public class PmmCommentLabelDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Labels that are not audited go into neither map and are never checked, so their deletion
        // is not blocked here.
        Map<String, ExtendedDataEntity> stringIdAndDynMap = new HashMap<>(this.dataEntities.length);
        Map<Long, ExtendedDataEntity> idAndDynMap = Arrays.stream(this.dataEntities)
                .filter(extendedDataEntity -> BillStatusEnum.AUDIT.getVal()
                        .equals(extendedDataEntity.getDataEntity().getString("status")))
                .collect(Collectors.toMap(extendedDataEntity -> extendedDataEntity.getDataEntity().getLong("id"),
                        extendedDataEntity -> extendedDataEntity));
        // This loop fills the text-keyed map with the same audited entities held by the numeric
        // map, for matching against the text content column of pmm_commentmanage entries.
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            if(BillStatusEnum.AUDIT.getVal().equals(extendedDataEntity.getDataEntity().getString("status"))) {
                idAndDynMap.put(extendedDataEntity.getDataEntity().getLong("id"),extendedDataEntity);
                stringIdAndDynMap.put(extendedDataEntity.getDataEntity().getString("id"),extendedDataEntity);
            }
        }
        if (!idAndDynMap.isEmpty()) {
            QFilter qFilter = new QFilter("label.fbasedataid", "in", idAndDynMap.keySet());
            qFilter.and(new QFilter("group.number", "=", ProdCommentTypeEnum.LABEL.getVal()));
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_commentmodule",
                    "id,label.fbasedataid fbasedataid", qFilter.toArray(), "id")) {
                // 移除其中已被module引用的
                dataSet.forEach(row -> {
                    // Removing the id from both maps means a label flagged here is not matched or
                    // flagged again by the second query. Later module rows for the same label find
                    // nothing and add no error.
                    ExtendedDataEntity extendedDataEntity = idAndDynMap.remove(row.getLong("fbasedataid"));
                    stringIdAndDynMap.remove(row.getString("fbasedataid"));
                    if (extendedDataEntity != null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已被下游单据引用，不允许删除。", "PmmCommentLabelDeleteValidator_0",
                                "scm-pmm-opplugin"));
                    }
                });
            }
            // Only labels not already flagged by a module reference are matched here, by comparing
            // each entry's content with the label id text.
            QFilter commentQFilter = new QFilter("entryentity.content","in",stringIdAndDynMap.keySet());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_commentmanage",
                    "id,entryentity.content content", commentQFilter.toArray(), "id")) {
                // 移除其中已被评价管理引用的
                dataSet.forEach(row -> {
                    // A label referenced by several comment entries gets one error, because only
                    // the first matching row still finds it in the map.
                    ExtendedDataEntity extendedDataEntity = stringIdAndDynMap.remove(row.getString("content"));
                    if (extendedDataEntity != null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("已被下游单据引用，不允许删除。", "PmmCommentLabelDeleteValidator_0",
                                "scm-pmm-opplugin"));
                    }
                });
            }
        }
    }
}
