/*
 * Adds goods from the package records' entries to the shopping cart through the mal service's
 * batchAddToCart, before the transaction. An optional comma-separated selectedGoodsIds option
 * limits which entries count, and each chosen entry becomes a map of goodsId, qty and goodsNumber.
 * Goods master ids are split by entry source into two lists and loaded together through
 * PmmGoodsUtil.getGoodsDynMap. Each map then receives the platform of its loaded goods, and the
 * whole list is sent in one call.
 */
package kd.scm.pmm.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.pmm.common.util.PmmGoodsUtil;

public class PmmOrgPackageSelectionAddCartOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("goods.id");
        e.getFieldKeys().add("entryentity.qty");
        e.getFieldKeys().add("entryentity.source");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        OperateOption option = this.getOption();
        Set<String> selectedGoodsIdsSet = new HashSet<>();
        // Without the option the set stays empty, which the filter below treats as selecting every
        // entry. Ids are matched exactly as split, with no trimming, so "101,102" selects goods
        // whose id string is 101 or 102.
        if (option.containsVariable("selectedGoodsIds")) {
            String selectedGoodsIds = option.getVariableValue("selectedGoodsIds");
            String[] selectedGoodsIdsArr = selectedGoodsIds.split(",");
            selectedGoodsIdsSet = new HashSet<>(Arrays.asList(selectedGoodsIdsArr));
        }

        DynamicObject[] dataEntities = e.getDataEntities();
        // The shifts only size the initial capacities: 16 maps and 4 ids per package record.
        List<Map<String, Object>> malAddCartParams = new ArrayList<>(dataEntities.length << 4);
        List<Long> selfGoodsIds = new ArrayList<>(dataEntities.length << 2);
        List<Long> ecGoodsIds = new ArrayList<>(dataEntities.length << 2);

        for (DynamicObject dyn : dataEntities) {
            DynamicObjectCollection entryCol = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryCol) {
                DynamicObject goodsDyn = entry.getDynamicObject("goods");
                if (goodsDyn != null && (selectedGoodsIdsSet.isEmpty()
                    || selectedGoodsIdsSet.contains(goodsDyn.getString("id")))) {
                    Long goodsId = goodsDyn.getLong("masterid");
                    String source = entry.getString("source");
                    // An entry with a blank source still gets a cart map, but its id joins neither
                    // lookup list.
                    if (StringUtils.isNotBlank(source)) {
                        if ("pmm_prodmanage".equals(source)) {
                            selfGoodsIds.add(goodsId);
                        } else {
                            ecGoodsIds.add(goodsId);
                        }
                    }
                    Map<String, Object> malAddCartParam = new HashMap<>();
                    malAddCartParam.put("goodsId", goodsDyn.getLong("masterid"));
                    malAddCartParam.put("qty", entry.getBigDecimal("qty"));
                    malAddCartParam.put("goodsNumber", goodsDyn.getString("number"));
                    malAddCartParams.add(malAddCartParam);
                }
            }
        }
        Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds);
        for (Map<String, Object> malAddCartParam : malAddCartParams) {
            // The map is keyed by Long master id, so the stored goodsId is turned back into a
            // Long; goods absent from the result leave their map without a platform.
            DynamicObject goodsDyn = goodsMap.get(Long.valueOf(String.valueOf(malAddCartParam.get("goodsId"))));
            if (goodsDyn != null) {
                malAddCartParam.put("platform", goodsDyn.getString("platform"));
            }
        }

        DispatchServiceHelper.invokeBizService("scm", "mal", "MalShopCartMService", "batchAddToCart",
            new Object[] {malAddCartParams});
    }
}
