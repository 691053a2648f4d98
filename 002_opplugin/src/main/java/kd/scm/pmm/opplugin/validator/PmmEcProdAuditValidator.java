/*
 * Checks listing and delisting bills against the current state of each goods item. For each bill
 * it gathers the goods ids from the entry rows, reads their status fields from pmm_mallgoods in
 * one query, and adds a message for each item whose state makes the requested change impossible or
 * needless. biztype "1" and "2" pick the branch; their messages speak of enterprise-side listing
 * and delisting respectively.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description 上下架校验器
 *
 */
public class PmmEcProdAuditValidator extends AbstractValidator {

	@Override
	public void validate() {

		for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			String biztype = dataEntity.getString("biztype");
			DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("entryentity");
			if (entryCol.isEmpty()) {
				this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("分录不能为空。", "PmmEcProdAuditValidator_4", "scm-pmm-opplugin"));
			}
			// A set, so goods repeated across rows are queried and reported once.
			Set<Long> goodsIdSet = new HashSet<>(entryCol.size());
			for (DynamicObject entry : entryCol) {
				goodsIdSet.add(entry.getLong("goods.id"));
			}
			try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmm_mallgoods", "id,number,statusinfo.ecstatus,statusinfo.mallstatus",
					new QFilter[] { new QFilter("id", "in", goodsIdSet) }, null)) {
				for (Row row : dataSet) {
					if ("1".equals(biztype)) {
						// An ecstatus of "0" is checked before mallstatus, so each goods row adds
						// at most one message within a branch.
						if ("0".equals(row.getString("statusinfo.ecstatus"))) {
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}电商上架状态为下架，无法进行企业端上架。",
									"PmmEcProdAuditValidator_0", "scm-pmm-opplugin", row.getString("number")));
						} else if ("1".equals(row.getString("statusinfo.mallstatus"))) {
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}企业上架状态为上架，无需再上架。",
									"PmmEcProdAuditValidator_1", "scm-pmm-opplugin", row.getString("number")));
						}
					}
					// Any biztype other than "1" or "2" adds no goods message.
					if ("2".equals(biztype)) {
						if ("0".equals(row.getString("statusinfo.ecstatus"))) {
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}电商上架状态为下架，无需再进行企业端下架。",
									"PmmEcProdAuditValidator_2", "scm-pmm-opplugin", row.getString("number")));
						} else if ("0".equals(row.getString("statusinfo.mallstatus"))) {
							this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("商品{0}企业上架状态为下架，无需再下架。",
									"PmmEcProdAuditValidator_3", "scm-pmm-opplugin", row.getString("number")));
						}
					}
				}
			}
		}

	}

}
