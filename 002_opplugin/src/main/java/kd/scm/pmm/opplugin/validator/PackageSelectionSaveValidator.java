/*
 * Refuses a package selection whose entries name the same goods more than once, collecting every
 * repeat into one error per entity.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 校验套餐中不能有重复商品
 */
public class PackageSelectionSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		for(ExtendedDataEntity extendedDataEntity : this.dataEntities) {
			DynamicObject info = extendedDataEntity.getDataEntity();
			
			DynamicObjectCollection entryentitys = info.getDynamicObjectCollection("entryentity");
			List goodsids = new ArrayList<>(entryentitys.size());
			StringBuilder msg = new StringBuilder(64);
			
			for(DynamicObject entry : entryentitys) {
				if(entry.get("goods.id") != null) {
					// The list holds the ids seen so far, so a goods listed three times is
					// reported twice, once for each repeat; number and name are joined by two
					// spaces, and repeats are joined by commas.
					if(goodsids.contains(entry.get("goods.id"))) {
						DynamicObject goods = entry.getDynamicObject("goods");
						if(msg.length() > 0) {
							msg.append(",");
						}
						msg.append(goods.getString("number")).append("  ").append(goods.getString("name"));
					}
					
					goodsids.add(entry.get("goods.id"));
				}
			}
			
			if(msg.length() > 0) {
				// The text's positional placeholders take the package number and the joined repeat
				// list through String.format.
				String error = ResManager.loadKDString("套餐%1$s包含重复商品：%2$s，请重新选择。","PackageSelectionSaveValidator_0","scm-pmm-opplugin",new Object[0]);
				error = String.format(error, info.getString("number"), msg.toString());
				this.addErrorMessage(extendedDataEntity, error);
			}
		}
	}
}
