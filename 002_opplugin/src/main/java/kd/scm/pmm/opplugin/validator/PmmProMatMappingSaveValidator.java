/*
 * Validates goods binding records on save. The platform chosen on each record must match the
 * source of both its bound enterprise goods and its goods, and the enterprise goods must be listed
 * in the mall. Enterprise goods are loaded from pbd_mallgoods in one cached batch before the
 * per-record checks. Each failed check adds its own error, so one record can collect up to three.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 商品绑定关系-校验
 */
public class PmmProMatMappingSaveValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		// 获取企业商品Id
		Set<Long> ecGoodsIdSet = new HashSet<>(getDataEntities().length);
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();
			long ecGoodsId = dyn.getLong("ecgoods_id");
			// An ID of zero means no enterprise goods is bound. It is left out of the load and
			// finds nothing in the map later, so the status check is skipped.
			if (ecGoodsId != 0) {
				ecGoodsIdSet.add(ecGoodsId);
			}
		}
		Map<Object, DynamicObject> ecGoodsDynMap = BusinessDataServiceHelper.loadFromCache(ecGoodsIdSet.toArray(),
				"pbd_mallgoods");
		for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
			DynamicObject dyn = extendedDataEntity.getDataEntity();
			String platform = dyn.getString("platform");
			//校验渠道是否一致
			if (dyn.get("ecgoods") != null && !StringUtils.equals(platform, dyn.getString("ecgoods.source"))) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("商品{0}不属于{1}商品，请修改。", "PmmProMatMappingSaveValidator_0", "scm-pmm-opplugin",
								new Object[] { dyn.getString("ecgoods.name"), EcPlatformEnum.fromVal(platform).getName() }));
			}
			if (dyn.get("goods") != null && !StringUtils.equals(platform, dyn.getString("goods.source"))) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("商品{0}不属于{1}商品，请修改。", "PmmProMatMappingSaveValidator_0", "scm-pmm-opplugin",
								new Object[] { dyn.getString("goods.name"), EcPlatformEnum.fromVal(platform).getName() }));
			}
			
			DynamicObject ecGoodsDyn = ecGoodsDynMap.get(dyn.getLong("ecgoods_id"));
			// 企业商品须为已上架状态（mallstatus为1）
			if (ecGoodsDyn != null && !"1".equals(ecGoodsDyn.getString("statusinfo.mallstatus"))) {
				addErrorMessage(extendedDataEntity,
						ResManager.loadKDString("商品{0}企业状态不是已上架，无法保存。", "PmmProMatMappingSaveValidator_1", "scm-pmm-opplugin",
								new Object[] { dyn.getString("ecgoods.name") }));
			}
		}
	}
}
