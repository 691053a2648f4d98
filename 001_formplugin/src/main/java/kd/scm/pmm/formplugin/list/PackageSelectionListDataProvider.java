/*
 * Loads a page of package list rows through the base provider, then adds computed fields to the
 * row type. It fills each row from its goods record, looked up by master id through PmmGoodsUtil.
 * Each row gets a price, picture, platform, model, supplier name and a line amount. The line
 * amounts of rows that share a header id are summed, and every one of those rows receives the sum
 * as totalamount.
 */
package kd.scm.pmm.formplugin.list;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.pmm.common.util.PmmGoodsUtil;

/**
 * @description: 物料包下单-选择物料包 列表插件数据提供者
 **/
public class PackageSelectionListDataProvider extends ListDataProvider {
    
    @Override
    public DynamicObjectCollection getData(int startRow, int pageSize) {
        DynamicObjectCollection rows = super.getData(startRow, pageSize);
        DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
        //追加汇总金额字段
        if (!properties.containsKey("totalamount")) {
            // Each added field must exist on the row type before setGoodsEntryInfo sets it. The
            // containsKey checks stop a field from being added a second time when the type already
            // has it.
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("totalamount", BigDecimal.class, BigDecimal.ZERO));
        }
        if (!properties.containsKey("entryentity.price")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.price", BigDecimal.class, BigDecimal.ZERO));
        }
        //增加金额字段
        if (!properties.containsKey("entryentity.amount")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.amount", BigDecimal.class, BigDecimal.ZERO));
        }
        //增加商品供应商显示字段
        if (!properties.containsKey("entryentity.goodssupplier")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.goodssupplier", String.class, null));
        }
        //增加图片显示字段
        if (!properties.containsKey("entryentity.picture")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.picture", String.class, null));
        }
        // 增加平台
        if (!properties.containsKey("entryentity.platform")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.platform", String.class, null));
        }
        // 增加型号
        if (!properties.containsKey("entryentity.model")) {
            rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty("entryentity.model", String.class, null));
        }
        // An empty page is returned only after the fields are added, so the computed columns still
        // exist on the type.
        if (rows.isEmpty()) {
            return rows;
        }
        setGoodsEntryInfo(rows);
        return rows;
        
    }
    
    /**
     * 组装商品明细信息
     *
     * @param rows
     */
    private void setGoodsEntryInfo(DynamicObjectCollection rows) {
        // Makes two passes. The first collects goods master ids by source, and the second fills
        // fields and builds per-header totals. Goods are fetched in one call from the collected
        // ids, not once per row.
        List<Long> selfGoodsIds = new ArrayList<>(rows.size());
        List<Long> ecGoodsIds = new ArrayList<>(rows.size());
        //获取本地商品、第三方商品ID
        for (DynamicObject entry : rows) {
            DynamicObject goods = entry.getDynamicObject("entryentity.goods");
            if (goods == null) {
                continue;
            }
            Long goodsId = goods.getLong("masterid");
            String source = entry.getString("entryentity.source");
            // Source "pmm_prodmanage" marks local goods, and any other non-blank source counts as
            // third-party. A row with a blank source goes into neither list.
            if (StringUtils.isNotBlank(source)) {
                if ("pmm_prodmanage".equals(source)) {
                    selfGoodsIds.add(goodsId);
                } else {
                    ecGoodsIds.add(goodsId);
                }
            }

        }
        //获取商品动态对象：主商品、第三方商品区分
        Map<Long, DynamicObject> goodsMap = PmmGoodsUtil.getGoodsDynMap(selfGoodsIds, ecGoodsIds);
        // Keyed by header id, so several entry rows of one package add up into a single total.
        Map<Long, BigDecimal> id2SumTaxAmount = new HashMap<>(rows.size());
        for (DynamicObject entry : rows) {
            DynamicObject goods = entry.getDynamicObject("entryentity.goods");
            if (goods == null) {
                continue;
            }
            Long goodsId = goods.getLong("masterid");
            DynamicObject ecGoodsEntry = goodsMap.get(goodsId);
            // A row whose goods are not in the map keeps its default values and adds nothing to
            // its header's total.
            if (ecGoodsEntry != null) {
                entry.getDataEntityType().getProperties();
                entry.set("entryentity.price", ecGoodsEntry.getBigDecimal("price"));
                entry.set("entryentity.picture", ecGoodsEntry.getString("picture"));
                entry.set("entryentity.platform", ecGoodsEntry.getString("platform"));
                entry.set("entryentity.model", ecGoodsEntry.getString("model"));
                //判断该商品是否是EC平台的商品
                String platform = ecGoodsEntry.getString("platform");
                String supplierName;
                // For goods not on the self platform, the supplier shown is the mall name that
                // EcApiUtil derives from the platform value. Self-platform goods use the record's
                // own suppliername.
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(platform)){
                    supplierName = EcApiUtil.getMalName(platform);
                }else{
                    supplierName = ecGoodsEntry.getString("suppliername");
                }
                entry.set("entryentity.goodssupplier", supplierName);
                //若未填写商品数量，默认为一
                BigDecimal qty = BigDecimal.ONE;
                if (entry.getBigDecimal("entryentity.qty") != null){
                    qty = entry.getBigDecimal("entryentity.qty");
                }
                BigDecimal amount = BigDecimal.ZERO;
                if (ecGoodsEntry.getBigDecimal("price") != null){
                    // Example: a price of 12.5 and a qty of 3 give 37.500000 at scale 6, rounded
                    // half-up. With a null price, the amount field keeps its default of zero, and
                    // zero is added to the total.
                    amount = ecGoodsEntry.getBigDecimal("price").multiply(qty).setScale(6, RoundingMode.HALF_UP);
                    entry.set("entryentity.amount",amount );
                }
                BigDecimal sumAmount = BigDecimal.ZERO;
                // Example: two rows with header id 7 and amounts 37.5 and 10 leave 47.5 stored
                // under 7.
                if (id2SumTaxAmount.containsKey(entry.getLong("id"))) {
                    sumAmount = id2SumTaxAmount.get(entry.getLong("id"));
                    sumAmount = sumAmount.add(amount);
                    id2SumTaxAmount.put(entry.getLong("id"), sumAmount);
                } else {
                    sumAmount = sumAmount.add(amount);
                    id2SumTaxAmount.put(entry.getLong("id"), sumAmount);
                }
            }

        }
        //按表头ID回写金额汇总
        for (DynamicObject dynamicObject : rows) {
            // A header with no matched goods has no map entry, so its rows get null as totalamount
            // rather than zero.
            dynamicObject.set("totalamount", id2SumTaxAmount.get(dynamicObject.getLong("id")));
        }
    }
    
}
