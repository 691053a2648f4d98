/*
 * Before package selections are turned into an order, builds one validation request per selected
 * goods entry across the whole batch. All requests go to the mall's validateGoods service in a
 * single call. Entries are first split by source into self-operated and e-commerce goods IDs, so
 * that PmmGoodsUtil can load the goods and supply each request's platform. Any error texts
 * returned are joined and thrown, which aborts the whole operation rather than flagging individual
 * bills.
 */
package kd.scm.pmm.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pmm.common.util.PmmGoodsUtil;

/**
 * 转单校验：对已选中的明细商品调用商城下单校验服务
 */
public class PmmOrgPackageSelectionToOrderValidator extends AbstractValidator {

	@Override
	public Set<String> preparePropertys() {
		final Set<String> set = super.preparePropertys();
		set.add("source");
		set.add("goods");
		set.add("qty");
		return set;
	}

	@Override
	public void validate() {
		List<Map<String, Object>> malMatGoodsInitParams = new ArrayList<>(32);
		OperateOption option = this.getOption();
		Set<String> selectedGoodsIdsSet = new HashSet<>();
		// The selectedGoodsIds option is a comma-separated list of goods ids. Without it the set
		// stays empty, and every entry with goods counts as selected.
		if (option.containsVariable("selectedGoodsIds")) {
			String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
			String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
			selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
		}
		List<Long> selfGoodsIds = new ArrayList<>(dataEntities.length << 2);
		List<Long> ecGoodsIds = new ArrayList<>(dataEntities.length << 2);
		for (ExtendedDataEntity extDyn : this.getDataEntities()) {
			DynamicObjectCollection entryCol = extDyn.getDataEntity().getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entryCol) {
				DynamicObject goodsDyn = entry.getDynamicObject("goods");
				// 商品已选中
				if (goodsDyn != null
						&& (selectedGoodsIdsSet.isEmpty() || selectedGoodsIdsSet.contains(goodsDyn.getString("id")))) {
					// Requests carry the goods masterid, not its id, and the platform lookup below
					// uses the same key.
					Long goodsId = goodsDyn.getLong("masterid");
					String source = entry.getString("source");
					// An entry with a blank source joins neither ID list. Its request gets no
					// platform but is still sent for validation.
					if (StringUtils.isNotBlank(source)) {
						// 自营商品
						if ("pmm_prodmanage".equals(source)) {
							selfGoodsIds.add(goodsId);
						} else {
							ecGoodsIds.add(goodsId);
						}
					}
					Map<String, Object> malMatGoodsInitParam = new HashMap<>();
					malMatGoodsInitParam.put("goodsId", goodsId);
					malMatGoodsInitParam.put("number", goodsDyn.getString("number"));
					malMatGoodsInitParam.put("qty", entry.getBigDecimal("qty"));
					// Each request takes the organization from the current request context, and
					// the same org is passed as the service's second argument.
					malMatGoodsInitParam.put("orgId", RequestContext.get().getOrgId());
					malMatGoodsInitParams.add(malMatGoodsInitParam);
				}
			}
		}

		Map<Long, DynamicObject> goodsDynMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds);
		for (Map<String, Object> malMatGoodsInitParam : malMatGoodsInitParams) {
			Long goodsId = (Long) malMatGoodsInitParam.get("goodsId");
			DynamicObject goodsDyn = goodsDynMap.get(goodsId);
			// Goods missing from the loaded map leave the platform unset.
			if (goodsDyn != null) {
				malMatGoodsInitParam.put("platform", goodsDyn.getString("platform"));
			}
		}
		if (!malMatGoodsInitParams.isEmpty()) {
			Map<Object, Object> malPlaceOrderValidateOption = new HashMap<>(8);
			// Service options: at most ten suppliers, and stock is checked.
			malPlaceOrderValidateOption.put("maxSupplierCount", 10);
			malPlaceOrderValidateOption.put("validateStock", true);
			Map<String, Object> malPlaceOrderValidateResult = (Map<String, Object>) DispatchServiceHelper
					.invokeBizService("scm", "mal", "MalPlaceOrderMService", "validateGoods",
							new Object[] { malMatGoodsInitParams, RequestContext.get().getOrgId(),
									malPlaceOrderValidateOption });
			if (!ObjectUtils.isEmpty(malPlaceOrderValidateResult)
					&& !ObjectUtils.isEmpty(malPlaceOrderValidateResult.get("errorInfos"))) {
				// Messages are joined with a semicolon plus a line separator, so two errors e1 and
				// e2 become "e1;" followed by a new line and "e2".
				throw new KDBizException(String.join(";" + System.lineSeparator(),
						(List<String>) malPlaceOrderValidateResult.get("errorInfos")));
			}
		}
	}
}
