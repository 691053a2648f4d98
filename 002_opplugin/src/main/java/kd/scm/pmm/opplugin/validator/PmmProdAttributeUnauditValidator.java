/*
 * Blocks unaudit of product attributes that are referenced by the attribute entries of a
 * pmm_prodmanage record. One query covers the whole batch, and its single yes-or-no answer is
 * applied to every entity. If any one attribute in the batch is referenced, all of them get the
 * error.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class PmmProdAttributeUnauditValidator extends AbstractValidator{
	public void validate(){
		Boolean isUsed = isUsed(dataEntities);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if(isUsed){
				 String msg = ResManager.loadKDString("该数据已被下游单据引用，不支持反审核。",
						 "PmmProdAttributeUnauditValidator_1","scm-pmm-opplugin");
				 addErrorMessage(dataEntity, msg);
			}
		}
	}
	
	private Boolean isUsed(ExtendedDataEntity[] dataEntities){
		Set<Long> idSet = new HashSet<>(1024);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			idSet.add((Long) dataEntity.getBillPkId());
		}
		DynamicObjectCollection prodManageDyoCol = null;
		// An empty batch skips the query and leaves the collection null, which
		// CollectionUtils.isNotEmpty reports as false.
		if(idSet.size() > 0){
			QFilter filter = new QFilter("prodattributeentry.prodattribute","in",idSet);
			prodManageDyoCol = QueryServiceHelper.query("pmm_prodmanage", "number", new QFilter[] {filter});
		}
		if(CollectionUtils.isNotEmpty(prodManageDyoCol)){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
}
